import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A screen or menu on HG's screen stack: a list of items (headings, paragraphs, entries with an
 * icon, spacers, command items and option items) with a selection, scrolling, keys and taps.
 * The fixed screens are plain data in SCREENS; help, statistics and the ability information are
 * filled from the game's texts and counters when they load.
 */
public class Effect {

	// fields of an item record (item(i)); HG reads KIND, SLOT and VALUE of option items
	private static final int KIND = 0, TEXT = 1, COMMAND = 2, PARAM = 3, VISIBLE = 4, SLOT = 5, NUMBER = 6, VALUE = 7,
			IMAGE = 8, FRAME = 9, RULE = 10, Y = 11, HEIGHT = 12;
	// space around texts, in pixels
	private static final int PAD = 4;

	/**
	 * The fixed screens: id, title text (-1 none), opaque, closable, type, nextCommand, backCommand,
	 * then rows of kind, text, command, param, settings slot, item number, rule. A paragraph row
	 * (kind 1) keeps its anchor in the param column, a spacer (107) its height in the text column,
	 * an option row (204) its settings slot (0 stands for the sound choice of slots 0-2). A command
	 * run with param -1 gets the screen's param. The item number is the one HG's setItemVisible
	 * names. Rules: 0 always shown, 1 shown when HG.isModeUnlocked(param), 2 shown when
	 * HG.hasShownTips(), 3 hidden until HG shows it.
	 */
	private static final int[][] SCREENS = {
		// the first screen: the sound prompt (item 0), then the main menu
		{20, -1, 1, 0, 0, -1, -1,
			1, 0, -1, 17, -1, 0, 0,
			201, 1, 14, -1, -1, 0, 0,
			201, 2, 15, -1, -1, 0, 0,
			107, 10, -1, -1, -1, 0, 0,
			201, 3, 4, -1, -1, -1, 0,
			201, 4, 20481, -1, -1, -1, 0,
			201, 5, 20482, -1, -1, -1, 0,
			201, 6, 20484, -1, -1, -1, 0,
			201, 7, 20483, -1, -1, -1, 0,
			201, 8, 4100, -1, -1, -1, 0},
		// the main menu, reached from a game
		{0, -1, 1, 0, 0, -1, -1,
			201, 3, 4, -1, -1, -1, 0,
			201, 4, 20481, -1, -1, -1, 0,
			201, 5, 20482, -1, -1, -1, 0,
			201, 6, 20484, -1, -1, -1, 0,
			201, 7, 20483, -1, -1, -1, 0,
			201, 8, 4100, -1, -1, -1, 0},
		// free play: the unlocked modes, each opening its own settings (screen 30 + mode)
		{1, 4, 1, 1, 0, -1, -1,
			201, 200, 20510, 0, -1, -1, 1,
			201, 201, 20511, 1, -1, -1, 1,
			201, 202, 20512, 2, -1, -1, 1,
			201, 203, 20513, 3, -1, -1, 1,
			201, 204, 20514, 4, -1, -1, 1,
			201, 205, 20515, 5, -1, -1, 1},
		// options: changes apply at once, Save keeps them, Cancel and Back restore the backup
		{2, 5, 1, 1, 0, -1, 4099,
			204, 109, -1, -1, 0, -1, 0,
			204, 115, -1, -1, 7, -1, 0,
			204, 117, -1, -1, 8, -1, 0,
			201, 124, 5, -1, -1, -1, 2,
			201, 129, 4098, -1, -1, -1, 0,
			201, 134, 4099, -1, -1, -1, 0},
		// help and statistics, filled when they load
		{3, 7, 1, 1, 0, -1, -1},
		{4, 6, 1, 1, 0, -1, -1},
		// quit confirm over the game menu
		{5, -1, 0, 1, 3, -1, -1,
			1, 105, -1, 17, -1, -1, 0,
			201, 1, 10, -1, -1, -1, 0,
			201, 2, 4101, -1, -1, -1, 0},
		// campaign: continue or start anew
		{10, 3, 1, 1, 0, -1, -1,
			201, 9, 7, -1, -1, -1, 0,
			201, 10, 3, 0, -1, -1, 0},
		// character choice; confirm starts the game of the screen's param, back goes to the main menu
		{17, 12, 1, 1, 0, -1, 16384,
			204, 158, -1, -1, 14, -1, 0,
			201, 13, 2, -1, -1, -1, 0},
		// the selected ability, filled when it loads
		{18, -1, 0, 1, 0, -1, -1},
		// game menu; after a game HG hides item 0 and shows item 8 and the play-again item 11 + mode
		{19, -1, 0, 1, 0, -1, -1,
			201, 14, 4101, -1, -1, 0, 0,
			201, 101, 2, 0, -1, 11, 3,
			201, 101, 2, 1, -1, 12, 3,
			201, 101, 2, 2, -1, 13, 3,
			201, 101, 2, 3, -1, 14, 3,
			201, 101, 2, 4, -1, 15, 3,
			201, 101, 2, 5, -1, 16, 3,
			201, 100, 7, -1, -1, 8, 3,
			201, 5, 20482, -1, -1, -1, 0,
			201, 7, 20483, -1, -1, -1, 0,
			201, 103, 20485, -1, -1, -1, 0,
			201, 104, 9, -1, -1, -1, 0},
		// the campaign is finished
		{41, 106, 1, 0, 0, -1, -1,
			1, 107, -1, 17, -1, -1, 0,
			107, 10, -1, -1, -1, -1, 0,
			201, 104, 9, -1, -1, -1, 0},
		// free-play settings of modes 0 to 5; Start runs command 2 with the mode
		{30, 200, 1, 1, 0, -1, -1,
			1, 208, -1, 20, -1, -1, 0,
			204, 153, -1, -1, 10, -1, 0,
			201, 13, 2, 0, -1, -1, 0},
		{31, 201, 1, 1, 0, -1, -1,
			1, 209, -1, 20, -1, -1, 0,
			204, 149, -1, -1, 9, -1, 0,
			204, 155, -1, -1, 11, -1, 0,
			201, 13, 2, 1, -1, -1, 0},
		{32, 202, 1, 1, 0, -1, -1,
			1, 210, -1, 20, -1, -1, 0,
			204, 149, -1, -1, 9, -1, 0,
			204, 153, -1, -1, 10, -1, 0,
			204, 156, -1, -1, 12, -1, 0,
			204, 158, -1, -1, 14, -1, 0,
			201, 13, 2, 2, -1, -1, 0},
		{33, 203, 1, 1, 0, -1, -1,
			1, 211, -1, 20, -1, -1, 0,
			204, 149, -1, -1, 9, -1, 0,
			204, 157, -1, -1, 13, -1, 0,
			204, 158, -1, -1, 14, -1, 0,
			201, 13, 2, 3, -1, -1, 0},
		{34, 204, 1, 1, 0, -1, -1,
			1, 212, -1, 20, -1, -1, 0,
			204, 149, -1, -1, 9, -1, 0,
			204, 156, -1, -1, 12, -1, 0,
			204, 158, -1, -1, 14, -1, 0,
			201, 13, 2, 4, -1, -1, 0},
		{35, 205, 1, 1, 0, -1, -1,
			1, 213, -1, 20, -1, -1, 0,
			204, 149, -1, -1, 9, -1, 0,
			201, 13, 2, 5, -1, -1, 0}};

	// help: pairs of (action, command-help row) for HG.describeEntry
	private static final int[] HELP_KEYS = {2, 2, 5, 1, 3, 3, 4, 4, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 1, 5, 0, 0};

	// statistics: label text, first counter, number of counters (3 = by difficulty; negative = seconds shown as m:ss)
	private static final int[] STATS = {165, 10, 3, 166, 13, 3, 167, 20, -3, 190, 28, 1, 187, 26, 1, 188, 27, 1, 191, 30, 3,
			192, 33, 3, 193, 40, 3, 194, 43, 3, 195, 46, -3, 196, 50, 1, 197, 51, 1, 198, 52, 1, 199, 53, 1};

	public boolean opaque;
	public int itemCount;
	public int type;
	public int nextCommand = -1;
	public int backCommand = -1;
	public int selected;
	public boolean closable = true;
	// 1: the panel takes the whole height (results)
	public int layout;

	private int param = -1;
	/**
	 * items, texts and lines are parallel, indexed by item, and add() grows them together.
	 */
	private int[][] items = new int[8][];
	// the texts of paragraphs and entries, and their lines wrapped by layout()
	private String[][] texts = new String[8][];
	private String[][] lines = new String[8][];
	private boolean dirty = true;
	private int scroll;
	private int contentHeight;
	private int boxX, boxY, boxWidth, boxHeight;
	private int viewX, viewY, viewWidth, viewHeight;

	// repeated key events so far; a drag in progress and the scroll when it started
	private static int repeats;
	private boolean dragged;
	private int dragScroll;

	public Effect() {
	}

	public Effect(int id) {
		init(id, -1);
	}

	/** The 15 settings bytes of a first start (slots as in HG.loadByte). */
	public static byte[] defaultSettings() {
		// sound off (slots 0-2), 3-6 unused, background 0, axis lock on, difficulty normal,
		// first time limit, 5 challenges, 3 opponents, duel opponent 1, character 0
		return new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 5, 3, 1, 0};
	}

	/** Command group 24576. No screen of the game names a menu action, so there is nothing to run. */
	public static void runAction(int id) {
	}

	/** Loading stage 1 at start-up: the images every menu draws. */
	public static void prepare() {
		Draw.loadImage(0);
		Draw.loadImage(8);
		Draw.loadImage(11);
	}

	/** Background of an opaque bottom screen: the loading colour and the header image. */
	public static void paintBase(Graphics g, Effect e) {
		Draw.fillScreen(g, Draw.color(9));
		// Image 0 has x offset -60 and is 120 wide, so it is centred.
		Draw.drawImage(g, Draw.width / 2, 0, 0);
	}

	public static void paint(Graphics g, Effect e) {
		e.layout(false);
		if (!e.opaque) {
			Draw.drawPanel(g, e.boxX, e.boxY, e.boxWidth, e.boxHeight, 11, 28, -1);
		}
		// Items partly outside the view are cut at its edges.
		g.setClip(e.viewX, e.viewY, e.viewWidth, e.viewHeight);
		for (int i = 0; i < e.itemCount; i++) {
			int[] item = e.items[i];
			int y = e.viewY + item[Y] - e.scroll;
			// Hidden items have height 0 and are never painted.
			if (item[VISIBLE] != 0 && y < e.viewY + e.viewHeight && y + item[HEIGHT] > e.viewY) {
				e.paintItem(g, i, y);
			}
		}
		Draw.restoreClip(g);
	}

	/** Soft-key icons of the top screen (image 8): 0 confirm at the left, 1 back at the right. */
	public static void paintTop(Graphics g, Effect e) {
		if (e.firstSelectable() != -1 || e.nextCommand != -1) {
			// Image 8 has y offset -24, so the icons stand on the bottom edge.
			Draw.drawSpriteFrame(g, 3, Draw.height - 1, 8, 0);
		}
		if (e.closable || e.backCommand != -1) {
			Draw.drawSpriteFrame(g, Draw.width - 3 - Draw.imageWidth(8), Draw.height - 1, 8, 1);
		}
	}

	// The overlay state (HG screen 10) runs only while an overlay is active, and nothing in the
	// game starts one: these report no overlay and draw nothing.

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

	/** Loads screen id with param: its data, then the items filled from the game's state. */
	public void init(int id, int param) {
		this.param = param;
		itemCount = 0;
		selected = 0;
		scroll = 0;
		layout = 0;
		int[] s = null;
		for (int i = 0; i < SCREENS.length; i++) {
			if (SCREENS[i][0] == id) {
				s = SCREENS[i];
			}
		}
		// id must be one of the ids in SCREENS.
		opaque = s[2] != 0;
		closable = s[3] != 0;
		type = s[4];
		nextCommand = s[5];
		backCommand = s[6];
		if (s[1] != -1) {
			// A title becomes item 0, so the data rows of a titled screen start at item 1.
			addItem(101, s[1]);
		}
		// Rows start after the 7 header values and take 7 each.
		for (int r = 7; r < s.length; r += 7) {
			int[] item = add(s[r], s[r + 1], s[r + 2], s[r + 3]);
			item[NUMBER] = s[r + 5];
			item[RULE] = s[r + 6];
			// Rule 3 items start hidden; rules 1 and 2 are evaluated in enter.
			item[VISIBLE] = s[r + 6] == 3 ? 0 : 1;
			switch (s[r]) {
				case 1:
					texts[itemCount - 1] = new String[] {Draw.getText(s[r + 1])};
					item[FRAME] = s[r + 3];
					break;
				case 204: {
					int slot = s[r + 4];
					int[] values = choices(slot);
					// The sound choice comes from slot 0: a non-zero byte means off.
					int value = slot == 0 ? (HG.loadByte(0) > 0 ? 0 : 1) : HG.loadByte(slot);
					// a value the list does not offer (a locked character) becomes its first one
					if (indexOf(values, values.length, value) < 0 && values.length > 0) {
						value = values[0];
						HG.storeByte(slot, value);
					}
					// The sound choice is marked -1, which change() and paintItem read as slot 0.
					item[SLOT] = slot == 0 ? -1 : slot;
					item[VALUE] = value;
					break;
				}
			}
		}
		switch (id) {
			case 2:
				// the settings as they were, for Cancel (command 4099)
				HG.backupSave();
				break;
			case 3:
				addItem(101, 159);
				for (int k = 0; k < HELP_KEYS.length; k += 2) {
					addText(new String[] {HG.describeEntry(HELP_KEYS[k], HELP_KEYS[k + 1]).trim()}, 20);
				}
				addItem(101, 160);
				for (int m = 0; m < 8; m++) {
					addEntry(105, 9, m, new String[] {Draw.getText(200 + m) + "\n\n" + Draw.getText(208 + m)});
				}
				addItem(101, 161);
				for (int a = 0; a < 12; a++) {
					addEntry(105, 149 + a, 0, new String[] {Draw.getText(31 + a) + "\n\n" + Draw.getText(43 + a)});
				}
				break;
			case 4: {
				addTextId(163, 17);
				// best scores of score attack, one per time limit
				for (int t = 0; t < LevelData.timeLimits.length && t < 10; t++) {
					addText(new String[] {minutes(164, t) + ": " + HG.counters[t]}, 20);
				}
				for (int r = 0; r < STATS.length; r += 3) {
					StringBuffer line = new StringBuffer(Draw.getText(STATS[r])).append(':');
					for (int k = 0; k < Math.abs(STATS[r + 2]); k++) {
						int v = HG.counters[STATS[r + 1] + k];
						line.append(k == 0 ? " " : " / ");
						if (STATS[r + 2] < 0) {
							// Seconds as m:ss, so 65 reads "1:05".
							line.append(v / 60).append(v % 60 < 10 ? ":0" : ":").append(v % 60);
						} else {
							line.append(v);
						}
					}
					addText(new String[] {line.toString()}, 20);
				}
				break;
			}
			case 18: {
				// the three levels of the selected ability; the ones the player owns highlighted
				int slot = HG.selectedSkill;
				// Abilities hold 4 bits a slot, one bit per owned level: slot 2 starts at bit 8.
				int owned = HG.player != null ? HG.player.abilities >> (slot << 2) : 0;
				for (int level = 0; level < 3; level++) {
					// Slot 2 level 1 gives a = 7: image 156 and texts 38 and 50.
					int a = level + slot * 3;
					addEntry((owned >> level & 1) != 0 ? 106 : 105, 149 + a, 0,
							new String[] {Draw.getText(31 + a) + "\n\n" + Draw.getText(43 + a)});
				}
				break;
			}
		}
	}

	/** Loads screen id in place of this one; with reload it is shown at once (HG.openScreen). */
	public void load(int id, int param, boolean reload) {
		init(id, param);
		if (reload) {
			enter(false);
		}
	}

	/** The screen is shown: items follow their rules, the first choosable item is selected. */
	public void enter(boolean resumed) {
		for (int i = 0; i < itemCount; i++) {
			int[] item = items[i];
			if (item[RULE] == 1) {
				item[VISIBLE] = HG.isModeUnlocked(item[PARAM]) ? 1 : 0;
			} else if (item[RULE] == 2) {
				item[VISIBLE] = HG.hasShownTips() ? 1 : 0;
			}
		}
		if (!resumed) {
			scroll = 0;
		}
		// A selection that can still be chosen is kept.
		if (selectedItem() == null && firstSelectable() != -1) {
			selected = firstSelectable();
		}
		// Visibility sets the item heights, so the layout must be done again.
		dirty = true;
	}

	/** The screen is on top again (a screen above was closed, or the tips were reset). */
	public void resume(boolean b) {
		enter(b);
	}

	/** Closes this screen. */
	public void back() {
		HG.popScreen();
	}

	public int[] item(int i) {
		return items[i];
	}

	/** After a game the results become the game menu (screen 19), whose hidden items HG then shows. */
	public void reset() {
		load(19, -1, true);
	}

	/** Shows or hides the items HG names by number i; the selection goes to the first choosable item. */
	public void setItemVisible(int i, boolean v) {
		boolean changed = false;
		for (int k = 0; k < itemCount; k++) {
			if (items[k][NUMBER] == i) {
				items[k][VISIBLE] = v ? 1 : 0;
				changed = true;
			}
		}
		// Any change moves the selection to the first choosable item, even when the selected one
		// is still choosable.
		if (changed && firstSelectable() != -1) {
			selected = firstSelectable();
			dirty = true;
		}
	}

	/**
	 * Keys: up/down select (or scroll where nothing is left to select), left/right change an
	 * option, fire and the left soft key confirm, the right soft key goes back; any key goes on
	 * from a screen with nothing to choose. Held keys repeat after about 350 ms.
	 */
	public boolean onAction(int action, boolean dbl, boolean rep) {
		if (!rep) {
			repeats = 0;
		} else if (++repeats < 5) {
			return true;
		}
		int[] item = selectedItem();
		switch (action) {
			case 2:
			case 5:
				move(action == 2 ? -1 : 1);
				return true;
			case 3:
			case 4:
				if (item != null && item[KIND] == 204) {
					change(item, action == 3 ? -1 : 1);
				}
				return true;
			case 6:
			case 7:
				confirm(item, 1);
				return true;
			case 0:
				if (firstSelectable() == -1) {
					HG.handleCommand(nextCommand, param);
					return true;
				}
				// Returning false leaves the key to HG.
				return false;
			case 8:
				if (backCommand != -1) {
					HG.handleCommand(backCommand, param);
				} else if (closable) {
					back();
				}
				return true;
		}
		return false;
	}

	/**
	 * A tap runs the item under it (the left or right half of an option steps back or on), or goes
	 * on from a screen with nothing to choose. Presses are left to HG, and so are taps on the
	 * soft-key corners; the tap that ends a drag does nothing.
	 */
	public boolean onPointer(int x, int y, boolean tapped) {
		if (!tapped) {
			return false;
		}
		if (dragged) {
			dragged = false;
			return true;
		}
		// The 32-pixel corners at the bottom hold the soft keys.
		if (y > Draw.height - 32 && (x < 32 || x > Draw.width - 32)) {
			return false;
		}
		if (firstSelectable() == -1) {
			HG.handleCommand(nextCommand, param);
			return true;
		}
		for (int i = 0; i < itemCount; i++) {
			int[] item = items[i];
			int top = viewY + item[Y] - scroll;
			// Only the part of an item inside the view reacts.
			if (selectable(item) && x >= viewX && x < viewX + viewWidth && y >= top && y < top + item[HEIGHT]
					&& y >= viewY && y < viewY + viewHeight) {
				selected = i;
				// Command items ignore the side; options step back on the left half.
				confirm(item, x < viewX + viewWidth / 2 ? -1 : 1);
				break;
			}
		}
		return true;
	}

	/** A drag scrolls by the distance from where the touch started (x2, y2) to where it is (x1, y1). */
	public boolean onDrag(int x1, int y1, int x2, int y2) {
		if (!dragged) {
			dragged = true;
			dragScroll = scroll;
		}
		// Moving the finger up 30 pixels puts y1 30 below y2 and scrolls the content 30 pixels up.
		scroll = dragScroll + y2 - y1;
		clampScroll();
		return true;
	}

	/**
	 * Places the panel and the items for the current screen size. Opaque screens fill the space
	 * between the header image and the soft keys; the others are a panel over the game, as high
	 * as their content (layout 1: as high as the screen allows).
	 */
	public void layout(boolean force) {
		if (!force && !dirty) {
			return;
		}
		dirty = false;
		int border = opaque ? 0 : Draw.imageWidth(11);
		// A panel leaves border plus PAD around it: 3 + 4 = 7 pixels with image 11.
		int margin = opaque ? 0 : border + PAD;
		int top = opaque ? Draw.imageHeight(0) : margin;
		// The room lies between the header (or margin) and the soft-key icons plus the margin
		// below. For an opaque screen 320 high: 320 - 24 - 0 - 40 = 256.
		int room = Draw.height - Draw.imageHeight(8) - margin - top;
		boxX = margin;
		boxWidth = Draw.width - 2 * margin;
		viewX = boxX + border + PAD;
		viewWidth = boxWidth - 2 * (border + PAD);
		int lineHeight = Draw.lineHeight(1);
		int y = 0;
		for (int i = 0; i < itemCount; i++) {
			int[] item = items[i];
			// Headings, command items and options take one line plus PAD.
			int height = lineHeight + PAD;
			lines[i] = null;
			switch (item[KIND]) {
				case 1:
					lines[i] = wrap(texts[i], viewWidth);
					height = lines[i].length * lineHeight + PAD;
					break;
				case 105:
				case 106: {
					// An entry's text wraps beside its image, narrower by the image width and PAD.
					int image = item[IMAGE] < 0 ? 0 : Draw.imageWidth(item[IMAGE]) + PAD;
					lines[i] = wrap(texts[i], viewWidth - image);
					height = Math.max(item[IMAGE] < 0 ? 0 : Draw.imageHeight(item[IMAGE]), lines[i].length * lineHeight) + PAD;
					break;
				}
				case 107:
					height = item[TEXT];
					break;
			}
			item[Y] = y;
			// Hidden items keep their Y but take no height.
			item[HEIGHT] = item[VISIBLE] != 0 ? height : 0;
			y += item[HEIGHT];
		}
		contentHeight = y;
		// A panel of 100 pixels of content and border 3 is 100 + 2 * 7 = 114 high, no higher than
		// room.
		boxHeight = opaque || layout == 1 ? room : Math.min(room, contentHeight + 2 * (border + PAD));
		// The box is centred in the room.
		boxY = top + (room - boxHeight) / 2;
		viewY = boxY + border + PAD;
		viewHeight = boxHeight - 2 * (border + PAD);
		clampScroll();
	}

	public void addItem(int kind, int value) {
		addItem(kind, value, -1, -1);
	}

	public void addItem(int kind, int textId, int command, int param) {
		add(kind, textId, command, param);
	}

	public void addText(String[] lines, int anchor) {
		add(1, -1, -1, -1)[FRAME] = anchor;
		texts[itemCount - 1] = lines;
	}

	public void addTextId(int id, int anchor) {
		addText(new String[] {Draw.getText(id)}, anchor);
	}

	public void addEntry(int kind, int image, int frame, String[] lines) {
		int[] item = add(kind, -1, -1, -1);
		item[IMAGE] = image;
		item[FRAME] = frame;
		texts[itemCount - 1] = lines;
	}

	private int[] add(int kind, int textId, int command, int param) {
		if (itemCount == items.length) {
			int[][] grownItems = new int[itemCount * 2][];
			String[][] grownTexts = new String[itemCount * 2][];
			System.arraycopy(items, 0, grownItems, 0, itemCount);
			System.arraycopy(texts, 0, grownTexts, 0, itemCount);
			items = grownItems;
			texts = grownTexts;
			// lines is not copied because layout fills it again; add sets dirty.
			lines = new String[itemCount * 2][];
		}
		// New items are visible with no slot, number or image (-1).
		int[] item = new int[] {kind, textId, command, param, 1, -1, -1, 0, -1, 0, 0, 0, 0};
		texts[itemCount] = null;
		items[itemCount++] = item;
		dirty = true;
		return item;
	}

	private void paintItem(Graphics g, int i, int y) {
		int[] item = items[i];
		int x = viewX;
		int centre = viewX + viewWidth / 2;
		boolean chosen = i == selected && selectable(item);
		// Kind 106, an owned ability, is always highlighted.
		if (chosen || item[KIND] == 106) {
			g.setColor(0x6989AF);
			g.fillRect(viewX, y, viewWidth, item[HEIGHT]);
		}
		int textY = y + PAD / 2;
		switch (item[KIND]) {
			case 101:
				// Anchor 17 is HCENTER | TOP; 20 is LEFT | TOP.
				Draw.drawString(g, centre, textY, Draw.getText(item[TEXT]), 1, 17, 1, 0xFFDE00, 0);
				break;
			case 201:
				Draw.drawString(g, centre, textY, Draw.getText(item[TEXT]), 1, 17, 1, 0xFFFFFF, 0);
				break;
			case 204: {
				String value = label(item[SLOT] < 0 ? 0 : item[SLOT], item[VALUE]);
				Draw.drawString(g, centre, textY, Draw.getText(item[TEXT]) + ": " + (chosen ? "< " + value + " >" : value), 1, 17, 1,
						0xFFFFFF, 0);
				break;
			}
			case 105:
			case 106:
				if (item[IMAGE] >= 0) {
					Draw.loadImage(item[IMAGE]);
					Draw.drawSpriteFrame(g, x, textY, item[IMAGE], item[FRAME], 20);
					x += Draw.imageWidth(item[IMAGE]) + PAD;
				}
				drawLines(g, lines[i], x, textY, 20);
				break;
			case 1:
				// anchors with HCENTER are centred, the others start at the left
				if ((item[FRAME] & Graphics.HCENTER) != 0) {
					// Paragraphs start at y itself, without the PAD / 2 other items get.
					drawLines(g, lines[i], centre, y, 17);
				} else {
					drawLines(g, lines[i], x, y, 20);
				}
				break;
		}
	}

	private static void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
		for (int k = 0; k < lines.length; k++) {
			Draw.drawString(g, x, y + k * Draw.lineHeight(1), lines[k], 1, anchor, 1, 0xFFFFFF, 0);
		}
	}

	private static String[] wrap(String[] texts, int width) {
		String[][] parts = new String[texts.length][];
		int count = 0;
		for (int k = 0; k < texts.length; k++) {
			parts[k] = Draw.wrapText(texts[k], Draw.font(1), width);
			count += parts[k].length;
		}
		String[] all = new String[count];
		count = 0;
		for (int k = 0; k < parts.length; k++) {
			System.arraycopy(parts[k], 0, all, count, parts[k].length);
			count += parts[k].length;
		}
		return all;
	}

	private static boolean selectable(int[] item) {
		return item[VISIBLE] != 0 && (item[KIND] == 201 || item[KIND] == 204);
	}

	private int firstSelectable() {
		for (int i = 0; i < itemCount; i++) {
			if (selectable(items[i])) {
				return i;
			}
		}
		return -1;
	}

	private int[] selectedItem() {
		return selected >= 0 && selected < itemCount && selectable(items[selected]) ? items[selected] : null;
	}

	/** Selects the next choosable item in direction dir, or scrolls a line where there is none. */
	private void move(int dir) {
		layout(false);
		for (int i = selected + dir; i >= 0 && i < itemCount; i += dir) {
			int[] item = items[i];
			if (selectable(item)) {
				selected = i;
				// The scroll moves just enough to show the whole item.
				if (item[Y] < scroll) {
					scroll = item[Y];
				} else if (item[Y] + item[HEIGHT] > scroll + viewHeight) {
					scroll = item[Y] + item[HEIGHT] - viewHeight;
				}
				return;
			}
		}
		// Without a choosable item that way, the view scrolls one line; clampScroll keeps it in
		// range.
		scroll += dir * Draw.lineHeight(1);
		clampScroll();
	}

	/** Runs the selected command item, steps an option by dir, or goes on (nextCommand) without one. */
	private void confirm(int[] item, int dir) {
		if (item == null) {
			HG.handleCommand(nextCommand, param);
		} else if (item[KIND] == 204) {
			change(item, dir);
		} else {
			// A param of -1 takes the screen's param.
			HG.handleCommand(item[COMMAND], item[PARAM] == -1 ? param : item[PARAM]);
		}
	}

	/** Steps an option to its previous or next value and stores it in its settings slot. */
	private void change(int[] item, int dir) {
		int set = item[SLOT] < 0 ? 0 : item[SLOT];
		int[] values = choices(set);
		if (values.length == 0) {
			return;
		}
		// Steps wrap around, and adding the length keeps the sum non-negative. With values {1, 2,
		// 3}, value 3 and dir +1: (2 + 1 + 3) % 3 = 0, so 1.
		int value = values[(indexOf(values, values.length, item[VALUE]) + dir + values.length) % values.length];
		item[VALUE] = value;
		if (set == 0) {
			// the sound choice writes slots 0-2 as the sound prompt does
			HG.handleCommand(value == 1 ? 14 : 15, 0);
		} else {
			HG.storeByte(set, value);
		}
	}

	private void clampScroll() {
		// Content shorter than the view scrolls to 0.
		scroll = Math.max(0, Math.min(scroll, contentHeight - viewHeight));
	}

	/** The values an option of settings slot offers (0: the sound choice, 0 off or 1 on). */
	private static int[] choices(int slot) {
		// Ranges by slot: 7 gives 0-2, 9 and 12 give 1-3, 10 the time-limit indices, 11 gives
		// 1-10, the others 0-1.
		int low = 0;
		int high = 1;
		switch (slot) {
			case 7:
				high = 2;
				break;
			case 9:
			case 12:
				low = 1;
				high = 3;
				break;
			case 10:
				high = LevelData.timeLimits.length - 1;
				break;
			case 11:
				low = 1;
				high = 10;
				break;
			case 13:
			case 14: {
				// the player picks among unlocked characters, the duel opponent among those that duel
				int[] ids = new int[8 + LevelData.characters.length];
				int n = 0;
				if (slot == 14) {
					for (int c = 0; c < 8; c++) {
						if (HG.isCharacterUnlocked(c)) {
							ids[n++] = c;
						}
					}
				} else {
					for (int r = 0; r < LevelData.characters.length; r++) {
						// Column 0 holds the character id and bit 3 of column 1 marks those that
						// duel.
						if ((LevelData.characters[r][1] & 1 << 3) != 0 && indexOf(ids, n, LevelData.characters[r][0]) < 0) {
							ids[n++] = LevelData.characters[r][0];
						}
					}
				}
				int[] values = new int[n];
				System.arraycopy(ids, 0, values, 0, n);
				return values;
			}
		}
		int[] values = new int[high - low + 1];
		for (int i = 0; i < values.length; i++) {
			values[i] = low + i;
		}
		return values;
	}

	/** The shown name of value in settings slot (0: the sound choice). */
	private static String label(int slot, int value) {
		switch (slot) {
			case 0:
				return Draw.getText(value == 1 ? 139 : 138);
			case 8:
				// 0 keeps the slides of a move on one axis
				return Draw.getText(value == 0 ? 139 : 138);
			case 9:
				return Draw.getText(149 + value);
			case 10:
				return minutes(154, value);
			case 13:
			case 14:
				return Draw.getText(15 + value);
			case 7:
				// Slot 7 is shown counting from 1.
				return Integer.toString(value + 1);
		}
		return Integer.toString(value);
	}

	/** Text id with {count} = the minutes of time limit t. */
	private static String minutes(int id, int t) {
		Hashtable values = new Hashtable();
		values.put("count", Integer.toString(LevelData.timeLimits[t]));
		return Draw.format(Draw.getText(id), values);
	}

	/** Index of value among the first n values, -1 if absent. */
	private static int indexOf(int[] values, int n, int value) {
		for (int i = 0; i < n; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
