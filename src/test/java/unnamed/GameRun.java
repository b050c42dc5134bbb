/*
 * Starts the game once inside MicroEmulator's headless host, on a background thread. It then polls
 * until PinballCanvas.instance is set and caches that canvas, so later start calls return the same
 * one. Before starting, System.out is replaced so that every println line containing "error" is
 * also collected in errors. The key helpers call the canvas's key handlers directly and sleep
 * after each call so game frames can see the change. waitFor polls a Condition every 20 ms and
 * fails through a JUnit assertion carrying state() once the timeout passes.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.Vector;

/**
 * The game running in MicroEmulator's headless host, in this JVM (it can be started only once).
 */
public final class GameRun {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public interface Condition {
		boolean holds();
	}

	/** Lines the game logged with "error" in them ("paint error!!!", "doEvent error" ...). */
	public static final Vector errors = new Vector();

	private static PinballCanvas canvas;

	public static synchronized PinballCanvas start() throws InterruptedException {
		if (canvas == null) {
			// Only println(String) is filtered; other print calls pass through without being
			// recorded.
			System.setOut(new PrintStream(System.out, true) {
				public void println(String line) {
					if (line != null && line.indexOf("error") >= 0) {
						errors.addElement(line);
					}
					super.println(line);
				}
			});
			// Headless.main runs on its own thread so that start can go on to poll for the canvas.
			new Thread() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "game.Pinball",
							"--propertiesjad", "pinball.jad" });
				}
			}.start();
			waitFor("the canvas is built", 20000, new Condition() {
				public boolean holds() {
					return PinballCanvas.instance != null;
				}
			});
			canvas = PinballCanvas.instance;
		}
		return canvas;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Holds the key for a few frames, then lets it go. */
	public static void press(int code) {
		hold(code);
		release(code);
	}

	public static void hold(int code) {
		canvas.keyPressed(code);
		sleep(120);
	}

	public static void release(int code) {
		canvas.keyReleased(code);
		sleep(100);
	}

	public static void waitFor(String what, long timeoutMs, Condition c) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!c.holds()) {
			// The deadline is checked only while the condition is false, so a condition that holds
			// at once never fails.
			assertTrue("timed out waiting until " + what + state(), System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	public static void waitForMode(final int mode, long timeoutMs) {
		waitFor("mode " + mode, timeoutMs, new Condition() {
			public boolean holds() {
				return canvas.mode == mode;
			}
		});
	}

	public static void waitForPhase(final int phase, long timeoutMs) {
		waitFor("phase " + phase, timeoutMs, new Condition() {
			public boolean holds() {
				return canvas.mode == 0 && canvas.phase == phase;
			}
		});
	}

	public static RankingResultScreen waitForView(final int state, long timeoutMs) {
		waitFor("the ranking screen in state " + state, timeoutMs, new Condition() {
			public boolean holds() {
				RankingResultScreen view = canvas.highScoreEntry.view;
				return view != null && view.state == state;
			}
		});
		return canvas.highScoreEntry.view;
	}

	public static String state() {
		PinballCanvas c = canvas;
		if (c == null) {
			return " (no canvas)";
		}
		RankingResultScreen view = c.highScoreEntry.view;
		return " (mode " + c.mode + ", phase " + c.phase + ", subState " + c.subState + ", menu item "
				+ c.menu.selectedIndex + ", view " + (view == null ? "none" : "state " + view.state) + ")";
	}
}
