import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The games against the computer: versus to its results, the duel, the race, a skill from the
 * menu, sudden death, the goal round and the shield. One game after the other in one MIDlet,
 * each started as the free-play menu starts it.
 */
public class PlayerTest {

	@BeforeClass
	public static void startUp() throws Exception {
		GameHarness.start();
		GameHarness.waitFor("start-up", () -> GameHarness.get("loader") == null && GameHarness.getInt("screen") == 1);
		// every tip counts as shown, so no pop-up stops a game
		GameHarness.set("shownTips", -1);
	}

	// starts mode with the unlocked abilities and opponent count and waits for the filled board
	static void play(int mode, int abilities, int opponents) throws Exception {
		// Slot 12 holds the opponent count; the other slots are set the same before every game so
		// the games start alike.
		GameHarness.set("unlockedAbilities", (short) abilities);
		HG.storeByte(9, 1);
		HG.storeByte(12, opponents);
		HG.storeByte(13, 1);
		HG.storeByte(14, 0);
		HG.handleCommand(2, mode);
		GameHarness.waitFor("the board", () -> GameHarness.get("loader") == null && HG.getMode() == mode
				&& GameHarness.getInt("screen") == 0 && GameHarness.getInt("gameState") == 0);
	}

	static void press(int key) throws Exception {
		GameHarness.canvas.keyPressed(key);
		Thread.sleep(150);
		GameHarness.canvas.keyReleased(key);
		Thread.sleep(150);
	}

	static void waitForResults() throws Exception {
		GameHarness.waitFor("the results", () -> {
			Effect[] effects = (Effect[]) GameHarness.get("effects");
			int top = GameHarness.getInt("topScreen");
			// top is -1 with no screen open, so it is checked before indexing the effects.
			return top >= 0 && effects[top].type == 4;
		});
	}

	// the opponent in the duel and the first one in the other modes
	static Player opponent() {
		return HG.players[2];
	}

	// key 9 takes skill 2 to its target, fire sends the shot
	static void shoot() throws Exception {
		// 57 is the code of '9' and -5 is fire.
		HG.player.skillValues[2] = 2000;
		press(57);
		press(-5);
	}

	@Test
	public void versusRunsToItsResultsWithTheOpponentsActing() throws Exception {
		play(2, 0x7777, 3);
		// Index 0 is the human; only the opponents get the charge, so they do the shooting.
		for (int i = 1; i < 4; i++) {
			HG.players[i].skillValues[2] = 6000;
		}
		GameHarness.set("modeTimer", 9000);
		waitForResults();
		// The human may be knocked out first, which moves the game to the goal round (mode 7).
		assertTrue(HG.getMode() == 2 || HG.getMode() == 7);
		int landed = 0;
		int scored = 0;
		for (int i = 0; i < 4; i++) {
			Player p = HG.players[i];
			for (int j = 0; j < 4; j++) {
				landed += p.hostility[j];
			}
			// Only the opponents' scores count: the human takes no action here.
			scored += i > 0 ? p.score : 0;
		}
		assertTrue("shots landed", landed > 0);
		assertTrue("payouts scored", scored > 0);
	}

	@Test
	public void aDuelEndsWhenOneSideIsOut() throws Exception {
		play(3, 0x0100, 1);
		// The counters are read before the game, so counts from earlier tests do not matter.
		int played = HG.counters[30];
		int won = HG.counters[33];
		// At power 10 a single shot knocks a player out.
		HG.player.power = 10;
		opponent().skillValues[2] = 2000;
		waitForResults();
		assertTrue(HG.player.isDefeated());
		assertEquals(played + 1, HG.counters[30]);
		assertEquals(won, HG.counters[33]);
	}

	@Test
	public void aRaceRanksByTheTimeEachLasted() throws Exception {
		play(4, 0x0100, 2);
		int won = HG.counters[43];
		Player first = HG.players[1];
		Player second = HG.players[2];
		first.power = second.power = 10;
		shoot();
		GameHarness.waitFor("the first one out", () -> first.isDefeated());
		Thread.sleep(300);
		assertFalse(second.isDefeated());
		shoot();
		waitForResults();
		// The one out first ranks lowest and the human, still in, at least as high as the second.
		assertTrue(first.score < second.score);
		assertTrue(second.score <= HG.player.score);
		assertEquals(won + 1, HG.counters[43]);
	}

	@Test
	public void aSkillFromTheMenuReachesItsTarget() throws Exception {
		play(2, 0x1000, 1);
		Player target = opponent();
		HG.player.skillValues[3] = 2000;
		HG.player.energy = 1;
		// the menu opens on skill 3, the only one owned; fire asks for a target, fire again sends
		press(-6);
		press(-5);
		press(-5);
		GameHarness.waitFor("the lock", () -> target.bonusTimer > 0);
		assertEquals(10, target.hostility[0]);
		assertTrue(HG.player.lockTimer > 0);
	}

	@Test
	public void aThrowWithNoOpponentInPlayIsRefusedAndTheGameGoesOn() throws Exception {
		play(2, 0x0100, 1);
		Player rival = opponent();
		// Without this the rival's thinking could bring it back into play before the checks.
		stopThinking(rival);
		rival.power = 10;
		shoot();
		GameHarness.waitFor("the rival out", () -> rival.isDefeated());
		HG.player.skillValues[2] = 2000;
		press(57);
		int clock = GameHarness.getInt("modeTimer");
		Thread.sleep(300);
		assertTrue("the clock moves", GameHarness.getInt("modeTimer") != clock);
		// A refused throw keeps the charge and does not open target choice (phase 3), and the
		// clock keeps running.
		assertEquals(2000, HG.player.skillValues[2]);
		assertTrue(GameHarness.getInt("phase") != 3);
		do {
			// Zeroing the think timer every 100 ms lets the rival act until it is back in play.
			rival.thinkTimer = 0;
			Thread.sleep(100);
		} while (rival.isDefeated());
		press(57);
		assertEquals(3, GameHarness.getInt("phase"));
		// the shot sent now knocks the rival out while target choice is open again: it closes
		stopThinking(rival);
		rival.power = 10;
		press(-5);
		HG.player.skillValues[2] = 2000;
		press(57);
		assertEquals(3, GameHarness.getInt("phase"));
		GameHarness.waitFor("the rival out", () -> rival.isDefeated());
		press(-4);
		clock = GameHarness.getInt("modeTimer");
		Thread.sleep(300);
		assertTrue("the clock moves", GameHarness.getInt("modeTimer") != clock);
		assertTrue(GameHarness.getInt("phase") != 3);
	}

	// the player does not think, so it stays out once knocked out
	static void stopThinking(Player p) throws Exception {
		do {
			// The game thread may overwrite the timer between frames, so it is set again until it
			// holds; any value above 1 << 29 means it took.
			p.thinkTimer = 1 << 30;
			Thread.sleep(100);
		} while (p.thinkTimer < 1 << 29);
	}

	@Test
	public void aTieAtTheEndOfVersusGoesToSuddenDeath() throws Exception {
		play(2, 0x0100, 1);
		Player rival = opponent();
		// no more payouts, so the human's 0 points can tie with the rival's
		do {
			rival.incomeTimer = 1 << 30;
			Thread.sleep(100);
		} while (rival.incomeTimer < 1 << 29);
		HG.player.score = rival.score;
		GameHarness.set("modeTimer", 500);
		GameHarness.waitFor("sudden death", () -> HG.getMode() == 8 && GameHarness.getInt("gameState") == 0);
		int won = HG.counters[27];
		rival.power = 10;
		shoot();
		waitForResults();
		assertEquals(8, HG.getMode());
		assertEquals(won + 1, HG.counters[27]);
	}

	@Test
	public void theHumanKnockedOutInVersusPlaysTheGoalRound() throws Exception {
		play(2, 0x0100, 1);
		HG.player.power = 10;
		opponent().skillValues[2] = 2000;
		GameHarness.waitFor("the goal round", () -> HG.getMode() == 7);
		assertTrue(HG.player.isDefeated());
	}

	@Test
	public void aShotIsInterceptedOrSentBack() throws Exception {
		play(2, 0x0150, 1);
		Player rival = opponent();
		rival.abilities = 0x0100;
		// skill 1 at level 1 (key *) sends an interceptor that meets the shot on its way
		short[] shot = incoming(rival);
		HG.player.skillValues[1] = 2000;
		press(42);
		// The shot's first field is 0 once the interceptor has met it.
		GameHarness.waitFor("the interception", () -> shot[0] == 0);
		// at level 3 it is a shield that sends the shot back to its shooter
		incoming(rival);
		HG.player.skillValues[1] = 6000;
		press(42);
		GameHarness.waitFor("the shot back", () -> rival.power < 100);
	}

	// the rival gets the charge for a shot and the shot is on its way to the human
	static short[] incoming(Player rival) throws Exception {
		// A one-element array lets the lambda hand the found shot out.
		short[][] shot = new short[1][];
		rival.skillValues[2] = 2000;
		GameHarness.waitFor("a shot", () -> {
			// The game thread adds and removes shots, so the vector is read under its lock.
			synchronized (HG.player.incoming) {
				// A first field above 1 is taken as a shot still on its way.
				return HG.player.incoming.size() > 0 && (shot[0] = (short[]) HG.player.incoming.lastElement())[0] > 1;
			}
		});
		return shot[0];
	}
}
