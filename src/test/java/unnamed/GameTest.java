/*
 * Plays the game through its key handlers and checks its state after each step, using the one
 * canvas that GameRun starts. JUnit runs the tests in name order, and the code depends on that
 * order: j1 sees the start-up screens, j8 sets the port that seed uses, and z1 ends the game loop.
 * The z2 to z4 tests then change the canvas's state directly while no frame runs. backToMainMenu
 * runs after every test and also fails the test when the game logged any error line. Many checks
 * compare against fixed mode, phase and subState numbers of the game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ranking.RankingServer;

/**
 * The jobs of /work/shared/JOBS.md through the running game, in order; each test leaves the game at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	private static PinballCanvas c;
	/**
	 * Chosen in j8 and used by seed; it is zero until j8 runs.
	 */
	private static int port;

	@BeforeClass
	public static void startGame() throws Exception {
		c = GameRun.start();
	}

	/** After a failure: back to the main menu the player's way, so the next test can run; no errors logged. */
	@After
	public void backToMainMenu() {
		// At most ten rounds of one key each, half a second apart; the loop stops as soon as the
		// menu shows or the game loop has ended, as it has after z1.
		for (int i = 0; i < 10 && c.running && c.mode != 2; i++) {
			// Screens that RIGHT_SOFT closes: the ranking view, help (7), about (8), the local
			// table (10), and an exit prompt on choice 0, where RIGHT_SOFT answers no.
			if (c.highScoreEntry.view != null || c.mode == 7 || c.mode == 8 || c.mode == 10
					|| c.mode == 3 && c.exitChoice == 0) {
				press(RIGHT_SOFT);
			} else if (c.mode == 0) {
				press(LEFT_SOFT);
			} else if (c.mode == 1) {
				press(c.menu.cursor < 3 ? DOWN : UP);
				if (c.menu.cursor == 3) {
					press(FIRE);
				}
			} else if (c.mode == 3) {
				press(LEFT_SOFT);
			}
			sleep(500);
		}
		// The log is cleared before the assertion, so one test's errors are reported once and do
		// not fail the next test too.
		String logged = GameRun.errors.toString();
		GameRun.errors.removeAllElements();
		assertEquals("the game logged no errors", "[]", logged);
	}

	private static int ballX() {
		// Body 0 is the ball; MathUtil.toInt turns its fixed-point position into whole pixels.
		return MathUtil.toInt(c.table.getBodyPosition(0).x);
	}

	private static int ballY() {
		return MathUtil.toInt(c.table.getBodyPosition(0).y);
	}

	private static void toMenuItem(int item) {
		// Seven RIGHT presses are more than enough to go round the five items in j2's cycle; the
		// assertion catches an item that is never reached.
		for (int i = 0; i < 7 && c.menu.selectedIndex != item; i++) {
			press(RIGHT);
		}
		assertEquals(item, c.menu.selectedIndex);
	}

	/** Main menu → Start → loading → "press a key" → table slides in (phase 9). */
	private static void loadTable() {
		waitForMode(2, 5000);
		toMenuItem(0);
		press(FIRE);
		waitForMode(4, 3000);
		// The table load targets 0, while the start-up load in j1 targets 2.
		assertEquals(0, c.loadTarget);
		waitFor("the loading bar is full and asks for a key", 10000,
				new Condition() { public boolean holds() { return c.loadState == 2; } });
		press(FIRE);
		waitForPhase(9, 3000);
	}

	/** From the sliding table: FIRE shows the ball on the plunger. */
	private static void ballOnPlunger() {
		press(FIRE);
		waitForPhase(8, 3000);
		// The plunger spot in table pixels; balls that wait for launch later are checked at the
		// same x of 118.
		assertEquals(118, ballX());
		assertEquals(198, ballY());
	}

	/** FIRE launches the ball from the plunger. */
	private static void launch() {
		press(FIRE);
		waitForPhase(0, 3000);
		// A y below 150, well up from the plunger's 198, shows that the ball has left the plunger.
		waitFor("the launched ball moving up the lane", 2000,
				new Condition() { public boolean holds() { return ballY() < 150; } });
	}

	/** Plays on without keys until the game leaves the play phase; a FIRE only where the game waits for one. */
	private static void playUntilBallLost() {
		waitFor("the ball drained", 60000, new Condition() {
			public boolean holds() {
				// The condition runs on every 20 ms poll, so FIRE is sent at each poll while
				// subState stays 4.
				if (c.mode == 0 && c.phase == 0 && c.subState == 4) {
					press(FIRE); // the stage selector waits for a choice
				}
				// && binds tighter than ||: leaving play mode ends the wait at once, and in play
				// only a phase other than 0 and 6 ends it.
				return c.mode != 0 || c.phase != 0 && c.phase != 6; // phase 6: the ball save serves it again
			}
		});
	}

	/** Plays on to the end of the game: FIRE for each next ball, until game over (phase 2) or name entry (3). */
	private static void playToGameOver() {
		while (true) {
			playUntilBallLost();
			waitFor("the next ball or the end of the game", 40000, new Condition() {
				public boolean holds() {
					return c.mode != 0 || c.phase == 11 || c.phase == 2 || c.phase == 3;
				}
			});
			// Only phase 11, the next ball waiting on the plunger, loops; phases 2 and 3, or any
			// other mode, end the method.
			if (c.mode != 0 || c.phase != 11) {
				return;
			}
			press(FIRE);
			waitForPhase(0, 3000);
		}
	}

	private static void pause() {
		press(LEFT_SOFT);
		waitForMode(1, 2000);
	}

	private static void resume() {
		press(RIGHT_SOFT);
		waitForMode(0, 2000);
	}

	/** Pause menu → "main menu" → confirm. */
	private static void pauseToMainMenu() {
		// Item 3 of the pause menu leads to the main menu, and its prompt opens on choice 1; the
		// exit item's prompt opens on 0, as j7 shows.
		press(DOWN);
		assertEquals(3, c.menu.cursor);
		press(FIRE);
		waitForMode(3, 2000);
		assertEquals(1, c.exitChoice);
		press(LEFT_SOFT);
		waitForMode(2, 10000);
	}

	private static Random fixedRandom(final int value) {
		// Only the no-argument nextInt is fixed; java.util.Random's other draws, such as
		// nextInt(int), go through next and stay random.
		return new Random() {
			public int nextInt() {
				return value;
			}
		};
	}

	private static void seed(String code, int score) throws IOException {
		// Posts a score to the ranking server through its hs query, with the name in p1 and the
		// score in p2. Opening the stream makes the request, and the reply body is not read.
		new URL("http://127.0.0.1:" + port + "/hs?g=pinball&p1=" + code + "&p2=" + score).openStream().close();
	}

	@Test
	public void j1_startShowsLogosIntroLoadingTitleThenMenu() throws IOException {
		assertEquals("logo screens first", 5, c.mode);
		waitForMode(11, 15000);
		// Reads the file the way the game does: a short count, then that many UTF strings.
		DataInputStream in = new DataInputStream(GameTest.class.getResourceAsStream("/res/txt.lang"));
		String[] file = new String[in.readShort()];
		for (int i = 0; i < file.length; i++) {
			file[i] = in.readUTF();
		}
		assertArrayEquals("texts from /res/txt.lang", file, PinballCanvas.texts);
		assertTrue(Layout.lineHeight > 0); // Font2 from /res/font.ssf
		waitForMode(4, 5000);
		// The start-up load comes before the title screen (mode 6), and FIRE there opens the main
		// menu on item 0.
		assertEquals(2, c.loadTarget);
		waitForMode(6, 10000);
		press(FIRE);
		waitForMode(2, 3000);
		assertEquals(0, c.menu.selectedIndex);
	}

	@Test
	public void j2_mainMenuCyclesAndOpensItems() {
		int[] right = { 1, 2, 5, 6, 0 }; // item 3 skipped, item 4 hidden without URL_ECAP_GMG
		for (int i = 0; i < right.length; i++) {
			press(RIGHT);
			assertEquals(right[i], c.menu.selectedIndex);
		}
		int[] left = { 6, 5, 2, 1, 0 };
		for (int i = 0; i < left.length; i++) {
			press(LEFT);
			assertEquals(left[i], c.menu.selectedIndex);
		}
		toMenuItem(2);
		// LEFT_SOFT on item 2 opens the same help screen (mode 7) that FIRE opens in j6.
		press(LEFT_SOFT);
		waitForMode(7, 2000);
		Font font = Font.getDefaultFont();
		// A width one pixel short of the whole string forces a break at the space, and the space
		// stays at the end of the first line.
		assertArrayEquals("a last word past the box edge wraps", new String[] { "aaaa ", "bbbb" },
				TextBlock.wrapText("aaaa bbbb", font.stringWidth("aaaa bbbb") - 1, font));
		press(RIGHT_SOFT);
		waitForMode(2, 2000);
		toMenuItem(5);
		press(FIRE);
		waitForMode(8, 2000);
		press(RIGHT_SOFT);
		waitForMode(2, 2000);
	}

	@Test
	public void j3_playAGame() {
		loadTable();
		assertEquals(PinballCanvas.texts[ResourceIds.READY_TEXT], c.messageText);
		// The first offsetY is kept so the wait can see it change as the table slides.
		final int top = c.offsetY;
		waitFor("the table sliding into view", 2000,
				new Condition() { public boolean holds() { return c.offsetY != top; } });
		assertEquals(3, c.player.difficulty);
		ballOnPlunger();
		launch();
		assertEquals("the HUD shows ball number and score", 27, c.scriptOp);

		// Typing the same four keys turns the cheat on, and typing them again turns it off.
		int[] cheat = { 49, 51, 51, 49 };
		for (int i = 0; i < cheat.length; i++) {
			press(cheat[i]);
		}
		assertTrue(c.player.cheat);
		press(35); // '#': free camera, the arrows move the ball
		assertTrue(c.player.freeCamera);
		int y = ballY();
		press(UP);
		// In free camera the arrows move the ball itself, so UP lowers its y.
		assertTrue(ballY() < y);
		press(35);
		assertFalse(c.player.freeCamera);
		for (int i = 0; i < cheat.length; i++) {
			press(cheat[i]);
		}
		assertFalse(c.player.cheat);

		// hold returns while the key is still down, so these checks see the raised state. The left
		// key raises only the left flipper and sets pinnedSliding; the right key raises both right
		// flippers and sets freeSliding.
		hold(LEFT);
		assertEquals("left flipper up", 1, c.leftFlipper.state);
		assertTrue(Particle.pinnedSliding);
		assertEquals(0, c.rightFlippers[0].state);
		release(LEFT);
		assertEquals(0, c.leftFlipper.state);
		assertFalse(Particle.pinnedSliding);
		hold(RIGHT);
		assertEquals("right flippers up", 1, c.rightFlippers[0].state);
		assertEquals(1, c.rightFlippers[1].state);
		assertTrue(Particle.freeSliding);
		assertEquals(0, c.leftFlipper.state);
		release(RIGHT);
		assertEquals(0, c.rightFlippers[0].state);
		assertFalse(Particle.freeSliding);

		int tallies = 0;
		// Each pass plays one ball. Every ball after the first waits on the plunger in phase 11, a
		// drain gives phase 5, and the loop ends once the match digits (phase 4) follow the last
		// tally.
		for (int ball = 1; c.phase != 4; ball++) { // no keys: each ball drains, the tally, the next ball
			if (ball > 1) {
				assertEquals(11, c.phase);
				assertEquals(118, ballX());
				press(FIRE);
				waitForPhase(0, 3000);
			}
			assertTrue("more balls than the game has", ball <= 6);
			playUntilBallLost();
			assertEquals(5, c.phase);
			assertEquals(ball + 1, c.player.ballNumber);
			assertEquals(PinballCanvas.texts[ResourceIds.BALL_LOST_TEXT], c.messageText);
			TurnController p = c.player;
			// With these counts set during phase 5, the test expects the tally to add exactly
			// 40000 per multiplier step: step 1 adds 40000 and step 2 adds 80000.
			p.combo = 2; // bumpers, loops and stages for the tally
			p.progress = 1;
			p.actions = 1;
			int score = p.score + 40000 * p.step;
			// tallies sums these bonuses, so the final score check shows that play scored points
			// beyond them.
			tallies += 40000 * p.step;
			waitFor("the bonus tally", 20000, new Condition() { public boolean holds() { return c.phase != 5; } });
			assertEquals(score, p.score);
		}
		assertTrue(c.player.ballNumber >= 4);
		waitFor("the match digits", 10000, new Condition() { public boolean holds() { return c.phase != 4; } });
		if (c.phase == 11) { // the match won a ball
			press(FIRE);
			waitForPhase(0, 3000);
			playToGameOver();
		}
		assertEquals(2, c.phase);
		assertEquals(PinballCanvas.texts[ResourceIds.GAME_OVER_TEXT], c.messageText);
		assertTrue("hits scored", c.player.score > tallies);
		// Mode 99 is the ranking view that offers to send the score; RIGHT_SOFT goes back to the
		// menu instead.
		waitForMode(99, 10000);
		waitForView(RankingScreen.STATE_READY_TO_SEND, 3000);
		press(RIGHT_SOFT);
		waitForMode(2, 3000);
	}

	@Test
	public void j4_tableEventsRunAsScripted() {
		loadTable();
		ballOnPlunger(); // no frame runs events in this phase: the test may call the table's listener
		final TurnController p = c.player;
		p.random = fixedRandom(1); // the bonus pick will draw "mirrored flippers"
		// Each s += n below updates the expected score and hands the new total to the assertion,
		// so the running sum follows every award.
		int s = p.score;
		// target (shape 19): lamp off → 1000, lamp lit, stage progress; lamp lit → 100
		c.onTrigger((byte) 0, 0, 19);
		assertEquals(s += 1000, p.score);
		// Sprite 9 is the target's lamp: it is state 3 here and back to state 2 after the drain at
		// the end.
		assertEquals(3, c.sprites[9].state);
		assertEquals(1, p.fill[0]);
		assertEquals(1, c.subState);
		c.onTrigger((byte) 0, 0, 19);
		assertEquals(s += 100, p.score);
		c.onTrigger((byte) 0, 0, 16); // bumper
		assertEquals(s += 500, p.score);
		c.onTrigger((byte) 0, 0, 20); // jackpot target, lamp not blinking
		assertEquals(s += 250, p.score);
		// the ramp (path 0) passed from end to end: 5000, ramp count, jackpot lamp blinks, HUD message
		c.onTriggerExtra((byte) 0, 0, 0, 0);
		c.onTriggerExtra((byte) 1, 0, 0, 1);
		assertEquals(s += 5000, p.score);
		assertEquals(1, c.buttonStates[0].getCount(0));
		assertEquals(4, c.findSprite(21).state);
		assertEquals(PinballCanvas.texts[ResourceIds.MESSAGES[3]], c.messageText);
		c.onTriggerExtra((byte) 0, 0, 0, 0); // rolled back out of the start: nothing
		c.onTriggerExtra((byte) 1, 0, 0, 0);
		assertEquals(s, p.score);
		// With the ramp count at 1 and sprite 21 blinking (state 4), the target pays the 110000
		// jackpot. It also clears the count, stops the blink (state 2) and raises the multiplier
		// step to 2.
		c.onTrigger((byte) 0, 0, 20); // jackpot with the lamp blinking
		assertEquals(110000, p.jackpot);
		assertEquals(s += 110000, p.score);
		assertEquals(0, c.buttonStates[0].getCount(0));
		assertEquals(2, c.findSprite(21).state);
		assertEquals("multiplier", 2, p.step);
		assertEquals("HUD shows the jackpot", 26, c.scriptOp);
		c.onTrigger((byte) 0, 0, 21); // timer target: 20 s on timer 1, shown in the HUD
		assertEquals(s += 500, p.score);
		// The timer target sets 20000 ms on delays[1], and the HUD shows gate value 10 through
		// scriptOp 25.
		assertEquals(20000, p.delays[1].duration);
		assertEquals(10, c.gateValue);
		assertEquals(25, c.scriptOp);
		assertEquals(1, c.messageIndex);
		c.onTrigger((byte) 0, 0, 22); // bonus pick saucer, once per ball
		assertEquals(s += 2500, p.score);
		assertEquals(5, c.subState);
		// Entity 1022 turns to kind 1 after the pick, so the second hit pays nothing until the
		// lane top sets it back to 0.
		assertEquals(1, c.findEntity(1022).kind);
		c.onTrigger((byte) 0, 0, 22);
		assertEquals(s, p.score);

		launch();
		waitFor("the ball past the lane top", 3000,
				new Condition() { public boolean holds() { return ballX() < 95; } });
		c.findEntity(1014).kind = 1; // drain and stage hole disarmed as after a hit: the ball stays on the table
		c.findEntity(1023).kind = 1;
		waitFor("timer 1 counting with the frames", 3000,
				new Condition() { public boolean holds() { return p.delays[1].elapsed >= 1000; } });
		// The seconds left are rounded down: with 1500 ms elapsed, (20000 - 1500) / 1000 = 18,
		// inside 17 to 18.
		assertTrue(p.delays[1].inRange(17, 18));
		waitFor("the bonus pick: mirrored flippers", 10000,
				new Condition() { public boolean holds() { return p.mirrored; } });
		assertEquals(1, c.pickIndex);
		assertEquals(60000, p.delays[0].duration);
		assertEquals(20, c.gateValue);
		assertEquals(5, c.scriptIndex);
		hold(LEFT);
		assertEquals("LEFT raises the right flippers", 1, c.rightFlippers[0].state);
		assertEquals(0, c.leftFlipper.state);
		release(LEFT);

		// lane top (shape 5) re-arms the saucer; this pick draws the code match
		pause();
		c.onTrigger((byte) 0, 0, 5);
		assertEquals(0, c.findEntity(1022).kind);
		// The lane top re-arms the drain as well, so the test disarms it and the stage hole again.
		assertEquals(0, c.findEntity(1014).kind);
		c.findEntity(1014).kind = 1;
		c.findEntity(1023).kind = 1;
		p.random = fixedRandom(0);
		final int before = p.score;
		c.onTrigger((byte) 0, 0, 22);
		assertEquals(before + 2500, p.score);
		resume();
		// The match pays 1000000, which with the saucer's 2500 gives the lower bound before +
		// 1002500.
		waitFor("the code match paying 1,000,000", 20000,
				new Condition() { public boolean holds() { return c.codeStage == 2; } });
		assertEquals(0, c.pickIndex);
		assertTrue(p.score >= before + 1002500);

		// stage-select hole (shape 23): ball parked, selector, RIGHT + FIRE choose stage 1
		pause();
		// Set back to kind 0 so that the stage hole scores this hit.
		c.findEntity(1023).kind = 0;
		s = p.score;
		c.onTrigger((byte) 0, 0, 23);
		assertEquals(s + 1000, p.score);
		// The hole returns the ball to the plunger's x of 118.
		assertEquals(118, ballX());
		resume();
		waitFor("the stage selector", 3000, new Condition() { public boolean holds() { return c.subState == 4; } });
		press(RIGHT);
		assertEquals(1, p.selectedStage);
		press(FIRE);
		// FIRE leaves the selector: subState becomes 8, stage 1 becomes current, switch 1 is lit
		// (state 4) and switch 0 goes to state 2, the same result switchState(1) gives in z3.
		assertEquals(8, c.subState);
		assertEquals(1, p.current);
		assertEquals(4, c.switches[1].state);
		assertEquals(2, c.switches[0].state);
		waitFor("the ball launched again", 2000, new Condition() { public boolean holds() { return ballY() < 180; } });

		// drain (shape 14): lamp off, drain disarmed, ball lost
		waitFor("the ball save over", 5000, new Condition() { public boolean holds() { return !p.bonusActive; } });
		pause();
		// The lane top re-arms the drain that the test disarmed, so shape 14 can take the ball.
		c.onTrigger((byte) 0, 0, 5);
		c.onTrigger((byte) 0, 0, 14);
		assertEquals(5, c.phase);
		assertEquals(2, p.ballNumber);
		assertEquals(1, c.findEntity(1014).kind);
		assertEquals(2, c.sprites[9].state);
		pauseToMainMenu();
	}

	@Test
	public void j5_localHighScoreIsEnteredListedAndKept() throws Exception {
		loadTable();
		ballOnPlunger();
		c.player.difficulty = 1; // the last ball
		c.addScore(6000000); // between the 4th (7,000,000) and the 5th place (5,000,000)
		c.onTrigger((byte) 0, 0, 14); // straight into the drain
		playToGameOver();
		waitForPhase(3, 5000);
		assertEquals(PinballCanvas.texts[ResourceIds.NEW_RECORD_TEXT], c.messageText);
		// insertIndex counts places from 1, so place 5 is slot 4 of the arrays checked below.
		assertEquals(5, c.insertIndex);
		waitFor("the three letters asked", 5000,
				new Condition() { public boolean holds() { return c.introStage == 2; } });
		int[] keys = { DOWN, RIGHT, UP, UP, RIGHT, DOWN, DOWN, LEFT, UP }; // B, Z, C, then Z → Y
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
		assertEquals("BYC", c.nameBuffer.toString());
		press(FIRE);
		// Once the name is confirmed the ranking view offers sending; RIGHT_SOFT goes back to the
		// menu.
		waitForView(RankingScreen.STATE_READY_TO_SEND, 10000);
		press(RIGHT_SOFT);
		waitForMode(2, 3000);
		int score = c.finalScore;
		assertTrue(score >= 6000000);
		int[] d = c.defaultScores; // inserted 5th, the rest moved down, the 8th dropped
		assertArrayEquals(new int[] { d[0], d[1], d[2], d[3], score, d[4], d[5], d[6] }, c.highScores);
		assertEquals("BYC", c.highScoreNames[4]);

		toMenuItem(1);
		press(FIRE);
		waitForView(RankingScreen.STATE_CONFIRM, 3000);
		press(FIRE); // first choice: the local table
		waitForMode(10, 3000);
		// The local table opens on row 0, and DOWN and UP each move the selection by one row.
		assertEquals(0, c.selectedRow);
		press(DOWN);
		assertEquals(1, c.selectedRow);
		press(UP);
		assertEquals(0, c.selectedRow);
		press(RIGHT_SOFT);
		waitForMode(2, 3000);

		// read back from the record store "highScore" the way the game does on start
		int[] scores = (int[]) c.highScores.clone();
		String[] names = (String[]) c.highScoreNames.clone();
		// Both arrays are cleared first, so equal arrays after the call can only come from the
		// store.
		Arrays.fill(c.highScores, 0);
		Arrays.fill(c.highScoreNames, null);
		// loadHighScores is private, so the test reaches it through reflection.
		Method load = PinballCanvas.class.getDeclaredMethod("loadHighScores");
		load.setAccessible(true);
		load.invoke(c);
		assertArrayEquals(scores, c.highScores);
		assertArrayEquals(names, c.highScoreNames);
	}

	@Test
	public void j6_helpAndAboutPageAndGoBack() {
		toMenuItem(2);
		press(FIRE);
		waitForMode(7, 2000);
		TextBlock help = c.hintText;
		// The help text is texts[resumeLabelId], and a pageCount above 1 lets DOWN and UP turn its
		// pages.
		assertEquals(PinballCanvas.texts[ResourceIds.resumeLabelId], help.scroller.text);
		assertTrue(help.pageCount > 1);
		assertEquals(0, help.currentPage);
		press(DOWN);
		assertEquals(1, help.currentPage);
		press(UP);
		assertEquals(0, help.currentPage);
		press(RIGHT_SOFT);
		waitForMode(2, 2000);

		toMenuItem(5);
		press(FIRE);
		waitForMode(8, 2000);
		TextBlock about = c.helpText;
		String version = game.Pinball.pinball.getAppProperty("MIDlet-Version");
		// The About text must carry the MIDlet-Version property on a line of its own.
		assertTrue(about.scroller.text.indexOf("\n" + version + "\n") >= 0);
		assertTrue(about.pageCount > 1);
		press(DOWN);
		assertEquals(1, about.currentPage);
		press(UP);
		assertEquals(0, about.currentPage);
		press(RIGHT_SOFT);
		waitForMode(2, 2000);
	}

	@Test
	public void j7_pauseResumeBackToMenuAndExitAsksFirst() {
		loadTable();
		ballOnPlunger();
		launch();
		pause();
		final int y = ballY();
		sleep(300);
		assertEquals("nothing moves while paused", y, ballY());
		press(FIRE); // "resume"
		waitForMode(0, 2000);
		waitFor("the ball moving again", 2000, new Condition() { public boolean holds() { return ballY() != y; } });
		pause();
		press(DOWN);
		press(DOWN);
		// The pause menu opens with the cursor on item 2, so two DOWN presses reach exit at item
		// 4.
		assertEquals(4, c.menu.cursor);
		press(FIRE); // "exit" asks first
		waitForMode(3, 2000);
		// The exit prompt opens on choice 0; RIGHT_SOFT answers no and returns to the pause menu
		// (mode 1).
		assertEquals(0, c.exitChoice);
		press(RIGHT_SOFT); // no
		waitForMode(1, 2000);
		pauseToMainMenu();

		toMenuItem(6);
		press(FIRE);
		waitForMode(3, 2000);
		assertEquals(0, c.exitChoice);
		press(RIGHT_SOFT);
		waitForMode(2, 2000);
		// Declining from the main menu keeps the game loop running; z1 gives the other answer.
		assertTrue(c.running);
	}

	@Test
	public void j8_onlineRanking() throws Exception {
		String url = game.Pinball.pinball.getAppProperty("URL_HS_ONLINE");
		assertEquals("http://127.0.0.1:8080/hs?g=pinball", url);
		// The ranking entry's title holds the configured ranking URL.
		assertEquals(url, c.highScoreEntry.title);
		ServerSocket socket = new ServerSocket(0); // a port of our own: 8080 may be taken by a server someone runs
		port = socket.getLocalPort();
		// The socket is closed at once so that the port is free for RankingServer and for the
		// one-shot socket later.
		socket.close();
		c.setOnlineUrl("http://127.0.0.1:" + port + "/hs?g=pinball");
		toMenuItem(1);
		press(FIRE);
		waitForMode(99, 2000);
		waitForView(RankingScreen.STATE_CONFIRM, 3000);
		press(DOWN); // second choice: online
		press(FIRE);
		waitForView(RankingScreen.STATE_FETCH_ERROR, 5000); // no server yet
		RankingServer server = new RankingServer(port);
		try {
			// These two scores are seeded on this server so that the fetched list has known rows.
			seed("AAA", 700000);
			seed("BBB", 300000);
			press(LEFT_SOFT); // retry
			RankingResultScreen view = waitForView(RankingScreen.STATE_SHOW_RANKING, 5000);
			assertEquals("AAA", view.topTen[0][0]);
			assertEquals("700000", view.topTen[0][1]);
			assertEquals("BBB", view.topTen[1][0]);
			// Rows past the seeded scores show "---" as the name.
			assertEquals("---", view.topTen[4][0]);
			press(RIGHT_SOFT);
			waitForMode(2, 3000);

			loadTable();
			ballOnPlunger();
			c.player.difficulty = 1; // the last ball, straight into the drain
			c.addScore(12345);
			c.onTrigger((byte) 0, 0, 14);
			playToGameOver();
			view = waitForView(RankingScreen.STATE_READY_TO_SEND, 20000);
			// LEFT_SOFT moves from the ready-to-send view to name entry.
			press(LEFT_SOFT);
			waitForView(RankingScreen.STATE_ENTER_NAME, 3000);
			int[] keys = { DOWN, RIGHT, UP }; // "B9-"
			for (int i = 0; i < keys.length; i++) {
				press(keys[i]);
			}
			press(FIRE);
			waitForView(RankingScreen.STATE_ENTER_TOP_UP, 3000);
			keys = new int[] { UP, RIGHT, DOWN, DOWN }; // "90-------"
			for (int i = 0; i < keys.length; i++) {
				press(keys[i]);
			}
			assertEquals("90-------", String.valueOf(view.topUpCtl));
			// The ranking server is stopped so that the one-shot socket can bind the same port.
			server.stop();
			final ServerSocket cutShort = new ServerSocket(port); // answers once, the reply cut off after the name
			new Thread() {
				public void run() {
					try {
						Socket s = cutShort.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Reads the request's header lines up to the blank line before answering.
						while (in.readLine().length() > 0) {
						}
						s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n\n2#B9-#".getBytes());
						s.close();
					} catch (IOException e) {
					}
				}
			}.start();
			press(FIRE);
			// The cut reply makes sending fail, and the retry below sends again to a fresh server.
			waitForView(RankingScreen.STATE_SEND_ERROR, 5000);
			cutShort.close();
			// A fresh server seeded with the same two scores; the retried send places B9- third,
			// below 700000 and 300000.
			server = new RankingServer(port);
			seed("AAA", 700000);
			seed("BBB", 300000);
			press(LEFT_SOFT); // retry
			waitForView(RankingScreen.STATE_SHOW_RANKING, 5000);
			assertEquals(3, view.rank);
			assertEquals("B9-", view.name);
			assertEquals(c.finalScore, view.score);
			assertEquals("B9-", view.topTen[2][0]);
			assertEquals("" + c.finalScore, view.topTen[2][1]);
			press(RIGHT_SOFT);
			waitForMode(2, 3000);
		} finally {
			// stop is called on whichever server is current: the first one, or the one made for
			// the retry.
			server.stop();
		}
	}

	@Test
	public void r1_recordStorageRoundTrip() throws Exception {
		RecordStorage w = new RecordStorage();
		w.open("roundTrip");
		w.put("a", "1");
		w.put("b", "x:y");
		// Putting "a" again replaces its value instead of adding a second entry.
		w.put("a", "2");
		w.close();
		RecordStorage r = new RecordStorage();
		r.open("roundTrip");
		assertEquals("2", r.get("a"));
		assertEquals(2, r.getInt("a", 0));
		assertEquals("x:y", r.get("b"));
		// A missing key gives the default, 7.
		assertEquals(7, r.getInt("c", 7));
		r.close();
		r.open("roundTrip");
		assertEquals("opened again", "x:y", r.get("b"));
		r.close();
		// Three puts for two keys must leave two records; the test checks this through RMS
		// directly.
		RecordStore store = RecordStore.openRecordStore("roundTrip", false);
		assertEquals("a key updated in place", 2, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void z1_exitItemQuitsTheGame() {
		toMenuItem(6);
		press(FIRE);
		waitForMode(3, 2000);
		// LEFT_SOFT accepts the exit prompt, and the running flag then drops to false.
		press(LEFT_SOFT);
		waitFor("the game loop ended", 3000, new Condition() { public boolean holds() { return !c.running; } });
	}

	// ---- rules, with the game loop ended (nothing else touches these now) ----

	@Test
	public void z2_delayedActionCountsFrameTimeAndStops() throws Exception {
		// Each tick adds lastFrameMs, which is 400 ms per tick here.
		c.lastFrameMs = 400;
		DelayedAction d = new DelayedAction(c);
		d.start(2000);
		// Just after start: (2000 - 0) / 1000 = 2 seconds left.
		assertTrue(d.inRange(2, 2));
		d.tick();
		assertEquals(400, d.elapsed);
		// After one tick: (2000 - 400) / 1000 = 1.
		assertTrue(d.inRange(1, 1));
		assertFalse(d.inRange(2, 5));
		// Four more ticks reach 2000. tick adds only while elapsed is below duration, so the last
		// two ticks leave it at 2000.
		for (int i = 0; i < 6; i++) {
			d.tick();
		}
		assertEquals("stops at the end", 2000, d.elapsed);
		assertTrue(d.inRange(0, 0));
		d.start(1000);
		assertEquals(0, d.elapsed);
		assertEquals(1000, d.duration);

		// After restarting with 1000 ms and nothing elapsed, d has 1 second left.
		c.player.delays[1] = d; // an event's timer condition, then a stage condition
		// checkConditions is private and takes one Object[]; wrapping that array in another makes
		// invoke pass it as a single argument.
		Method check = PinballCanvas.class.getDeclaredMethod("checkConditions", new Class[] { Object[].class });
		check.setAccessible(true);
		byte stage = (byte) c.player.current;
		Object[] conditions = { "11", new int[][] { { 1, 1, 1 } }, "1", new byte[][] { { stage } } };
		assertEquals(Boolean.TRUE, check.invoke(c, new Object[] { conditions }));
		// Only the stage entry changes, to a stage that is not current, so the false result comes
		// from the stage condition.
		conditions[3] = new byte[][] { { (byte) (stage + 1) } };
		assertEquals("the conditions after the timer's count too", Boolean.FALSE, check.invoke(c, new Object[] { conditions }));
	}

	@Test
	public void z3_turnControllerQueuesAndStageSwitch() {
		// A fresh TurnController on the shared canvas; its switchState writes the canvas's
		// gateValue, subState and switches.
		TurnController t = new TurnController(c);
		for (int i = 0; i < 21; i++) {
			t.enqueueOne(i);
		}
		// The 21st value does not overwrite slot 19.
		assertEquals(19, t.queueOne[19]);
		t.enqueueTwo(7);
		assertEquals(7, t.queueTwo[0]);
		// -1 marks an empty slot, since enqueueTwo filled only slot 0.
		assertEquals(-1, t.queueTwo[1]);
		t.resetQueueOneAndTwo();
		assertEquals(-1, t.queueOne[0]);
		assertEquals(-1, t.queueTwo[0]);
		assertEquals(0, t.countOne);
		// After the reset, the next value goes into slot 0 again.
		t.enqueueOne(3);
		assertEquals(3, t.queueOne[0]);

		// Stage 4 lights all four switches (state 4), with a 50000 ms timer on delays[0] and gate
		// value 30.
		t.switchState((byte) 4);
		assertEquals(4, t.current);
		assertEquals(50000, t.delays[0].duration);
		assertEquals(0, t.delays[0].elapsed);
		assertEquals(30, c.gateValue);
		assertEquals(8, c.subState);
		for (int i = 0; i < 4; i++) {
			assertEquals(4, c.switches[i].state);
		}
		// Switching to stage 1 lights only switch 1; switches 0 and 2 go back to state 2.
		t.switchState((byte) 1);
		assertEquals(2, c.switches[0].state);
		assertEquals(4, c.switches[1].state);
		assertEquals(2, c.switches[2].state);
	}

	@Test
	public void z4_keyInputEdgesHeldKeysAndSequences() {
		// Clears any key state left from the game's run.
		KeyInput.reset();
		KeyInput.pressKey(3); // LEFT
		KeyInput.update();
		assertTrue(KeyInput.isPressed(4));
		assertTrue(KeyInput.isHeld(4));
		KeyInput.update();
		assertFalse("an edge lasts one frame", KeyInput.isPressed(4));
		assertTrue(KeyInput.isHeld(4));
		KeyInput.releaseKey(3);
		KeyInput.update();
		// Held clears only on the first update after the release.
		assertFalse(KeyInput.isHeld(4));
		KeyInput.pressKey(5); // a tap within one frame still counts once
		KeyInput.releaseKey(5);
		KeyInput.update();
		assertTrue(KeyInput.isPressed(1048576));
		KeyInput.update();
		// A tap shows as pressed for one frame and never as held afterwards.
		assertFalse(KeyInput.isHeld(1048576));

		int[] cheat = { 32, 128, 128, 32 };
		// typed presses and releases each key around two updates, so a match needs the keys in
		// order with few enough idle frames between them.
		assertTrue(typed(new int[] { 49, 51, 51, 49 }, 0, cheat));
		assertFalse("used up", KeyInput.matchSequence(cheat));
		// The same keys in a different order do not match.
		assertFalse(typed(new int[] { 51, 49, 49, 51 }, 0, cheat));
		assertFalse("too slow", typed(new int[] { 49, 51, 51, 49 }, 11, cheat));
	}

	private static boolean typed(int[] keys, int pauseBeforeLast, int[] sequence) {
		for (int i = 0; i < keys.length; i++) {
			// The idle updates run only before the last key, stretching the gap between the last
			// two keys.
			for (int f = 0; i == keys.length - 1 && f < pauseBeforeLast; f++) {
				KeyInput.update();
			}
			KeyInput.pressKey(keys[i]);
			KeyInput.update();
			KeyInput.releaseKey(keys[i]);
			KeyInput.update();
		}
		return KeyInput.matchSequence(sequence);
	}
}
