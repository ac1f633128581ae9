/*
 * Runs a MIDlet puzzle game on a 6 by 6 board of coloured cells. Rows and columns rotate, and any
 * connected area of five or more same-coloured cells is scored, removed and refilled by falling
 * cells, while computer opponents and the player trade projectiles. startApp calls run once; run
 * picks the active screen, feeds queued keys and touches to the handlers, ticks the game and asks
 * the canvas to repaint, and paint schedules the next run through callSerially, so frames
 * alternate between run and paint. Menus and dialogs are Effect objects on a stack in effects, and
 * numeric commands from panels, timers and the loader all pass through handleCommand. Settings and
 * progress go through Draw's record helpers in the byte orders that loadByte and the splash
 * handler read back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game MIDlet whose state lives in static fields. screen picks the screen that takes input and
 * updates: 0 board, 1 panels, 2 paused, 3 slide, 5 loading, 8 splash, 9 message, 10 overlay. -1
 * means the next frame re-derives it. On the board, phase is the mode: 0 cursor, 2 skill menu, 3
 * target choice. On the splash screen it numbers the image.
 * update() runs one tick, and timers move 70 units per tick. All drawing state is held in static
 * fields, and the draw methods only read it, except that drawGoal caches the message layout
 * in goalLayout.
 */
public class HG extends MIDlet implements Runnable {

   /**
    * Set by the constructor so static code can reach the MIDlet: command 4100 calls destroyApp
    * through it, and paint passes it to callSerially to schedule the next frame.
    */
   public static  HG instance = null;


	/**
	 * Start time of the current frame in run, compared with lastFrameTime to decide how long to
	 * sleep before the frame's work begins.
	 */
	private long now = System.currentTimeMillis();
	 /**
	  * Game clock in milliseconds, advanced by a fixed 70 per frame and only while not paused, so
	  * it follows frames rather than wall time. Double presses, taps, cursor repeat limits,
	  * blinking and animation phases all compare against it.
	  */
	 public static int elapsedMillis = 0;
	 /**
	  * Created in startApp from a class found by name. Its size seeds Draw.width and Draw.height,
	  * and every frame ends with a repaint request on it.
	  */
	 private static Canvas canvas = null;
	 /**
	  * Non-null while a loading thread runs. run shows screen 5 until the thread has ended, then
	  * dispatches the thread's command and argument and clears this field.
	  */
	 private static LoaderThread loader;
	
	 /**
	  * Set by the first startApp and cleared by destroyApp. run only schedules further frames
	  * while it is true, and a startApp call while it is set returns at once.
	  */
	 private static boolean running = false;
	 /**
	  * Changed only through setPaused, which also resets the screen. While it is set, run picks
	  * screen 2 and the game clock stops advancing.
	  */
	 private static boolean paused = false;
	 private static int screen;
	 private static int phase;

	 private static Image splashImage;
	 /**
	  * Shared countdown. On the splash screen each image lasts 3000 units; on the board it delays
	  * timerCommand, which runs once the countdown drops to zero or below.
	  */
	 private static int timer = 0;
	
	/**
	 * Command passed to handleCommand when the board timer runs out; scheduleHint sets it, and
	 * resetState clears it to -1.
	 */
	private static int timerCommand;


	 /**
	  * 1 while the slide panel opens, -1 for the single frame in which it closes, 0 when no slide
	  * is active. Any non-zero value makes run choose screen 3.
	  */
	 private static byte slideDir = 0;
	 /**
	  * Command run once the slide has fully opened, or at once when action 0 is pressed while it
	  * opens; set to -1 after it has run so it cannot run twice.
	  */
	 private static int slideCommand = -1;
	 /**
	  * Frames elapsed in the slide, moved by slideDir each frame and compared with slideLimit;
	  * paint scales the rising panel by slidePos / slideLimit.
	  */
	 private static int slidePos = 0;
	 private static int slideLimit = 0;
	 /**
	  * Stack of open panels from index 0 up to topScreen; slots above topScreen are null.
	  * pushScreen grows the array by one slot whenever it is full.
	  */
	 private static Effect[] effects = new Effect[2];
	 /**
	  * Lowest panel that paint draws. It is found by walking down from topScreen past panels that
	  * are not opaque, so everything under an opaque panel is skipped when drawing.
	  */
	 private static byte firstDrawnScreen = -1;
	 /**
	  * Index of the top panel, or -1 when none is open. The top panel receives all input on screen
	  * 1.
	  */
	 private static byte topScreen = -1;

	 /**
	  * layoutBoard returns at once while this is false, so the board keeps its previous layout
	  * until it is set elsewhere.
	  */
	 public static boolean inputEnabled = false;
	 /**
	  * Digits typed on the pause screen, four bits per digit with the newest in the low bits;
	  * cleared each time the game pauses.
	  */
	 private static long cheatCode = 0L;

	 /**
	  * End time of the previous frame; run sleeps so that consecutive frames start at least 70 ms
	  * apart.
	  */
	 private long lastFrameTime = System.currentTimeMillis();
	
	 /**
	  * Wrapped lines of the message shown on screen 9; sizeChanged rebuilds them from messageId
	  * for the new width.
	  */
	 private static String[] messages = null;
	 /**
	  * Text id of the shown message, or -1 for none. Any other value makes run pick screen 9
	  * before every other screen.
	  */
	 private static int messageId = -1;

	/**
	 * When set, a key or tap on the message screen quits the app through command 4100.
	 */
	private static boolean messageExits = false;
	/**
	 * When set, a key or tap on the message screen clears the message, so run picks another screen
	 * on the next frame.
	 */
	private static boolean messageClose = false;
	
	/**
	 * Settings bytes, loaded lazily by loadByte from record 0 and written back by saveRecords;
	 * once loaded the array has at least 15 entries.
	 */
	private static byte[] settings = null;
	/**
	 * Copy taken by backupSave and consumed by command 4099; null when no copy is pending.
	 */
	private static byte[] settingsBackup = null;

	/**
	 * Pairs of key code and text id. A key's slot is its pair index, which is also its bit in
	 * heldKeys, pressedKeys and releasedKeys and in each binding's mask. Codes 48 to 57, 42 and 35
	 * are the digit, star and pound key codes that Canvas defines.
	 */
	private static int[] keySlots = new int[]{-6, 185, -7, 186, -1, 172, -3, 170, -4, 171, -2, 169, -5, 168, 48, 173, 49, 174, 50, 175, 51,
			176, 52, 177, 53, 178, 54, 179, 55, 180, 56, 181, 57, 182, 42, 184, 35, 183};
	/**
	 * Each row is action, flags, time of last press, then key codes; compactEntries replaces the
	 * codes with a slot mask at index 3. Flag 1 fires on press, flag 2 fires again every frame
	 * while held and flag 4 enables double-press detection. A row's position is its bit in
	 * activeKeys and previousKeys. Row 0 is bound to fourteen codes, including every digit, star
	 * and pound key.
	 */
	private static int[][] keyBindings = new int[][]{{0, 1, 0, -5, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35}, {1, 1, 0, 48},
			{2, 3, 0, -1, 50}, {3, 3, 0, -3, 52}, {4, 3, 0, -4, 54}, {5, 3, 0, -2, 56}, {6, 5, 0, -5, 53},
			{7, 1, 0, -6}, {8, 1, 0, -7}, {9, 1, 0, 55}, {10, 1, 0, 42}, {11, 1, 0, 57}, {12, 1, 0, 35},
			{13, 1, 0, 48}, {14, 1, 0, 49}, {15, 1, 0, 50}, {16, 1, 0, 51}, {17, 1, 0, 52}, {18, 1, 0, 53},
			{19, 1, 0, 54}, {20, 1, 0, 55}, {21, 1, 0, 56}, {22, 1, 0, 57}, {23, 1, 0, 42}, {24, 1, 0, 35}};
	/**
	 * Rows of text ids; describeEntry appends the row chosen by its commands argument after the
	 * key names.
	 */
	private static int[][] commandTable = new int[][]{{137}, {143}, {140}, {141}, {142}, {262}, {189, 144}, {135, 136}, {145}, {131}, {132}, {133},
			{130}};
	public static String[] modeNames = new String[]{"MAIN", "POINTER"};
	public static int[] modeFlags = new int[]{1, 1};
	/**
	 * Bit per key slot for keys currently held. processInput merges pressedKeys into it and
	 * removes slots as their releases are applied.
	 */
	private static int heldKeys = 0;
	/**
	 * Slots pressed since the last frame, queued by queueKey and merged into heldKeys at the next
	 * processInput.
	 */
	private static int pressedKeys = 0;
	/**
	 * Slots released since the last frame; a release is held back while the same slot is still in
	 * pressedKeys, so a quick tap is seen for one frame.
	 */
	private static int releasedKeys = 0;
	/**
	 * Bit per keyBindings row that is active this frame; previousKeys keeps last frame's value so
	 * a new press can be told apart from a held key.
	 */
	private static int activeKeys = 0;
	private static int previousKeys = 0;
	/**
	 * Touch state written by setTouch: 0 none, 1 released, 2 pressed, 3 dragging. processInput
	 * consumes it and resets it to 0 once a handler accepts it.
	 */
	private static int touchState = 0;
	private static int touchX = 0;
	private static int touchY = 0;
	/**
	 * Touch state left from an earlier frame that no handler accepted; a release after state 2
	 * counts as a tap, and a release after state 3 ends a drag.
	 */
	private static int lastTouchState = 0;
	/**
	 * Point where the touch or the current drag segment began. processInput moves it to the latest
	 * point whenever a drag step goes unhandled, so onDrag sees only the movement since the last
	 * frame.
	 */
	private static int touchStartX = 0;
	private static int touchStartY = 0;
	/**
	 * elapsedMillis of the previous tap; a tap less than 500 later counts as a double tap.
	 */
	private static int lastTapTime = 0;
	/**
	 * True when the screen is at least as tall as it is wide; set by layoutBoard and read through
	 * isPortrait and isLandscape.
	 */
	private static boolean portrait;
	/**
	 * Pixel position of the board's top left cell, set by layoutBoard; cells, popups and taps are
	 * all measured from it.
	 */
	private static int originX;
	private static int originY;
	/**
	 * Board size in pixels, six times the cell image's width and height.
	 */
	public static int boardWidth;
	public static int boardHeight;
	/**
	 * Board centre in pixels, used as the centre of projectile arcs in updateSprites.
	 */
	public static int viewX;
	public static int viewY;
	/**
	 * Top left of the skill panel: four 58-pixel slots, 232 pixels in all, placed along the bottom
	 * in portrait and down the right edge otherwise.
	 */
	private static int skillPanelX;
	private static int skillPanelY;
	/**
	 * Result panel built while play continues; update pushes it once every popup has finished
	 * while gameState is 5.
	 */
	private static Effect queuedMenu;
	/**
	 * Optional preset of 36 colours indexed col + row * 6. fillMissingCells uses it for the next
	 * full fill and then drops it.
	 */
	private static byte[] boardTiles;
	/**
	 * board[row][col] holds a cell array or null for an empty place. Index 0 is the colour, 1 the
	 * state (0 idle, 1 appearing, 2 in the moving line, 3 falling, 4 clearing), 2 flags (2 in a
	 * group, 8 visited), 5 the animation step or fall offset, 6 the fall speed and 8 a timer.
	 */
	private static short[][][] board;
	/**
	 * Board substate: 0 cursor, 1 filling and intro, 2 clearing and cascading, 3 moving a line
	 * with keys, 4 dragging a line, 5 waiting to show the results.
	 */
	private static byte gameState;
	private static byte cursorCol;
	private static byte cursorRow;
	/**
	 * Game mode set by setMode; it picks what is drawn, the timer rules, the result screen and
	 * which counters are updated.
	 */
	private static byte gameMode;
	/**
	 * True only in modes 1 and 7 after setMode. It turns on goal progress in applyResults, stops
	 * cell timers from running out and suppresses explosion sprites.
	 */
	private static boolean goalRules;
	/**
	 * 0 to 3, from the level row or setting 9; it indexes the statistics counters and scales
	 * computer speed and income.
	 */
	private static byte difficulty;
	/**
	 * Milliseconds left in modes 0, 2 and 7, counted up in mode 5, and used as a one-second
	 * accumulator in mode 8.
	 */
	private static int modeTimer;
	/**
	 * Background image id from setting 7 (18, 27 or 36), or 45 in mode 1; it also picks the
	 * resource flag and the sky and floor colours.
	 */
	private static byte backgroundId;
	/**
	 * The local player, which createPlayer always stores in players[0] as well.
	 */
	public static Player player;
	/**
	 * Four seats: index 0 is the player, opponents sit at 1 to 3, and empty seats are null.
	 */
	public static Player[] players;
	/**
	 * Table of projectile arrays, created for each game; updateSprites removes an interceptor from
	 * it when the interceptor hits.
	 */
	public static Hashtable projectiles;
	/**
	 * Active sprites sorted by their priority at index 4, highest first, so drawSprites can walk
	 * them from the back in rising priority.
	 */
	private static short[][] sprites;
	private static int spriteCount;
	/**
	 * Popup data arrays in creation order, with the wrapped text of each at the same index in
	 * popupLines.
	 */
	private static short[][] popups;
	private static String[][] popupLines;
	private static int popupCount;
	/**
	 * Number of groups cleared by cascades since the last player clear; it scales chain scores and
	 * chooses the chain popup text.
	 */
	private static byte chain;
	/**
	 * Up to seven groups from the last collectGroups(true), packed from index 0. Each holds
	 * colour, size, line flags (1 vertical, 16 horizontal), seed column and row at 3 and 4, and
	 * bounds at 6 to 9. Seven slots suffice because 36 cells hold at most seven groups of five.
	 */
	private static int[][] groupList = new int[7][];
	/**
	 * Direction of the line being moved: 0 up, 1 right, 2 down, 3 left, matching dirX and dirY; -1
	 * when no line moves.
	 */
	private static int pendingDir;
	/**
	 * Bit per direction that the next key move may take; 15 allows all four.
	 */
	private static byte allowedDirs;
	/**
	 * Ticks since the last key-driven shift; the line shifts when it reaches 2, and drawing
	 * offsets the line by half a cell per step in between.
	 */
	private static byte moveStep;
	/**
	 * Pixel offset of the line being dragged, wrapped into the board width or height after the
	 * first drag step.
	 */
	private static short dragX;
	private static short dragY;
	private static int lastMoveTime;
	/**
	 * True when the moving direction was pressed again, so update keeps shifting the line every
	 * second tick and shiftBoard keeps the line marked.
	 */
	private static boolean keepPending;
	/**
	 * Direction bits that moves may not use; toggleBlockedDirs switches it between 5 and 10, and
	 * updatePlayers clears it when the player's bonus ends.
	 */
	private static byte blockedDirs;
	/**
	 * Top left cell of the 2 by 2 bonus block, placed by placeBonusBlock.
	 */
	private static byte bonusBlockCol;
	private static byte bonusBlockRow;
	/**
	 * Time left on the bonus block; shiftBoard only rewards a matching block while it is positive,
	 * and update lowers it by 70 per tick.
	 */
	private static short bonusBlockTimer;
	/**
	 * Countdown to the next randomly timed cell in cursor state, reset to 60000 each time a cell
	 * gets a timer.
	 */
	private static int timedCellTimer;
	/**
	 * Skill slot 0 to 3 chosen in the skill menu; slots 2 and 3 need a target, slots 0 and 1 act
	 * at once.
	 */
	public static byte selectedSkill;
	/**
	 * Opponent seat the target marker points at; nextTarget and the step back never choose seat 0.
	 */
	private static byte targetIndex;
	/**
	 * Seat the marker is sliding from; setPhase(3) starts it at seat 0 and run moves it onto the
	 * target when the slide ends.
	 */
	private static byte shownTarget;
	/**
	 * Ticks left in the marker slide, 4 down to 0; target changes wait until it reaches 0.
	 */
	private static int targetTimer;
	/**
	 * Level row being played, or -1 in free play.
	 */
	public static byte playedLevel = 0;
	/**
	 * Next level row to play; advanced when a level is won and saved with the progress record.
	 */
	public static byte selectedLevel = 0;
	/**
	 * Bit sets of unlocked modes, characters and abilities, saved in the progress record and
	 * extended when a level is won.
	 */
	private static byte unlockedModes = 1;
	private static byte unlockedCharacters = 1;
	private static short unlockedAbilities = 0;
	/**
	 * Bit set of tips already shown; saved with progress, and command 5 clears it so every tip
	 * shows again.
	 */
	private static int shownTips = 0;
	/**
	 * Saved statistics: best scores and times and per-difficulty play and win counts, indexed by
	 * mode and difficulty in buildResultScreen and applyResults.
	 */
	public static int[] counters = new int[60];
	/**
	 * Text of the current goal, rebuilt by updateGoalText and drawn by drawGoal.
	 */
	private static String goalText;
	/**
	 * Current goal rule from startGoal, or -1 for none; it selects the test applied in
	 * applyResults.
	 */
	private static int goalRule;
	/**
	 * Rule argument: a count, a colour index or a colour mask depending on goalRule.
	 */
	private static int goalParam;
	/**
	 * Rule counter: counted down by most rules, or a target compared with a single clear by
	 * others.
	 */
	private static int goalProgress;
	private static boolean goalMet;
	/**
	 * Goal ratings for mode 1, played in order by nextGoal; its length is the number of goals.
	 */
	private static byte[] goals;
	/**
	 * Index of the current goal in goals, -1 before the first one starts.
	 */
	private static int goalIndex;
	/**
	 * Moves left and allowed in mode 1; each player clear uses one.
	 */
	private static int movesLeft;
	private static int movesTotal;
	/**
	 * Cached layout of goalText; drawGoal rebuilds it whenever it has been set to null.
	 */
	private static int[] goalLayout;

	/**
	 * Returns one settings byte, loading them on the first call. The record holds a length byte
	 * then that many bytes, and the array is at least 15 long, so a record of length 10 gives 15
	 * entries with the last five zero. Any read failure falls back to Effect.defaultSettings.
	 */
	public static byte loadByte(int index) {
		if(settings == null) {
			if(Draw.hasRecord(0)) {
				try {
					DataInputStream stream;
					byte length = (stream = Draw.openInput(0)).readByte();
					settings = new byte[length < 15 ? 15 : length];
					stream.read(settings, 0, length);
				} catch (Throwable e) {
					settings = null;
				} 
			} 
			
			// Reached when there is no record or reading it failed.
			if(settings == null) {
				settings = Effect.defaultSettings();
			} 
		} 

		return settings[index];
	} 

	/**
	 * Changes a setting in memory only; saveRecords writes it out. The load call first makes sure
	 * the write lands in the loaded array.
	 */
	public static void storeByte(int index, int value) {
		if(settings == null) {
			loadByte(index);
		} 

		settings[index] = (byte)value;
	} 

	/**
	 * Writes the format loadByte reads: a length byte of 15 followed by the first 15 settings
	 * bytes. Failures are ignored.
	 */
	private static void saveRecords() {
		try {
			DataOutputStream stream;
			(stream = Draw.openOutput(0)).write(15);
			stream.write(settings, 0, 15);
			Draw.closeOutput();
		} catch (Throwable e) {
			;
		} 

	} 

	public static void backupSave() {
		if(settingsBackup == null) {
			// Snapshot restored by command 4099 to undo unsaved setting changes; settings must
			// already be loaded.
			settingsBackup = new byte[15];
		} 

		System.arraycopy(settings, 0, settingsBackup, 0, settings.length);
	} 

	/**
	 * Only records the instance; all setup happens in startApp.
	 */
	public HG() {
		instance = this;
	}

	/**
	 * Runs setup once. A later call while running is set returns at once, so after pauseApp the
	 * game stays on the pause screen until input or a finished load unpauses it.
	 */
	protected final void startApp() {
		if(!running) {
			running = true;
			inputEnabled = false;
			elapsedMillis = 0;
			canvas = null;
			loader = null;
			paused = false;
			screen = -1;
			phase = -1;
			splashImage = null;
			timer = 0;
			timerCommand = -1;
			slideDir = 0;
			slideCommand = -1;
			slidePos = 0;
			slideLimit = 0;
			effects = new Effect[2];
			firstDrawnScreen = -1;
			topScreen = -1;
			cheatCode = 0L;
			// the key table is compacted once, before the first processInput
			compactEntries();
			try {
				// The canvas class is found by name; if it cannot be created, the app is
				// destroyed.
				canvas = (Canvas) Class.forName("f").newInstance();
				Display.getDisplay(this).setCurrent(canvas);
				Draw.width = canvas.getWidth();
				Draw.height = canvas.getHeight();
			} catch (Exception e) {
				destroyApp(true);
			}
			// Step 0 shows the first splash image and starts the loader thread.
			startLoading(0, 0, -1);
			// The first frame runs on this thread; later frames come from the callSerially call at
			// the end of paint.
			run();
		} 
	}

	/**
	 * Clearing running stops run from scheduling further frames.
	 */
	protected final void destroyApp(boolean paramBoolean) {
		running = false;
		notifyDestroyed();
	}

	public final void pauseApp() {
		setPaused(true);
	}

	/**
	 * Acts only on a change. Pausing sets screen to -1 so the next frame selects the pause screen,
	 * and drops any digits typed toward a code.
	 */
	private static void setPaused(boolean pause) {
		if(paused != pause) {
			paused = pause;
			if(pause) {
				screen = -1;
				Draw.onPause();
				cheatCode = 0L;
			} else {
				Draw.onResume();
			}

		}
	}

	/**
	 * Switches the board phase and closes every open panel, since effects is cleared and topScreen
	 * reset. Phase 0 lays out the board again. Phase 3 keeps the target valid: a defeated target
	 * is skipped at once, and the marker then slides from seat 0 over four ticks.
	 */
	public static void setPhase(int screenID) {
		phase = screenID;
		switch(screenID) {
		case 0:
			layoutBoard();
			break;
		case 3:
			// A finished target is skipped before its turn starts.
			if(players[targetIndex].isDefeated()) {
				// Zeroing the timer lets nextTarget move on straight away instead of waiting for
				// the slide to end.
				targetTimer = 0;
				nextTarget();
			} 

			targetTimer = 4;
			shownTarget = 0;
		}

		// Empty loop body: the update clause nulls each slot from the top down.
		for(int index = effects.length; --index >= 0; effects[index] = null) {
			;
		}

		firstDrawnScreen = -1;
		topScreen = -1;
		screen = -1;
	}

	/**
	 * Reuses the top panel when one is open by loading the new id into it, so the stack does not
	 * grow; with no panel open a new one is pushed.
	 */
	private static void openScreen(int screenId, int param) {
		if(topScreen != -1) {
			effects[topScreen].load(screenId, param, true);
			clearInput();
		} else {
			pushScreen(new Effect(screenId));
		}
	}

	/**
	 * Pushes a panel, grows the stack by one slot when full and recomputes the lowest panel to
	 * draw. clearInput treats keys held when the panel opens as released, and screen -1 makes the
	 * next frame pick screen 1.
	 */
	private static void pushScreen(Effect effect) {
		if(topScreen + 1 == effects.length) {
			Effect[] grown = new Effect[effects.length + 1];
			System.arraycopy(effects, 0, grown, 0, effects.length);
			effects = grown;
		}

		effects[++topScreen] = effect;
		firstDrawnScreen = topScreen;
		while(!effects[firstDrawnScreen].opaque && firstDrawnScreen > 0) {
			--firstDrawnScreen;
		}

		effect.enter(false);
		clearInput();
		screen = -1;
	}

	public final static boolean hasScreen() {
		if(topScreen > -1) {
			return true;
		} else {
			return false;
		}
	}

	public final static Effect currentScreen() {
		if(topScreen > -1) {
			return effects[topScreen];
		}
		return null;
	}

	/**
	 * Removes the top panel if any, recomputes the lowest drawn panel and resumes the new top.
	 * With nothing open it still resets input and the screen.
	 */
	public final static void popScreen() {
		if(topScreen > -1) {
			effects[topScreen] = null;
			--topScreen;
		} 

		firstDrawnScreen = topScreen;

		while(firstDrawnScreen > 0 && !effects[firstDrawnScreen].opaque) {
			--firstDrawnScreen;
		} 

		if(topScreen > -1) {
			effects[topScreen].resume(true);
		} 

		clearInput();
		screen = -1;
	} 

	/**
	 * Starts a loader thread for the given step. Step 0 also loads the first splash image, sets
	 * its 3000 countdown and sets phase to 0, which then numbers splash images; if the image is
	 * missing, splashImage stays null and no splash is shown.
	 */
	private static void startLoading(int step, int param, int next) {
                // if screen is splash
		if(step == 0) {
			try {
				splashImage = Image.createImage("/s0.png"); // Load splash image
				timer = 3000;
				phase = 0;
			} catch (Exception e) {
			} 
		} 

		Draw.prepareLoading();
		(loader = new LoaderThread( step, param, next)).start();
		screen = -1;
	}

	/**
	 * Called with a percentage; paint scales the loading bar by it. The yield lets the display
	 * thread repaint during long loads.
	 */
	public static void setLoadProgress(int progress) {
		if(loader != null) {
			loader.progress = progress;
			Thread.yield();
		}
	}

	/**
	 * Dispatches a numeric command. Group 0 holds game commands, 4096 app commands such as 6145
	 * (4096 + 2049), and the other groups load, set the phase, open or push panels or run an
	 * Effect action. -1 does nothing, and any exception inside is dropped.
	 */
	public static void handleCommand(int commandType, int param) {
		if(commandType != -1) {
			// the high bits select the command group, the low 12 bits are its argument
			int group = commandType & 0xF000;
			// Worked example: 8194 splits into group 8192 and argument 2, which runs
			// startLoading(2, param, -1); 12291 runs setPhase(3).
			int argument = commandType & 4095;
			try
                        {
				switch(group) {
					case 4096:
						switch(commandType) {
							// Commands 4103 and 4104 are accepted and ignored.
							case 4103:
								return;
							case 4104:
								return;
							case 4099:
								// Reverts the settings to the snapshot taken by backupSave;
								// settingsBackup must be set first or this throws and the command
								// is dropped.
								System.arraycopy(settingsBackup, 0, settings, 0, settingsBackup.length);
								settingsBackup = null;
								Draw.applySettings();
								Draw.refresh();
								currentScreen().back();
								return;
							case 4100:
								instance.destroyApp(false);
								return;
							// Backs out of the top panel; with none open the switch breaks and the
							// command ends.
							case 4101:
								if(topScreen != -1) {
									effects[topScreen].back();
									return;
								}
								break;
							// Saves a settings panel: each item of kind 204 whose index 5 names a
							// setting stores its value from index 7. The new settings are then
							// applied, written to record 0 and the panel is closed.
							case 4098:
								Effect menu = currentScreen();
								int index = menu.itemCount;

								while(--index >= 0) {
									int[] item;
									if((item = menu.item(index))[0] == 204 && item[5] != -1) {
										storeByte(item[5], item[7]);
									} 
								} 

								Draw.applySettings();
								Draw.refresh();
								saveRecords();
								menu.back();
								return;
							// Runs when the splash images are done. It reads the progress record
							// in the order saveProgress writes it, then pushes panel 20. Read
							// errors are ignored, and fields read before a failure keep their new
							// values.
							case 6145:
								splashImage = null;
								DataInputStream stream = null;

								try {
									if(Draw.hasRecord(1)) {
										selectedLevel = (stream = Draw.openInput(1)).readByte();
										unlockedModes = stream.readByte();
										unlockedCharacters = stream.readByte();
										unlockedAbilities = stream.readShort();
										shownTips = stream.readInt();

										for(int i = 0; i < counters.length; ++i) {
											counters[i] = stream.readInt();
										}
									}
									try {
										stream.close();
									} catch (Throwable e) {
										;
									}
								} catch (Throwable e) {
                                                                try {
										stream.close();
									} catch (Throwable e2) {
										;
									}
								} 
								pushScreen(new Effect( 20));
								break;
						}

						return;
					case 8192:
						startLoading(argument, param, -1);
						return;
					case 12288:
						setPhase(argument);
						return;
					case 16384:
						openScreen(argument, param);
						return;
					// Builds a panel from the argument and pushes it; 20498 from openSlide arrives
					// here as argument 18.
					case 20480:
						Effect target;
						(target = new Effect()).init(argument, param);
						pushScreen(target);
						return;
					case 24576:
						Effect.runAction(argument);
						return;
					default:
						// Every game command first closes a top panel of type 3.
						if(hasScreen() && currentScreen().type == 3) {
							popScreen();
						}

						switch(commandType) {
							case 0:
							case 1:
							case 6:
							case 13:
							default:
								return;
							// Starts loading step 2 with param and passes 12288 as the next
							// command, which handleCommand turns into setPhase(0).
							case 2:
								startLoading( 2, param, 12288);
								return;
							// Picks a level, then leaves the switch to start it below.
							case 3:
								selectedLevel = (byte)param;
								break;
							// With a level already reached, panel 10 is shown instead of starting;
							// otherwise level 0 is started.
							case 4:
								if(selectedLevel != 0) {
									pushScreen(new Effect( 10));
									return;
								}

								param = 0;
								selectedLevel = (byte)param;
								break;
							// Clears the shown-tips set and saves, so every tip appears again.
							case 5:
								shownTips = 0;
								saveProgress();
								currentScreen().resume(true);
								return;
							// Starts selectedLevel; result panels use 7 as their next command
							// after a won level.
							case 7:
								break;
							// Commands 8 and 9 pop the top panel and open panel 41 or 0 in its
							// place, reusing the panel below when there is one.
							case 8:
								popScreen();
								openScreen(41, -1);
								return;
							case 9:
								popScreen();
								openScreen(0, -1);
								return;
							// Closes two panels and shows the loss results at once, without the
							// popup wait.
							case 10:
								popScreen();
								popScreen();
								buildResultScreen(false, true);
								return;
							// Commands 11 and 12 reset the current panel, hide item 0 and show
							// item 8; 12 also shows one item chosen by gameMode.
							case 11:
								(target = currentScreen()).reset();
								target.setItemVisible(0, false);
								target.setItemVisible(8, true);
								return;
							case 12:
								(target = currentScreen()).reset();
								target.setItemVisible(0, false);
								target.setItemVisible(8, true);
								byte option;
								// Modes 7 and 8 share option 2, so mode 7 shows item 13; other
								// modes show item 11 + mode.
								switch(gameMode) {
									case 7:
									case 8:
										option = 2;
										break;
									default:
										option = gameMode;
								}

								target.setItemVisible(11 + option, true);
								return;
							// Commands 14 and 15 set settings 0 to 2 to fixed patterns in memory;
							// 14 changes them only when setting 0 is positive.
							case 14:
								if(loadByte(0) > 0) {
									storeByte(0, 0);
									storeByte(1, 1);
									storeByte(2, 0);
								} 

								currentScreen().setItemVisible(0, false);
								Draw.playCue(0);
								return;
							case 15:
								storeByte(0, 1);
								storeByte(1, 0);
								storeByte(2, 0);
								currentScreen().setItemVisible(0, false);
								return;
						}

						// For level kinds 2 to 4 with unlockedCharacters not 1, screen 17 is
						// shown with 6 instead of loading.
						switch(LevelData.levels[selectedLevel][0]) {
							case 0:
							case 1:
							default:
								break;
							case 2:
							case 3:
							case 4:
								if(unlockedCharacters != 1) {
									openScreen(17, 6);
									return;
								}
						}

						// Loads the selected level; param 6 is the mode that loadStage treats as
						// level play, taking the real mode from LevelData.levels[selectedLevel].
						startLoading( 2, 6, 12288);
				}

				return;
			} 
			catch (Throwable e) 
                        {
				return;
			}
		} 
	}

    /**
     * Handles one binding action for the current screen and returns true when it was used, which
     * makes processInput clear input and check no further bindings this frame. Action 1 pauses on
     * the board and on panels and resumes from the pause screen. Every call asks for a repaint
     * first.
     */
    private static boolean onAction(int action, boolean doublePress, boolean repeated) {
        boolean handled = false;
        canvas.repaint();
        try {
            switch (screen) {
                case 0:
                    {
                        if (action == 1) {
                            setPaused(true);
                            handled = true;
                            break;
                        }
                        boolean done = false;
                        phaseSwitch: switch (phase) {
                            case 0:
                                {
                                    boolean moved = false;
                                    switch (gameState) {
                                        case 0:
                                        case 3:
                                            // Direction actions map to moveCursor directions: 2 up
                                            // (0), 3 left (3), 4 right (1), 5 down (2).
                                            switch (action) {
                                                case 2:
                                                    moveCursor(0);
                                                    break;
                                                case 3:
                                                    moveCursor(3);
                                                    break;
                                                case 4:
                                                    moveCursor(1);
                                                    break;
                                                case 5:
                                                    moveCursor(2);
                                                    break;
                                                case 6:
                                                    // A double-pressed fire key activates the cursor cell unless
                                                    // busy. A plain press toggles gameState between 0
                                                    // and 3. Entering 3 shows tip 8 and sets allowedDirs
                                                    // to 15; leaving 3 is refused while busy.
                                                    if (doublePress) {
                                                        if (!isBusy()) {
                                                            activateCell();
                                                            moved = true;
                                                        }
                                                        break;
                                                    }
                                                    switch (gameState) {
                                                        case 0:
                                                            showTip(8);
                                                            gameState = 3;
                                                            allowedDirs = 15;
                                                            moved = true;
                                                            break;
                                                        case 3:
                                                            if (!isBusy()) {
                                                                gameState = 0;
                                                                moved = true;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // A move or toggle counts as handled; the skill actions below
                                    // may set it too.
                                    done = moved;
                                    switch (action) {
                                        // Opens the skill menu only with energy left and the
                                        // player still in play; the action counts as handled
                                        // either way.
                                        case 7:
                                            if (player.energy != 0 && !player.isDefeated()) {
                                                setPhase(2);
                                                showTip(12);
                                            }
                                            done = true;
                                            break;
                                        // Actions 9 and 10 fire skills 0 and 1 at once without a
                                        // target; 11 and 12 need the skill ready and move to
                                        // target choice.
                                        case 9:
                                            player.useSkill(0, -1);
                                            done = true;
                                            break;
                                        case 10:
                                            player.useSkill(1, -1);
                                            done = true;
                                            break;
                                        case 11:
                                            if (player.canUseSkill(2)) {
                                                selectedSkill = 2;
                                                setPhase(3);
                                                done = true;
                                            }
                                            break;
                                        case 12:
                                            if (player.canUseSkill(3)) {
                                                selectedSkill = 3;
                                                setPhase(3);
                                                done = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 2:
                                switch (action) {
                                    // Key roles depend on isPortrait(). Unrotated: 2 and 5 step
                                    // back and forward, 3 leaves, 4 pushes panel 18. Rotated: 3
                                    // and 4 step, 2 leaves, 5 opens the slide.
                                    case 2:
                                        if (isPortrait()) {
                                            setPhase(0);
                                        } else {
                                            previousSlot();
                                        }
                                        done = true;
                                        break;
                                    case 3:
                                        if (isPortrait()) {
                                            previousSlot();
                                        } else {
                                            setPhase(0);
                                        }
                                        done = true;
                                        break;
                                    case 4:
                                        if (isPortrait()) {
                                            nextSlot();
                                        } else {
                                            pushScreen(new Effect(18));
                                        }
                                        done = true;
                                        break;
                                    case 5:
                                        if (isPortrait()) {
                                            openSlide();
                                        } else {
                                            nextSlot();
                                        }
                                        done = true;
                                        break;
                                    // Fires the selected skill: 0 and 1 act at once and return to
                                    // phase 0, 2 and 3 go to target choice. An unusable skill
                                    // shows phase 1, where its slot blinks, and scheduleHint
                                    // returns to phase 2 after 300 units.
                                    case 6:
                                        if (player.canUseSkill(selectedSkill)) {
                                            switch (selectedSkill) {
                                                case 0:
                                                case 1:
                                                    player.useSkill(selectedSkill, -1);
                                                    setPhase(0);
                                                    break;
                                                case 2:
                                                case 3:
                                                    setPhase(3);
                                                    showTip(13);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            setPhase(1);
                                            scheduleHint();
                                        }
                                        done = true;
                                        break;
                                    // Both soft actions close the menu.
                                    case 7:
                                    case 8:
                                        setPhase(0);
                                        done = true;
                                        break;
                                    case 9:
                                        player.useSkill(0, -1);
                                        done = true;
                                        break;
                                    case 10:
                                        player.useSkill(1, -1);
                                        done = true;
                                        break;
                                    case 11:
                                        if (player.canUseSkill(2)) {
                                            selectedSkill = 2;
                                            setPhase(3);
                                            done = true;
                                        }
                                        break;
                                    case 12:
                                        if (player.canUseSkill(3)) {
                                            selectedSkill = 3;
                                            setPhase(3);
                                            done = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // In target choice, 3 and 4 step the marker, 6 fires at the target and
                            // 7 and 8 cancel; the labelled breaks skip the setPhase(0) below.
                            case 3:
                                switch (action) {
                                    case 3:
                                        if (targetTimer == 0) {
                                            targetTimer = 4;
                                            // step back to the previous unit that is present and idle
                                            do {
                                                if (--targetIndex < 1) {
                                                    targetIndex = 3;
                                                }
                                            } while (players[targetIndex] == null || players[targetIndex].isDefeated());
                                        }
                                        done = true;
                                        break phaseSwitch;
                                    case 4:
                                        nextTarget();
                                        done = true;
                                        break phaseSwitch;
                                    case 6:
                                        player.useSkill(selectedSkill, targetIndex);
                                        break;
                                    case 7:
                                    case 8:
                                        break;
                                    default:
                                        break phaseSwitch;
                                }
                                setPhase(0);
                                done = true;
                                break;
                            default:
                                break;
                        }
                        // An action 8 that nothing else used opens panel 19.
                        if (!done) {
                            switch (action) {
                                case 8:
                                    openScreen(19, -1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        handled = done;
                        break;
                    }
                // Panels receive every action except the pause action.
                case 1:
                    if (action == 1) {
                        setPaused(true);
                        handled = true;
                        break;
                    }
                    handled = effects[topScreen].onAction(action, doublePress, repeated);
                    break;
                case 2:
                    if (action == 1) {
                        setPaused(false);
                        handled = true;
                        break;
                    }
                    // digit keys typed while paused form cheat codes
                    if (action >= 13 && action <= 22) {
                        // Actions 13 to 22 are the rows bound to key codes 48 to 57, so action -
                        // 13 is the digit, placed in the low four bits. The whole value is
                        // compared and cheatCode only clears on pause, so a code matches only if
                        // the digits typed before it since pausing were zeros or have been shifted
                        // out.
                        long code = (cheatCode <<= 4) | action - 13;
                        cheatCode = code;
                        if (code == 2457085495L) {
                            unlockedModes = 127;
                            unlockedCharacters = -1;
                            unlockedAbilities = 30583;
                        }
                        if (code == 32253297747L) {
                            int index = 10;
                            while (--index >= 0) {
                                int col = Draw.randomInt(6);
                                int row = Draw.randomInt(6);
                                short[] cell;
                                if ((cell = board[row][col]) != null) {
                                    startCellTimer(cell);
                                }
                            }
                        }
                        if (code == 427318L) {
                            int index = 4;
                            while (--index >= 1) {
                                if (players[index] != null) {
                                    players[index].damage(666, 0);
                                }
                            }
                        }
                        if (code == 70408025L) {
                            player.power = player.maxPower;
                        }
                        if (code == 119826265L) {
                            int index = 4;
                            while (--index >= 1) {
                                Player unit;
                                if ((unit = players[index]) != null) {
                                    unit.skillValues[3] = index * 2000;
                                    unit.useSkill(3, 0);
                                }
                            }
                        }
                        if (code == 3352419L) {
                            buildResultScreen(true, true);
                        }
                        if (code == 18054L) {
                            Effect panel = new Effect();
                            // Adds one entry per row of LevelData.levels, built from 200 plus the
                            // row's first value and the row index.
                            for (int index = 0; index < LevelData.levels.length; index++) {
                                panel.addItem(201, 200 + LevelData.levels[index][0], 3, index);
                            }
                            pushScreen(panel);
                        }
                        if (code == 287265L) {
                            int index = 4;
                            while (--index >= 0) {
                                player.skillValues[index] = 2000;
                            }
                        }
                        if (code == 287266L) {
                            int index = 4;
                            while (--index >= 0) {
                                player.skillValues[index] = 4000;
                            }
                        }
                        if (code == 287267L) {
                            int index = 4;
                            while (--index >= 0) {
                                player.skillValues[index] = 6000;
                            }
                        }
                    }
                    break;
                // While the slide opens, action 0 runs its command early and ends the slide at
                // once; repeated presses are ignored.
                case 3:
                    if (action == 0 && !repeated) {
                        if (slideDir == 1) {
                            handleCommand(slideCommand, 0);
                        }
                        slideDir = 0;
                        handled = true;
                    }
                    break;
                // Action 0 ends the current splash image; run loads the next one on the following
                // frame.
                case 8:
                    if (action == 0) {
                        timer = 0;
                    }
                    break;
                case 9:
                    if (action == 0) {
                        if (messageExits) {
                            handleCommand(4100, 0);
                            break;
                        }
                        if (messageClose) {
                            resetMessages();
                        }
                    }
                    break;
                case 10:
                    handled = Effect.overlayAction(action);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {}
        return handled;
    }

    /**
     * Only handles releases of direction actions 2 to 5 in board phase 0 with gameState 3,
     * calling moveCursor(-1). Releases are always reported unhandled.
     */
    private static boolean onActionReleased(int action) {
        try {
            switch (screen) {
                case 0:
                    switch (phase) {
                        case 0:
                            switch (gameState) {
                                case 3:
                                    switch (action) {
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                            // With no line moving, dir -1 tests bit 31 of the
                                            // allowed mask, which values up to 15 never set, so
                                            // the release returns play to state 0. During a move
                                            // it clears keepPending, so the line stops after its
                                            // current step.
                                            moveCursor(-1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {}
        return false;
    }

    /**
     * Handles a tap. processInput calls it with pressed false on the first frame of a touch and
     * with pressed true when a touch ends without dragging, and the board acts only on the second.
     * On the board it checks, in order, the pause icon, a target while choosing skills, the skill
     * panel and finally the board itself.
     */
    private static boolean onPointer(int x, int y, boolean pressed, boolean doubleTap) {
        boolean handled = true;
        try {
            switch (screen) {
                case 0:
                    {
                        boolean done = false;
                        if (pressed) {
                            // The pause icon, image 106, is drawn at the top left by drawControls,
                            // so a tap within its size plus its offsets pauses.
                            if (x < Draw.imageWidth(106) + Draw.imageInfo(106, 5)
                                    && y < Draw.imageHeight(106) + Draw.imageInfo(106, 6)) {
                                setPaused(true);
                                done = true;
                            }
                            if (!done && !player.isDefeated()) {
                                switch (phase) {
                                    case 2:
                                    case 3:
                                        {
                                            // Skills 0 and 1 fire when the tap hits the player's
                                            // icon; 2 and 3 fire at the opponent whose icon
                                            // contains the tap, scanning seats from 3 down to 1.
                                            int iconWidth = Draw.imageWidth(124);
                                            int iconHeight = Draw.imageHeight(124);
                                            switch (selectedSkill) {
                                                case 0:
                                                case 1:
                                                    {
                                                        int left = player.getX() - iconWidth / 2;
                                                        int top = player.getY() - iconHeight / 2;
                                                        if (x >= left && y >= top && x <= left + iconWidth
                                                                && y <= top + iconHeight) {
                                                            player.useSkill(selectedSkill, -1);
                                                            done = true;
                                                        }
                                                        break;
                                                    }
                                                case 2:
                                                case 3:
                                                    if (player.canUseSkill(selectedSkill)) {
                                                        int index = players.length;
                                                        while (--index >= 1) {
                                                            Player unit;
                                                            if ((unit = players[index]) != null) {
                                                                int left = unit.getX() - iconWidth / 2;
                                                                int top = unit.getY() - iconHeight / 2;
                                                                if (x >= left && y >= top && x <= left + iconWidth
                                                                        && y <= top + iconHeight) {
                                                                    player.useSkill(selectedSkill, unit.index);
                                                                    done = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            byte skill;
                            // skillAt is negative off the panel and for unowned slots, so only
                            // owned slots reach this block.
                            if (!done && !player.isDefeated() && (skill = skillAt(x, y)) >= 0) {
                                // In the menu, a tap on the selected slot uses it or shows why
                                // not; a tap on any slot outside the menu opens the menu. The
                                // tapped slot becomes selected in both cases.
                                if (phase == 2) {
                                    if (skill == selectedSkill) {
                                        switch (skill) {
                                            case 0:
                                            case 1:
                                                {
                                                    if (player.canUseSkill(skill)) {
                                                        player.useSkill(skill, -1);
                                                        break;
                                                    }
                                                    setPhase(1);
                                                    scheduleHint();
                                                    break;
                                                }
                                            case 2:
                                            case 3:
                                                if (player.canUseSkill(skill)) {
                                                    showTip(13);
                                                } else {
                                                    setPhase(1);
                                                    scheduleHint();
                                                }
                                                showTip(13);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    setPhase(2);
                                    switch (skill) {
                                        case 2:
                                        case 3:
                                            showTip(13);
                                            break;
                                        default:
                                            break;
                                    }
                                    showTip(12);
                                }
                                selectedSkill = skill;
                                done = true;
                            }
                            // Any other tap moves the cursor, and a tap on a cell in a found group
                            // clears the groups.
                            if (!done) {
                                handleTap(x, y);
                                int cellWidth = Draw.imageWidth(60);
                                int cellHeight = Draw.imageHeight(60);
                                int col = (x - originX) / cellWidth;
                                int row = (y - originY) / cellHeight;
                                short[] cell;
                                if ((cell = isOnBoard(x, y) ? board[row][col] : null) != null && (cell[2] & 2) != 0) {
                                    activateCell();
                                    done = true;
                                }
                            }
                        }
                        handled = done;
                        break;
                    }
                case 1:
                    handled = effects[topScreen].onPointer(x, y, pressed);
                    break;
                // Any tap on the pause screen resumes.
                case 2:
                    setPaused(false);
                    handled = true;
                    break;
                case 4:
                case 6:
                    screen = -1;
                    handled = true;
                    break;
                // A tap ends the current splash image; handled stays true.
                case 8:
                    timer = 0;
                    break;
                case 9:
                    if (messageExits) {
                        handleCommand(4100, 0);
                        break;
                    }
                    if (messageClose) {
                        resetMessages();
                    }
                    break;
                // Overlay taps are left unhandled, so processInput keeps the touch state.
                case 10:
                    handled = false;
                    break;
                default:
                    handled = true;
                    break;
            }
        } catch (Throwable e) {}
        return handled;
    }

    /**
     * Handles one drag step. processInput passes the current point first and the previous point
     * second, and because board drags report false, that previous point moves up each frame, so dx
     * and dy are the movement since the last frame. In the skill menu an upward swipe starting on
     * the selected slot opens the slide; otherwise the drag moves the cursor's row or column.
     */
    private static boolean onDrag(int x1, int y1, int x2, int y2) {
        boolean handled = true;
        try {
            switch (screen) {
                case 0:
                    {
                        boolean dragged = false;
                        int dx = x1 - x2;
                        int dy = y1 - y2;
                        switch (phase) {
                            case 2:
                                // An upward swipe has dy negative with a larger vertical than
                                // horizontal part.
                                if (skillAt(x2, y2) == selectedSkill && Math.abs(dx) < Math.abs(dy) && dy < 0) {
                                    openSlide();
                                    dragged = true;
                                }
                                break;
                            default:
                                break;
                        }
                        if (!dragged) {
                            // The first drag step puts the cursor on the cell where the drag
                            // began; later steps are busy and skip this.
                            if (!isBusy()) {
                                handleTap(x2, y2);
                            }
                            // A drag that starts off the board with no line moving is dropped.
                            if (!isBusy() && !isOnBoard(x2, y2)) {
                                clearInput();
                            } else {
                                switch (gameState) {
                                    case 0:
                                    case 4:
                                        // blockedDirs 5 keeps only horizontal motion; 10 keeps only
                                        // vertical.
                                        if (blockedDirs == 5) {
                                            dy = 0;
                                        }
                                        if (blockedDirs == 10) {
                                            dx = 0;
                                        }
                                        // -1 means no axis is chosen yet. The first move picks it
                                        // from (dx, dy) and marks every cell of the cursor column
                                        // or row with 2 in its second entry. It stores that first
                                        // move as the offset and switches to gameState 4, adding
                                        // nothing more for this event.
                                        if (pendingDir == -1) {
                                            switch (pendingDir = directionOf(dx, dy)) {
                                                case 0:
                                                case 2:
                                                    {
                                                        dragY = (short) dy;
                                                        int row = 6;
                                                        while (--row >= 0) {
                                                            board[row][cursorCol][1] = 2;
                                                        }
                                                        break;
                                                    }
                                                case 1:
                                                case 3:
                                                    {
                                                        dragX = (short) dx;
                                                        int col = 6;
                                                        while (--col >= 0) {
                                                            board[cursorRow][col][1] = 2;
                                                        }
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                            gameState = 4;
                                            break;
                                        }
                                        // the dragged row or column wraps around the 6-cell board
                                        if ((pendingDir & 1) == 1) {
                                            dragX += dx;
                                            // Adding six cells before the remainder maps a
                                            // negative offset to its forward equivalent: with
                                            // 20-pixel cells, -10 becomes 110, and applyDrag's
                                            // five right shifts of that row equal one left shift.
                                            dragX = (short) (dragX + 6 * Draw.imageWidth(60));
                                            dragX = (short) (dragX % (6 * Draw.imageWidth(60)));
                                        } else {
                                            dragY += dy;
                                            dragY = (short) (dragY + 6 * Draw.imageHeight(60));
                                            dragY = (short) (dragY % (6 * Draw.imageHeight(60)));
                                        }
                                        // With both offsets back at zero the old direction is
                                        // kept, since directionOf would return -1.
                                        if (dragX == 0 && dragY == 0) {
                                            break;
                                        }
                                        pendingDir = directionOf(dragX, dragY);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        handled = dragged;
                        break;
                    }
                case 1:
                    handled = effects[topScreen].onDrag(x1, y1, x2, y2);
                    break;
                case 10:
                    handled = false;
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {}
        return handled;
    }

    /**
     * Stores the new screen size and redoes layouts. The cached layout is dropped and every open
     * panel from firstDrawnScreen to topScreen is laid out again. An open message is rewrapped to the new
     * width less 5 pixels and kept on screen, paused.
     */
    public static void sizeChanged(int width, int height) {
        Draw.width = width;
        Draw.height = height;
        layoutBoard();
        goalLayout = null;
        if (hasScreen()) {
            for (int index = firstDrawnScreen; index <= topScreen; index++) {
                effects[index].layout(true);
            }
        }
        if (screen == 9 && messageId != -1) {
            messages = Draw.wrapText(Draw.getText(messageId), Font.getDefaultFont(), Draw.width - 5);
            // setPaused resets screen, so 9 is set again straight after to keep the message up.
            setPaused(true);
            screen = 9;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Schedules command 12290, which is setPhase(2), 300 units ahead; at 70 per frame it runs on
     * the fifth board frame. Returns false and changes nothing if the board timer is already in
     * use.
     */
    private static boolean scheduleHint() {
        if (timer == 0) {
            timer = 300;
            timerCommand = 12290;
            return true;
        }
        return false;
    }

    /**
     * Starts the slide that ends in panel 18, since 20498 pushes a panel built by Effect.init(18,
     * param). With slideLimit 7 the command runs when slidePos passes 7, on the eighth slide
     * frame.
     */
    private static void openSlide() {
        slideCommand = 20498;
        slideDir = 1;
        slideLimit = slideLength(0, slideDir);
        slidePos = 0;
        screen = -1;
    }

    /**
     * Runs one frame: waits out the rest of 70 ms, picks the screen when needed, advances the
     * clock, handles input and ticks the active screen, then requests a repaint. If the screen is
     * still -1 afterwards, the frame runs again at once by recursion instead of being painted.
     */
    public final void run() {
        try {
            now = System.currentTimeMillis();
            long elapsed;
            // keep frames at least 70 ms apart
            if ((elapsed = now - lastFrameTime) < 70L) {
                long wait = 70L - elapsed;
                try {
                    Thread.sleep(wait);
                } catch (Exception e) {}
            }
            lastFrameTime = System.currentTimeMillis();
            // A message always wins. Otherwise screens 0, 6 and 7 are kept until something sets
            // screen to -1, so code that changes what the board should show must reset it; other
            // screens are re-derived every frame in the order loading, splash, pause, slide,
            // overlay, panel, board.
            stateSelect: {
                if (messageId != -1) {
                    screen = 9;
                } else if (screen != 0 && screen != 6 && screen != 7) {
                    if (loader != null) {
                        screen = 5;
                    } else if (splashImage != null) {
                        // Each splash image lasts 3000 units, about 43 frames; the next file
                        // number comes from phase.
                        if ((timer -= 70) <= 0) {
                            timer = 3000;
                            try {
                                splashImage = Image.createImage(new StringBuffer().append("/s").append(++phase).append(".png")
                                        .toString());
                            } catch (Exception e) {
                                // A missing next image ends the splash: command 6145 loads
                                // progress and opens panel 20, and screen stays -1 so the frame
                                // repeats at once.
                                splashImage = null;
                                phase = -1;
                                handleCommand(6145, 0);
                                break stateSelect;
                            }
                        }
                        screen = 8;
                    } else if (paused) {
                        screen = 2;
                    } else if (slideDir != 0) {
                        screen = 3;
                    } else if (Effect.isOverlayActive()) {
                        screen = 10;
                    } else if (topScreen != -1) {
                        screen = 1;
                    } else {
                        screen = 0;
                    }
                }
            }
            // The clock stops while paused, which freezes everything timed against it.
            if (!paused) {
                elapsedMillis += 70;
            }
            processInput();
            switch (screen) {
                case 0:
                    // The board timer only counts on screen 0, so a delayed command waits while a
                    // panel is open.
                    if (timer != 0 && (timer -= 70) <= 0) {
                        timer = 0;
                        handleCommand(timerCommand, 0);
                    }
                    switch (phase) {
                        // Once the marker slide ends, the marker rests on the current target.
                        case 3:
                            if (targetTimer != 0 && --targetTimer == 0) {
                                targetTimer = 0;
                                shownTarget = targetIndex;
                            }
                            break;
                        default:
                            break;
                    }
                    update();
                    // Target choice closes once no target is left in play: the steps left and
                    // right look for one without end.
                    if (screen == 0 && phase == 3 && !player.canUseSkill(selectedSkill)) {
                        setPhase(0);
                    }
                    break;
                case 3:
                    slidePos += slideDir;
                    if (slideDir == 1) {
                        if (slidePos > slideLimit) {
                            handleCommand(slideCommand, 0);
                            slideCommand = -1;
                            slideDir = -1;
                            slidePos = slideLimit = slideLength(0, slideDir);
                        }
                        break;
                    }
                    if (slidePos < 0) {
                        slideDir = 0;
                    }
                    break;
                case 5:
                    // Loading ends here: the thread's command runs, then the game is unpaused.
                    if (loader != null && !loader.isAlive()) {
                        handleCommand(loader.command, loader.argument);
                        setPaused(false);
                        loader = null;
                    }
                    break;
                case 10:
                    Effect.updateOverlay();
                    break;
                default:
                    break;
            }
            Thread.yield();
        } catch (Throwable e) {}
        if (running) {
            if (screen != -1) {
                canvas.repaint();
                return;
            }
            // Recursion repeats the frame without painting when no screen was chosen.
            run();
        }
    }

  /**
   * Draws the active screen on the display thread, then schedules the next run with callSerially
   * and requests another repaint. Drawing errors are swallowed so the scheduling below always
   * runs.
   */
  public static void paint(Graphics g)
  {
    try
    {
      switch (screen)
      {
      case 0:
      case 1:
      case 3:
      case 7:
        if (topScreen == -1) {
          paintBoard(g);
        } else {
          if (effects[firstDrawnScreen].opaque)
            Effect.paintBase(g, effects[firstDrawnScreen]);
          else
            paintBoard(g);
          // Effects from firstDrawnScreen up to topScreen are stacked bottom to top, and a
          // full-screen bottom effect replaces the screen beneath it.
          for (int i = firstDrawnScreen; i <= topScreen; i++)
            Effect.paint(g, effects[i]);
          // The top panel draws extra content over everything beneath it.
          Effect.paintTop(g, effects[topScreen]);
        }
        // The slide is only drawn in portrait.
        if (slideDir != 0) {
          if (isPortrait()) {
            int margin = Draw.imageWidth(11) + 5 + 2;
            int panelWidth = Draw.width - (margin << 1);
            // the panel grows from the bottom as the dialog opens
            int panelHeight = Draw.height / 2 * slidePos / slideLimit - 4;
            int panelY = Draw.height - panelHeight;
            drawDimmer(g);
            Draw.drawPanel(g, margin, panelY, panelWidth, panelHeight, 11, 28, -1);
            // Translating by offsetY moves the skill panel, laid out at the screen's bottom edge,
            // up with the rising panel; the translation is undone right after drawing it.
            int offsetY = panelY - Draw.height - Draw.imageHeight(11);
            g.translate(0, offsetY);
            drawSkillPanel(g);
            g.translate(0, -offsetY);
          }
        }
        break;
      case 2:
      {
        Draw.fillScreen(g, Draw.color(9));
        Draw.drawImage(g, Draw.width / 2, 0, 0);
        // The pause text is wrapped to the screen width less 10 pixels.
        String[] lines = Draw.wrapText(Draw.getText(262) + '\n' + '\n' + Draw.getText(65543) + '\n' + '\n', Draw.font(1), Draw.width - 10);
        int top = Draw.imageHeight(0);
        int area = Draw.height - top;
        int lineHeight = Draw.lineHeight(1);
        // y starts at the last line so the block is centred in the area below the title image:
        // with top 40, area 280, five lines and line height 16, the last line sits at 212 and the
        // first at 148.
        int y = top + (area + (lines.length - 1) * lineHeight) / 2;
        int i = lines.length;
        while (--i >= 0) {
          Draw.drawString(g, Draw.width / 2, y, lines[i], 1, 3, 0, 16768256, 16768256);
          y -= lineHeight;
        }
        break;
      }
      case 5:
        if (loader != null) {
          int style = loader.style;
          int progress = loader.progress;
          // The bar takes two thirds of the width: on a 240-pixel screen it is 160 wide starting
          // at x 40, and 50 percent fills 80 pixels.
          int barWidth = (Draw.width << 1) / 3;
          int barX = (Draw.width - barWidth) / 2;
          int filled = barWidth * progress / 100;
          switch (style) {
          case 0:
          {
            Draw.fillScreen(g, 16777215);
            // The image is placed by its top left corner, so it is centred by its own size.
            g.drawImage(splashImage, (Draw.width - splashImage.getWidth()) / 2, (Draw.height - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            int barY = (Draw.height + splashImage.getHeight()) / 2 + 10;
            g.setColor(Draw.fadeColor(6916527, progress));
            g.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
            g.fillRect(barX, barY, filled, 5);
            try {
              String label = Draw.getText(236);
              Draw.drawString(g, Draw.width / 2, barY + 5 + 5, label, 1, 17, 0, 6916527, 6916527);
            } catch (Exception ex) {
            }
            break;
          }
          case 2:
          {
            Draw.fillScreen(g, Draw.color(9));
            Draw.drawImage(g, Draw.width / 2, 0, 0);
            int top = Draw.imageHeight(0);
            int area = Draw.height - top;
            int lineHeight = Draw.lineHeight(1);
            int barY = top + (area - lineHeight / 2) / 2 - 5;
            int labelY = top + (area + lineHeight / 2) / 2;
            g.setColor(16768256);
            g.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
            g.fillRect(barX, barY, filled, 5);
            String label = Draw.getText(236);
            Draw.drawString(g, Draw.width / 2, labelY, label, 1, 17, 0, 16768256, 16768256);
            break;
          }
          default:
            break;
          }
        }
        break;
      case 8:
        // Each splash image has its own background colour, chosen by the image number held in
        // phase.
        Draw.fillScreen(g, Draw.color(phase));
        g.drawImage(splashImage, Draw.width / 2, Draw.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 9:
        drawMessages(g);
        break;
      case 10:
        Effect.paintTransition(g);
        break;
      default:
        break;
      }
    }
    catch (Throwable t)
    {
    }
    Display.getDisplay(instance).callSerially(instance);
    canvas.repaint();
  }

  /**
   * Darkens everything drawn so far with translucent black while the slide panel rises. One row
   * of pixels repeated with scanlength 0 covers the whole screen.
   */
  private static void drawDimmer(Graphics g)
  {
    int[] row = new int[Draw.width];
    for (int i = row.length; --i >= 0;)
      row[i] = 0x80000000;
    g.drawRGB(row, 0, 0, 0, 0, Draw.width, Draw.height, true);
  }

  /**
   * Clears the message so run stops forcing screen 9; messageExits is left unchanged.
   */
  private static void resetMessages()
  {
    messages = null;
    messageId = -1;
    messageClose = false;
  }

  /**
   * Centres the wrapped message lines vertically on black using the default font's line height.
   */
  private static void drawMessages(Graphics g)
  {
    Draw.fillScreen(g, 0);
    if (messages != null) {
      int lineHeight = Font.getDefaultFont().getHeight();
      int y = (Draw.height - lineHeight * messages.length) / 2;
      for (int i = 0; i < messages.length; i++) {
        Draw.drawString(g, Draw.width / 2, y, messages[i], -1, 17, 1, 16777215, 0);
        y += lineHeight;
      }
    }
  }

  // Replaces each key list with its first three values plus a bit mask of its key slots.
  public static void compactEntries()
  {
    // For example, row {6, 5, 0, -5, 53} finds -5 in slot 6 and 53 in slot 12, so its mask is 64 +
    // 4096 = 4160. Index 2 keeps the time of the last press.
    int i = keyBindings.length;
    while (--i >= 0)
    {
      int[] src = keyBindings[i];
      int[] dest = keyBindings[i] = new int[4];
      System.arraycopy(src, 0, dest, 0, 3);
      int bit = src.length;
      while (--bit >= 3)
        dest[3] |= 1 << findSlot(src[bit]);
    }
  }

  /**
   * Feeds one frame of touch and key input to the handlers. The touch is handled first; then keys
   * are merged into heldKeys and every binding is checked from the last row to the first. The
   * first handler that reports true clears all input and ends input for the frame, so a specific
   * row wins over row 0, which shares keys with many others.
   */
  private static void processInput()
  {
    boolean handled = false;
    switch (touchState) {
    case 0:
      handled = true;
      break;
    case 1:
      switch (lastTouchState) {
      case 2:
      {
        // A release after a press is a tap; it counts as a double tap when the previous tap was
        // less than 500 units earlier.
        boolean doubleTap = elapsedMillis - lastTapTime < 500;
        handled = onPointer(touchX, touchY, true, doubleTap);
        lastTapTime = elapsedMillis;
        if (!handled) {
          // bottom corners act as the soft keys
          if ((touchX > 0) && (touchX < 32) && (touchY > Draw.height - 32) && (touchY < Draw.height))
          {
            queueKey(-6, true); queueKey(-6, false); handled = true;
            break;
          }
          if ((touchX > Draw.width - 32) && (touchX < Draw.width) && (touchY > Draw.height - 32) && (touchY < Draw.height))
          {
            queueKey(-7, true); queueKey(-7, false); handled = true;
          }
        }
        break;
      }
      // At the end of a drag, the drag is applied only on screen 0 in phases 0, 2 and 3.
      case 3:
        try {
          switch (screen)
          {
          case 0:
            switch (phase)
            {
            case 0:
            case 2:
            case 3:
              applyDrag(); break;
            default:
              break;
            }
            break;
          default:
            break;
          }
        }
        catch (Throwable t)
        {
        }
        break;
      default:
        break;
      }
      // A release is always consumed after it has been handled.
      touchState = 0;
      break;
    case 2:
      // A press is reported only on its first frame, with pressed false.
      if (lastTouchState == 0) handled = onPointer(touchX, touchY, false, false);
      break;
    case 3:
      handled = onDrag(touchX, touchY, touchStartX, touchStartY);
      break;
    default:
      break;
    }

    // An accepted touch is dropped. Otherwise its state is kept for the release, and the current
    // point becomes the new start, which is why onDrag receives per-frame movement.
    if (handled) touchState = 0; else {
      lastTouchState = touchState; touchStartX = touchX; touchStartY = touchY;
    }
    // Remembers which bindings were active to tell a new press from a held key.
    previousKeys = activeKeys;
    activeKeys = 0;
    heldKeys |= pressedKeys;
    if (releasedKeys != 0) {
      // A key pressed and released within one frame stays held for this frame and is released on
      // the next, so a quick tap still reaches the loop below once. For example, queueKey(-6,
      // true) then queueKey(-6, false) sets both bits, and the release waits until pressedKeys is
      // zero.
      int released = (releasedKeys &= heldKeys) & ~pressedKeys;
      releasedKeys &= ~released;
      heldKeys &= ~released;
    }
    pressedKeys = 0;
    int held = heldKeys;
    int index = keyBindings.length;
    while (--index >= 0) {
      boolean done = false;
      boolean active = false;
      boolean wasActive = ((previousKeys & 1 << index) != 0) && ((releasedKeys & 1 << index) == 0);
      int[] entry = keyBindings[index];
      int flags = entry[1];
      if ((entry[3] & held) != 0) active = true;
      if (active) {
        activeKeys |= 1 << index;
        if (wasActive) {
          if ((flags & 0x2) != 0) done = onAction(entry[0], false, true);
        } else {
          boolean doublePress = false;
          int now = elapsedMillis;
          // Double press: the same binding pressed again at most 500 units after its last press.
          if ((flags & 0x4) != 0) {
            int lastTime = entry[2];
            if (doublePress = now - lastTime <= 500) {
              // another unrelated key pressed since then cancels the double press
              int i = keyBindings.length;
              while (--i >= 0) {
                // Rows sharing keys with this one are skipped because the same press stamped their
                // time too.
                if ((keyBindings[i][2] <= lastTime) || ((keyBindings[i][3] & entry[3]) != 0))
                  continue;
                doublePress = false; break;
              }
            }
          }

          entry[2] = now;
          // Rows without flag 1 fire only on a double press; flag 2 rows fire again on every held
          // frame above.
          if (((flags & 0x1) != 0) || (doublePress))
            done = onAction(entry[0], doublePress, false);
        }
      } else if (wasActive) {
        // A binding whose keys all went up reports a release.
        done = onActionReleased(entry[0]);
      }
      if (done) {
        clearInput();
        return;
      }
    }
  }

  private static int findSlot(int id)
  {
    int i = keySlots.length;
    // keySlots holds pairs, with the id at the even index and a text id after it. The result is the
    // pair index, so an id at index 4 gives slot 2, and an absent id gives -1.
    do { i -= 2; if (i < 0) return -1; }
    while (keySlots[i] != id);
    return i >> 1;
  }

  /**
   * Queues a key event by slot. A press first marks every held key as released, so only the newest
   * key stays down; the release waits in releasedKeys until processInput applies it.
   */
  public static void queueKey(int keyCode, boolean pressed)
  {
    int offset = findSlot(keyCode);
    if (pressed) {
      clearInput();
      pressedKeys |= 1 << offset;
    } else {
      releasedKeys |= 1 << offset;
    }
  }

  /**
   * Records touch events from the canvas: 1 release, 2 press, 3 move. A move becomes a drag only
   * once the signed sum of its x and y offsets from the start exceeds 20 pixels; a move 15 left
   * and 10 up gives 25 and starts the drag, after which moves just update the point.
   */
  public static void setTouch(int x, int y, int action)
  {
    switch (action) {
    case 1:
      touchState = 1; touchX = x; touchY = y;

      break;
    case 2:
      touchState = 2; touchStartX = touchX = x; touchStartY = touchY = y;

      break;
    case 3:
      if (touchState == 3) {
        touchX = x; touchY = y;
      }
      else {
        int d = touchStartX - x + touchStartY - y;
        if (Math.abs(d) > 20) {
          touchState = 3; touchX = x; touchY = y;
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Makes bindings see every held or pressed key as released on the next frame and forgets any
   * touch in progress.
   */
  private static void clearInput()
  {
    releasedKeys |= (heldKeys | pressedKeys);

    lastTouchState = 0;
    touchState = 0;
  }

  /**
   * Builds a label for a binding: the text of each key slot in its mask, joined by commas, then,
   * when commands is not -1, a colon, a newline and the texts of commandTable[commands]. Slot i's
   * text id sits at keySlots[2 * i + 1].
   */
  public static String describeEntry(int entry, int commands) {
    StringBuffer s = null;
    int groups = keyBindings[entry][3];
    for (int i = 0; i < 32; i++) {
      int groupId = -1;
      if ((groups & 1 << i) != 0) {
        groupId = keySlots[((i << 1) + 1)];
        if (groupId != -1) {
          if (s == null) s = new StringBuffer(); else s.append(',').append(' ');
          s.append(Draw.getText(groupId));
        }
      }
    }
    // For commands 7 the row {135, 136} adds text 135 and a space, a slash and a space, then text
    // 136 and a space, and finally two newlines.
    if (commands != -1) {
      int[] c = commandTable[commands];
      s.append(':').append('\n');
      int j = 0; for (int len = c.length; j < len; j++) {
        int id = c[j];
        s.append(Draw.getText(id)).append(' ');
        if (j + 1 < len) s.append('/').append(' ');
      }
      s.append('\n').append('\n');
    }
    return s.toString();
  }

  /**
   * Runs one loading step and returns the command to run when it finishes, or -1. Step 0 sets up
   * shared resources, step 1 prepares panels, and step 2 builds a new game and returns 12288,
   * which is setPhase(0). requestedMode picks a free-play mode, and 6 means the selected level row
   * decides everything.
   */
  public static int loadStage(int stage, int requestedMode)
  {
    switch (stage) {
    case 0:
    {
      Draw.setResources(1, true);
      Draw.setResources(256, true);
      // Images 125, 127 and so on up to 139 get the same two info values as image 10.
      int j = 8;
      while (--j >= 0) {
        int groupId;
        Draw.setImageInfo(groupId = 125 + (j << 1), 7, 256);
        Draw.setImageInfo(groupId, 11, 4096);
      }
      Draw.setImageInfo(10, 7, 256);
      Draw.setImageInfo(10, 11, 4096);
      break;
    }
    case 1:
      Effect.prepare();
      break;
    case 2:
    {
      Draw.setResources(2, false);
      Draw.setResources(4, true);
      Draw.release(10);
      Draw.release(9);
      resetBoard();
      int levelMode = requestedMode;
      short[] data = null;
      resetState();
      projectiles = new Hashtable();
      sprites = new short[8][];
      spriteCount = 0;
      popups = new short[4][];
      popupLines = new String[4][];
      popupCount = 0;
      players = new Player[4];
      cursorCol = 0;
      cursorRow = 0;
      keepPending = false;
      moveStep = 0;
      dragX = 0;
      dragY = 0;
      pendingDir = -1;
      allowedDirs = 15;
      blockedDirs = 0;
      // State 1 makes update fill the board and show the intro before play starts.
      gameState = 1;
      timedCellTimer = 60000;
      bonusBlockTimer = 0;
      bonusBlockCol = -1;
      bonusBlockRow = -1;
      // Free play unless mode 6 sets a level below.
      playedLevel = -1;
      switch (Draw.getSetting(7)) {
      case 1:
        backgroundId = 27;
        break;
      case 2:
        backgroundId = 36;
        break;
      default:
        backgroundId = 18;
        break;
      }

      // The player is created first because modes 2 and 4 read player.character to keep opponents out
      // of its group.
      createPlayer(loadByte(14));
      switch (levelMode) {
      case 2:
      case 4:
      {
        // groups holds the character groups already taken, starting with the player's. Each
        // opponent is drawn at random until its group is new and its info[1] allows this mode, and
        // setting 12 gives how many are seated.
        int groups = 1 << player.character;
        int i = loadByte(12);
        while (--i >= 0) {
          int[] info;
          int pGroup;
          do {
            info = LevelData.characters[Draw.randomInt(LevelData.characters.length)];
            pGroup = info[0];
          } while (((groups & 1 << pGroup) != 0) || ((info[1] & 1 << levelMode) == 0));
          addOpponent(i, info);
          groups |= 1 << pGroup;
        }
        break;
      }
      case 3:
      {
        // Mode 3 takes the last character whose group equals setting 13 and whose info[1] allows
        // the mode; with none, the level starts without an opponent.
        byte object = loadByte(13);
        int i = LevelData.characters.length;
        int[] info;
        do {
          if (--i < 0) {
            startLevel(levelMode, data);
            return 12288;
          }
        } while (((info = LevelData.characters[i])[0] != object) || ((info[1] & 1 << levelMode) == 0));
        addOpponent(0, info);
        break;
      }
      case 6:
      {
        // Level row layout: 0 mode, 1 difficulty, 2 time or goal count, 4 player abilities, 5 to
        // 10 three pairs of character and abilities with -1 for an empty seat, 11 to 13 unlock
        // masks, and level events after index 13.
        playedLevel = selectedLevel;
        data = LevelData.levels[playedLevel];
        levelMode = data[0];
        player.abilities = data[4];
        int opponents = 0;
        for (int i = 0; i < 3; i++) {
          if (data[5 + (i << 1)] != -1) opponents++;
        }

        for (int i = 0; i < 3; i++) {
          short character = data[5 + (i << 1)];
          short abilities = data[5 + (i << 1) + 1];
          if (character != -1) {
            Player opponent = addOpponent(i, LevelData.characters[character]);
            opponent.abilities = abilities;
            // An opponent with the player's own character is switched to mode 0 unless it is the
            // only opponent.
            if ((opponent.character == player.character) && (opponents != 1)) {
              opponent.setMode(0);
            }
          }
        }
        break;
      }
      default:
        break;
      }

      startLevel(levelMode, data);
      return 12288;
    }
    default:
      break;
    }
    return -1;
  }

  /**
   * Stops the music for any action. Action 2 also sets one option to the inverse of the option
   * below it, chosen by gameMode, and commits that lower option and option 2; for example mode 3
   * sets option 4 to the opposite of option 3.
   */
  public static void applyOption(int action)
  {
    Draw.playMusic(-1);
    switch (action) {
    case 2:
      switch (gameMode) {
      case 0:
      case 2:
        Draw.setOption(7, !Draw.isOptionOn(6)); Draw.commitOption(6); break;
      case 1:
      case 5:
        Draw.setOption(6, !Draw.isOptionOn(5)); Draw.commitOption(5); break;
      case 3:
        Draw.setOption(4, !Draw.isOptionOn(3)); Draw.commitOption(3); break;
      case 4:
        Draw.setOption(5, !Draw.isOptionOn(4)); Draw.commitOption(4); break;
      default:
        break;
      }

      Draw.commitOption(2);
      break;
    default:
      break;
    }
  }

  /**
   * Draws the game in board phases 0 to 3 with layers chosen by gameMode: background, sprites with
   * priority from -1000 to below 0, cells, players, sprites from 0 to below 1000, popups,
   * controls, then extras such as the clock, skill panel, score or goal.
   */
  private static void paintBoard(Graphics g)
  {
    switch (phase)
    {
    case 0:
    case 1:
    case 2:
    case 3:
      switch (gameMode) {
      case 0:
      {
        paintBackground(g, backgroundId);
        drawSprites(g, -1000, 0);
        drawBoardCells(g, backgroundId, 60);
        drawSprites(g, 0, 1000);
        drawPopups(g);
        drawControls(g);
        drawClock(g);
        // The score panel is seven digit widths wide and one and a half lines tall, centred at the
        // bottom, with the score drawn at its right edge.
        int digitWidth = Draw.imageWidth(108);
        int lineHeight = Draw.lineHeight(1);
        int width = digitWidth * 7;
        int height = lineHeight * 3 / 2;
        int left = (Draw.width - width) / 2;
        Draw.drawPanel(g, left, Draw.height - height, width, height, 11, 28, -1);
        Draw.drawNumber(g, left + width, Draw.height - height / 2 - Draw.imageHeight(11) / 3, player.score, 10, 108);
        return;
      }
      case 1:
        paintBackground(g, 45);
        drawSprites(g, -1000, 0);
        drawBoardCells(g, 45, 62);
        drawPlayer(g);
        drawSprites(g, 0, 1000);
        drawPopups(g);
        drawControls(g);
        Draw.drawImage(g, Draw.width, 0, 107);
        // Mode 1 shows moves left and the move total where other modes show the clock.
        Draw.drawNumber(g, -49 + Draw.width, 4, movesLeft, 24, 108);

        Draw.drawSpriteFrame(g, -49 + Draw.width, 4, 108, 11);

        Draw.drawNumber(g, -10 + Draw.width, 4, movesTotal, 24, 108);
        drawGoal(g);
        return;
      case 2:
        paintBackground(g, backgroundId);
        drawSprites(g, -1000, 0);
        drawBoardCells(g, backgroundId, 60);
        drawPlayers(g);
        drawSprites(g, 0, 1000);
        drawPopups(g);
        drawSkillPanel(g);
        drawControls(g);
        drawClock(g);
        return;
      case 3:
      case 4:
      case 8:
        paintBackground(g, backgroundId);
        drawSprites(g, -1000, 0);
        drawBoardCells(g, backgroundId, 60);
        drawPlayers(g);
        drawSprites(g, 0, 1000);
        drawPopups(g);
        drawControls(g);
        drawSkillPanel(g);
        return;
      case 5:
        paintBackground(g, backgroundId);
        drawSprites(g, -1000, 0);
        drawBoardCells(g, backgroundId, 60);
        drawSprites(g, 0, 1000);
        drawPopups(g);
        drawControls(g);
        return;
      case 7:
        paintBackground(g, 45);
        drawSprites(g, -1000, 0);
        drawBoardCells(g, 45, 62);
        drawPlayer(g);
        drawSprites(g, 0, 1000);
        drawPopups(g);
        drawControls(g);
        drawClock(g);
        drawGoal(g);
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  /**
   * Frames the slide takes: 7 to open and 0 to close, whatever the id.
   */
  private static int slideLength(int id, int dir)
  {
    int length = 0;
    if (dir == 1) length = 7;
    return length;
  }

  /**
   * The player always takes seat 0; startLevel may call this again to replace the character.
   */
  private static void createPlayer(int character) {
    players[0] = player = new Player(character);
  }

  /**
   * Seats opponents so the first sits at 2, the second at 1 and the third at 3, and returns the
   * new player.
   */
  private static Player addOpponent(int slot, int[] character)
  {
    int seat;
    switch (slot)
    {
    case 0:
      seat = 2; break;
    case 1:
      seat = 1; break;
    case 2:
      seat = 3; break;
    default:
      seat = slot;
    }
    players[seat] = new Player(character);
    return players[seat];
  }

    /**
     * Prepares the chosen mode after the players are seated: sets difficulty and mode, loads
     * images, sets timers or goals, then gives every player its index, speed and abilities and
     * picks the first target and skill. level is the level row, or null in free play, where
     * settings supply the values.
     */
    private static void startLevel(int stage, short[] level) {
        boolean spawnCells = true;
        int baseSpeed = 100;

        difficulty = (byte)(level != null ? level[1] : loadByte(9));
        // setMode runs first because it resets the board that the cases below refill.
        setMode(stage);

        switch (stage) {
            case 0:
                Draw.loadImages(7);
                spawnCells = false;
                // A fixed colour layout for mode 0, used by fillMissingCells on the first fill.
                boardTiles = new byte[]{2, 1, 2, 1, 2, 1, 1, 3, 1, 1, 0, 0, 3, 2, 3, 0, 2, 1, 3, 3, 1, 0, 1, 0, 3, 1, 2, 1, 0, 1, 1, 2, 1, 2, 1, 2};
                // The limit in seconds comes from the level row or from timeLimits times 60, and
                // 999 is added so the clock shows the full time for the first second: a 120-second
                // limit gives 120999, drawn as 2:00.
                modeTimer = (level != null ? level[2] : (LevelData.timeLimits[loadByte(10)] * 60)) * 1000 + 999;
                // Mode 0 plays with player character -1, replacing the one chosen earlier.
                createPlayer(-1);
                break;

            case 1:
                Draw.loadImages(6);
                spawnCells = false;
                backgroundId = 45;
                short size = level != null ? level[2] : loadByte(11);
                short mode = level != null ? level[1] : loadByte(9);
                int min = 1;
                int max = 10;
                int extra = 0;
                int slot = 1;
                // Mode 1 draws size ratings between min and max. Every rating starts at min, one
                // random goal is set to max, then extra points are spread at random. For mode 2
                // and size 5 that gives ratings of 3 with one 7, then seven more points, since
                // remaining starts at 6 and the loop runs until it drops below zero, and 12 moves.
                goals = new byte[size];
                switch (mode) {
                    case 1:
                        min = 1;
                        max = 5;
                        extra = size << 1;
                        slot = 30;
                        break;
                    case 2:
                        min = 3;
                        max = 7;
                        extra = size << 1;
                        slot = 25;
                        break;
                    case 3:
                        min = 6;
                        max = 10;
                        extra = size;
                        slot = 20;
                    default:
                        break;
                }
                movesTotal = movesLeft = slot * size / 10;

                int index = size;
                while (--index >= 0) {
                    goals[index] = (byte) min;
                }

                goals[Draw.randomInt(size)] = (byte) max;

                // spread the remaining points randomly without exceeding the maximum
                int remaining = extra - (max - min);

                do {
                    int target = Draw.randomInt(size);
                    if (goals[target] < max) {
                        goals[target]++;
                        --remaining;
                    }
                } while (remaining >= 0);

                goalIndex = -1;

                createPlayer(8);
                // Mode 1 uses character 8, and a base speed of 0 gives every player speed 0.
                baseSpeed = 0;
                break;
            case 2:
                Draw.loadImages(7);
                Draw.loadImages(8);
                Draw.setResources(64, true);
                modeTimer = (level != null ? level[2] : (LevelData.timeLimits[loadByte(10)] * 60)) * 1000 + 999;
                baseSpeed = 50;
                break;
            case 3:
                Draw.loadImages(4);
                baseSpeed = 150;
                break;
            case 4:
                Draw.loadImages(5);
                baseSpeed = 75;
                break;
            case 5:
                Draw.loadImages(6);
                spawnCells = false;
                modeTimer = 0;

                createPlayer(-1);
                break;
        }

        // backgroundId is static and only set in stage 1 here, so a value left by an earlier
        // call still selects a flag.
        switch (backgroundId) {
            case 18:
                Draw.setResources(8, true);
                break;
            case 27:
                Draw.setResources(16, true);
                break;
            case 36:
                Draw.setResources(32, true);
                break;
            case 45:
                Draw.setResources(64, true);
                break;
        }

        // Computer speed scales with difficulty: 75, 100 or 125 percent, so base 150 at difficulty
        // 3 gives 187; the player keeps the base speed.
        int j = baseSpeed;
        switch (difficulty) {
            case 1:
                j = 75 * baseSpeed / 100;
                break;
            case 2:
                j = 100 * baseSpeed / 100;
                break;
            case 3:
                j = 125 * baseSpeed / 100;
                break;
        }

        for (int k = 0; k < players.length; ++k) {
            Player current;
            if ((current = players[k]) != null) {
                current.index = (byte) k;
                current.speed = current.baseSpeed = current.isComputer() ? j : baseSpeed;

                // In free play with cells spawning, every player gets the unlocked abilities;
                // level play keeps the abilities from the level row.
                if (level == null && spawnCells) {
                    current.abilities = unlockedAbilities;
                }
            }
        }

        // The marker starts on the first opponent seat in use.
        for (byte k = 1; k < players.length; ++k) {
            if (players[k] != null) {
                targetIndex = k;
                shownTarget = k;
                targetTimer = 0;
                break;
            }
        }

        // select the first ability slot the player owns
        selectedSkill = 0;
        if (player.abilities != 0) {
            // Each slot owns four bits; for abilities 0x0300 slots 0 and 1 are empty, so slot 2 is
            // selected.
            while ((player.abilities & 15 << (selectedSkill << 2)) == 0) {
                ++selectedSkill;
            }
        }
    }

    /**
     * Resets the per-game state that nothing else resets before the first tick of a game: the
     * chain counter, the queued result menu, the goal and the slide and hint timers. The player
     * is created after this call and is left alone.
     */
    private static void resetState() {
        groupList = new int[7][];
        chain = 0;
        queuedMenu = null;
        goalRule = -1;
        goalParam = 0;
        goalProgress = 0;
        goalMet = false;
        goalText = "";
        goalLayout = null;
        goalIndex = -1;
        timer = 0;
        timerCommand = -1;
        slideDir = 0;
        slidePos = 0;
    }

    /**
     * Empties all 36 places and drops any preset, so the next fill uses random colours unless a
     * preset is set again.
     */
    private static void resetBoard() {
        board = new short[6][6][];
        boardTiles = null;
    }

    /**
     * Creates every missing cell with a random colour 0 to 3 or the preset colour, in state 1 so
     * it animates in. With fill false it returns after the first new cell, so update adds one cell
     * per tick; it returns true only when nothing was missing.
     */
    private static boolean fillMissingCells(boolean fill) {
        boolean complete = true;

        int row = board.length;

        while (--row >= 0) {
            short[][] cells;
            int col = (cells = board[row]).length;

            while (--col >= 0) {
                short[] cell;
                if ((cell = cells[col]) == null) {
                    Draw.fill(cell = new short[14], 9, -1);
                    cell[0] = (short) Draw.randomInt(4);
                    cell[1] = 1;
                    cells[col] = cell;

                    if (boardTiles != null) {
                        cell[0] = boardTiles[col + row * 6];
                        // Cells are visited from the bottom right to the top left, so (0, 0) comes
                        // last and the preset is dropped once a full fill reaches it.
                        if (col == 0 && row == 0) {
                            boardTiles = null;
                        }
                    }

                    if (!fill) {
                        return false;
                    }

                    complete = false;
                }
            }
        }

        return complete;
    }

    /**
     * Record layout: selectedLevel, unlockedModes and unlockedCharacters as bytes,
     * unlockedAbilities as a short, shownTips as an int, then every counter as an int. Readers
     * must keep this order. Any failure
     * is ignored, and closeRecord and saveRecords are then skipped.
     */
    private static void saveProgress() {
        try {
            DataOutputStream out;
            (out = Draw.openOutput(1)).writeByte(selectedLevel);
            out.writeByte(unlockedModes);
            out.writeByte(unlockedCharacters);
            out.writeShort(unlockedAbilities);
            out.writeInt(shownTips);
            for (int i = 0; i < counters.length; ++i) {
                out.writeInt(counters[i]);
            }
            Draw.closeOutput();
            saveRecords();
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    /**
     * shownTips is used as an unlock bit set, so the message only appears the first time a bit is
     * set. bit must be 0..31. Bit 9 gives 272, which is replaced by 65546.
     */
    public static void showTip(int bit) {
        if ((shownTips & 1 << bit) == 0) {
            shownTips |= 1 << bit;
            int textId;
            switch ((textId = bit + 263)) {
                case 270:
                    textId = 65545;
                    break;
                case 272:
                    textId = 65546;
                    break;
                case 274:
                    textId = 65547;
                    break;
                case 275:
                    textId = 65548;
                    break;
                case 276:
                    textId = 65549;
                    break;
            }

            showNotice(textId, -1);
        }
    }

    /**
     * Shows a text panel for one text id with placeholders filled in: action, ability and help
     * list the keys of rows 6, 7 and 5 or 4, and mode 1 adds goal and move counts. Its next
     * command is 4101, which backs out of the top panel; with an action the text is added as an
     * entry with image 105 and that action.
     */
    private static Effect showNotice(int textId, int action) {
        String template = Draw.getText(textId);
        Hashtable values = new Hashtable();

        values.put("action", describeEntry(6, -1));
        values.put("ability", describeEntry(7, -1));
        // Help lists row 5's keys in portrait and row 4's otherwise, matching the keys that lead
        // to panel 18 in the skill menu for each orientation.
        values.put("help", describeEntry(isPortrait() ? 5 : 4, -1));
        switch (gameMode) {
            case 1:
                values.put("challenges", Integer.toString(goals.length));
                values.put("transforms", Integer.toString(movesTotal));
                break;
        }

        Effect menu;
        (menu = new Effect()).nextCommand = 4101;
        menu.selected = 0;
        menu.type = 10;
        menu.closable = false;
        if (action == -1) {
            menu.addText(Draw.wrapText(Draw.format(template, values)), 4);
        } else {
            menu.addEntry(105, action, 0, Draw.wrapText(Draw.format(template, values)));
        }

        pushScreen(menu);
        return menu;
    }

    public static boolean hasShownTips() {
        if (shownTips != 0) {
            return true;
        }
        return false;
    }

    public static void showResults(boolean won) {
        buildResultScreen(won, false);
    }

    /**
     * Builds the results panel for the game just ended and records statistics, unlocks and
     * progress. won is the outcome for the local player; direct shows the panel at once, otherwise
     * it waits behind a title popup. A tie at the top with a human player may instead switch to a
     * tie-break round and return without a panel.
     */
    private static void buildResultScreen(boolean won, boolean direct) {
        Effect menu = new Effect();

        int titleId = won ? 113 : 111;
        // After a level the panel's next command 7 plays the next level; free play uses 12.
        menu.nextCommand = playedLevel == -1 ? 12 : 7;
        menu.selected = 0;
        menu.backCommand = 11;
        menu.layout = 1;
        menu.type = 4;
        int count = 0;
        int remaining = players.length;

        while (--remaining >= 0) {
            if (players[remaining] != null) {
                ++count;
            }
        }

        Player[] ranking = new Player[count];
        int filled = 0;

        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                ranking[filled++] = players[i];
            }
        }

        // bubble sort, highest score first
        for (int pass = 0; pass < count; ++pass) {
            int k = count;
            while (--k > 0) {
                Player a1 = ranking[k - 1];
                Player b1 = ranking[k];

                // Ties put undefeated players first, and after a direct loss the local player goes
                // last among equals.
                if ((a1.score < b1.score || (a1.score == b1.score && a1.isDefeated() && !b1.isDefeated()) || (a1.score == b1.score && a1.isLocal() && direct && !won))) {
                    ranking[k - 1] = b1;
                    ranking[k] = a1;
                }
            }
        }

        switch (gameMode) {
            case 0:
                if (!direct) {
                    titleId = 112;
                    menu.addTextId(112, 17);
                    menu.addItem(107, 20);
                }
                menu.addText(Draw.wrapText(new StringBuffer().append(Draw.getText(122)).append(' ').append(ranking[0].score).toString()), 20);
                menu.addItem(107, 20);
                break;
            case 1:
                menu.addTextId(won ? 113 : 111, 17);
                menu.addItem(107, 20);
                menu.addText(Draw.wrapText(new StringBuffer().append(Draw.getText(59)).append(' ').append(Math.max(0, getGoalNumber() - (won ? 0 : 1))).append('/').append(getGoalCount()).append('\n').append('\n').append(Draw.getText(128)).append(' ').append(getMovesLeft()).append('/').append(getMovesTotal()).toString()), 20);
                menu.addItem(107, 20);
                break;
            case 2:
            case 7:
                if (ranking[0].score == ranking[1].score) {
                    // a tie at the top that involves a non-computer player goes to a deciding round
                    boolean tieWithHuman = false;
                    int topScore = ranking[0].score;

                    int k = ranking.length;

                    while (--k >= 0) {
                        Player entry;
                        (entry = ranking[k]).refresh();
                        if (entry.score == topScore) {
                            // Tied players keep playing at their base speed; the rest are frozen
                            // at speed 0.
                            entry.speed = entry.baseSpeed;
                            if (!entry.isComputer()) {
                                tieWithHuman = true;
                            }
                        } else {
                            entry.speed = 0;
                        }
                    }

                    if (tieWithHuman && !direct) {
                        setMode(8);
                        return;
                    }
                }
            // Mode 8, and modes 2 and 7 without a tie-break, decide the outcome by whether seat 0
            // ranks first unless direct; mode 2's time-out passes false, which this replaces.
            case 8:
                if (!direct) {
                    won = ranking[0] == players[0];
                }
            case 3:
            case 4:
                menu.addTextId(titleId = won ? 113 : 111, 17);
                menu.addItem(107, 20);

                for (int k = 0; k < count; k++) {
                    Player entry = ranking[k];
                    // Each line shows the rank text, the character name and a mode score; the
                    // first entry is marked 2 and the last 1.
                    StringBuffer line = new StringBuffer().append(Draw.getText(k + 118)).append('\n').append(Draw.getText(15 + entry.character));

                    switch (gameMode) {
                        case 2:
                        case 7:
                        case 8:
                            line = line.append('\n').append(Draw.getText(110)).append(' ').append(entry.score);
                            break;
                        case 4: {
                            StringBuffer prefix = line.append('\n');
                            if (entry.isDefeated()) {
                                // Mode 4 scores are milliseconds survived, so 83500 shows as 1:23;
                                // players still in play show text 125 instead.
                                int minutes = entry.score / 60000;
                                int seconds = entry.score / 1000 % 60;
                                StringBuffer time = prefix.append(Draw.getText(127)).append(' ').append(minutes).append(':');
                                if (seconds < 10) {
                                    time = time.append('0');
                                }
                                line = time.append(seconds);
                                break;
                            }
                            line = prefix.append(Draw.getText(125));
                            break;
                        }
                        default:
                            break;
                    }

                    menu.addEntry(entry.isComputer() ? 105 : 106, entry.portrait, k == 0 ? 2 : (k == count - 1 ? 1 : 0), Draw.wrapText(line.toString()));
                    menu.addItem(107, 20);
                }
                break;
            case 5: {
                StringBuffer text = new StringBuffer();
                int totalSeconds;
                int minutes = (totalSeconds = modeTimer / 1000) / 60;
                int seconds = totalSeconds % 60;
                StringBuffer line = text.append(Draw.getText(126)).append('\n').append(minutes).append(':');
                if (seconds < 10) {
                    line = line.append('0');
                }
                menu.addText(Draw.wrapText(line.append(seconds).append('\n').append('\n').toString()), 4);
                break;
            }
            default:
                break;
        }
        switch (gameMode) {
            case 0:
                // Free play (playedLevel -1) keeps one best score per loadByte(10) slot; level
                // play always uses slot 0.
                byte recordSlot = playedLevel != -1 ? 0 : loadByte(10);
                if (counters[recordSlot] < player.score) {
                    counters[recordSlot] = player.score;
                    menu.addItem(101, 116);
                    menu.addItem(107, 20);
                }
                break;
            case 1:
                if (getMovesLeft() != getMovesTotal()) {
                    // Mode 1 records goals set and goals completed per difficulty, but only when
                    // at least one move was used.
                    int rounds = getGoalNumber() - (won ? 0 : 1);
                    counters[9 + difficulty] += getGoalCount();

                    counters[12 + difficulty] += Math.max(rounds, 0);
                }
                break;
            case 2:
            case 7:
            case 8:
                if (gameMode == 8) {
                    if (won) {
                        counters[27] += 1;
                    }
                }
                // Seconds played are the limit minus the time left: with a 120-second limit the
                // total is 120999, and with 30999 left, 90 is added.
                int limit = playedLevel != -1 ? LevelData.levels[playedLevel][2] : LevelData.timeLimits[loadByte(10)] * 60;

                int total = limit * 1000;
                total += 999;
                int used = total - modeTimer;

                counters[19 + difficulty] += used / 1000;
                break;
            case 3:
                ++counters[29 + difficulty];
                if (won) {
                    ++counters[32 + difficulty];
                }
                break;
            case 4:
                ++counters[39 + difficulty];
                if (won) {
                    ++counters[42 + difficulty];
                }
                break;
            case 5:
                // Mode 5 keeps the shortest winning time per difficulty, treating 0 as no record
                // yet.
                if (won && (counters[45 + difficulty] > modeTimer / 1000 || counters[45 + difficulty] == 0)) {
                    counters[45 + difficulty] = modeTimer / 1000;
                    menu.addItem(101, 116);
                    menu.addItem(107, 20);
                }
                break;
        }

        if (playedLevel != -1) {
            if (won) {
                // unlock whatever the finished level grants and list the new entries
                short[] level;
                // Only bits not already unlocked count as new, so replaying a won level lists
                // nothing.
                int newItems = (level = LevelData.levels[playedLevel])[11] & ~unlockedModes;
                int newCharacters = level[12] & ~unlockedCharacters;
                int newAbilities = level[13] & ~unlockedAbilities;

                unlockedModes |= newItems;
                unlockedCharacters |= newCharacters;
                unlockedAbilities |= newAbilities;
                if (newItems != 0) {
                    menu.addItem(101, 108);

                    for (int bit = 0; bit < 8; bit++) {
                        if ((newItems & 1 << bit) != 0) {
                            menu.addEntry(105, 9, bit, Draw.wrapText(new StringBuffer().append(Draw.getText(bit + 200)).append('\n').append('\n').append(Draw.getText(bit + 208)).toString()));
                        }
                    }

                    menu.addItem(107, 20);
                }

                if (newCharacters != 0) {
                    menu.addItem(101, 98);
                    for (int bit = 0; bit < 8; bit++) {
                        if ((newCharacters & 1 << bit) != 0) {
                            menu.addEntry(105, (bit << 1) + 124, 0, Draw.wrapText(new StringBuffer().append(Draw.getText(bit + 15)).append('\n').append('\n').append(Draw.getText(bit + 23)).toString()));
                        }
                    }
                    menu.addItem(107, 20);
                }

                if (newAbilities != 0) {
                    menu.addItem(101, 55);
                    // Ability bits are grouped in fours by slot, and bits 0 to 2 of each group are
                    // listed. For example bit 1 of group 1 uses image 153 and texts 35 and 47.
                    for (int group = 0; group < 4; group++) {
                        for (int bit = 0; bit < 3; bit++) {
                            if ((newAbilities & 1 << bit << (group << 2)) != 0) {
                                menu.addEntry(105, bit + 149 + group * 3, 0, Draw.wrapText(new StringBuffer().append(Draw.getText(bit + 31 + group * 3)).append('\n').append('\n').append(Draw.getText(bit + 43 + group * 3)).toString()));
                            }
                        }
                    }
                    menu.addItem(107, 20);
                }

                // After the last level the selection wraps to 0, the next command becomes 8 and
                // back is disabled.
                if (++selectedLevel < LevelData.levels.length) {
                    menu.nextCommand = 7;
                } else {
                    selectedLevel = 0;
                    menu.nextCommand = 8;
                    menu.backCommand = -1;
                }
            }

            // A direct loss in level play offers only command 11.
            if (!won && direct) {
                menu.nextCommand = 11;
                menu.backCommand = -1;
            }
        }
        // Direct results show at once. Otherwise the menu waits in queuedMenu behind a message
        // while gameState is 5.
        if (direct) {
            pushScreen(menu);
        } else {
            queuedMenu = menu;

            // The title popup is type 6, which lives until it has fallen off the screen.
            showPopup(6, Draw.getText(titleId), 0, boardWidth / 2, boardHeight / 2);
            gameState = 5;
        }

        // Progress is saved whichever way the panel is shown.
        saveProgress();
        Draw.stopSounds();
        Draw.playMusic(-1);
        Draw.playCue(won ? 15 : 16);
    }

    /**
     * Moves the cursor in state 0, or starts or continues a line move in state 3. dir uses the
     * order 0 up, 1 right, 2 down, 3 left.
     */
    private static void moveCursor(int dir) {
        switch (gameState) {
            case 0:
                // At most one cursor step per 200 units, so at 70 per frame a held key steps every
                // third frame.
                if (lastMoveTime > elapsedMillis - 200) {
                    break;
                }

                lastMoveTime = elapsedMillis;

                cursorCol += dirX(dir);
                cursorRow += dirY(dir);

                if (cursorCol >= 6) {
                    cursorCol = 0;
                }
                if (cursorRow >= 6) {
                    cursorRow = 0;
                }
                if (cursorCol < 0) {
                    cursorCol = 5;
                }
                if (cursorRow < 0) {
                    cursorRow = 5;
                }
                break;
            case 3:
                if (pendingDir == -1) {
                    // pendingDir -1 means no line is moving. The direction's bit must be set in
                    // allowedDirs and clear in blockedDirs. Otherwise the mask resets to all four
                    // directions and play returns to state 0.
                    if ((allowedDirs & ~blockedDirs & 1 << dir) == 0) {
                        allowedDirs = 15;
                        gameState = 0;

                        break;
                    }

                    pendingDir = dir;
                    keepPending = false;
                    moveStep = 0;
                    // mark the whole line that is about to move
                    if ((dir & 1) == 0) {
                        int i;
                        for (i = 6; --i >= 0; board[i][cursorCol][1] = 2) {
                        }
                    } else {
                        int i;
                        for (i = 6; --i >= 0; board[cursorRow][i][1] = 2) {
                        }
                    }

                    // With setting 8 at 0 the move is locked to its axis: a vertical move leaves 5
                    // (up and down), a horizontal one 10 (right and left).
                    if (loadByte(8) == 0) {
                        allowedDirs = (byte)(5 << (dir & 1));
                    }

                    // Refreshes group flags so the marked line and any groups show right away.
                    collectGroups(false);
                    break;
                }

                // Pressing the moving direction again keeps the move going; any other direction
                // stops it after the next shift.
                keepPending = pendingDir == dir;
                break;
        }
    }

    // Rotates one row or column of the board by one cell in the given direction.
    private static void shiftBoard(int line, int fixed, int dir) {

        // line is the cursor column and fixed the cursor row, as both callers pass them. Direction
        // 0 moves a column up, so top to bottom a, b, c, d, e, f becomes b, c, d, e, f, a; 2 moves
        // it down, and 1 and 3 move the row right and left.
        switch(dir) {
            case 0: {
                short[] first = board[0][line];
                int i = 0;
                while (i < 5) {
                    board[i][line] = board[i + 1][line];

                    i++;
                }
                board[5][line] = first;
                break;
            }
            case 1: {
                short[] last = board[fixed][5];
                int i = 6;

                while (--i >= 1) {
                    board[fixed][i] = board[fixed][i - 1];
                }
                board[fixed][0] = last;
                break;
            }
            case 2: {
                short[] last = board[5][line];
                int i = 6;

                while (--i >= 1) {
                    board[i][line] = board[i - 1][line];
                }
                board[0][line] = last;
            }
            break;
            case 3: {
                short[] first = board[fixed][0];
                int i = 0;
                while (i < 5) {
                    board[fixed][i] = board[fixed][i + 1];
                    i++;
                }

                board[fixed][5] = first;
                break;
            }
        }

        // Unless the move continues, the line's cells leave state 2 and groups are checked again;
        // tip 9 shows the first time a move makes a group.
        if (!keepPending) {
            int row = 6;
            while (--row >= 0) {
                short[][] cells = board[row];
                int col = 6;
                while (--col >= 0) {
                    short[] cell;
                    if ((cell = cells[col]) != null && cell[1] == 2) {
                        cell[1] = 0;
                    }
                }
            }

            if (collectGroups(false) != 0) {
                showTip(9);
            }
        }

        // The cursor follows the cell it was on, wrapping at the board edges.
        cursorCol += dirX(dir);
        cursorRow += dirY(dir);

        if (cursorCol < 0) {
            cursorCol = 5;
        }
        if (cursorCol >= 6) {
            cursorCol = 0;
        }
        if (cursorRow < 0) {
            cursorRow = 5;
        }

        if (cursorRow >= 6) {
            cursorRow = 0;
        }
        // (bonusBlockRow, bonusBlockCol) is the top-left of a 2x2 block, so both must be at most 4.
        if (bonusBlockTimer > 0) {
            short[] corner;
            if ((corner = board[bonusBlockRow][bonusBlockCol]) != null) {
                // the 2x2 block must consist of settled cells of the same kind
                short kind = corner[0];
                boolean matched = true;
                int dy = 2;

                while (--dy >= 0) {
                    int dx = 2;

                    while (--dx >= 0) {
                        short[] cell;
                        if ((cell = board[bonusBlockRow + dy][bonusBlockCol + dx]) == null || cell[1] != 0 || cell[0] != kind) {
                            matched = false;
                            break;
                        }
                    }
                }

                // A matched block gives its first cell without a timer, scanning row by row, a
                // timer, and the bonus then ends.
                if (matched) {
                    search:
                    for (int dy2 = 0; dy2 < 2; dy2++) {
                        for (int dx = 0; dx < 2; dx++) {
                            short[] cell;
                            if ((cell = board[bonusBlockRow + dy2][bonusBlockCol + dx])[8] == 0) {
                                startCellTimer(cell);
                                break search;
                            }
                        }
                    }

                    bonusBlockTimer = 0;
                    return;
                }
            }
        }
    }

    private static void activateCell() {
        switch (gameState) {
            case 0:
            case 3:
                // Any collected group moves play to state 2, and in mode 1 uses up one move.
                if (collectGroups(true) > 0) {
                    gameState = 2;

                    switch (gameMode) {
                        case 1:
                            --movesLeft;
                        default:
                            break;
                    }
                    chain = 0;

                    applyResults(false);
                }
        }
    }

    // Maps a screen position to an ability slot: -1 outside the panel, -2 for a slot the player does not own.
    private static byte skillAt(int x, int y) {

        // In portrait with skillPanelX 4, a tap at x 130 is 126 pixels in, which falls in slot 2.
        if (portrait) {
            if (y > skillPanelY) {
                int offset = x - skillPanelX;
                if (offset >= 0 && offset < 232) {
                    byte slot = (byte) (offset / 58);

                    if ((player.abilities & 15 << (slot << 2)) != 0) {
                        return slot;
                    }

                    return -2;
                }
            }
        } else if (x > skillPanelX) {
            int offset =  y - skillPanelY;

            if (offset >= 0 && offset < 232) {
                byte slot = (byte) (offset / 58);
                if ((player.abilities & 15 << (slot << 2)) != 0) {
                    return slot;
                }
                return -2;
            }
        }

        return -1;
    }

    /**
     * Puts the cursor on the tapped cell and leaves key move state, even when the tap misses the
     * board.
     */
    private static void handleTap(int tapX, int tapY) {
        int cellWidth  = Draw.imageWidth(60);
        int cellHeight = Draw.imageHeight(60);
        int col = (tapX - originX) / cellWidth;
        int row = (tapY - originY) / cellHeight;
        if (isOnBoard(tapX, tapY)) {
            // cursorCol takes the column and cursorRow the row, in the order shiftBoard receives
            // them.
            cursorCol = (byte) col;
            cursorRow = (byte) row;
        }
        if (gameState == 3) {
            gameState = 0;
        }
    }

    /**
     * Applies a pending drag in state 4: shifts the selected line one cell at a
     * time until the remaining offset is below half a cell.
     */
    private static void applyDrag() {
        switch (gameState) {
            case 4:
                int cellWidth  = Draw.imageWidth(60);
                int cellHeight = Draw.imageHeight(60);
                int stepX = cellWidth  * dirX(pendingDir);
                int stepY = cellHeight * dirY(pendingDir);
                // The loop always shifts at least once. With 20-pixel cells and dragX 30 moving
                // right, one shift leaves 10, which is not more than half a cell, so it stops.
                do {
                    shiftBoard(cursorCol, cursorRow, pendingDir);
                    dragX  -= stepX;
                    dragY -= stepY;
                } while (pendingDir == directionOf(dragX, dragY)
                        && (Math.abs(dragX)  > cellWidth  / 2
                         || Math.abs(dragY) > cellHeight / 2));
                gameState = 0;
                pendingDir = -1;
                dragX  = 0;
                dragY = 0;
                break;
            default:
                return;
        }
    }

    /** Returns x direction for the given direction index. */
    public static int dirX(int dir) {
        switch (dir) {
            case 0:  return  0;
            case 1:  return  1;
            case 2:  return  0;
            case 3:  return -1;
            default: return  0;
        }
    }

    /** Returns y direction for the given direction index (y increases downward). */
    public static int dirY(int dir) {
        switch (dir) {
            case 0:  return -1;
            case 1:  return  0;
            case 2:  return  1;
            case 3:  return  0;
            default: return  0;
        }
    }

    /**
     * Maps a delta vector to a direction.  Returns -1 when both components
     * are zero (no movement).  Dominant axis wins.
     */
    private static byte directionOf(int dx, int dy) {
        if (dx == 0 && dy == 0) return -1;
        // Equal parts go vertical: (5, 5) gives 2 and (5, -5) gives 0.
        if (Math.abs(dx) > Math.abs(dy)) {
            return (byte)(dx < 0 ? 3 : 1);
        }
        return (byte)(dy < 0 ? 0 : 2);
    }

    /** Returns true if (col, row) is inside the board. */
    private static boolean isInBounds(int col, int row) {
        return col >= 0 && row >= 0 && col < 6 && row < 6;
    }

    /**
     * Returns true if the screen point lies on a board cell. A point left of or above the board
     * is off it, though the division toward zero would give column or row 0.
     */
    private static boolean isOnBoard(int x, int y) {
        return x >= originX && y >= originY
                && isInBounds((x - originX) / Draw.imageWidth(60), (y - originY) / Draw.imageHeight(60));
    }

    /** Packs two byte values into a short: high in bits 8-15, low in bits 0-7. */
    public static short packPair(int hi, int lo) {
        // For example packPair(2, -1) is 0x02FF, matching the layout of level events read in
        // update.
        return (short)((hi << 8) | (lo & 0xFF));
    }

    /** Returns the game mode. */
    public static int getMode() {
        // gameMode is the mode set by setMode; gameState is a separate board substate.
        return gameMode;
    }

    /**
     * Switches to a new game mode, updating the statistics counters and
     * preparing the board for the state.
     */
    public static void setMode(int mode) {
        // goalRules is cleared on every change and set again only for modes 1 and 7; it enables
        // rule progress in applyResults.
        goalRules = false;
        gameMode = (byte) mode;
        // Modes 7 and 8 count how often they are entered.
        switch (gameMode) {
            case 7:
                counters[28]++;
                break;
            case 8:
                counters[26]++;
                break;
        }
        switch (gameMode) {
            case 7:
            case 1:
                resetBoard();
                goals = null;
                goalLayout = null;
                goalRule  = -1;
                goalMet = true;
                goalText = "";
                goalRules = true;
                break;
            case 5: {
                // Mode 5 builds a solved puzzle, then scrambles it. The board is split into six
                // blocks of two columns by three rows, each one colour.
                boardTiles = new byte[36];
                int colorMask = 0;
                int remaining = 0;
                int colorCount = 2;
                switch (loadByte(9)) {
                    case 1:
                        colorCount = 2;
                        break;
                    case 2:
                        colorCount = 4;
                        break;
                    case 3:
                        colorCount = 6;
                        break;
                }
                // pick colorCount distinct colours
                for (int k = colorCount; --k >= 0; ) {
                    // colorCount distinct bits come from the first four colours, or from eight
                    // when more than four are needed.
                    colorMask |= 1 << Draw.randomBitIndex((colorCount <= 4 ? 15 : 255) & ~colorMask);
                }
                // fill the board with 2x3 blocks of one colour each
                for (int x = 0; x < 6; x += 2) {
                    for (int y = 0; y < 6; y += 3) {
                        // Colours are dealt without repeats until all are used, then the set is
                        // refilled; with two colours each pair of blocks gets both colours in
                        // random order.
                        if (remaining == 0) {
                            remaining = colorMask;
                        }
                        byte color = (byte) Draw.randomBitIndex(remaining);
                        remaining &= ~(1 << color);
                        boardTiles[x + y * 6] = color;
                        boardTiles[x + (y + 1) * 6] = color;
                        boardTiles[x + (y + 2) * 6] = color;
                        boardTiles[x + 1 + y * 6] = color;
                        boardTiles[x + 1 + (y + 1) * 6] = color;
                        boardTiles[x + 1 + (y + 2) * 6] = color;
                    }
                }
                // scramble by rotating random rows and columns
                for (int step = 100; --step >= 0; ) {
                    // Case 0 rotates a chosen row right, case 1 a chosen column down, a chosen
                    // number of steps.
                    switch (Draw.randomInt(2)) {
                        case 0: {
                            int line = Draw.randomBetween(1, 5);
                            int shifts = Draw.randomBetween(1, 5);
                            while (--shifts >= 0) {
                                byte last = boardTiles[line * 6 + 6 - 1];
                                for (int k = 6; --k > 0; ) {
                                    boardTiles[line * 6 + k] = boardTiles[line * 6 + k - 1];
                                }
                                boardTiles[line * 6] = last;
                            }
                            break;
                        }
                        case 1: {
                            int line = Draw.randomBetween(1, 5);
                            int shifts = Draw.randomBetween(1, 5);
                            while (--shifts >= 0) {
                                // Index line + 30 is the bottom cell of that column.
                                byte last = boardTiles[line + 30];
                                for (int k = 6; --k > 0; ) {
                                    boardTiles[k * 6 + line] = boardTiles[k * 6 + line - 6];
                                }
                                boardTiles[line] = last;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            // Falls through, so mode 8 also resets the board after converting the actors.
            case 8:
                // Projectiles in flight become type 1 explosions with a new animation, so they
                // play out and vanish in updateSprites.
                for (int i = spriteCount; --i >= 0; ) {
                    short[] actor = sprites[i];
                    switch (actor[0]) {
                        case 2:
                        case 3:
                        case 5:
                            actor[0] = 1;
                            Draw.setAnimation(actor, 5, 7);
                            continue;
                        case 4:
                        case 6:
                            actor[0] = 1;
                            Draw.setAnimation(actor, 5, 6);
                            continue;
                    }
                }
                Draw.playMusic(8);
                // fall through
            case 2:
                resetBoard();
                break;
        }
        // Every mode change leaves the board substate at 1 and rebuilds the menu.
        gameState = 1;
        layoutBoard();
    }

    public static byte getDifficulty() {
        return difficulty;
    }

    /** Returns true if the given bit is set in unlockedModes. */
    public static boolean isModeUnlocked(int bit) {
        return (unlockedModes & (1 << bit)) != 0;
    }

    /** Returns true if the given bit is set in unlockedCharacters. */
    public static boolean isCharacterUnlocked(int bit) {
        return (unlockedCharacters & (1 << bit)) != 0;
    }

    /** Returns true if there is an active drag direction. */
    private static boolean isBusy() {
        return pendingDir != -1;
    }

    /** Returns true when the cell belongs to a found group (flag 2). */
    private static boolean isInGroup(short[] cell) {
        return (cell[2] & 2) != 0;
    }

    /**
     * Clears the specified bit in cell[2] for all board cells.
     */
    private static void clearFlag(int flag, boolean flag2) {
        for (int r = 0; r < 6; r++) {
            short[][] row = board[r];
            for (int c = 0; c < 6; c++) {
                short[] cell = row[c];
                if (cell != null) {
                    cell[2] &= ~flag;
                }
            }
        }
    }

    /**
     * Recursive flood fill: sets or clears the specified bit in cell[2] for every cell
     * reachable from (col, row) that shares the same colour.
     *
     * @param set true = mark cells; false = clear cells
     */
    private static void setFlag(int col, int row, int flag, boolean set) {
        short[] state = board[row][col];
        if (state[1] != 0) return;  // busy cell — stop flood
        if (set) {
            state[2] |= flag;
        } else {
            state[2] &= ~flag;
        }
        int di = 4;
        while (--di >= 0) {
            int nc = col + dirX(di);
            int nr = row + dirY(di);
            // Neighbours are followed only if they share the colour and do not yet have the wanted
            // flag state, so each cell is entered once.
            if (isInBounds(nc, nr)
                    && board[nr][nc] != null
                    && ((board[nr][nc][2] & flag) != 0) != set
                    && board[nr][nc][0] == state[0]) {
                setFlag(nc, nr, flag, set);
            }
        }
    }

    /**
     * Scans the entire board and finds all groups >= 5 cells.
     * When storeGroups=true, also fills groupList with group metadata.
     * In mode 5 groups only count when every board cell belongs to one.
     *
     * Returns the number of qualifying groups found.
     */
    private static int collectGroups(boolean storeGroups) {
        clearFlag(2, false);  // clear group flag
        clearFlag(8, false);  // clear visited flag
        int groupCount = 0;
        if (storeGroups) {
            int gi = groupList.length;
            while (--gi >= 0) groupList[gi] = null;
        }
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                if (board[row][col] == null) continue;
                if ((board[row][col][2] & 8) != 0) continue;  // already visited
                short id = board[row][col][0];
                int groupSize;
                // floodCount marks the whole same-colour area as visited, so its other cells are
                // skipped later in the scan; only areas of five or more become groups.
                if ((groupSize = floodCount(col, row, id, null, 0)) < 5) continue;
                setFlag(col, row, 2, true);
                if (storeGroups) {
                    int[] group = groupList[groupCount] = new int[10];
                    // A line group is a full row or column of one colour with no same colour
                    // beside it, which makes it exactly a six-cell straight group.
                    boolean isHorizLine = true;
                    boolean isVertLine  = true;
                    for (int c = 0; c < 6; c++) {
                        if (board[row][c] == null
                                || board[row][c][0] != id
                                || (isInBounds(c, row - 1) && board[row - 1][c] != null
                                        && board[row - 1][c][0] == id)
                                || (isInBounds(c, row + 1) && board[row + 1][c] != null
                                        && board[row + 1][c][0] == id)) {
                            isHorizLine = false;
                            break;
                        }
                    }
                    for (int r = 0; r < 6; r++) {
                        if (board[r][col] == null
                                || board[r][col][0] != id
                                || (isInBounds(col - 1, r) && board[r][col - 1] != null
                                        && board[r][col - 1][0] == id)
                                || (isInBounds(col + 1, r) && board[r][col + 1] != null
                                        && board[r][col + 1][0] == id)) {
                            isVertLine = false;
                            break;
                        }
                    }
                    group[3] = col;
                    group[4] = row;
                    group[0] = board[row][col][0];
                    group[2] = (isVertLine ? 1 : 0) | (isHorizLine ? 16 : 0);
                    group[1] = groupSize;
                }
                groupCount++;
            }
        }
        clearFlag(8, false);  // clear visited after scan

        switch (gameMode) {
            // In mode 5 groups only score when they cover the whole board; otherwise all found
            // groups are discarded and 0 is returned.
            case 5:
                boolean full = true;
                for (int r = 6; --r >= 0;) {
                    short[][] row = board[r];
                    for (int c = 6; --c >= 0;) {
                        short[] cell = row[c];
                        if (cell == null || !isInGroup(cell)) {
                            full = false;
                            break;
                        }
                    }
                }
                if (!full) {
                    clearFlag(2, false);
                    for (int gi = groupList.length; --gi >= 0;) {
                        groupList[gi] = null;
                    }
                    groupCount = 0;
                }
        }
        return groupCount;
    }

    /**
     * Recursively floods from (col, row) over idle, unvisited cells of the
     * given colour.
     *
     * Modes (passed to `mode`):
     *   0 = mark visited and count the cells
     *   1 = mark visited and count only cells with a timer (cell[8])
     *   2 = set the cell state to 4 and flag cells that have a timer
     * When group is given, its bounds [6]..[9] are widened to the visited cells.
     */
    private static int floodCount(int col, int row, int toMark, int[] group, int mode) {
        if (!isInBounds(col, row)) return 0;
        short[] cell = board[row][col];
        if (cell == null || cell[0] != toMark || cell[1] != 0 || (cell[2] & 8) != 0)
            return 0;
        int count = 0;
        switch (mode) {
            case 0:
                cell[2] |= 8;
                count++;
                break;
            case 1:
                cell[2] |= 8;
                if (cell[8] != 0) count++;
                break;
            case 2:
                cell[1] = 4;
                cell[5] = 0;
                if (cell[8] != 0) cell[9] = 1;
                break;
        }
        if (group != null) {
            if (row < group[6]) group[6] = row;
            if (col < group[7]) group[7] = col;
            if (col > group[8]) group[8] = col;
            if (row > group[9]) group[9] = row;
        }
        return count
                + floodCount(col + 1, row,     toMark, group, mode)
                + floodCount(col,     row + 1, toMark, group, mode)
                + floodCount(col - 1, row,     toMark, group, mode)
                + floodCount(col,     row - 1, toMark, group, mode);
    }

    /**
     * Scores every group on the board, marks its cells for removal, shows the
     * score texts, plays a sound and updates the active rule's progress.
     * With commitPhase the group count is added to chain.
     *
     * Returns true if at least one group was found.
     */
    private static boolean applyResults(boolean commitPhase) {
        collectGroups(true);
        int cellWidth  = Draw.imageWidth(60);
        int cellHeight = Draw.imageHeight(60);
        int totalCells    = 0;
        int totalGroups   = 0;
        int groupsQueried = 0;
        for (int gi = 0; gi < groupList.length; gi++) {
            if (groupList[gi] != null) {
                totalCells += groupList[gi][1];
                groupsQueried++;
            }
        }
        // Player clears set totalGroups and leave chain alone; cascade clears add to chain and
        // keep totalGroups 0, so group factor index 0 applies to them.
        if (commitPhase) chain += groupsQueried;
        else             totalGroups = groupsQueried;

        boolean clearedAll = totalCells == 36;
        boolean hitTimed   = false;
        boolean didSkill   = false;

        // Energy is spent only on the player's own clear.
        if (totalGroups > 0 && player.energy > 0) player.energy--;

        int mergedMinRow = -1;
        int mergedMinCol = -1;
        int mergedMaxCol = -1;
        int mergedMaxRow = -1;

        for (int gi = 0; gi < groupList.length && groupList[gi] != null; gi++) {
            int[] group = groupList[gi];
            int timedCount = floodCount(group[3], group[4], group[0], null, 1);
            int groupSize = group[1];
            int sizeFactor = groupSize < LevelData.sizeFactors.length
                    ? LevelData.sizeFactors[groupSize]
                    : LevelData.sizeFactors[LevelData.sizeFactors.length - 1];
            int groupFactor = totalGroups < LevelData.groupFactors.length
                    ? LevelData.groupFactors[totalGroups]
                    : LevelData.groupFactors[LevelData.groupFactors.length - 1];
            int chainFactor = chain < LevelData.chainFactors.length
                    ? LevelData.chainFactors[chain]
                    : LevelData.chainFactors[LevelData.chainFactors.length - 1];
            int clearFactor = clearedAll ? 3000 : 1000;
            int lineFactor = group[2] != 0 ? 1650 : 1000;
            hitTimed |= timedCount > 0;
            didSkill |= group[2] != 0;
            switch (player.character) {
                case 3:
                    // Character 3 gains 9 percent on chain factors.
                    if (chain != 0) {
                        chainFactor = chainFactor * 109 / 100;
                    }
                    break;
            }
            // The factor product is truncated after each step. With all table factors at 1000, a
            // six-cell group scores 480, or 792 as a line group with factor 1650; each timed cell
            // adds 1620 before scaling.
            int score = (groupSize * 80 + timedCount * 1620)
                    * (sizeFactor * 1000 / 1000 * groupFactor / 1000 * chainFactor / 1000
                            * clearFactor / 1000 * lineFactor / 1000)
                    / 1000;
            player.addScore(group[0], score);
            // Bounds start at the seed cell before the marking flood widens them.
            group[7] = group[8] = group[3];
            group[6] = group[9] = group[4];
            // Visited flags left by the timed count are cleared, since the marking flood does not
            // enter visited cells.
            clearFlag(8, false);
            // Mode 2 sets each cell's state to 4. This marks the cell for removal and also keeps
            // the flood from entering it again, since floodCount only enters idle cells. It
            // returns 0, so only the bounds it widens in group[6]..group[9] matter.
            floodCount(group[3], group[4], group[0], group, 2);  // mark for removal and expand bounds
            int minRow = group[6];
            int minCol = group[7];
            int maxCol = group[8];
            int maxRow = group[9];

            // Line groups get their own popup, type 1 for vertical and 2 for horizontal; other
            // groups are merged into one box for a single popup.
            if (group[2] != 0) showPopup(group[2] == 1 ? 1 : 2, Draw.getText(114), 0,
                    (minCol * cellWidth + maxCol * cellWidth + cellWidth) / 2,
                    (minRow * cellHeight + maxRow * cellHeight + cellHeight) / 2);
            else {
                if (minRow < mergedMinRow || mergedMinRow == -1) mergedMinRow = minRow;
                if (minCol < mergedMinCol || mergedMinCol == -1) mergedMinCol = minCol;
                if (maxCol > mergedMaxCol || mergedMaxCol == -1) mergedMaxCol = maxCol;
                if (maxRow > mergedMaxRow || mergedMaxRow == -1) mergedMaxRow = maxRow;
            }
            if (group[2] != 0) {
                counters[52]++;
            }
            if (commitPhase) {
                counters[51]++;
            } else counters[50]++;
        }

        // The merged popup shows a full-board clear, a chain step or the number of groups.
        if (mergedMinRow != -1) {
            int arg = 0;
            int template;
            String s;
            if (clearedAll) {
                template = 5;
                s = Draw.getText(56);
            } else if (chain > 0) {
                template = 4;
                s = Draw.getText(chain > 1 ? 58 : 57);
                arg = chain - 1;
            } else {
                template = 3;
                s = Draw.getText(99);
                arg = totalGroups - 1;
            }
            showPopup(template, s, arg,
                    (mergedMinCol * cellWidth + mergedMaxCol * cellWidth + cellWidth) / 2,
                    (mergedMinRow * cellHeight + mergedMaxRow * cellHeight + cellHeight) / 2);
        }

        if (totalCells != 0) {
            // One sound per clear, by priority: timed cell, line group, chain, plain clear.
            if (hitTimed)          Draw.playCue(22);
            else if (didSkill)     Draw.playCue(18);
            else if (chain > 0) Draw.playCue(19);
            else                   Draw.playCue(17);
        }
        if (clearedAll && gameMode != 5) counters[53]++;

        if (goalRules && totalCells != 0) {
            int savedLoadStep = goalProgress;
            switch (goalRule) {
                // Rule 10 is met once no idle cell still has a timer.
                case 10:
                    goalMet = true;
                    for (int r = 6; --r >= 0; ) {
                        short[][] row = board[r];
                        for (int c = 6; --c >= 0; ) {
                            short[] cell = row[c];
                            if (cell != null && (cell[8] != 0 && ((cell[1] == 0)))) {
                                goalMet = false;
                                break;
                            }
                        }
                    }
                    break;
                case 11:
                    int sumMask = 0;
                    for (int gi = groupList.length; --gi >= 0; ) {
                        if (groupList[gi] != null) {
                            sumMask |= 1 << groupList[gi][0];
                        }
                    }
                    // Met only when every cleared group has colour goalParam and the number of
                    // groups equals goalProgress.
                    if ((1 << goalParam) == sumMask && totalGroups == goalProgress) goalMet = true;
                    break;
                // Rule 12 needs the cells cleared in one go to equal goalProgress exactly.
                case 12:
                    int grandTotal = 0;
                    for (int gi = groupList.length; --gi >= 0; ) {
                        if (groupList[gi] != null) {
                            grandTotal += groupList[gi][1];
                        }
                    }
                    if (goalProgress == grandTotal) goalMet = true;
                    break;
                // Rules 0, 1 and 2 count down line groups, groups cleared in a chain, and groups
                // in a player clear.
                case 0:
                    for (int gi = groupList.length; --gi >= 0;) {
                        if (groupList[gi] != null && groupList[gi][2] != 0) goalProgress--;
                    }
                    break;
                case 1:
                    if (chain != 0) {
                        for (int gi = groupList.length; --gi >= 0; ) {
                            if (groupList[gi] != null) goalProgress--;
                        }
                    }
                    break;
                case 2:
                    if (totalGroups > 0) goalProgress -= totalGroups;
                    break;
                case 5:
                    // Only clears outside a chain count; clearing fewer than goalParam groups
                    // sets goalProgress to 2.
                    if (chain == 0) {
                        if (totalGroups >= goalParam) goalProgress--;
                        else goalProgress = 2;
                    }
                    break;
                // Here goalProgress is a bit set. A line group clears bit 4 if it is still set, any
                // other group clears bit 1, and a chain clears bit 2.
                case 6:
                    for (int gi = groupList.length; --gi >= 0; ) {
                        if (groupList[gi] != null) {
                            if (groupList[gi][2] != 0 && (goalProgress & 4) != 0) {
                                goalProgress &= ~4;
                            } else goalProgress &= ~1;
                        }
                    }
                    if (chain > 0) goalProgress &= ~2;
                    break;
                // Rule 7 needs the clear's colours to equal the mask in goalParam; 15 means all
                // four colours at once.
                case 7:
                    int localMask = 0;
                    for (int gi = groupList.length; --gi >= 0;) {
                        if (groupList[gi] != null) {
                            localMask |= 1 << groupList[gi][0];
                        }
                    }
                    if (goalParam == localMask && totalGroups != 0) goalProgress--;
                    break;
                // Rule 8 counts down cleared cells of colour goalParam.
                case 8:
                    for (int gi = groupList.length; --gi >= 0; ) {
                        if (groupList[gi] != null && groupList[gi][0] == goalParam) {
                            goalProgress -= groupList[gi][1];
                        }
                    }
                    break;
                // Rules 3 and 4 need at least goalParam groups in one player clear, or a chain of
                // exactly goalParam.
                case 3:
                    if (totalGroups >= goalParam) goalMet = true;
                    break;
                case 4:
                    if (chain == goalParam) goalMet = true;
                    break;
                // Rule 9 is met once no idle cell of colour goalParam remains.
                case 9:
                    goalMet = true;
                    for (int r = 6; --r >= 0;) {
                        short[][] row = board[r];
                        for (int c = 6; --c >= 0;) {
                            short[] cell = row[c];
                            if (cell != null && (cell[0] == goalParam && (cell[1] == 0))) {
                                goalMet = false;
                                break;
                            }
                        }
                    }
                    break;
            }
            // Count-down rules: reaching zero or below sets the target and restores goalProgress to
            // its value on entry to this call.
            switch (goalRule) {
                case 0:
                case 1:
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (goalProgress <= 0) {
                        goalProgress  = savedLoadStep;
                        goalMet = true;
                    }
                    break;
            }
            updateGoalText();
            goalLayout = null;
            // A met goal makes the player react; update decides what follows when the cascade
            // ends.
            if (goalMet) player.react(2, 1000);
        }
        return groupsQueried > 0;
    }

    /**
     * Picks new random values for bonusBlockCol and bonusBlockRow and resets
     * bonusBlockTimer; it is doubled for player kind 0.
     */
    public static void placeBonusBlock() {
        bonusBlockCol = (byte) Draw.randomInt(5);
        bonusBlockRow = (byte) Draw.randomInt(5);
        bonusBlockTimer = 15000;
        switch (player.character) {
            case 0:
                bonusBlockTimer += 15000;
        }
    }

    /**
     * Toggles blockedDirs between two complementary patterns. A pending drag
     * ends once allowedDirs has no bits outside blockedDirs.
     */
    public static void toggleBlockedDirs() {
        if (blockedDirs == 0) {
            blockedDirs = (byte) (Draw.randomInt(2) == 0 ? 5 : 10);
        } else {
            blockedDirs = (byte) (~blockedDirs & 15);
        }
        if (pendingDir == -1) return;
        // The drag ends only when every bit of allowedDirs lies in blockedDirs: blockedDirs 5 with
        // allowedDirs 4 ends it, allowedDirs 2 does not.
        if ((allowedDirs & ~blockedDirs) != 0) return;
        if (gameState == 4) {
            applyDrag();
        }
        gameState = 0;
    }

    /**
     * Resets blockedDirs to 0.
     */
    public static void clearBlockedDirs() {
        blockedDirs = 0;
    }

    /**
     * Starts the timer of a cell (doubled for player kind 0) and plays its effects.
     */
    private static void startCellTimer(short[] cell) {
        Draw.setAnimation(cell, 9, 2);
        cell[8] = 15000;
        if (players[0].character == 0) cell[8] += 15000;
        Draw.playCue(21);
        showTip(20);
    }

    // One game tick: advances board cells, the current game mode, sprites and messages
    private static void update() {
        // idle stays true only when no cell is appearing or clearing.
        boolean idle = true;
        int row = 6;
        while (--row >= 0) {
            short[][] cells = board[row];
            int col = 6;
            while (--col >= 0) {
                short[] cell;
                if ((cell = cells[col]) != null) {
                    // [9] is -1 when the cell is not animating. The [8] countdown drops 70 per
                    // tick; reaching zero ends the timer, starts the run-out animation 1 and
                    // plays sound 20, unless effects are off.
                    if (cell[9] != -1) {
                        Draw.animate(cell, 9);
                        if (!goalRules && cell[8] != 0 && (cell[8] -= 70) <= 0) {
                            cell[8] = 0;
                            cell[9] = 1;
                            Draw.playCue(20);
                        }
                    }
                    switch (cell[1]) {
                        case 1:
                            // Appearing cells take four ticks and clearing cells five, after which
                            // the place is emptied.
                            if (++cell[5] >= 4) {
                                cell[5] = 0;
                                cell[1] = 0;
                            }
                            idle = false;
                            continue;
                        case 4:
                            if (++cell[5] >= 5) {
                                cells[col] = null;
                            }
                            idle = false;
                            continue;
                        default:
                            continue;
                    }
                }
            }
        }
        // Group flags are refreshed only on a still board, so highlights match settled cells.
        if (idle) {
            collectGroups(false);
        }
        switch (gameState) {
            case 0:
                switch (gameMode) {
                    case 1:
                    case 5:
                    case 7:
                        break;
                    default:
                        // Modes 1, 5 and 7 never get random timed cells; others get one every
                        // 60000 units, about 857 ticks.
                        if ((timedCellTimer -= 70) <= 0) {
                            timedCellTimer = 60000;
                            int randomCol;
                            int randomRow;
                            do {
                                randomCol = Draw.randomInt(6);
                                randomRow = Draw.randomInt(6);
                            } while (board[randomRow][randomCol] == null || board[randomRow][randomCol][1] != 0 || board[randomRow][randomCol][8] != 0);
                            startCellTimer(board[randomRow][randomCol]);
                        }
                        break;
                }
                updateModeTimer();
                updatePlayers();
                updateSprites();
                break;
            case 1:
                // The single & evaluates both sides, so a missing cell is added every tick even
                // while others animate; the intro runs once the board was already full and still.
                if (idle & fillMissingCells(false)) {
                    switch (gameMode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            showPopup(6, Draw.getText(200 + gameMode), 0, boardWidth / 2, boardHeight / 2);
                            showTip(7);
                            if (playedLevel != -1) {
                                short[] events;
                                int n = (events = LevelData.levels[playedLevel]).length;
                                // Entries after index 13 are level events, read from the end
                                // backwards. The high byte is the effect kind minus one and the
                                // low byte is its parameter, with 255 meaning -1. Example: 0x02FF
                                // calls showNotice(3, -1).
                                while (--n > 13) {
                                    short entry;
                                    int kind = (entry = events[n]) >> 8 & 0xff;
                                    int param = entry & 0xff;
                                    showNotice(kind + 1, param == 255 ? -1 : param);
                                }
                            }
                            showTip(1 + gameMode);
                            break;
                        case 7:
                            showTip(19);
                            showPopup(6, Draw.getText(102), 0, boardWidth / 2, boardHeight / 2);
                            break;
                        case 8:
                            showTip(22);
                            showPopup(6, Draw.getText(123), 0, boardWidth / 2, boardHeight / 2);
                            break;
                        default:
                            break;
                    }
                    // Play starts in cursor state, and goal modes start their first goal here.
                    gameState = 0;
                    switch (gameMode) {
                        case 1:
                            if (goalMet) {
                                nextGoal();
                            }
                            break;
                        case 7:
                            if (goalMet) {
                                // Difficulty sets the rating of the next goal: 1 gives 1–5, 2 gives
                                // 3–7, 3 gives 6–10, and any other value 1–10.
                                int min = 1;
                                int max = 10;
                                switch (difficulty) {
                                    case 1:
                                        min = 1;
                                        max = 5;
                                        break;
                                    case 2:
                                        min = 3;
                                        max = 7;
                                        break;
                                    case 3:
                                        min = 6;
                                        max = 10;
                                        break;
                                    default:
                                        break;
                                }
                                startGoal(Draw.randomBetween(min, max));
                            }
                            break;
                        default:
                            break;
                    }
                }
                updateSprites();
                break;
            case 2:
                if (idle) {
                    int fallRow = 6;
                    // Rows go from the bottom up so lower cells move first, and the bottom row is
                    // never tested. A cell falls when the place below is empty or already falling.
                    while (--fallRow >= 0) {
                        short[][] cells = board[fallRow];
                        int col = 6;
                        while (--col >= 0) {
                            short[] cell;
                            if ((cell = cells[col]) != null
                                    && (isInBounds(col, fallRow + 1) && (board[fallRow + 1][col] == null || board[fallRow + 1][col][6] > 0))) {
                                // Speed grows by one each tick and adds to the offset: 1, 3, 6, so
                                // the third tick moves the cell down one row with 1 left over.
                                cell[5] += ++cell[6];
                                cell[1] = 3;
                                int targetRow = fallRow;
                                idle = false;
                                // move the falling cell down one row per 5 units of offset
                                while (cell[5] > 5) {
                                    cell[5] -= 5;
                                    board[targetRow + 1][col] = cell;
                                    board[targetRow][col] = null;
                                    targetRow++;
                                    if (isInBounds(col, targetRow + 1) && (board[targetRow + 1][col] == null || board[targetRow + 1][col][6] != 0)) {
                                        continue;
                                    }
                                    cell[5] = 0;
                                    cell[6] = 0;
                                    cell[1] = 0;
                                }
                            }
                        }
                    }
                    collectGroups(false);
                }
                // The cascade ends only when nothing moved and applyResults finds nothing; then
                // the mode decides what follows.
                if (idle && !applyResults(true)) {
                    showTip(10);
                    switch (gameMode) {
                        case 1:
                        case 7:
                            {
                                fillMissingCells(true);
                                gameState = 0;
                                switch (gameMode) {
                                    case 1:
                                        if (goalMet) {
                                            if (!nextGoal()) {
                                                buildResultScreen(true, false);
                                                break;
                                            }
                                            if (movesLeft <= 0) {
                                                player.react(1, 500);
                                                buildResultScreen(false, false);
                                            }
                                            break;
                                        }
                                        if (movesLeft <= 0) {
                                            player.react(1, 500);
                                            buildResultScreen(false, false);
                                        }
                                        break;
                                    case 7:
                                        if (goalMet) {
                                            setMode(2);
                                            player.finish();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        // In mode 5 any clear means the whole board was covered by groups, so
                        // finishing the cascade is a win.
                        case 5:
                            buildResultScreen(true, false);
                            break;
                        default:
                            {
                                // Other modes refill at once and return to cursor state.
                                fillMissingCells(true);
                                gameState = 0;
                                break;
                            }
                    }
                }
                updateModeTimer();
                updatePlayers();
                updateSprites();
                break;
            case 3:
                // repeat the pending move every second tick
                if (pendingDir != -1 && ++moveStep >= 2) {
                    shiftBoard(cursorCol, cursorRow, pendingDir);
                    moveStep = 0;
                    if (!keepPending) {
                        pendingDir = -1;
                    }
                }
                updateModeTimer();
                updatePlayers();
                updateSprites();
                break;
            case 4:
                updateModeTimer();
                updatePlayers();
                updateSprites();
                break;
            case 5:
                // The result panel appears once every popup, including the title, has finished.
                if (popupCount == 0) {
                    pushScreen(queuedMenu);
                    queuedMenu = null;
                }
                updateSprites();
                break;
            default:
                break;
        }
        if (bonusBlockTimer > 0) {
            bonusBlockTimer -= 70;
        }
        int msg = popupCount;
        while (--msg >= 0) {
            short[] data;
            // A popup ends when it marks itself done or its life runs out; life drops 70 and age
            // rises by one per tick. Walking backward keeps the shift from skipping entries.
            if ((data = popups[msg])[4] == 0 && (data[2] -= 70) > 0) {
                data[3]++;
                continue;
            }
            if (msg < popupCount - 1) {
                System.arraycopy(popups, msg + 1, popups, msg, popupCount - msg - 1);
                System.arraycopy(popupLines, msg + 1, popupLines, msg, popupCount - msg - 1);
            }
            popupCount--;
        }
    }

    // Counts the per-mode timer and applies its effect
    private static void updateModeTimer() {
        switch (gameMode) {
            case 0:
                if ((modeTimer -= 70) <= 0) {
                    modeTimer = 0;
                    // Mode 0 ends as a win when time runs out; modes 2 and 7 pass false, and
                    // buildResultScreen then ranks the players.
                    buildResultScreen(true, false);
                    return;
                }
                break;
            case 2:
            case 7:
                if ((modeTimer -= 70) <= 0) {
                    modeTimer = 0;
                    buildResultScreen(false, false);
                    return;
                }
                break;
            // Mode 4 scores survival: each undefeated player gains 70 per tick.
            case 4:
                {
                    int n = players.length;
                    while (--n >= 0) {
                        Player p;
                        if ((p = players[n]) != null && !p.isDefeated()) {
                            p.score += 70;
                        }
                    }
                    return;
                }
            case 5:
                modeTimer += 70;
                break;
            case 8:
                // Every 1000 units each undefeated player's power drops by one, but never below a
                // tenth of its maximum.
                if ((modeTimer += 70) >= 1000) {
                    modeTimer = 0;
                    int n = players.length;
                    while (--n >= 0) {
                        Player p;
                        if ((p = players[n]) != null && !p.isDefeated()) {
                            p.power--;
                            if (p.power < p.maxPower / 10) {
                                p.power = p.maxPower / 10;
                            }
                        }
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Adds a sprite and keeps the list sorted by priority (index 4), highest first
    public static void addSprite(short[] sprite) {
        if (spriteCount <= sprites.length) {
            short[][] grown = new short[sprites.length + 4][];
            System.arraycopy(sprites, 0, grown, 0, spriteCount);
            sprites = grown;
        }
        sprites[spriteCount++] = sprite;
        int moved = 0;
        // Bubble passes repeat until one makes no swap: priorities 500 and 0 plus a new 300 end as
        // 500, 300, 0.
        int end = spriteCount;
        int first = 0;
        int sorted;
        do {
            sorted = 1;
            int j = end;
            while (--j > first) {
                short[] previous = sprites[j - 1];
                short[] current = sprites[j];
                if (previous[4] < current[4]) {
                    sprites[j - 1] = current;
                    sprites[j] = previous;
                    sorted = 0;
                }
            }
            first++;
        } while (sorted == 0);
    }

    /**
     * Explosion sprites are type 1 at priority 500, drawn above the cells; updateSprites removes
     * one once its animation index reads -1.
     */
    private static void spawnExplosion(int x, int y, int type) {
        short[] sprite;
        (sprite = new short[10])[0] = 1;
        sprite[2] = (short) x;
        sprite[3] = (short) y;
        sprite[4] = 500;
        Draw.setAnimation(sprite, 5, type);
        addSprite(sprite);
    }

    public static void removeSprite(short[] sprite) {
        int n = spriteCount;
        while (--n >= 0) {
            if (sprites[n] == sprite) {
                removeSpriteAt(n);
                break;
            }
        }
    }

    private static void removeSpriteAt(int position) {
        if (position < spriteCount - 1) {
            System.arraycopy(sprites, position + 1, sprites, position, spriteCount - position - 1);
        }
        spriteCount--;
    }

    public static int getSpriteCount() {
        return spriteCount;
    }

    public static short[] getSprite(int position) {
        return sprites[position];
    }

    // Moves explosions and projectiles flying between players
    private static void updateSprites() {
        // Walks backward so removing the current sprite leaves the indexes still to visit
        // unchanged.
        int spriteIndex = spriteCount;
        while (--spriteIndex >= 0) {
            short[] sprite;
            // Projectile arrays use index 15 for the source seat, 16 the target seat, 17 ticks
            // left, 18 total ticks, 19 the spread side, 20 the spread countdown, 21 and 22 image
            // and frame, and 28 onward trail points four apart.
            switch ((sprite = sprites[spriteIndex])[0]) {
                case 1:
                    Draw.animate(sprite, 5);
                    if (sprite[5] == -1) {
                        removeSpriteAt(spriteIndex);
                    }
                    continue;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    {
                        // On arrival, interceptors vanish, 0x1000 projectiles burst by their
                        // source, projectiles during the result wait are dropped, and the rest go
                        // to the target's receive; a false result leaves the projectile to be
                        // offered again next tick.
                        if (--sprite[17] <= 0) {
                            if (sprite[0] == 6) {
                                removeSpriteAt(spriteIndex);
                                continue;
                            }
                            if ((sprite[1] & 0x1000) != 0) {
                                removeSpriteAt(spriteIndex);
                                if (!goalRules) {
                                    spawnExplosion(sprite[2], sprite[3], 5);
                                }
                                players[sprite[15]].react(1, 300);
                                continue;
                            }
                            if (gameState == 5) {
                                removeSpriteAt(spriteIndex);
                                continue;
                            }
                            if (players[sprite[16]].receive(sprite)) {
                                removeSpriteAt(spriteIndex);
                                if (!goalRules) {
                                    switch (sprite[0]) {
                                        case 4:
                                            spawnExplosion(sprite[2], sprite[3], 6);
                                            continue;
                                        default:
                                            spawnExplosion(sprite[2], sprite[3], 7);
                                            continue;
                                    }
                                }
                            }
                            continue;
                        }
                        Draw.animate(sprite, 10);
                        short sourceId = sprite[15];
                        short targetId = sprite[16];
                        Player source = players[sourceId];
                        Player target = players[targetId];
                        short duration = sprite[18];
                        short remaining = sprite[17];
                        // Angles use 512 units per turn and each side is a quarter, so side 3 is
                        // 384. Moving side 0 to 512 for these pairs keeps the arc from crossing 0:
                        // between 0 and 384 it then covers 128 units instead of 384.
                        int sourceAngle = source.getSide() << 7;
                        int targetAngle = target.getSide() << 7;
                        int originX = viewX;
                        int originY = viewY;
                        int radiusX = boardWidth / 2;
                        int radiusY = boardHeight / 2;
                        if ((sprite[1] & 0x1000) == 0) {
                            if (sourceAngle == 0 && targetAngle == 384) {
                                sourceAngle = 512;
                            }
                            if (sourceAngle == 0 && targetAngle == 256) {
                                sourceAngle = 512;
                            }
                            if (targetAngle == 0 && sourceAngle == 384) {
                                targetAngle = 512;
                            }
                            if (targetAngle == 0 && sourceAngle == 256) {
                                targetAngle = 512;
                            }
                            // Both ends on even sides flatten the path horizontally to two thirds;
                            // both on odd sides flatten it vertically.
                            if ((source.getSide() & 1) == 0 && (target.getSide() & 1) == 0) {
                                radiusX = (radiusX << 1) / 3;
                            }
                            if ((source.getSide() & 1) == 1 && (target.getSide() & 1) == 1) {
                                radiusY = (radiusY << 1) / 3;
                            }
                        } else {
                            // 0x1000 projectiles circle their source on a radius of half of image
                            // 148.
                            originX = source.getX();
                            originY = source.getY();
                            sourceAngle += 128;
                            targetAngle += 512;
                            radiusX = radiusY = ((source.getSide() & 1) == 0 ? Draw.imageHeight(148) : Draw.imageWidth(148)) / 2;
                        }
                        int dir = sourceAngle <= targetAngle ? 1 : -1;
                        int startAngle = sourceAngle + (dir << 5);
                        int endAngle = targetAngle + 32 * -dir;
                        int angle;
                        // The angle moves from start to end as remaining falls; heading is a
                        // quarter turn ahead of it in the travel direction.
                        int heading = ((angle = (startAngle - endAngle) * remaining / duration + endAngle) + 512 + (dir << 7)) % 512;
                        if (sprite[19] != 0) {
                            short spread = sprite[19];
                            // Spread copies drift sideways up to 10 pixels as index 20 counts down
                            // from 14: at 7 they are 5 pixels out.
                            int offset = spread * 10 * (14 - sprite[20]) / 14;
                            radiusX += offset;
                            radiusY += offset;
                        }
                        int fixedRadiusX = FixedMath.toFixed(radiusX);
                        int fixedRadiusY = FixedMath.toFixed(radiusY);
                        int dx = FixedMath.toInt(FixedMath.mul(FixedMath.cos(angle), fixedRadiusX));
                        int dy = FixedMath.toInt(FixedMath.mul(-FixedMath.sin(angle), fixedRadiusY));
                        int sourceX = source.getX() - viewX - boardWidth / 2 * dirX(source.getSide());
                        int sourceY = source.getY() - viewY - boardHeight / 2 * dirY(source.getSide());
                        int targetX = target.getX() - viewX - boardWidth / 2 * dirX(target.getSide());
                        int targetY = target.getY() - viewY - boardHeight / 2 * dirY(target.getSide());
                        // The ellipse centre slides from the source's position to the target's,
                        // both measured from the board centre.
                        int centerX = (sourceX - targetX) * remaining / duration + targetX;
                        int centerY = (sourceY - targetY) * remaining / duration + targetY;
                        sprite[2] = (short) (originX + dx + centerX);
                        sprite[3] = (short) (originY + dy + centerY);
                        int trailCount = Draw.imageInfo(94, 2);
                        int trailIndex = 28;
                        // Trail points trace the same ellipse behind the projectile, six angle
                        // units apart.
                        for (int t = 0; t < trailCount + 1; t++) {
                            int trailAngle = angle + (t + 1) * 6 * -dir;
                            sprite[trailIndex] = (short) (originX + centerX + FixedMath.toInt(FixedMath.mul(FixedMath.cos(trailAngle), fixedRadiusX)));
                            sprite[trailIndex + 1] = (short) (originY + centerY + FixedMath.toInt(FixedMath.mul(-FixedMath.sin(trailAngle), fixedRadiusY)));
                            trailIndex += 4;
                        }
                        int columns = Draw.imageInfo(sprite[21], 2);
                        int frames = columns * Draw.imageInfo(sprite[21], 3);
                        // Picks the nearest of frames direction images: with 8 frames, heading 500
                        // wraps to 20 and gives frame 0.
                        int frame = (heading + 256 / frames) % 512 * frames / 512;
                        sprite[22] = Draw.frameIndex(frame % columns, frame / columns);
                        // The 0x4000 flag clears once more than 42 ticks have passed.
                        if ((sprite[1] & 0x4000) != 0 && sprite[18] - sprite[17] > 42) {
                            sprite[1] &= ~0x4000;
                        }
                        switch (sprite[0]) {
                            case 3:
                                // split into two spreading projectiles after two thirds of the flight
                                if (remaining <= duration / 3 && (sprite[1] & 0x1000) == 0) {
                                    sprite[0] = 4;
                                    sprite[21] = 91;
                                    short[] left = new short[64];
                                    short[] right = new short[64];
                                    System.arraycopy(sprite, 0, left, 0, 64);
                                    System.arraycopy(sprite, 0, right, 0, 64);
                                    left[19] = 1;
                                    left[20] = 14;
                                    right[19] = -1;
                                    right[20] = 14;
                                    // The copies fly 10 and 5 percent longer, so the three land at
                                    // different ticks.
                                    left[17] = (short) (remaining * 110 / 100);
                                    left[18] = (short) (duration * 110 / 100);
                                    right[17] = (short) (remaining * 105 / 100);
                                    right[18] = (short) (duration * 105 / 100);
                                    sprite[4]++;
                                    addSprite(left);
                                    addSprite(right);
                                    target.addProjectile(left);
                                    target.addProjectile(right);
                                }
                                break;
                            case 4:
                                if (sprite[20] >= 0) {
                                    sprite[20]--;
                                }
                                break;
                            case 6:
                                {
                                    int other = spriteCount;
                                    scan:
                                    while (--other >= 0) {
                                        short[] hit;
                                        switch ((hit = sprites[other])[0]) {
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                                if (hit[15] == sprite[16] && hit[16] == sprite[15] && hit[19] == sprite[19]
                                                        && Math.abs(sprite[2] - hit[2]) < Draw.imageWidth(93) / 2
                                                        && Math.abs(sprite[3] - hit[3]) < Draw.imageHeight(93) / 2) {
                                                    // Flags 0x100 and 0x400 each absorb one
                                                    // interception: the flag is cleared and the
                                                    // projectile survives. The interceptor is removed in
                                                    // every branch and meets no other projectile.
                                                    if ((hit[1] & 0x100) != 0) {
                                                        hit[1] &= ~0x100;
                                                        players[sprite[15]].react(1, 400);
                                                    } else if ((hit[1] & 0x400) != 0) {
                                                        hit[1] &= ~0x400;
                                                        players[sprite[15]].react(1, 400);
                                                    } else {
                                                        // Removing an earlier index shifts the current one
                                                        // down, so spriteIndex follows it.
                                                        if (other < spriteIndex) {
                                                            spriteIndex--;
                                                        }
                                                        short hitType = hit[0];
                                                        hit[0] = 0;
                                                        removeSprite(hit);
                                                        if (!goalRules) {
                                                            switch (hitType) {
                                                                case 4:
                                                                    spawnExplosion(hit[2], hit[3], 6);
                                                                    break;
                                                                default:
                                                                    spawnExplosion(hit[2], hit[3], 7);
                                                                    break;
                                                            }
                                                        }
                                                        players[sprite[15]].react(2, 700);
                                                        players[sprite[16]].react(1, 500);
                                                    }
                                                    projectiles.remove(sprite);
                                                    removeSprite(sprite);
                                                    if (!goalRules) {
                                                        spawnExplosion(sprite[2], sprite[3], 6);
                                                    }
                                                    Draw.playCue(31);
                                                    break scan;
                                                }
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        Draw.animate(sprite, 5);
                        continue;
                    }
                default:
                    continue;
            }
        }
    }

    /**
     * Queues a popup at board coordinates x, y. type selects how drawPopups animates it, and text
     * is wrapped to three quarters of the board width.
     */
    private static void showPopup(int type, String text, int param, int x, int y) {
        short[] data;
        (data = new short[8])[0] = (short) type;
        data[1] = (short) param;
        data[5] = (short) x;
        data[6] = (short) y;
        // Lifetime uses the same units as the 70-per-tick countdown, so 750 lasts 11 ticks.
        // Short.MAX_VALUE is about 468 ticks.
        data[2] = 750;
        String[] lines = Draw.wrapText(text, Draw.font(0), boardWidth * 3 / 4);
        switch (type) {
            case 1:
            case 2:
                data[2] = Short.MAX_VALUE;
                break;
            case 3:
            case 4:
                // Types 3 and 4 draw one piece per character plus the two halves of an image, so
                // the piece count is the text length plus 2.
                lines = new String[]{"", text};
                data[7] = (short) (2 + text.length());
                break;
            case 5:
                data[7] = (short) (Draw.imageInfo(85, 2) + Draw.imageInfo(86, 2));
                // Type 5 lives 750 plus 200 per piece.
                data[2] = (short) (750 + data[7] * 200);
                break;
            case 6:
                {
                    data[2] = Short.MAX_VALUE;
                    // Type 6 lives until it has fallen off screen; its piece count is the longest
                    // line.
                    int n = lines.length;
                    while (--n >= 0) {
                        short lineLength = (short) lines[n].length();
                        if (data[7] < lineLength) {
                            data[7] = lineLength;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        if (popupCount <= popups.length) {
            short[][] grownData = new short[popups.length + 4][];
            System.arraycopy(popups, 0, grownData, 0, popupCount);
            popups = grownData;
            String[][] grownLines = new String[grownData.length + 4][];
            System.arraycopy(popupLines, 0, grownLines, 0, popupCount);
            popupLines = grownLines;
        }
        popups[popupCount] = data;
        popupLines[popupCount] = lines;
        popupCount++;
    }

	/**
	 * Draws every popup from its age counter; drawing is also where types 1, 2 and 6 mark
	 * themselves done.
	 */
	private static void drawPopups(Graphics graphics)
	{
		// Rows of popups are walked last to first. Field 0 picks the widget type, 5 and 6
		// offset it from the board origin, and 4 is set to 1 when it has finished.
		int index = popupCount;

		while (--index >= 0)
		{
			short state = popups[index][1];
			short life = popups[index][2];
			short age = popups[index][3];
			int drawX = originX + popups[index][5];
			int drawY = originY + popups[index][6];
			int tick = popups[index][7];
			String display[] = popupLines[index];

			switch (popups[index][0])
			{
				case 1:
				case 2:
				{
					int p = -14;
					int dp = 0;
					boolean done = true;

					Draw.loadImage(114);

					int mx = Draw.imageInfo(82, 2);
					int fx = Draw.imageWidth(82) - 2;
					int fy = Draw.imageHeight(82);

					// Pieces of types 1 and 2 are image 82's frames. The motion holds still for 14
					// ticks, then speeds up: 16 ticks in, dp is -6, so a type 1 piece has moved 12
					// pixels down.
					tick = age - (mx - 1) * 100 / 70;

					int z = mx;

					while (--z >= 0)
					{
						if (tick >= 0)
						{
							int zf = z;
							int x = drawX;
							int y = drawY;

							// This uses up every elapsed tick on the first visible piece and
							// leaves tick at -1. The tick++ below brings it back to 0, so
							// later pieces draw with the same offset.
							while (--tick >= 0)
							{
								if (++p > 0)
								{
									dp -= p << 1;
								}
							}

							switch (popups[index][0])
							{
								case 1:
									zf = mx - z - 1;
									// Type 1 stacks the pieces vertically and sends them down;
									// type 2 lines them up and sends them left.
									y += (-dp << 1) - (mx - 1) * fy / 2 + (zf * fy);
									done &= y > Draw.height;
									break;

								case 2:
									x += (dp << 1) - (mx - 1) * fx / 2 + (z * fx);
									done &= x < 0;
									break;
							}

							Draw.drawSpriteFrame(graphics, x, y, 82, zf);
						}
						else
						{
							done = false;
						}

						tick++;
					}

					if (done)
					{
						popups[index][4] = 1;
					}
					break;
				}

				case 3:
				case 4:
				{
					int c = popups[index][7];
					int time = 0;
					int frame = 0;
					int tfx = Draw.font(0).charWidth('w');
					int tfy = Draw.lineHeight(0);
					int max = c;
					int singleFrame = -1;

					switch (popups[index][0])
					{
						case 3:
							frame = 83;
							time = 87;
							tfx = 26;
							tfy = 36;
							break;

						case 4:
							frame = 84;
							time = 88;
							singleFrame = state == 0 ? 16384 : 16385;
							break;
					}

					// With this start and one increment per piece, piece z first shows once age
					// exceeds z. So the two halves of the time image appear before any text.
					tick = age - max;

					int z = c;

					while (--z >= 0)
					{
						paint:
						if (tick >= 0)
						{
							int x;
							int y;

							switch (z)
							{
								case 0:
								case 1:
									x = drawX - Draw.imageWidth(time) / 2 + (Draw.imageWidth(time) * z);
									y = drawY - Draw.imageHeight(time) / 2;
									break;

								default:
									// Character pieces are centred: with five pieces, pieces 2, 3
									// and 4 sit one width left of drawX, at it and one width
									// right.
									x = drawX - (tfx * (c - 3)) / 2 + (tfx * (z - 2));
									y = drawY + tfy / 2;
									break;
							}

							switch (z)
							{
								case 0:
									Draw.drawSpriteFrame(graphics, x, y, time, state);
									break paint;

								case 1:
									Draw.drawSpriteFrame(graphics, x, y, time, 7);
									break paint;

								case 2:
									if (singleFrame != -1)
									{
										// Type 4 draws one frame, 16384 or 16385 by param, in
										// place of the text.
										Draw.drawSpriteFrame(graphics, drawX, y, frame, singleFrame);
										break paint;
									}
									break;
							}

							if (singleFrame == -1)
							{
								// Type 3 uses image 83's frames when it has any, otherwise the
								// text characters.
								if (Draw.hasFrames(frame))
								{
									Draw.drawSpriteFrame(graphics, x, y, frame, z - 2);
								}
								else
								{
									Draw.applyFont(graphics, 0);
									drawColoredChar(graphics, display[1].charAt(z - 2), x, y - (tfy / 2), 0xFFFFFF);
								}
							}
						}

						tick++;
					}
					break;
				}

				case 5:
				{
					int c = popups[index][7];
					int timer = c;
					int frame = 0;
					int tfx = Draw.font(0).charWidth('w');
					int tfy = Draw.lineHeight(0);
					int length = display.length;
					int j = 1;

					tick = age - (c << 1);

					// Skipping the whole widget on odd ticks inside this window makes it blink.
					// The continue moves on to the next row of popups.
					if (tick >= 0 && life / 70 - (c << 1) >= -6 && (tick & 1) != 0)
					{
						continue;
					}

					do
					{
						// Row 1 uses image 86 and row 0 image 85, stacked around drawY.
						frame = j + 85;
						tfx = Draw.imageWidth(frame);
						tfy = Draw.imageHeight(frame);

						int count = Draw.imageInfo(frame, 2);
						int k = count;

						while (--k >= 0)
						{
							// the countdown only advances while the widget is showing
							if (tick >= 0 && life / 70 - c + (--timer) > 0)
							{
								Draw.drawSpriteFrame(graphics, drawX - (count - 1) * tfx / 2 + (tfx * k), drawY - (length - 1) * tfy / 2 + (tfy * j), frame, k);
							}

							tick += 2;
						}
					}
					while (--j >= 0);
					break;
				}

				case 6:
				{
					int timer = 0;
					int phase = 0;
					// dy cancels the popup's y offset, so the text starts level with the board's
					// top and falls from there.
					int dy = -popups[index][6];
					int c = popups[index][7];
					int tfx = Draw.font(0).charWidth('w');
					int tfy = Draw.lineHeight(0);
					boolean done = true;

					// Characters appear left to right two ticks apart, and each one further left
					// is drawn one fall step further on.
					tick = age - (c << 1);

					int z = c;

					while (--z >= 0)
					{
						if (tick >= 0)
						{
							// bounce twice, then fall away
							while (--tick >= 0)
							{
								switch (phase)
								{
									case 0:
									case 1:
										if ((dy += ++timer) >= 0)
										{
											// Each landing bounces back with speed -5; after the
											// second the text keeps falling off screen.
											dy = 0;
											timer = -5;
											phase++;
										}
										break;

									case 2:
										dy += ++timer;
										break;
								}
							}

							int j = display.length;

							while (--j >= 0)
							{
								String part = display[j];
								int dz = z - ((c - part.length()) / 2);

								if (dz < 0 || dz >= part.length())
								{
									continue;
								}

								int x = drawX - ((c - 1) * tfx) / 2 + (tfx * z);
								int y = drawY - ((display.length - 1) * tfy) / 2 + (tfy * j) + dy;

								Draw.applyFont(graphics, 0);
								drawColoredChar(graphics, part.charAt(dz), x, y, 0xFFFFFF);
								done &= y > Draw.height;
							}
						}
						else
						{
							done = false;
						}

						tick += 2;
					}

					if (done)
					{
						popups[index][4] = 1;
					}
					break;
				}
			}
		}
	}

	private static void drawColoredChar(Graphics graphics, char c, int x, int y, int color)
	{
		graphics.setColor(color);
		graphics.drawChar(c, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public static void nextSlot()
	{
		do
		{
			if (++selectedSkill > 3)
			{
				selectedSkill = 0;
			}
		}
		while ((player.abilities & (0x0F << (selectedSkill << 2))) == 0);
	}

	public static void previousSlot()
	{
		do
		{
			if (--selectedSkill < 0)
			{
				selectedSkill = 3;
			}
		}
		while ((player.abilities & (0x0F << (selectedSkill << 2))) == 0);
	}

	private static void nextTarget()
	{
		// Changes the target only when targetTimer has run out, then restarts it at 4. Index 0
		// is never chosen, and at least one player from index 1 on must be present and undefeated,
		// or the loop never ends.
		if (targetTimer == 0)
		{
			targetTimer = 4;

			do
			{
				if (++targetIndex >= players.length)
				{
					targetIndex = 1;
				}
			}
			while (players[targetIndex] == null || players[targetIndex].isDefeated());
		}
	}

	private static void updatePlayers()
	{
		int i = players.length;

		while (--i >= 0)
		{
			Player current = players[i];

			if (current == null)
			{
				continue;
			}

			for (int j = 5; --j >= 0;)
			{
				Draw.animate(current.animations, j * 5);
			}

			if (current.incoming.size() == 0 || current.holdTimer != 0)
			{
				Draw.setAnimation(current.animations, 0, -1);
			}
			else
			{
				short[] unit = (short[]) (current.incoming.firstElement());

				if (unit[17] <= 0 || unit[0] == 0)
				{
					current.incoming.removeElementAt(0);
				}
				else
				{
					int unitIcon = 11;

					if (unit[17] <= 21)
					{
						unitIcon = 12;
					}

					if ((unit[1] & 0x4000) != 0)
					{
						unitIcon = -1;
					}

					if (current.animations[0] != unitIcon)
					{
						Draw.setAnimation(current.animations, 0, unitIcon);
					}
				}
			}

			if (current.cooldown != 0)
			{
				current.cooldown -= 70;

				if (current.cooldown <= 0)
				{
					current.cooldown = 0;
					current.animations[5] = 14;
				}
			}

			if (current.boostTimer != 0)
			{
				current.boostTimer -= 70;

				if (current.boostTimer <= 0 || current.boostLevel == 0)
				{
					current.boostTimer = 0;
					current.boostLevel = 0;
					current.animations[15] = 18;
				}
			}

			if (current.holdTimer != 0)
			{
				current.holdTimer -= 70;

				if (current.holdTimer <= 0)
				{
					current.holdTimer = 0;
				}
			}

			if (current.bonusTimer != 0)
			{
				current.bonusTimer -= 70;

				if (current.bonusTimer <= 0 || current.bonusCount == 0)
				{
					current.bonusTimer = 0;
					current.bonusCount = 0;

					if (!current.isComputer())
					{
						blockedDirs = 0;
					}
				}
				else if (current.bonusTimer < 20000 && current.bonusTimer + 70 >= 20000)
				{
					if (!current.isComputer())
					{
						toggleBlockedDirs();
					}
				}
			}

			if (current.slowTimer != 0)
			{
				current.slowTimer -= 70;

				if (current.slowTimer <= 0)
				{
					current.slowTimer = 0;
					current.slowLevel = 0;
					current.animations[20] = 21;
				}
			}

			if (current.effect != 0)
			{
				current.effectTimer -= 70;

				if (current.effectTimer <= 0)
				{
					current.effect = 0;
				}
			}

			if (current.lockTimer != 0)
			{
				current.lockTimer -= 70;

				if (current.lockTimer <= 0)
				{
					current.lockTimer = 0;
				}
			}

			// the first player is not computer controlled
			if (i == 0)
			{
				continue;
			}

			if ((current.incomeTimer -= 70) <= 0)
			{
				for (int gain = 1; gain < 9 && Draw.randomInt(2) == 1; gain++)
				{
					int slot = Draw.randomInt(4);
					int amount = Draw.randomBetween(current.params[4], current.params[5]);

					switch (difficulty)
					{
						case 1:
							amount = amount * 110 / 100;
							break;

						case 2:
							amount = amount * 125 / 100;
							break;

						case 3:
							amount = amount * 140 / 100;
							break;
					}

					current.addResource(slot, (amount * current.params[slot + 6]) / 100);
				}

				current.incomeTimer = Draw.randomBetween(current.params[2], current.params[3]);

				if (current.bonusCount > 0)
				{
					current.bonusCount--;
					current.incomeTimer <<= 1;
				}
			}

			if ((current.thinkTimer -= 70) <= 0)
			{
				current.thinkTimer = Draw.randomBetween(current.params[10], current.params[11]);

				if (current.isDefeated())
				{
					// Defeated opponents recover only in gameMode 2 or 7, then wait 2000 before
					// thinking again.
					switch (gameMode)
					{
						case 2:
						case 7:
							current.recover();
							current.thinkTimer = 2000;
							break;
					}
				}
				else
				{
					if (current.incoming.size() > 0)
					{
						short[] top = (short[]) (current.incoming.firstElement());

						boolean doIt = (top[1] & 0x2000) != 0;

						if (!doIt)
						{
							if (Draw.randomInt(1000) < ((current.holdTimer > 0 || (top[1] & 0x4000) != 0) ? current.params[13] : current.params[12]))
							{
								doIt = true;
								top[1] |= 0x2000;
							}
						}

						if (doIt && top[17] * 70 > current.cooldown && top[17] <= top[18] * 3 / 4)
						{
							boolean moved = false;

							switch (current.level(1))
							{
								case 1:
									if (current.canUseSkill(1))
									{
										current.useSkill(1, -1);
									}
									moved = true;
									break;

								case 2:
									current.useSkill(1, -1);
									moved = true;
									break;

								case 3:
									if (top[17] <= 7)
									{
										current.useSkill(1, -1);
									}
									moved = true;
									break;
							}

							if (!moved)
							{
								switch (current.level(0))
								{
									case 3:
										if (current.incoming.size() >= 3)
										{
											current.useSkill(0, -1);
										}
										break;
								}
							}
						}
					}

					if (current.level(0) == 1 && (current.skillValues[3] < 3000 || current.skillValues[1] < 3000))
					{
						current.useSkill(0, -1);
					}
					else if (current.threshold == 0)
					{
						int target = (current.abilities >> 12 | current.abilities >> 8) & 0x000F;
						int count = 0;

						while ((target & (1 << count)) != 0)
						{
							count++;
						}

						if (count != 0)
						{
							current.threshold = (byte) (1 + Draw.randomInt(count));
						}
					}
					else
					{
						if (Math.max(current.level(2), current.level(3)) >= current.threshold)
						{
							int r0 = Integer.MIN_VALUE;
							int s0 = -1;

							// pick the most attractive opponent
							for (int j = 4; --j >= 0;)
							{
								Player other = players[j];

								if (j == current.index || other == null || other.isDefeated())
								{
									continue;
								}

								int r = current.hostility[j] * current.params[14] / 100;
								int dz = other.strength - current.strength;
								int gz = dz * 100 / current.strengthScale;

								if (gz < 0)
								{
									r += (-gz) * current.params[15] / 100;
								}
								else
								{
									r += gz * current.params[16] / 100;
								}

								r += Draw.randomInt(100) * current.params[18] / 100;

								if (r > r0)
								{
									r0 = r;
									s0 = j;
								}
							}

							if (s0 != -1)
							{
								if (current.skillValues[2] > current.skillValues[3] && current.level(2) > 1)
								{
									current.useSkill(2, s0);
									current.threshold = 0;
								}
								else if (current.level(2) == 1 || current.level(2) == 3)
								{
									current.useSkill(2, s0);
									current.thinkTimer = 100;
								}
								else if (current.level(0) >= 2)
								{
									switch (current.level(0))
									{
										case 2:
											if (current.busyTimer == 0)
											{
												current.useSkill(0, -1);
												current.thinkTimer = 100;
											}
											break;
									}
								}
								else
								{
									current.useSkill(3, s0);
									current.threshold = 0;

									current.incomeTimer = Math.max(current.incomeTimer, 2000);
									current.thinkTimer = Math.max(current.thinkTimer, 2000);
								}
							}
						}
					}
				}
			}
		}
	}

	private static void layoutBoard()
	{
		try
		{
			if (!inputEnabled)
			{
				return;
			}

			if (!Draw.isLoaded(60))
			{
				return;
			}

			int w = Draw.imageWidth(60);
			int h = Draw.imageHeight(60);
			int ch = 0;

			boardWidth = w * 6;
			boardHeight = h * 6;
			portrait = Draw.height >= Draw.width;

			if (isPortrait())
			{
				skillPanelY = Draw.height - 58;
				skillPanelX = (Draw.width - 232) / 2;

				ch += Draw.imageHeight(120);
			}
			else
			{
				skillPanelY = (Draw.height - 232) / 2;
				skillPanelX = Draw.width - 58;

				switch (gameMode)
				{
					case 0:
					case 1:
						ch += (Draw.imageHeight(11) << 1);
						break;
				}
			}

			originX = (Draw.width - boardWidth) / 2;
			originY = (Draw.height - boardHeight - ch) / 2;
			viewX = originX + (boardWidth / 2);
			viewY = originY + (boardHeight / 2);
		}
		catch (Throwable t)
		{
		}
	}

	private static boolean isPortrait()
	{
		return portrait;
	}

	public static boolean isLandscape()
	{
		return !portrait;
	}

	private static void paintBackground(Graphics graphics, int id)
	{
		int topId = id + 1;
		int bottomId = id + 2;
		int leftSideId = id + 3;
		int rightSideId = id + 4;
		int leftId = id + 7;
		int rightId = id + 8;

		int sky = 0;
		int floor = 0;

		switch (id)
		{
			case 18:
				sky = Draw.color(21);
				floor = Draw.color(22);
				break;

			case 27:
				sky = Draw.color(23);
				floor = Draw.color(24);
				break;

			case 36:
				sky = Draw.color(25);
				floor = Draw.color(26);
				break;

			case 45:
				sky = Draw.color(27);
				floor = Draw.color(28);
				break;
		}

		graphics.setColor(sky);
		graphics.fillRect(0, 0, Draw.width, Draw.height >> 1);
		graphics.setColor(floor);
		graphics.fillRect(0, Draw.height >> 1, Draw.width, Draw.height >> 1);

		int tw = Draw.imageWidth(id);
		int th = Draw.imageHeight(id);
		int ty = (boardHeight - th) / 2;

		int x = originX - Draw.imageWidth(leftId) + Draw.imageInfo(leftId, 5);
		int y = originY + ty;

		// repeat the tile out to both screen edges
		while (x > 0)
		{
			Draw.drawImage(graphics, x - tw, y, id);
			x -= tw;
		}

		x = originX + boardWidth + Draw.imageInfo(rightId, 5);

		while (x < Draw.width)
		{
			Draw.drawImage(graphics, x, y, id);
			x += tw;
		}

		Draw.drawImage(graphics, originX + boardWidth / 2, originY, topId);
		Draw.drawImage(graphics, originX + boardWidth / 2, originY + boardHeight, bottomId);
		Draw.drawImage(graphics, originX, originY + boardHeight / 2, leftSideId);
		Draw.drawImage(graphics, originX + boardWidth, originY + boardHeight / 2, rightSideId);
	}

	public static void clearScreen(Graphics graphics)
	{
		int background = 0;

		switch (backgroundId)
		{
			case 18:
				background = Draw.color(21);
				break;

			case 27:
				background = Draw.color(23);
				break;

			case 36:
				background = Draw.color(25);
				break;

			case 45:
				background = Draw.color(27);
				break;
		}

		graphics.setColor(background);
		Draw.fillRect(graphics, 0, 0, Draw.width, Draw.height);
	}    // cached text layout of the message

    private static void drawBoardCells(Graphics g, int background, int variant) {
        int cellWidth = Draw.imageWidth(variant);
        int cellHeight = Draw.imageHeight(variant);

        int frame, dstx, dsty;
        int idx;

        frame = background + 5;
        dstx = originX + boardWidth / 2;
        dsty = originY;
        Draw.drawImage(g, dstx, dsty, frame);    // draw top border
        frame = background + 6;
        dsty = originY + boardHeight;
        Draw.drawImage(g, dstx, dsty, frame);    // draw bottom border
        frame = background + 7;
        dstx = originX;
        dsty = originY + boardHeight / 2;
        Draw.drawImage(g, dstx, dsty, frame);    // draw left border
        frame = background + 8;
        dstx = originX + boardWidth;
        dsty = originY + boardHeight / 2;
        Draw.drawImage(g, dstx, dsty, frame);    // draw right border
        Draw.drawSpriteFrame(g, originX + boardWidth / 2, originY + boardHeight / 2, 13, 0, 3);

        g.setClip(originX, originY, boardWidth, boardHeight);    // clip drawing to board bounds

        if (board != null) {
            dsty = originY;
            for (int y = 0; y < 6; ++y, dsty += cellHeight) {
                dstx = originX;
                short[][] row = board[y];
                // for each cell
                for (int x = 0; x < 6; ++x, dstx += cellWidth) {
                    short[] b = null;
                    if ((b = row[x]) == null) {
                        continue;
                    }

                    int type = b[0];    // cell type

                    idx = isInGroup(b) ? variant + 1 : variant;    // image index
                    idx += (type >= 4 ? 2 : 0);

                    frame = type & 3;

                    int dx = dstx, dy = dsty;
                    boolean visible = true;
                    switch (b[1]) {
                        case 1:
                            {
                                idx = (goalRules || type >= 4 ? 65 : 69) + (type & 3);
                                frame = b[5] * Draw.imageInfo(idx, 2) / 4;
                                // shift up with a step growing per level
                                int step = -2;
                                for (int i = b[5]; --i >= 0;) {
                                    dy += ++step;
                                }
                                break;
                            }
                        case 2:    // set movement animation
                        case 3:
                            dx += dragX;
                            dy += dragY + cellHeight * b[5] / 5;
                            // With pendingDir at -1 no row or column slides and no wrapped copy is
                            // drawn.
                            if (pendingDir == -1) {
                                break;
                            }
                            if ((pendingDir & 1) == 0 && cursorCol == x) {
                                // An even pendingDir slides the cursor's column vertically and an
                                // odd one slides its row horizontally. A moveStep of 2 moves
                                // the line by a whole cell.
                                dy += cellHeight * moveStep / 2 * dirY(pendingDir);
                            }
                            if ((pendingDir & 1) == 1 && cursorRow == y) {
                                dx += cellWidth * moveStep / 2 * dirX(pendingDir);
                            }
                            break;
                        case 4:
                            visible = false;    // drawn in the second pass
                            break;
                        default:
                            break;
                    }
                    if (visible == false) {
                        continue;
                    }

                    // draw passed frame at anchor
                    Draw.drawSpriteFrame(g, dx, dy, idx, frame);
                    if (b[9] != -1) {
                        Draw.drawSpriteFrame(g, dx + cellWidth / 2, dy + cellHeight / 2, 64, b[13]);
                    }

                    if (pendingDir == -1) {
                        continue;
                    }
                    boolean wrapped = true;
                    // cell moved past the board edge: wrap it around
                    if (dx < originX) {
                        dx += boardWidth;
                    } else if (dx > originX + boardWidth - cellWidth) {
                        dx -= boardWidth;
                    } else if (dy < originY) {
                        dy += boardHeight;
                    } else if (dy > originY + boardHeight - cellHeight) {
                        dy -= boardHeight;
                    } else {
                        wrapped = false;
                    }
                    if (wrapped) {
                        Draw.drawSpriteFrame(g, dx, dy, idx,
                                frame);    // draw the same cell on the other side of the board
                        if (b[9] != -1) {
                            Draw.drawSpriteFrame(g, dx + cellWidth / 2, dy + cellHeight / 2, 64, b[13]);
                        }
                    }
                }
            }
            // second pass for cells of kind 4
            dsty = originY;
            for (int y = 0; y < 6; ++y, dsty += cellHeight) {
                dstx = originX;
                short[][] row = board[y];
                // for each cell
                for (int x = 0; x < 6; ++x, dstx += cellWidth) {
                    short[] b = null;
                    if ((b = row[x]) == null) {
                        continue;
                    }

                    int type = b[0];
                    switch (b[1]) {
                        case 4:
                            idx = (goalRules || type >= 4 ? 65 : 69) + (type & 3);
                            int level = 5 - b[5] - 1;
                            frame = level * Draw.imageInfo(69, 2) / 5;
                            Draw.drawSpriteFrame(g, dstx, dsty, idx, frame);
                            idx = (goalRules || type >= 4 ? 73 : 77) + (type & 3);
                            level = b[5];
                            frame = level * Draw.imageInfo(77, 2) / 5;
                            Draw.drawSpriteFrame(g, dstx + cellWidth / 2, dsty + cellHeight / 2, idx, frame);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        if (bonusBlockTimer > 0) {
            Draw.drawImage(g, originX + bonusBlockCol * cellWidth, originY + bonusBlockRow * cellHeight, 81);
        }

        if (phase != 0 && gameState != 4 && blockedDirs == 0) {
            Draw.restoreClip(g);
            return;
        }

        int px = 0;
        int py = 0;
        switch (gameState) {
            case 0:
                g.setColor(0xFF0000);
                px = originX + cursorCol * cellWidth + cellWidth / 2;
                py = originY + cursorRow * cellHeight + cellHeight / 2;
                Draw.drawImage(g,
                        px,
                        py,
                        54);
                break;
            case 3:
            case 4:
                // Row guides show only when the row can slide (pendingDir -1 or odd), and only
                // when button bit 2 is set and not blanked by blockedDirs. The column guides below
                // use bit 1.
                if ((pendingDir == -1 || (pendingDir & 1) == 1) && (allowedDirs & ~blockedDirs & 2) != 0) {
                    dsty = originY + cursorRow * cellHeight;
                    final int initY = dsty + cellHeight;
                    dstx = originX + cellWidth / 2;
                    for (int x = 6; --x >= 0; dstx += cellWidth) {
                        Draw.drawImage(g, dstx, dsty, 55);
                        Draw.drawImage(g, dstx, initY, 55);
                    }
                }
                if ((pendingDir == -1 || (pendingDir & 1) == 0) && (allowedDirs & ~blockedDirs & 1) != 0) {
                    dstx = originX + cursorCol * cellWidth;
                    final int initX = dstx + cellWidth;
                    dsty = originY + cellHeight / 2;
                    for (int y = 6; --y >= 0; dsty += cellHeight) {
                        Draw.drawImage(g, dstx, dsty, 56);
                        Draw.drawImage(g, initX, dsty, 56);
                    }
                }
                px = originX + cursorCol * cellWidth + cellWidth / 2 + dragX + cellWidth * moveStep / 2 * dirX(pendingDir);
                py = originY + cursorRow * cellHeight + cellHeight / 2 + dragY + cellHeight * moveStep / 2 * dirY(pendingDir);

                Draw.drawImage(g,
                        px,
                        py,
                        54);
                break;
            default:
                break;
        }

        Draw.restoreClip(g);

        switch (gameState) {
            case 0:
            case 3:
            case 4:
                if (blockedDirs != 0) {
                    int ot = Draw.imageHeight(57) * (elapsedMillis % 1000) / 1000;    // shift over time
                    // Bits 1 and 3 of blockedDirs hide the left and right arrows; bits 0 and 2 hide
                    // the upper and lower ones.
                    if ((blockedDirs & 0xA) == 0) {
                        int half = Draw.imageWidth(59) / 2;
                        Draw.drawSpriteFrame(g,
                                px - half - ot,
                                py,
                                57,
                                3);
                        Draw.drawSpriteFrame(g,
                                px + half + ot,
                                py,
                                57,
                                1);
                    }
                    if ((blockedDirs & 5) == 0) {
                        int half = Draw.imageHeight(59) / 2;
                        Draw.drawSpriteFrame(g,
                                px,
                                py - half - ot,
                                57,
                                0);
                        Draw.drawSpriteFrame(g,
                                px,
                                py + half + ot,
                                57,
                                2);
                    }
                    dstx = px + cellWidth * 3 / 4;
                    dsty = py + cellHeight * 3 / 4;
                    Draw.drawImage(g,
                            dstx,
                            dsty,
                            59);
                    Draw.drawNumber(g,
                            dstx + Draw.imageInfo(59, 0),
                            dsty,
                            player.power,
                            3,
                            58);
                }
                break;
            default:
                break;
        }
    }

    private static void drawSprites(Graphics g, int minLevel, int maxLevel) {
        int i = spriteCount;
        short[] b = null;
        // Walks sprites from the top index down and skips entries whose b[4] is below
        // minLevel. This relies on b[4] never decreasing as the index falls; if no entry reaches
        // minLevel, nothing is drawn.
        while (--i >= 0 && (b = sprites[i])[4] < minLevel) {
        }
        if (i < 0) {
            return;
        }
        do {
            switch (b[0]) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // In game mode 7 these piece types are not drawn at all.
                    if (gameMode == 7) {
                        break;
                    }
                    int a = Draw.imageInfo(94, 2);
                    int n = 24 + 4 * (a + 1);
                    int j = 1;
                    switch (b[0]) {
                        case 3:
                            n += 4;
                            break;
                        case 4:
                            j = 2;
                            break;
                        case 5:
                            j = 0;
                            break;
                        default:
                            break;
                    }
                    int k = n - (j << 2);
                    int frame = a - 1;

                    // trail positions, newest first, until an empty slot
                    for (; j < a; ++j) {
                        int trailX = b[k];
                        int trailY = b[k + 1];
                        if (trailX == 0 || trailY == 0) {
                            break;
                        }
                        g.setColor(0xFF0000);
                        Draw.drawSpriteFrame(g, trailX, trailY, 94, frame);
                        k -= 4;
                        --frame;
                    }
                    if ((b[1] & 0x100) != 0) {
                        Draw.drawSpriteFrame(g, b[2], b[3], b[8], b[9]);
                    }
                    Draw.drawSpriteFrame(g, b[2], b[3], b[21], b[22]);
                    if (b[10] != -1) {
                        Draw.drawSpriteFrame(g, b[2], b[3], b[13], b[14]);
                    }
                    break;
                default:
                    Draw.drawSpriteFrame(g, b[2], b[3], b[8], b[9]);
                    break;
            }
        } while (--i >= 0 && (b = sprites[i])[4] < maxLevel);
    }

    private static void drawPlayer(Graphics g) {
        player.draw(g, player.getX(), player.getY());
    }

    private static void drawPlayers(Graphics g) {
        int dx, dy;
        for (int i = 0; i < players.length; ++i) {
            Player p;
            if ((p = players[i]) == null) {
                continue;
            }

            dx = p.getX();
            dy = p.getY();
            p.draw(g, dx, dy);

            int labelX;
            switch (gameMode) {
                case 2:
                {
                    int a = Draw.imageInfo(105, 0);
                    if ((p.getSide() & 1) == 0) {

                        labelX = dx + (Draw.imageWidth(124) / 2 + 5);
                    } else {

                        dy += Draw.imageHeight(143) / 2 + Draw.imageInfo(143, 6);
                        labelX = dx - (a + Draw.imageInfo(58,
                                0)) / 2;
                    }
                    Draw.drawImage(g, labelX, dy, 105);
                    Draw.drawNumber(g,
                            labelX + a,
                            dy,
                            p.score,
                            20,
                            58);
                }
                break;
                default:
                    break;
            }
        }
    }

    private static void drawControls(Graphics g) {
        int dx, dy, shownX, shownY;
        switch (phase) {
            case 1:
            case 2:
                break;
            case 3:
                dx = players[targetIndex].getX();
                dy = players[targetIndex].getY();
                if (targetTimer != 0) {
                    shownX = players[shownTarget].getX();
                    shownY = players[shownTarget].getY();
                    // Moves the marker from the target toward the shown target in quarters.
                    // For example, from x 10 toward x 50 with targetTimer 2 gives 30.
                    dx += (shownX - dx) * targetTimer / 4;
                    dy += (shownY - dy) * targetTimer / 4;
                }
                Draw.drawImage(g, dx, dy, 104);
                break;
            default:
                if (player.abilities != 0 && !goalRules) {
                    Draw.drawSpriteFrame(g,
                            3,
                            Draw.height - 1,
                            118,
                            selectedSkill);
                }
                break;
        }
        Draw.drawSpriteFrame(g, Draw.width - 3 - Draw.imageWidth(8),
                Draw.height - 1,
                8,
                2);
        Draw.drawImage(g, 0, 0, 106);

    }

    private static void drawClock(Graphics g) {
        int minutes, seconds;
        Draw.drawImage(g, Draw.width, 0, 107);
        // blink during the last ten seconds
        boolean hide = (modeTimer <= 10000 && (modeTimer / 250 & 1) != 0);
        if (!hide) {
            minutes = modeTimer / 60000;
            seconds = modeTimer / 1000 % 60;
            Draw.drawNumber(g, -49 + Draw.width,
                    4,
                    minutes,
                    24,
                    108);    // draw minutes
            Draw.drawSpriteFrame(g, -49 + Draw.width,
                    4,
                    108,
                    10);    // draw colon
            Draw.drawNumber(g, -10 + Draw.width,
                    4,
                    seconds,
                    24,
                    108);    // draw seconds
            if (seconds < 10) {
                Draw.drawSpriteFrame(g,
                        -10 + Draw.width - (Draw.imageWidth(108) << 1),
                        4,
                        108,
                        0);    // draw leading zero
            }
        }
    }

    public static void drawSkillPanel(Graphics g) {
        int abilities = player.abilities;

        g.setClip(0, -g.getTranslateY(), Draw.width, Draw.height);

        // draw panel
        int shiftx, shifty;
        if (isPortrait()) {
            shiftx = 58;
            shifty = 0;
            Draw.drawImage(g, skillPanelX - 7, skillPanelY - 8, 120);
        } else {
            shiftx = 0;
            shifty = 58;
            Draw.drawSpriteFrame(g,
                    skillPanelX - 8,
                    skillPanelY - 7,
                    120,
                    Draw.transformFrame(6));
        }

        for (int id = 0, dx = skillPanelX, dy = skillPanelY; id < 4; ++id, dx += shiftx, dy += shifty) {
            int val = player.skillValues[id];
            // Each slot owns four bits of abilities: slot id reads bits 4*id to 4*id+3. For example,
            // abilities 0x0210 leaves slot 0 with flags 0, so it is skipped, slot 1 with 1 and slot
            // 2 with 2.
            int flags = abilities >> (id << 2);
            int imgId = id + 113;
            int fillWidth = Draw.imageWidth(imgId);
            int fillHeight = Draw.imageHeight(imgId);
            int x = dx;
            int y = dy;
            do {
                if ((flags & 15) == 0) {
                    break;
                }

                if (id == selectedSkill) {
                    switch (phase) {
                        case 1:
                        case 2:
                            g.setClip(0, -g.getTranslateY(), Draw.width, Draw.height);
                            if (isPortrait()) {

                                Draw.drawImage(g, dx + (58 - Draw.imageWidth(121)) / 2,
                                        dy + 58 - Draw.imageHeight(121),
                                        121);
                                -- y;
                            } else {

                                int offs = Draw.imageInfo(121, 6);
                                Draw.drawSpriteFrame(g,
                                        dx + offs + 58 - Draw.imageHeight(121),
                                        dy - offs + (58 - Draw.imageWidth(121)) / 2,
                                        121,
                                        Draw.transformFrame(4));
                                -- x;
                            }
                            if (!hasScreen()) {
                                Draw.drawSpriteFrame(g,
                                        dx + 58,
                                        dy + 58,
                                        119,
                                        isPortrait() ? 0 : Draw.transformFrame(4));
                            }
                            break;
                        default:
                            break;
                    }
                    if (phase == 1 && (elapsedMillis / 70 & 1) == 0) {
                        break;
                    }
                }

                if (id == 3) {
                    if (player.lockTimer != 0) {
                        Draw.drawSpriteFrame(g,
                                x + 29,
                                y + 29,
                                95,
                                elapsedMillis / 100 % 4);
                    }
                }

                Draw.drawImage(g, x, y, id + 109);

                if (val > 0) {
                    // fill level clipped from the bottom
                    int fill = fillHeight * val / 6000;
                    g.setClip(x + Draw.imageInfo(imgId, 5),
                            y + Draw.imageInfo(imgId, 6) + fillHeight - fill,
                            fillWidth,
                            fill);
                    Draw.drawImage(g, x, y, imgId);
                    Draw.restoreClip(g);
                }

                int sx1 = 0, sy1 = 0, sx2 = 0, sy2 = 0, sx3 = 0, sy3 = 0;
                switch (id) {
                    case 0:
                        sx1 = 27;
                        sy1 = 35;
                        sx2 = 33;
                        sy2 = 22;
                        sx3 = 39;
                        sy3 = 9;
                        break;
                    case 1:
                        sx1 = 29;
                        sy1 = 33;
                        sx2 = 29;
                        sy2 = 20;
                        sx3 = 29;
                        sy3 = 7;
                        break;
                    case 2:
                        sx1 = 33;
                        sy1 = 34;
                        sx2 = 28;
                        sy2 = 21;
                        sx3 = 23;
                        sy3 = 8;
                        break;
                    case 3:
                        sx1 = 29;
                        sy1 = 33;
                        sx2 = 29;
                        sy2 = 20;
                        sx3 = 29;
                        sy3 = 7;
                        break;
                    default:
                        break;
                }

                int charged = val / 2000;
                for (int f = 4; --f != 0; ) {
                    if ((flags & (1 << f) >> 1) == 0) {
                        continue;
                    }
                    int sx = x;
                    int sy = y;
                    short frame = 0;
                    switch (f) {
                        case 1:
                            sx += sx1;
                            sy += sy1;
                            break;
                        case 2:
                            sx += sx2;
                            sy += sy2;
                            break;
                        case 3:
                            sx += sx3;
                            sy += sy3;
                            break;
                        default:
                            break;
                    }
                    if (charged == f && !hasScreen()) {
                        short[] frames = Draw.getSpriteFrames();
                        int count = frames.length - 2;
                        frame = frames[(elapsedMillis / 70 + id) % count + 2];
                    } else if (f <= charged) {
                        frame = 1;
                    }
                    Draw.drawSpriteFrame(g, sx, sy, 117, frame);
                }
            } while (false);
        }
    }

    private static int getMovesTotal() {
        return movesTotal;
    }

    private static int getMovesLeft() {
        return movesLeft;
    }

    private static int getGoalCount() {
        return goals.length;
    }

    // ------------------- level info -------------------

    private static int getGoalNumber() {
        // goalIndex counts from 0; the shown number counts from 1.
        return goalIndex + 1;
    }

    private static boolean nextGoal() {
        // On the last level this returns false and leaves goalIndex and the current goal
        // unchanged.
        if (goalIndex < goals.length - 1) {
            startGoal(goals[++goalIndex]);
            return true;
        }
        return false;
    }

    // ------------------- level goals -------------------

    private static void startGoal(int rating) {
        // clear parameters
        goalParam = goalProgress = 0;

        int a = 0;
        // pick a random entry with the requested id
        do {
            // Repeats until an entry equals rating, so an id missing from levelIds never
            // returns.
            a = Draw.randomInt(LevelData.levelIds.length);
        } while (LevelData.levelIds[a] != rating);

        // populate parameters
        {
            goalRule = a / 5;
            a = (a % 5) + 1;

            switch (goalRule) {
                case 0:
                    goalParam = 0;
                    goalProgress = a;
                    break;
                case 1:
                    goalParam = 0;
                    goalProgress = a;
                    break;
                case 2:
                    goalParam = 0;
                    goalProgress = a;
                    break;
                case 3:
                    goalParam = a;
                    goalProgress = 0;
                    break;
                case 4:
                    goalParam = a;
                    goalProgress = 0;
                    break;
                case 5:
                    goalParam = a;
                    goalProgress = 2;
                    break;
                case 6:
                    goalParam = 0;
                    goalProgress = 7;
                    break;
                case 7:
                {
                    switch (a) {
                        case 4:
                            goalParam = 12;
                            goalProgress = 1;
                            break;
                        case 5:
                            goalParam = 3;
                            goalProgress = 1;
                            break;

                        default:
                            goalParam = 15;
                            goalProgress = a;
                            break;
                    }
                    goalMet = false;
                    updateGoalText();
                    goalLayout = null;
                    return;
                }
                case 8:
                    goalParam = Draw.randomInt(4);
                    goalProgress = Draw.randomInt(5) + 3 + (a << 1);
                    break;
                case 9:
                    goalParam = Draw.randomInt(4);
                    goalProgress = 0;
                    break;
                case 10:
                    a = Draw.randomInt(3) * a + 3;
                    short[] b = null;        // random cell
                    for (int cx, cy; --a >= 0; ) {
                        do {
                            cx = Draw.randomInt(6);
                            cy = Draw.randomInt(6);
                        } while ((b = board[cy][cx])[8] != 0);

                        startCellTimer(b);
                    }
                    break;
                case 11:
                    goalProgress = a;
                    goalParam = Draw.randomInt(4);
                    break;
                case 12:
                    goalParam = 0;
                    goalProgress = (Draw.randomInt(3) * a) + 5;
                    break;
                default:
                    break;
            }
        }

        // Clearing goalLayout forces drawGoal to wrap the new text again.
        goalMet = false;
        updateGoalText();
        goalLayout = null;
    }

    private static void updateGoalText() {
        Hashtable table = new Hashtable();
        int messageId = -1;
        switch (goalRule) {
            case 0:
                messageId = (goalProgress > 1 ? 61 : 60);
                table.put("count", Integer.toString(goalProgress));
                break;
            case 1:
                messageId = (goalProgress > 1 ? 63 : 62);
                table.put("count", Integer.toString(goalProgress));
                break;
            case 2:
                messageId = (goalProgress > 1 ? 65 : 64);
                table.put("count", Integer.toString(goalProgress));
                break;
            case 3:
                messageId = 67;
                table.put("count", Integer.toString(goalParam));
                break;
            case 4:
                messageId = 66;
                table.put("count", Integer.toString(goalParam));
                break;
            case 5:
                messageId = 71;
                table.put("count", Integer.toString(goalParam));
                break;
            case 6:
                // startGoal sets goalProgress to 7 for this rule, and 71 + 7 is 78, so both
                // branches end at message 78.
                messageId = (goalProgress == 0 ? 78 : (71 + goalProgress));
                break;
            case 7:
                table.put("count", Integer.toString(goalProgress));
                switch (goalParam) {
                    case 3:
                        messageId = 70;
                        break;
                    case 12:
                        messageId = 69;
                        break;
                    default:
                        messageId = (goalProgress > 1 ? 84 : 68);
                        break;
                }
                break;
            case 8:
                // singular form follows the plural one
                messageId = 85 + (goalParam << 1);
                // For example, goalParam 2 uses message 89, or 90 when the count is 1.
                if (goalProgress == 1) {
                    ++messageId;
                }

                table.put("count", Integer.toString(goalProgress));
                break;
            case 9:
                messageId = 79 + goalParam;
                break;
            case 10:
                messageId = 83;
                break;
            case 11:
                messageId = (93 + goalParam);
                table.put("count", Integer.toString(goalProgress));
                break;
            case 12:
                messageId = 97;
                table.put("count", Integer.toString(goalProgress));
                break;
            default:
                break;
        }

        StringBuffer text = new StringBuffer();
        // prefix with "number/total: "
        if (gameMode == 1) {
            text = text.append(goalIndex + 1).append('/').append(goals.length).append(':').append(' ');
        }
        goalText = Draw.format(text.append(Draw.getText(messageId)).toString(), table);
    }

    private static void drawGoal(Graphics g) {
        int rh = Draw.lineHeight(1);
        // panel left border
        int rx = Draw.imageWidth(11) + Draw.imageWidth(8) + 3;
        int rw = Draw.width - (rx << 1);
        int h = rh * 3 / 2;
        Draw.drawPanel(g,
                rx,
                Draw.height - h,
                rw,
                h,
                11,
                28,
                -1);
        // The message is wrapped once and reused until goalLayout is cleared.
        if (goalLayout == null) {
            goalLayout = Draw.wrapText(null,
                    goalText,
                    1,
                    rx,
                    Draw.height - h,
                    rw,
                    h,
                    20,
                    1,
                    16777215,
                    0);
        }
        // These writes go into the cached layout and stay there until goalLayout is cleared. That
        // is why every place that resets goalMet also sets goalLayout to null.
        if (goalMet) {
            goalLayout[10] = 65280;
            goalLayout[11] = 16384;
        }
        Draw.drawText(g, goalLayout, goalText, 1);
        Draw.restoreClip(g);    // cancel clipping
    }
}
