import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that keeps all game state in static fields. update() runs one tick, and timers move 70
 * units per tick.
 */
public class HG extends MIDlet implements Runnable {
    public static HG instance;
    private static LoaderThread loaderThread;
    private static boolean running;
    private static int screen;
    private static int elapsed;
    private static Image splashImage;
    private static int cursor;
    private static Effect[] effects;
    public static boolean inputEnabled;
    private static long keySequence;
    private static String[] messages;
    private static byte[] buffer;
    private long startTime = System.currentTimeMillis();
    private static int[] values;
    private static int[][] table;
    public static String[] texts;
    public static int[] settings;
    private static int counter;
    private static int step;
    private static int index;
    private static int total;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    private static Effect currentMenu;
    /**
     * 6×6 board. Per cell: [1] state, [5] offset or tick count, [6] fall speed, [8] countdown, [9]
     * animation frame or -1.
     */
    private static short[][][] board;
    private static byte gameState;
    private static byte cursorRow;
    private static byte cursorColumn;
    private static byte gameMode;
    private static boolean effectsOff;
    private static byte difficulty;
    private static int modeTimer;
    public static Player player;
    public static Player[] players;
    public static Hashtable projectiles;
    private static short[][] sprites;
    private static int spriteCount;
    private static short[][] messageData;
    private static String[][] messageLines;
    private static int messageCount;
    private static int pendingKey;
    private static byte actionDelay;
    private static short highlight;
    private static boolean keepPending;
    private static short comboTimer;
    private static int specialTimer;
    public static byte chosenLevel;
    private static boolean hasTarget;
    private static int cooldown;

    // One game tick: advances board cells, the current game state, sprites and messages
    private static void update() {
        boolean idle = true;
        int row = 6;
        while (--row >= 0) {
            short[][] cells = board[row];
            int col = 6;
            while (--col >= 0) {
                short[] cell;
                if ((cell = cells[col]) != null) {
                    // [9] is -1 when the cell is not animating. The [8] countdown drops 70 per
                    // tick; reaching zero starts the animation at frame 1 and plays sound 20,
                    // unless effects are off.
                    if (cell[9] != -1) {
                        Utils.animate(cell, 9);
                        if (!effectsOff && cell[8] != 0 && (cell[8] -= 70) <= 0) {
                            cell[9] = 1;
                            Utils.playSound(20);
                        }
                    }
                    // State 1 returns to rest after 4 ticks, and state 4 deletes the cell after 5.
                    // Either keeps idle false, which holds back match collection this tick.
                    switch (cell[1]) {
                        case 1:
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
        if (idle) {
            collectMatches(false);
        }
        switch (HG.gameState) {
            case 0:
                switch (gameMode) {
                    case 1:
                    case 5:
                    case 7:
                        break;
                    default:
                        // Outside modes 1, 5 and 7, one random cell is marked every 60000 units.
                        // The draw repeats until it lands on a cell that exists, is at rest (state
                        // 0) and has no countdown in [8].
                        if ((specialTimer -= 70) <= 0) {
                            specialTimer = 60000;
                            int randomCol;
                            int randomRow;
                            do {
                                randomCol = Utils.random(6);
                                randomRow = Utils.random(6);
                            } while (board[randomRow][randomCol] == null || board[randomRow][randomCol][1] != 0 || board[randomRow][randomCol][8] != 0);
                            markBlock(board[randomRow][randomCol]);
                        }
                        break;
                }
                updateModeTimer();
                updatePlayers();
                updateSprites();
                break;
            case 1:
                if (idle & checkCompletion(false)) {
                    switch (gameMode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            displayMessage(6, Utils.getText(200 + gameMode), 0, screenWidth / 2, screenHeight / 2);
                            triggerEvent(7);
                            if (chosenLevel != -1) {
                                short[] events;
                                int n = (events = LevelData.levels[chosenLevel]).length;
                                // Entries after index 13 are level events, read from the end
                                // backwards. The high byte is the effect kind minus one and the
                                // low byte is its parameter, with 255 meaning -1. Example: 0x02FF
                                // calls addEffect(3, -1).
                                while (--n > 13) {
                                    short entry;
                                    int kind = (entry = events[n]) >> 8 & 0xff;
                                    int param = entry & 0xff;
                                    addEffect(kind + 1, param == 255 ? -1 : param);
                                }
                            }
                            triggerEvent(1 + gameMode);
                            break;
                        case 7:
                            triggerEvent(19);
                            displayMessage(6, Utils.getText(102), 0, screenWidth / 2, screenWidth / 2);
                            break;
                        case 8:
                            triggerEvent(22);
                            displayMessage(6, Utils.getText(123), 0, screenWidth / 2, screenWidth / 2);
                            break;
                        default:
                            break;
                    }
                    HG.gameState = 0;
                    switch (gameMode) {
                        case 1:
                            if (hasTarget) {
                                advanceStage();
                            }
                            break;
                        case 7:
                            if (hasTarget) {
                                // Difficulty sets how many random blocks are added: 1 gives 1–5, 2
                                // gives 3–7, 3 gives 6–10, and any other value 1–10.
                                byte level = HG.difficulty;
                                int min = 1;
                                int max = 10;
                                switch (level) {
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
                                addRandomBlocks(Utils.randomRange(min, max));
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
                    while (--fallRow >= 0) {
                        short[][] cells = board[fallRow];
                        int col = 6;
                        while (--col >= 0) {
                            short[] cell;
                            // Rows are scanned bottom up, so a cell that falls empties its slot
                            // before the cell above is checked. A falling cell below (speed above
                            // 0) does not block, so a stacked column falls together.
                            if ((cell = cells[col]) != null
                                    && (inBounds(col, fallRow + 1) && (board[fallRow + 1][col] == null || board[fallRow + 1][col][6] > 0))) {
                                // Speed grows by one each tick and is added to the offset. Each
                                // time the offset is above 5, 5 is taken off and the cell moves
                                // down a row. Example from rest: offsets 1, 3, 6, then it drops
                                // one row with 1 left over.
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
                                    if (inBounds(col, targetRow + 1) && (board[targetRow + 1][col] == null || board[targetRow + 1][col][6] != 0)) {
                                        continue;
                                    }
                                    // Landing on the bottom row or on a resting cell clears
                                    // offset, speed and state.
                                    cell[5] = 0;
                                    cell[6] = 0;
                                    cell[1] = 0;
                                }
                            }
                        }
                    }
                    collectMatches(false);
                }
                // The cascade ends only when nothing moved and resolveMatches finds nothing; then
                // the mode decides what follows.
                if (idle && !resolveMatches(true)) {
                    triggerEvent(10);
                    switch (gameMode) {
                        case 1:
                        case 7:
                            {
                                checkCompletion(true);
                                HG.gameState = 0;
                                switch (gameMode) {
                                    case 1:
                                        if (hasTarget) {
                                            if (!advanceStage()) {
                                                endGame(true, false);
                                                break;
                                            }
                                            if (cooldown <= 0) {
                                                player.react(1, 500);
                                                endGame(false, false);
                                            }
                                            break;
                                        }
                                        if (cooldown <= 0) {
                                            player.react(1, 500);
                                            endGame(false, false);
                                        }
                                        break;
                                    case 7:
                                        if (hasTarget) {
                                            finishLevel(2);
                                            player.finish();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        case 5:
                            endGame(true, false);
                            break;
                        default:
                            {
                                checkCompletion(true);
                                HG.gameState = 0;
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
                if (pendingKey != -1 && ++actionDelay >= 2) {
                    moveCursor(cursorRow, cursorColumn, pendingKey);
                    actionDelay = 0;
                    if (!keepPending) {
                        pendingKey = -1;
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
                // The queued menu waits until every message has expired.
                if (messageCount == 0) {
                    showMenu(currentMenu);
                    currentMenu = null;
                }
                updateSprites();
                break;
            default:
                break;
        }
        if (comboTimer > 0) {
            comboTimer -= 70;
        }
        int msg = messageCount;
        // Scanned backwards so removals don't skip entries. A message is dropped once [4] is set
        // or its [2] lifetime runs out; until then [3] counts its age in ticks. Both parallel
        // arrays shift together.
        while (--msg >= 0) {
            short[] data;
            if ((data = messageData[msg])[4] == 0 && (data[2] -= 70) > 0) {
                data[3]++;
                continue;
            }
            if (msg < messageCount - 1) {
                System.arraycopy(messageData, msg + 1, messageData, msg, messageCount - msg - 1);
                System.arraycopy(messageLines, msg + 1, messageLines, msg, messageCount - msg - 1);
            }
            messageCount--;
        }
    }

    // Counts the per-mode timer and applies its effect
    private static void updateModeTimer() {
        switch (gameMode) {
            case 0:
                if ((modeTimer -= 70) <= 0) {
                    modeTimer = 0;
                    int count = 0;
                    endGame(true, false);
                    return;
                }
                break;
            case 2:
            case 7:
                if ((modeTimer -= 70) <= 0) {
                    modeTimer = 0;
                    int count = 0;
                    endGame(false, false);
                    return;
                }
                break;
            case 4:
                {
                    // In mode 4 each living player's own time grows instead of modeTimer.
                    int n = players.length;
                    while (--n >= 0) {
                        Player p;
                        if ((p = players[n]) != null && !p.isDead()) {
                            p.time += 70;
                        }
                    }
                    return;
                }
            case 5:
                modeTimer += 70;
                break;
            case 8:
                // Every 1000 units each living player loses one power, with a floor of a tenth of
                // maxPower (integer division). Example: maxPower 55 stops at 5. Power already
                // below the floor is raised to it.
                if ((modeTimer += 70) >= 1000) {
                    modeTimer = 0;
                    int n = players.length;
                    while (--n >= 0) {
                        Player p;
                        if ((p = players[n]) != null && !p.isDead()) {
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
        int end = spriteCount;
        int first = 0;
        int sorted;
        // Bubble passes order the list by [4], highest first. The new sprite, appended last, moves
        // up to its place. Swaps happen only on strictly lower priority, so equal priorities keep
        // their order.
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
     * Kind 1 sprite at priority 500; it is removed when its animation in slot 5 reports -1.
     */
    private static void spawnExplosion(int x, int y, int type) {
        short[] sprite;
        (sprite = new short[10])[0] = 1;
        sprite[2] = (short) x;
        sprite[3] = (short) y;
        sprite[4] = 500;
        Utils.startAnimation(sprite, 5, type);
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
        // Later entries shift down one place, keeping the priority order.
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
        // Scanned backwards so removing the current entry doesn't skip the next one.
        int spriteIndex = spriteCount;
        while (--spriteIndex >= 0) {
            short[] sprite;
            switch ((sprite = sprites[spriteIndex])[0]) {
                case 1:
                    Utils.animate(sprite, 5);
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
                        if (--sprite[17] <= 0) {
                            if (sprite[0] == 6) {
                                removeSpriteAt(spriteIndex);
                                continue;
                            }
                            // Flag 0x1000 marks a sprite circling its own source. On expiry it
                            // explodes and its source reacts; the target never receives it.
                            if ((sprite[1] & 0x1000) != 0) {
                                removeSpriteAt(spriteIndex);
                                if (!effectsOff) {
                                    spawnExplosion(sprite[2], sprite[3], 5);
                                }
                                players[sprite[15]].react(1, 300);
                                continue;
                            }
                            if (gameState == 5) {
                                removeSpriteAt(spriteIndex);
                                continue;
                            }
                            // A sprite the target does not accept stays in the list.
                            if (players[sprite[16]].receive(sprite)) {
                                removeSpriteAt(spriteIndex);
                                if (!effectsOff) {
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
                        Utils.animate(sprite, 10);
                        short sourceId = sprite[15];
                        short targetId = sprite[16];
                        Player source = players[sourceId];
                        Player target = players[targetId];
                        short duration = sprite[18];
                        short remaining = sprite[17];
                        int sourceAngle = source.getSide() << 7;
                        int targetAngle = target.getSide() << 7;
                        int originX = HG.viewX;
                        int originY = HG.viewY;
                        int radiusX = screenWidth / 2;
                        int radiusY = screenHeight / 2;
                        if ((sprite[1] & 0x1000) == 0) {
                            // A side at angle 0 becomes 512 when the other end is at 256 or 384,
                            // so the arc runs through the high angles; 0 to 384 becomes 512 to
                            // 384, a quarter turn rather than three.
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
                            // When both sides are even the horizontal radius shrinks to two
                            // thirds; when both are odd the vertical one does.
                            if ((source.getSide() & 1) == 0 && (target.getSide() & 1) == 0) {
                                radiusX = (radiusX << 1) / 3;
                            }
                            if ((source.getSide() & 1) == 1 && (target.getSide() & 1) == 1) {
                                radiusY = (radiusY << 1) / 3;
                            }
                        } else {
                            originX = source.getX();
                            originY = source.getY();
                            sourceAngle += 128;
                            targetAngle += 512;
                            radiusX = radiusY = ((source.getSide() & 1) == 0 ? Utils.imageHeight(148) : Utils.imageWidth(148)) / 2;
                        }
                        int dir = sourceAngle <= targetAngle ? 1 : -1;
                        // Start and end are pulled 32 units, a sixteenth of a turn, toward each
                        // other, so the arc stops short of both sides' angles.
                        int startAngle = sourceAngle + (dir << 5);
                        int endAngle = targetAngle + 32 * -dir;
                        int angle;
                        // The circle is 512 units, so side << 7 puts each side a quarter turn
                        // apart. The angle runs linearly from startAngle to endAngle as remaining
                        // falls from duration to zero. The heading adds a quarter turn in the
                        // direction of travel to give the tangent. Example: source side 0 (moved
                        // to 512) and target 384 give dir -1, start 480 and end 416; halfway the
                        // angle is 448 and the heading is (448 + 512 - 128) % 512 = 320.
                        int heading = ((angle = (startAngle - endAngle) * remaining / duration + endAngle) + 512 + (dir << 7)) % 512;
                        if (sprite[19] != 0) {
                            short spread = sprite[19];
                            int base = 0;
                            // [20] counts down from 14 in kind 4, so the radius offset grows from
                            // 0 to spread * 10. Example: spread 1 with [20] at 7 adds 5 to both
                            // radii, and spread -1 takes 5 away.
                            int offset = spread * 10 * (14 - sprite[20]) / 14;
                            radiusX += offset;
                            radiusY += offset;
                        }
                        int fixedRadiusX = FixedMath.toFixed(radiusX);
                        int fixedRadiusY = FixedMath.toFixed(radiusY);
                        int dx = FixedMath.toInt(FixedMath.mul(FixedMath.cos(angle), fixedRadiusX));
                        int dy = FixedMath.toInt(FixedMath.mul(-FixedMath.sin(angle), fixedRadiusY));
                        int sourceX = source.getX() - HG.viewX - screenWidth / 2 * sideFactorX(source.getSide());
                        int sourceY = source.getY() - HG.viewY - screenHeight / 2 * sideFactorY(source.getSide());
                        int targetX = target.getX() - HG.viewX - screenWidth / 2 * sideFactorX(target.getSide());
                        int targetY = target.getY() - HG.viewY - screenHeight / 2 * sideFactorY(target.getSide());
                        // The arc's centre slides linearly from the source's offset to the
                        // target's over the flight.
                        int centerX = (sourceX - targetX) * remaining / duration + targetX;
                        int centerY = (sourceY - targetY) * remaining / duration + targetY;
                        sprite[2] = (short) (originX + dx + centerX);
                        sprite[3] = (short) (originY + dy + centerY);
                        int trailCount = Utils.getImageInfo(94, 2);
                        int trailIndex = 28;
                        // trailCount + 1 points go into [28], [29], then [32], [33] and so on with
                        // stride 4, each 6 units further back along the arc.
                        for (int t = 0; t < trailCount + 1; t++) {
                            int trailAngle = angle + (t + 1) * 6 * -dir;
                            sprite[trailIndex] = (short) (originX + centerX + FixedMath.toInt(FixedMath.mul(FixedMath.cos(trailAngle), fixedRadiusX)));
                            sprite[trailIndex + 1] = (short) (originY + centerY + FixedMath.toInt(FixedMath.mul(-FixedMath.sin(trailAngle), fixedRadiusY)));
                            trailIndex += 4;
                        }
                        int columns = Utils.getImageInfo(sprite[21], 2);
                        int frames = columns * Utils.getImageInfo(sprite[21], 3);
                        // Adding half a sector (256 / frames) centres each frame on its direction
                        // before the heading is cut into frames equal sectors. Example with 8
                        // frames: heading 320 gives (320 + 32) * 8 / 512 = 5, drawn from column 5
                        // % columns and row 5 / columns.
                        int frame = (heading + 256 / frames) % 512 * frames / 512;
                        sprite[22] = Utils.frameIndex(frame % columns, frame / columns);
                        // Flag 0x4000 is cleared once more than 42 ticks of the flight have
                        // passed.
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
                                    while (--other >= 0) {
                                        short[] hit;
                                        switch ((hit = sprites[other])[0]) {
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                                // Kind 6 only hits a projectile that flies the other
                                                // way between the same two players, in the same
                                                // spread lane, and lies within half of image 93's
                                                // width and height.
                                                if (hit[15] == sprite[16] && hit[16] == sprite[15] && hit[19] == sprite[19]
                                                        && Math.abs(sprite[2] - hit[2]) < Utils.imageWidth(93) / 2
                                                        && Math.abs(sprite[3] - hit[3]) < Utils.imageHeight(93) / 2) {
                                                    // Flags 0x100 and 0x400 each absorb one
                                                    // interception: the flag is cleared and the
                                                    // projectile survives. The interceptor is removed in
                                                    // every branch.
                                                    if ((hit[1] & 0x100) != 0) {
                                                        hit[1] &= ~0x100;
                                                        players[sprite[15]].react(1, 400);
                                                    } else if ((hit[1] & 0x400) != 0) {
                                                        hit[1] &= ~0x400;
                                                        players[sprite[15]].react(1, 400);
                                                    } else {
                                                        // Removing an entry below the current index shifts
                                                        // the current sprite down one place, so the index
                                                        // follows it.
                                                        if (other < spriteIndex) {
                                                            spriteIndex--;
                                                        }
                                                        short hitType = hit[0];
                                                        // Kind 0 matches no case of this loop, so the
                                                        // removed sprite does nothing if it is reached
                                                        // again.
                                                        hit[0] = 0;
                                                        removeSprite(hit);
                                                        if (!effectsOff) {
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
                                                    if (!effectsOff) {
                                                        spawnExplosion(sprite[2], sprite[3], 6);
                                                    }
                                                    Utils.playSound(31);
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
                        Utils.animate(sprite, 5);
                        continue;
                    }
                default:
                    continue;
            }
        }
    }

    private static void displayMessage(int type, String text, int param, int x, int y) {
        short[] data;
        (data = new short[8])[0] = (short) type;
        data[1] = (short) param;
        data[5] = (short) x;
        data[6] = (short) y;
        // Lifetime uses the same units as the 70-per-tick countdown, so 750 lasts 11 ticks. 32767
        // is the largest value a short holds, about 468 ticks.
        data[2] = 750;
        String[] lines = Utils.wrapText(text, Utils.getFont(0), screenWidth * 3 / 4);
        switch (type) {
            case 1:
            case 2:
                data[2] = 32767;
                break;
            case 3:
            case 4:
                // Types 3 and 4 skip wrapping: the text follows an empty first line, and [7] is
                // its length plus 2.
                lines = new String[]{"", text};
                data[7] = (short) (2 + text.length());
                break;
            case 5:
                data[7] = (short) (Utils.getImageInfo(85, 2) + Utils.getImageInfo(86, 2));
                // Type 5 lives 200 units longer per unit of [7]; [7] = 8 gives 750 + 1600 = 2350.
                data[2] = (short) (750 + data[7] * 200);
                break;
            case 6:
                {
                    data[2] = 32767;
                    // [7] ends up as the character count of the longest wrapped line.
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
        if (messageCount <= messageData.length) {
            short[][] grownData = new short[messageData.length + 4][];
            System.arraycopy(messageData, 0, grownData, 0, messageCount);
            messageData = grownData;
            String[][] grownLines = new String[grownData.length + 4][];
            System.arraycopy(messageLines, 0, grownLines, 0, messageCount);
            messageLines = grownLines;
        }
        messageData[messageCount] = data;
        messageLines[messageCount] = lines;
        messageCount++;
    }
}
