import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas, made by HG.startApp through Class.forName("f"). It only forwards: painting
 * (which also keeps the game loop going), keys, the pointer, size changes and hiding to HG.
 */
public class f extends Canvas {

	public f() {
		// HG draws its own soft-key corners
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		HG.paint(g);
	}

	protected void keyPressed(int keyCode) {
		HG.queueKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		HG.queueKey(keyCode, false);
	}

	protected void pointerPressed(int x, int y) {
		// Touch phases for HG.setTouch: 2 on press, 3 on drag, 1 on release.
		HG.setTouch(x, y, 2);
	}

	protected void pointerDragged(int x, int y) {
		HG.setTouch(x, y, 3);
	}

	protected void pointerReleased(int x, int y) {
		HG.setTouch(x, y, 1);
	}

	protected void sizeChanged(int w, int h) {
		HG.sizeChanged(w, h);
	}

	protected void showNotify() {
		// the canvas is shown, so the board layout may be made and input taken
		HG.inputEnabled = true;
		// Ask for a frame at once, since painting is what keeps the game loop going.
		repaint();
	}

	protected void hideNotify() {
		// Hiding pauses through the MIDlet, the same pauseApp path that leads to the pause screen.
		HG.instance.pauseApp();
	}
}
