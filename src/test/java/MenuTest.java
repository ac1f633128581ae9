import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus as a user goes through them from the first screen (20), one MIDlet for all: the tests
 * run in order, each starting where the one before left the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	static void key(int code) throws Exception {
		GameHarness.canvas.keyPressed(code);
		GameHarness.canvas.keyReleased(code);
		Thread.sleep(250);
	}

	static void set(String name, Object value) throws Exception {
		Field field = HG.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void a_helpListsTheKeyNames() throws Exception {
		GameHarness.start();
		GameHarness.waitFor("screen 20", new GameHarness.Check() {
			public boolean ok() {
				return HG.currentScreen() != null;
			}
		});
		// Yes to the sound prompt: sound on, the prompt goes and Campaign is selected
		key(FIRE);
		assertEquals(1, HG.loadByte(1));
		for (int i = 0; i < 4; i++) {
			key(DOWN);
		}
		key(FIRE);
		Field field = Effect.class.getDeclaredField("texts");
		field.setAccessible(true);
		String[][] texts = (String[][]) field.get(HG.currentScreen());
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < HG.currentScreen().itemCount; i++) {
			for (int k = 0; texts[i] != null && k < texts[i].length; k++) {
				all.append(texts[i][k]).append('\n');
			}
		}
		key(BACK);
		assertTrue(all.toString(), all.toString().indexOf("Up, 2:") >= 0);
		assertTrue(all.toString().indexOf("Left soft key") >= 0);
	}

	@Test
	public void b_optionsSaveHoldsAndCancelRestores() throws Exception {
		// from Help up to Options; the background (slot 7) goes from 0 to 1 and is saved
		key(UP);
		key(UP);
		key(FIRE);
		key(DOWN);
		key(RIGHT);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		// as at a new start, the settings are read again from the record store
		set("buffer1", null);
		int saved = HG.loadByte(7);
		// a change is in force at once; Cancel puts the saved value back
		key(FIRE);
		key(DOWN);
		key(RIGHT);
		int changed = HG.loadByte(7);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		int cancelled = HG.loadByte(7);
		// and so does leaving with the back key
		key(FIRE);
		key(DOWN);
		key(LEFT);
		key(BACK);
		assertEquals(1, saved);
		assertEquals(2, changed);
		assertEquals(1, cancelled);
		assertEquals(1, HG.loadByte(7));
	}

	@Test
	public void c_freePlayStartsTheChosenMode() throws Exception {
		// the campaign unlocks modes; here Challenges (mode 1) is unlocked directly
		set("cheatOne", Byte.valueOf((byte) 3));
		// from Options up to Free play, down to Challenges, then its challenge count 5 -> 6 and Start
		key(UP);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(RIGHT);
		key(DOWN);
		key(FIRE);
		GameHarness.waitFor("the challenges game", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return HG.getState() == 1 && GameHarness.get("loader") == null;
			}
		});
		assertEquals(6, HG.loadByte(11));
		assertEquals(-1, HG.chosenLevel);
		assertFalse(HG.hasScreen());
	}
}
