import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Resources: images, text, fonts, random numbers, sound, records and drawing helpers.
 *
 * The art is placeholder art made from the image table below: every frame is a plain filled
 * rectangle. The texts come from /texts.txt, one "id=text" a line.
 */
public class Draw {

	/**
	 * Screen size in pixels. fillScreen, restoreClip and the menu wrapText read it, so it must be
	 * set before any of them runs.
	 */
	public static int width;
	public static int height;

	// Image table: info[id] holds the properties imageInfo reads (0 x extent of a number placed
	// after the image, 2 frame columns, 3 frame rows, 5/6 x/y draw offset, 7 load groups, 11 set by
	// setImageInfo) and, for Draw only, the frame size and colour.
	private static final int W = 8;
	private static final int H = 9;
	private static final int RGB = 10;
	// load groups 4-8 (bit n = loadImages(n)): the game stages
	private static final int GAME = 0x1F0;
	/**
	 * Indexed by image id 0..160. An id that put() never fills stays null here, so hasFrames
	 * reports false and image() cannot make it.
	 */
	private static int[][] info = new int[161][];
	private static Image[] images = new Image[161];

	// Cell colours: frames of images 60, 61 (lighter), 62 and 63 (lighter)
	private static final int[] CELLS = {0xD03030, 0x30B040, 0x3050D0, 0xE0C020, 0xFF9090, 0xA0F0A0, 0xA0B0FF, 0xFFF090,
			0x9030C0, 0xF08020, 0x20C0C0, 0xF070B0, 0xD8A0F0, 0xFFC890, 0xA0F0F0, 0xFFB8D8};

	// 0..8 splash backgrounds, 9 pause and loading, 21-28 sky and floor of backgrounds 18, 27, 36
	// and 45 (28 is also the panel fill)
	private static final int[] PALETTE = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
			0xFFFFFF, 0x182848, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x78B8E8, 0x508030, 0xE8A860, 0x806040, 0x203050,
			0x304060, 0x402060, 0x283850};

	// Animations: {image, 1 loops or 0 runs once, frames...}, one frame a 70 ms tick
	private static final short[][] ANIMS = {
			{117, 1, 1, 1, 2, 2, 3, 3, 2, 2},	// 0 charging ability marker (getSpriteFrames)
			{64, 0, 4, 4, 5, 5, 6, 6, 7, 7},	// 1 timed cell runs out
			{64, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3},	// 2 timed cell ticking
			{96, 1, 0, 1},	// 3 projectile glow
			{97, 1, 0, 1, 2, 3},	// 4 projectile spark
			{90, 0, 0, 1, 2, 3},	// 5 circling projectile fades out
			{90, 0, 0, 0, 1, 1, 2, 2, 3, 3},	// 6 small burst: split or intercepted shot
			{89, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5},	// 7 hit explosion
			{98, 1, 0},	// 8 calm face
			{98, 1, 1},	// 9 unhappy face
			{98, 1, 2},	// 10 happy face
			{99, 1, 0, 0, 0, 0, 1, 1, 1, 1},	// 11 shot incoming
			{99, 1, 0, 1},	// 12 shot about to land
			{100, 1, 1, 2},	// 13 cooling down
			{100, 1, 0},	// 14 ready
			{101, 1, 1},	// 15 boost 1
			{101, 1, 2},	// 16 boost 2
			{101, 1, 3},	// 17 boost 3
			{101, 1, 0},	// 18 no boost
			{102, 1, 1},	// 19 slowed 1
			{102, 1, 2},	// 20 slowed 2
			{102, 1, 0}};	// 21 not slowed

	// Sounds by cue id: ToneControl (note, length) pairs, a length of 2 being 1/32 note at 120 bpm;
	// 8 is the sudden-death music
	private static final byte[][] TUNES = new byte[32][];
	private static javax.microedition.media.Player cue;
	private static javax.microedition.media.Player music;
	private static int track = -1;

	private static int options;
	private static int pendingOptions;

	private static RecordStore store;
	private static ByteArrayOutputStream output;
	private static int outputSlot;

	private static Hashtable texts = new Hashtable();
	private static final Font[] FONTS = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)};
	private static Random random = new Random();

	static {
		// Arguments of put: id, count, frame width and height, frame columns and rows, property 0,
		// x and y offset, colour.
		put(0, 1, 120, 40, 1, 1, 0, -60, 0, 0x3060A0);	// header
		put(8, 1, 24, 24, 3, 1, 0, 0, -24, 0x808890);	// soft-key icons, bottom-anchored
		put(9, 1, 24, 24, 8, 1, 0, 0, 0, 0x40A0A0);	// game-mode icons
		put(10, 1, 40, 40, 1, 1, 0, -20, -20, 0xA08060);
		put(11, 1, 3, 3, 1, 1, 0, 0, 0, 0xC0C8D8);	// panel border
		put(13, 1, 132, 132, 1, 1, 0, 0, 0, 0x202020);	// board backing
		// background sets 18, 27, 36, 45: tile, 4 decorations (top, bottom, left, right), 4 borders
		for (int s = 0; s < 4; s++) {
			// b runs 18, 27, 36, 45. c is the second palette colour of each pair (22, 24, 26, 28);
			// shade mixes it 60/255 or 120/255 towards white.
			int b = 18 + 9 * s;
			int c = PALETTE[22 + 2 * s];
			put(b, 1, 30, 120, 1, 1, 0, 4, 0, shade(c, 60));
			put(b + 1, 1, 100, 16, 1, 1, 0, -50, -20, shade(c, 120));
			put(b + 2, 1, 100, 16, 1, 1, 0, -50, 4, shade(c, 120));
			put(b + 3, 1, 16, 100, 1, 1, 0, -20, -50, shade(c, 120));
			put(b + 4, 1, 16, 100, 1, 1, 0, 4, -50, shade(c, 120));
			put(b + 5, 1, 140, 4, 1, 1, 0, -70, -4, 0xE0E0E0);
			put(b + 6, 1, 140, 4, 1, 1, 0, -70, 0, 0xE0E0E0);
			put(b + 7, 1, 4, 132, 1, 1, 0, -4, -66, 0xE0E0E0);
			put(b + 8, 1, 4, 132, 1, 1, 0, 0, -66, 0xE0E0E0);
		}
		put(54, 1, 12, 12, 1, 1, 0, -6, -6, 0xFFFFFF);	// cursor, centred
		put(55, 1, 10, 4, 1, 1, 0, -5, -2, 0xFFFFFF);	// row guide
		put(56, 1, 4, 10, 1, 1, 0, -2, -5, 0xFFFFFF);	// column guide
		put(57, 1, 8, 8, 4, 1, 0, -4, -4, 0xFF4040);	// arrows up, right, down, left
		put(58, 1, 7, 10, 10, 1, 7, 0, 0, 0xFFFFFF);	// small digits
		put(59, 1, 16, 12, 1, 1, 20, -8, -6, 0xF0D020);	// power badge; the number is centred 20 px right
		// Colour 0 here because image() takes frames of 60-63 from CELLS: frame f of id uses
		// CELLS[(id - 60) * 4 + f], so id 61 frame 2 is CELLS[6].
		put(60, 4, 22, 22, 4, 1, 0, 0, 0, 0);	// cells
		put(64, 1, 10, 10, 8, 1, 0, -5, -5, 0xFFFFFF);	// timed-cell marker
		put(65, 8, 22, 22, 4, 1, 0, 0, 0, 0);	// cells appearing and vanishing
		put(73, 8, 16, 16, 5, 1, 0, -8, -8, 0);	// bursts
		// Overrides the stepped colours put() gave: 65-68 and 73-76 take CELLS[8..11], 69-72 and
		// 77-80 take CELLS[0..3].
		for (int c = 0; c < 4; c++) {
			info[65 + c][RGB] = info[73 + c][RGB] = CELLS[8 + c];
			info[69 + c][RGB] = info[77 + c][RGB] = CELLS[c];
		}
		put(81, 1, 12, 12, 1, 1, 0, 16, 16, 0xFFFFFF);	// bonus 2x2 square, marked at its centre
		put(82, 1, 24, 30, 4, 1, 0, -12, -15, 0xF0F0F0);	// "LINE" pieces
		put(84, 1, 48, 48, 2, 1, 0, -24, -24, 0xF0A000);	// chain word
		put(85, 1, 20, 26, 4, 1, 0, -10, -13, 0xFFE040);	// full-clear banner, two rows
		put(86, 1, 20, 26, 3, 1, 0, -10, -13, 0xFFE040);
		put(87, 1, 24, 24, 16, 1, 0, 0, 0, 0x40C040);	// group count badge
		put(88, 1, 24, 24, 16, 1, 0, 0, 0, 0xC04040);	// chain count badge
		put(89, 1, 24, 24, 6, 1, 0, -12, -12, 0xFF8000);	// explosion
		put(90, 1, 16, 16, 4, 1, 0, -8, -8, 0xFFFF80);	// small burst
		// Ids 91 and 92, each 4 x 2 frames, one a direction.
		put(91, 2, 12, 12, 4, 2, 0, -6, -6, 0xE04040);	// projectiles, 8 directions
		put(93, 1, 16, 16, 1, 1, 0, -8, -8, 0x808080);	// projectile hit box
		put(94, 1, 6, 6, 4, 1, 0, -3, -3, 0xE06060);	// trail
		put(95, 1, 20, 20, 4, 1, 0, -10, -10, 0x8080FF);	// lock
		put(96, 1, 12, 12, 2, 1, 0, -6, -6, 0xFFA0A0);
		put(97, 1, 8, 8, 4, 1, 0, -4, -4, 0xFFFFA0);
		put(98, 1, 12, 12, 3, 1, 0, -6, -6, 0xA0A0FF);
		put(99, 1, 14, 14, 2, 1, 0, -7, -7, 0xFF2020);
		put(100, 3, 12, 12, 4, 1, 0, -6, -6, 0x60C0FF);	// status icons 100-102
		put(104, 1, 12, 12, 1, 1, 0, -6, -6, 0xFF00FF);	// target marker
		put(105, 1, 10, 10, 1, 1, 10, 0, 0, 0xF0D020);	// score label
		put(106, 1, 24, 24, 1, 1, 0, 0, 0, 0x808890);	// pause button, top-left
		put(107, 1, 84, 24, 1, 1, 0, -84, 0, 0x283850);	// clock box, drawn at the top-right corner
		put(108, 1, 13, 16, 12, 1, 13, 0, 0, 0xFFFFFF);	// big digits, ':' and '/'
		put(109, 4, 50, 50, 1, 1, 0, 4, 4, 0x406080);	// ability slots
		put(113, 4, 50, 50, 1, 1, 0, 4, 4, 0x60D0F0);	// slot charge
		put(117, 1, 8, 8, 4, 1, 0, -4, -4, 0x404040);	// charge markers: off, lit, glow
		put(118, 1, 24, 24, 4, 1, 0, 0, -24, 0x60D0F0);	// ability soft key, bottom-anchored
		put(119, 1, 10, 10, 1, 1, 0, -10, -10, 0xFFFFFF);	// slot pointer
		put(120, 1, 246, 66, 1, 1, 0, 0, 0, 0x304050);	// slot panel
		put(121, 1, 58, 58, 1, 1, 0, 0, 0, 0xFFE040);	// selected slot
		// Ids 124 to 141.
		put(124, 18, 26, 26, 3, 1, 0, -13, -13, 0xC08060);	// portraits and companions
		put(143, 1, 40, 8, 1, 1, 0, -20, 20, 0x404040);	// base below a player
		put(148, 1, 60, 60, 1, 1, 0, -30, -30, 0);	// orbit of a circling projectile
		// Ids 149 to 160; 160 is the last index info holds.
		put(149, 12, 24, 24, 1, 1, 0, 0, 0, 0x60C060);	// ability icons

		TUNES[0] = new byte[] {72, 2, 76, 2, 79, 2, 84, 4};	// sound switched on
		TUNES[8] = new byte[] {64, 2, 65, 2, 64, 2, 65, 2, 64, 2, 67, 4, 62, 4};
		TUNES[15] = new byte[] {67, 2, 72, 2, 76, 2, 79, 8};
		TUNES[16] = new byte[] {67, 4, 64, 4, 60, 8};
		TUNES[17] = new byte[] {76, 2};
		TUNES[18] = new byte[] {76, 2, 79, 2, 84, 2};
		TUNES[19] = new byte[] {79, 2, 84, 2};
		TUNES[20] = new byte[] {48, 4, 48, 4};
		TUNES[21] = new byte[] {81, 2};
		TUNES[22] = new byte[] {84, 2, 88, 4};
		TUNES[31] = new byte[] {84, 2, 79, 2};

		try {
			InputStreamReader in = new InputStreamReader(Draw.class.getResourceAsStream("/texts.txt"), "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = in.read();
				// End of input also flushes the line, so a last line without '\n' is still read.
				if (c == '\n' || c == -1) {
					addText(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			in.close();
		} catch (IOException e) {
		}
	}

	// Adds ids id..id+count-1 with the same layout; each next id gets another colour.
	private static void put(int id, int count, int w, int h, int cols, int rows, int p0, int p5, int p6, int rgb) {
		for (int i = 0; i < count; i++) {
			int[] p = info[id + i] = new int[12];
			p[0] = p0;
			p[2] = cols;
			p[3] = rows;
			p[5] = p5;
			p[6] = p6;
			// the menu images and the background sets (made by setResources) are in no load group
			p[7] = id < 11 || id >= 18 && id < 54 ? 0 : GAME;
			p[W] = w;
			p[H] = h;
			// The step is added to the whole 24-bit value, so carries cross channels: 0x40A0A0
			// gives 0x40A0A0, 0x6AEFB7, ...
			p[RGB] = rgb + i * 0x2A4F17 & 0xFFFFFF;
		}
	}

	// Reads one "id=text" line; '#' starts a comment and "\n" is a line break.
	private static void addText(String line) {
		int eq = line.indexOf('=');
		// Empty lines, '#' lines and lines without '=' add nothing.
		if (line.length() == 0 || line.charAt(0) == '#' || eq < 0) {
			return;
		}
		StringBuffer s = new StringBuffer();
		for (int i = eq + 1; i < line.length(); i++) {
			char c = line.charAt(i);
			// Only a backslash followed by 'n' becomes a line break; any other backslash is kept.
			// Text after '=' is not trimmed.
			if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
				c = '\n';
				i++;
			}
			s.append(c);
		}
		// Keys are Integer objects, and getText looks them up by an equal Integer.
		texts.put(Integer.valueOf(line.substring(0, eq).trim()), s.toString());
	}

	// Mixes rgb with white by amount/255.
	private static int shade(int rgb, int amount) {
		int r = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int c = rgb >> shift & 255;
			// Shift binds looser than +, so the whole mixed channel is shifted. amount 0 keeps rgb
			// and 255 gives white; for c = 48 and amount 128 the channel becomes 48 + 207 * 128 /
			// 255 = 151.
			r |= c + (255 - c) * amount / 255 << shift;
		}
		return r;
	}

	// ---- images ----

	public static int imageWidth(int id) {
		return info[id][W];
	}

	public static int imageHeight(int id) {
		return info[id][H];
	}

	public static int imageInfo(int id, int prop) {
		return info[id][prop];
	}

	public static void setImageInfo(int id, int prop, int value) {
		info[id][prop] = value;
	}

	/**
	 * Turns resource sets on or off. Of the sets the code names (1, 2, 4, 8, 16, 32, 64, 256) only
	 * 8, 16, 32 and 64 have images of their own, the background sets 18, 27, 36 and 45: they are
	 * made when their set is turned on and dropped when it is turned off.
	 */
	public static void setResources(int mask, boolean on) {
		for (int s = 0; s < 4; s++) {
			// << binds tighter than &, so mask bits 8, 16, 32, 64 select sets 0-3, ids 18+9s to
			// 26+9s.
			if ((mask & 8 << s) != 0) {
				for (int id = 18 + 9 * s; id < 27 + 9 * s; id++) {
					if (on) {
						loadImage(id);
					} else {
						release(id);
					}
				}
			}
		}
	}

	/**
	 * Makes every image of load group `group` (bit `group` of property 7).
	 */
	public static void loadImages(int group) {
		for (int id = 0; id < info.length; id++) {
			if (info[id] != null && (info[id][7] & 1 << group) != 0) {
				loadImage(id);
			}
		}
	}

	public static void loadImage(int id) {
		image(id);
	}

	public static boolean isLoaded(int id) {
		return images[id] != null;
	}

	public static boolean hasFrames(int id) {
		return info[id] != null;
	}

	public static void release(int id) {
		images[id] = null;
	}

	/**
	 * Before a loading step: drops every image, so the step makes only what it needs. Images are
	 * made again on demand when drawn.
	 */
	public static void prepareLoading() {
		// A fresh array: every image is dropped and image() makes each one again when it is next
		// drawn.
		images = new Image[info.length];
	}

	// The image of id, made from its table entry on first use: one plain rectangle a frame.
	private static Image image(int id) {
		Image img = images[id];
		if (img == null) {
			int[] p = info[id];
			// One image holds all frames: frame size times columns and rows.
			img = Image.createImage(p[W] * p[2], p[H] * p[3]);
			Graphics g = img.getGraphics();
			int n = p[2] * p[3];
			for (int f = 0; f < n; f++) {
				// Frames fade towards white by f * 128 / n; with 4 frames the amounts are 0, 32,
				// 64, 96.
				int c = id >= 60 && id <= 63 ? CELLS[(id - 60) * 4 + f] : shade(p[RGB], f * 128 / n);
				g.setColor(c);
				// Frame f lies at column f % columns, row f / columns.
				g.fillRect(f % p[2] * p[W], f / p[2] * p[H], p[W], p[H]);
			}
			images[id] = img;
		}
		return img;
	}

	/**
	 * Frame codes: bits 0-5 the column, 6-11 the row, 12-14 a Sprite transform. A plain frame
	 * number past the last column goes on in the next rows.
	 */
	public static short frameIndex(int col, int row) {
		// col and row each fit 6 bits (0..63); larger values spill into the next field.
		return (short) (row << 6 | col);
	}

	/** The frame code of frame 0 drawn with Sprite transform t. */
	public static int transformFrame(int t) {
		return t << 12;
	}

	public static short[] getSpriteFrames() {
		return ANIMS[0];
	}

	// ---- drawing ----

	public static void drawImage(Graphics g, int x, int y, int id) {
		drawSpriteFrame(g, x, y, id, 0);
	}

	/** Draws one frame with its top-left corner at (x, y) moved by the image's offsets (5, 6). */
	public static void drawSpriteFrame(Graphics g, int x, int y, int id, int frame) {
		drawSpriteFrame(g, x + info[id][5], y + info[id][6], id, frame, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws one frame placed at (x, y) by a Graphics anchor instead of the image's offsets. */
	public static void drawSpriteFrame(Graphics g, int x, int y, int id, int frame, int anchor) {
		int[] p = info[id];
		// Row times columns plus column, so a column past the last goes on in the next rows.
		// frameIndex(1, 1) on image 91 (2 columns) is index 3, cut from (12, 12).
		int index = (frame >> 6 & 63) * p[2] + (frame & 63);
		g.drawRegion(image(id), index % p[2] * p[W], index / p[2] * p[H], p[W], p[H], frame >> 12 & 7, x, y, anchor);
	}

	/**
	 * A box of w x h: a border as thick as image `border`, filled with palette colour `fill`.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int border, int fill, int extra) {
		// The whole box is filled with the border colour first, then the inside over it: with
		// image 11 (3 x 3) and w 100 the inside is 94 wide.
		g.setColor(info[border][RGB]);
		g.fillRect(x, y, w, h);
		int bw = imageWidth(border);
		int bh = imageHeight(border);
		g.setColor(color(fill));
		g.fillRect(x + bw, y + bh, w - 2 * bw, h - 2 * bh);
	}

	/**
	 * Draws value in decimal with frames 0-9 of image id, placed by anchor.
	 */
	public static void drawNumber(Graphics g, int x, int y, int value, int anchor, int id) {
		String s = Integer.toString(value);
		int w = imageWidth(id);
		if ((anchor & Graphics.HCENTER) != 0) {
			// The number is w * digits wide; HCENTER moves it left by half, RIGHT by all of it.
			x -= s.length() * w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= s.length() * w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= imageHeight(id) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= imageHeight(id);
		}
		for (int i = 0; i < s.length(); i++) {
			// Each character picks frame char - '0', so only digits map to frames 0-9.
			drawSpriteFrame(g, x + i * w, y, id, s.charAt(i) - '0');
		}
	}

	/**
	 * Draws s with font (-1 the default font); style 1 outlines it with color2. VCENTER, which
	 * Graphics.drawString refuses, becomes TOP half a line higher.
	 */
	public static void drawString(Graphics g, int x, int y, String s, int font, int anchor, int style, int color, int color2) {
		Font f = font(font);
		if ((anchor & Graphics.VCENTER) != 0) {
			// Half a line up keeps the text centred on y once it is TOP-anchored.
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= f.getHeight() / 2;
		}
		g.setFont(f);
		// The outline is the text drawn four times, one pixel off on each side, under the main
		// text.
		if (style == 1) {
			g.setColor(color2);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws text with a layout of the 11-argument wrapText, clipped to its box, n lines at a
	 * time: a longer text shows its lines n at a time, turning every 2 s of game time.
	 */
	public static void drawText(Graphics g, int[] layout, String text, int n) {
		int lines = layout[7];
		int lh = layout[8];
		int first = HG.elapsedMillis / 2000 % ((lines + n - 1) / n) * n;
		int x = layout[1] + layout[9];
		if ((layout[5] & Graphics.HCENTER) != 0) {
			x = layout[1] + layout[3] / 2;
		} else if ((layout[5] & Graphics.RIGHT) != 0) {
			x = layout[1] + layout[3] - layout[9];
		}
		// The block of n lines is centred in the box, even on a last page with fewer lines.
		int y = layout[2] + (layout[4] - n * lh) / 2;
		// clipRect only narrows the current clip and leaves it narrowed; restoreClip resets it.
		g.clipRect(layout[1], layout[2], layout[3], layout[4]);
		for (int i = first; i < lines && i < first + n; i++, y += lh) {
			// 13 keeps HCENTER, LEFT and RIGHT; the vertical bits are replaced by TOP because y
			// already places each line.
			drawString(g, x, y, text.substring(layout[12 + 2 * i], layout[13 + 2 * i]), layout[0], layout[5] & 13 | Graphics.TOP,
					layout[6], layout[10], layout[11]);
		}
	}

	public static void fillScreen(Graphics g, int rgb) {
		g.setColor(rgb);
		g.fillRect(0, 0, width, height);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public static void restoreClip(Graphics g) {
		// The clip is set in translated coordinates, so subtracting the translation puts it on the
		// whole screen.
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), width, height);
	}

	public static int color(int i) {
		return PALETTE[i];
	}

	/** rgb faded towards white: percent 0 is white, 100 is rgb. */
	public static int fadeColor(int rgb, int percent) {
		// percent 50 gives shade amount 128, about halfway to white.
		return shade(rgb, 255 - 255 * percent / 100);
	}

	// ---- text ----

	/** The text of id (bank id >> 16, both banks in /texts.txt by full id); "" when there is none. */
	public static String getText(int id) {
		String s = (String) texts.get(new Integer(id));
		return s == null ? "" : s;
	}

	/** Replaces each {key} of the template with values.get(key); unknown keys stay as written. */
	public static String format(String template, Hashtable values) {
		StringBuffer s = new StringBuffer();
		int i = 0;
		int open;
		// A '{' without a later '}' ends the loop, and the rest is kept as written. "{count} min"
		// with count "3" gives "3 min".
		while ((open = template.indexOf('{', i)) >= 0) {
			int close = template.indexOf('}', open);
			if (close < 0) {
				break;
			}
			Object value = values.get(template.substring(open + 1, close));
			s.append(template.substring(i, open)).append(value != null ? value : template.substring(open, close + 1));
			i = close + 1;
		}
		return s.append(template.substring(i)).toString();
	}

	/**
	 * Lines of text no wider than width, as pairs of start and end offsets. Each '\n' ends a line;
	 * a line breaks at its last space, or inside a word longer than the width.
	 */
	private static Vector breakLines(String text, Font font, int width) {
		Vector v = new Vector();
		int start = 0;
		int space = -1;
		int w = 0;
		// i runs one past the end, which counts as '\n', so the last line is always added: ""
		// gives one empty line.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == '\n') {
				v.addElement(new int[] {start, i});
				start = i + 1;
				space = -1;
				w = 0;
				continue;
			}
			w += font.charWidth(c);
			// i > start keeps at least one character a line, even one wider than width.
			if (w > width && i > start) {
				int end = space > start ? space : i;
				v.addElement(new int[] {start, end});
				// A break at a space drops that space; without one, the next line starts at the
				// character that did not fit.
				start = space > start ? space + 1 : i;
				space = -1;
				// The loop's i++ makes the scan restart at start, so the carried characters are
				// measured again. With room for 5 equal characters, "ab cd ef" becomes "ab" and
				// "cd ef".
				i = start - 1;
				w = 0;
				continue;
			}
			if (c == ' ') {
				space = i;
			}
		}
		return v;
	}

	public static String[] wrapText(String text, Font font, int width) {
		Vector v = breakLines(text, font, width);
		String[] lines = new String[v.size()];
		for (int i = 0; i < lines.length; i++) {
			int[] r = (int[]) v.elementAt(i);
			lines[i] = text.substring(r[0], r[1]);
		}
		return lines;
	}

	/** Lines for the menus: the menu font, with room left for a panel border and an icon. */
	public static String[] wrapText(String text) {
		// 80 pixels stay free for the panel border and an icon.
		return wrapText(text, font(1), width - 80);
	}

	/**
	 * Lays text out in the box (x, y, w, h): [0] font, [1..4] box, [5] anchor, [6] style, [7] line
	 * count, [8] line height, [9] side margin, [10] colour, [11] second colour, then the start and
	 * end offset of each line. reuse is filled when it is large enough.
	 */
	public static int[] wrapText(int[] reuse, String text, int font, int x, int y, int w, int h, int anchor, int style, int color, int color2) {
		// A quarter line height of margin on each side narrows the wrap width.
		int margin = lineHeight(font) / 4;
		Vector v = breakLines(text, font(font), w - 2 * margin);
		// The array holds 12 header values and two offsets a line; a smaller reuse array is
		// replaced.
		int[] layout = reuse != null && reuse.length >= 12 + 2 * v.size() ? reuse : new int[12 + 2 * v.size()];
		layout[0] = font;
		layout[1] = x;
		layout[2] = y;
		layout[3] = w;
		layout[4] = h;
		layout[5] = anchor;
		layout[6] = style;
		layout[7] = v.size();
		layout[8] = lineHeight(font);
		layout[9] = margin;
		layout[10] = color;
		layout[11] = color2;
		for (int i = 0; i < v.size(); i++) {
			int[] r = (int[]) v.elementAt(i);
			layout[12 + 2 * i] = r[0];
			layout[13 + 2 * i] = r[1];
		}
		return layout;
	}

	/** Font 0 is large and bold (banners), 1 the menu font, -1 the default font. */
	public static Font font(int id) {
		// Only 0, 1 and -1 are valid ids.
		return id == -1 ? Font.getDefaultFont() : FONTS[id];
	}

	public static int lineHeight(int id) {
		return font(id).getHeight();
	}

	public static void applyFont(Graphics g, int id) {
		g.setFont(font(id));
	}

	// ---- random ----

	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	public static int randomBetween(int a, int b) {
		// Both ends are included; b must not be less than a.
		return a + random.nextInt(b - a + 1);
	}

	public static int randomBitIndex(int mask) {
		int k = 0;
		// m &= m - 1 clears the lowest set bit, so k ends as the number of set bits. mask must be
		// non-zero, as nextInt rejects 0.
		for (int m = mask; m != 0; m &= m - 1) {
			k++;
		}
		k = random.nextInt(k);
		int i = 0;
		// --k runs only on set bits, so the loop stops on the k-th set bit. For mask 0b10110 and k
		// 1 it returns 2.
		while ((mask & 1 << i) == 0 || --k >= 0) {
			i++;
		}
		return i;
	}

	// ---- animation records: [off] id (-1 none), [off+1] step, [off+2] the id last set or
	// stepped, [off+3] image, [off+4] frame ----

	public static void setAnimation(short[] rec, int off, int animId) {
		// [off+2] is set to the same id so the next animate steps on from frame 0 rather than
		// treating the id as new.
		rec[off] = rec[off + 2] = (short) animId;
		rec[off + 1] = 0;
		if (animId != -1) {
			rec[off + 3] = ANIMS[animId][0];
			rec[off + 4] = ANIMS[animId][2];
		}
	}

	public static void animate(short[] rec, int off) {
		int step = rec[off + 1] + 1;
		// an id written straight into [off] plays from its first frame
		if (rec[off + 2] != rec[off]) {
			rec[off + 2] = rec[off];
			step = 0;
		}
		if (rec[off] == -1) {
			return;
		}
		short[] a = ANIMS[rec[off]];
		// Past the last frame a one-shot animation ends with id -1 and keeps its last image and
		// frame; a loop starts over. Animation 1 shows steps 0-7 and ends at step 8.
		if (step >= a.length - 2) {
			if (a[1] == 0) {
				rec[off] = -1;
				return;
			}
			step = 0;
		}
		rec[off + 1] = (short) step;
		rec[off + 3] = a[0];
		rec[off + 4] = a[step + 2];
	}

	public static void fill(short[] a, int from, int value) {
		for (int i = from; i < a.length; i++) {
			a[i] = (short) value;
		}
	}

	// ---- sound ----

	/** Volume from the sound setting: bytes 0, 1, 2 choose off, normal or loud. */
	private static int volume() {
		return HG.loadByte(1) != 0 ? 50 : HG.loadByte(2) != 0 ? 100 : 0;
	}

	// Starts a tone sequence; a host without a tone player stays silent.
	private static javax.microedition.media.Player play(byte[] tune, boolean loop) {
		// Header: version 1, tempo byte 30 (ToneControl multiplies it by 4, so 120 bpm), then the
		// volume 0-100.
		byte[] seq = new byte[tune.length + 6];
		seq[0] = ToneControl.VERSION;
		seq[1] = 1;
		seq[2] = ToneControl.TEMPO;
		seq[3] = 30;
		seq[4] = ToneControl.SET_VOLUME;
		seq[5] = (byte) volume();
		System.arraycopy(tune, 0, seq, 6, tune.length);
		try {
			javax.microedition.media.Player p = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			p.realize();
			((ToneControl) p.getControl("ToneControl")).setSequence(seq);
			// A loop count of -1 repeats without end.
			p.setLoopCount(loop ? -1 : 1);
			p.start();
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	private static void close(javax.microedition.media.Player p) {
		if (p != null) {
			p.close();
		}
	}

	public static void playCue(int id) {
		// Only one cue plays at a time; the music is left alone.
		stopSounds();
		if (volume() != 0) {
			cue = play(TUNES[id], false);
		}
	}

	/** Loops tune `track` (-1 stops the music). */
	public static void playMusic(int t) {
		close(music);
		music = null;
		// The track is kept even while silent, so onResume and refresh can start it again.
		track = t;
		if (t != -1 && volume() != 0) {
			music = play(TUNES[t], true);
		}
	}

	public static void stopSounds() {
		close(cue);
		cue = null;
	}

	public static void onPause() {
		stopSounds();
		close(music);
		music = null;
	}

	public static void onResume() {
		playMusic(track);
	}

	public static int getSetting(int i) {
		return HG.loadByte(i);
	}

	/** Silences everything when the sound setting is off. */
	public static void applySettings() {
		if (volume() == 0) {
			onPause();
		}
	}

	/** Restarts the current music with the current sound setting. */
	public static void refresh() {
		playMusic(track);
	}

	// ---- options: set pending, then commit ----

	public static void setOption(int i, boolean on) {
		pendingOptions = on ? pendingOptions | 1 << i : pendingOptions & ~(1 << i);
	}

	public static boolean isOptionOn(int i) {
		return (options & 1 << i) != 0;
	}

	public static void commitOption(int i) {
		// & binds tighter than |: bit i is cleared, then set from pendingOptions; isOptionOn sees
		// only committed bits.
		options = options & ~(1 << i) | pendingOptions & 1 << i;
	}

	// ---- record store "HG": slot s is record s + 1 (0 settings, 1 progress) ----

	private static RecordStore store() throws RecordStoreException {
		if (store == null) {
			// Opened on first use, created when missing, and kept open.
			store = RecordStore.openRecordStore("HG", true);
		}
		return store;
	}

	public static boolean hasRecord(int slot) {
		try {
			// Record ids start at 1 and are handed out in order. A size-0 record, the filler
			// closeOutput adds, counts as no record.
			return slot + 1 < store().getNextRecordID() && store().getRecordSize(slot + 1) > 0;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	public static DataInputStream openInput(int slot) throws RecordStoreException {
		return new DataInputStream(new ByteArrayInputStream(store().getRecord(slot + 1)));
	}

	public static DataOutputStream openOutput(int slot) {
		outputSlot = slot;
		// One buffer at a time: a second openOutput before closeOutput replaces the first.
		output = new ByteArrayOutputStream();
		return new DataOutputStream(output);
	}

	/** Writes what was written since openOutput to its slot, adding empty records before it. */
	public static void closeOutput() throws RecordStoreException {
		byte[] b = output.toByteArray();
		// Empty records fill the ids before the slot, so slot s lands on record s + 1: writing
		// slot 1 to a new store adds ids 1 and 2, then sets 2.
		while (store().getNextRecordID() <= outputSlot + 1) {
			store().addRecord(null, 0, 0);
		}
		store().setRecord(outputSlot + 1, b, 0, b.length);
	}
}
