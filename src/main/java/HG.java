import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {

   public static  HG instance = null;


	private long startTime = System.currentTimeMillis();
	 public static int elapsedMillis = 0;
	 private static Canvas canvas = null;
	 private static LoaderThread loaderThread;
	
	 private static boolean running = false;
	 private static boolean paused = false;
	 private static int screen;
	 private static int elapsed;

	 private static Image splashImage;
	 private static int cursor = 0;
	
	private static int lastKey;


	 private static byte hudVisible = 0;
	 private static int focusIndex = -1;
	 private static int cursorX = 0;
	 private static int cursorY = 0;
	 private static Effect[] effects = new Effect[2];
	 private static byte activeScreenIndex = -1;
	 private static byte activeScene = -1;

	 public static boolean inputEnabled = false;
	 private static long pauseStart = 0L;

	 private long frameTime = System.currentTimeMillis();
	
	 private static String[] messages = (String[])null;
	 private static int menuSelection = -1;

	private static boolean pendingRestart = false;
	private static boolean alarmed = false;
	
	private static byte[] buffer1 = (byte[])null;
	private static byte[] buffer = (byte[])null;

	private static int[] keyCodes = new int[]{-6, 185, -7, 186, -1, 172, -3, 170, -4, 171, -2, 169, -5, 168, 48, 173, 49, 174, 50, 175, 51,
			176, 52, 177, 53, 178, 54, 179, 55, 180, 56, 181, 57, 182, 42, 184, 35, 183};
	private static int[][] keyBindings = new int[][]{{0, 1, 0, -5, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35}, {1, 1, 0, 48},
			{2, 3, 0, -1, 50}, {3, 3, 0, -3, 52}, {4, 3, 0, -4, 54}, {5, 3, 0, -2, 56}, {6, 5, 0, -5, 53},
			{7, 1, 0, -6}, {8, 1, 0, -7}, {9, 1, 0, 55}, {10, 1, 0, 42}, {11, 1, 0, 57}, {12, 1, 0, 35},
			{13, 1, 0, 48}, {14, 1, 0, 49}, {15, 1, 0, 50}, {16, 1, 0, 51}, {17, 1, 0, 52}, {18, 1, 0, 53},
			{19, 1, 0, 54}, {20, 1, 0, 55}, {21, 1, 0, 56}, {22, 1, 0, 57}, {23, 1, 0, 42}, {24, 1, 0, 35}};
	private static int[][] resourceGroups = new int[][]{{137}, {143}, {140}, {141}, {142}, {262}, {189, 144}, {135, 136}, {145}, {131}, {132}, {133},
			{130}};
	public static String[] modeNames = new String[]{"MAIN", "POINTER"};
	public static int[] modeFlags = new int[]{1, 1};
	private static int keysDown = 0;
	private static int keysPressed = 0;
	private static int keysReleased = 0;
	private static int keysRepeated = 0;
	private static int lastKeyCode = 0;
	private static int keyHoldTime = 0;
	private static int pointerX = 0;
	private static int pointerY = 0;
	private static int pointerStartX = 0;
	private static int pointerStartY = 0;
	private static int pointerLastX = 0;
	private static int pointerLastY = 0;
	private static boolean pointerDragged;
	private static int scrollX;
	private static int scrollY;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	private static int mapWidth;
	private static int mapHeight;
	private static Effect popup;
	private static byte[] mapData;
	private static short[][][] animations;
	private static byte gameMode;
	private static byte gameState;
	private static byte turnPhase;
	private static byte gameState2;
	private static boolean gameOver;
	private static byte winner;
	private static int turnCount;
	private static byte difficulty;
	public static Player currentPlayer;
	public static Player[] players;
	public static Hashtable resources;
	private static short[][] paths;
	private static int pathLength;
	private static short[][] moveTargets;
	private static String[][] texts;
	private static int textPage;
	private static byte textLine;
	private static int[][] tables = new int[7][];
	private static int selectedUnit;
	private static byte cursorCol;
	private static byte cursorRow;
	private static short targetX;
	private static short targetY;
	private static int animTimer;
	private static boolean animating;
	private static byte attackerIndex;
	private static byte defenderIndex;
	private static byte battleResult;
	private static short damage;
	private static int battleTimer;
	public static byte battleState;
	private static byte activeArmyIndex;
	private static byte activeIndex;
	private static int turnTimer;
	public static byte levelIndex = 0;
	public static byte chosenOption = 0;
	private static byte cheatOne = 1;
	private static byte cheatTwo = 1;
	private static short cheatThree = 0;
	private static int totalTime = 0;
	public static int[] counters = new int[60];
	private static String message;
	private static int messageTimer;
	private static int messageX;
	private static int messageY;
	private static boolean messageVisible;
	private static byte[] unlocked;
	private static int score;
	private static int bestScore;
	private static int bonus;
	private static int[] scores;

	static {
		byte[] bs = {3, 3, 3, 3, 3, 3, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 1, 1, 1,
				2, 2, 2};
	}

	public static byte loadByte(int index) {
		if(buffer1 == null) {
			if(Draw.hasRecord(0)) {
				try {
					DataInputStream stream;
					// The record starts with its own length; the array is never shorter than 15,
					// so indices 0 to 14 stay valid for a short record.
					byte length = (stream = Draw.openInput(0)).readByte();
					buffer1 = new byte[length < 15?(byte)15:length];
					stream.read(buffer1, 0, length);
				} catch (Throwable e) {
					// Any read failure discards the partial data so the defaults below are used.
					buffer1 = null;
				} 
			} 
			
			if(buffer1 == null) {
				buffer1 = Effect.defaultSettings();
			} 
		} 

		return buffer1[index];
	} 

	public static void storeByte(int index, int value) {
		if(buffer1 == null) {
			// Forces the lazy load so a store never hits a null array.
			loadByte(index);
		} 

		buffer1[index] = (byte)value;
	} 

	private static void saveRecords() {
		try {
			DataOutputStream stream;
			(stream = Draw.openOutput(0)).write(15);
			stream.write(buffer1, 0, 15);
			Draw.closeOutput();
		} catch (Throwable e) {
			;
		} 

	} 

	public static void backupSave() {
		if(buffer == null) {
			// Snapshot restored by command 4099 to undo unsaved setting changes; buffer1 must
			// already be loaded.
			buffer = new byte[15];
		} 

		System.arraycopy(buffer1, 0, buffer, 0, buffer1.length);
	} 

	public HG() {
		instance = this;
	}

	protected final void startApp() {
		// Guard keeps a resume from rerunning setup, since startApp is called again after
		// pauseApp.
		if(!running) {
			running = true;
			HG midlet = this;
			inputEnabled = false;
			elapsedMillis = 0;
			canvas = null;
			new Vector();
			loaderThread = null;
			paused = false;
			screen = -1;
			elapsed = -1;
			splashImage = null;
			cursor = 0;
			lastKey = -1;
			hudVisible = 0;
			focusIndex = -1;
			cursorX = 0;
			cursorY = 0;
			effects = new Effect[2];
			activeScreenIndex = -1;
			activeScene = -1;
			pauseStart = 0L;
			try {
				canvas = (Canvas) Class.forName("f").newInstance();
				Display.getDisplay(midlet).setCurrent(canvas);
				Draw.screenWidth = canvas.getWidth();
				Draw.screenHeight = canvas.getHeight();
				Draw.screenHeight = canvas.getHeight();
				Draw.screenWidth = canvas.getWidth();
			} catch (Exception e) {
				// Without a canvas the MIDlet cannot draw, so it exits.
				midlet.destroyApp(true);
			}
			refreshCell(0, 0, -1);
			run();
		} 
	}

	protected final void destroyApp(boolean paramBoolean) {
		running = false;
		notifyDestroyed();
	}

	public final void pauseApp() {
		setPaused(true);
	}

	private static void setPaused(boolean pause) {
		// Acts only on a real change, so repeated pause or resume calls do nothing.
		if(paused != pause) {
			paused = pause;
			if(pause) {
				screen = -1;
				Draw.onPause();
				pauseStart = 0L;
			} else {
				Draw.onResume();
			}

		}
	}

	public static void setScreen(int screenID) {
		elapsed = screenID;
		switch(screenID) {
		case 0:
			initMenu();
			break;
		case 3:
			// A finished army is skipped before its turn starts.
			if(players[activeArmyIndex].isFinished()) {
				nextActiveArmy();
			} 

			turnTimer = 4;
			activeIndex = 0;
		}

		// Empties every slot from the end, so the screen stack is cleared whenever a screen id is
		// set.
		for(int index = effects.length; --index >= 0; effects[index] = null) {
			;
		}

		activeScreenIndex = -1;
		activeScene = -1;
		screen = -1;
	}

	private static void dispatchKey(int screenId, int param) {
		// With a screen open, the top one is reloaded in place instead of stacking a new one.
		if(activeScene != -1) {
			effects[activeScene].load(screenId, param, true);
			clearInput();
		} else {
			pushScreen(new Effect(screenId));
		}
	}

	private static void pushScreen(Effect effect) {
		// Full stack grows by one slot, so there is no fixed limit on depth.
		if(activeScene + 1 == effects.length) {
			Effect[] grown = new Effect[effects.length + 1];
			System.arraycopy(effects, 0, grown, 0, effects.length);
			effects = grown;
		}

		effects[++activeScene] = effect;
		activeScreenIndex = activeScene;
		// The draw start walks down to the nearest opaque screen; index 0 is always used even if
		// not opaque.
		while(!effects[activeScreenIndex].opaque && activeScreenIndex > 0) {
			--activeScreenIndex;
		}

		effect.enter(false);
		clearInput();
		screen = -1;
	}

	public final static boolean hasScreen() {
		if(activeScene > -1) {
			return true;
		} else {
			return false;
		}
	}

	public final static Effect currentScreen() {
		if(activeScene > -1) {
			return effects[activeScene];
		}
		return null;
	}

	public final static void popScreen() {
		if(activeScene > -1) {
			effects[activeScene] = null;
			--activeScene;
		} 

		activeScreenIndex = activeScene;

		// The bound check comes first so an empty stack (-1) never indexes the array.
		while(activeScreenIndex > 0 && !effects[activeScreenIndex].opaque) {
			--activeScreenIndex;
		} 

		if(activeScene > -1) {
			// The screen now on top is resumed, not re-entered.
			effects[activeScene].resume(true);
		} 

		clearInput();
		screen = -1;
	} 

	private static void refreshCell(int step, int param, int next) {
                // if screen is splash
		if(step == 0) {
			try {
				splashImage = Image.createImage("/s0.png"); // Load splash image
				// Splash shows for 3000; if the image fails to load, loading still starts without
				// it.
				cursor = 3000;
				elapsed = 0;
			} catch (Exception e) {
			} 
		} 

		Draw.prepareLoading();
		(loaderThread = new LoaderThread( step, param, next)).start();
		screen = -1;
	}

	public static void setLoadProgress(int progress) {
		if(loaderThread != null) {
			loaderThread.progress = progress;
			// Yields so the loader's progress can be seen before it continues.
			Thread.yield();
		}
	}

	public static void handleCommand(int commandType, int param) {
		if(!(commandType  == -1)) {
			// the high bits select the command group, the low 12 bits are its argument
			int group = commandType & '\uf000';
			// Worked example: 8194 splits into group 8192 and argument 2, which runs
			// refreshCell(2, param, -1); 12291 runs setScreen(3).
			int argument = commandType & 4095;
			// Any Throwable from a command is swallowed and the command just ends, so a failed
			// step leaves later steps of that command undone.
			try
                        {
				switch(group) {
					case 4096:
						switch(commandType) {
							case 4103:
								return;
							case 4104:
								return;
							case 4099:
								// Reverts the settings to the snapshot taken by backupSave; buffer
								// must be set first or this throws and the command is dropped.
								System.arraycopy(buffer, 0, buffer1, 0, buffer.length);
								buffer = null;
								Draw.applySettings();
								Draw.refresh();
								Effect top = currentScreen();
								Object o = null;
								top.back();
								return;
							case 4100:
								instance.destroyApp(false);
								return;
							case 4101:
								if(activeScene != -1) {
									effects[activeScene].back();
									return;
								}
								break;
							case 4098:
								Effect menu = currentScreen();
								int index = menu.itemCount;

								while(--index >= 0) {
									int[] item;
									// Only items of kind 204 with a settings slot other than -1
									// are written; item[5] is the slot and item[7] the value.
									if((item = menu.item(index))[0] == 204 && item[5] != -1) {
										storeByte(item[5], item[7]);
									} 
								} 

								Draw.applySettings();
								Draw.refresh();
								// Settings are applied to the display before being persisted, so a
								// failed write still leaves them active for this run.
								saveRecords();
								menu.back();
								return;
							case 6145:
								splashImage = null;
								DataInputStream stream = null;

								try {
									// Fields are read in a fixed order: three bytes, a short, an
									// int, then one int per counter (60); changing the layout
									// breaks older records.
									if(Draw.hasRecord(1)) {
										chosenOption = (stream = Draw.openInput(1)).readByte();
										cheatOne = stream.readByte();
										cheatTwo = stream.readByte();
										cheatThree = stream.readShort();
										totalTime = stream.readInt();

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
                                                                // Without record 1 the stream stays null and close
                                                                // fails here; the fields keep their current values.
                                                                try {
										stream.close();
									} catch (Throwable e2) {
										;
									}
								} 
								// Screen 20 is pushed whether or not the record loaded.
								pushScreen(new Effect( 20));
								break;
						}

						return;
					case 8192:
						refreshCell(argument, param, -1);
						return;
					case 12288:
						setScreen(argument);
						return;
					case 16384:
						dispatchKey(argument, param);
						return;
					case 20480:
						Effect target;
						(target = new Effect()).init(argument, param);
						pushScreen(target);
						return;
					case 24576:
						Effect.runAction(argument);
						return;
					default:
						// A screen of type 3 on top is closed before any plain command runs.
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
							case 2:
								refreshCell( 2, param, 12288);
								return;
							case 3:
								chosenOption = (byte)param;
								break;
							case 4:
								if(chosenOption != 0) {
									pushScreen(new Effect( 10));
									return;
								}

								param = 0;
								chosenOption = (byte)param;
								break;
							case 5:
								totalTime = 0;
								resetLevel();
								currentScreen().resume(true);
								return;
							case 7:
								break;
							case 8:
								popScreen();
								dispatchKey(41, -1);
								return;
							case 9:
								popScreen();
								dispatchKey(0, -1);
								return;
							case 10:
								popScreen();
								popScreen();
								buildResultScreen(false, true);
								return;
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
								// States 7 and 8 share option 2, so state 7 shows item 13; other
								// states show item 11 + state.
								switch(gameState2) {
									case 7:
									case 8:
										option = 2;
										break;
									default:
										option = gameState2;
								}

								target.setItemVisible(11 + option, true);
								return;
							case 14:
								if(loadByte(0) > 0) {
									storeByte(0, 0);
									storeByte(1, 1);
									storeByte(2, 0);
								} 

								currentScreen().setItemVisible(0, false);
								Draw.playSound(0);
								return;
							case 15:
								storeByte(0, 1);
								storeByte(1, 0);
								storeByte(2, 0);
								currentScreen().setItemVisible(0, false);
								return;
						}

						// For level kinds 2 to 4 with cheatTwo not 1, screen 17 is shown with 6
						// instead of loading.
						switch(LevelData.levels[chosenOption][0]) {
							case 0:
							case 1:
							default:
								break;
							case 2:
							case 3:
							case 4:
								if(cheatTwo != 1) {
									dispatchKey(17, 6);
									return;
								}
						}

						refreshCell( 2, 6, 12288);
				}

				return;
			} 
			catch (Throwable e) 
                        {
				return;
			}
		} 
	} 
}
