import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus as a user goes through them from the first screen (20), one MIDlet for all: the tests
 * run in order, each starting where the one before left the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/**
	 * Negative codes are the game-action keys as the harness sends them to the canvas.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	@Test
	public void a_helpListsTheKeyNames() throws Exception {
		GameHarness.waitMenu();
		// Yes to the sound prompt: sound on, the prompt goes and Campaign is selected
		GameHarness.key(FIRE);
		assertEquals(1, HG.loadByte(1));
		// Campaign is the selected item after the prompt, so four steps down reach Help.
		for (int i = 0; i < 4; i++) {
			GameHarness.key(DOWN);
		}
		GameHarness.key(FIRE);
		String all = GameHarness.screenText();
		// The text is read before BACK leaves Help, and the menus stay on Help for the next test.
		GameHarness.key(BACK);
		assertTrue(all, all.indexOf("Up, 2:") >= 0);
		assertTrue(all.indexOf("Left soft key") >= 0);
	}

	@Test
	public void b_optionsSaveHoldsAndCancelRestores() throws Exception {
		// from Help up to Options; the background (slot 7) goes from 0 to 1 and is saved
		GameHarness.key(UP);
		GameHarness.key(UP);
		GameHarness.key(FIRE);
		GameHarness.key(DOWN);
		GameHarness.key(RIGHT);
		GameHarness.key(DOWN);
		GameHarness.key(DOWN);
		GameHarness.key(FIRE);
		// as at a new start, the settings are read again from the record store
		GameHarness.set("settings", null);
		int saved = HG.loadByte(7);
		// a change is in force at once; Cancel puts the saved value back
		GameHarness.key(FIRE);
		GameHarness.key(DOWN);
		GameHarness.key(RIGHT);
		int changed = HG.loadByte(7);
		GameHarness.key(DOWN);
		GameHarness.key(DOWN);
		GameHarness.key(DOWN);
		GameHarness.key(FIRE);
		int cancelled = HG.loadByte(7);
		// and so does leaving with the back key
		GameHarness.key(FIRE);
		GameHarness.key(DOWN);
		GameHarness.key(LEFT);
		GameHarness.key(BACK);
		// The asserts come after all the keys, so a failing value still leaves the menus where the
		// next test starts.
		assertEquals(1, saved);
		assertEquals(2, changed);
		assertEquals(1, cancelled);
		assertEquals(1, HG.loadByte(7));
	}

	@Test
	public void c_freePlayStartsTheChosenMode() throws Exception {
		// the campaign unlocks modes; here Challenges (mode 1) is unlocked directly
		GameHarness.set("unlockedModes", Byte.valueOf((byte) 3));
		// from Options up to Free play, down to Challenges, then its challenge count 5 -> 6 and Start
		GameHarness.key(UP);
		GameHarness.key(FIRE);
		GameHarness.key(DOWN);
		GameHarness.key(FIRE);
		GameHarness.key(DOWN);
		GameHarness.key(RIGHT);
		GameHarness.key(DOWN);
		GameHarness.key(FIRE);
		GameHarness.waitFor("the challenges game", new GameHarness.Check() {
			public boolean ok() throws Exception {
				// A null loader means the loading for the new game has ended.
				return HG.getMode() == 1 && GameHarness.get("loader") == null;
			}
		});
		assertEquals(6, HG.loadByte(11));
		assertEquals(-1, HG.playedLevel);
		assertFalse(HG.hasScreen());
	}
}
