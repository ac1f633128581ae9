import java.io.DataOutputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {

    public static int elapsedMillis;
    public static HG instance;
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraX;
    public static int cameraY;
    public static Player player;
    public static Player[] players;
    public static byte difficultyLevel;
    public static byte chosenLevel;
    public static byte chosenOption;
    public static int[] counters;
    private static byte gameMode;
    private static byte[] boardTiles;
    private static boolean running;
    private static Image splashImage;
    private static byte activeScene;
    public static boolean inputEnabled;

    private long startTime = System.currentTimeMillis();

    private static int cameraX2;
    private static int screen;

    private static boolean flipped;
    private static int panelX;
    private static int panelY;

    private static byte gameState;
    private static byte cursorRow;
    private static byte animState;

    private static byte gameState2;
    private static byte difficulty;
    private static int enemySpawnTimer;

    private static byte cursorRow2;
    private static byte attackPhase;

    private static byte difficultyCode;

    private static byte buttonMask;
    private static byte actionDelay;

    private static int frameCounter;

    private static byte blinkPhase;
    private static byte activeArmyIndex;
    private static byte activeIndex;
    private static int turnTimer;

    private static boolean keepPending;
    private static short comboTimer;

    private static int scoreA;
    private static byte[] buffer1;
    private static byte[] buffer;
    private static long keySequence;

    private static byte cheatOne;
    private static byte cheatTwo;
    private static short cheatThree;
    private static int totalTime;

    private static int bossHealth;
    private static Effect currentMenu;

    private static int[][] cellGrid;
    private static int coinCount;
    private static int lastKey2;
    private static short[][][] board;
    private static short[][] cellStates;
    private static byte[] savedBoard;
    private static int bonusTimer;
    private static int cooldown;
    private static int combo;

    private static int elapsed;

    private static void startLevel(int stage, short[] savedData) {
        int baseSpeed;

        boolean spawnCells = true;
        baseSpeed = 100;

        difficulty = (byte)(savedData != null ? savedData[1] : loadByte(9));
        setState(stage);

        switch (stage) {
            case 0:
                Draw.loadImages(7);
                spawnCells = false;
                boardTiles = new byte[]{2, 1, 2, 1, 2, 1, 1, 3, 1, 1, 0, 0, 3, 2, 3, 0, 2, 1, 3, 3, 1, 0, 1, 0, 3, 1, 2, 1, 0, 1, 1, 2, 1, 2, 1, 2};
                // Limit in milliseconds plus 999, so whole seconds from / 1000 show the full limit
                // during the first second. A table entry of 2 gives 2 * 60 * 1000 + 999 = 120999,
                // shown as 120.
                enemySpawnTimer = (savedData != null ? savedData[2] : (LevelData.timeLimits[loadByte(10)] * 60)) * 1000 + 999;
                createState(-1);
                break;

            case 1:
                Draw.loadImages(6);
                spawnCells = false;
                difficultyCode = (byte)45;
                short sizeValue = savedData != null ? savedData[2] : loadByte(11);
                // mode comes from the same source as difficulty above, so both hold the same
                // value.
                short mode = savedData != null ? savedData[1] : loadByte(9);
                short size = sizeValue;
                int min = 1;
                int max = 10;
                int extra = 0;
                int slot = 1;
                // size must be at least 1, because one entry is always raised to max below.
                savedBoard = new byte[size];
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
                // Mode 1 with size 4 gives 30 * 4 / 10 = 12. A mode outside 1..3 keeps slot 1, so
                // size 10 gives 1.
                combo = cooldown = slot * size / 10;

                int index = size;
                while (--index >= 0) {
                    savedBoard[index] = (byte) min;
                }

                savedBoard[Draw.random(size)] = (byte) max;

                // spread the remaining points randomly without exceeding the maximum
                int remaining = extra - (max - min);

                // The body always runs once, so even when remaining starts negative one cell below
                // max may gain a point; otherwise remaining + 1 points are added. Mode 1 with size
                // 4 gives 8 - (5 - 1) = 4, so five points. The loop only ends if enough cells stay
                // below max to take every point.
                do {
                    int target = Draw.random(size);
                    if (savedBoard[target] < max) {
                        savedBoard[target]++;
                        --remaining;
                    }
                } while (remaining >= 0);

                bonusTimer = -1;

                createState(8);
                baseSpeed = 0;
                break;
            case 2:
                Draw.loadImages(7);
                Draw.loadImages(8);
                Draw.setFlag(64, true);
                // Same limit rule as stage 0: the extra 999 keeps the full second count showing
                // for the first second.
                enemySpawnTimer = (savedData != null ? savedData[2] : (LevelData.timeLimits[loadByte(10)] * 60)) * 1000 + 999;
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
                enemySpawnTimer = 0;

                createState(-1);
                break;
        }

        // difficultyCode is static and only set in stage 1 here, so a value left by an earlier
        // call still selects a flag.
        switch (difficultyCode) {
            case 18:
                Draw.setFlag(8, true);
                break;
            case 27:
                Draw.setFlag(16, true);
                break;
            case 36:
                Draw.setFlag(32, true);
                break;
            case 45:
                Draw.setFlag(64, true);
                break;
        }

        // Any other difficulty keeps baseSpeed unscaled. Base 150 at difficulty 1 gives 75 * 150 /
        // 100 = 112.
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

                // Unlocked abilities are granted only to a fresh game in stages that spawn cells.
                if (savedData == null && spawnCells) {
                    current.abilities = cheatThree;
                }
            }
        }

        // Starts at 1, so players[0] is never chosen. If no other slot is filled, the previous
        // values stay.
        for (byte k = 1; k < players.length; ++k) {
            if (players[k] != null) {
                activeArmyIndex = k;
                activeIndex = k;
                turnTimer = 0;
                break;
            }
        }

        // select the first ability slot the player owns
        difficultyLevel = 0;
        if (player.abilities != 0) {
            // Abilities come in 4-bit groups, and this finds the lowest non-empty one: 0x0300
            // gives 2. The abilities != 0 check keeps the loop finite.
            while ((player.abilities & 15 << (difficultyLevel << 2)) == 0) {
                ++difficultyLevel;
            }
        }
    }

    private static void resetBoard() {
        // Cells stay null until fillMissingCells creates them.
        board = new short[6][6][];
        boardTiles = null;
    }

    /**
     * Creates missing cells. With fill false it returns false after the first one, so each call
     * adds at most one cell. Returns true only when no cell was missing.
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
                    cell[0] = (short) Draw.random(4);
                    cell[1] = 1;
                    cells[col] = cell;

                    if (boardTiles != null) {
                        // boardTiles holds six entries per row, matching the 6x6 board.
                        cell[0] = boardTiles[col + row * 6];
                        // Cells are visited from (5,5) down, so (0,0) is last. Dropping the table
                        // there makes later refills random.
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
     * Record layout: chosenOption, cheatOne and cheatTwo as bytes, cheatThree as a short,
     * totalTime as an int, then every counter as an int. Readers must keep this order. Any failure
     * is ignored, and closeRecord and saveRecords are then skipped.
     */
    private static void saveProgress() {
        try {
            DataOutputStream out;
            (out = Draw.openRecord(1)).writeByte(chosenOption);
            out.writeByte(cheatOne);
            out.writeByte(cheatTwo);
            out.writeShort(cheatThree);
            out.writeInt(totalTime);
            for (int i = 0; i < counters.length; ++i) {
                out.writeInt(counters[i]);
            }
            Draw.closeRecord();
            saveRecords();
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    /**
     * totalTime is used as an unlock bit set, so the message only appears the first time a bit is
     * set. bit must be 0..31. Bit 9 gives 272, which is replaced by 65546.
     */
    public static void setUnlock(int bit) {
        if ((totalTime & 1 << bit) == 0) {
            totalTime |= 1 << bit;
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

            buildMainMenu(textId, -1);
        }
    }

    /**
     * Fills the template placeholders. Action -1 shows plain text; any other value adds an entry
     * carrying that action.
     */
    private static Effect buildMainMenu(int textId, int action) {
        String template = Draw.getText(textId);
        Hashtable values = new Hashtable();

        values.put("action", describeEntry(6, -1));
        values.put("ability", describeEntry(7, -1));
        values.put("help", describeEntry(isPortrait() ? 5 : 4, -1));
        switch (gameState2) {
            case 1:
                values.put("challenges", Integer.toString(savedBoard.length));
                values.put("transforms", Integer.toString(combo));
                break;
        }

        Effect menu;
        (menu = new Effect()).nextState = 4101;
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

    public static boolean hasUnlocks() {
        if (totalTime != 0) {
            return true;
        }
        return false;
    }

    public static void showResults(boolean won) {
        buildResultScreen(won, false);
    }

    private static void buildResultScreen(boolean won, boolean direct) {
        Effect menu = new Effect();

        int titleId = won ? 113 : 111;
        menu.nextState = chosenLevel == -1 ? 12 : 7;
        menu.selected = 0;
        menu.backState = 11;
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

                // On equal scores, a player who has not finished moves ahead of one who has. After
                // a direct loss, a local player drops behind an equal-score rival.
                if ((a1.score < b1.score || (a1.score == b1.score && a1.hasFinished() && !b1.hasFinished()) || (a1.score == b1.score && a1.isLocal() && direct && !won))) {
                    ranking[k - 1] = b1;
                    ranking[k] = a1;
                }
            }
        }

        switch (gameState2) {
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
                menu.addText(Draw.wrapText(new StringBuffer().append(Draw.getText(59)).append(' ').append(Math.max(0, completedRounds() - (won ? 0 : 1))).append('/').append(bonusSum()).append('\n').append('\n').append(Draw.getText(128)).append(' ').append(completedChallenges()).append('/').append(challengeCount()).toString()), 20);
                menu.addItem(107, 20);
                break;
            case 2:
            case 7:
                // Reads ranking[1], so these modes need at least two players.
                if (ranking[0].score == ranking[1].score) {
                    // a tie at the top that involves a non-computer player goes to a deciding round
                    boolean tieWithHuman = false;
                    int topScore = ranking[0].score;

                    int k = ranking.length;

                    while (--k >= 0) {
                        Player entry;
                        (entry = ranking[k]).refresh();
                        // Tied leaders keep their base speed for the deciding round; everyone else
                        // is stopped.
                        if (entry.score == topScore) {
                            entry.speed = entry.baseSpeed;
                            if (!entry.isComputer()) {
                                tieWithHuman = true;
                            }
                        } else {
                            entry.speed = 0;
                        }
                    }

                    // Returning here skips the result screen, the counters and the save.
                    if (tieWithHuman && !direct) {
                        setState(8);
                        return;
                    }
                }
            // Modes 2 and 7 fall through here unless a deciding round started. won then means
            // players[0] ranks first.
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
                    StringBuffer line = new StringBuffer().append(Draw.getText(k + 118)).append('\n').append(Draw.getText(15 + entry.character));

                    switch (gameState2) {
                        case 2:
                        case 7:
                        case 8:
                            line = line.append('\n').append(Draw.getText(110)).append(' ').append(entry.score);
                            break;
                        case 4: {
                            StringBuffer prefix = line.append('\n');
                            if (entry.hasFinished()) {
                                // score holds milliseconds here: 83500 is shown as 1:23.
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

                    // The first row gets 2 and the last gets 1, others 0. A lone player gets 2.
                    menu.addEntry(entry.isComputer() ? 105 : 106, entry.portrait, k == 0 ? 2 : (k == count - 1 ? 1 : 0), Draw.wrapText(line.toString()));
                    menu.addItem(107, 20);
                }
                break;
            case 5: {
                StringBuffer text = new StringBuffer();
                int totalSeconds;
                // The timer is shown as minutes and seconds: 65999 is shown as 1:05.
                int minutes = (totalSeconds = enemySpawnTimer / 1000) / 60;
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
        switch (gameState2) {
            case 0:
                // Free play (chosenLevel -1) keeps one best score per loadByte(10) slot; level
                // play always uses slot 0.
                byte recordSlot = chosenLevel != -1 ? (byte) 0 : loadByte(10);
                if (counters[recordSlot] < player.score) {
                    counters[recordSlot] = player.score;
                    menu.addItem(101, 116);
                    menu.addItem(107, 20);
                }
                break;
            case 1:
                if (completedChallenges() != challengeCount()) {
                    int rounds = completedRounds() - (won ? 0 : 1);
                    // Each statistic has its own run of counters, indexed by difficulty.
                    counters[9 + difficulty] += bonusSum();

                    counters[12 + difficulty] += Math.max(rounds, 0);
                }
                break;
            case 2:
            case 7:
            case 8:
                if (gameState2 == 8) {
                    if (won) {
                        counters[27] += 1;
                    }
                }
                int limit = chosenLevel != -1 ? (int) LevelData.levels[chosenLevel][2] : LevelData.timeLimits[loadByte(10)] * 60;

                int total = limit * 1000;
                total += 999;
                // Time used is the limit minus what is left. A limit of 120 gives 120999; with
                // 30999 left, 90 seconds are added.
                int used = total - enemySpawnTimer;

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
                // 0 means no best time is stored yet. Otherwise a smaller value replaces the
                // stored one.
                if (won && (counters[45 + difficulty] > enemySpawnTimer / 1000 || counters[45 + difficulty] == 0)) {
                    counters[45 + difficulty] = enemySpawnTimer / 1000;
                    menu.addItem(101, 116);
                    menu.addItem(107, 20);
                }
                break;
        }

        if (chosenLevel != -1) {
            if (won) {
                // unlock whatever the finished level grants and list the new entries
                short[] level;
                // Only bits the player does not already own count as new and get listed.
                int newItems = (level = LevelData.levels[chosenLevel])[11] & ~cheatOne;
                int newCharacters = level[12] & ~cheatTwo;
                int newAbilities = level[13] & ~cheatThree;

                cheatOne |= newItems;
                cheatTwo |= newCharacters;
                cheatThree |= newAbilities;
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
                    for (int group = 0; group < 4; group++) {
                        for (int bit = 0; bit < 3; bit++) {
                            // Abilities use the low three bits of each 4-bit group. Group 1, bit 2
                            // is mask 0x40, with icon 154 and text 36.
                            if ((newAbilities & 1 << bit << (group << 2)) != 0) {
                                menu.addEntry(105, bit + 149 + group * 3, 0, Draw.wrapText(new StringBuffer().append(Draw.getText(bit + 31 + group * 3)).append('\n').append('\n').append(Draw.getText(bit + 43 + group * 3)).toString()));
                            }
                        }
                    }
                    menu.addItem(107, 20);
                }

                // Moves to the next level. After the last one it wraps to 0 and goes to state 8
                // with no back state.
                if (++chosenOption < LevelData.levels.length) {
                    menu.nextState = 7;
                } else {
                    chosenOption = 0;
                    menu.nextState = 8;
                    menu.backState = -1;
                }
            }

            if (!won && direct) {
                menu.nextState = 11;
                menu.backState = -1;
            }
        }
        // Direct results show at once. Otherwise the menu waits in currentMenu behind a message
        // while gameState is 5.
        if (direct) {
            pushScreen(menu);
        } else {
            currentMenu = menu;

            addMessage(6, Draw.getText(titleId), 0, screenWidth / 2, screenHeight / 2);
            gameState = 5;
        }

        // Runs on every path that builds a result screen, so counters and unlocks persist.
        saveProgress();
        Draw.stopSounds();
        Draw.playMusic(-1);
        Draw.playSound(won ? 15 : 16);
    }

    private static void handleInput(int dir) {
        switch (gameState) {
            case 0:
                // The cursor moves at most once per 200 ms and wraps within 0..5.
                if (frameCounter > elapsedMillis - 200) {
                    break;
                }

                frameCounter = elapsedMillis;

                cursorRow += dirX(dir);
                animState += dirY(dir);

                if (cursorRow >= 6) {
                    cursorRow = 0;
                }
                if (animState >= 6) {
                    animState = 0;
                }
                if (cursorRow < 0) {
                    cursorRow = 5;
                }
                if (animState < 0) {
                    animState = 5;
                }
                break;
            case 3:
                if (bossHealth == -1) {
                    // bossHealth -1 means no line is moving. The direction's bit must be set in
                    // buttonMask and clear in blinkPhase. Otherwise the mask resets to all four
                    // directions and play returns to state 0.
                    if ((buttonMask & ~blinkPhase & 1 << dir) == 0) {
                        buttonMask = 15;
                        gameState = 0;

                        break;
                    }

                    bossHealth = dir;
                    keepPending = false;
                    actionDelay = 0;
                    // mark the whole line that is about to move
                    if ((dir & 1) == 0) {
                        int i;
                        for (i = 6; --i >= 0; board[i][cursorRow][1] = 2) {
                        }
                    } else {
                        int i;
                        for (i = 6; --i >= 0; board[animState][i][1] = 2) {
                        }
                    }

                    if (loadByte(8) == 0) {
                        // Locks later moves to one axis: 5 allows directions 0 and 2, and 10
                        // allows 1 and 3.
                        buttonMask = (byte)(5 << (dir & 1));
                    }

                    collectGroups(false);
                    break;
                }

                // Repeating the pending direction keeps its cells marked through the next shift.
                keepPending = bossHealth == dir;
                break;
        }
    }

    // Rotates one row or column of the board by one cell in the given direction.
    private static void shiftBoard(int line, int fixed, int dir) {

        // Directions 0 and 2 move along the first index, 1 and 3 along the second. The cell pushed
        // off one end re-enters at the other.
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

        // Marks are cleared and groups collected only when no repeat is pending.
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
                setUnlock(9);
            }
        }

        // The cursor follows the moved line and wraps within 0..5.
        cursorRow += dirX(dir);
        animState += dirY(dir);

        if (cursorRow < 0) {
            cursorRow = 5;
        }
        if (cursorRow >= 6) {
            cursorRow = 0;
        }
        if (animState < 0) {
            animState = 5;
        }

        if (animState >= 6) {
            animState = 0;
        }
        // (cursorRow2, attackPhase) is the top-left of a 2x2 block, so both must be at most 4.
        if (comboTimer > 0) {
            byte col = attackPhase;
            byte row = cursorRow2;
            short[] corner;
            if ((corner = board[row][col]) != null) {
                // the 2x2 block must consist of settled cells of the same kind
                short kind = corner[0];
                boolean matched = true;
                int dy = 2;

                while (--dy >= 0) {
                    int dx = 2;

                    while (--dx >= 0) {
                        short[] cell;
                        if ((cell = board[cursorRow2 + dy][attackPhase + dx]) == null || cell[1] != 0 || cell[0] != kind) {
                            matched = false;
                            break;
                        }
                    }
                }

                // Only the first cell whose [8] is 0 is passed on, and the search then ends.
                if (matched) {
                    search:
                    for (int dy2 = 0; dy2 < 2; dy2++) {
                        for (int dx = 0; dx < 2; dx++) {
                            short[] cell;
                            if ((cell = board[cursorRow2 + dy2][attackPhase + dx])[8] == 0) {
                                decodeMap(cell);
                                break search;
                            }
                        }
                    }

                    comboTimer = 0;
                    return;
                }
            }
        }
    }

    private static void advanceState() {
        switch (gameState) {
            case 0:
            case 3:
                // Any collected group moves play to state 2, and in mode 1 uses up one cooldown.
                if (collectGroups(true) > 0) {
                    gameState = 2;

                    switch (gameState2) {
                        case 1:
                            --cooldown;
                        default:
                            break;
                    }
                    gameMode = 0;

                    applyResults(false);
                }
        }
    }

    // Maps a screen position to an ability slot: -1 outside the panel, -2 for a slot the player does not own.
    private static byte cellAt(int x, int y) {

        if (flipped) {
            if (y > panelY) {
                int offset = x - panelX;
                // 232 is four slots of 58 pixels, so offset 130 gives slot 2. A slot whose 4-bit
                // group is empty gives -2.
                if (offset >= 0 && offset < 232) {
                    byte slot = (byte) (offset / 58);

                    if ((player.abilities & 15 << (slot << 2)) != 0) {
                        return slot;
                    }

                    return -2;
                }
            }
        } else if (x > panelX) {
            int offset =  y - panelY;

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
}
