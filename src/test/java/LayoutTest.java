import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * The board and the ability strip laid out and painted in portrait 240x320, then after the
 * emulator's display is resized (as its Resize menu does) in landscape 320x240; the seats of a
 * versus in both.
 */
public class LayoutTest {

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	/** The layout fields, and the pixels of board cell (0, 0) and of slot 3 of the strip. */
	static void check(int w, int h, boolean portrait) throws Exception {
		assertEquals(w, GameHarness.canvas.getWidth());
		assertEquals(w, Draw.width);
		assertEquals(h, Draw.height);
		assertEquals(Boolean.valueOf(portrait), GameHarness.get("portrait"));
		int cw = Draw.imageWidth(60);
		int ch = Draw.imageHeight(60);
		int originX = GameHarness.getInt("originX");
		int originY = GameHarness.getInt("originY");
		int boardX = GameHarness.getInt("skillPanelX");
		int boardY = GameHarness.getInt("skillPanelY");
		assertEquals(6 * cw, GameHarness.getInt("boardWidth"));
		// Board centred across; with cells 36 wide, (240 - 216) / 2 = 12.
		assertEquals((w - 6 * cw) / 2, originX);
		// portrait: the strip along the bottom; landscape: down the right edge (score attack
		// keeps room for a panel border above and below the board)
		assertEquals((h - 6 * ch - (portrait ? Draw.imageHeight(120) : 2 * Draw.imageHeight(11))) / 2, originY);
		// Four 58 px slots make a 232-wide strip, so (240 - 232) / 2 = 4 in portrait; in landscape
		// it sits 58 from the right edge.
		assertEquals(portrait ? (w - 232) / 2 : w - 58, boardX);
		// In portrait the strip is 58 from the bottom: 320 - 58 = 262.
		assertEquals(portrait ? h - 58 : (h - 232) / 2, boardY);

		Image screen = Image.createImage(w, h);
		// paintBoard is private, so it is reached by reflection.
		Method paint = HG.class.getDeclaredMethod("paintBoard", new Class[] {Graphics.class});
		paint.setAccessible(true);
		paint.invoke(null, new Object[] {screen.getGraphics()});
		HG.drawSkillPanel(screen.getGraphics());
		Image cell = Image.createImage(cw, ch);
		Draw.drawSpriteFrame(cell.getGraphics(), 0, 0, 60, 2);
		assertEquals(pixel(cell, 3, 3), pixel(screen, originX + 3, originY + 3));
		Image slot = Image.createImage(58, 58);
		Draw.drawImage(slot.getGraphics(), 0, 0, 112);
		int slotX = boardX + (portrait ? 3 * 58 : 0);
		int slotY = boardY + (portrait ? 0 : 3 * 58);
		assertEquals(pixel(slot, 10, 45), pixel(screen, slotX + 10, slotY + 45));
	}

	@Test
	public void boardAndStripInPortraitAndLandscape() throws Exception {
		GameHarness.waitMenu();
		GameHarness.set("shownTips", new Integer(-1));
		HG.handleCommand(2, 0);
		BoardTest.waitIdle();
		// the start banner has fallen off the board; the player owns all four ability slots
		GameHarness.waitFor("the banner to go", new GameHarness.Check() {
			public boolean ok() throws Exception {
				return GameHarness.getInt("popupCount") == 0;
			}
		});
		((Player) GameHarness.get("player")).abilities = 0x1111;
		check(240, 320, true);
		resize(320, 240);
		check(320, 240, false);
		// a three-opponent versus: each seat's portrait, which holds its icons and power bar, lies
		// on the screen and clear of the strip in landscape, then in portrait again
		PlayerTest.play(2, 0, 3);
		seats(320, 240, false);
		resize(240, 320);
		seats(240, 320, true);
	}

	static void resize(int w, int h) {
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
	}

	static void seats(int w, int h, boolean portrait) throws Exception {
		assertEquals(w, Draw.width);
		// the strip's panel: a band along the bottom in portrait, down the right in landscape
		int stripX = portrait ? w : GameHarness.getInt("skillPanelX") - 8;
		int stripY = portrait ? GameHarness.getInt("skillPanelY") - 8 : h;
		for (int i = 0; i < 4; i++) {
			Player p = HG.players[i];
			int pw = Draw.imageWidth(p.portrait);
			int ph = Draw.imageHeight(p.portrait);
			// getX and getY give the portrait's centre.
			int left = p.getX() - pw / 2;
			int top = p.getY() - ph / 2;
			String seat = w + "x" + h + " side " + p.getSide();
			assertTrue(seat, left >= 0 && top >= 0 && left + pw <= stripX && top + ph <= stripY);
		}
	}
}
