import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign from the first screen, one MIDlet for all: each test goes on from where the one
 * before left it. Levels are ended by setting the mode's timer or goal state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

	/**
	 * -7 is the key that opens the game menu in these tests.
	 */
	static final int DOWN = -2, RIGHT = -4, FIRE = -5, MENU = -7;

	/** Waits until level runs with its board filled (and, with popups, a screen over it). */
	static void waitLevel(final int level, final boolean popups) throws Exception {
		GameHarness.waitFor("level " + level, new GameHarness.Check() {
			public boolean ok() throws Exception {
				return HG.playedLevel == level && GameHarness.get("loader") == null && GameHarness.getInt("gameState") == 0
						&& HG.hasScreen() == popups;
			}
		});
		// the frame that filled the board ends (it sets the first goal of a challenge level)
		Thread.sleep(300);
	}

	static Effect results() throws Exception {
		GameHarness.waitFor("the results", new GameHarness.Check() {
			public boolean ok() {
				// Type 4 is the results screen.
				return HG.hasScreen() && HG.currentScreen().type == 4;
			}
		});
		return HG.currentScreen();
	}

	/** From a game: game menu, Main menu, Campaign, Continue. */
	static void continueCampaign() throws Exception {
		GameHarness.key(MENU);
		for (int i = 0; i < 4; i++) {
			GameHarness.key(DOWN);
		}
		GameHarness.key(FIRE);
		GameHarness.key(FIRE);
		// Entry 2 of item 1 is command 7, the same command the results screen uses to go on to the
		// next level.
		assertEquals(7, HG.currentScreen().item(1)[2]);
		GameHarness.key(FIRE);
	}

	@Test
	public void a_newCampaignWinsListUnlocksAndGoOn() throws Exception {
		GameHarness.waitMenu();
		// the tips were seen before
		GameHarness.set("shownTips", Integer.valueOf(-1));
		// the sound prompt, then Campaign: no progress yet, so level 0 starts at once
		GameHarness.key(FIRE);
		GameHarness.key(FIRE);
		waitLevel(0, false);
		// Entry 0 of a level row is the mode the level plays.
		assertEquals(LevelData.levels[0][0], HG.getMode());
		// One tick left, so the time runs out on the next tick.
		GameHarness.set("modeTimer", Integer.valueOf(70));
		assertEquals(7, results().nextCommand);
		GameHarness.key(FIRE);
		waitLevel(1, false);
		// level 1 (challenges): the last goal is met as the cascade ends
		GameHarness.set("goalIndex", Integer.valueOf(((byte[]) GameHarness.get("goals")).length - 1));
		GameHarness.set("goalMet", Boolean.TRUE);
		// gameState 2 is the end of a cascade, where goalMet is acted on.
		GameHarness.set("gameState", Byte.valueOf((byte) 2));
		Effect results = results();
		boolean listed = false;
		for (int i = 0; i < results.itemCount; i++) {
			// Kind 101 items show text item[1] (as in GameHarness.screenText); text 108 must be
			// listed.
			listed |= results.item(i)[0] == 101 && results.item(i)[1] == 108;
		}
		assertTrue(listed);
		assertTrue(HG.isModeUnlocked(1));
		// selectedLevel has already moved on to 2 before fire is pressed.
		assertEquals(2, HG.selectedLevel);
		GameHarness.key(FIRE);
		waitLevel(2, false);
		assertEquals(LevelData.levels[2][0], HG.getMode());
	}

	@Test
	public void b_continueResumesTheSavedLevel() throws Exception {
		// as at a new start: progress is read back from record 1
		GameHarness.set("selectedLevel", Byte.valueOf((byte) 0));
		HG.handleCommand(6145, 0);
		assertEquals(2, HG.selectedLevel);
		// the sound prompt again, Campaign, then Continue on screen 10
		GameHarness.key(FIRE);
		GameHarness.key(FIRE);
		assertEquals(7, HG.currentScreen().item(1)[2]);
		GameHarness.key(FIRE);
		waitLevel(2, false);
	}

	@Test
	public void c_characterChoiceThenLevelEvents() throws Exception {
		// the first level with events, a versus level; a second character is unlocked
		int level = 3;
		short[] row = LevelData.levels[level];
		GameHarness.set("selectedLevel", Byte.valueOf((byte) level));
		GameHarness.set("unlockedCharacters", Byte.valueOf((byte) 3));
		continueCampaign();
		// screen 17: character 1, Start
		assertEquals(14, HG.currentScreen().item(1)[5]);
		GameHarness.key(RIGHT);
		GameHarness.key(DOWN);
		GameHarness.key(FIRE);
		waitLevel(level, true);
		assertEquals(1, HG.player.character);
		// the events pop up in order, each its text and icon
		Field texts = Effect.class.getDeclaredField("texts");
		texts.setAccessible(true);
		// Entries from 14 on are events: the low byte is the icon, the high byte is the text index
		// minus 1.
		for (int n = 14; n < row.length; n++) {
			assertEquals(row[n] & 0xff, HG.currentScreen().item(0)[8]);
			assertTrue(Draw.getText((row[n] >> 8) + 1).startsWith(((String[][]) texts.get(HG.currentScreen()))[0][0]));
			GameHarness.key(FIRE);
		}
		assertFalse(HG.hasScreen());
	}

	@Test
	public void d_lastLevelEndsOnScreen41() throws Exception {
		int last = LevelData.levels.length - 1;
		GameHarness.set("selectedLevel", Byte.valueOf((byte) last));
		continueCampaign();
		// Modes 2 to 4 ask for a character first; DOWN then FIRE starts with the default
		// character.
		if (LevelData.levels[last][0] >= 2 && LevelData.levels[last][0] <= 4) {
			// the character choice of a versus, duel or race level
			GameHarness.key(DOWN);
			GameHarness.key(FIRE);
		}
		waitLevel(last, false);
		// a versus: the best score when the time runs out wins
		HG.player.score = 99999;
		GameHarness.set("modeTimer", Integer.valueOf(70));
		// Command 8 rather than 7, since there is no next level.
		assertEquals(8, results().nextCommand);
		GameHarness.key(FIRE);
		assertEquals(106, HG.currentScreen().item(0)[1]);
		// After the last level, selectedLevel wraps to 0.
		assertEquals(0, HG.selectedLevel);
		// Main menu
		GameHarness.key(FIRE);
		assertEquals(3, HG.currentScreen().item(0)[1]);
	}
}
