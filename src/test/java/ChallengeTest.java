import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenges (mode 1): goals by difficulty, goals met in turn to a win, transforms used up to a loss. */
public class ChallengeTest {

	static final int FIRE = -5;

	// A board without groups but for five cells of colour 0 in the top row; a double fire clears them.
	static void groupOnTop() throws Exception {
		short[][][] board = (short[][][]) GameHarness.get("board");
		for (int i = 0; i < 36; i++) {
			// Beyond the first five, row 0 column 5 gets (0 + 10) % 4 = 2 and cell (0, 1) gets (1
			// + 12) % 4 = 1.
			board[i / 6][i % 6][0] = (short) (i < 5 ? 0 : (i / 6 + 2 * i) % 4);
		}
		Thread.sleep(200);
		GameHarness.key(FIRE);
		GameHarness.key(FIRE);
	}

	// The current goal becomes "Clear n groups".
	static void goal(int n) throws Exception {
		GameHarness.set("goalRule", Integer.valueOf(2));
		// goalProgress counts the groups still to clear, so with 1 the next clear meets the goal.
		GameHarness.set("goalProgress", Integer.valueOf(n));
	}

	static void waitIdle() throws Exception {
		GameHarness.waitFor("the board at rest", new GameHarness.Check() {
			public boolean ok() throws Exception {
				// movesLeft 4 means one transform of the five has been used.
				return GameHarness.getInt("gameState") == 0 && GameHarness.getInt("movesLeft") == 4;
			}
		});
	}

	@Test
	public void goalsInTurnThenWinAndTransformsUsedUpLose() throws Exception {
		// two challenges at difficulty 2: ratings 3 to 7, one of them 7, 25 * 2 / 10 transforms
		GameHarness.waitMenu();
		// Byte 9 is the difficulty read when the mode starts.
		HG.storeByte(9, 2);
		ScoreAttackTest.startMode(1, 11, 2);
		byte[] goals = (byte[]) GameHarness.get("goals");
		assertEquals(2, goals.length);
		assertTrue(goals[0] == 7 || goals[1] == 7);
		assertEquals(11, goals[0] + goals[1]);
		assertEquals(5, GameHarness.getInt("movesLeft"));
		assertEquals(0, GameHarness.getInt("goalIndex"));
		// the first goal is a rule of that rating
		int rule = GameHarness.getInt("goalRule");
		boolean rated = false;
		for (int a = 0; a < 5; a++) {
			// levelIds holds five ratings for each rule; the goal's rating must be one of its
			// rule's.
			rated |= LevelData.levelIds[rule * 5 + a] == goals[0];
		}
		assertTrue(rated);
		assertTrue(((String) GameHarness.get("goalText")).startsWith("1/2: "));

		goal(1);
		groupOnTop();
		waitIdle();
		assertEquals(1, GameHarness.getInt("goalIndex"));
		assertEquals(4, GameHarness.getInt("movesLeft"));
		assertTrue(((String) GameHarness.get("goalText")).startsWith("2/2: "));
		goal(1);
		groupOnTop();
		ScoreAttackTest.waitResults();
		String text = GameHarness.screenText();
		assertTrue(text, text.startsWith("You win!\n"));
		assertTrue(text, text.indexOf("Challenges completed: 2/2  Transforms left: 3/5") >= 0);
		assertEquals(2, HG.counters[11]);
		assertEquals(2, HG.counters[14]);

		// play again with one transform left and a goal one clear cannot meet
		GameHarness.key(FIRE);
		GameHarness.key(FIRE);
		ScoreAttackTest.waitBoard();
		// The double fire uses the last transform, goal 5 stays unmet and the game is lost.
		GameHarness.set("movesLeft", Integer.valueOf(1));
		goal(5);
		groupOnTop();
		ScoreAttackTest.waitResults();
		text = GameHarness.screenText();
		assertTrue(text, text.startsWith("You lose\n"));
		assertTrue(text, text.indexOf("Challenges completed: 0/2") >= 0);
		assertEquals(4, HG.counters[11]);
		assertEquals(2, HG.counters[14]);
	}
}
