/*
 * Plays frame sequences from a SpriteSheet read from a binary resource. The sheet image is either
 * passed in or loaded from a PNG path. setSequence picks a group and resets timing, and drawFrame
 * draws the current frame and advances it by tick counts. computeBounds caches each group's extent
 * for later use.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
public SpriteSheet sheet;
public int sequence;
public boolean finished;
public int frame;
public int step;
public byte frameTick;
public boolean[] flags = new boolean[4];
public short[] bounds;
public int loops=-1;
public Sprite owner;

public SpriteAnimation( String spritesheetBin, Image image ){
	try {
		sheet = new SpriteSheet();
		DataInputStream dinput = new DataInputStream(spritesheetBin.getClass().getResourceAsStream(spritesheetBin));
		sheet.load( dinput );
		dinput.close();

		sheet.sheetImage = image;

		computeBounds();
	} catch (Exception e ){
		System.out.println(spritesheetBin);
		e.printStackTrace();
	}    		    	
}

public SpriteAnimation( String spritesheetBin, String spritesheetPNG ){
	try {
		sheet = new SpriteSheet();
		DataInputStream dinput = new DataInputStream(spritesheetBin.getClass().getResourceAsStream(spritesheetBin));
		sheet.load( dinput );
		dinput.close();

		sheet.sheetImage = Image.createImage( spritesheetPNG );

		computeBounds();
	}
	catch ( Exception e ){
		e.printStackTrace();
	}    		    	
}

/**
 * For each group, stores the smallest croparea[0], the span up to the largest croparea[1], and
 * half that span: frames (2,10) and (0,8) give 0, 10, 5.
 */
public final void computeBounds() {
	int i = 0;
	bounds = new short[ ( sheet.groupCounts.length ) * 3 ];

	int min = 0;
	int max = 0;
	for ( int k = 0; k < sheet.groupCounts.length; ++k ) {
		for ( int j = 0; j < sheet.groupCounts[ k ]; ++j ) {
			int nframe = sheet.getGroupValue(  k, j );
			int[] croparea = sheet.getFrameBounds( nframe );
			if ( j == 0 ) {
				min = croparea[ 0 ];
				max = croparea[ 1 ];
			} else {
				if ( min > croparea[ 0 ] ) {
					min = croparea[ 0 ];
				}
				if ( max < croparea[ 1 ] ) {
					max = croparea[ 1 ];
				}
			}
		}
		bounds[ i + 0 ] = (short)min;
		bounds[ i + 1 ] = (short)(max - min );
		bounds[ i + 2 ] = (short)( bounds[ i + 1 ] >> 1 );
		i += 3;
	}
}

/**
 * The same id does nothing, so a running sequence is not restarted. loops is reset to -1 here, so
 * set loops after this call.
 */
public final void setSequence( int sid ) {
	if ( sid == sequence )
		return;
	loops=-1;
	finished = false;
	sequence = sid;
	step = 0;
	frameTick = 0;
	frame = sheet.getGroupValue(  sequence, step );
}

public final boolean drawFrame( Graphics g, int x, int y ){

	if ( finished ){
		return true;
	}
	// Returns true on the tick a pass ends, whether looping or not, and on every call after the
	// sequence has stopped.
	boolean finished = false;
	// loops drops at the start of each pass while it is above 0. So 2 plays two passes, 0 or 1
	// plays one, and -1 never reaches 0 and repeats forever.
	if ( step == 0 && frameTick == 0 && loops > 0){
		loops--;
	}
	sheet.drawFrame( g, x, y, flags[ 0 ], false, frame );
	frameTick++;
	// The second value of each step's pair in groupIndices is how many ticks that frame stays up.
	if ( frameTick >= sheet.groupIndices[ sequence][ ( step << 1 ) + 1 ] ){
		++step;
		if ( step > sheet.groupCounts[ sequence] - 1 ){
			finished = true;
			if ( loops == 0 ){
				this.finished = true;
				step--;
			}
			else {
				step = 0;
			}
		}
		frame = sheet.getGroupValue(  sequence, step );
		frameTick = 0;
	}
	return finished;
}

}
