import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Puzzle (mode 5): a scrambled board of 2x3 blocks; solved, the best time is kept. */
public class PuzzleTest {

	static final int LEFT = -3, FIRE = -5;

	// The blocks put back but for the top row, turned right by one; the puzzle is one slide from solved.
	static void oneSlideFromSolved(int seconds) throws Exception {
		short[][][] board = (short[][][]) GameHarness.get("board");
		String blocks = "012301";
		// Rows 0-2 use blocks "012" and rows 3-5 "301", two columns per block; in the top row cell
		// i takes column (i+5)%6, e.g. cell 0 gets block 2 from column 5.
		for (int i = 0; i < 36; i++) {
			int col = i < 6 ? (i + 5) % 6 : i % 6;
			board[i / 6][i % 6][0] = (short) (blocks.charAt(col / 2 + i / 18 * 3) - '0');
		}
		// In this mode the timer counts up, so this sets the time already taken.
		GameHarness.set("modeTimer", Integer.valueOf(seconds * 1000));
		Thread.sleep(200);
		// slide the top row left, leave line mode, clear the whole board
		GameHarness.key(FIRE);
		GameHarness.key(LEFT);
		GameHarness.key(FIRE);
		GameHarness.key(FIRE);
		ScoreAttackTest.waitResults();
	}

	@Test
	public void solvedKeepsTheBestTime() throws Exception {
		// difficulty 2: four colours in six blocks of six cells
		ScoreAttackTest.startMode(5, 9, 2);
		short[][][] board = (short[][][]) GameHarness.get("board");
		int[] count = new int[8];
		int grouped = 0;
		for (int i = 0; i < 36; i++) {
			count[board[i / 6][i % 6][0]]++;
			// Bit 1 of field 2 is set on a cell that is in a group.
			grouped += board[i / 6][i % 6][2] >> 1 & 1;
		}
		// not solved: some cell is in no group
		assertTrue(grouped < 36);
		int colours = 0;
		for (int c = 0; c < 8; c++) {
			// Colours come only in whole blocks of six cells.
			assertEquals(0, count[c] % 6);
			colours += count[c] > 0 ? 1 : 0;
		}
		assertEquals(4, colours);

		oneSlideFromSolved(65);
		// the clock went on counting while the keys were pressed
		int best = HG.counters[47];
		// 65 seconds plus the time the keys took, under 70.
		assertTrue(best >= 65 && best < 70);
		String text = GameHarness.screenText();
		// 65 to 69 seconds show as 1:05 to 1:09.
		assertTrue(text, text.indexOf("Time: 1:0" + (best - 60)) >= 0);
		assertTrue(text, text.indexOf("New record!") >= 0);

		// a slower solution keeps the record
		GameHarness.key(FIRE);
		GameHarness.key(FIRE);
		ScoreAttackTest.waitBoard();
		oneSlideFromSolved(90);
		assertTrue(GameHarness.screenText().indexOf("New record!") < 0);
		assertEquals(best, HG.counters[47]);
	}
}
