/*
 * Sets up and paints the 128 by 160 screen for the shared PinballCanvas. init places the view and
 * prerenders digit and comma images. paint clears the screen, draws the sprites in array order and
 * then the table, and drawSprite decides per sprite what gets drawn. selectStage starts play on
 * the stage chosen in the selector.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppBackdrop {
	public PinballCanvas game;

	public AppBackdrop(PinballCanvas game) {
		this.game = game;
	}

	// the table slides into view from its bottom; the HUD digits are drawn with the game's font
	public final void init() {
		this.game.offsetX = 0;
		this.game.offsetY = 160 - this.game.mapHeight;
		Font2 font = PinballCanvas.font;
		// Cells are the glyph width plus a one-pixel gap, and digit d sits at x = d * digitWidth:
		// a 5-pixel '0' gives 6-pixel cells and puts '7' at x 42.
		this.game.digitWidth = font.charWidth('0') + 1;
		this.game.digitHeight = Layout.lineHeight;
		this.game.commaWidth = font.charWidth(',') + 1;
		this.game.numberImage = Image.createImage(this.game.digitWidth * 10, this.game.digitHeight);
		this.game.commaImage = Image.createImage(this.game.commaWidth, this.game.commaWidth);
		Graphics g = this.game.numberImage.getGraphics();
		g.setColor(this.game.backColor);
		// Filling first puts the game's background colour behind the glyphs in both images.
		g.fillRect(0, 0, this.game.digitWidth * 10, this.game.digitHeight);
		for (int i = 0; i < 10; i++) {
			font.drawChar(g, (char) ('0' + i), i * this.game.digitWidth, this.game.digitHeight / 2);
		}
		g = this.game.commaImage.getGraphics();
		g.setColor(this.game.backColor);
		g.fillRect(0, 0, this.game.commaWidth, this.game.commaWidth);
		font.drawChar(g, ',', 0, 0);
	}

	public static final void loadImage(Hashtable images, String name) {
		try {
			images.put(name, Image.createImage(name));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void attachImage(Sprite s, String name) {
		// The name must contain a '.': "/ball.png" reads its frames from "/ball.bin".
		SpriteAnimation animation = new SpriteAnimation(name.substring(0, name.lastIndexOf('.')) + ".bin", s.image);
		// a sheet that failed to load leaves the sprite a plain image
		if (animation.bounds != null) {
			s.animation = animation;
			animation.owner = s;
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		if (this.game.sprites != null) {
			for (int i = 0; i < this.game.sprites.length; i++) {
				if (this.game.sprites[i] != null) {
					this.game.sprites[i].render(g, this.game.offsetX, this.game.offsetY);
				}
			}
		}
		if (this.game.table != null) {
			g.setClip(0, 0, 128, 160);
			this.game.table.draw(g, this.game.offsetX, this.game.offsetY);
		}
	}

	public final boolean drawSprite(Sprite s, Graphics g, int a, int b) {
		int x = s.x + a;
		int y = s.y + b;
		if (s.image == null) {
			return false;
		}
		// Visible means the image overlaps the screen rectangle: at x -10 with width 12 the sprite
		// still counts, since its right edge is at 2.
		s.visible = x < 128 && y < 160 && x + s.image.getWidth() > 0 && y + s.image.getHeight() > 0;
		if (s.type == 12 && s.animation != null) {
			return s.animation.drawFrame(g, x, y);
		}
		// an unlit lamp is part of the background
		if (s.isCollidable() && s.state == 2) {
			return false;
		}
		s.draw(g, a, b);
		return true;
	}

	public final void selectStage() {
		TurnController player = this.game.player;
		// When the last stage is picked and there are fewer than 8 attempts, the method returns
		// before any state changes.
		if (player.selectedStage >= ResourceIds.STAGE_NAMES.length - 1 && player.attempts < 8) {
			return;
		}
		this.game.showScreen((byte) 0);
		player.switchState(player.selectedStage);
		this.game.table.setBodyVelocity(0, this.game.ball.startVelocity);
		player.waitingForLaunch = true;
		this.game.promptDone = this.game.ball.animation == null;
	}
}
