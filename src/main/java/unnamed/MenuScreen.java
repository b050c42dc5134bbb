/*
 * Draws the menu-side screens of the pinball canvas on a fixed 128x160 area: the loading bar, the
 * title and confirm screen, the cover with a tab label, the paged help and about texts, the high
 * score lists, message boxes and the settings panel. It also reads keys for the settings panel and
 * the select screen. Nearly all shared state lives on the PinballCanvas passed to the constructor:
 * the open methods set its state flags, and the paint methods read its mode, text blocks, scores
 * and scroll row. openHelp and openAbout build the paged text blocks through buildMenu before
 * paintHelp and paintAboutMenu draw them. Paint methods set frameReady, and handleSelect consumes
 * it, so a pending select is acted on only after a frame has been drawn.
 */
package unnamed;

import game.Pinball;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen renderer: loading bar, cover, help/about pages, options,
 * settings dialog, message boxes and high score lists.
 */
public final class MenuScreen {
	/**
	 * Within this class, the screen size is read only by initItems for particle placement; the
	 * paint methods use the literal 128x160.
	 */
	public int screenWidth;
	public int screenHeight;
	public Image coverImage;
	public Image menuBackImage;
	public Image arrowImage;
	public Image buttonImage;
	public Image helpImage;
	public Image aboutImage;
	public Image scoresImage;
	public Image optionImage;
	/**
	 * Starts at 128; in mode 6 paintInfo lowers it by 2 per frame and wraps it back to 128.
	 */
	public int slideX;
	/**
	 * Index into the tab labels that paintInfo shows.
	 */
	public byte selectedIndex;
	/**
	 * handleSelect toggles sound when this is 0 and flips game.focused otherwise; paintOptionsMenu
	 * sets it to 1 on every paint.
	 */
	public byte toggleState;
	/**
	 * Settings row under the highlight, kept in 0..4 by handleNavigation, which steps over rows 1
	 * and 2.
	 */
	public byte cursor;
	public PinballCanvas game;
	public static Font2 font;
	/**
	 * Percent from 0 to 100, raised by 2 on each loading-bar paint, so the bar is full after 50
	 * frames.
	 */
	public int loadProgress;
	public Random random;
	public boolean frameReady;
	/**
	 * Offset of 0..5 px for the pulsing side arrows; arrowOutward gives the direction of the next
	 * step.
	 */
	public int arrowOffset;
	public boolean arrowOutward;
	public int particleCount;
	/**
	 * One row per particle: size, x, y.
	 */
	public int[][] particles;

	public MenuScreen(PinballCanvas game) {
		this.slideX = 128;
		this.screenWidth = 128;
		this.screenHeight = 160;
		this.random = new Random();
		this.game = game;
		font = PinballCanvas.font;
	}

	/**
	 * Loads all menu-screen decoration images from res/.
	 */
	public final void loadImages() {
		// If one load throws, the images after it in this order keep their previous value, null at
		// first, and the paint methods then fill black or skip the title image.
		try {
			this.aboutImage = Image.createImage("/res/about.png");
			this.helpImage = Image.createImage("/res/help.png");
			this.scoresImage = Image.createImage("/res/hs.png");
			this.optionImage = Image.createImage("/res/option.png");
			this.menuBackImage = Image.createImage("/res/menuBack.png");
			this.coverImage = Image.createImage("/res/cover.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the cached decoration images and requests garbage collection.
	 */
	public final void releaseImages() {
		// Only the six decoration images are dropped; arrowImage and buttonImage stay cached.
		this.coverImage = null;
		this.menuBackImage = null;
		this.scoresImage = null;
		this.helpImage = null;
		this.aboutImage = null;
		this.optionImage = null;
		System.gc();
		Thread.yield();
	}

	public final void collectGarbage() {
		System.gc();
		Thread.yield();
	}

	public final void initItems() {
		// Setting loadState to 1 makes paintState draw the loading bar, starting again from zero.
		this.game.loadState = 1;
		this.loadProgress = 0;
		// randomBelow(3) gives 0, 1 or 2 particles.
		this.particleCount = this.randomBelow(3);
		// each entry: size, x, y
		this.particles = new int[this.particleCount][3];
		for (int i = 0; i < this.particleCount; i++) {
			// The upper bound is exclusive, so sizes are 2..4, x is 16..111 and y is 20..139 on
			// the 128x160 screen.
			this.particles[i][0] = this.randomBetween(2, 5);
			this.particles[i][1] = this.randomBetween(this.screenWidth / 8, this.screenWidth * 7 / 8);
			this.particles[i][2] = this.randomBetween(this.screenHeight / 8, this.screenHeight * 7 / 8);
		}
	}

	public final void paintState(Graphics graphics) {
		// State 1 draws the loading bar, state 2 the title with a confirm prompt, and any other
		// state draws nothing.
		switch (this.game.loadState) {
		case 1:
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			if (this.loadProgress < 100) {
				// Progress is counted in painted frames, not in loaded resources.
				this.loadProgress += 2;
			}
			// loading bar: frame, empty track, filled part
			graphics.setColor(15246848);
			graphics.fillRect(21, 140, 85, 7);
			graphics.setColor(6029312);
			graphics.fillRect(22, 142, 83, 3);
			graphics.setColor(13369344);
			// The fill scales the 83 px track, e.g. progress 50 gives 83*50/100 = 41 px.
			graphics.fillRect(22, 142, 83 * this.loadProgress / 100, 3);
			return;
		case 2:
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			TextBlock title = new TextBlock(PinballCanvas.texts[ResourceIds.gameLabelId], 128 - this.game.margin * 2,
					Layout.lineHeight, 10, Layout.font, true, PinballCanvas.font);
			title.setStyle((byte) 3, 0, 16777215, 0);
			// Centres the wrapped title vertically: 3 lines at a line height of 12 give (160-36)/2
			// = 62.
			int titleY = (160 - title.lines.length * Layout.lineHeight) / 2;
			title.paint(graphics, this.game.margin, titleY);
			TextBlock prompt = new TextBlock(PinballCanvas.texts[ResourceIds.confirmLabelId], 128 - this.game.margin * 2,
					Layout.lineHeight, 10, Layout.font, true, PinballCanvas.font);
			prompt.setStyle((byte) 3, 0, 16777215, 0);
			// The prompt sits against the bottom edge.
			int promptY = 160 - prompt.lines.length * Layout.lineHeight;
			prompt.paint(graphics, this.game.margin, promptY);
			break;
		default:
			break;
		}
	}

	public final void startGame() {
		this.game.menuStage = 1;
	}

	public final void openOptions() {
		this.game.confirmState = 1;
	}

	public final void paintInfo(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		String[] labels = PinballCanvas.lookupTexts(ResourceIds.tabLabelIds);
		this.paintCover(graphics);
		String label = labels[this.selectedIndex];
		int labelWidth = PinballCanvas.font.stringWidth(label.toCharArray());
		// Mode 2 shows the selected tab label between two arrows; mode 6 scrolls the confirm text.
		if (this.game.mode == 2) {
			// A label wider than the screen scrolls; a shorter one is drawn once with drawChoice.
			if (labelWidth > 128) {
				this.game.drawScrollingText(graphics, 0, 139, 128, 15, label, 0);
			} else {
				this.game.drawChoice(graphics, label, 0, 139, (byte) 0, new int[] { 0, 16777215 }, 128, 1, true);
			}
			// The left arrow moves left and the right arrow moves right as the offset grows, so
			// both pulse outward together.
			this.drawArrow(graphics, 5 - this.arrowOffset, 139, 1);
			this.drawArrow(graphics, 114 + this.arrowOffset, 139, 0);
			// the side arrows move out and back in
			if (this.arrowOutward) {
				if (this.arrowOffset < 5) {
					this.arrowOffset++;
				} else {
					this.arrowOutward = false;
				}
			} else if (this.arrowOffset > 0) {
				this.arrowOffset--;
			} else {
				this.arrowOutward = true;
			}
		} else if (this.game.mode == 6) {
			this.game.drawScrollingText(graphics, 0, 141, 128, 15, PinballCanvas.texts[ResourceIds.confirmLabelId], 0);
			// slideX wraps once it passes the text width plus 50 px to the left: for text 100 px
			// wide it falls from 128 in steps of 2 to -150, then resets.
			if (this.slideX > -(PinballCanvas.font
					.stringWidth(PinballCanvas.texts[ResourceIds.confirmLabelId].toCharArray()) + 50)) {
				this.slideX -= 2;
			} else {
				this.slideX = 128;
			}
		}
		// Set even when the mode is neither 2 nor 6.
		this.frameReady = true;
	}

	public final void adjustLayout(Graphics graphics) {
		this.paintInfo(graphics);
	}

	public final void openHelp() {
		this.game.canvasState = 1;
		// Rebuilds the help page block and returns it to its first page.
		this.buildMenu((byte) 7);
	}

	public final void paintHelp(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		if (this.menuBackImage != null) {
			graphics.drawImage(this.menuBackImage, 0, 0, 0);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		}
		int titleHeight = 0;
		if (this.helpImage != null) {
			graphics.drawImage(this.helpImage, 5, 5, 0);
			titleHeight = this.helpImage.getHeight();
		}
		// Text starts 2 px below the title image, which sits 5 px from the top.
		int top = 5 + titleHeight + 2;
		if (this.game.hintText != null) {
			if (this.game.hintText.currentPage > 0) {
				// The up arrow is drawn only when an earlier page exists, and the down arrow only
				// when a later one does.
				this.drawArrow(graphics, 59, top - 9 - 4, 2);
			}
			if (this.game.hintText.currentPage < this.game.hintText.pageCount - 1) {
				this.drawArrow(graphics, 59, 140, 3);
			}
			this.game.hintText.paint(graphics, this.game.margin, top + 2);
		}
		// A null left label draws only the right soft key.
		this.drawButton(graphics, null, "", 3, 113, 148);
		this.frameReady = true;
	}

	public final void paintScores(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		int titleHeight = 0;
		int lineHeight = Layout.lineHeight;
		if (this.menuBackImage != null) {
			graphics.drawImage(this.menuBackImage, 0, 0, 0);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		}
		if (this.scoresImage != null) {
			titleHeight = this.scoresImage.getHeight();
			graphics.drawImage(this.scoresImage, 5, 5, 0);
		}
		int y = 5 + titleHeight + Layout.lineHeight;
		int listHeight = 160 - y - 20 - 5;
		int textWidth = 128 - this.game.margin * 2;
		// Visible row count, stored on the game for its scrolling: rows are 1.5 line heights
		// apart, so a 20 px title with a 12 px line height gives y = 37, listHeight = 98 and 98/18
		// = 5 rows.
		this.game.baseRank = listHeight / (lineHeight + lineHeight / 2);
		for (int row = 0; row < this.game.baseRank; row++) {
			// Only the first eight visible slots are drawn; selectedRow is the scroll offset into
			// the eight stored scores.
			if (row < 8) {
				PinballCanvas.drawFormatted(graphics,
						"" + (row + this.game.selectedRow + 1) + "." + this.game.highScoreNames[row + this.game.selectedRow] + " ",
						this.game.margin + 12, y, 0, true, textWidth - 24, 10, Layout.font, (byte) 0, true,
						PinballCanvas.font);
				String grouped = "";
				String digits = "" + this.game.highScores[row + this.game.selectedRow];
				int firstGroup = this.game.groupSize(digits);
				// insert thousands separators
				for (int k = 0; k < digits.length(); k++) {
					grouped = grouped + digits.substring(k, k + 1);
					if (k + 1 >= firstGroup && (k + 1 - firstGroup) % 3 == 0 && k + 1 < digits.length()) {
						grouped = grouped + ",";
					}
				}
				PinballCanvas.drawFormatted(graphics, grouped,
						this.game.margin + 12, y, 0, true, textWidth - 24, 10, Layout.font, (byte) 1, true,
						PinballCanvas.font);
				// Same 1.5-line step as the divisor that gave baseRank.
				y += Layout.lineHeight + Layout.lineHeight / 2;
			}
		}
		// The down arrow is drawn when stored scores lie below the visible window, and the up
		// arrow when the list is scrolled.
		if (this.game.baseRank + this.game.selectedRow < 8) {
			this.drawArrow(graphics, 59, 131, 3);
		}
		if (this.game.selectedRow > 0) {
			this.drawArrow(graphics, 59, 5 + titleHeight + Layout.lineHeight - 12, 2);
		}
		this.drawButton(graphics, null, "", 3, 113, 148);
		this.frameReady = true;
	}

	public final void openPause() {
		this.game.exitStage = 1;
	}

	public final void paintMessage(Graphics graphics, int kind) {
		graphics.setClip(0, 0, 128, 160);
		String message = "";
		// Kind 0 shows the music label, kind 1 the start label, and any other kind an empty box.
		switch (kind) {
		case 0:
			message = PinballCanvas.texts[ResourceIds.musicLabelId];
			break;
		case 1:
			message = PinballCanvas.texts[ResourceIds.startLabelId];
			break;
		default:
			break;
		}
		// Repaints whatever the box overlays: the play backdrop with a top strip in its colour, or
		// the info screen.
		if (this.game.previousMode == 1) {
			this.game.backdrop.paint(graphics);
			graphics.setColor(this.game.backColor);
			// In subState 7 the covered strip is 51 px tall instead of 27.
			if (this.game.subState != 7) {
				graphics.setClip(0, 0, 128, 27);
				graphics.fillRect(0, 0, 128, 27);
			} else {
				graphics.setClip(0, 0, 128, 51);
				graphics.fillRect(0, 0, 128, 51);
			}
		} else if (this.game.previousMode == 2) {
			this.paintInfo(graphics);
		}
		TextBlock text = new TextBlock(message, 77, Layout.lineHeight, 10, Layout.font, true, PinballCanvas.font);
		text.setStyle((byte) 3, 0, 16777215, 0);
		// The box is three lines taller than the text: 2 lines at 12 px give 60 px, centred at
		// boxY = 50.
		int boxHeight = (text.lines.length + 3) * Layout.lineHeight;
		int boxY = (160 - boxHeight) / 2;
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		// Drawn first, 10 px left of and 12 px below the striped rows, so it shows at the panel's
		// left and bottom edges.
		graphics.fillRect(13, boxY + 12, 81, boxHeight - 4);
		// striped panel
		for (int row = 2; row < boxHeight - 2; row++) {
			if (row % 2 == 0) {
				graphics.setColor(7602176);
			} else {
				graphics.setColor(0);
			}
			graphics.fillRect(23, boxY + row, 81, 1);
		}
		text.paint(graphics, 25, boxY + Layout.lineHeight * 3 / 2);
		this.drawButton(graphics, "", "", 3, 113, 148);
	}

	public final void openAbout() {
		// Rebuilds the about page block, kept in game.helpText, and returns it to its first page.
		this.game.altState = 1;
		this.buildMenu((byte) 8);
	}

	public final void paintAboutMenu(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		if (this.menuBackImage != null) {
			graphics.drawImage(this.menuBackImage, 0, 0, 0);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		}
		int titleHeight = 0;
		if (this.aboutImage != null) {
			graphics.drawImage(this.aboutImage, 5, 5, 0);
			titleHeight = this.aboutImage.getHeight();
		}
		int top = 5 + titleHeight + 2;
		// game.helpText holds the about lines that buildMenu page 8 creates.
		if (this.game.helpText != null) {
			if (this.game.helpText.currentPage > 0) {
				this.drawArrow(graphics, 59, top - 9 - 4, 2);
			}
			if (this.game.helpText.currentPage < this.game.helpText.pageCount - 1) {
				this.drawArrow(graphics, 59, 140, 3);
			}
			this.game.helpText.paint(graphics, this.game.margin, top + 2);
		}
		this.frameReady = true;
		this.drawButton(graphics, null, "", 3, 113, 148);
	}

	public final void paintOptionsMenu(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		if (this.menuBackImage != null) {
			graphics.drawImage(this.menuBackImage, 0, 0, 0);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		}
		// Reset on every paint, so handleSelect's toggle keys flip game.focused rather than sound
		// while this screen shows.
		this.toggleState = 1;
		if (this.optionImage != null) {
			graphics.drawImage(this.optionImage, 5, 5, 0);
		}
		this.frameReady = true;
		this.drawButton(graphics, null, "", 3, 113, 148);
	}

	public final void resetScroll() {
		// Returns the score list to its top entry.
		this.game.selectStage = 1;
		this.game.selectedRow = 0;
	}

	public final void paintSettings(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		// Centres the panel using the layout's page height.
		int boxY = (160 - Layout.pageHeight) / 2;
		String[] items = PinballCanvas.lookupTexts(ResourceIds.pauseLabelIds);
		String onText = PinballCanvas.texts[ResourceIds.helpLabelId];
		String offText = PinballCanvas.texts[ResourceIds.scoreLabelId];
		graphics.setColor(0);
		graphics.fillRect(13, boxY + 12, 85, Layout.pageHeight - 4);
		// striped panel
		for (int row = 2; row < Layout.pageHeight - 2; row++) {
			if (row % 2 == 0) {
				graphics.setColor(7602176);
			} else {
				graphics.setColor(0);
			}
			graphics.fillRect(23, boxY + row, 81, 1);
		}
		// The first item starts 2.5 line heights below the panel top, and each further item is 2
		// line heights lower.
		int textY = boxY + Layout.lineHeight * 3 / 2 + Layout.lineHeight;
		for (int item = 0; item < items.length; item++) {
			// items 1 and 2 (sound and music toggles) are not shown
			if (item == 1) {
				item++;
			}
			if (item == 2) {
				item++;
			}
			// The highlight is drawn before the text so the item lies on top of it.
			if (item == this.cursor) {
				this.drawHighlight(graphics, textY - 4);
			}
			if (item != 1 && item != 2) {
				this.game.drawChoice(graphics, items[item], 25, textY, (byte) 2, new int[] { 16777215, 0 }, 77, 10,
						true);
			} else {
				String prefix = items[item] + ":  ";
				String line;
				if (item == 1) {
					if (this.game.soundEnabled) {
						line = prefix + onText;
					} else {
						line = prefix + offText;
					}
				} else if (this.game.focused) {
					line = prefix + onText;
				} else {
					line = prefix + offText;
				}
				this.game.drawChoice(graphics, line, 25, textY, (byte) 2, new int[] { 16777215, 0 }, 77, 10, true);
			}
			textY += Layout.lineHeight * 2;
		}
		this.drawButton(graphics, "", "", 3, 113, 148);
		Sprite sprite;
		// Checked after drawing; clearing done before showScreen makes this switch happen once per
		// completion.
		if (this.game.player != null && this.game.player.done
				&& (sprite = this.game.findSprite(-1754547419)) != null && sprite.visible) {
			this.game.player.done = false;
			this.game.showScreen((byte) 4);
		}
	}

	/**
	 * Two nested rectangles: an outer one 75 px wide and lineHeight+6 tall, with an inner one
	 * inset 2 px on each side.
	 */
	private final void drawHighlight(Graphics graphics, int y) {
		graphics.setClip(0, 0, 128, 160);
		int height = Layout.lineHeight + 2;
		height += 4;
		graphics.setColor(16542474);
		graphics.fillRect(26, y, 75, height);
		graphics.setColor(9699328);
		graphics.fillRect(28, y + 2, 71, height - 4);
	}

	/**
	 * Text blocks are created only while null and reused afterwards; each call resets them to page
	 * 0 and reapplies the style.
	 */
	private final void buildMenu(byte page) {
		int titleHeight = 0;
		switch (page) {
		case 7: {
			if (this.helpImage != null) {
				titleHeight = this.helpImage.getHeight();
			}
			// Lines per page come from 133 minus the title height: a 20 px title and a 12 px line
			// height give 113/12 = 9 lines.
			int available = 160 - (5 + titleHeight + 2) - 20 - Layout.lineHeight;
			int textHeight = available + Layout.lineHeight;
			if (this.game.hintText == null) {
				this.game.hintText = new TextBlock(PinballCanvas.texts[ResourceIds.resumeLabelId],
						128 - this.game.margin * 2, Layout.lineHeight, textHeight / Layout.lineHeight, Layout.font, true,
						PinballCanvas.font);
			}
			this.game.hintText.setStyle((byte) 3, 0, 16777215, 0);
			this.game.hintText.currentPage = 0;
			this.game.hintText.scroller.currentPage = 0;
			return;
		}
		case 8: {
			if (this.aboutImage != null) {
				titleHeight = this.aboutImage.getHeight();
			}
			String[] lines = PinballCanvas.lookupTexts(ResourceIds.menuLabelIds);
			// third line from the end shows the application version
			lines[lines.length - 3] = Pinball.pinball.getAppProperty("MIDlet-Version");
			int available = 160 - (5 + titleHeight + 2) - 20 - Layout.lineHeight;
			int textHeight = available + Layout.lineHeight;
			// The version line reaches the block only on the first build, because later calls keep
			// the existing helpText.
			if (this.game.helpText == null) {
				this.game.helpText = new TextBlock(lines, 128 - this.game.margin * 2, Layout.lineHeight,
						textHeight / Layout.lineHeight, Layout.font, true, PinballCanvas.font);
			}
			this.game.helpText.setStyle((byte) 3, 0, 16777215, 0);
			this.game.helpText.currentPage = 0;
			this.game.helpText.scroller.currentPage = 0;
			break;
		}
		default:
			break;
		}
	}

	public final void openSettings() {
		this.game.pauseState = 1;
		// Settings always open with the first row highlighted.
		this.cursor = 0;
	}

	private final void paintCover(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		if (this.coverImage != null) {
			graphics.drawImage(this.coverImage, 0, 0, 0);
		}
	}

	/**
	 * Draws one 9x9 frame of the arrow strip.
	 */
	public final void drawArrow(Graphics graphics, int x, int y, int frame) {
		// Loaded on first use; the strip holds 9 px frames side by side.
		if (this.arrowImage == null) {
			try {
				this.arrowImage = Image.createImage("/res/arrow.png");
			} catch (IOException e) {
			}
		}
		graphics.setClip(x, y, 9, 9);
		// Clipping to a 9x9 window and shifting the image left by frame*9 shows one frame: frame 3
		// draws at x-27 and exposes pixels 27..35.
		graphics.drawImage(this.arrowImage, x - frame * 9, y, 0);
		graphics.setClip(0, 0, 128, 160);
	}

	/**
	 * Draws the soft key buttons; the image holds the left and right halves side by side.
	 */
	public final void drawButton(Graphics graphics, String leftLabel, String rightLabel, int leftX, int rightX, int y) {
		// The label strings are never drawn; null skips a side and any other string, even an empty
		// one, draws it.
		if (this.buttonImage == null) {
			try {
				this.buttonImage = Image.createImage("/res/button.png");
			} catch (IOException e) {
			}
		}
		int width = this.buttonImage.getWidth() / 2;
		int height = this.buttonImage.getHeight();
		if (leftLabel != null) {
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			// A black ellipse 2 px left and 2 px lower is drawn first, behind each button.
			graphics.fillArc(leftX - 2, y + 2, width, height, 0, 360);
			graphics.setClip(leftX, y, width, height);
			// Drawn at leftX-width, the left button shows the image's right half; the right button
			// shows its left half.
			graphics.drawImage(this.buttonImage, leftX - width, y, 0);
		}
		if (rightLabel != null) {
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillArc(rightX - 2, y + 2, width, height, 0, 360);
			graphics.setClip(rightX, y, width, height);
			graphics.drawImage(this.buttonImage, rightX, y, 0);
		}
		graphics.setClip(0, 0, 128, 160);
	}

	/**
	 * Returns 0..n-1; n must be positive.
	 */
	private final int randomBelow(int n) {
		return Math.abs(this.random.nextInt()) % n;
	}

	/**
	 * min is inclusive and max exclusive; max must exceed min.
	 */
	private final int randomBetween(int min, int max) {
		return Math.abs(this.random.nextInt()) % (max - min) + min;
	}

	public final void handleSelect() {
		// Codes 1 and 2, which handleNavigation uses to move the cursor up and down, leave
		// toggleState at 1; codes 1048576, 4 and 8 toggle, and code 131072 only marks a select as
		// pending.
		if (!KeyInput.isPressed(2) && !KeyInput.isPressed(1)) {
			if (!KeyInput.isPressed(1048576) && !KeyInput.isPressed(4) && !KeyInput.isPressed(8)) {
				if (KeyInput.isPressed(131072)) {
					this.game.selectPending = true;
				}
			} else if (this.toggleState == 0) {
				this.game.toggleSound();
			} else {
				this.game.focused = !this.game.focused;
			}
		} else {
			if (this.toggleState == 0) {
				this.toggleState = 1;
			} else {
				this.toggleState = 0;
			}
			this.toggleState = 1;
		}
		// A pending select waits until a paint has set frameReady, then switches to mode 2 and
		// clears both flags.
		if (this.game.selectPending && this.frameReady) {
			this.frameReady = false;
			this.game.selectPending = false;
			this.game.setMode((byte) 2);
		}
	}

	public final void handleNavigation() {
		// Code 131072 leaves the panel at once, back to mode 0 with interrupted cleared.
		if (KeyInput.isPressed(131072)) {
			this.game.interrupted = false;
			this.game.setMode((byte) 0);
			return;
		}
		if (KeyInput.isPressed(1)) {
			if (this.cursor > 0) {
				this.cursor--;
			}
			// entries 1 and 2 are skipped
			if (this.cursor == 2) {
				this.cursor--;
			}
			if (this.cursor == 1) {
				this.cursor--;
			}
		} else if (KeyInput.isPressed(2)) {
			if (this.cursor < 4) {
				this.cursor++;
			}
			if (this.cursor == 1) {
				this.cursor++;
			}
			if (this.cursor == 2) {
				this.cursor++;
			}
		} else if (KeyInput.isPressed(1048576) || KeyInput.isPressed(65536)) {
			switch (this.cursor) {
			case 0:
				this.game.interrupted = false;
				this.game.setMode((byte) 0);
				if (this.game.mode == 0 && this.game.phase == 9 || this.game.mode != 1 || this.game.phase != 9) {
					break;
				}
				return;
			case 1:
				this.game.toggleSound();
				return;
			case 2:
				this.game.focused = !this.game.focused;
				return;
			// Rows 3 and 4 both enter mode 3, with exitChoice 1 and 0 respectively.
			case 3:
				this.game.setMode((byte) 3);
				this.game.exitChoice = 1;
				return;
			case 4:
				this.game.setMode((byte) 3);
				this.game.exitChoice = 0;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Same layout as paintScores, but names and scores come from entries[i][0] and entries[i][1],
	 * and the row count is bounded by entries.length.
	 */
	public final void paintScoreList(Graphics graphics, String[][] entries) {
		graphics.setClip(0, 0, 128, 160);
		int titleHeight = 0;
		int lineHeight = Layout.lineHeight;
		if (this.menuBackImage != null) {
			graphics.drawImage(this.menuBackImage, 0, 0, 0);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		}
		if (this.scoresImage != null) {
			titleHeight = this.scoresImage.getHeight();
			graphics.drawImage(this.scoresImage, 5, 5, 0);
		}
		// With no entries, only the background and title are drawn: no button, and frameReady
		// stays unchanged.
		if (entries == null) {
			return;
		}
		int y = 5 + titleHeight + Layout.lineHeight;
		int listHeight = 160 - y - 20 - 5;
		int textWidth = 128 - this.game.margin * 2;
		this.game.baseRank = listHeight / (lineHeight + lineHeight / 2);
		for (int row = 0; row < this.game.baseRank; row++) {
			if (row < entries.length) {
				PinballCanvas.drawFormatted(graphics,
						"" + (row + this.game.selectedRow + 1) + "." + entries[row + this.game.selectedRow][0] + " ",
						this.game.margin + 12, y, 0, true, textWidth - 24, 10, Layout.font, (byte) 0, true,
						PinballCanvas.font);
				String grouped = "";
				String digits = "" + entries[row + this.game.selectedRow][1];
				int firstGroup = this.game.groupSize(digits);
				// insert thousands separators
				for (int k = 0; k < digits.length(); k++) {
					grouped = grouped + digits.substring(k, k + 1);
					if (k + 1 >= firstGroup && (k + 1 - firstGroup) % 3 == 0 && k + 1 < digits.length()) {
						grouped = grouped + ",";
					}
				}
				PinballCanvas.drawFormatted(graphics, grouped, this.game.margin + 12, y, 0, true, textWidth - 24, 10,
						Layout.font, (byte) 1, true, PinballCanvas.font);
				y += Layout.lineHeight + Layout.lineHeight / 2;
			}
		}
		if (this.game.baseRank + this.game.selectedRow < entries.length) {
			this.drawArrow(graphics, 59, 131, 3);
		}
		if (this.game.selectedRow > 0) {
			this.drawArrow(graphics, 59, 5 + titleHeight + Layout.lineHeight - 12, 2);
		}
		this.drawButton(graphics, null, "", 3, 113, 148);
		this.frameReady = true;
	}
}
