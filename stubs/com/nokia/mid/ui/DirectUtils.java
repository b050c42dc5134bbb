// Stand-in for Nokia's com.nokia.mid.ui (the Nokia UI API), which is not served by any package registry.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
	public static DirectGraphics getDirectGraphics( final Graphics g )
	{
		return new DirectGraphics()
		{
			public void drawImage( Image img, int x, int y, int anchor, int manipulation )
			{
				int t = Sprite.TRANS_NONE;
				// Combined flags and 90 or 270 rotations draw untransformed here, whereas Nokia's
				// API applies them.
				switch ( manipulation )
				{
				case FLIP_HORIZONTAL:
					t = Sprite.TRANS_MIRROR;
					break;
				case FLIP_VERTICAL:
					t = Sprite.TRANS_MIRROR_ROT180;
					break;
				case ROTATE_180:
					t = Sprite.TRANS_ROT180;
					break;
				}
				g.drawRegion( img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor );
			}
		};
	}
}
