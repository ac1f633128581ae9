import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawTest {

	/**
	 * Colour at the centre of the splash image.
	 */
	static final int SPLASH = 0x203060;

	// One frame of HG.paint drawn off screen, as RGB pixels.
	static int[] paint() {
		Image img = Image.createImage(Draw.width, Draw.height);
		HG.paint(img.getGraphics());
		int[] px = new int[Draw.width * Draw.height];
		img.getRGB(px, 0, Draw.width, 0, 0, Draw.width, Draw.height);
		for (int i = 0; i < px.length; i++) {
			// Drop alpha so pixels compare as plain 0xRRGGBB.
			px[i] &= 0xFFFFFF;
		}
		return px;
	}

	static int pixel(int[] px, int x, int y) {
		return px[y * Draw.width + x];
	}

	static void waitForMenu() throws Exception {
		GameHarness.waitFor("the first screen", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return GameHarness.getInt("topScreen") == 0 && ((Object[]) GameHarness.get("effects"))[0] != null;
			}
		});
	}

	// A new start of the MIDlet reads the settings from the record store again.
	static void forgetSettings() throws Exception {
		Field f = HG.class.getDeclaredField("settings");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void a_startUpShowsSplashAndLoadingBarThenTheFirstScreen() throws Exception {
		GameHarness.start();
		boolean splash = false;
		long end = System.currentTimeMillis() + 20000;
		// Polls every 2 ms because the splash (screen 8) may last only a few frames.
		while (GameHarness.getInt("topScreen") != 0 && System.currentTimeMillis() < end) {
			if (GameHarness.getInt("screen") == 8 && !splash) {
				int[] px = paint();
				assertEquals(SPLASH, pixel(px, Draw.width / 2, Draw.height / 2));
				assertEquals(Draw.color(0), pixel(px, 0, 0));
				splash = true;
			}
			Thread.sleep(2);
		}
		assertTrue(splash);
		// /s1.png is missing, so command 6145 ended the splash and pushed the first screen
		waitForMenu();
		assertNull(GameHarness.get("splashImage"));
		assertEquals("Loading...", Draw.getText(236));

		// The start-up loading may end before the first frame, so the loading bar is shown here
		// with a loader that lives until the test lets it end.
		final Object gate = new Object();
		LoaderThread slow = new LoaderThread(0, 0, -1) {
			public void run() {
				synchronized (gate) {
					try {
						gate.wait(10000);
					} catch (InterruptedException e) {
					}
				}
				command = -1;
			}
		};
		// Set again so the loading screen draws the splash behind its bar.
		GameHarness.set("splashImage", Image.createImage("/s0.png"));
		slow.start();
		GameHarness.set("loader", slow);
		// With a live loader, screen -1 is followed by the loading screen, 5.
		GameHarness.set("screen", Integer.valueOf(-1));
		GameHarness.waitFor("the loading screen", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return GameHarness.getInt("screen") == 5;
			}
		});
		int[] px = paint();
		assertEquals(SPLASH, pixel(px, Draw.width / 2, Draw.height / 2));
		// the "Loading..." label under the bar
		int y = (Draw.height + 80) / 2 + 20;
		int ink = 0;
		for (int x = 0; x < Draw.width; x++) {
			ink += pixel(px, x, y + Draw.lineHeight(1) / 2) != 0xFFFFFF ? 1 : 0;
		}
		assertTrue(ink > 0);
		// Clear the splash and free the loader so start-up can finish.
		GameHarness.set("splashImage", null);
		synchronized (gate) {
			gate.notify();
		}
		GameHarness.waitMenu();
	}

	@Test
	public void b_settingsSavedThroughHgAreReadBackOnTheNextStart() throws Exception {
		GameHarness.start();
		waitForMenu();
		// Cycling over 0 to 2 makes the stored value always differ from the old one.
		int value = (HG.loadByte(7) + 1) % 3;
		HG.storeByte(7, value);
		// resetting the tips saves the progress and the settings
		HG.handleCommand(5, 0);
		assertTrue(Draw.hasRecord(1));
		forgetSettings();
		assertEquals(value, HG.loadByte(7));

		// an empty settings record falls back to the defaults
		Draw.openOutput(0);
		Draw.closeOutput();
		assertFalse(Draw.hasRecord(0));
		forgetSettings();
		byte[] defaults = Effect.defaultSettings();
		for (int i = 0; i < 15; i++) {
			assertEquals(defaults[i], HG.loadByte(i));
		}
		assertFalse(Draw.hasRecord(5));
	}

	@Test
	public void c_pauseScreenDrawsItsCentredText() throws Exception {
		GameHarness.start();
		waitForMenu();
		HG.instance.pauseApp();
		GameHarness.waitFor("the pause screen", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return GameHarness.getInt("screen") == 2;
			}
		});
		int[] px = paint();
		int ink = 0;
		for (int i = 0; i < px.length; i++) {
			ink += px[i] == 0xFFDD00 ? 1 : 0;
		}
		assertTrue(ink > 20);

		// anchor 3 (VCENTER, which Graphics.drawString refuses) puts the line centred on y
		Image img = Image.createImage(100, 100);
		Draw.drawString(img.getGraphics(), 50, 50, "Hg", 1, 3, 0, 0, 0);
		int h = Draw.lineHeight(1);
		int[] row = new int[100];
		ink = 0;
		for (int y = 0; y < 100; y++) {
			img.getRGB(row, 0, 100, 0, y, 100, 1);
			for (int x = 0; x < 100; x++) {
				if ((row[x] & 0xFFFFFF) == 0) {
					// Every black pixel must lie within one line height centred on y = 50.
					assertTrue(y >= 50 - h / 2 && y < 50 - h / 2 + h);
					ink++;
				}
			}
		}
		assertTrue(ink > 0);
	}

	@Test
	public void d_textsPlaceholdersAndWrapping() throws Exception {
		GameHarness.start();
		Hashtable values = new Hashtable();
		values.put("count", "3");
		assertEquals("Make 3 lines (whole rows or columns of one colour)", Draw.format(Draw.getText(61), values));
		// A placeholder without a value stays as written.
		assertEquals("a 3 {other} b", Draw.format("a {count} {other} b", values));
		assertTrue(Draw.getText(65545).indexOf("{action}") >= 0);
		assertEquals("", Draw.getText(65544));

		// lines break at spaces, '\n' ends a line, a word wider than the width is cut
		Font font = Draw.font(1);
		String text = "one two three four five\n\nsixseveneightnineteneleven";
		int w = font.stringWidth("one two thr");
		String[] lines = Draw.wrapText(text, font, w);
		StringBuffer s = new StringBuffer();
		int i = 0;
		// The empty line is the break made by "\n\n" between the two paragraphs.
		for (; lines[i].length() > 0; i++) {
			s.append(i > 0 ? " " : "").append(lines[i]);
		}
		assertEquals("one two three four five", s.toString());
		assertEquals("one two", lines[0]);
		s.setLength(0);
		for (int j = i + 1; j < lines.length; j++) {
			s.append(lines[j]);
		}
		assertEquals("sixseveneightnineteneleven", s.toString());
		// The over-wide word is cut over more than one line.
		assertTrue(lines.length > i + 2);
		for (int j = 0; j < lines.length; j++) {
			assertTrue(font.stringWidth(lines[j]) <= w);
		}

		// the layout form keeps the lines as offsets into the text, within the box
		int[] layout = Draw.wrapText(null, text, 1, 0, 0, 100, 30, 20, 1, 0xFFFFFF, 0);
		// layout[7] is the line count; from 12 on each line is a start and end offset pair.
		assertTrue(layout[7] > 3);
		for (int j = 0; j < layout[7]; j++) {
			assertTrue(font.stringWidth(text.substring(layout[12 + 2 * j], layout[13 + 2 * j])) <= 100);
		}
		// layout[10] keeps the 0xFFFFFF that was passed in.
		assertEquals(0xFFFFFF, layout[10]);
	}

	@Test
	public void e_animationsAndFrameCodes() throws Exception {
		GameHarness.start();
		// a one-shot (explosion 7) ends with -1; a looping one (timed cell 2) goes on
		short[] rec = new short[10];
		Draw.setAnimation(rec, 0, 7);
		Draw.setAnimation(rec, 5, 2);
		for (int tick = 0; tick < 50 && rec[0] != -1; tick++) {
			assertTrue(rec[4] < Draw.imageInfo(rec[3], 2));
			Draw.animate(rec, 0);
			Draw.animate(rec, 5);
		}
		assertEquals(-1, rec[0]);
		assertEquals(2, rec[5]);
		assertEquals(64, rec[8]);

		// the landscape slot panel is image 120 turned by Sprite transform 6
		Image img = Image.createImage(300, 300);
		Draw.drawSpriteFrame(img.getGraphics(), 0, 0, 120, Draw.transformFrame(6));
		int[] px = new int[1];
		img.getRGB(px, 0, 1, 60, 240, 1, 1);
		assertEquals(0x304050, px[0] & 0xFFFFFF);
		img.getRGB(px, 0, 1, 240, 60, 1, 1);
		assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
		// frameIndex(col, row) picks the frame in that column and row
		Draw.drawSpriteFrame(img.getGraphics(), 100, 100, 91, Draw.frameIndex(0, 1));
		// Frame 4 drawn directly must match frameIndex(0, 1) of the same image.
		Draw.drawSpriteFrame(img.getGraphics(), 120, 100, 91, 4);
		int[] a = new int[1];
		img.getRGB(px, 0, 1, 100, 100, 1, 1);
		img.getRGB(a, 0, 1, 120, 100, 1, 1);
		assertEquals(a[0], px[0]);
	}
}
