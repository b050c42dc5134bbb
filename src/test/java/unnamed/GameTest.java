package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameRun.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of /work/shared/JOBS.md through the running game, in order; each test leaves the game at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	private static PinballCanvas c;

	@BeforeClass
	public static void startGame() throws Exception {
		c = GameRun.start();
	}

	private static int ballX() {
		return MathUtil.toInt(c.table.getBodyPosition(0).x);
	}

	private static int ballY() {
		return MathUtil.toInt(c.table.getBodyPosition(0).y);
	}

	private static void toMenuItem(int item) {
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
		assertEquals(0, c.loadTarget);
		waitFor("the loading bar is full and asks for a key", 10000, new Condition() {
			public boolean holds() {
				return c.loadState == 2;
			}
		});
		press(FIRE);
		waitForPhase(9, 3000);
	}

	/** From the sliding table: FIRE shows the ball on the plunger, FIRE launches it. */
	private static void launch() {
		press(FIRE);
		waitForPhase(8, 3000);
		assertEquals(118, ballX());
		assertEquals(198, ballY());
		press(FIRE);
		waitForPhase(0, 3000);
		waitFor("the launched ball moving up the lane", 2000, new Condition() {
			public boolean holds() {
				return ballY() < 150;
			}
		});
	}

	/** Plays on without keys until the game leaves the play phase; a FIRE only where the game waits for one. */
	private static void playUntilBallLost() {
		waitFor("the ball drained", 60000, new Condition() {
			public boolean holds() {
				if (c.mode == 0 && c.phase == 0 && c.subState == 4) {
					press(FIRE); // the stage selector waits for a choice
				}
				return c.mode != 0 || c.phase != 0;
			}
		});
	}

	@Test
	public void j1_startShowsLogosIntroLoadingTitleThenMenu() {
		assertEquals("logo screens first", 5, c.mode);
		waitForMode(11, 15000);
		assertEquals(PinballCanvas.texts[ResourceIds.INTRO_TEXT], "Welcome to Pinball!");
		waitForMode(4, 5000);
		assertEquals(2, c.loadTarget);
		waitForMode(6, 10000);
		assertEquals("Start", PinballCanvas.texts[ResourceIds.tabLabelIds[0]]);
		assertTrue(PinballCanvas.font.stringWidth("Start".toCharArray()) > 0);
		press(FIRE);
		waitForMode(2, 3000);
		assertEquals(0, c.menu.selectedIndex);
	}

	@Test
	public void j3_playAGame() {
		loadTable();
		assertEquals(PinballCanvas.texts[ResourceIds.READY_TEXT], c.messageText);
		final int top = c.offsetY;
		waitFor("the table sliding into view", 2000, new Condition() {
			public boolean holds() {
				return c.offsetY != top;
			}
		});
		assertEquals(3, c.player.difficulty);
		launch();

		hold(LEFT);
		assertEquals("left flipper up", 1, c.ballSprite.state);
		assertTrue(Particle.pinnedSliding);
		assertEquals(0, c.flippers[0].state);
		release(LEFT);
		assertEquals(0, c.ballSprite.state);
		assertFalse(Particle.pinnedSliding);
		hold(RIGHT);
		assertEquals("right flippers up", 1, c.flippers[0].state);
		assertEquals(1, c.flippers[1].state);
		assertTrue(Particle.freeSliding);
		assertEquals(0, c.ballSprite.state);
		release(RIGHT);
		assertEquals(0, c.flippers[0].state);
		assertFalse(Particle.freeSliding);

		waitFor("a hit scoring", 15000, new Condition() {
			public boolean holds() {
				return c.player.score > 0;
			}
		});

		int lost = 0;
		while (c.phase == 0 || c.phase == 11) {
			if (c.phase == 11) {
				assertEquals(118, ballX());
				press(FIRE);
				waitForPhase(0, 3000);
			}
			playUntilBallLost();
			assertEquals(5, c.phase);
			lost++;
			assertEquals(lost + 1, c.player.ballNumber);
			assertEquals(PinballCanvas.texts[ResourceIds.BALL_LOST_TEXT], c.messageText);
			final int score = c.player.score;
			waitFor("the bonus tally", 20000, new Condition() {
				public boolean holds() {
					return c.phase != 5;
				}
			});
			assertTrue(c.player.score >= score);
			if (c.phase == 4) {
				waitFor("the match digits", 10000, new Condition() {
					public boolean holds() {
						return c.phase != 4;
					}
				});
			}
		}
		assertTrue("3 balls played, " + lost, lost >= 3);
		assertEquals(2, c.phase);
		assertEquals(PinballCanvas.texts[ResourceIds.GAME_OVER_TEXT], c.messageText);
		waitForMode(99, 10000);
		assertEquals(RankingScreen.STATE_READY_TO_SEND, c.highScoreEntry.view.state);
		press(RIGHT_SOFT);
		waitForMode(2, 3000);
	}
}
