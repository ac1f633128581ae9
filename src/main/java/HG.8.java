import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game MIDlet. All drawing state is held in static fields, and the draw methods only read it,
 * except that drawMessage caches the message layout in animTable.
 */
public class HG extends MIDlet
  implements Runnable {
    // Fields
    public static HG instance;

    public static int elapsedMillis;

    private static Canvas canvas;

    private static boolean running;

    private static int screen;
    private static int elapsed;
    private static int cursor;

    private static int focusIndex;

    private static int cursorX;

    private static byte activeScreenIndex;

    private static byte activeScene;

    private static byte[] buffer1;

    private static byte[] buffer;

    private long startTime = System.currentTimeMillis();
    private static int[] idTable;

    private static int[][] cellGrid;

    public static String[] menuLabels;

    private static int activeFlags;

    private static int scoreA;

    private static int bonusA;
    private static boolean flipped;
    private static int originX;
    private static int originY;
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraX;
    public static int cameraY;
    private static int boardX;
    private static int boardY;
    private static byte[] boardTiles;
    private static short[][][] board;

    private static byte gameState;

    private static byte cursorRow;
    private static byte animState;
    private static byte gameState2;
    private static boolean fireHeld;

    private static int clockMillis;

    public static Player player;

    public static Player[] players;
    private static short[][] collisionMap;

    private static int pieceCount;

    private static int bossHealth;

    private static byte buttonMask;
    private static byte actionDelay;
    private static short deltaX;
    private static short bonus;
    private static byte blinkPhase;
    private static byte attackPhase;
    private static byte cursorRow2;
    private static short comboTimer;


    public static byte difficultyLevel;
    private static byte activeArmyIndex;
    private static byte activeIndex;
    private static int turnTimer;
    private static String lastMessage;
    private static int ruleType;
    private static int hintCounter;
    private static int loadStep;
    private static boolean hasTarget;

    private static byte[] savedBoard;    // goal ids of the current level
    private static int levelIndex;

    private static int timeLeft;
    private static int lastScore;

    private static int[] animTable;    // cached text layout of the message

    private static void drawBoardCells(Graphics g, int offset, int variant) {
        int sw = Draw.glyphWidth(variant);
        int shh = Draw.glyphHeight(variant);

        int frame, dstx, dsty;
        int idx;

        frame = offset + 5;
        dstx = originX + screenWidth / 2;
        dsty = originY - 0;
        Draw.drawImage(g, dstx, dsty, frame);    // draw top border
        frame = offset + 6;
        dsty = originY + screenHeight;
        Draw.drawImage(g, dstx, dsty, frame);    // draw bottom border
        frame = offset + 7;
        dstx = originX + -0;
        dsty = originY + screenHeight / 2;
        Draw.drawImage(g, dstx, dsty, frame);    // draw left border
        frame = offset + 8;
        dstx = originX + screenWidth;
        dsty = originY + screenHeight / 2;
        Draw.drawImage(g, dstx, dsty, frame);    // draw right border
        Draw.drawFrame(g, originX + screenWidth / 2, originY + screenHeight / 2, 13, 0, 3);

        // Everything drawn from here to restoreClip is limited to the 6 by 6 board.
        g.setClip(originX + 0, originY + 0, screenWidth, screenHeight);    // clip drawing to board bounds

        if (board != null) {
            dsty = originY;
            for (int y = 0; y < 6; ++y, dsty += shh) {
                dstx = originX + 0;
                short[][] row = board[y];
                // for each cell
                for (int x = 0; x < 6; ++x, dstx += sw) {
                    short[] b = null;
                    if ((b = row[x]) == null) {
                        continue;
                    }

                    int type = b[0];    // cell type

                    // A locked cell uses the next image, and a type of 4 or more adds 2. The low
                    // two bits of the type choose the frame.
                    idx = isLocked(b) ? variant + 1 : variant;    // image index
                    idx += (type >= 4 ? 2 : 0);

                    frame = type & 3;

                    int dx = dstx, dy = dsty;
                    boolean visible = true;
                    switch (b[1]) {
                        case 1:
                            {
                                idx = (fireHeld || type >= 4 ? 65 : 69) + (type & 3);
                                frame = b[5] * Draw.frameValue(idx, 2) / 4;
                                // shift up with a step growing per level
                                int step = -2;
                                // The offset per step starts at -1 and grows by one, so b[5] of 1,
                                // 2, 3 and 4 moves the cell by -1, -1, 0 and +2 pixels: up first,
                                // then down again.
                                for (int i = b[5]; --i >= 0;) {
                                    dy += ++step;
                                }
                                break;
                            }
                        case 2:    // set movement animation
                        case 3:
                            dx += deltaX;
                            dy += bonus + shh * b[5] / 5;
                            // With bossHealth at -1 no row or column slides and no wrapped copy is
                            // drawn.
                            if (bossHealth == -1) {
                                break;
                            }
                            if ((bossHealth & 1) == 0 && cursorRow == x) {
                                // An even bossHealth slides the cursor's column vertically and an
                                // odd one slides its row horizontally. An actionDelay of 2 moves
                                // the line by a whole cell.
                                dy += shh * actionDelay / 2 * dirX(bossHealth);
                            }
                            if ((bossHealth & 1) == 1 && animState == y) {
                                dx += sw * actionDelay / 2 * dirY(bossHealth);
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
                        Draw.drawSpriteFrame(g, dx + sw / 2, dy + shh / 2, 64, b[13]);
                    }

                    if (bossHealth == -1) {
                        continue;
                    }
                    // Only the first matching edge is handled, so a cell past both a horizontal
                    // and a vertical edge is mirrored on one axis only. The board clip hides
                    // whatever part falls outside.
                    boolean froze = true;
                    // cell moved past the board edge: wrap it around
                    if (dx < originX) {
                        dx += screenWidth;
                    } else if (dx > originX + screenWidth - sw) {
                        dx -= screenWidth;
                    } else if (dy < originY) {
                        dy += screenHeight;
                    } else if (dy > originY + screenHeight - shh) {
                        dy -= screenHeight;
                    } else {
                        froze = false;
                    }
                    // The second copy is drawn one board width or height away, so a sliding row or
                    // column appears to leave one side and enter the other.
                    if (froze) {
                        Draw.drawSpriteFrame(g, dx, dy, idx,
                                frame);    // draw the same cell on the other side of the board
                        if (b[9] != -1) {
                            Draw.drawSpriteFrame(g, dx + sw / 2, dy + shh / 2, 64, b[13]);
                        }
                    }
                }
            }
            // second pass for cells of kind 4
            dsty = originY;
            for (int y = 0; y < 6; ++y, dsty += shh) {
                dstx = originX + 0;
                short[][] row = board[y];
                // for each cell
                for (int x = 0; x < 6; ++x, dstx += sw) {
                    short[] b = null;
                    if ((b = row[x]) == null) {
                        continue;
                    }

                    int type = b[0];
                    switch (b[1]) {
                        // These cells are drawn only after all other cells, so their half-cell
                        // offset overlay is not covered by a neighbour.
                        case 4:
                            idx = (fireHeld || type >= 4 ? 65 : 69) + (type & 3);
                            // The two layers animate in opposite directions. With b[5] at 1 the
                            // lower one shows 3/5 of its frame range and the upper one 1/5. Both
                            // ranges are read from images 69 and 77 whatever idx is.
                            int level = 5 - b[5] - 1;
                            frame = level * Draw.frameValue(69, 2) / 5;
                            Draw.drawSpriteFrame(g, dstx, dsty, idx, frame);
                            idx = (fireHeld || type >= 4 ? 73 : 77) + (type & 3);
                            level = b[5];
                            frame = level * Draw.frameValue(77, 2) / 5;
                            Draw.drawSpriteFrame(g, dstx + sw / 2, dsty + shh / 2, idx, frame);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        if (comboTimer > 0) {
            Draw.drawImage(g, originX + attackPhase * sw, originY + cursorRow2 * shh, 81);
        }

        // The clip must be restored before this early return, because the board clip set above
        // would otherwise cut every later drawing call.
        if (elapsed != 0 && gameState != 4 && blinkPhase == 0) {
            Draw.restoreClip(g);
            return;
        }

        int px = 0;
        int py = 0;
        switch (gameState) {
            case 0:
                g.setColor(0xFF0000);
                px = originX + cursorRow * sw + sw / 2;
                py = originY + animState * shh + shh / 2;
                Draw.drawImage(g,
                        px,
                        py,
                        54);
                break;
            case 3:
            case 4:
                // Row guides show only when the row can slide (bossHealth -1 or odd), and only
                // when button bit 2 is set and not blanked by blinkPhase. The column guides below
                // use bit 1.
                if ((bossHealth == -1 || (bossHealth & 1) == 1) && (buttonMask & ~blinkPhase & 2) != 0) {
                    dsty = originY + animState * shh;
                    final int initY = dsty + shh;
                    dstx = originX + sw / 2;
                    for (int x = 6; --x >= 0; dstx += sw) {
                        Draw.drawImage(g, dstx, dsty, 55);
                        Draw.drawImage(g, dstx, initY, 55);
                    }
                }
                if ((bossHealth == -1 || (bossHealth & 1) == 0) && (buttonMask & ~blinkPhase & 1) != 0) {
                    dstx = originX + cursorRow * sw;
                    final int initX = dstx + sw;
                    dsty = originY + shh / 2;
                    for (int y = 6; --y >= 0; dsty += shh) {
                        Draw.drawImage(g, dstx, dsty, 56);
                        Draw.drawImage(g, initX, dsty, 56);
                    }
                }
                // Applies the same slide offsets as the moving cells, so the cursor stays on its
                // sliding row or column.
                px = originX + cursorRow * sw + sw / 2 + deltaX + sw * actionDelay / 2 * dirY(bossHealth);
                py = originY + animState * shh + shh / 2 + bonus + shh * actionDelay / 2 * dirX(bossHealth);

                Draw.drawImage(g,
                        px,
                        py,
                        54);
                break;
            default:
                break;
        }

        // The power indicator is drawn after the clip is restored, so its arrows may extend past
        // the board edge. px and py are always set here, because this switch handles the same
        // gameState values as the one above.
        Draw.restoreClip(g);

        switch (gameState) {
            case 0:
            case 3:
            case 4:
                if (blinkPhase != 0) {
                    // The arrow offset runs from 0 up to one glyph height every second; at 500 ms
                    // into a second it is half a glyph.
                    int ot = Draw.glyphHeight(57) * (elapsedMillis % 1000) / 1000;    // shift over time
                    // Bits 1 and 3 of blinkPhase hide the left and right arrows; bits 0 and 2 hide
                    // the upper and lower ones.
                    if ((blinkPhase & 0xA) == 0) {
                        int half = Draw.glyphWidth(59) / 2;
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
                    if ((blinkPhase & 5) == 0) {
                        int half = Draw.glyphHeight(59) / 2;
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
                    dstx = px + sw * 3 / 4;
                    dsty = py + shh * 3 / 4;
                    Draw.drawImage(g,
                            dstx,
                            dsty,
                            59);
                    Draw.drawNumber(g,
                            dstx + Draw.frameValue(59, 0),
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
        int i = pieceCount;
        short[] b = null;
        // Walks collisionMap from the top index down and skips entries whose b[4] is below
        // minLevel. This relies on b[4] never decreasing as the index falls; if no entry reaches
        // minLevel, nothing is drawn.
        while (--i >= 0 && (b = collisionMap[i])[4] < minLevel) {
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
                    // In game state 7 these piece types are not drawn at all.
                    if (gameState2 == 7) {
                        break;
                    }
                    int a = Draw.frameValue(94, 2);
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
                    // Trail points are four shorts apart, and reading runs toward lower indices.
                    // For example, with a = 3 and type 2, n is 40, so points are read from b[36]
                    // and b[37], then from b[32] and b[33].
                    int k = n - (j << 2);
                    int frame = a - 1;

                    // trail positions, newest first, until an empty slot
                    for (; j < a; ++j) {
                        int _x = b[k];
                        int _y = b[k + 1];
                        // A zero coordinate marks an unused slot and ends the trail early.
                        if (_x == 0 || _y == 0) {
                            break;
                        }
                        g.setColor(0xFF0000);
                        Draw.drawSpriteFrame(g, _x, _y, 94, frame);
                        k -= 4;
                        --frame;
                    }
                    // Flag 0x100 adds a base layer under the main sprite; b[10] other than -1 adds
                    // a layer on top.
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
        } while (--i >= 0 && (b = collisionMap[i])[4] < maxLevel);
    }

    private static void drawMenu(Graphics g) {
        player.draw(g, player.getX(), player.getY());
    }

    private static void drawGame(Graphics g) {
        int dx, dy;
        for (int i = 0; i < players.length; ++i) {
            Player p;
            if ((p = players[i]) == null) {
                continue;
            }

            dx = p.getX();
            dy = p.getY();
            p.draw(g, dx, dy);

            int tdx;
            switch (gameState2) {
                case 2:
                {
                    int a = Draw.frameValue(105, 0);
                    // An even side puts the value label to the right of the player; an odd side
                    // puts it below, shifted left.
                    if ((p.getSide() & 1) == 0) {

                        tdx = dx + (Draw.glyphWidth(124) / 2 + 5);
                    } else {

                        dy += Draw.glyphHeight(143) / 2 + Draw.frameValue(143, 6);
                        tdx = dx - (a + Draw.frameValue(58,
                                0)) / 2;
                    }
                    Draw.drawImage(g, tdx, dy, 105);
                    Draw.drawNumber(g,
                            tdx + a,
                            dy,
                            p.value,
                            20,
                            58);
                }
                break;
                default:
                    break;
            }
        }
    }

    private static void drawOverlay(Graphics g) {
        int dx, dy, _x, _y;
        switch (elapsed) {
            case 1:
            case 2:
                break;
            case 3:
                dx = players[activeArmyIndex].getX();
                dy = players[activeArmyIndex].getY();
                if (turnTimer != 0) {
                    _x = players[activeIndex].getX();
                    _y = players[activeIndex].getY();
                    // Moves the marker from the active army toward the active unit in quarters.
                    // For example, from x 10 toward x 50 with turnTimer 2 gives 30.
                    dx += (_x - dx) * turnTimer / 4;
                    dy += (_y - dy) * turnTimer / 4;
                }
                Draw.drawImage(g, dx, dy, 104);
                break;
            default:
                if (player.pending != 0 && !fireHeld) {
                    Draw.drawSpriteFrame(g,
                            3,
                            Draw.screenHeight - 1,
                            118,
                            difficultyLevel);
                }
                break;
        }
        Draw.drawSpriteFrame(g, Draw.canvas - 3 - Draw.glyphWidth(8),
                Draw.screenHeight - 1,
                8,
                2);
        Draw.drawImage(g, -0, -0, 106);

    }

    private static void drawClock(Graphics g) {
        int dx, dy;
        Draw.drawImage(g, Draw.canvas, -0, 107);
        // blink during the last ten seconds
        boolean hide = (clockMillis <= 10000 && (clockMillis / 250 & 1) != 0);
        // For example, 9800 ms gives 39 quarter-seconds, an odd count, so the clock is hidden.
        // Each on or off phase lasts 250 ms.
        if (!hide) {
            // 125000 ms gives 2 minutes and 5 seconds. The leading-zero glyph is then drawn to the
            // left of the seconds.
            dx = clockMillis / 60000;
            dy = clockMillis / 1000 % 60;
            Draw.drawNumber(g, -49 + Draw.canvas,
                    4,
                    dx,
                    24,
                    108);    // draw minutes
            Draw.drawSpriteFrame(g, -49 + Draw.canvas,
                    4,
                    108,
                    10);    // draw colon
            Draw.drawNumber(g, -10 + Draw.canvas,
                    4,
                    dy,
                    24,
                    108);    // draw seconds
            if (dy < 10) {
                Draw.drawSpriteFrame(g,
                        -10 + Draw.canvas - (Draw.glyphWidth(108) << 1),
                        4,
                        108,
                        0);    // draw leading zero
            }
        }
    }

    public static void drawScreen(Graphics g) {
        int pending = player.pending;

        // The clip's y is offset by the translation so that it covers the whole screen whatever
        // translate is in effect.
        g.setClip(-0, -g.getTranslateY(), Draw.canvas, Draw.screenHeight);

        // draw panel
        int shiftx, shifty;
        if (HG.isPortrait()) {
            shiftx = 58;
            shifty = -0;
            Draw.drawImage(g, boardX - 7, boardY - 8, 120);
        } else {
            shiftx = -0;
            shifty = 58;
            Draw.drawSpriteFrame(g,
                    boardX - 8,
                    boardY - 7,
                    120,
                    Draw.randomByte(6));
        }

        // Portrait places the four slots 58 pixels apart across; landscape places them 58 apart
        // down.
        for (int id = 0, dx = boardX, dy = boardY; id < 4; ++id, dx += shiftx, dy += shifty) {
            int val = player.slots[id];
            // Each slot owns four bits of pending: slot id reads bits 4*id to 4*id+3. For example,
            // pending 0x0210 leaves slot 0 with flags 0, so it is skipped, slot 1 with 1 and slot
            // 2 with 2.
            int flags = pending >> (id << 2);
            int imgId = id + 113;
            int wDiv = Draw.glyphWidth(imgId);
            int hDiv = Draw.glyphHeight(imgId);
            int x = dx;
            int y = dy;
            do {
                if ((flags & 15) == 0) {
                    break;
                }

                if (id == difficultyLevel) {
                    switch (elapsed) {
                        case 1:
                        case 2:
                            // The full-screen clip is set again before the highlight is drawn, so
                            // the highlight is not cut by an earlier clip.
                            g.setClip(-0, -g.getTranslateY(), Draw.canvas, Draw.screenHeight);
                            if (HG.isPortrait()) {

                                Draw.drawImage(g, dx + (58 - Draw.glyphWidth(121)) / 2,
                                        dy + 58 - Draw.glyphHeight(121),
                                        121);
                                // The selected slot is drawn one pixel up in portrait and one
                                // pixel left in landscape.
                                -- y;
                            } else {

                                int offs = Draw.frameValue(121, 6);
                                Draw.drawSpriteFrame(g,
                                        dx + offs + 58 - Draw.glyphHeight(121),
                                        dy - offs + (58 - Draw.glyphWidth(121)) / 2,
                                        121,
                                        Draw.randomByte(4));
                                -- x;
                            }
                            if (!HG.hasScreen()) {
                                Draw.drawSpriteFrame(g,
                                        dx + 58,
                                        dy + 58,
                                        119,
                                        HG.isPortrait() ? 0 : Draw.randomByte(4));
                            }
                            break;
                        default:
                            break;
                    }
                    // During state 1 the selected slot skips the rest of its drawing on alternate
                    // 70 ms periods, so it blinks.
                    if (elapsed == 1 && (elapsedMillis / 70 & 1) == 0) {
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
                    int fill = hDiv * val / 6000;
                    g.setClip(x + Draw.frameValue(imgId, 5),
                            y + Draw.frameValue(imgId, 6) + hDiv - fill,
                            wDiv,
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

                // Each full 2000 lights one marker. For example, 4500 gives 2: marker 1 is lit,
                // marker 2 animates unless hasScreen() is true, in which case it is lit, and
                // marker 3 stays at frame 0.
                int nd = val / 2000;
                for (int f = 4; --f != 0; ) {
                    // (1 << f) >> 1 equals 1 << (f - 1), so flag bits 0, 1 and 2 enable markers 1,
                    // 2 and 3. Bit 3 enables no marker, but it alone still keeps the slot from
                    // being skipped.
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
                    if (nd == f && !HG.hasScreen()) {
                        short[] frames = Draw.getSpriteFrames();
                        // The first two entries of the frame list are never used, so the list must
                        // hold more than two entries; with exactly two the modulo divides by zero.
                        // Adding id puts the slots out of step with each other.
                        int count = frames.length - 2;
                        frame = frames[(elapsedMillis / 70 + id) % count + 2];
                    } else if (f <= nd) {
                        frame = 1;
                    }
                    Draw.drawSpriteFrame(g, sx, sy, 117, frame);
                }
            } while (false);
        }
    }

    private static int getLastScore() {
        return lastScore;
    }

    private static int getTimeLeft() {
        return timeLeft;
    }

    private static int getLevelCount() {
        return savedBoard.length;
    }

    // ------------------- level info -------------------

    private static int getLevelNumber() {
        // levelIndex counts from 0; the shown number counts from 1.
        return levelIndex + 1;
    }

    private static boolean advanceLevel() {
        // On the last level this returns false and leaves levelIndex and the current goal
        // unchanged.
        if (levelIndex < savedBoard.length - 1) {
            handleAction(savedBoard[++levelIndex]);
            return true;
        }
        return false;
    }

    // ------------------- level goals -------------------

    private static void handleAction(int questNumber) {
        // clear parameters
        hintCounter = loadStep = 0;

        int a = 0;
        // pick a random entry with the requested id
        do {
            // Repeats until an entry equals questNumber, so an id missing from levelIds never
            // returns.
            a = Draw.randomInt(LevelData.levelIds.length);
        } while (LevelData.levelIds[a] != questNumber);

        // populate parameters
        {
            // levelIds is read in groups of five: the group number picks the rule and the position
            // inside the group gives a parameter from 1 to 5. For example, index 37 gives rule 7
            // with parameter 3.
            ruleType = a / 5;
            a = (a % 5) + 1;

            switch (ruleType) {
                case 0:
                    hintCounter = 0;
                    loadStep = a;
                    break;
                case 1:
                    hintCounter = 0;
                    loadStep = a;
                    break;
                case 2:
                    hintCounter = 0;
                    loadStep = a;
                    break;
                case 3:
                    hintCounter = a;
                    loadStep = 0;
                    break;
                case 4:
                    hintCounter = a;
                    loadStep = 0;
                    break;
                case 5:
                    hintCounter = a;
                    loadStep = 2;
                    break;
                case 6:
                    hintCounter = 0;
                    loadStep = 7;
                    break;
                case 7:
                {
                    switch (a) {
                        case 4:
                            hintCounter = 12;
                            loadStep = 1;
                            break;
                        case 5:
                            hintCounter = 3;
                            loadStep = 1;
                            break;

                        default:
                            hintCounter = 15;
                            loadStep = a;
                            break;
                    }
                    // Rule 7 finishes the same way as the common path below and returns early, so
                    // the state is reset in both cases.
                    hasTarget = false;
                    updateMessage();
                    animTable = null;
                    return;
                }
                case 8:
                    hintCounter = Draw.randomInt(4);
                    // For example, a = 2 gives 7 plus the random value.
                    loadStep = Draw.randomInt(5) + 3 + (a << 1);
                    break;
                case 9:
                    hintCounter = Draw.randomInt(4);
                    loadStep = 0;
                    break;
                case 10:
                    // Count of cells to decode, from a up to 3a + 3 depending on the random value.
                    // a is reused as the countdown.
                    a = Draw.randomInt(3) * a + 3;
                    short[] b = null;        // random cell
                    for (int cx, cy; --a >= 0; ) {
                        do {
                            cx = Draw.randomInt(6);
                            cy = Draw.randomInt(6);
                        } while ((b = board[cy][cx])[8] != 0);

                        decodeMap(b);
                    }
                    break;
                case 11:
                    loadStep = a;
                    hintCounter = Draw.randomInt(4);
                    break;
                case 12:
                    hintCounter = 0;
                    loadStep = (Draw.randomInt(3) * a) + 5;
                    break;
                default:
                    break;
            }
        }

        // Clearing animTable forces drawMessage to wrap the new text again.
        hasTarget = false;
        updateMessage();
        animTable = null;
    }

    private static void updateMessage() {
        Hashtable table = new Hashtable();
        int messageId = -1;
        switch (ruleType) {
            case 0:
                // Each pair holds a singular message followed by a plural one; a count above 1
                // picks the plural.
                messageId = (loadStep > 1 ? 61 : 60);
                table.put("count", Integer.toString(loadStep));
                break;
            case 1:
                messageId = (loadStep > 1 ? 63 : 62);
                table.put("count", Integer.toString(loadStep));
                break;
            case 2:
                messageId = (loadStep > 1 ? 65 : 64);
                table.put("count", Integer.toString(loadStep));
                break;
            case 3:
                messageId = 67;
                table.put("count", Integer.toString(hintCounter));
                break;
            case 4:
                messageId = 66;
                table.put("count", Integer.toString(hintCounter));
                break;
            case 5:
                messageId = 71;
                table.put("count", Integer.toString(hintCounter));
                break;
            case 6:
                // handleAction sets loadStep to 7 for this rule, and 71 + 7 is 78, so both
                // branches end at message 78.
                messageId = (loadStep == 0 ? 78 : (71 + loadStep));
                break;
            case 7:
                table.put("count", Integer.toString(loadStep));
                switch (hintCounter) {
                    case 3:
                        messageId = 70;
                        break;
                    case 12:
                        messageId = 69;
                        break;
                    default:
                        messageId = (loadStep > 1 ? 84 : 68);
                        break;
                }
                break;
            case 8:
                // singular form follows the plural one
                messageId = 85 + (hintCounter << 1);
                // For example, hintCounter 2 uses message 89, or 90 when the count is 1.
                if (loadStep == 1) {
                    ++messageId;
                }

                table.put("count", Integer.toString(loadStep));
                break;
            case 9:
                messageId = 79 + hintCounter;
                break;
            case 10:
                messageId = 83;
                break;
            case 11:
                messageId = (93 + hintCounter);
                table.put("count", Integer.toString(loadStep));
                break;
            case 12:
                messageId = 97;
                table.put("count", Integer.toString(loadStep));
                break;
            default:
                break;
        }

        StringBuffer text = new StringBuffer();
        // prefix with "number/total: "
        if (gameState2 == 1) {
            // For example, index 2 of 5 levels gives the prefix "3/5: ".
            text = text.append(levelIndex + 1).append('/').append(savedBoard.length).append(':').append(' ');
        }
        lastMessage = Draw.formatText(text.append(Draw.getText(messageId)).toString(), table);
    }

    private static void drawMessage(Graphics g) {
        int rh = Draw.lineHeight(1);
        // panel left border
        int rx = Draw.glyphWidth(11) + Draw.glyphWidth(8) + 3;
        int rw = Draw.canvas - (rx << 1);
        int h = rh * 3 / 2;
        Draw.drawPanel(g,
                rx,
                Draw.screenHeight - h,
                rw,
                h,
                11,
                28,
                -1);
        // The message is wrapped once and reused until animTable is cleared.
        if (animTable == null) {
            animTable = Draw.wrapText(null,
                    lastMessage,
                    1,
                    rx,
                    Draw.screenHeight - h,
                    rw,
                    h,
                    20,
                    1,
                    16777215,
                    0);
        }
        // These writes go into the cached layout and stay there until animTable is cleared. That
        // is why every place that resets hasTarget also sets animTable to null.
        if (hasTarget) {
            animTable[10] = 65280;
            animTable[11] = 16384;
        }
        Draw.drawText(g, animTable, lastMessage, 1);
        Draw.restoreClip(g);    // cancel clipping
    }

}
