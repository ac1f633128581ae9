import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartupTest {

	@Test
	public void startAppShowsCanvasAndLoaderHandsOnItsCommand() throws Exception {
		GameHarness.start();
		// startApp makes the game canvas the current displayable.
		assertSame(GameHarness.canvas, Display.getDisplay(HG.instance).getCurrent());
		// the loader thread ran the start-up stages, ended, and run() took its command
		GameHarness.waitFor("the loader to end", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return GameHarness.get("loader") == null;
			}
		});
		assertNull(GameHarness.get("loader"));
		// compactEntries ran once: every key binding row is {action, flags, time, slot mask}
		int[][] bindings = (int[][]) GameHarness.get("keyBindings");
		assertEquals(4, bindings[6].length);
		// The slot mask has bits 6 and 12 set: 64 + 4096 = 4160.
		assertEquals(1 << 6 | 1 << 12, bindings[6][3]);
		assertTrue(HG.inputEnabled);
	}
}
