import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A participant: players[0] is the human, 1..3 are computer opponents. Both share this code: the
 * computer's decisions and the countdown of every timer are in HG.updatePlayers.
 *
 * Skill k has level l when its charge reaches l * 2000 and the ability bit l - 1 of group k is
 * owned; using it spends that charge. Skill 0, speed (self): charging goes 50 % faster a level
 * for 5 s a level. Skill 1, shield (self): 1 an interceptor flies at the oldest shot on its way
 * here, 2 a shield for 6 s, 3 a shield for 10 s that sends the shots back. Skill 2, throw (at a
 * target): 1 a shot, 2 a stronger shot that survives one interceptor, 3 a shot that splits in
 * three; a hit takes power, slows the target's charging for 5 s and hides its next warning for
 * 2 s. Skill 3, lock (at a target): a shot that locks one slide direction of the human for 9 s
 * a level (each group cleared wears it down) or makes a computer's payouts wait twice as long;
 * the thrower's own lock stays busy as long (lockTimer). Out of power, the player is out.
 */
public class Player {

	public byte index;
	public int score;
	public int speed;
	public int baseSpeed;
	public int abilities;
	public int character;
	public int portrait;
	public int energy;
	public int power = 100;
	public int maxPower = 100;
	public int[] skillValues = new int[4];
	public int lockTimer;
	public Vector incoming = new Vector();
	public short[] animations = new short[25];
	public int cooldown;
	public int boostTimer;
	public int boostLevel;
	public int holdTimer;
	public int bonusTimer;
	public int bonusCount;
	public int slowTimer;
	public int slowLevel;
	public int effect;
	public int effectTimer;
	public int incomeTimer;
	public int thinkTimer;
	public int busyTimer;
	public int[] params;
	public byte threshold;
	public int[] hostility = new int[4];
	public int strength = 100;
	public int strengthScale = 100;

	// out of play until recover, finish or refresh
	private boolean defeated;
	// the level of skill 1 behind a running cooldown: 2 blocks shots, 3 sends them back
	private int guard;

	/** The human, playing character (-1 none). */
	public Player(int character) {
		this.character = character;
		// Portraits come two image ids apart from 124, e.g. character 3 uses 130.
		portrait = (character << 1) + 124;
		idle();
	}

	/** A computer opponent from a LevelData.characters row. */
	public Player(int[] charactersRow) {
		this(charactersRow[0]);
		// A non-null params is what marks a computer player.
		params = charactersRow;
	}

	// the status animations at rest: no warning, ready, no boost, not slowed (the looks HG puts
	// back when a timer ends)
	private void idle() {
		Draw.setAnimation(animations, 0, -1);
		Draw.setAnimation(animations, 5, 14);
		Draw.setAnimation(animations, 10, -1);
		Draw.setAnimation(animations, 15, 18);
		Draw.setAnimation(animations, 20, 21);
	}

	public boolean isDefeated() {
		return defeated;
	}

	public boolean isComputer() {
		return params != null;
	}

	public boolean isLocal() {
		return params == null;
	}

	/** The level skill k can be used at now: the highest owned level its charge reaches. */
	public int level(int k) {
		// Charge never passes 6000, so l is at most 3.
		int l = skillValues[k] / 2000;
		// Skill k owns the four ability bits from 4k. Example: charge 5000 with 0x0100 for skill 2
		// gives 2, then falls to 1, as only bit 0 is owned.
		while (l > 0 && (abilities >> (k << 2) & 1 << l - 1) == 0) {
			l--;
		}
		return l;
	}

	public boolean canUseSkill(int k) {
		if (defeated || level(k) == 0) {
			return false;
		}
		switch (k) {
			case 1:
				// Level 1 is the interceptor and needs a shot to chase; the shields need none.
				return level(1) != 1 || unchased() != null;
			case 3:
				if (lockTimer != 0) {
					return false;
				}
				// falls through: a throw and a lock need a target in play (HG's target choice
				// looks for one without end)
			case 2:
				for (int i = 0; i < HG.players.length; i++) {
					Player p = HG.players[i];
					if (p != null && p != this && !p.defeated) {
						return true;
					}
				}
				return false;
		}
		return true;
	}

	// the oldest shot on its way here that no interceptor chases yet
	private short[] unchased() {
		for (int i = 0; i < incoming.size(); i++) {
			short[] shot = (short[]) incoming.elementAt(i);
			// HG.projectiles holds chasers as keys and their shots as values, so a shot found
			// there is already chased.
			if (shot[0] > 1 && !HG.projectiles.contains(shot)) {
				return shot;
			}
		}
		return null;
	}

	/** Uses skill k at its level; skills 2 and 3 need a target that is still in play. */
	public void useSkill(int k, int target) {
		if (!canUseSkill(k)) {
			return;
		}
		Player to = null;
		if (k >= 2) {
			// The chosen target is checked again, since canUseSkill only proved that some target
			// exists.
			if (target < 0 || (to = HG.players[target]) == null || to == this || to.defeated) {
				return;
			}
		}
		int l = level(k);
		// Only the level's cost is spent: 5000 charge at level 2 keeps 1000.
		skillValues[k] -= l * 2000;
		switch (k) {
			case 0:
				boostLevel = l;
				boostTimer = 5000 * l;
				Draw.setAnimation(animations, 15, 14 + l);
				break;
			case 1:
				if (l == 1) {
					// flies the shot's path the other way, in its lane, and meets it on the way
					short[] shot = unchased();
					// Aimed back at the shot's source with the shot's ticks left, so both meet on
					// the way.
					short[] interceptor = launch(6, 0, shot[15], shot[17], 93, k, l);
					interceptor[19] = shot[19];
					interceptor[20] = shot[20];
					HG.projectiles.put(interceptor, shot);
				} else {
					guard = l;
					// Cooldown doubles as the shield's timer; guard keeps the level that receive()
					// checks.
					cooldown = l == 2 ? 6000 : 10000;
					Draw.setAnimation(animations, 5, 13);
				}
				break;
			case 2:
				// Level 2 is armoured (0x100, with its glow), level 3 uses kind 3; level 1 is a
				// plain shot.
				to.addProjectile(launch(l == 3 ? 3 : 2, l == 2 ? 0x100 : 0, target, 40, 92, k, l));
				break;
			default:
				// a long lock flies hidden at first and survives one interceptor
				short[] shot = launch(5, l == 3 ? 0x4400 : 0, target, 50, 92, k, l);
				Draw.setAnimation(shot, 10, 4);
				to.addProjectile(shot);
				// Level 2 keeps this player's own lock busy for 18 s.
				lockTimer = 9000 * l;
				break;
		}
		react(2, 300);
	}

	/**
	 * A projectile sprite from here to target: [0] kind, [1] flags, [2], [3] position, [4]
	 * priority, [5] and [10] animations (the glow under an armoured shot, the spark on a lock;
	 * none is -1), [15] source, [16] target, [17] ticks left, [18] duration, [19], [20] lane,
	 * [21] image, [22] frame (HG), [23] skill, [24] level, [28..] the trail (HG).
	 */
	private short[] launch(int kind, int flags, int target, int ticks, int image, int k, int l) {
		// 64 entries leave room for the trail from index 28.
		short[] sprite = new short[64];
		sprite[0] = (short) kind;
		sprite[1] = (short) flags;
		sprite[2] = (short) getX();
		sprite[3] = (short) getY();
		sprite[4] = 400;
		sprite[5] = sprite[10] = -1;
		if ((flags & 0x100) != 0) {
			Draw.setAnimation(sprite, 5, 3);
		}
		sprite[15] = index;
		sprite[16] = (short) target;
		sprite[17] = sprite[18] = (short) ticks;
		sprite[21] = (short) image;
		sprite[23] = (short) k;
		sprite[24] = (short) l;
		HG.addSprite(sprite);
		return sprite;
	}

	public void addProjectile(short[] sprite) {
		incoming.addElement(sprite);
	}

	/** A projectile arrives. False keeps it flying: a shot sent back by the level-3 shield. */
	public boolean receive(short[] sprite) {
		incoming.removeElement(sprite);
		if (defeated) {
			return true;
		}
		if (cooldown != 0) {
			if (guard == 3) {
				// Source becomes target before index overwrites source; swapping the order would
				// send the shot back to this player.
				sprite[16] = sprite[15];
				sprite[15] = index;
				// Full duration again, so the return flight is as long as the way here.
				sprite[17] = sprite[18];
				// Flag 0x100 survives, so an armoured shot stays armoured on its way back.
				sprite[1] &= ~0x6000;
				HG.players[sprite[16]].addProjectile(sprite);
				react(2, 500);
				// False tells HG to keep the sprite flying.
				return false;
			}
			react(2, 300);
			return true;
		}
		int l = sprite[24];
		if (sprite[23] == 2) {
			// A level-3 shot slows only as much as level 2.
			slowLevel = Math.min(l, 2);
			slowTimer = 5000;
			Draw.setAnimation(animations, 20, 18 + slowLevel);
			holdTimer = 2000;
			// Only level 2 takes 30 power; levels 1 and 3 take 15.
			damage(l == 2 ? 30 : 15, sprite[15]);
		} else {
			// Directions toggle only on the first lock for the human; a lock during a running one
			// only renews its timer and count.
			if (bonusTimer == 0 && isLocal()) {
				HG.toggleBlockedDirs();
			}
			bonusTimer = 9000 * l;
			// Level 2 runs 18 s or 4 groups cleared.
			bonusCount = 2 * l;
			hostility[sprite[15]] += 10 * l;
			react(1, 500);
		}
		return true;
	}

	/**
	 * Takes n power; source bears the grudge. At 0 the player is out: in versus the human plays a
	 * goal round (mode 7) to come back, a computer waits for HG to recover it; a duel, race or
	 * sudden death ends when the human or the last opponent still playing is out.
	 */
	public void damage(int n, int source) {
		if (defeated) {
			return;
		}
		// The grudge counts the full n even when less power was left.
		hostility[source] += n;
		power -= n;
		react(1, 500);
		if (power <= 0) {
			power = 0;
			defeated = true;
			calm();
			switch (HG.getMode()) {
				case 2:
					if (isLocal()) {
						HG.setMode(7);
					}
					break;
				case 3:
				case 4:
				case 8:
					boolean rivals = false;
					for (int i = 1; i < HG.players.length; i++) {
						Player p = HG.players[i];
						// Opponents with speed 0 do not count as rivals still playing.
						rivals |= p != null && !p.defeated && p.speed != 0;
					}
					if (HG.player.defeated || !rivals) {
						HG.showResults(!HG.player.defeated);
					}
					break;
			}
		}
		// Strength follows power, 0 once out.
		strength = power;
	}

	// ends every effect and forgets the shots on their way here
	private void calm() {
		cooldown = boostTimer = boostLevel = holdTimer = bonusTimer = bonusCount = 0;
		slowTimer = slowLevel = lockTimer = effect = effectTimer = guard = 0;
		incoming.removeAllElements();
		idle();
		if (isLocal()) {
			HG.clearBlockedDirs();
		}
	}

	/** Back in play with full power. */
	public void recover() {
		defeated = false;
		power = strength = maxPower;
		react(2, 1000);
	}

	/** The goal round (mode 7) is won: the human is back in the versus game, with a bonus square. */
	public void finish() {
		recover();
		HG.placeBonusBlock();
	}

	/** A new round (sudden death): in play, full power, no charge, no effects. */
	public void refresh() {
		calm();
		recover();
		for (int k = 4; --k >= 0;) {
			skillValues[k] = 0;
		}
		threshold = 0;
	}

	/** Mode 0 makes this opponent an ally of the human: it aims at the others while any is left. */
	public void setMode(int m) {
		// -1000 weighs the human far below any grudge a computer can build up.
		hostility[0] = m == 0 ? -1000 : 0;
	}

	/** Charge of a computer's payout. */
	public void addResource(int slot, int n) {
		if (!defeated) {
			charge(slot, gain(n));
			addPoints(n);
		}
	}

	/** A cleared group of colour color: charge for that skill, points, energy for the menu. */
	public void addScore(int color, int points) {
		if (!defeated) {
			if (abilities != 0) {
				energy++;
			}
			// each group cleared wears a jam down
			if (bonusCount > 0) {
				bonusCount--;
			}
			charge(color & 3, gain(points));
			addPoints(points);
		}
	}

	// points become charge by the speed of the mode, faster when boosted, slower when slowed
	private int gain(int n) {
		// Divides by 40 before the percentage. Example: 100 points at speed 40 boosted to level 1
		// give 100 * 150 / 100 = 150; boost 3 with slow 2 gives 190 %.
		return n * speed / 40 * (100 + 50 * boostLevel - 30 * slowLevel) / 100;
	}

	private void charge(int k, int n) {
		// Capped at 6000, the charge for level 3.
		skillValues[k] = Math.min(6000, skillValues[k] + n);
	}

	// the score counts points in score attack and versus; a race counts time (HG), a duel and
	// sudden death do not count
	private void addPoints(int n) {
		switch (HG.getMode()) {
			case 0:
			case 2:
			case 7:
				score += n;
		}
	}

	/** Kind 1 is a bad and 2 a good moment, shown on the portrait for ms. */
	public void react(int kind, int ms) {
		effect = kind;
		effectTimer = ms;
	}

	/** The seat around the board, like directions: 0 top, 1 right, 2 bottom (the human), 3 left. */
	public int getSide() {
		// Index 0 sits at the bottom, 1 left, 2 top, 3 right.
		return (index + 2) & 3;
	}

	public int getX() {
		// Half the board plus half a portrait out from the centre, so the portrait sits just
		// outside the board.
		return HG.viewX + HG.dirX(getSide()) * (HG.boardWidth + Draw.imageWidth(124)) / 2;
	}

	public int getY() {
		return HG.viewY + HG.dirY(getSide()) * (HG.boardHeight + Draw.imageHeight(124)) / 2;
	}

	/**
	 * The portrait centred at (x, y) (frame 1 when hurt or out, 2 when glad), the status
	 * animations and a power bar.
	 */
	public void draw(Graphics g, int x, int y) {
		Draw.drawSpriteFrame(g, x, y, portrait, defeated ? 1 : effect, 3);
		for (int j = 0; j < 25; j += 5) {
			if (animations[j] != -1) {
				Draw.drawSpriteFrame(g, x, y, animations[j + 3], animations[j + 4]);
			}
		}
		int w = Draw.imageWidth(portrait);
		int top = y + Draw.imageHeight(portrait) / 2 - 3;
		g.setColor(0x400000);
		g.fillRect(x - w / 2, top, w, 3);
		g.setColor(0xFF0000);
		// Bar width follows power: 50 of 100 on a 40-pixel portrait gives 20.
		g.fillRect(x - w / 2, top, w * power / maxPower, 3);
	}
}
