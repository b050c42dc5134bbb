package unnamed;

import org.junit.Test;

public class ExploreTest {
	static String last = "";
	static void watch(final PinballCanvas c) {
		Thread t = new Thread() { public void run() {
			long t0 = System.currentTimeMillis();
			while (true) {
				String s = GameRun.state();
				if (c.table != null && c.mode == 0) {
					Vector2 p = c.table.getBodyPosition(0);
					s += " ball " + MathUtil.toInt(p.x) / 10 * 10 + "," + MathUtil.toInt(p.y) / 10 * 10 + " score " + c.player.score + " balls " + c.player.difficulty;
				}
				if (!s.equals(last)) { System.out.println((System.currentTimeMillis() - t0) + " " + s); last = s; }
				GameRun.sleep(10);
			}
		}};
		t.setDaemon(true); t.start();
	}
	@Test
	public void explore() throws Exception {
		PinballCanvas c = GameRun.start();
		watch(c);
		GameRun.waitForMode(6, 30000);
		GameRun.sleep(500);
		GameRun.press(GameRun.FIRE);
		GameRun.waitForMode(2, 5000);
		GameRun.press(GameRun.FIRE);
		GameRun.waitForMode(4, 5000);
		GameRun.waitFor("loaded", 20000, new GameRun.Condition() { public boolean holds() { return c.loadState == 2; } });
		GameRun.press(GameRun.FIRE);
		GameRun.waitForMode(0, 5000);
		GameRun.sleep(3000);
		GameRun.press(GameRun.FIRE);
		GameRun.sleep(2000);
		GameRun.press(GameRun.FIRE);
		GameRun.sleep(60000);
	}
}
