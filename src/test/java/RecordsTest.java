import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tips shown once and shown again after the reset in the options; progress read back at the next start. */
public class RecordsTest {

	static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;

	// ends the game at once and goes from its results to the game menu
	static void endGame() throws Exception {
		// 200 ms left ends the game almost at once.
		GameHarness.set("modeTimer", Integer.valueOf(200));
		ScoreAttackTest.waitResults();
		GameHarness.key(FIRE);
	}

	@Test
	public void tipsOnceResetAndProgressReadBackAtTheNextStart() throws Exception {
		GameHarness.waitMenu();
		HG.handleCommand(2, 0);
		String tips = ScoreAttackTest.waitBoard();
		assertTrue(tips, tips.startsWith("Score attack: slide") && tips.indexOf("\nMove the cursor") > 0);
		endGame();
		// play again: no tips
		GameHarness.key(FIRE);
		// The tips were seen in the first game, so none show now.
		assertEquals("", ScoreAttackTest.waitBoard());
		endGame();
		// the game menu's options show the reset, which hides itself once done
		GameHarness.key(DOWN);
		GameHarness.key(DOWN);
		GameHarness.key(FIRE);
		assertTrue(GameHarness.screenText().indexOf("Show the tips again") >= 0);
		GameHarness.key(DOWN);
		GameHarness.key(DOWN);
		GameHarness.key(DOWN);
		GameHarness.key(FIRE);
		assertTrue(GameHarness.screenText().indexOf("Show the tips again") < 0);
		GameHarness.key(BACK);
		GameHarness.key(UP);
		GameHarness.key(UP);
		GameHarness.key(FIRE);
		// After the reset the same tips show as in the first game.
		assertEquals(tips, ScoreAttackTest.waitBoard());

		endGame();

		// a versus game won, its ranking, and the progress of earlier games saved with its results
		HG.counters[53] = 9;
		HG.selectedLevel = 2;
		GameHarness.set("unlockedModes", Byte.valueOf((byte) 3));
		HG.handleCommand(2, 2);
		ScoreAttackTest.waitBoard();
		HG.player.score = 99999;
		GameHarness.set("modeTimer", Integer.valueOf(200));
		ScoreAttackTest.waitResults();
		String text = GameHarness.screenText();
		int first = text.indexOf("\n1st " + Draw.getText(15 + HG.player.character) + " Score: 99999\n");
		assertTrue(text, text.startsWith("You win!\n") && first > 0 && text.indexOf("\n2nd ") > first);
		// the whole limit (setting 10: 2 min) played at difficulty 2
		assertEquals(120, HG.counters[21]);
		int shown = GameHarness.getInt("shownTips");
		// a new start: the fields are fresh until the splash ends with command 6145
		HG.counters[53] = 0;
		HG.counters[21] = 0;
		HG.selectedLevel = 0;
		GameHarness.set("unlockedModes", Byte.valueOf((byte) 1));
		GameHarness.set("shownTips", Integer.valueOf(0));
		HG.handleCommand(6145, 0);
		assertEquals(9, HG.counters[53]);
		assertEquals(120, HG.counters[21]);
		assertEquals(2, HG.selectedLevel);
		assertTrue(HG.isModeUnlocked(1));
		assertEquals(shown, GameHarness.getInt("shownTips"));
		// A non-zero count shows the value came back from the store, not from the 0 set above.
		assertTrue(shown != 0);
	}
}
