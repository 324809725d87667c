import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class AppScreen extends FullCanvas implements Runnable {

    public static final String[] resourceDirs = {"pack", "font"};
    public static final byte[] bytePair = {0, 1};
    public static final String[] imageNames = {
        "logop2m", "logocom", "portada", "loading", "menu", "mano", "final", "metro"};
    private static long frameStartTime = 0;
    private static long startTime = 0;
    private static long elapsedTime = 0;
    private static boolean[] enabledFlags;
    private static short[] keyHoldTime;
    private static boolean[] cellFlags;
    private static DirectGraphics directGraphics2;
    private static byte pendingKey = -1;
    private static byte menuState;
    private static byte counter3 = 0;
    private static final String[] labels;
    private static final String[] labels2;
    public static boolean soundEnabled;
    public static boolean[] blocked;
    public static RecordStore recordStore;
    public static byte[] saveData;
    private static byte cursorPos;
    private static byte selectedIndex;
    private static int counter2;
    public static final String[] debugLabels;
    public static final String[] hintTexts;
    public static final String[] cellNames;
    public static final byte[] itemCosts;
    public static int offsetX;
    public static final int[] dirDeltaX;
    public static final int[] dirDeltaY;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapDepth;
    public static byte[] bodyWidths;
    public static byte[] bodyHeights;
    public static short[] unitX;
    public static short[] unitY;
    public static short[] objectZ;
    public static int cursorX;
    public static int cursorY;
    public static int cursorZ;
    public static int newTileX;
    public static int newTileY;
    public static int newTileZ;
    private static final int[] iconIds;
    private static final byte[] directionMap;
    private static final byte[] iconCount;
    private static final byte[] panelFlags;
    private static byte gameMode;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static Image iconImage;
    public static final int initialStep;
    public static boolean[] disabledFlags;
    public static final int[] itemIds;
    private static int levelIndex;
    public static final byte[] knockbackX;
    public static final byte[] knockbackY;
    public static final byte[] enemyTypes;
    public static final byte[] enemyLevels;
    public static final byte[] enemyFlags;
    private static int budget;
    private static int spawnTimer;
    private static int hitTimer;
    private static int deathTimer;
    private static int accumulatorD;
    private static int accumulatorE;
    private static int blinkTimer;
    private static byte[] queue;
    private static int[] cursorIndex;
    private static int[] actorIds;
    private static int[] actorSlots;
    private static byte[] actorStates;
    private static byte[] actorTimers;
    private static short[] bulletX;
    private static short[] bulletY;
    private static byte[] explosionData;
    private static byte[] explosionFrames;
    public static final short[] spriteWidths;
    public static final byte[] spriteHeights;
    public static final short[] typeFlags;
    private static boolean soundOn;
    private static byte captureCount;
    private static int[] capturedUnits;
    private static Graphics canvasGraphics;
    private static boolean needsRedraw;

    /**
     * Draws only while needsRedraw is set and clears it at the end, so callers must set it after
     * any change. The screen is 176 by 208.
     */
    private static final void drawMenuPanel(byte state) {
        if (!needsRedraw) {
            return;
        }
        if (iconImage == null) {
            iconImage = loadImage(5);
        }
        // text ids of the panel rows
        int[] itemIcons = new int[iconCount[state]];
        for (int i = 0; i < itemIcons.length; i++) {
            itemIcons[i] = iconIds[i + directionMap[state]];
        }
        byte flags = panelFlags[state];
        // full-screen defaults
        int panelW = 176;
        int panelH = 208;
        int panelX = 0;
        int panelY = 0;
        boolean isBorder = false;
        if ((flags & (2 | 4)) == 0) {
            // panel sized to its widest row
            int textW = maxLineWidth(itemIcons);
            if (state == 3) {
                // State 3 rows carry a value after the label, so the width allows label 212, a
                // 5-pixel gap and text 125.
                textW = measureLine(212) + 5 + measureLine(125);
            }
            // 12-pixel margins on both sides, the text, a 4-pixel gap and the 16-pixel cursor.
            // Example: textW 100 gives panelW 144 and panelX 16.
            panelW = 12 * 2 + textW + 4 + 16;
            // Rows are 12 high with 3-pixel gaps, matching the 15-pixel step below; 4 rows give 24
            // + 48 + 9 = 81.
            panelH = 12 * 2 + iconCount[state] * 12 + (3 * (itemIcons.length - 1));
            panelX = ((176 - textW - 24 - 16 - 4) >> 1);
            int contentH = (flags & 2) == 0 ? panelH : (initialStep * 15 - 12 * 2);
            panelY = ((208 - contentH + ((flags & 2) == 0 ? 0 : 52)) >> 1);
            isBorder = true;
        }
        if ((flags & 2) == 0) {
            // panel background
            drawRoundPanel(panelX, panelY, panelW, panelH, isBorder);
        }
        setTextStyle((byte) 1, (byte) 0);
        // Flag 4 replaces the panel with a black screen and the two-way choice, and returns before
        // needsRedraw is cleared, so it draws on every call.
        if ((flags & 4) > 0) {
            // full-screen prompt with a two-way choice
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 176, 208);
            panelW = 176 - measureLine(128);
            panelX = panelW >> 1;
            panelH = 98;
            drawTextAt(panelX, panelH, 128);
            drawPairIcons(0, 176, 184, gameMode);
            return;
        }
        if (state != 0) {
            // 32 = 12 margin + 16 cursor + 4 gap, placing text right of the cursor column.
            panelX += 32;
            panelY += 12;
        } else {
            // Menu 0 centres the visible rows vertically on y 125; the loop centres each row
            // horizontally.
            panelY = 125 - ((initialStep * 15 - 3) >> 1) - 0;
        }
        if ((flags & 2) > 0) {
            // scrolling list: keep the selected row inside the visible window
            if (gameMode < cameraOffsetX) {
                cameraOffsetX--;
            } else if (gameMode > cameraOffsetX + initialStep - 1) {
                cameraOffsetX++;
            }
            // When saveData[0] is -1 the first row is never shown and no up arrow appears.
            if (saveData[0] == -1) {
                if (cameraOffsetX == 0) {
                    cameraOffsetX = 1;
                }
            }
            cameraOffsetY = cameraOffsetX + initialStep - 1;
            if (cameraOffsetY >= iconCount[state]) {
                cameraOffsetY = iconCount[state] - 1;
            }
            if (cameraOffsetX > 0) {
                if (saveData[0] != -1) {
                    drawScrollArrow(82, panelY - 6 - 7, 0); //up arrow
                }
            }
            if (cameraOffsetY < iconCount[state] - 1) {
                drawScrollArrow(82, panelY + (initialStep * 15 - 3) + 6, 1); //down arrow
            }
        } else {
            cameraOffsetX = 0;
            cameraOffsetY = iconCount[state] - 1;
        }
        for (int i = cameraOffsetX; i <= cameraOffsetY; i++) {
            if (state == 0) {
                panelW = 176 - measureLine(itemIcons[i]);
                if (i == 2) {
                    panelW -= 5 + measureLine(soundEnabled ? 121 : 125);
                }
                panelX = panelW >> 1;
            }
            // draw list item text
            drawTextAt(panelX, panelY, itemIcons[i]);
            if ((state == 0 && i == 2) || (state == 1 && i == 1)) {
                drawTextAt(panelX + measureLine(itemIcons[i]) + 5, panelY, soundEnabled ? 121 : 125);
            }
            if (state == 3) {
                int idx = -1;
                // Rows 0 to 4 show id 121 or 125 from disabledFlags; row 5 shows the level's id.
                if (i <= 4) {
                    idx = disabledFlags[i] ? 121 : 125;
                } else if (i == 5) {
                    idx = itemIds[levelIndex];
                }
                if (idx != -1) {
                    // value shown after the row label
                    drawTextAt(panelX + measureLine(itemIcons[i]) + (i != 5 ? 10 : 5), panelY, idx);
                }
            }
            if (i == gameMode) {
                // item highlight arrow left
                drawCursorIcon(panelX - 4 - 16, panelY, 0);
            }
            // next row
            panelY += 15;
        }
        needsRedraw = false;
    }

    private static final void drawRoundPanel(int x, int y, int w, int h, boolean outlined) {
        canvasGraphics.setColor(0x000000);
        // draw rectangle fill
        canvasGraphics.fillRoundRect(x, y, w, h, 16, 16);
        if (!outlined) {
            return;
        }
        // Two outlines 1 and 2 pixels outside the fill form a 2-pixel border; drawRoundRect covers
        // width + 1 pixels, hence w + 1 and w + 3.
        canvasGraphics.setColor(0xFF9600);
        // draw rectangle border
        canvasGraphics.drawRoundRect(x - 1, y - 1, w + 1, h + 1, 16, 16);
        // draw rectangle border
        canvasGraphics.drawRoundRect(x - 1 * 2, y - 1 * 2, w + 1 * 3, h + 1 * 3, 16, 16);
    }

    /**
     * x and y are the left and right edges and offset is the row's y. 121 sits after the cursor
     * space at the left, 125 ends 12 pixels from the right edge; mode 0 puts the cursor on the
     * left.
     */
    private static final void drawPairIcons(int x, int y, int offset, int mode) {
        x += 12;
        y -= 12 + measureLine(125);
        drawTextAt(x + 4 + 16, offset, 121);
        drawTextAt(y, offset, 125);
        int cursor;
        if (mode == 0) {
            // pair-choice cursor left item
            cursor = x;
        } else {
            // pair-choice cursor right item
            cursor = y - 16 - 4;
        }
        drawCursorIcon(cursor, offset, 0);
    }

    /**
     * Anchor 20 is TOP | LEFT. Arrows are 11 by 7 cells at sheet column 16, the down arrow 6 rows
     * lower. Resetting the clip to full screen drops any earlier clip.
     */
    private static final void drawScrollArrow(int x, int y, int dir) {
        // clip to the arrow's cell of the sheet
        canvasGraphics.setClip(x, y, 11, 7);
        canvasGraphics.drawImage(iconImage, x - 16, y - (dir == 0 ? 0 : 6), 20);
        canvasGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Cursor cells are 16 by 13 at column 0, or 17 wide at column 27 for dir 1.
     */
    private static final void drawCursorIcon(int x, int y, int dir) {
        canvasGraphics.setClip(x, y, 16 + (dir == 1 ? 1 : 0), 13);
        canvasGraphics.drawImage(iconImage, dir == 1 ? x - 27 : x, y, 20);
        canvasGraphics.setClip(0, 0, 176, 208);
    }

    private static final void updateUnit(byte i) {
        int idx = cursorIndex[i];
        byte t = queue[i];
        short s = typeFlags[t];
        int slot = actorSlots[i];
        int frame = getSlotType(slot);
        boolean nudge = (s & 0x100) > 0;
        if (t == 6) {
            nudge = true;
        }
        // Off-screen units neither turn nor advance, so their timers pause.
        if (!isSpriteOnScreen(i)) {
            return;
        }
        // The top three bits of the type flags pick the row in knockbackX, knockbackY, enemyTypes,
        // enemyLevels and enemyFlags.
        byte typeIdx = (byte) (s >> 13);
        // side of the player on x
        int facing = unitX[idx] - unitX[cursorIndex[0]];
        facing = sign(facing);
        facing = facing < 0 ? 0 : 1;
        // side of the player on y
        int vert = unitY[idx] - unitY[cursorIndex[0]];
        vert = sign(vert);
        vert = vert < 0 ? 0 : 1;
        // turn toward the player
        int dir;
        if (facing != vert) {
            dir = 2 + (facing != 0 ? 0 : 1);
        } else {
            dir = 2 + (facing != 0 ? 1 : 0);
        }
        if (dir != frame) {
            setSlotType(slot, dir);
        }
        switch (actorStates[i]) {
            case 0:
                // The timer runs while it is 0 or more, so a value of n waits n + 1 frames.
                if (actorTimers[i] >= 0) {
                    actorTimers[i]--;
                    return;
                }
                if ((s & 0x0004) > 0) {
                    setSlotTarget(slot, spriteWidths[t], dir, spriteHeights[t], nudge);
                }
                setSpriteState(i, (byte) 1);
                return;
            case 1:
                if ((s & 0x0004) > 0) {
                    if (!nudge) {
                        byte target = knockbackY[typeIdx];
                        // wait while the slot is still animating toward another frame
                        if (getSlotFrame(slot) != target && isSlotReady(slot)) {
                            return;
                        }
                    }
                }
                setSpriteState(i, (byte) 3);
                return;
            case 3:
                // sound per type
                if (t == 1) {
                    playSound(12);
                } else if (t == 5) {
                    playSound(10);
                } else {
                    playSound(5);
                }
                // Projectile kinds start at type 10; the bullet keeps the player's position at
                // firing time as its target and gets its lifetime from enemyTypes.
                byte type = (byte) (5 * 2 + typeIdx);
                snapToTile(idx);
                // Type 1 fires from 2 units higher. A result of -1 means no free slot; the unit
                // still enters cooldown.
                byte bullet = spawnSprite(type, cursorX, cursorY, cursorZ + (t == 1 ? 2 : 0), -1);
                if (bullet != -1) {
                    bulletX[bullet] = unitX[cursorIndex[0]];
                    bulletY[bullet] = unitY[cursorIndex[0]];
                    actorTimers[bullet] = enemyTypes[typeIdx];
                    if ((typeFlags[type] & 0x0004) > 0) {
                        setSlotDelay(actorSlots[bullet], 1);
                    }
                }
                setSpriteState(i, (byte) 7);
                return;
            case 4:
                removeSprite(i);
                break;
            case 7:
                if (t == 1 && isSlotReady(slot)) {
                    return;
                }
                if (t == 1) {
                    setSlotTarget(slot, spriteWidths[t], dir, 0, false);
                }
                actorTimers[i] = knockbackX[typeIdx];
                setSpriteState(i, (byte) 0);
                return;
        }
    }

    private static final void moveUnit(byte i) {
        int idx = cursorIndex[i];
        byte t = queue[i];
        int slot = actorSlots[i];
        short s = typeFlags[t];
        byte typeIdx = (byte) (s >> 13);
        switch (actorStates[i]) {
            case 0:
                if (t == 13) {
                    // type 13 follows its own arc
                    if (!tryMoveUnit(i)) {
                        soundOn = false;
                        setSpriteState(i, (byte) 4);
                    }
                    return;
                }
                actorTimers[i]--;
                if (actorTimers[i] < 0) {
                    setSpriteState(i, (byte) 4);
                    return;
                }
                if (t == 10) {
                    if (getSlotFrame(slot) == 0) {
                        return;
                    }
                }
                if (t == 10) {
                    if (getSlotFrame(slot) >= 2) {
                        setSlotFrame(slot, 0);
                        setSlotDelay(slot, 2);
                    }
                }
                worldToTile(unitX[idx], unitY[idx], objectZ[idx]);
                // Cell before the step, compared after snapToTile to detect entering a new cell.
                int px = cursorX;
                int py = cursorY;
                if (t == 10) {
                    // type 10 keeps following the player
                    bulletX[i] = unitX[cursorIndex[0]];
                    bulletY[i] = unitY[cursorIndex[0]];
                }
                // This local hides the static blocked array within this case.
                boolean blocked;
                if ((blocked = stepSprite(i, bulletX[i], bulletY[i], enemyLevels[typeIdx]))) {
                    // When stepSprite returns true the projectile ends unless canSpritesCollide
                    // allows contact with sprite 0.
                    if (!canSpritesCollide((byte) 0, (byte) i, (short) 0)) {
                        setSpriteState(i, (byte) 4);
                        return;
                    }
                }
                snapToTile(idx);
                // moved into another cell
                if (px != cursorX || py != cursorY) {
                    if (isBlocked(cursorX, cursorY, cursorZ)) {
                        setSpriteState(i, (byte) 4);
                        return;
                    }
                }
                break;
            case 4:
                if ((t != 10) && (t != 13)) {
                    removeSprite(i);
                    break;
                }
                // Types 10 and 13 wait while isSlotReady(slot) is true so their ending animation
                // plays; other types go at once.
                if (isSlotReady(slot)) {
                    return;
                }
                removeSprite(i);
                break;
        }
    }

    private static void initMoveCosts(int cx, int w, int h) {
        int depth = cursorIndex[cx];
        // set up a jump: positions and steps are kept in hundredths
        budget = 1045;
        spawnTimer = h;
        blinkTimer = w;
        budget -= 100;
        if (blinkTimer != 0 && blinkTimer != 2) {
            accumulatorE = unitX[depth] * 100;
        } else {
            accumulatorE = unitY[depth] * 100;
        }
        accumulatorD = objectZ[depth] * 100;
        deathTimer = spawnTimer / 100;
        hitTimer = budget / 100;
    }

    private static boolean tryMoveUnit(byte unit) {
        int idx = cursorIndex[unit];
        byte blockingSprite;
        // A sprite found here is removed and the arc ends before any movement.
        if ((blockingSprite = findSpriteWithFlag(unit, (short) -128, (byte) 6)) != -1) {
            removeSprite(blockingSprite);
            return false;
        }
        int delta = moveSpriteSteps(idx, hitTimer);
        objectZ[idx] += delta;
        // While falling, a delta above the requested negative step means the descent was stopped
        // short, which ends the arc.
        if (hitTimer < 0 && delta > hitTimer) {
            return false;
        }
        if (deathTimer != 0) {
            int adv = countMovable(idx, blinkTimer, deathTimer);
            moveSpriteDir(idx, blinkTimer, adv);
            // Fewer cells than requested means the horizontal path is obstructed, which also ends
            // the arc.
            if (adv != deathTimer) {
                return false;
            }
        }
        // advance the vertical and horizontal accumulators for the next step
        budget -= 200;
        int prevD = accumulatorD / 100;
        accumulatorD += budget;
        hitTimer = (accumulatorD / 100 - prevD);
        int prevE = accumulatorE / 100;
        accumulatorE += spawnTimer;
        deathTimer = (accumulatorE / 100 - prevE);
        return true;
    }

    private static final void updateProducer(byte i) {
        int idx = cursorIndex[i];
        int slot = actorSlots[i];
        int t = 0;
        byte typeIdx;
        short s = typeFlags[queue[i]];
        // t caps the steps this unit may take in one frame.
        t = enemyFlags[typeIdx = (byte) (s >> 13)];
        switch (actorStates[i]) {
            case 4:
                removeSprite(i);
                return;
            case 17:
                // Only queue type 4 acts in state 17; other types stay idle in it.
                if (queue[i] != 2 * 2) {
                    return;
                }
                if (actorTimers[i] > 0) {
                    actorTimers[i]--;
                    return;
                } else if (captureCount > 0) {
                    captureCount--;
                    for (int j = 0; j < capturedUnits.length; j++) {
                        if (capturedUnits[j] != -1) {
                            capturedUnits[j] = -1;
                            break;
                        }
                    }
                    actorTimers[i] = 15;
                    return;
                }
                // With nothing left to release, every slot in use (state neither 2 nor 4) goes to
                // state 1 and the mode returns to 0.
                for (byte j = 0; j < actorStates.length; j++) {
                    if (actorStates[j] == 2) {
                        continue;
                    }
                    if (actorStates[j] == 4) {
                        continue;
                    }
                    setSpriteState(j, (byte) 1);
                }
                stopSound(11);
                setState((byte) 0);
                return;
            default:
                int dir = getSlotType(slot);
                // walk at most t pending steps this frame
                while (bulletX[i] > 0) {
                    if (t <= 0) {
                        break;
                    }
                    moveSpriteDir(idx, dir, 1);
                    bulletX[i]--;
                    t--;
                }
                // Out of steps with more pending: wait for the next frame before any turn check.
                if (t == 0) {
                    if (bulletX[i] > 0) {
                        return;
                    }
                }
                int iconId;
                snapToTile(idx);
                if ((iconId = diffInRange(cellValue(cursorX, cursorY, cursorZ), 54)) != -1) {
                    setSlotType(slot, iconId);
                } else {
                    // turn around in front of a wall
                    iconId = cellValue(cursorX + dirDeltaX[dir], cursorY + dirDeltaY[dir], cursorZ);
                    if (iconId == 253 || iconId == 254) {
                        // + binds tighter than &, so (dir + 2) & 3 reverses the heading: 1 gives
                        // 3, 3 gives 1.
                        setSlotType(slot, dir + 2 & 3);
                    } else if ((iconId != 255) && isTileSolid(iconId)) {
                        setSlotType(slot, dir + 2 & 3);
                    }
                }
                bulletX[i] = 11;
                return;
        }
    }

    /**
     * Here dir is an actor slot index, not a heading. Headings: 3 toward larger x, 1 toward
     * smaller x, 2 toward larger y, 0 toward smaller y.
     */
    private static final void updateDirection(byte dir) {
        int idx = cursorIndex[dir];
        int slot = actorSlots[dir];
        int playerIdx = cursorIndex[0];
        int prevDir = getSlotType(slot);
        switch (actorStates[dir]) {
            case 0:
            case 1:
                worldToTile(unitX[playerIdx], unitY[playerIdx], objectZ[playerIdx]);
                int px = cursorX;
                int py = cursorY;
                worldToTile(unitX[idx], unitY[idx], objectZ[idx]);
                px -= cursorX;
                py -= cursorY;
                // is the current heading already toward the player?
                boolean p = false;
                if (px > 0) {
                    if (prevDir == 3) {
                        p = true;
                    }
                }
                if (px < 0) {
                    if (prevDir == 1) {
                        p = true;
                    }
                }
                if (py < 0) {
                    if (prevDir == 0) {
                        p = true;
                    }
                }
                if (py > 0) {
                    if (prevDir == 2) {
                        p = true;
                    }
                }
                // A heading that already closes the distance is kept, so the unit does not zigzag.
                // Otherwise the larger cell distance wins, ties go to the y axis, and the same
                // position leaves the heading unchanged.
                if (!p) {
                    if (px < 0) {
                        px = -px;
                    }
                    if (py < 0) {
                        py = -py;
                    }
                    // head along the larger distance
                    if (px > py) {
                        if (unitX[idx] < unitX[playerIdx]) {
                            prevDir = 3;
                        } else if (unitX[idx] > unitX[playerIdx]) {
                            prevDir = 1;
                        }
                    } else if (unitY[idx] < unitY[playerIdx]) {
                        prevDir = 2;
                    } else if (unitY[idx] > unitY[playerIdx]) {
                        prevDir = 0;
                    }
                }
                setSlotType(slot, prevDir);
                // Height differences are ignored while the player is in state 5.
                if ((objectZ[idx] != objectZ[playerIdx]) && (actorStates[0] != 5)) {
                    // 4 climbs and 5 descends in state 10; -1 below marks a level step.
                    bulletX[dir] = (objectZ[idx] < objectZ[playerIdx]) ? (short) 4 : 5;
                    setSpriteState(dir, (byte) 10);
                    return;
                }
                moveSpriteDir(idx, prevDir, 1);
                bulletX[dir] = -1;
                return;
            case 10:
                objectZ[idx] += bulletX[dir] == 4 ? 2 : -2;
                worldToTile(unitX[idx], unitY[idx], objectZ[idx]);
                // Climbing stops once the cell at the new height is open, descending once it is
                // blocked.
                if ((bulletX[dir] == 4 && !isBlocked(cursorX, cursorY, cursorZ)) || (bulletX[dir] == 5 && isBlocked(cursorX, cursorY, cursorZ))) {
                    setSpriteState(dir, (byte) 1);
                }
                break;
        }
    }

    private static final void updateHarvest(byte i) {
        int idx = cursorIndex[i];
        int slot = actorSlots[i];
        switch (actorStates[i]) {
            case 0:
                // Counts up to 100; after a despawn the count restarts from randomRange(0, 50)
                // rather than 0.
                if (actorTimers[i] < 100) {
                    actorTimers[i]++;
                    return;
                }
                setSlotTarget(slot, 184, 0, 0, false);
                setObjectVisible(idx, true);
                setObjectVisible(actorIds[i], true);
                findSpawnPoint(i);
                setSpriteState(i, (byte) 1);
                return;
            case 1:
                // fall until landing on a solid cell
                worldToTile(unitX[idx], unitY[idx], objectZ[idx]);
                if (isBlocked(cursorX, cursorY, cursorZ)) {
                    // Rests the object one layer above the blocking cell.
                    tileToWorld(cursorX, cursorY, cursorZ + 1);
                    objectZ[idx] = (short) newTileZ;
                    setSlotDelay(slot, 1);
                    setSpriteState(i, (byte) 4);
                    return;
                }
                objectZ[idx] -= 5;
                return;
            case 4:
                if (isSlotReady(slot)) {
                    return;
                }
                setObjectVisible(idx, false);
                setObjectVisible(actorIds[i], false);
                actorTimers[i] = (byte) randomRange(0, 50);
                // Coordinates of -1 park the hidden object until the next spawn.
                unitX[idx] = unitY[idx] = objectZ[idx] = -1;
                setSpriteState(i, (byte) 0);
                break;
        }

    }

    private static final void findSpawnPoint(byte cx) {
        int idx = cursorIndex[cx];
        int playerIdx = cursorIndex[0];
        snapToTile(playerIdx);
        int minX = cursorX - 2;
        int minY = cursorY - 2;
        if (minX < 0) {
            minX = 0;
        }
        if (minX >= mapWidth) {
            minX = mapWidth - 1;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (minY >= mapHeight) {
            minY = mapHeight - 1;
        }
        boolean found = false;
        int x = 0;
        int y = 0;
        int maxZ = Math.min(mapDepth - 1, 9);
        // pick random cells near the player until the top solid layer is low enough
        for (; !found;) {
            x = randomRange(minX, minX + 2);
            y = randomRange(minY, minY + 2);
            for (int b = mapDepth - 1; b >= 0; b--) {
                if (!isBlocked(x, y, b)) {
                    continue;
                }
                if (b < maxZ) {
                    found = true;
                }
                break;
            }
        }
        tileToWorld(x, y, mapDepth);
        unitX[idx] = (short) newTileX;
        unitY[idx] = (short) newTileY;
        // Starts above the map top, e.g. mapDepth 6 gives z 110, then falls in updateHarvest state
        // 1.
        objectZ[idx] = (short) (mapDepth * 11 + 44);
    }

    /**
     * Walks a Bresenham-style line from (ax, ay) toward (bx, by) for at most maxSteps steps and
     * leaves only the last point reached in out[0], out[1]. Each step moves one cell along the
     * major axis, and also along the minor axis when err reaches l. Example: (0,0) to (4,2) visits
     * (0,0), (1,1), (2,1), (3,2), (4,2).
     */
    private static final void computeLine(int[] out, int ax, int ay, int bx, int by, int maxSteps) {
        int g = bx - ax;
        int h = by - ay;
        int sa = sign(g);
        int sb = sign(h);
        int dx = sa;
        int dy = 0;
        int l = Math.abs(g);
        int s = Math.abs(h);
        if (l <= s) {
            dx = 0;
            dy = sb;
            l = s;
            s = Math.abs(g);
        }
        // Never steps past the target: with maxSteps 10 and l 4 the result is (4,2). Equal
        // endpoints give l 0, so out gets the start point; a negative maxSteps leaves out
        // untouched.
        if (l < maxSteps) {
            maxSteps = l;
        }
        int err = l >> 1;
        for (int i = 0; i <= maxSteps; i++) {
            out[0] = ax;
            out[1] = ay;
            if ((err += s) >= l) {
                err -= l;
                ax += sa;
                ay += sb;
            } else {
                ax += dx;
                ay += dy;
            }
        }
    }

    private static final int sign(int n) {
        return n > 0 ? 1 : n < 0 ? -1 : 0;
    }

    private static final void initArrays() {
        // 50 actor slots; state 2 marks a free slot, which the loops elsewhere skip.
        int max = 25 * 2;
        queue = new byte[max];
        cursorIndex = new int[max];
        actorIds = new int[max];
        actorSlots = new int[max];
        actorStates = new byte[max];
        actorTimers = new byte[max];
        bulletX = new short[max];
        bulletY = new short[max];
        explosionData = new byte[50];
        explosionFrames = new byte[50];
        for (int i = 0; i < actorStates.length; i++) {
            actorStates[i] = 2;
            cursorIndex[i] = -1;
            actorIds[i] = -1;
            actorSlots[i] = -1;
            // explosionData is indexed by this actor loop, so both tables must stay 50 long.
            explosionData[i] = 0;
        }
        // bodyWidths and bodyHeights must already hold at least 230 entries.
        bodyWidths[10] = bodyWidths[11] = bodyWidths[12] = bodyWidths[13] = bodyWidths[76] = bodyWidths[77] = bodyWidths[229] = -127;
        bodyHeights[10] = bodyHeights[11] = bodyHeights[12] = bodyHeights[13] = bodyHeights[76] = bodyHeights[77] = bodyHeights[229] = -127;
    }
}
