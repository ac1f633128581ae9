import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		GameHarness.waitMenu();
		// No to the sound prompt selects Campaign; Exit is the sixth item from there
		GameHarness.key(MenuTest.DOWN);
		GameHarness.key(MenuTest.FIRE);
		for (int i = 0; i < 5; i++) {
			GameHarness.key(MenuTest.DOWN);
		}
		GameHarness.key(MenuTest.FIRE);
		// running must no longer be TRUE; FALSE and null both pass.
		assertFalse(GameHarness.get("running") == Boolean.TRUE);
	}
}
