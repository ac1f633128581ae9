/**
 * Static tables: campaign levels, characters, time limits, goal ratings and score factors.
 */
public class LevelData {

	public static short[][] levels = {{0, 1, 120, 0, 0, -1, 0, -1, 0, -1, 0, 0, 0, 0}};
	public static int[][] characters = {};
	public static int[] timeLimits = {2};
	public static int[] levelIds = {};
	public static int[] sizeFactors = {1000};
	public static int[] groupFactors = {1000};
	public static int[] chainFactors = {1000};
}
