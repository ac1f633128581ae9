import javax.microedition.lcdui.Graphics;

/**
 * A screen or menu on HG's screen stack.
 */
public class Effect {

	public boolean opaque;
	public int itemCount;
	public int type;
	public int nextState = -1;
	public int backState = -1;
	public int selected;
	public boolean closable = true;
	public int layout;

	public Effect() {
	}

	public Effect(int id) {
		init(id, -1);
	}

	public static byte[] defaultSettings() {
		return new byte[15];
	}

	public static void runAction(int id) {
	}

	public static void prepare() {
	}

	public static void paintBase(Graphics g, Effect e) {
	}

	public static void paint(Graphics g, Effect e) {
	}

	public static void paintTop(Graphics g, Effect e) {
	}

	public static void paintTransition(Graphics g) {
	}

	public static boolean isOverlayActive() {
		return false;
	}

	public static boolean overlayAction(int action) {
		return false;
	}

	public static void updateOverlay() {
	}

	public void init(int id, int param) {
	}

	public void load(int id, int param, boolean reload) {
		init(id, param);
	}

	public void enter(boolean resumed) {
	}

	public void resume(boolean b) {
	}

	public void back() {
	}

	public int[] item(int i) {
		return new int[8];
	}

	public void reset() {
	}

	public void setItemVisible(int i, boolean v) {
	}

	public boolean onAction(int action, boolean dbl, boolean rep) {
		return false;
	}

	public boolean onPointer(int x, int y, boolean tapped) {
		return false;
	}

	public boolean onDrag(int x1, int y1, int x2, int y2) {
		return false;
	}

	public void layout(boolean force) {
	}

	public void addItem(int kind, int value) {
	}

	public void addItem(int kind, int textId, int command, int param) {
	}

	public void addText(String[] lines, int anchor) {
	}

	public void addTextId(int id, int anchor) {
	}

	public void addEntry(int kind, int image, int frame, String[] lines) {
	}
}
