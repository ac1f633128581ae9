import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Board play in score attack (mode 0), whose start board is fixed (rows top down):
 * 212121 / 131100 / 323021 / 331010 / 312101 / 121212. Each test starts a new game.
 */
public class BoardTest {

	/**
	 * Key codes sent through the canvas; HG reads them as up, down, left and fire.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5;

	static void newGame() throws Exception {
		GameHarness.start();
		GameHarness.waitFor("the first screen", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return HG.hasScreen() || GameHarness.get("board") != null;
			}
		});
		// -1 marks every tip as already seen, so no tip screen covers the board.
		GameHarness.set("shownTips", new Integer(-1));
		HG.handleCommand(2, 0);
		waitIdle();
	}

	static void waitIdle() throws Exception {
		GameHarness.waitFor("the board at rest", new GameHarness.Check() {
			public boolean ok() throws Exception {
				// At rest means no loader thread, screen 0 and gameState 0, so the next input goes
				// to the board.
				return GameHarness.get("loader") == null && GameHarness.getInt("screen") == 0 && GameHarness.getInt("gameState") == 0;
			}
		});
	}

	static void until(final String field, final int value) throws Exception {
		GameHarness.waitFor(field + " " + value, new GameHarness.Check() {
			public boolean ok() throws Exception {
				return GameHarness.getInt(field) == value;
			}
		});
	}

	/**
	 * The first fire has only a 100 ms gap before the second, so the two count as a double fire.
	 */
	static void doubleFire() throws Exception {
		GameHarness.canvas.keyPressed(FIRE);
		GameHarness.canvas.keyReleased(FIRE);
		Thread.sleep(100);
		GameHarness.key(FIRE);
	}

	static int x(int col) throws Exception {
		// Centre of a column; with cells 40 wide, column 2 lies 40 * 5 / 2 = 100 past originX.
		return GameHarness.getInt("originX") + Draw.imageWidth(60) * (2 * col + 1) / 2;
	}

	static int y(int row) throws Exception {
		return GameHarness.getInt("originY") + Draw.imageHeight(60) * (2 * row + 1) / 2;
	}

	/**
	 * The first sleep lets a frame see the press before the release; the second lets the tap act.
	 */
	static void tap(int x, int y) throws Exception {
		GameHarness.canvas.pointerPressed(x, y);
		Thread.sleep(100);
		GameHarness.canvas.pointerReleased(x, y);
		Thread.sleep(250);
	}

	/**
	 * The board is indexed [row][col]. A cell is a short array: [0] colour, [2] flags, [8] timer,
	 * [9] and [10] animation.
	 */
	static short[] cell(int col, int row) throws Exception {
		return ((short[][][]) GameHarness.get("board"))[row][col];
	}

	static boolean marked(int col, int row) throws Exception {
		// Bit 2 of entry 2 is set while the cell is in a group big enough to clear.
		return (cell(col, row)[2] & 2) != 0;
	}

	static int score() throws Exception {
		return ((Player) GameHarness.get("player")).score;
	}

	/** Colours from a checkerboard of 1 and 3 (no two neighbours alike) with the given cells 0. */
	static void colours(int[] zeros) throws Exception {
		for (int i = 0; i < 36; i++) {
			// The parity of column plus row picks 1 or 3, so no two side-by-side cells match and
			// no group forms.
			cell(i % 6, i / 6)[0] = (short) ((i % 6 + i / 6 & 1) == 0 ? 1 : 3);
		}
		for (int i = 0; i < zeros.length; i += 2) {
			cell(zeros[i], zeros[i + 1])[0] = 0;
		}
		// Lets the game see the new colours before the test acts.
		Thread.sleep(200);
	}

	/** Where the 60 s timer marks a cell (index row * 6 + column), run out at once. */
	static int timedCell() throws Exception {
		// 70 is one tick, so the timer runs out on the next tick and marks a cell.
		GameHarness.set("timedCellTimer", new Integer(70));
		final int[] found = {-1};
		GameHarness.waitFor("a timed cell", new GameHarness.Check() {
			public boolean ok() throws Exception {
				for (int i = 0; i < 36; i++) {
					if (cell(i % 6, i / 6)[8] > 0) {
						found[0] = i;
					}
				}
				return found[0] != -1;
			}
		});
		// After marking a cell the timer starts again from nearly a full 60 s.
		assertTrue(GameHarness.getInt("timedCellTimer") > 59000);
		return found[0];
	}

	@Test
	public void keysMoveSlideAndClear() throws Exception {
		newGame();
		short[] first = cell(0, 1);
		GameHarness.key(DOWN);
		until("cursorRow", 1);
		GameHarness.key(FIRE);
		// Fire selects the cursor's row or column for sliding (gameState 3).
		until("gameState", 3);
		// row 1 slides left: its first cell wraps round to the end and the cursor follows
		GameHarness.key(LEFT);
		until("cursorCol", 5);
		// assertSame: slides move the cell arrays themselves rather than their contents.
		assertSame(first, cell(5, 1));
		// the 3s of column 0 and (1, 3) now make a group of 5
		assertTrue(marked(0, 1) && marked(1, 3));
		doubleFire();
		waitIdle();
		// A lone group of five with no chain scores 80 a cell.
		assertEquals(5 * 80, score());
		for (int i = 0; i < 36; i++) {
			assertNotNull(cell(i % 6, i / 6));
		}
	}

	@Test
	public void touchDragsARowAndTapsAGroup() throws Exception {
		newGame();
		short[] first = cell(0, 1);
		// drag row 1 one cell left, from (1, 1); applied on release
		GameHarness.canvas.pointerPressed(x(1), y(1));
		Thread.sleep(100);
		GameHarness.canvas.pointerDragged(x(1) - 15, y(1));
		Thread.sleep(100);
		GameHarness.canvas.pointerDragged(x(0), y(1));
		// gameState 4 while a drag is under way; the slide is applied only on release.
		until("gameState", 4);
		GameHarness.canvas.pointerReleased(x(0), y(1));
		until("cursorCol", 0);
		assertSame(first, cell(5, 1));
		assertEquals(0, GameHarness.getInt("gameState"));
		// a tap on a cell of the marked group clears it
		tap(x(0), y(2));
		waitIdle();
		assertEquals(5 * 80, score());
		// the bottom-right corner is the right soft key: the in-game menu
		tap(Draw.width - 10, Draw.height - 10);
		assertTrue(HG.hasScreen());
	}

	@Test
	public void fourAloneStayAndAColumnWrapsAtTheTop() throws Exception {
		newGame();
		// the 3s at (0, 2), (0, 3), (0, 4), (1, 3) are only four: a double fire clears nothing
		assertFalse(marked(0, 3));
		doubleFire();
		assertEquals(3, GameHarness.getInt("gameState"));
		assertEquals(0, score());
		// column 0 slides up from the top edge: (0, 0) goes to the bottom, the cursor too
		short[] top = cell(0, 0);
		GameHarness.key(UP);
		until("cursorRow", 5);
		assertSame(top, cell(0, 5));
		assertTrue(marked(0, 1) && marked(1, 1) && marked(1, 3));
	}

	@Test
	public void fallingCellsChain() throws Exception {
		newGame();
		// 0s down column 0 from row 1; the 2 on top falls next to four 2s on the bottom row
		colours(new int[] {0, 1, 0, 2, 0, 3, 0, 4, 0, 5});
		for (int col = 0; col < 5; col++) {
			cell(col, col == 0 ? 0 : 5)[0] = 2;
		}
		Thread.sleep(200);
		doubleFire();
		waitIdle();
		assertEquals(1, GameHarness.getInt("chain"));
		// 400 for the first group, then 400 x 1.5 for the chain
		assertEquals(400 + 600, score());
	}

	@Test
	public void bonusSquareGivesATimedCell() throws Exception {
		newGame();
		// Column 3 slid up one turns its 0s at rows 3 and 4 into rows 2 and 3, beside column 2's
		// 0s.
		colours(new int[] {2, 2, 2, 3, 3, 3, 3, 4});
		HG.placeBonusBlock();
		// Pin the bonus block to (2, 2), the square's top-left cell, whatever placeBonusBlock
		// chose.
		GameHarness.set("bonusBlockCol", new Byte((byte) 2));
		GameHarness.set("bonusBlockRow", new Byte((byte) 2));
		// column 3 slides up and completes the 2x2 square of 0s at (2, 2)
		tap(x(3), y(3));
		GameHarness.key(FIRE);
		GameHarness.key(UP);
		until("bonusBlockTimer", 0);
		assertTrue(cell(2, 2)[8] > 0);
	}

	@Test
	public void timedCellsRunOutOrScoreMore() throws Exception {
		newGame();
		int i = timedCell();
		short[] timed = cell(i % 6, i / 6);
		// nearly run out (passing 0 as 15000 does, 70 a tick): the timer stops at 0, the marker goes
		timed[8] = 100;
		Thread.sleep(1000);
		assertEquals(0, timed[8]);
		assertEquals(-1, timed[9]);
		// a group of 5 along the row of a timed cell scores 1620 more
		i = timedCell();
		int col = i % 6;
		int row = i / 6;
		// Five cells of the timed cell's row: columns 0 to 4, or 1 to 5 when it sits in column 5.
		int from = col == 5 ? 1 : 0;
		colours(new int[] {from, row, from + 1, row, from + 2, row, from + 3, row, from + 4, row});
		timed = cell(col, row);
		tap(x(col), y(row));
		waitIdle();
		assertEquals(5 * 80 + 1620, score());
		// the cleared timed cell played run-out animation 1 from its first frame for the five
		// ticks until it went: steps 0 to 4
		assertEquals(1, timed[9]);
		assertEquals(4, timed[10]);
	}
}
