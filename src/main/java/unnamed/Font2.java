package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// font.ssf: byte face, byte style, byte size (javax.microedition.lcdui.Font constants), byte lineGap, byte spacing
public final class Font2
{
	private Font font;
	public int ascent;
	public int descent;
	public int charHeight;
	public int lineGap;
	public int spacing;

	public Font2( DataInputStream in )
	{
		try
		{
			font = Font.getFont( in.readByte(), in.readByte(), in.readByte() );
			lineGap = in.readByte();
			spacing = in.readByte();
			in.close();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		charHeight = font.getHeight();
		ascent = font.getBaselinePosition();
		// the gap below the line counts as descent, so ascent+descent is the row pitch
		descent = charHeight - ascent + lineGap;
	}

	public final short[][] wrapLines( String text, int width )
	{
		Vector v = new Vector();
		int n = text.length();
		int start = 0;
		int brk = -1;
		for ( int i = 0; i <= n; i++ )
		{
			// A virtual newline at i == n flushes the last line.
			char c = i < n ? text.charAt( i ) : '\n';
			if ( c == '\n' )
			{
				// An empty trailing segment is kept only when it would be the sole line, so ""
				// yields one pair [0,0] and "ab\n" yields only [0,2].
				if ( i < n || start < n || v.size() == 0 )
				{
					v.addElement( new short[]{ (short) start, (short) i } );
				}
				start = i + 1;
				brk = -1;
			}
			else if ( c == ' ' )
			{
				brk = i;
			}
			else if ( i > start && stringWidth( text.substring( start, i + 1 ).toCharArray() ) > width )
			{
				// break at the last space, or inside a word wider than the box
				int end = brk > start ? brk : i;
				v.addElement( new short[]{ (short) start, (short) end } );
				start = brk > start ? brk + 1 : i;
				brk = -1;
				// Setting i to start - 1 makes the loop's i++ resume at the new start. Because the
				// test needs i > start, every emitted line holds at least one char: with a tiny
				// width, "ab" splits into [0,1], then continues from 1.
				i = start - 1;
			}
		}
		short[][] lines = new short[ v.size() ][];
		v.copyInto( lines );
		return lines;
	}

	public final void drawTextPage( Graphics g, String text, int x, int y, int width, int height, int anchor, int firstLine, int lineCount )
	{
		short[][] lines = wrapLines( text, width );
		for ( int i = firstLine; i < lines.length && i < firstLine + lineCount; i++ )
		{
			char[] chars = text.substring( lines[ i ][ 0 ], lines[ i ][ 1 ] ).toCharArray();
			int lx = x;
			if ( ( anchor & Graphics.HCENTER ) != 0 )
			{
				// stringWidth counts spacing after every char, including the last, matching the
				// advance used in the draw loop below.
				lx += ( width - stringWidth( chars ) ) / 2;
			}
			else if ( ( anchor & Graphics.RIGHT ) != 0 )
			{
				lx += width - stringWidth( chars );
			}
			// cy is the row's vertical middle, with rows charHeight+lineGap apart, and drawChar
			// shifts back up by charHeight/2. For example, with charHeight 12 and lineGap 2, the
			// second line below firstLine gets cy = y + 28 + 6.
			int cy = y + ( i - firstLine ) * ( charHeight + lineGap ) + charHeight / 2;
			for ( int k = 0; k < chars.length; k++ )
			{
				lx += drawChar( g, chars[ k ], lx, cy ) + spacing;
			}
		}
	}

	public final void drawText( Graphics g, String text, int x, int y, int width, int height, int anchor )
	{
		drawTextPage( g, text, x, y, width, height, anchor, 0, Short.MAX_VALUE );
	}

	public final int stringWidth( char[] chars )
	{
		return font.charsWidth( chars, 0, chars.length ) + spacing * chars.length;
	}

	public final int charWidth( char c )
	{
		return font.charWidth( c );
	}

	public final int drawChar( Graphics g, char c, int x, int y )
	{
		if ( g != null )
		{
			g.setFont( font );
			g.setColor( 0xFFFFFF );
			// Colour is fixed here, and with g null nothing is drawn, so the call only returns the
			// advance width.
			g.drawChar( c, x, y - charHeight / 2, Graphics.TOP | Graphics.LEFT );
		}
		return font.charWidth( c );
	}
}
