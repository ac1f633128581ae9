import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A participant: players[0] is the human, 1..3 are computer opponents.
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
	public int power;
	public int maxPower;
	public int[] skillValues = new int[4];
	public int lockTimer;
	public Vector orders = new Vector();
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
	public int strength;
	public int strengthScale = 1;

	public Player(int character) {
		this.character = character;
	}

	public Player(int[] charactersRow) {
		params = charactersRow;
		character = charactersRow[0];
	}

	public boolean isDefeated() {
		return false;
	}

	public boolean isComputer() {
		return params != null;
	}

	public boolean isLocal() {
		return params == null;
	}

	public boolean canUseSkill(int k) {
		return false;
	}

	public void useSkill(int k, int target) {
	}

	public int level(int k) {
		return 0;
	}

	public void addResource(int slot, int n) {
	}

	public void addScore(int color, int points) {
	}

	public void react(int kind, int ms) {
	}

	public void damage(int n, int source) {
	}

	public void recover() {
	}

	public void finish() {
	}

	public void refresh() {
	}

	public void setMode(int m) {
	}

	public int getSide() {
		return index;
	}

	public int getX() {
		return HG.viewX;
	}

	public int getY() {
		return HG.viewY;
	}

	public void draw(Graphics g, int x, int y) {
	}

	public boolean receive(short[] sprite) {
		return true;
	}

	public void addProjectile(short[] sprite) {
	}
}
