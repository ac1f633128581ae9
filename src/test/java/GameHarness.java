import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet HG once per test JVM in MicroEmulator's Headless host and reads HG's
 * static state.
 */
public class GameHarness {

	static f canvas;

	static synchronized void start() throws Exception {
		// Later calls return at once, so every test in the JVM shares one running MIDlet and its
		// state.
		if (canvas != null) {
			return;
		}
		// The system class loader makes HG the same class these tests read. The options also give
		// an in-memory record store and a resizable 240x320 display.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "HG"});
		waitFor("the canvas", new Check() {
			public boolean ok() throws Exception {
				return get("canvas") != null;
			}
		});
		canvas = (f) get("canvas");
	}

	/** Starts the MIDlet and waits for its first screen, start-up loading done. */
	static void waitMenu() throws Exception {
		start();
		waitFor("the first screen", new Check() {
			public boolean ok() throws Exception {
				return HG.hasScreen() && get("loader") == null;
			}
		});
	}

	/** Presses and releases a key, then lets a few frames run. */
	static void key(int code) throws Exception {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		// 300 ms lets the game loop take the queued key and draw a few frames.
		Thread.sleep(300);
	}

	static void set(String name, Object value) throws Exception {
		Field field = HG.class.getDeclaredField(name);
		field.setAccessible(true);
		// Static fields only, hence the null object.
		field.set(null, value);
	}

	/** The texts of the shown items (no spacers) of the screen on top, one item a line, its lines joined by spaces. */
	static String screenText() throws Exception {
		Effect e = HG.currentScreen();
		Field field = Effect.class.getDeclaredField("texts");
		field.setAccessible(true);
		String[][] texts = (String[][]) field.get(e);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < e.itemCount; i++) {
			if (e.item(i)[4] == 0 || e.item(i)[0] == 107) {
				continue;
			}
			if (e.item(i)[0] == 101 || e.item(i)[0] == 201) {
				all.append(Draw.getText(e.item(i)[1]));
			}
			for (int k = 0; texts[i] != null && k < texts[i].length; k++) {
				all.append(k > 0 ? " " : "").append(texts[i][k]);
			}
			all.append('\n');
		}
		return all.toString();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		// Each wait gives up after 20 s and polls every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static Object get(String name) throws Exception {
		Field field = HG.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static int getInt(String name) throws Exception {
		// Any Number field works: byte, short, int or their boxes.
		return ((Number) get(name)).intValue();
	}
}
