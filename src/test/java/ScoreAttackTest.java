import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Score attack (mode 0) from the free-play start to the results, twice; also the helpers of the mode tests. */
public class ScoreAttackTest {

	static final int RIGHT = -4, DOWN = -2, FIRE = -5;

	static void key(int code) throws Exception {
		GameHarness.canvas.keyPressed(code);
		GameHarness.canvas.keyReleased(code);
		Thread.sleep(300);
	}

	static void set(String name, Object value) throws Exception {
		Field field = HG.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The texts of the shown items (no spacers) of the screen on top, one item a line, its lines joined by spaces. */
	static String screenText() throws Exception {
		Effect e = HG.currentScreen();
		Field field = Effect.class.getDeclaredField("texts");
		field.setAccessible(true);
		String[][] texts = (String[][]) field.get(e);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < e.itemCount; i++) {
			if (e.item(i)[4] == 0 || e.item(i)[0] == 107) {
				continue;
			}
			if (e.item(i)[0] == 101 || e.item(i)[0] == 201) {
				all.append(Draw.getText(e.item(i)[1]));
			}
			for (int k = 0; texts[i] != null && k < texts[i].length; k++) {
				all.append(k > 0 ? " " : "").append(texts[i][k]);
			}
			all.append('\n');
		}
		return all.toString();
	}

	static void waitMenu() throws Exception {
		GameHarness.start();
		GameHarness.waitFor("the first screen", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return HG.hasScreen() && GameHarness.get("loader") == null;
			}
		});
	}

	/** Starts a free-play mode as its menu item does, with one setting changed and the tips seen before. */
	static void startMode(int mode, int setting, int value) throws Exception {
		waitMenu();
		HG.storeByte(setting, value);
		set("totalTime", Integer.valueOf(-1));
		HG.handleCommand(2, mode);
		waitBoard();
	}

	/** Waits until the board is filled and returns the tips shown meanwhile, each closed with fire. */
	static String waitBoard() throws Exception {
		final StringBuffer tips = new StringBuffer();
		GameHarness.waitFor("the board", new GameHarness.Check() {
			public boolean ok() throws Exception {
				if (HG.hasScreen() && HG.currentScreen().type == 10) {
					// the game may be pushing the next tip of this frame
					Thread.sleep(100);
					tips.append(screenText());
					key(FIRE);
				}
				return GameHarness.get("loader") == null && GameHarness.getInt("gameState") == 0 && !HG.hasScreen();
			}
		});
		return tips.toString();
	}

	static void waitResults() throws Exception {
		GameHarness.waitFor("the results", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return HG.hasScreen() && HG.currentScreen().type == 4;
			}
		});
	}

	@Test
	public void timeRunsOutToResultsAndTheBestScoreIsKept() throws Exception {
		startMode(0, 10, 1);
		short[][][] board = (short[][][]) GameHarness.get("board");
		String fixed = "212121131100323021331010312101121212";
		for (int i = 0; i < 36; i++) {
			assertEquals(fixed.charAt(i) - '0', board[i / 6][i % 6][0]);
		}
		int t = GameHarness.getInt("modeTimer");
		assertTrue(t <= LevelData.timeLimits[1] * 60000 + 999 && t > LevelData.timeLimits[1] * 60000 - 5000);
		// column 1 down by one makes two groups: fire leaves line mode, a second fire at once clears them
		key(RIGHT);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		GameHarness.waitFor("the score", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return HG.player.score > 0 && GameHarness.getInt("gameState") == 0;
			}
		});
		assertTrue(GameHarness.getInt("modeTimer") < t);
		int score = HG.player.score;
		set("modeTimer", Integer.valueOf(500));
		waitResults();
		String text = screenText();
		assertTrue(text, text.startsWith("Time's up!\nScore: " + score + "\n"));
		assertTrue(text, text.indexOf("New record!") >= 0);
		assertEquals(score, HG.counters[1]);

		// play again from the game menu; a lower score keeps the record
		key(FIRE);
		int[] item = HG.currentScreen().item(HG.currentScreen().selected);
		assertEquals(2, item[2]);
		assertEquals(0, item[3]);
		key(FIRE);
		waitBoard();
		set("modeTimer", Integer.valueOf(300));
		waitResults();
		assertTrue(screenText().indexOf("New record!") < 0);
		assertEquals(score, HG.counters[1]);
	}
}
