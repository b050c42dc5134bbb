/*
 * Wraps text to a width with a Font2 and shows it either page by page or as a scroll. The
 * constructors compute lines, linesPerPage and pageCount. paint uses currentPage or scrollOffset
 * depending on scrolling, and nextPage and previousPage move whichever one applies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPager
{
	public Font2 renderer;
	public String text;
	public short[][] lines;
	public int width;
	public int height;
	public int linesPerPage;
	public int pageCount;
	public int currentPage;
	public int scrollOffset;
	public int scrollStep = 1;
	public boolean scrolling = false;

	public TextPager( String s, int width, int height, Font2 renderer )
	{
		this.renderer = renderer;
		this.text = s;
		this.width = width;
		this.height = height;
		lines = this.renderer.wrapLines( this.text, this.width );
		// Height must fit at least one line, or this is 0 and the next division throws
		// ArithmeticException.
		linesPerPage = this.height / ((this.renderer.charHeight)+this.renderer.lineGap);
		// Rounds up: 23 lines at 5 per page gives 5 pages.
		pageCount = lines.length / linesPerPage;
		if( lines.length % linesPerPage != 0 )
		{
			pageCount++;
		}
	}
	
	public TextPager(String[] s, int width, int height, Font2 renderer )
	{
		text="";
		// Each string ends with a newline, the last one included.
		for (int i=0;i<s.length;i++){
			text+=s[i]+"\n";
		}
		this.renderer = renderer;
		this.width = width;
		this.height = height;
		lines = this.renderer.wrapLines( this.text, this.width );
		linesPerPage = this.height / ((this.renderer.charHeight)+this.renderer.lineGap);
		pageCount = lines.length / linesPerPage;
		if( lines.length % linesPerPage != 0 )
		{
			pageCount++;
		}
	}

	public final void paint( Graphics g, int x, int y, int flags )
	{
		if( scrolling )
		{
			g.setClip( x, y, width, height );
			renderer.drawText( g, text, x, y-scrollOffset, width, 0xffff, flags );
		}
		else
		{
			renderer.drawTextPage( g, text, x, y, width, height, flags, currentPage*linesPerPage, linesPerPage );
		}
	}

	/**
	 * Returns true only when paging is already on the last page. Scrolling has no limit and always
	 * returns false.
	 */
	public final boolean nextPage()
	{
		if( scrolling )
		{
			scrollOffset += scrollStep;
		}
		else
		{
			if( currentPage >= pageCount - 1 )
			{
				return true;
			}
			currentPage++;
		}
		return false;
	}

	public final boolean previousPage()
	{
		if( scrolling )
		{
			scrollOffset -= scrollStep;
		}
		else
		{
			if( currentPage <= 0 )
			{
				return true;
			}
			currentPage--;
		}
		return false;
	}

}
