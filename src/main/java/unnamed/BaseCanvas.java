/*
 * Subclasses supply the menu and state hooks, and the canvas owns one HighScoreEntry whose view
 * field is the active ranking screen. connectOnline or submitScore opens a view and starts a
 * worker thread that polls it, and paintSystem paints it until it reports finished, then clears it
 * and returns to the main menu. While a view is open, isSuspended is true and key events are
 * queued into the entry's KeyBuffer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas side of the online ranking: owns the ranking screen, feeds it keys and paints it.
 */
public abstract class BaseCanvas extends Canvas {
	public HighScoreEntry highScoreEntry;
	public int menuIndex;

	public BaseCanvas() {
		highScoreEntry = new HighScoreEntry(this);
	}

	public abstract void showMainMenu();

	public abstract Image getBackground();

	public abstract Image getOverlay();

	public abstract void setMode(byte mode);

	public abstract void resetState();

	public final void setOnlineUrl(String url) {
		highScoreEntry.title = url;
		// openView hands title to each new screen, so this must run before connectOnline or
		// submitScore; it also sets the shared Layout.online flag.
		Layout.online = true;
	}

	public final void connectOnline() {
		openView(0, 0, RankingScreen.STATE_CONFIRM);
	}

	public final void submitScore(int score, int n) {
		// score becomes the screen's stage argument, and n becomes its session id, widened to
		// long.
		openView(score, n, RankingScreen.STATE_READY_TO_SEND);
	}

	// the screen's input runs in a thread of its own: it makes the HTTP calls and repaints
	private final void openView(int stage, long sessionId, int state) {
		resetState();
		// A fresh buffer per view drops keys queued for an earlier screen.
		highScoreEntry.input = new KeyBuffer();
		final RankingResultScreen view = new RankingResultScreen(highScoreEntry, stage, sessionId, highScoreEntry.title);
		view.state = state;
		highScoreEntry.view = view;
		new Thread() {
			public final void run() {
				try {
					// The identity check ends this loop once another openView replaces the view,
					// so an old thread exits after at most one 50 ms sleep.
					while (highScoreEntry.view == view && !view.isFinished()) {
						view.processInput();
						Thread.sleep(50L);
					}
				} catch (InterruptedException e) {
				}
			}
		}.start();
	}

	public final boolean paintSystem(Graphics g) {
		RankingResultScreen view = highScoreEntry.view;
		if (view == null) {
			return false;
		}
		if (view.isFinished()) {
			// Clearing view also makes isSuspended false and stops key queuing; menuIndex is reset
			// to -1 before showMainMenu runs.
			highScoreEntry.view = null;
			menuIndex = -1;
			showMainMenu();
			return false;
		}
		view.paintState(g);
		return true;
	}

	public final boolean isSuspended() {
		return highScoreEntry.view != null;
	}

	public void keyPressed(int keyCode) {
		pushKey(keyCode, 0);
	}

	public void keyReleased(int keyCode) {
		pushKey(keyCode, 1);
	}

	private final void pushKey(int keyCode, int type) {
		char key = 0;
		// Digit codes 48..57 pass through as their own chars, and codes -1..-7 index the table at
		// -keyCode-1 (for example, -5 gives index 4); other codes, and all keys while no view is
		// open, are dropped.
		if (keyCode >= 48 && keyCode <= 57) {
			key = (char) keyCode;
		} else if (keyCode >= -7 && keyCode <= -1) {
			// up, down, left, right, fire, left soft, right soft
			key = "_`]^\\Z[".charAt(-keyCode - 1);
		}
		if (key != 0 && highScoreEntry.view != null) {
			highScoreEntry.input.addKey(key, type);
		}
	}
}
