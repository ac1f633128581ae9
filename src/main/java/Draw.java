import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Resources: images, text, fonts, random numbers, sound, records and drawing helpers.
 */
public class Draw {

	public static int width;
	public static int height;

	public static int imageWidth(int id) { return 1; }
	public static int imageHeight(int id) { return 1; }
	public static int imageInfo(int id, int prop) { return 0; }
	public static void registerKey(int id, int prop, int value) {}
	public static void setFlag(int mask, boolean on) {}
	public static void loadImages(int group) {}
	public static void loadImage(int id) {}
	public static boolean isLoaded(int id) { return false; }
	public static boolean hasFrames(int id) { return false; }
	public static void release(int id) {}
	public static void prepareLoading() {}
	public static short frameIndex(int col, int row) { return 0; }
	public static int randomByte(int t) { return 0; }
	public static short[] getSpriteFrames() { return new short[3]; }
	public static void drawImage(Graphics g, int x, int y, int id) {}
	public static void drawSpriteFrame(Graphics g, int x, int y, int id, int frame) {}
	public static void drawSpriteFrame(Graphics g, int x, int y, int id, int frame, int anchor) {}
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int border, int fill, int extra) {}
	public static void drawNumber(Graphics g, int x, int y, int value, int anchor, int digits) {}
	public static void drawString(Graphics g, int x, int y, String s, int font, int anchor, int style, int color, int color2) {}
	public static void drawText(Graphics g, int[] layout, String text, int n) {}
	public static void fillScreen(Graphics g, int rgb) {}
	public static void fillRect(Graphics g, int x, int y, int w, int h) {}
	public static void restoreClip(Graphics g) {}
	public static int color(int i) { return 0; }
	public static int fadeColor(int rgb, int percent) { return rgb; }
	public static String getText(int id) { return ""; }
	public static String format(String template, Hashtable values) { return template; }
	public static String[] wrapText(String text, Font font, int width) { return new String[] {text}; }
	public static String[] wrapText(String text) { return new String[] {text}; }
	public static int[] wrapText(int[] reuse, String text, int font, int x, int y, int w, int h, int anchor, int style, int color, int color2) { return new int[12]; }
	public static Font font(int id) { return Font.getDefaultFont(); }
	public static int lineHeight(int id) { return font(id).getHeight(); }
	public static void applyFont(Graphics g, int id) {}
	public static int randomInt(int n) { return 0; }
	public static int randomBetween(int a, int b) { return a; }
	public static int randomBitIndex(int mask) { return 0; }
	public static void setAnimation(short[] rec, int off, int animId) {}
	public static void animate(short[] rec, int off) {}
	public static void fill(short[] a, int from, int value) {}
	public static void playCue(int id) {}
	public static void playMusic(int track) {}
	public static void stopSounds() {}
	public static void onPause() {}
	public static void onResume() {}
	public static int getSetting(int i) { return HG.loadByte(i); }
	public static void applySettings() {}
	public static void refresh() {}
	public static void setOption(int i, boolean on) {}
	public static boolean isOptionOn(int i) { return false; }
	public static void commitOption(int i) {}
	public static boolean hasRecord(int slot) { return false; }
	public static DataInputStream openInput(int slot) { return null; }
	public static DataOutputStream openOutput(int slot) { return null; }
	public static void closeOutput() {}
}
