import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		GameHarness.start();
		GameHarness.waitFor("screen 20", new GameHarness.Check() {
			public boolean ok() {
				return HG.currentScreen() != null;
			}
		});
		// No to the sound prompt selects Campaign; Exit is the sixth item from there
		MenuTest.key(MenuTest.DOWN);
		MenuTest.key(MenuTest.FIRE);
		for (int i = 0; i < 5; i++) {
			MenuTest.key(MenuTest.DOWN);
		}
		MenuTest.key(MenuTest.FIRE);
		assertFalse(GameHarness.get("running") == Boolean.TRUE);
	}
}
