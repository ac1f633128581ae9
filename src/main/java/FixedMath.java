/**
 * 16.16 fixed-point numbers and the trigonometry of a 512-step circle. Angle 0 is the top of
 * the circle and angles turn clockwise, so cos gives the x part and -sin the y part of a point
 * on it (screen y grows downwards). Angles may be negative or past 511.
 */
public class FixedMath {

	/**
	 * Shifts left by 16, so values outside about -32768..32767 overflow.
	 */
	public static int toFixed(int i) {
		return i << 16;
	}

	public static int toInt(int fx) {
		// Arithmetic shift rounds toward negative infinity: -0x8000 (-0.5) gives -1, not 0.
		return fx >> 16;
	}

	public static int mul(int a, int b) {
		// Multiplies in long so the 32.32 product cannot overflow, e.g. 0x18000 * 0x20000 gives
		// 0x30000 (1.5 * 2 = 3).
		return (int) ((long) a * b >> 16);
	}

	public static int sin(int angle) {
		// & 511 wraps any angle into one turn: -1 becomes 511.
		return (int) (Math.cos((angle & 511) * Math.PI / 256) * 65536);
	}

	public static int cos(int angle) {
		// Quarter turn 128 gives 65536, so x is +1 at the right and the turn is clockwise.
		return (int) (Math.sin((angle & 511) * Math.PI / 256) * 65536);
	}
}
