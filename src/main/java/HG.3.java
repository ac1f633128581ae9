import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG
extends MIDlet
implements Runnable
{
  public static HG instance;
  public static int elapsedMillis;
  private static Canvas canvas;
  private static LoaderThread loaderThread;
  private static boolean running;
  private static int screen;
  private static int elapsed;
  private static Image splashImage;
  private static int screenTimer;
  private static byte hudVisible;
  private static int screenParam;
  private static int dialogProgress;
  private static int dialogDuration;
  private static Effect[] effects;
  private static byte activeScreenIndex;
  private static byte activeScene;
  private static String[] messages;
  private static int menuSelection;
  private static boolean alarmed;
  private long frameTime = System.currentTimeMillis();
  private static int[] idTable;
  private static int[][] cellGrid;
  private static int[][] commandTable;
  public static int[] counters;
  private static int heldKeys;
  private static int pressedKeys;
  private static int releasedKeys;
  private static int activeKeys;
  private static int previousKeys;
  private static int touchState;
  private static int touchX;
  private static int touchY;
  private static int lastTouchState;
  private static int touchStartX;
  private static int touchStartY;
  private static int lastTapTime;
  private static byte frozenSteps;
  private static byte cursorRow;
  private static byte cursorPhase;
  private static byte gameMode;
  private static byte backgroundId;
  public static Player_Mul player;
  public static Player_Mul[] players;
  public static Hashtable lookup;
  private static short[][] dominoes;
  private static int dominoCapacity;
  private static short[][] cellStates;
  private static String[][] cellLabels;
  private static int curDomId;
  private static int pickDomId;
  private static byte blinkPhase;
  private static byte pickIndex;
  private static short pickOffsetX;
  private static short pickOffsetY;
  private static boolean pullStarted;
  private static byte hintState;
  private static byte deaths;
  private static byte maxDeaths;
  private static short dropTime;
  private static int timeLeft;
  public static byte currentLevel;
  public static byte chosenLevel;
  private static int scoreLeft;
  private static int scoreRight;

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
        if (activeScene == -1) {
          paintScreen(g);
        } else {
          if (effects[activeScreenIndex].fullScreen)
            Effect.paintBase(g, effects[activeScreenIndex]);
          else
            paintScreen(g);
          // Effects from activeScreenIndex up to activeScene are stacked bottom to top, and a
          // full-screen bottom effect replaces the screen beneath it.
          for (int i = activeScreenIndex; i <= activeScene; i++)
            Effect.paint(g, effects[i]);
          Effect.paintTop(g, effects[activeScene]);
        }
        if (hudVisible != 0) {
          if (dialogVisible()) {
            int margin = Draw.spriteWidth(11) + 5 + 2;
            int panelWidth = Draw.width - (margin << 1);
            // the panel grows from the bottom as the dialog opens
            int panelHeight = Draw.height / 2 * dialogProgress / dialogDuration - 4;
            // On a 320-pixel screen halfway through a 10-step opening, the panel is 160 * 5 / 10 -
            // 4 = 76 pixels high.
            int panelY = Draw.height - panelHeight;
            drawDimmer(g);
            Draw.drawFrame(g, margin, panelY, panelWidth, panelHeight, 11, 28, -1);
            int offsetY = panelY - Draw.height - Draw.spriteHeight(11);
            g.translate(0, offsetY);
            drawPopup(g);
            g.translate(0, -offsetY);
          }
        }
        break;
      case 2:
      {
        Draw.fillScreen(g, Draw.backgroundColor(9));
        Draw.drawSprite(g, Draw.width / 2, 0, 0);
        String[] lines = Draw.wrapText(Draw.text(262) + '\n' + '\n' + Draw.text(65543) + '\n' + '\n', Draw.font(1), Draw.width - 10);
        int top = Draw.spriteHeight(0);
        int area = Draw.height - top;
        int lineHeight = Draw.lineHeight(1);
        int step = Draw.lineHeight(1);
        // Lines are drawn bottom-up from the last one, centred in the area below the header
        // sprite. With top 40, area 280 and 5 lines of 16, the last line sits at y = 212.
        int y = top + (area + (lines.length - 1) * lineHeight) / 2;
        int i = lines.length;
        while (--i >= 0) {
          Draw.drawString(g, Draw.width / 2, y, lines[i], 1, 3, 0, 16768256, 16768256);
          y -= step;
        }
        break;
      }
      case 5:
        if (loaderThread != null) {
          int style = loaderThread.style;
          int progress = loaderThread.progress;
          int barWidth = (Draw.width << 1) / 3;
          int barX = (Draw.width - barWidth) / 2;
          // progress is a percentage. On a 240-pixel screen the bar is 160 wide at x 40, and a
          // progress of 25 fills 40 pixels.
          int filled = barWidth * progress / 100;
          switch (style) {
          case 0:
          {
            Image splash = splashImage;
            Draw.fillScreen(g, 16777215);
            // Anchor 20 is TOP | LEFT, so the image is centred by its own size.
            g.drawImage(splash, (Draw.width - splash.getWidth()) / 2, (Draw.height - splash.getHeight()) / 2, 20);
            int barY = (Draw.height + splash.getHeight()) / 2 + 10;
            g.setColor(Draw.fadeColor(6916527, progress));
            g.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
            g.fillRect(barX, barY, filled, 5);
            // If the label cannot be fetched or drawn, the splash and bar are still drawn.
            try {
              String label = Draw.text(236);
              Draw.drawString(g, Draw.width / 2, barY + 5 + 5, label, 1, 17, 0, 6916527, 6916527);
            } catch (Exception ex) {
            }
            break;
          }
          case 2:
          {
            Draw.fillScreen(g, Draw.backgroundColor(9));
            Draw.drawSprite(g, Draw.width / 2, 0, 0);
            int top = Draw.spriteHeight(0);
            int area = Draw.height - top;
            int lineHeight = Draw.lineHeight(1);
            int barY = top + (area - lineHeight / 2) / 2 - 5;
            int labelY = top + (area + lineHeight / 2) / 2;
            g.setColor(16768256);
            g.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
            g.fillRect(barX, barY, filled, 5);
            String label = Draw.text(236);
            Draw.drawString(g, Draw.width / 2, labelY, label, 1, 17, 0, 16768256, 16768256);
            break;
          }
          default:
            break;
          }
        }
        break;
      case 8:
        Draw.fillScreen(g, Draw.backgroundColor(0 + elapsed));
        // Anchor 3 is HCENTER | VCENTER.
        g.drawImage(splashImage, Draw.width / 2, Draw.height / 2, 3);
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
    // This runs after every paint, even one that threw, so run() keeps being scheduled and the
    // loop does not stall on a drawing error.
    Display.getDisplay(instance).callSerially(instance);
    canvas.repaint();
  }

  private static void resetMessages()
  {
    messages = null;
    menuSelection = -1;
    alarmed = false;
  }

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
    int i = cellGrid.length;
    while (--i >= 0)
    {
      int[] src = cellGrid[i];
      // This must run before processInput, which reads entry[3] as a slot mask; at most 32 slots
      // fit in it.
      int[] dest = cellGrid[i] = new int[4];
      System.arraycopy(src, 0, dest, 0, 3);
      int bit = src.length;
      while (--bit >= 3)
        dest[3] |= 1 << findSlot(src[bit]);
    }
  }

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
        boolean doubleTap = elapsedMillis - lastTapTime < 500;
        handled = checkCell(touchX, touchY, true, doubleTap);
        lastTapTime = elapsedMillis;
        if (!handled) {
          // bottom corners act as the soft keys
          if ((touchX > 0) && (touchX < 32) && (touchY > Draw.height - 32) && (touchY < Draw.height))
          {
            // A full press and release is queued so that the soft key acts as a tap.
            queueFlag(-6, true); queueFlag(-6, false); handled = true;
            // This leaves the inner switch, so the right corner is not tested.
            break;
          }
          if ((touchX > Draw.width - 32) && (touchX < Draw.width) && (touchY > Draw.height - 32) && (touchY < Draw.height))
          {
            queueFlag(-7, true); queueFlag(-7, false); handled = true;
          }
        }
        break;
      }
      // At the end of a drag, the animation advances only on screen 0 in states 0, 2 and 3.
      case 3:
        try {
          switch (screen)
          {
          case 0:
            switch (elapsed)
            {
            case 0:
            case 2:
            case 3:
              stepAnimation(); break;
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
      touchState = 0;
      break;
    case 2:
      if (lastTouchState == 0) handled = checkCell(touchX, touchY, false, false);
      break;
    case 3:
      handled = handleDrag(touchX, touchY, touchStartX, touchStartY);
      break;
    default:
      break;
    }

    // Unhandled touches keep their state and position so the next frame can compare against them;
    // a state of 1 has already been reset to 0 here.
    if (handled) touchState = 0; else {
      lastTouchState = touchState; touchStartX = touchX; touchStartY = touchY;
    }
    previousKeys = activeKeys;
    activeKeys = 0;
    heldKeys |= pressedKeys;
    if (releasedKeys != 0) {
      // A key pressed and released within one frame stays held for this frame and is released on
      // the next, so a quick tap still reaches the loop below once. For example, queueFlag(-6,
      // true) then queueFlag(-6, false) sets both bits, and the release waits until pressedKeys is
      // zero.
      int released = (releasedKeys &= heldKeys) & ~pressedKeys;
      releasedKeys &= ~released;
      heldKeys &= ~released;
    }
    pressedKeys = 0;
    int held = heldKeys;
    int index = cellGrid.length;
    while (--index >= 0) {
      boolean done = false;
      boolean active = false;
      // The key was active on the previous frame and is not waiting to be released.
      boolean wasActive = ((previousKeys & 1 << index) != 0) && ((releasedKeys & 1 << index) == 0);
      // entry[0] is the code passed to the handlers, entry[1] the flags, entry[2] the time of the
      // last press and entry[3] the slot mask.
      int[] entry = cellGrid[index];
      int flags = entry[1];
      if ((entry[3] & held) != 0) active = true;
      if (active) {
        activeKeys |= 1 << index;
        if (wasActive) {
          // Flag 0x2 repeats the action on every frame the key stays down.
          if ((flags & 0x2) != 0) done = handleKeyPress(entry[0], false, true);
        } else {
          boolean doublePress = false;
          int now = elapsedMillis;
          if ((flags & 0x4) != 0) {
            int lastTime = entry[2];
            if (doublePress = now - lastTime <= 500) {
              // another unrelated key pressed since then cancels the double press
              int i = cellGrid.length;
              while (--i >= 0) {
                if ((cellGrid[i][2] <= lastTime) || ((cellGrid[i][3] & entry[3]) != 0))
                  continue;
                doublePress = false; break;
              }
            }
          }

          entry[2] = now;
          // Flag 0x1 fires on the first press; without it, only a double press within 500 ms
          // fires.
          if (((flags & 0x1) != 0) || (doublePress))
            done = handleKeyPress(entry[0], doublePress, false);
        }
      } else if (wasActive) {
        // A release fires only for a key that was active on the previous frame.
        done = handleKeyCode(entry[0]);
      }
      // Once an entry consumes the input, the remaining entries are skipped this frame and every
      // held key is pushed to release.
      if (done) {
        clearInput();
        return;
      }
    }
  }

  private static int findSlot(int id)
  {
    int i = idTable.length;
    // idTable holds pairs, with the id at the even index and a text id after it. The result is the
    // pair index, so an id at index 4 gives slot 2, and an absent id gives -1.
    do { i -= 2; if (i < 0) return -1; }
    while (idTable[i] != id);
    return i >> 1;
  }

  public static void queueFlag(int id, boolean immediate)
  {
    int offset = findSlot(id);
    if (immediate) {
      // A new press first releases everything held, so only this key is down.
      clearInput();
      pressedKeys |= 1 << offset;
    } else {
      releasedKeys |= 1 << offset;
    }
  }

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
        // The signed sum of the x and y offsets must pass 20 pixels, not the distance. Moving 15
        // right and 10 down gives 25 and starts a drag, while 15 right and 15 up gives 0 and does
        // not.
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

  private static void clearInput()
  {
    // Every held or just-pressed key goes through a normal release on the next frame.
    releasedKeys |= (heldKeys | pressedKeys);

    lastTouchState = 0;
    touchState = 0;
  }

  public static String describeEntry(int domId, int commands) {
    StringBuffer s = null;
    // This lists the text of every slot in the entry whose text id is not -1, joined by ", ", then
    // the command texts separated by " / ".
    int groups = cellGrid[domId][3];
    for (int i = 0; i < 32; i++) {
      int groupId = -1;
      if ((groups & 1 << i) != 0) {
        groupId = idTable[((i << 1) + 1)];
        if (groupId != -1) {
          if (s == null) s = new StringBuffer(); else s.append(',').append(' ');
          s.append(Draw.text(groupId));
        }
      }
    }
    if (commands != -1) {
      int[] c = commandTable[commands];
      s.append(':').append('\n');
      int j = 0; for (int len = c.length; j < len; j++) {
        int id = c[j];
        s.append(Draw.text(id)).append(' ');
        if (j + 1 < len) s.append('/').append(' ');
      }
      s.append('\n').append('\n');
    }
    return s.toString();
  }

  public static int setupScreen(int ss, int screenId)
  {
    switch (ss) {
    case 0:
    {
      Draw.setFlag(1, true);
      Draw.setFlag(256, true);
      // Stage 0 registers ids 139, 137, ..., 125 and then 10 with the same two pairs of values.
      int j = 8;
      while (--j >= 0) {
        int groupId;
        Draw.registerKey(groupId = 125 + (j << 1), 7, 256);
        Draw.registerKey(groupId, 11, 4096);
      }
      Draw.registerKey(10, 7, 256);
      Draw.registerKey(10, 11, 4096);
      break;
    }
    case 1:
      Effect.prepare();
      break;
    case 2:
    {
      Draw.setFlag(2, false);
      Draw.setFlag(4, true);
      Draw.release(10);
      Draw.release(9);
      clearBoard();
      int levelMode = screenId;
      short[] data = null;
      resetState();
      lookup = new Hashtable();
      dominoes = new short[8][];
      dominoCapacity = 0;
      cellStates = new short[4][];
      cellLabels = new String[4][];
      curDomId = 0;
      players = new Player_Mul[4];
      cursorRow = 0;
      cursorPhase = 0;
      pullStarted = false;
      pickIndex = 0;
      pickOffsetX = 0;
      pickOffsetY = 0;
      pickDomId = -1;
      blinkPhase = 15;
      hintState = 0;
      frozenSteps = 1;
      timeLeft = 60000;
      dropTime = 0;
      deaths = -1;
      maxDeaths = -1;
      currentLevel = -1;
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

      // The player is created first because modes 2 and 4 read player.pGroup to keep opponents out
      // of its group.
      createState(loadByte(14));
      switch (levelMode) {
      case 2:
      case 4:
      {
        int groups = 1 << player.pGroup;
        int i = loadByte(12);
        while (--i >= 0) {
          int[] info;
          int pGroup;
          do {
            info = LevelData.characters[Draw.random(LevelData.characters.length)];
            pGroup = info[0];
          } while (((groups & 1 << pGroup) != 0) || ((info[1] & 1 << levelMode) == 0));
          addState(i, info);
          groups |= 1 << pGroup;
        }
        break;
      }
      case 3:
      {
        byte object = loadByte(13);
        int i = LevelData.characters.length;
        int[] info;
        do {
          // With no matching character, the level starts with no opponent.
          if (--i < 0) {
            startLevel(levelMode, data);
            return 12288;
          }
        } while (((info = LevelData.characters[i])[0] != object) || ((info[1] & 1 << levelMode) == 0));
        addState(0, info);
        break;
      }
      case 6:
      {
        currentLevel = chosenLevel;
        data = LevelData.levels[currentLevel];
        // Level data holds the mode at [0], the player start at [4], then three (character, start)
        // pairs from [5], where a character of -1 means no opponent.
        levelMode = data[0];
        player.start = data[4];
        int opponents = 0;
        for (int i = 0; i < 3; i++) {
          if (data[5 + (i << 1)] != -1) opponents++;
        }

        for (int i = 0; i < 3; i++) {
          short pr_index = data[5 + (i << 1)];
          short pr_start = data[5 + (i << 1) + 1];
          if (pr_index != -1) {
            Player_Mul pref = addState(i, LevelData.characters[pr_index]);
            pref.start = pr_start;
            // A lone opponent keeps its own mode even when it is in the player's group.
            if ((pref.pGroup == player.pGroup) && (opponents != 1)) {
              pref.setMode(0);
            }
          }
        }
        break;
      }
      default:
        break;
      }

      startLevel(levelMode, data);
      // Stage 2 returns 12288 once the level is started; stages 0 and 1 fall through to -1.
      return 12288;
    }
    default:
      break;
    }
    return -1;
  }

  public static void applyOption(int action)
  {
    Draw.setSound(-1);
    switch (action) {
    case 2:
      switch (gameMode) {
      case 0:
      case 2:
        // Each mode sets one option to the opposite of the option below it and commits that lower
        // one; for example, mode 3 sets option 4 from option 3.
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

  private static void paintScreen(Graphics g)
  {
    switch (elapsed)
    {
    case 0:
    case 1:
    case 2:
    case 3:
      switch (gameMode) {
      case 0:
      {
        paintBackground(g, backgroundId);
        drawSlide(g, -1000, 0);
        drawBackdrop(g, backgroundId, 60);
        drawSlide(g, 0, 1000);
        paintWidgets(g);
        drawOverlay(g);
        drawFooter(g);
        int digitWidth = Draw.spriteWidth(108);
        int lineHeight = Draw.lineHeight(1);
        int width = digitWidth * 7;
        int height = lineHeight * 3 / 2;
        int left = (Draw.width - width) / 2;
        Draw.drawFrame(g, left, Draw.height - height, width, height, 11, 28, -1);
        Draw.drawNumber(g, left + width, Draw.height - height / 2 - Draw.spriteHeight(11) / 3, player.score, 10, 108);
        return;
      }
      case 1:
        paintBackground(g, 45);
        drawSlide(g, -1000, 0);
        drawBackdrop(g, 45, 62);
        drawBoard(g);
        drawSlide(g, 0, 1000);
        paintWidgets(g);
        drawOverlay(g);
        Draw.drawSprite(g, Draw.width, 0, 107);
        Draw.drawNumber(g, -49 + Draw.width, 4, scoreLeft, 24, 108);

        Draw.drawGlyph(g, -49 + Draw.width, 4, 108, 11);

        Draw.drawNumber(g, -10 + Draw.width, 4, scoreRight, 24, 108);
        drawStatus(g);
        return;
      case 2:
        paintBackground(g, backgroundId);
        drawSlide(g, -1000, 0);
        drawBackdrop(g, backgroundId, 60);
        drawGame(g);
        drawSlide(g, 0, 1000);
        paintWidgets(g);
        drawPopup(g);
        drawOverlay(g);
        drawFooter(g);
        return;
      case 3:
      case 4:
      case 8:
        paintBackground(g, backgroundId);
        drawSlide(g, -1000, 0);
        drawBackdrop(g, backgroundId, 60);
        drawGame(g);
        drawSlide(g, 0, 1000);
        paintWidgets(g);
        drawOverlay(g);
        drawPopup(g);
        return;
      case 5:
        paintBackground(g, backgroundId);
        drawSlide(g, -1000, 0);
        drawBackdrop(g, backgroundId, 60);
        drawSlide(g, 0, 1000);
        paintWidgets(g);
        drawOverlay(g);
        return;
      case 7:
        paintBackground(g, 45);
        drawSlide(g, -1000, 0);
        drawBackdrop(g, 45, 62);
        drawBoard(g);
        drawSlide(g, 0, 1000);
        paintWidgets(g);
        drawOverlay(g);
        drawFooter(g);
        drawStatus(g);
        return;
      default:
        return;
      }
    default:
      break;
    }
  }

  private static int mapSlot(int id, int mode)
  {
    int slot = 0;
    if (mode == 1) slot = 7;
    return slot;
  }

  private static void createState(int index) {
    players[0] = player = new Player_Mul(index);
  }

  private static Player_Mul addState(int slot, int[] prefix)
  {
    int pr_slot;
    switch (slot)
    {
    case 0:
      pr_slot = 2; break;
    case 1:
      pr_slot = 1; break;
    case 2:
      pr_slot = 3; break;
    default:
      pr_slot = slot;
    }
    // Opponents 0, 1 and 2 go to players[2], [1] and [3]; players[0] is the player.
    players[pr_slot] = new Player_Mul(prefix);
    return players[pr_slot];
  }

}
