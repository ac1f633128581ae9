import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet HG once per test JVM in MicroEmulator's Headless host and reads HG's
 * static state.
 */
public class GameHarness {

	static f canvas;

	static synchronized void start() throws Exception {
		if (canvas != null) {
			return;
		}
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "HG"});
		waitFor("the canvas", new Check() {
			public boolean ok() throws Exception {
				return get("canvas") != null;
			}
		});
		canvas = (f) get("canvas");
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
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
		return ((Number) get(name)).intValue();
	}
}
