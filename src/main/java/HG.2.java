import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game MIDlet whose state lives in static fields. state picks the screen that takes input and
 * updates: 0 board, 1 panels, 2 paused, 3 slide, 5 loading, 8 splash, 9 message, 10 overlay. -1
 * means the next frame re-derives it. On the board, phase is the mode: 0 cursor, 2 skill menu, 3
 * target choice. On the splash screen it numbers the image.
 */
public class HG extends MIDlet implements Runnable {
    public static HG instance;
    public static int gameTime;
    private static Canvas canvas;
    private static Loader loader;
    private static boolean running;
    private static boolean paused;
    private static int state;
    private static int phase;
    private static Image splashImage;
    private static int timer;
    private static int timerCommand;
    private static byte slideDir;
    private static int slideCommand;
    private static int slidePos;
    private static int slideLimit;
    private static Panel[] panels;
    private static byte firstPanel;
    private static byte topPanel;
    public static boolean active;
    private static long cheatCode;
    private static String[] messageLines;
    private static int messageId;
    private static boolean messageContinue;
    private static boolean messageClose;
    private static byte[] recordData;
    private static byte[] backupData;
    /**
     * Start of the last frame, used to keep frames 70 ms apart.
     */
    private long lastFrameTime = System.currentTimeMillis();
    private long now = System.currentTimeMillis();
    private static int[] offsets;
    private static int[][] layoutTable;
    public static String[] strings;
    public static int[] numbers;
    private static int counter;
    private static int total;
    private static int count;
    private static int amount;
    private static int gridX;
    private static int gridY;
    private static short[][][] cells;
    private static byte boardState;
    private static byte cursorCol;
    private static byte cursorRow;
    public static Unit player;
    public static Unit[] units;
    private static int dragDir;
    private static byte hintTimer;
    private static short dragX;
    private static short dragY;
    private static byte dragLock;
    public static byte selectedSkill;
    private static byte targetIndex;
    private static byte shownTarget;
    private static int targetTimer;
    private static byte cheatLevel;
    private static byte cheatFlags;
    private static short cheatMask;
    private static int[] cachedLayout;

    /**
     * Handles one key action and returns whether it was consumed. A repaint is requested for every
     * action, consumed or not.
     */
    private static boolean onAction(int action, boolean held, boolean repeated) {
        boolean handled = false;
        canvas.repaint();
        try {
            switch (state) {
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
                                    switch (boardState) {
                                        case 0:
                                        case 3:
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
                                                    // A held fire key activates the cursor cell unless
                                                    // busy. A plain press toggles boardState between 0
                                                    // and 3. Entering 3 shows tip 8 and sets hintTimer
                                                    // to 15; leaving 3 is refused while busy.
                                                    if (held) {
                                                        if (!isBusy()) {
                                                            activateCell();
                                                            moved = true;
                                                        }
                                                        break;
                                                    }
                                                    switch (boardState) {
                                                        case 0:
                                                            showTip(8);
                                                            boardState = 3;
                                                            hintTimer = 15;
                                                            moved = true;
                                                            break;
                                                        case 3:
                                                            if (!isBusy()) {
                                                                boardState = 0;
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
                                    // Skill keys below are still checked after a board move. Any
                                    // of them marks the event handled, except 11 and 12 when the
                                    // skill can't be used now.
                                    done = moved;
                                    switch (action) {
                                        case 7:
                                            // Opening the skill menu needs energy and an idle
                                            // player; the key counts as handled either way.
                                            if (player.energy != 0 && !player.isActing()) {
                                                setPhase(2);
                                                showTip(12);
                                            }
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
                                }
                            case 2:
                                switch (action) {
                                    // Key roles depend on isRotated(). Unrotated: 2 and 5 step
                                    // back and forward, 3 leaves, 4 pushes panel 18. Rotated: 3
                                    // and 4 step, 2 leaves, 5 opens the slide.
                                    case 2:
                                        if (isRotated()) {
                                            setPhase(0);
                                        } else {
                                            selectPrevious();
                                        }
                                        done = true;
                                        break;
                                    case 3:
                                        if (isRotated()) {
                                            selectPrevious();
                                        } else {
                                            setPhase(0);
                                        }
                                        done = true;
                                        break;
                                    case 4:
                                        if (isRotated()) {
                                            selectNext();
                                        } else {
                                            pushPanel(new Panel(18));
                                        }
                                        done = true;
                                        break;
                                    case 5:
                                        if (isRotated()) {
                                            openSlide();
                                        } else {
                                            selectNext();
                                        }
                                        done = true;
                                        break;
                                    case 6:
                                        // Fire uses skills 0 and 1 at once; 2 and 3 move on to
                                        // targeting. A skill that can't be used moves to phase 1
                                        // and arms the hint timer.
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
                            case 3:
                                // Left and right change the target and stay in phase 3. Fire uses
                                // the skill on the current target; 7 and 8 cancel; both then
                                // return to phase 0. Any other action leaves the phase alone and
                                // is reported unhandled.
                                switch (action) {
                                    case 3:
                                        // Left steps are throttled: a step is taken only when
                                        // targetTimer is 0, and further steps are blocked for four
                                        // frames. The index wraps within 1 to 3. At least one of
                                        // units 1 to 3 must exist and be idle, or the search below
                                        // never ends.
                                        if (targetTimer == 0) {
                                            targetTimer = 4;
                                            // step back to the previous unit that is present and idle
                                            do {
                                                if (--targetIndex < 1) {
                                                    targetIndex = 3;
                                                }
                                            } while (units[targetIndex] == null || units[targetIndex].isActing());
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
                        // Action 8 opens dialog 19 only when nothing consumed it. Phases 2 and 3
                        // always consume it as cancel.
                        if (!done) {
                            switch (action) {
                                case 8:
                                    openDialog(19, -1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        handled = done;
                        break;
                    }
                case 1:
                    if (action == 1) {
                        setPaused(true);
                        handled = true;
                        break;
                    }
                    // Action 1 pauses from the panel screen too; everything else goes to the top
                    // panel only.
                    handled = panels[topPanel].onAction(action, held, repeated);
                    break;
                case 2:
                    if (action == 1) {
                        setPaused(false);
                        handled = true;
                        break;
                    }
                    // digit keys typed while paused form cheat codes
                    if (action >= 13 && action <= 22) {
                        long code = (cheatCode <<= 4) | action - 13;
                        cheatCode = code;
                        if (code == 2457085495L) {
                            cheatLevel = 127;
                            cheatFlags = -1;
                            cheatMask = 30583;
                        }
                        if (code == 32253297747L) {
                            // Ten random picks with no check for repeats; a pick that lands on a
                            // null cell does nothing.
                            int index = 10;
                            while (--index >= 0) {
                                int col = Res.random(6);
                                int row = Res.random(6);
                                short[] cell;
                                if ((cell = cells[row][col]) != null) {
                                    clearCell(cell);
                                }
                            }
                        }
                        if (code == 427318L) {
                            int index = 4;
                            // Walks slots 3, 2 and 1 only; slot 0 is left alone.
                            while (--index >= 1) {
                                if (units[index] != null) {
                                    units[index].damage(666, 0);
                                }
                            }
                        }
                        if (code == 70408025L) {
                            player.health = player.maxHealth;
                        }
                        if (code == 119826265L) {
                            int index = 4;
                            while (--index >= 1) {
                                Unit unit;
                                if ((unit = units[index]) != null) {
                                    // Slots 1, 2 and 3 get 2000, 4000 and 6000 before each uses
                                    // skill 3 on target 0.
                                    unit.skillValues[3] = index * 2000;
                                    unit.useSkill(3, 0);
                                }
                            }
                        }
                        if (code == 3352419L) {
                            unlockAll(true, true);
                        }
                        if (code == 18054L) {
                            Panel panel = new Panel();
                            // Adds one entry per row of Tables.items, built from 200 plus the
                            // row's first value and the row index.
                            for (int index = 0; index < Tables.items.length; index++) {
                                panel.addItem(201, 200 + Tables.items[index][0], 3, index);
                            }
                            pushPanel(panel);
                        }
                        if (code == 287265L) {
                            int index = 4;
                            // Sets all four player skill values, indices 3 down to 0.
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
                case 3:
                    if (action == 0 && !repeated) {
                        // A non-repeated action 0 skips the slide. If it is still opening, its
                        // command runs now; either way the slide stops. Repeats are ignored.
                        if (slideDir == 1) {
                            handleCommand(slideCommand, 0);
                        }
                        slideDir = 0;
                        handled = true;
                    }
                    break;
                case 8:
                    if (action == 0) {
                        // Cuts the current splash short; the next frame's countdown goes negative
                        // and loads the next image.
                        timer = 0;
                    }
                    break;
                case 9:
                    if (action == 0) {
                        // Continue takes priority over close.
                        if (messageContinue) {
                            handleCommand(4100, 0);
                            break;
                        }
                        if (messageClose) {
                            closeMessage();
                        }
                    }
                    break;
                case 10:
                    handled = Panel.overlayAction(action);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {}
        return handled;
    }

    /**
     * Only handles releases of direction actions 2 to 5 in board phase 0 with boardState 3,
     * calling moveCursor(-1). Releases are always reported unhandled.
     */
    private static boolean onActionReleased(int action) {
        try {
            switch (state) {
                case 0:
                    switch (phase) {
                        case 0:
                            switch (boardState) {
                                case 3:
                                    switch (action) {
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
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
     * Board taps are handled only on press. States not listed report the event handled.
     */
    private static boolean onPointer(int x, int y, boolean pressed, boolean released) {
        boolean handled = true;
        try {
            switch (HG.state) {
                case 0:
                    {
                        boolean done = false;
                        if (pressed) {
                            // A press inside the top-left area sized by image 106, widened by its
                            // properties 5 and 6, pauses and ends handling.
                            if (x < Res.imageWidth(106) + Res.imageProperty(106, 5)
                                    && y < Res.imageHeight(106) + Res.imageProperty(106, 6)) {
                                setPaused(true);
                                done = true;
                            }
                            if (!done && !player.isActing()) {
                                switch (phase) {
                                    case 2:
                                    case 3:
                                        {
                                            // Hit boxes are the size of image 124, centred on the
                                            // unit's position, with edges inclusive.
                                            int iconWidth = Res.imageWidth(124);
                                            int iconHeight = Res.imageHeight(124);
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
                                                        // Scans from the last slot down to 1, so slot 0 is
                                                        // never a target. Where boxes overlap, the highest
                                                        // slot wins.
                                                        int index = units.length;
                                                        while (--index >= 1) {
                                                            Unit unit;
                                                            if ((unit = units[index]) != null) {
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
                            // A tap on a skill icon selects that skill. Outside phase 2 it opens
                            // the skill menu. Tapping the selected one again in phase 2 uses skill
                            // 0 or 1 at once. There, any skill that can't be used moves to phase 1
                            // and arms the hint.
                            if (!done && !player.isActing() && (skill = skillAt(x, y)) >= 0) {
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
                            // Any other tap moves the cursor. A cell whose third entry has the bit
                            // of value 2 set also activates at once.
                            if (!done) {
                                selectCell(x, y);
                                int cellWidth = Res.imageWidth(60);
                                int cellHeight = Res.imageHeight(60);
                                int col = (x - gridX) / cellWidth;
                                int row = (y - gridY) / cellHeight;
                                short[] cell;
                                if ((cell = inGrid(col, row) ? cells[row][col] : null) != null && (cell[2] & 2) != 0) {
                                    activateCell();
                                    done = true;
                                }
                            }
                        }
                        handled = done;
                        break;
                    }
                case 1:
                    handled = panels[topPanel].onPointer(x, y, pressed);
                    break;
                // Any tap while paused resumes.
                case 2:
                    setPaused(false);
                    handled = true;
                    break;
                case 4:
                case 6:
                    // -1 is not one of the kept states 0, 6 and 7, so the next frame derives a new
                    // state.
                    HG.state = -1;
                    handled = true;
                    break;
                case 8:
                    timer = 0;
                    break;
                case 9:
                    if (messageContinue) {
                        handleCommand(4100, 0);
                        break;
                    }
                    if (messageClose) {
                        closeMessage();
                    }
                    break;
                case 10:
                    // The overlay takes no pointer events and reports them unhandled.
                    handled = false;
                    break;
                default:
                    handled = true;
                    break;
            }
        } catch (Throwable e) {}
        return handled;
    }

    private static boolean onDrag(int x1, int y1, int x2, int y2) {
        boolean handled = true;
        try {
            switch (state) {
                case 0:
                    {
                        boolean dragged = false;
                        // Deltas are the first point minus the second. Hit tests use the second
                        // point, (x2, y2).
                        int dx = x1 - x2;
                        int dy = y1 - y2;
                        switch (phase) {
                            case 2:
                                // In phase 2, a mostly vertical drag on the selected skill's icon
                                // with y1 < y2 opens the slide instead of moving the board.
                                if (skillAt(x2, y2) == selectedSkill && Math.abs(dx) < Math.abs(dy) && dy < 0) {
                                    openSlide();
                                    dragged = true;
                                }
                                break;
                            default:
                                break;
                        }
                        if (!dragged) {
                            if (!isBusy()) {
                                selectCell(x2, y2);
                            }
                            // When nothing is busy, a drag off the grid is dropped. While busy,
                            // the drag keeps going even off the board.
                            if (!isBusy() && !inGrid((x2 - gridX) / Res.imageWidth(60), (y2 - gridY) / Res.imageHeight(60))) {
                                resetDrag();
                            } else {
                                switch (boardState) {
                                    case 0:
                                    case 4:
                                        // dragLock 5 keeps only horizontal motion; 10 keeps only
                                        // vertical.
                                        if (dragLock == 5) {
                                            dy = 0;
                                        }
                                        if (dragLock == 10) {
                                            dx = 0;
                                        }
                                        // -1 means no axis is chosen yet. The first move picks it
                                        // from (dx, dy) and marks every cell of the cursor column
                                        // or row with 2 in its second entry. It stores that first
                                        // move as the offset and switches to boardState 4, adding
                                        // nothing more for this event.
                                        if (dragDir == -1) {
                                            switch (dragDir = dragDirection(dx, dy)) {
                                                case 0:
                                                case 2:
                                                    {
                                                        dragY = (short) dy;
                                                        int row = 6;
                                                        while (--row >= 0) {
                                                            cells[row][cursorCol][1] = 2;
                                                        }
                                                        break;
                                                    }
                                                case 1:
                                                case 3:
                                                    {
                                                        dragX = (short) dx;
                                                        int col = 6;
                                                        while (--col >= 0) {
                                                            cells[cursorRow][col][1] = 2;
                                                        }
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                            boardState = 4;
                                            break;
                                        }
                                        // the dragged row or column wraps around the 6-cell board
                                        if ((dragDir & 1) == 1) {
                                            dragX += dx;
                                            dragX = (short) (dragX + 6 * Res.imageWidth(60));
                                            dragX = (short) (dragX % (6 * Res.imageWidth(60)));
                                        } else {
                                            dragY += dy;
                                            dragY = (short) (dragY + 6 * Res.imageHeight(60));
                                            dragY = (short) (dragY % (6 * Res.imageHeight(60)));
                                        }
                                        // An offset back at (0, 0) keeps the current direction.
                                        // Otherwise the direction is recomputed from the net
                                        // offset rather than from the last move.
                                        if (dragX == 0 && dragY == 0) {
                                            break;
                                        }
                                        dragDir = dragDirection(dragX, dragY);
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
                    handled = panels[topPanel].onDrag(x1, y1, x2, y2);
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
     * panel from firstPanel to topPanel is laid out again. An open message is rewrapped to the new
     * width less 5 pixels and kept on screen, paused.
     */
    public static void sizeChanged(int width, int height) {
        Res.screenWidth = width;
        Res.screenHeight = height;
        layout();
        cachedLayout = null;
        if (hasPanels()) {
            for (int index = HG.firstPanel; index <= topPanel; index++) {
                panels[index].layout(true);
            }
        }
        if (state == 9 && HG.messageId != -1) {
            int id = HG.messageId;
            boolean proceed = HG.messageContinue;
            boolean close = HG.messageClose;
            boolean proceedNow = proceed;
            int idNow = id;
            if (HG.messageContinue && !proceedNow) {
                idNow = HG.messageId;
                proceedNow = HG.messageContinue;
                close = HG.messageClose;
            }
            HG.messageContinue = proceedNow;
            HG.messageId = idNow;
            HG.messageClose = close;
            messageLines = Res.wrapText(Res.getText(idNow), Font.getDefaultFont(), Res.screenWidth - 5);
            setPaused(true);
            state = 9;
        }
    }

    /**
     * Sleeps, ignoring any interruption.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Arms the hint timer for 300 ms with command 12290, only when no timer is running. Returns
     * whether it armed it.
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
     * Starts an opening slide that ends in command 20498. State -1 makes the next frame re-derive
     * the state, which becomes the slide unless something earlier in the priority applies.
     */
    private static void openSlide() {
        slideCommand = 20498;
        slideDir = 1;
        slideLimit = slideLength(0, slideDir);
        slidePos = 0;
        state = -1;
    }

    /**
     * Runs one frame. It waits so frames start at least 70 ms apart, re-derives the state,
     * advances the clocks, updates, then asks for a repaint. Every clock here moves a fixed 70 per
     * frame, not by real elapsed time, so a slow frame still adds only 70.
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
            // States 0, 6 and 7 are kept as they are. Every other state, including -1, is derived
            // anew in this priority: pending message (9), loader (5), splash (8), pause (2), slide
            // (3), overlay (10), open panels (1), board (0). A pending message is checked first,
            // so it takes over even from 0, 6 and 7.
            stateSelect: {
                if (messageId != -1) {
                    state = 9;
                } else if (state != 0 && state != 6 && state != 7) {
                    if (loader != null) {
                        state = 5;
                    } else if (splashImage != null) {
                        // Each splash image stays for 3000 ms. When the countdown runs out, phase
                        // is bumped and names the next file; phase 2 loads /s3.png. A failed load
                        // ends the sequence: phase becomes -1, command 6145 runs, and the state is
                        // left as that command set it.
                        if ((timer -= 70) <= 0) {
                            timer = 3000;
                            try {
                                splashImage = Image.createImage(new StringBuffer().append("/s").append(++phase).append(".png")
                                        .toString());
                            } catch (Exception e) {
                                splashImage = null;
                                phase = -1;
                                handleCommand(6145, 0);
                                break stateSelect;
                            }
                        }
                        state = 8;
                    } else if (paused) {
                        state = 2;
                    } else if (slideDir != 0) {
                        state = 3;
                    } else if (Panel.isOverlayActive()) {
                        state = 10;
                    } else if (topPanel != -1) {
                        state = 1;
                    } else {
                        state = 0;
                    }
                }
            }
            // Game time stands still while paused, but update and the state switch below still
            // run.
            if (!paused) {
                gameTime += 70;
            }
            update();
            switch (state) {
                case 0:
                    // Counts down 70 per frame. scheduleHint's 300 goes 230, 160, 90, 20, -50, so
                    // it fires on the fifth frame. The timer is zeroed before the command runs, so
                    // the command may arm a new one.
                    if (timer != 0 && (timer -= 70) <= 0) {
                        timer = 0;
                        handleCommand(timerCommand, 0);
                    }
                    switch (phase) {
                        case 3:
                            // targetTimer counts frames. The shown target catches up with
                            // targetIndex only when it reaches 0, four frames (about 280 ms) after
                            // the last left step.
                            if (targetTimer != 0 && --targetTimer == 0) {
                                targetTimer = 0;
                                shownTarget = targetIndex;
                            }
                            break;
                        default:
                            break;
                    }
                    updateBoard();
                    break;
                case 3:
                    // The slide moves one step per frame. While opening, passing slideLimit runs
                    // slideCommand once. It then clears the command to -1 and starts closing from
                    // the closing length. Closing ends when slidePos drops below 0.
                    slidePos += slideDir;
                    if (slideDir == 1) {
                        if (slidePos > HG.slideLimit) {
                            handleCommand(slideCommand, 0);
                            slideCommand = -1;
                            slideDir = -1;
                            slidePos = HG.slideLimit = slideLength(0, slideDir);
                        }
                        break;
                    }
                    if (slidePos < 0) {
                        slideDir = 0;
                    }
                    break;
                case 5:
                    // Stays in the loading state until the loader thread has finished. Its command
                    // then runs and the game is unpaused. Clearing loader lets the next frame pick
                    // another state.
                    if (loader != null && !loader.isAlive()) {
                        handleCommand(loader.command, loader.argument);
                        setPaused(false);
                        loader = null;
                    }
                    break;
                case 10:
                    Panel.updateOverlay();
                    break;
                default:
                    break;
            }
            Thread.yield();
        } catch (Throwable e) {}
        // State -1 means no screen is chosen yet, so the frame is redone at once instead of
        // painting. Any other state requests a repaint and returns. Exceptions from the frame are
        // swallowed, so the repaint is still requested.
        if (running) {
            if (state != -1) {
                canvas.repaint();
                return;
            }
            run();
        }
    }
}
