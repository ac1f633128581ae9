/**
 * Static tables: campaign levels, characters, time limits, goal ratings and score factors.
 */
public class LevelData {

	/**
	 * The campaign, one row a level: [0] mode 0-5, [1] difficulty 1-3, [2] time limit in s (modes
	 * 0 and 2) or number of challenges (mode 1), [3] unused, [4] the human's abilities, [5..10]
	 * three pairs (characters row or -1, abilities), [11] modes, [12] characters and [13]
	 * abilities unlocked by a win, [14..] events ((text id - 1) << 8) | icon image (255 none),
	 * shown as pop-ups when the board first fills. Abilities are 4 bits a skill, bit l-1 for level
	 * l: 0x0100 is skill 2 at level 1.
	 */
	public static short[][] levels = {
		// score attack, then challenges and the puzzle
		{0, 1, 90, 0, 0, -1, 0, -1, 0, -1, 0, 1, 0, 0},
		{1, 1, 3, 0, 0, -1, 0, -1, 0, -1, 0, 1 << 1, 0, 0},
		{5, 1, 0, 0, 0, -1, 0, -1, 0, -1, 0, 1 << 5, 0, 0},
		// first versus: the shot of skill 2, one opponent (character 1, shown with its portrait)
		{2, 1, 90, 0, 0x0100, -1, 0, 1, 0x0100, -1, 0, 1 << 2, 1 << 1, 0x0100, (23 << 8) | 126, (48 << 8) | 155},
		// first duel: boost, intercept and shot
		{3, 1, 0, 0, 0x0111, 2, 0x0111, -1, 0, -1, 0, 1 << 3, 1 << 2, 0x0011, (24 << 8) | 128, (42 << 8) | 149, (45 << 8) | 152},
		// first race: the slow of skill 3 joins
		{4, 2, 0, 0, 0x1111, 3, 0x1111, 4, 0x1111, -1, 0, 1 << 4, 1 << 3 | 1 << 4, 0x1000, (51 << 8) | 158},
		{2, 2, 120, 0, 0x3333, 5, 0x3333, 6, 0x3333, 0, 0x3333, 0, 1 << 5 | 1 << 6, 0x2222, (43 << 8) | 150, (46 << 8) | 153},
		{1, 2, 5, 0, 0, -1, 0, -1, 0, -1, 0, 0, 0, 0},
		{3, 3, 0, 0, 0x7777, 7, 0x7777, -1, 0, -1, 0, 0, 1 << 7, 0x4444, (29 << 8) | 138},
		{2, 3, 150, 0, 0x7777, 7, 0x7777, 5, 0x7777, 3, 0x7777, 0, 0, 0},
	};

	/**
	 * Characters: [0] id, [1] modes it may be met in (1 << mode), then the computer's params:
	 * [2], [3] ms between payouts, [4], [5] payout amount, [6..9] % of a payout for skills 0-3,
	 * [10], [11] ms between decisions, [12] per mille chance to answer the oldest incoming shot,
	 * [13] the same while held or against an early shot, [14] % weight of a grudge, [15] of a
	 * weaker and [16] of a stronger target (per % of power), [17] unused, [18] % weight of chance.
	 */
	public static int[][] characters = {
		{0, 28, 3000, 6000, 250, 600, 100, 100, 100, 100, 600, 1400, 500, 200, 100, 50, 50, 0, 50},
		{1, 28, 3000, 6000, 250, 550, 60, 80, 140, 120, 400, 1000, 300, 100, 150, 80, 20, 0, 40},
		{2, 28, 3500, 6500, 300, 600, 100, 160, 70, 70, 700, 1500, 800, 400, 80, 30, 30, 0, 60},
		{3, 28, 2000, 4000, 150, 400, 100, 100, 100, 100, 500, 1200, 500, 250, 100, 50, 50, 0, 50},
		{4, 28, 3000, 6000, 250, 600, 80, 90, 60, 170, 900, 1800, 400, 150, 60, 40, 60, 0, 30},
		{5, 28, 3000, 6000, 250, 600, 100, 80, 130, 90, 500, 1200, 450, 200, 50, 150, 0, 0, 30},
		{6, 28, 3000, 6000, 250, 600, 110, 90, 110, 90, 600, 1300, 550, 250, 60, 0, 150, 0, 30},
		{7, 28, 2500, 7000, 200, 700, 100, 100, 100, 100, 300, 1600, 500, 200, 40, 20, 20, 0, 200},
	};

	/** Time limits in minutes, chosen by setting 10. */
	public static int[] timeLimits = {2, 3, 5};

	/**
	 * Goal ratings 1-10: entry a is goal rule a / 5 with parameter a % 5 + 1. Every rating occurs.
	 */
	public static int[] levelIds = {
		4, 6, 8, 9, 10,		// lines
		2, 3, 5, 6, 7,		// groups cleared in a chain
		1, 1, 2, 2, 3,		// groups cleared
		1, 4, 7, 9, 10,		// groups cleared at once
		2, 4, 6, 8, 10,		// chain length
		2, 6, 8, 10, 10,	// groups at once twice in a row
		7, 7, 7, 7, 7,		// a group, a chain and a line
		9, 10, 10, 4, 4,	// colours at once
		1, 2, 2, 3, 3,		// cells of one colour
		8, 9, 9, 10, 10,	// every cell of one colour
		5, 6, 7, 8, 9,		// marked cells
		2, 6, 8, 10, 10,	// exactly n groups of one colour
		3, 4, 5, 6, 7,		// exactly n cells at once
	};

	/** Per mille factors by group size, groups cleared at once (0 in a chain) and chain step. */
	public static int[] sizeFactors = {1000, 1000, 1000, 1000, 1000, 1000, 1200, 1400, 1700, 2000, 2400, 2800, 3300};
	/**
	 * Index is the number of groups cleared at once, 0 in a chain. Two groups at once scale by
	 * 1500 per mille, i.e. 1.5 times.
	 */
	public static int[] groupFactors = {1000, 1000, 1500, 2000, 2500, 3000};
	/**
	 * Index is the chain step; step 0 leaves points unchanged.
	 */
	public static int[] chainFactors = {1000, 1500, 2000, 2500, 3000, 4000};
}
