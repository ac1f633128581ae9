import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Score attack (mode 0) from the free-play start to the results, twice; also the helpers of the mode tests. */
public class ScoreAttackTest {

	static final int RIGHT = -4, DOWN = -2, FIRE = -5;

	/** Starts a free-play mode as its menu item does, with one setting changed and the tips seen before. */
	static void startMode(int mode, int setting, int value) throws Exception {
		GameHarness.waitMenu();
		// The setting is stored before the command, so the new game starts with it.
		HG.storeByte(setting, value);
		GameHarness.set("shownTips", Integer.valueOf(-1));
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
					tips.append(GameHarness.screenText());
					GameHarness.key(FIRE);
				}
				// Done only once no screen is left, so the last tip has been closed.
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
		// With setting 10 at 1 the board always starts as this row-major layout, six cells per
		// row.
		String fixed = "212121131100323021331010312101121212";
		for (int i = 0; i < 36; i++) {
			assertEquals(fixed.charAt(i) - '0', board[i / 6][i % 6][0]);
		}
		int t = GameHarness.getInt("modeTimer");
		// timeLimits is in minutes; the timer may lie up to 999 ms above the limit and up to 5 s
		// below it, as the game has already started counting.
		assertTrue(t <= LevelData.timeLimits[1] * 60000 + 999 && t > LevelData.timeLimits[1] * 60000 - 5000);
		// column 1 down by one makes two groups: fire leaves line mode, a second fire at once clears them
		GameHarness.key(RIGHT);
		GameHarness.key(FIRE);
		GameHarness.key(DOWN);
		GameHarness.key(FIRE);
		GameHarness.key(FIRE);
		GameHarness.waitFor("the score", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return HG.player.score > 0 && GameHarness.getInt("gameState") == 0;
			}
		});
		assertTrue(GameHarness.getInt("modeTimer") < t);
		int score = HG.player.score;
		// Leaves 500 ms so the game ends soon after.
		GameHarness.set("modeTimer", Integer.valueOf(500));
		waitResults();
		String text = GameHarness.screenText();
		assertTrue(text, text.startsWith("Time's up!\nScore: " + score + "\n"));
		assertTrue(text, text.indexOf("New record!") >= 0);
		assertEquals(score, HG.counters[1]);

		// play again from the game menu; a lower score keeps the record
		GameHarness.key(FIRE);
		int[] item = HG.currentScreen().item(HG.currentScreen().selected);
		// The selected game menu item carries command 2 and mode 0, the same as handleCommand(2,
		// 0).
		assertEquals(2, item[2]);
		assertEquals(0, item[3]);
		GameHarness.key(FIRE);
		waitBoard();
		GameHarness.set("modeTimer", Integer.valueOf(300));
		waitResults();
		assertTrue(GameHarness.screenText().indexOf("New record!") < 0);
		assertEquals(score, HG.counters[1]);
	}
}
