import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {

    /** Singleton instance */
    public static HG instance;

    public static int elapsedMillis;

    private static boolean running;
    private static int     screen;
    private static int     elapsed;
    private static boolean pendingRestart;

    private static boolean alarmed;

    private static byte[] buffer;

    // Creation timestamp (epoch ms)
    private long startTime = System.currentTimeMillis();

    private static int[][] cellGrid;

    private static int[][] commandTable;

    public static String[] menuLabels;

    public static int[] bitMasks;

    private static int coinCount;

    private static int activeFlags;

    private static int scoreA;

    private static int cursorIndex;

    private static int bonusA;

    /** Board origin on screen */
    private static int originX;

    private static int originY;

    public static int screenWidth;

    private static Effect currentMenu;

    /** 6x6 colour layout built in state 5 */
    private static byte[] boardTiles;

    /**
     * 6x6 board, indexed [row][col]; each cell holds
     * [0] = colour, [1] = state (0 = idle), [2] = flag bits, [8] = timer.
     */
    private static short[][][] board;

    private static byte gameState;

    /** Selected column */
    private static byte cursorRow;

    /** Selected row */
    private static byte animState;

    private static byte gameState2;

    private static boolean fireHeld;

    private static byte difficulty;

    public static Player player;

    public static Player[] players;

    private static short[][] collisionMap;

    private static int pieceCount;

    private static short[][] cellStates;

    private static byte gameMode;

    /**
     * Groups found by collectGroups(): [0] colour, [1] size, [2] line flags,
     * [3]/[4] start col/row, [6]..[9] bounds.
     */
    private static int[][] groupList;

    /** Current drag direction, -1 when none */
    private static int bossHealth;

    private static byte buttonMask;

    /** Pending drag offset in pixels */
    private static short deltaX;

    private static short bonus;

    private static byte blinkPhase;

    private static byte attackPhase;

    private static byte cursorRow2;

    private static short comboTimer;

    private static byte cheatOne;

    private static byte cheatTwo;

    public static int[] counters;

    private static String lastMessage;

    /** Active rule, -1 when none */
    private static int ruleType;

    private static int hintCounter;

    private static int loadStep;

    private static boolean hasTarget;

    private static byte[] savedBoard;

    private static int[] animTable;

    private static void handleTap(int tapX, int tapY) {
        int cellWidth  = Draw.cellWidth(60);
        int cellHeight = Draw.cellHeight(60);
        int col = (tapX - originX) / cellWidth;
        int row = (tapY - originY) / cellHeight;
        // Taps outside the grid leave the selection unchanged, but still leave state 3.
        if (isInBounds(col, row)) {
            // cursorRow takes the column and animState the row, in the order shiftBoard receives
            // them.
            cursorRow = (byte) col;
            animState = (byte) row;
        }
        if (gameState == 3) {
            gameState = 0;
        }
    }

    /**
     * Applies a pending drag in state 4: shifts the selected line one cell at a
     * time until the remaining offset is below half a cell.
     */
    private static void stepAnimation() {
        switch (gameState) {
            case 4:
                int cellWidth  = Draw.cellWidth(60);
                int cellHeight = Draw.cellHeight(60);
                int stepX = cellWidth  * dirX(bossHealth);
                int stepY = cellHeight * dirY(bossHealth);
                // Always shifts at least once. Example with cellWidth 40 and a drag of 100 to the
                // right: the offset goes to 60, then to 20, and 20 is not over half a cell, so the
                // loop stops after two shifts.
                do {
                    shiftBoard(cursorRow, animState, bossHealth);
                    deltaX  -= stepX;
                    bonus -= stepY;
                } while (bossHealth == directionOf(deltaX, bonus)
                        && (Math.abs(deltaX)  > cellWidth  / 2
                         || Math.abs(bonus) > cellHeight / 2));
                // The drag is always cleared afterwards, so any leftover offset below half a cell
                // is dropped.
                gameState = 0;
                bossHealth = -1;
                deltaX  = 0;
                bonus = 0;
                break;
            default:
                return;
        }
    }

    /** Returns x direction for the given direction index. */
    public static int dirX(int dir) {
        // Direction indices are 0 up, 1 right, 2 down, 3 left; any other value, including -1,
        // gives no movement.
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
        // Ties go to the vertical axis, e.g. (5, -5) gives 0, up.
        if (Math.abs(dx) > Math.abs(dy)) {
            return (byte)(dx < 0 ? 3 : 1);
        }
        return (byte)(dy < 0 ? 0 : 2);
    }

    /** Returns true if (col, row) is inside the board. */
    private static boolean isInBounds(int col, int row) {
        return col >= 0 && row >= 0 && col < 6 && row < 6;
    }

    /** Packs two byte values into a short: high in bits 8-15, low in bits 0-7. */
    public static short packPair(int hi, int lo) {
        // Only lo is masked. Example: packPair(3, -1) gives 0x3FF = 1023.
        return (short)((hi << 8) | (lo & 0xFF));
    }

    /** Returns the current game state byte. */
    public static int getState() {
        // gameState2 is the state set by setState; gameState is a separate board substate.
        return gameState2;
    }

    /**
     * Switches to a new game state, updating the statistics counters and
     * preparing the board for the state.
     */
    public static void setState(int state) {
        // fireHeld is cleared on every change and set again only for states 1 and 7; it enables
        // rule progress in applyResults.
        fireHeld = false;
        gameState2 = (byte) state;
        switch (gameState2) {
            case 7:
                counters[28]++;
                break;
            case 8:
                counters[26]++;
                break;
        }
        switch (gameState2) {
            case 7:
            case 1:
                resetBoard();
                savedBoard = null;
                animTable = null;
                ruleType  = -1;
                hasTarget = true;
                lastMessage = "";
                fireHeld = true;
                break;
            case 5: {
                boardTiles = new byte[36];
                int colorMask = 0;
                int remaining = 0;
                int colorCount = 2;
                // Values other than 1 to 3 keep 2 colours.
                switch (getSetting(9)) {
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
                    // Mask 15 allows colours 0-3 and mask 255 allows colours 0-7. Excluding the
                    // bits already chosen keeps the colours distinct.
                    colorMask |= 1 << Draw.randomBitIndex((colorCount <= 4 ? 15 : 255) & ~colorMask);
                }
                // fill the board with 2x3 blocks of one colour each
                for (int x = 0; x < 6; x += 2) {
                    for (int y = 0; y < 6; y += 3) {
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
                    switch (Draw.randomInt(2)) {
                        case 0: {
                            int line = Draw.randomBetween(1, 5);
                            int shifts = Draw.randomBetween(1, 5);
                            while (--shifts >= 0) {
                                // Rotates the row right by one; the column 5 cell wraps to column
                                // 0.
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
                                // Rotates the column down by one; the row 5 cell wraps to row 0.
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
            // Falls through, so state 8 also resets the board after converting the actors.
            case 8:
                for (int i = pieceCount; --i >= 0; ) {
                    short[] actor = collisionMap[i];
                    switch (actor[0]) {
                        case 2:
                        case 3:
                        case 5:
                            actor[0] = 1;
                            Draw.setAnim(actor, 5, 7);
                            continue;
                        case 4:
                        case 6:
                            actor[0] = 1;
                            Draw.setAnim(actor, 5, 6);
                            continue;
                    }
                }
                Draw.spawn(8);
                // fall through
            case 2:
                resetBoard();
                break;
        }
        // Every state change leaves the board substate at 1 and rebuilds the menu.
        gameState = 1;
        initMenu();
    }

    public static byte getPhase() {
        return difficulty;
    }

    /** Returns true if the given bit is set in cheatOne. */
    public static boolean isUnlocked(int bit) {
        return (cheatOne & (1 << bit)) != 0;
    }

    /** Returns true if the given bit is set in cheatTwo. */
    public static boolean isMarked(int bit) {
        return (cheatTwo & (1 << bit)) != 0;
    }

    /** Returns true if there is an active drag direction. */
    private static boolean hasSelection() {
        return bossHealth != -1;
    }

    /** Returns true when the cell belongs to a found group (flag 2). */
    private static boolean isLocked(short[] cell) {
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
        // A non-idle start cell is left unchanged and ends the flood.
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
            // Only neighbours whose flag differs from the target value are entered, so each cell
            // is visited once and the recursion depth stays at most 36.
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
     * In state 5 groups only count when every board cell belongs to one.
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
                // Mode 0 marks the whole region visited, so a region under 5 cells is skipped from
                // its other cells too and each region is counted once.
                if ((groupSize = floodCount(col, row, id, null, 0)) < 5) continue;
                setFlag(col, row, 2, true);
                if (storeGroups) {
                    int[] group = groupList[groupCount] = new int[10];
                    boolean isHorizLine = true;
                    boolean isVertLine  = true;
                    for (int c = 0; c < 6; c++) {
                        // A horizontal line needs the entire row in this colour with no
                        // same-colour cell above or below it, so the group is exactly that row of
                        // 6 cells. The column check below does the same for a vertical line.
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
                    // Bit 1 marks a vertical line and bit 16 a horizontal one; applyResults treats
                    // any non-zero value as a line.
                    group[2] = (isVertLine ? 1 : 0) | (isHorizLine ? 16 : 0);
                    group[1] = groupSize;
                }
                groupCount++;
            }
        }
        clearFlag(8, false);  // clear visited after scan

        switch (gameState2) {
            // In state 5 groups only score when they cover the whole board; otherwise all found
            // groups are discarded and 0 is returned.
            case 5:
                boolean full = true;
                for (int r = 6; --r >= 0;) {
                    short[][] row = board[r];
                    for (int c = 6; --c >= 0;) {
                        short[] cell = row[c];
                        if (cell == null || !isLocked(cell)) {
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
        // Out-of-range, empty, other-colour, busy or visited cells add nothing, which is what ends
        // the recursion.
        if (!isInBounds(col, row)) return 0;
        short[] cell = board[row][col];
        if (cell == null || cell[0] != toMark || cell[1] != 0 || (cell[2] & 8) != 0)
            return 0;
        int count = 0;
        // Mode 2 does not set flag 8; the state change to 4 is what prevents revisits.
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
     * With commitPhase the group count is added to gameMode.
     *
     * Returns true if at least one group was found.
     */
    private static boolean applyResults(boolean commitPhase) {
        collectGroups(true);
        int cellWidth  = Draw.cellWidth(60);
        int cellHeight = Draw.cellHeight(60);
        int totalCells    = 0;
        int totalGroups   = 0;
        int groupsQueried = 0;
        for (int gi = 0; gi < groupList.length; gi++) {
            if (groupList[gi] != null) {
                totalCells += groupList[gi][1];
                groupsQueried++;
            }
        }
        // With commitPhase, totalGroups stays 0, so no energy is spent and groupFactors[0] is used
        // for every group.
        if (commitPhase) gameMode += groupsQueried;
        else             totalGroups = groupsQueried;

        boolean clearedAll = totalCells == 36;
        boolean hitTimed   = false;
        boolean didSkill   = false;

        Player receivingPlayer = player;
        int availableEnergy = totalGroups;
        // Spends at most one energy per call, and only outside the commit phase.
        if (availableEnergy > 0 && receivingPlayer.energy > 0) receivingPlayer.energy--;

        int bossMinRow = -1;
        int bossMinCol = -1;
        int bossMaxCol = -1;
        int bossMaxRow = -1;

        // Stops at the first null slot, which relies on collectGroups filling groupList
        // contiguously from index 0.
        for (int gi = 0; gi < groupList.length && groupList[gi] != null; gi++) {
            int[] g2 = groupList[gi];
            int timedCount = floodCount(g2[3], g2[4], g2[0], null, 1);
            int groupSize = g2[1];
            byte chain = gameMode;
            int sizeFactor = groupSize < ScoreTables.sizeFactors.length
                    ? ScoreTables.sizeFactors[groupSize]
                    : ScoreTables.sizeFactors[ScoreTables.sizeFactors.length - 1];
            int groupFactor = totalGroups < ScoreTables.groupFactors.length
                    ? ScoreTables.groupFactors[totalGroups]
                    : ScoreTables.groupFactors[ScoreTables.groupFactors.length - 1];
            int chainFactor = chain < ScoreTables.chainFactors.length
                    ? ScoreTables.chainFactors[chain]
                    : ScoreTables.chainFactors[ScoreTables.chainFactors.length - 1];
            int clearFactor = clearedAll ? 3000 : 1000;
            int lineFactor = g2[2] != 0 ? 1650 : 1000;
            hitTimed |= timedCount > 0;
            didSkill |= g2[2] != 0;
            switch (player.kind) {
                case 3:
                    if (chain != 0) {
                        // Player kind 3 gets 9% more chain factor during a chain; for example 1200
                        // becomes 1308.
                        chainFactor = chainFactor * 109 / 100;
                    }
                    break;
            }
            // Every factor is per mille and each division truncates. Example: a 5-cell group with
            // no timed cells and every factor at 1000 scores 5 * 80 = 400; as a line group
            // (lineFactor 1650) it scores 400 * 1650 / 1000 = 660.
            int score = (groupSize * 80 + timedCount * 1620)
                    * (sizeFactor * 1000 / 1000 * groupFactor / 1000 * chainFactor / 1000
                            * clearFactor / 1000 * lineFactor / 1000)
                    / 1000;
            player.addScore(g2[0], score);
            g2[7] = g2[8] = g2[3];
            g2[6] = g2[9] = g2[4];
            // The mode 1 count above left flag 8 on this group's cells, and floodCount refuses
            // visited cells, so without this the removal flood would stop at the start cell.
            clearFlag(8, false);
            // Mode 2 sets each cell's state to 4. This marks the cell for removal and also keeps
            // the flood from entering it again, since floodCount only enters idle cells. It
            // returns 0, so only the bounds it widens in g2[6]..g2[9] matter.
            floodCount(g2[3], g2[4], g2[0], g2, 2);  // mark for removal and expand bounds
            int minRow = g2[6];
            int minCol = g2[7];
            int maxCol = g2[8];
            int maxRow = g2[9];

            // Line groups get their own text centred on their bounds; other groups merge into one
            // box for the summary text below. Centre example: columns 1 to 3 with cellWidth 40
            // give (40 + 120 + 40) / 2 = 100.
            if (g2[2] != 0) displayText(g2[2] == 1 ? 1 : 2, Draw.text(114), 0,
                    (minCol * cellWidth + maxCol * cellWidth + cellWidth) / 2,
                    (minRow * cellHeight + maxRow * cellHeight + cellHeight) / 2);
            else {
                if (minRow < bossMinRow || bossMinRow == -1) bossMinRow = minRow;
                if (minCol < bossMinCol || bossMinCol == -1) bossMinCol = minCol;
                if (maxCol > bossMaxCol || bossMaxCol == -1) bossMaxCol = maxCol;
                if (maxRow > bossMaxRow || bossMaxRow == -1) bossMaxRow = maxRow;
            }
            if (g2[2] != 0) {
                counters[52]++;
            }
            if (commitPhase) {
                counters[51]++;
            } else counters[50]++;
        }

        if (bossMinRow != -1) {
            int arg = 0;
            int template;
            String s;
            // Template 5 for a full clear, 4 during a chain, otherwise 3.
            if (clearedAll) {
                template = 5;
                s = Draw.text(56);
            } else if (gameMode > 0) {
                template = 4;
                s = Draw.text(gameMode > 1 ? 58 : 57);
                arg = gameMode - 1;
            } else {
                template = 3;
                s = Draw.text(99);
                arg = availableEnergy - 1;
            }
            displayText(template, s, arg,
                    (bossMinCol * cellWidth + bossMaxCol * cellWidth + cellWidth) / 2,
                    (bossMinRow * cellHeight + bossMaxRow * cellHeight + cellHeight) / 2);
        }

        if (totalCells != 0) {
            // Cue priority is timed cell, then line group, then chain, then a plain clear.
            if (hitTimed)          Draw.playCue(22);
            else if (didSkill)     Draw.playCue(18);
            else if (gameMode > 0) Draw.playCue(19);
            else                   Draw.playCue(17);
        }
        if (clearedAll && gameState2 != 5) counters[53]++;

        // Rule progress runs after the removal flood, so cleared cells already have state 4 and no
        // longer count as idle in the checks of rules 9 and 10.
        if (fireHeld && totalCells != 0) {
            // This local is the live board, not the field of the same name.
            short[][][] savedBoard = board;
            int[][] savedGroups = groupList;
            byte savedMode = gameMode;
            int savedGroups2 = availableEnergy;
            int savedLoadStep = loadStep;
            switch (ruleType) {
                case 10:
                    hasTarget = true;
                    for (int r = 6; --r >= 0; ) {
                        short[][] row = savedBoard[r];
                        for (int c = 6; --c >= 0; ) {
                            short[] cell = row[c];
                            if (cell != null && (cell[8] != 0 && ((cell[1] == 0)))) {
                                hasTarget = false;
                                break;
                            }
                        }
                    }
                    break;
                case 11:
                    int sumMask = 0;
                    for (int gi = savedGroups.length; --gi >= 0; ) {
                        if (savedGroups[gi] != null) {
                            sumMask |= 1 << savedGroups[gi][0];
                        }
                    }
                    // Met only when every cleared group has colour hintCounter and the number of
                    // groups equals loadStep.
                    if ((1 << hintCounter) == sumMask && savedGroups2 == loadStep) hasTarget = true;
                    break;
                case 12:
                    int grandTotal = 0;
                    for (int gi = savedGroups.length; --gi >= 0; ) {
                        if (savedGroups[gi] != null) {
                            grandTotal += savedGroups[gi][1];
                        }
                    }
                    if (loadStep == grandTotal) hasTarget = true;
                    break;
                case 0:
                    for (int gi = savedGroups.length; --gi >= 0;) {
                        if (savedGroups[gi] != null && savedGroups[gi][2] != 0) loadStep--;
                    }
                    break;
                case 1:
                    if (savedMode != 0) {
                        for (int gi = savedGroups.length; --gi >= 0; ) {
                            if (savedGroups[gi] != null) loadStep--;
                        }
                    }
                    break;
                case 2:
                    if (savedGroups2 > 0) loadStep -= savedGroups2;
                    break;
                case 5:
                    // Only clears outside a chain count; clearing fewer than hintCounter groups
                    // sets loadStep to 2.
                    if (savedMode == 0) {
                        if (savedGroups2 >= hintCounter) loadStep--;
                        else loadStep = 2;
                    }
                    break;
                // Here loadStep is a bit set. A line group clears bit 4 if it is still set, any
                // other group clears bit 1, and a chain clears bit 2.
                case 6:
                    for (int gi = savedGroups.length; --gi >= 0; ) {
                        if (savedGroups[gi] != null) {
                            if (savedGroups[gi][2] != 0 && (loadStep & 4) != 0) {
                                loadStep &= ~4;
                            } else loadStep &= ~1;
                        }
                    }
                    if (savedMode > 0) loadStep &= ~2;
                    break;
                case 7:
                    int localMask = 0;
                    for (int gi = savedGroups.length; --gi >= 0;) {
                        if (savedGroups[gi] != null) {
                            localMask |= 1 << savedGroups[gi][0];
                        }
                    }
                    if (hintCounter == localMask && savedGroups2 != 0) loadStep--;
                    break;
                case 8:
                    for (int gi = savedGroups.length; --gi >= 0; ) {
                        if (savedGroups[gi] != null && savedGroups[gi][0] == hintCounter) {
                            loadStep -= savedGroups[gi][1];
                        }
                    }
                    break;
                case 3:
                    if (savedGroups2 >= hintCounter) hasTarget = true;
                    break;
                case 4:
                    if (savedMode == hintCounter) hasTarget = true;
                    break;
                case 9:
                    hasTarget = true;
                    for (int r = 6; --r >= 0;) {
                        short[][] row = savedBoard[r];
                        for (int c = 6; --c >= 0;) {
                            short[] cell = row[c];
                            if (cell != null && (cell[0] == hintCounter && (cell[1] == 0))) {
                                hasTarget = false;
                                break;
                            }
                        }
                    }
                    break;
            }
            // Count-down rules: reaching zero or below sets the target and restores loadStep to
            // its value on entry to this call.
            switch (ruleType) {
                case 0:
                case 1:
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (loadStep <= 0) {
                        loadStep  = savedLoadStep;
                        hasTarget = true;
                    }
                    break;
            }
            refreshRules();
            if (hasTarget) player.addReward(2, 1000);
        }
        // True when at least one group was stored.
        return groupsQueried > 0;
    }

    /**
     * Picks new random values for attackPhase and cursorRow2 and resets
     * comboTimer; it is doubled for player kind 0.
     */
    public static void initRound() {
        attackPhase = (byte) Draw.randomInt(5);
        cursorRow2 = (byte) Draw.randomInt(5);
        comboTimer = 15000;
        // Kind 0 gets 30000 instead of 15000.
        switch (player.kind) {
            case 0:
                comboTimer += 15000;
        }
    }

    /**
     * Toggles blinkPhase between two complementary patterns. A pending drag
     * ends once buttonMask has no bits outside blinkPhase.
     */
    public static void advanceTurn() {
        if (blinkPhase == 0) {
            blinkPhase = (byte) (Draw.randomInt(2) == 0 ? 5 : 10);
        } else {
            // Alternates between 5 and 10; e.g. ~5 & 15 = 10.
            blinkPhase = (byte) (~blinkPhase & 15);
        }
        if (bossHealth == -1) return;
        // The drag ends only when every bit of buttonMask lies in blinkPhase: blinkPhase 5 with
        // buttonMask 4 ends it, buttonMask 2 does not.
        if ((buttonMask & ~blinkPhase) != 0) return;
        // Only state 4 applies the pending offset before returning to idle.
        if (gameState == 4) {
            stepAnimation();
        }
        gameState = 0;
    }

    /**
     * Resets blinkPhase to 0.
     */
    public static void resetPause() {
        blinkPhase = 0;
    }

    /**
     * Starts the timer of a cell (doubled for player kind 0) and plays its effects.
     */
    private static void decodeMap(short[] cell) {
        Draw.setAnim(cell, 9, 2);
        cell[8] = 15000;
        // Uses the kind of players[0], not that of player.
        if (players[0].kind == 0) cell[8] += 15000;
        Draw.playCue(21);
        playSound(20);
    }

}
