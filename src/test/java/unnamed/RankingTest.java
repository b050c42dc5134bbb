package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

import ranking.RankingServer;

public class RankingTest {
	private int port;
	private RankingServer server;
	private BaseCanvas canvas;

	@Before
	public void setUp() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		// MicroEmulator's own J2SE device, so that a Canvas can be built outside the emulator
		DeviceFactory.setDevice(new J2SEDevice());
		canvas = new BaseCanvas() {
			public void showMainMenu() {
			}

			public Image getBackground() {
				return null;
			}

			public Image getOverlay() {
				return null;
			}

			public void setMode(byte mode) {
			}

			public void resetState() {
			}

			protected void paint(Graphics g) {
			}
		};
		canvas.highScoreEntry.title = "http://127.0.0.1:" + port + "/hs?g=pinball";
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private RankingResultScreen screen(int score) {
		HighScoreEntry entry = canvas.highScoreEntry;
		entry.view = new RankingResultScreen(entry, score, 100, entry.title);
		return entry.view;
	}

	private void keys(RankingScreen view, String keys) {
		for (int i = 0; i < keys.length(); i++) {
			view.input.addKey(keys.charAt(i), 0);
			view.input.addKey(keys.charAt(i), 1);
			view.processInput();
		}
	}

	@Test
	public void sendsScoreAndShowsPlaceAndTopFive() throws Exception {
		server = new RankingServer(port);
		RankingResultScreen view = screen(700000);
		view.sendCode(700000, "AAA", 100, "+12345678");
		assertEquals(RankingScreen.STATE_SHOW_RANKING, view.state);
		assertEquals(1, view.rank);

		// the player's way: READY_TO_SEND, code "B--", top-up "9--------"
		view = screen(900000);
		view.state = RankingScreen.STATE_READY_TO_SEND;
		keys(view, "Z");
		assertEquals(RankingScreen.STATE_ENTER_NAME, view.state);
		keys(view, "`");
		keys(view, "\\");
		assertEquals(RankingScreen.STATE_ENTER_TOP_UP, view.state);
		keys(view, "_5");
		assertEquals(RankingScreen.STATE_SHOW_RANKING, view.state);
		assertEquals(1, view.rank);
		assertEquals("B--", view.name);
		assertEquals(900000, view.score);
		assertEquals("B--", view.topTen[0][0]);
		assertEquals("900000", view.topTen[0][1]);
		assertEquals("AAA", view.topTen[1][0]);
		assertEquals("700000", view.topTen[1][1]);
		assertEquals("---", view.topTen[4][0]);

		keys(view, "[");
		assertEquals(true, view.isFinished());
	}

	@Test
	public void showsErrorWhileServerIsDownAndRetries() throws Exception {
		RankingResultScreen view = screen(0);
		view.fetchRanking();
		assertEquals(RankingScreen.STATE_FETCH_ERROR, view.state);

		view = screen(500000);
		view.state = RankingScreen.STATE_READY_TO_SEND;
		keys(view, "Z`\\_5");
		assertEquals(RankingScreen.STATE_SEND_ERROR, view.state);

		server = new RankingServer(port);
		keys(view, "Z");
		assertEquals(RankingScreen.STATE_SHOW_RANKING, view.state);
		assertEquals(1, view.rank);
		assertEquals("B--", view.topTen[0][0]);
		assertEquals("500000", view.topTen[0][1]);
	}

	@Test
	public void submitScoreRunsTheScreenFromKeys() throws Exception {
		server = new RankingServer(port);
		canvas.submitScore(300000, 100);
		RankingResultScreen view = canvas.highScoreEntry.view;
		assertEquals(RankingScreen.STATE_READY_TO_SEND, view.state);
		press(-6);
		waitFor(view, RankingScreen.STATE_ENTER_NAME);
		press(-2);
		press(-6);
		waitFor(view, RankingScreen.STATE_ENTER_TOP_UP);
		press(-1);
		press(-5);
		waitFor(view, RankingScreen.STATE_SHOW_RANKING);
		assertEquals("B--", view.topTen[0][0]);
		press(-7);
		waitFor(view, RankingScreen.STATE_EXIT);
		assertEquals(false, canvas.paintSystem(null));
		assertEquals(null, canvas.highScoreEntry.view);
		assertEquals(-1, canvas.menuIndex);
	}

	private void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	private void waitFor(RankingScreen view, int state) throws InterruptedException {
		for (int i = 0; i < 100 && view.state != state; i++) {
			Thread.sleep(20);
		}
		assertEquals(state, view.state);
	}
}
