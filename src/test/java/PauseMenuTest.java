import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause and resume, and the game menu, in one score attack game (one MIDlet for all, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

	/**
	 * 48 is the character code of the '0' key.
	 */
	static final int DOWN = -2, FIRE = -5, MENU = -7, ZERO = 48;

	/**
	 * The sleeps give the game loop time to see the press and then the release as separate events.
	 */
	static void tap(int x, int y) throws Exception {
		GameHarness.canvas.pointerPressed(x, y);
		Thread.sleep(150);
		GameHarness.canvas.pointerReleased(x, y);
		Thread.sleep(250);
	}

	static boolean paused() throws Exception {
		// Paused needs both the flag and screen 2; either alone does not count.
		return ((Boolean) GameHarness.get("paused")).booleanValue() && GameHarness.getInt("screen") == 2;
	}

	@Test
	public void a_keyZeroPausesAndTimeStandsStill() throws Exception {
		GameHarness.waitMenu();
		// -1 marks every tip as shown, so no tip screen opens over the game.
		GameHarness.set("shownTips", Integer.valueOf(-1));
		HG.handleCommand(2, 0);
		GameHarness.waitFor("the game", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return GameHarness.get("loader") == null && GameHarness.getInt("gameState") == 0 && !HG.hasScreen();
			}
		});
		GameHarness.key(ZERO);
		assertTrue(paused());
		int time = HG.elapsedMillis;
		int left = GameHarness.getInt("modeTimer");
		// While paused, neither the elapsed time nor the mode timer may move in 500 ms.
		Thread.sleep(500);
		assertEquals(time, HG.elapsedMillis);
		assertEquals(left, GameHarness.getInt("modeTimer"));
		GameHarness.key(ZERO);
		assertFalse(paused());
		// After resuming, the timer counts down again within 300 ms.
		Thread.sleep(300);
		assertTrue(GameHarness.getInt("modeTimer") < left);
	}

	@Test
	public void b_pauseIconTapAndHiding() throws Exception {
		// the pause icon (image 106) at the top-left; any tap goes on
		tap(5, 5);
		assertTrue(paused());
		tap(120, 160);
		assertFalse(paused());
		// a call or another application hides the MIDlet
		GameHarness.canvas.hideNotify();
		// The pause follows hideNotify on the game's side, so it is waited for.
		Thread.sleep(200);
		assertTrue(paused());
		GameHarness.key(ZERO);
		assertFalse(paused());
	}

	@Test
	public void c_gameMenuResumeQuitMainMenu() throws Exception {
		GameHarness.key(MENU);
		assertEquals(14, HG.currentScreen().item(0)[1]);
		GameHarness.key(FIRE);
		assertFalse(HG.hasScreen());
		// Quit game, confirm Yes: the results of a lost game
		GameHarness.key(MENU);
		// Three steps down from the first item reach Quit game.
		for (int i = 0; i < 3; i++) {
			GameHarness.key(DOWN);
		}
		GameHarness.key(FIRE);
		// Type 3 is the Yes/No confirmation; its fire leads to the results, type 4.
		assertEquals(3, HG.currentScreen().type);
		GameHarness.key(FIRE);
		assertEquals(4, HG.currentScreen().type);
		// on to the game menu, now with Play again; down to Main menu
		GameHarness.key(FIRE);
		assertEquals(1, HG.currentScreen().item(1)[4]);
		// Six steps down from item 0 reach Main menu.
		for (int i = 0; i < 6; i++) {
			GameHarness.key(DOWN);
		}
		GameHarness.key(FIRE);
		assertEquals(0, GameHarness.getInt("topScreen"));
		assertEquals(3, HG.currentScreen().item(0)[1]);
	}
}
