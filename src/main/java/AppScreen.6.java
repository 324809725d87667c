import com.nokia.mid.ui.FullCanvas;

public class AppScreen extends FullCanvas implements Runnable {
    public static final String[] resourceDirs = new String[]{"pack", "font"};

    public static final String[] imageNames = new String[]{"logop2m", "logocom", "portada", "loading", "menu", "mano", "final", "metro"};

    private static long frameStartTime = 0;
    private static long startTime = 0;
    private static long elapsedTime = 0;

    public static byte gameState = 15;

    private static boolean[] enabledFlags;
    private static short[] keyHoldTime;
    private static boolean[] cellFlags;

    private static boolean graphicsSaved = false;

    private static byte pendingKey = -1;

    private static byte menuState;

    private static byte counter3 = 0;

    private static long frameStart2;

    private static byte[] dataBuf;

    public static byte[] saveData;

    private static byte selectedIndex;

    public static final String[] debugLabels;

    public static String[] textLines;

    public static final String[] hintTexts;

    public static final String[] dialogTexts;

    public static final String[] helpTexts;

    private static long deadline;

    public static int offsetY;

    private static int cameraY;

    private static boolean autoCenter;

    private static int pageIndex;

    public static final int[] dirDeltaX;

    public static byte[] cells;

    private static int animTick;

    private static int animPhase;

    public static byte[] tileFlags;

    public static short[] frameIndices;

    public static byte[] imageData;

    public static short[] unitX;

    public static short[] unitY;

    public static short[] objectZ;

    public static byte[] itemFlags;

    public static byte[] heightLevels;

    public static byte[] collisionFlags;

    private static short bossHealth;

    private static int clipSrcX;

    private static int damage;

    public static int cursorX;

    public static int cursorY;

    public static int cursorZ;

    public static int newTileX;

    public static int newTileY;

    public static int newTileZ;

    public static int screenX;

    public static int screenY;

    public static byte activeSlot;

    public static int inputCode;

    public static int cameraX;

    public static int bestScore;

    public static int cameraZ;

    public static int cameraState;

    public static boolean[] disabledFlags;

    private static boolean dirty3;

    public static final short[] frameTable;

    public static byte currentLevel;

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

    public static final int[] colorTable;

    public static final short[] spriteWidths;

    public static final byte[] spriteHeights;

    public static final short[] typeFlags;

    public static final byte[] spriteFlags;

    private static byte[] animSequence;

    public static int animFrame;

    private static byte difficulty;

    private static int buttonFrames;

    private static boolean soundOn;

    private static byte captureCount;

    private static byte[] menuTable;

    private static byte cursorRow;

    private static short achievementMask;

    private static boolean confirmed;

    private static int extraA;

    private static int extraB;

    private static int barWidth;

    private static int barHeight;

    private static int actionCell;

    private static int keySpriteSlot;

    private static int doorSpriteSlot;

    private static int animStep;

    private static int ammoY;

    private static int[] capturedUnits;

    private static int[] itemTurns;

    public static final int[] attackCodes;

    /**
     * Returns the slot used, or -1 when no slot from 1 up is free. Type 0 always takes slot 0 and
     * overwrites it.
     */
    private static final byte spawnSprite(final byte type, final int x, final int y, final int z, final int target) {
        byte slot = 0;
        // Slot 0 is reserved; other types take the first free slot (state 2).
        if (type != 0) {
            for (byte s = 1; s < actorStates.length; s++) {
                if (actorStates[s] == 2) {
                    slot = s;
                    break;
                }
            }
            if (slot == 0) {
                return -1;
            }
        }
        final short typeFlag = typeFlags[type];
        final byte spriteFlag = spriteFlags[type];
        if ((typeFlag & 8) > 0) {
            actorIds[slot] = createObject((typeFlag & 16) == 0 ? 77 : 76, x, y, z);
            setObjectDepthSorted(actorIds[slot], true);
        }
        // When the type's tile has flag 32, x is used as an existing object index rather than a
        // coordinate, and no object is created.
        if ((tileFlags[colorTable[type]] & 32) > 0) {
            cursorIndex[slot] = x;
        } else {
            cursorIndex[slot] = createObject(colorTable[type], x, y, z);
            worldToTile(unitX[cursorIndex[slot]], unitY[cursorIndex[slot]], unitY[cursorIndex[slot]]);
        }
        if ((typeFlag & 2) > 0) {
            setObjectDepthSorted(cursorIndex[slot], true);
        }
        if ((typeFlag & 1) > 0) {
            setObjectAnimated(cursorIndex[slot], true);
        }
        // Flag 4 allocates a new slot sized from spriteWidths and spriteHeights. Without it, the
        // caller's target is stored as the slot id and may be -1.
        if ((typeFlag & 4) > 0) {
            actorSlots[slot] = allocSlot(cursorIndex[slot]);
            setSlotTarget(actorSlots[slot], spriteWidths[type], target == -1 ? 0 : target, spriteHeights[type], true);
        } else {
            actorSlots[slot] = target;
        }
        if ((spriteFlag & 64) > 0) {
            updateSprite(cursorIndex[slot], colorTable[type], 0);
        }
        queue[slot] = type;
        actorTimers[slot] = 0;
        bulletX[slot] = 0;
        bulletY[slot] = 0;
        if ((spriteFlag & 16) > 0) {
            setObjectVisible(cursorIndex[slot], false);
            setSlotDelay(actorSlots[slot], 0);
            actorTimers[slot] = (byte) randomRange(0, 50);
        }
        // This must run after queue[slot] is set, because setSpriteState reads the type from it.
        setSpriteState(slot, (byte) 0);
        return slot;
    }

    /**
     * A second call on a slot that is already free (state 2) does nothing.
     */
    private static final void removeSprite(final byte slot) {
        final byte type = queue[slot];
        final short typeFlag = typeFlags[type];
        if (actorStates[slot] == 2) {
            return;
        }
        actorStates[slot] = 2;
        if ((spriteFlags[type] & 64) > 0) {
            updateSpriteAlt(cursorIndex[slot], colorTable[type], 0);
        }
        freeObject(cursorIndex[slot]);
        cursorIndex[slot] = -1;
        if ((typeFlag & 8) > 0) {
            freeObject(actorIds[slot]);
            actorIds[slot] = -1;
        }
        // The slot is also freed when it came from the caller's target rather than from allocSlot.
        if ((typeFlag & 4) > 0 || actorSlots[slot] != -1) {
            freeSlot(actorSlots[slot]);
            actorSlots[slot] = -1;
        }
    }

    /**
     * Slot 0 is the player and always updates first. If the player is in state 8, 2 or 4, or
     * disabledFlags[2] is set, no other slot updates this frame.
     */
    private static final void updateSprites() {
        for (byte slot = 0; slot < actorStates.length; slot++) {
            final byte state = actorStates[slot];
            final byte type = queue[slot];
            final byte spriteFlag = spriteFlags[type];
            if (slot == 0) {
                updatePlayer();
                if (state == 8 || state == 2 || state == 4) {
                    return;
                }
                if (disabledFlags[2]) {
                    return;
                }
            }
            // Only the first matching bit, checked in the order 2, 1, 8, 4, 16, picks the update
            // routine.
            if (state != 2) {
                if ((spriteFlag & 2) > 0) {
                    updateUnit(slot);
                } else if ((spriteFlag & 1) > 0) {
                    moveUnit(slot);
                } else if ((spriteFlag & 8) > 0) {
                    updateProducer(slot);
                } else if ((spriteFlag & 4) > 0) {
                    updateDirection(slot);
                } else if ((spriteFlag & 16) > 0) {
                    updateHarvest(slot);
                }
                // The state is checked again because the update above may have freed the slot.
                if (actorStates[slot] != 2 && (typeFlags[type] & 8) > 0) {
                    final int unit = cursorIndex[slot];
                    final int child = actorIds[slot];
                    final short baseZ = objectZ[unit];
                    objectZ[child] = (short) baseZ;
                    final int dx = getObjectDx(unit);
                    final int dy = getObjectDy(unit);
                    final int cx = unitX[unit] + (dx >> 1);
                    final int cy = unitY[unit] + (dy >> 1);
                    unitX[child] = (short) cx;
                    unitY[child] = (short) cy;
                    // The attached object starts at the unit's centre and drops at most baseZ + 1
                    // steps. moved stays 1 if it cannot drop at all, and slots other than 0 show
                    // it only after at least one step.
                    int moved = 1;
                    // Drop the attached object until it rests on something.
                    for (int step = baseZ; step >= 0 && canMoveSprite(child); step--) {
                        objectZ[child]--;
                        moved = 0;
                    }
                    updateSpriteFlags(child);
                    if (slot != 0) {
                        setObjectVisible(child, moved == 0);
                    }
                }
            }
        }
    }

    /**
     * Each call counts explosionData down by one and draws the panel while it is above zero. The
     * 30 set by startSpriteAnim therefore lasts 30 calls.
     */
    private static final void tickTimers() {
        for (byte slot = 0; slot < actorStates.length; slot++) {
            if (explosionData[slot] > 0) {
                explosionData[slot]--;
                drawSprite(slot);
            }
        }
    }

    /**
     * The old state is handled before the new one. actorStates is written last, so both switches
     * still see the state being left.
     */
    private static final void setSpriteState(final byte slot, final byte state) {
        final byte type = queue[slot];
        final int slotId = actorSlots[slot];
        switch (actorStates[slot]) {
            // Leaving state 17 restores the slot delay. Entering 17 sets it to 0, except for type
            // 5.
            case 17:
                if (type < spriteHeights.length) {
                    setSlotDelay(actorSlots[slot], spriteHeights[type]);
                }
                break;
            default:
                break;
        }
        switch (state) {
            case 4:
                if (type == 10) {
                    setSlotTarget(slotId, 148, 0, 2, false);
                    setSlotFrame(slotId, 3);
                } else if (type == 13) {
                    snapToTile(cursorIndex[slot]);
                    int color = cellValue(cursorX, cursorY, cursorZ - 1);
                    // Code 63 below picks 188, and any other code picks 112. A match with
                    // attackCodes 1 to 5 overrides this with 168 and snaps the object onto the
                    // tile. attackCodes[0] is never tested.
                    int pick = color == 63 ? 188 : 112;
                    int i = 1;
                    while (i < 6) {
                        if (color == attackCodes[i]) {
                            pick = 168;
                            tileToWorld(cursorX, cursorY, cursorZ);
                            unitX[cursorIndex[slot]] = (short) newTileX;
                            unitY[cursorIndex[slot]] = (short) newTileY;
                            objectZ[cursorIndex[slot]] = (short) newTileZ;
                            playSound(3);
                            break;
                        }
                        i++;
                    }
                    setObjectVisible(actorIds[slot], false);
                    actorSlots[slot] = allocSlot(cursorIndex[slot]);
                    setSlotTarget(actorSlots[slot], pick, 0, 1, false);
                    playSound(2);
                }
                break;
            case 17:
                if (type != 5 && type < spriteHeights.length) {
                    setSlotDelay(slotId, 0);
                }
                if (type == 4) {
                    actorTimers[slot] = 15;
                    startSpriteAnim(slot, 15);
                    setBarMode(1, (byte) 2);
                    setSlotFrame(slotId, 2);
                }
                break;
            default:
                break;
        }
        actorStates[slot] = state;
    }

    /**
     * Returns true once the new position equals the slot's stored bulletX, bulletY.
     */
    private static final boolean stepSprite(final byte slot, final int dx, final int dy, final byte speed) {
        final int cell = cursorIndex[slot];
        final short x = unitX[cell];
        final short y = unitY[cell];
        final int[] out = new int[2];
        computeLine(out, x, y, dx, dy, speed);
        unitX[cell] = (short) out[0];
        unitY[cell] = (short) out[1];
        if (unitX[cell] == bulletX[slot] && unitY[cell] == bulletY[slot]) {
            return true;
        }
        return false;
    }

    /**
     * Flag 5 is set when the tile below the centre is 52 and the centre's y lies in the upper part
     * of its 11-unit cell; tile 53 tests x instead. For cy 27, 27 % 11 is 5, so the flag is set;
     * for 26 it is not. Negative coordinates give a negative remainder and never set it.
     */
    private static void updateSpriteFlags(final int cell) {
        collisionFlags[cell] = 0;
        final short x = unitX[cell];
        final short y = unitY[cell];
        final short z = objectZ[cell];
        final int w = getObjectDx(cell);
        final int h = getObjectDy(cell);
        final int cx = x + (w >> 1);
        final int cy = y + (h >> 1);
        worldToTile(cx, cy, z);
        int code;
        if ((code = cellValue(cursorX, cursorY, cursorZ - 1)) == 52) {
            int m;
            if ((m = cy % 11) >= 5) {
                collisionFlags[cell] = 5;
            }
        } else if (code == 53) {
            int m;
            if ((m = cx % 11) >= 5) {
                collisionFlags[cell] = 5;
            }
        }
    }

    private static final void startSpriteAnim(final byte slot, final int frame) {
        if (frame < 0) {
            return;
        }
        explosionData[slot] = 30;
        explosionFrames[slot] = (byte) frame;
    }

    /**
     * The panel is 100 wide and centred on the sprite, with its bottom edge 36 above it. If its
     * right edge plus a 5 margin would pass 176, x becomes 71, which is 176 - 100 - 5. The left
     * edge is not clamped.
     */
    private static final void drawSprite(final byte slot) {
        final int cell = cursorIndex[slot];
        // frameTable holds pairs, so frame n reads entries n and n + 1.
        final short fx = frameTable[explosionFrames[slot]];
        final short fy = frameTable[explosionFrames[slot] + 1];
        final int h = getWrappedHeight(76, fx, fy, 0);
        updateScreenPos(cell);
        int x = screenX - 50;
        int y = screenY - h - 36;
        if (x + 100 + 5 > 176) {
            x = 71;
        }
        drawRoundPanel(x, y, 100, h, true);
        // An inset of 12 on each side leaves 76 for the text, the same width used to measure h.
        x += 12;
        y += 6;
        setTextStyle((byte) 1, (byte) 0);
        fitsWidth(x, y, 76, h, fx, fy, 0);
    }

    private static final byte findSpriteIndex(final int cell) {
        for (byte slot = 0; slot < cursorIndex.length; slot++) {
            if (actorStates[slot] != 2) {
                if (cursorIndex[slot] == cell) {
                    return slot;
                }
            }
        }
        return -1;
    }

    /**
     * Codes 41 to 48 map to 15 to 22, so 43 gives 17. Unlisted codes give -1. The ranges do not
     * overlap, so the order of the tests does not matter.
     */
    private static final byte classifyTile(final int code) {
        if (code >= 24 && code <= 25) {
            return 1;
        }
        if (code >= 32 && code <= 35) {
            return 2;
        }
        if (code >= 18 && code <= 21) {
            return 3;
        }
        if (code >= 14 && code <= 17) {
            return 4;
        }
        if (code >= 26 && code <= 27) {
            return 5;
        }
        if (code >= 22 && code <= 23) {
            return 6;
        }
        if (code >= 28 && code <= 31) {
            return 7;
        }
        if (code >= 199 && code <= 202) {
            return 9;
        }
        if (code == 58) {
            return 8;
        }
        if (code == 40) {
            return 14;
        }
        if (code == 49) {
            return 23;
        }
        if (code == 126) {
            return 24;
        }
        if (code >= 41 && code <= 48) {
            return (byte) (code - 41 + 15);
        }
        return -1;
    }

    /**
     * With flag 256 the result is 2 on an exact match and 3 otherwise. Without flag 32 it is -1.
     * Otherwise it is the offset from the type's base code, plus 2 unless flag 64 is set: with
     * base 30 and code 31 it gives 1 with flag 64 and 3 without.
     */
    private static final byte getSpriteRelation(final int code, final byte type) {
        if ((typeFlags[type] & 256) > 0) {
            if (code == colorTable[type]) {
                return 2;
            }
            return 3;
        } else if ((typeFlags[type] & 32) == 0) {
            return -1;
        } else {
            final int rel = code - colorTable[type];
            return (byte) ((typeFlags[type] & 64) > 0 ? rel : rel + 2);
        }
    }

    /**
     * The test is horizontal only. It is true when either edge, 22 from the centre, falls within 0
     * to 175.
     */
    private static final boolean isSpriteOnScreen(final byte slot) {
        updateScreenPos(cursorIndex[slot]);
        final int left = screenX - 22;
        final int right = screenX + 22;
        if ((left >= 0 && left < 176) || (right >= 0 && right < 176)) {
            return true;
        }
        return false;
    }

    /**
     * Slot 0 and the given slot are skipped. Returns the lowest matching slot, or -1 if none
     * matches.
     */
    private static final byte findSpriteWithFlag(final byte slot, final short flag, final byte other) {
        for (byte s = 1; s < queue.length; s++) {
            if (actorStates[s] != 2) {
                if (s != slot) {
                    if (canSpritesCollide(slot, s, (short) other)) {
                        final byte type = queue[s];
                        final byte flags;
                        if (((flags = spriteFlags[type]) & flag) != 0) {
                            return s;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * b's box is centred on its middle and sized from animSequence entries mode to mode + 2; the
     * last entry is scaled by b's height level. a spans heightLevels * 11 upward from its z.
     */
    private static final boolean canSpritesCollide(final byte a, final byte b, final short mode) {
        final int ca = cursorIndex[a];
        final int cb = cursorIndex[b];
        final short ax = unitX[ca];
        final short ay = unitY[ca];
        final short az = objectZ[ca];
        final int aw = heightLevels[ca] * 11;
        final short bx = unitX[cb];
        final short by = unitY[cb];
        final short bz = objectZ[cb];
        if (checkRectOverlap(ax, ay, az, aw, bx + (getObjectDx(cb) >> 1), by + (getObjectDy(cb) >> 1), bz, animSequence[mode], animSequence[mode + 1], animSequence[mode + 2] * heightLevels[cb])) {
            return true;
        }
        return false;
    }

    /**
     * x and y are tested only against the second box's half extents, inclusively: with w2 of 20,
     * |dx| up to 10 still counts as overlap. The z ranges are half-open, so boxes that only touch
     * in z do not overlap.
     */
    private static final boolean checkRectOverlap(final int x1, final int y1, final int z1, final int w1, final int x2, final int y2, final int z2, final int w2, final int h2, final int d2) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        final int adx = dx < 0 ? -dx : dx;
        final int ady = dy < 0 ? -dy : dy;
        if (adx > w2 >> 1) {
            return false;
        }
        if (ady > h2 >> 1) {
            return false;
        }
        if (z1 + w1 <= z2) {
            return false;
        }
        if (z1 >= z2 + d2) {
            return false;
        }
        return true;
    }

    /**
     * Returns a - b when it is between 0 and 3, else -1. For 5 and 3 it returns 2.
     */
    private static final byte diffInRange(final int a, final int b) {
        int d;
        if ((d = a - b) >= 0 && d <= 3) {
            return (byte) d;
        }
        return -1;
    }

    private static final void initGame() {
        menuTable = new byte[4];
        capturedUnits = new int[50];
        itemTurns = new int[50];
        // 128 marks that no save was loaded. If loadSaveData leaves it unchanged, defaults are set
        // and play starts on screen 128.
        inputCode = 128;
        // -1 makes setScreen place the player at its default start, with facing 3.
        cameraState = -1;
        if (dirty3) {
            loadSaveData();
        } else {
            saveData[0] = -1;
        }
        if (inputCode == 128) {
            difficulty = 100;
            captureCount = 0;
            cursorRow = 0;
            achievementMask = 0;
            extraA = -1;
            currentLevel = 0;
            extraB = -1;
            ammoY = -1;
            confirmed = false;
            for (int i = 0; i < menuTable.length; i++) {
                menuTable[i] = -1;
            }
            // -1 marks an empty entry in these 50-entry lists.
            for (int i = 0; i < capturedUnits.length; i++) {
                capturedUnits[i] = -1;
            }
            for (int i = 0; i < itemTurns.length; i++) {
                itemTurns[i] = -1;
            }
        }
        setScreen(inputCode, cameraState, false);
    }

    private static final void pollAction() {
        if (gameState == 11) {
            setState((byte) 0);
        }
    }

    private static final void setScreen(final int screen, final int sub, final boolean keep) {
        if (ammoY == 1) {
            extraA = -1;
            extraB = -1;
            ammoY = -1;
        }
        // Every slot is freed before loading, including the player in slot 0. removeSprite skips
        // free slots, so freeing them again is harmless.
        for (byte slot = 0; slot < actorStates.length; slot++) {
            removeSprite(slot);
        }
        updateFrame();
        actionCell = -1;
        keySpriteSlot = -1;
        doorSpriteSlot = -1;
        buttonFrames = 0;
        soundOn = false;
        animStep = 5;
        ammoY = -1;
        inputCode = screen;
        System.gc();
        loadRecord(screen);
        computeMapBounds(false);
        refreshPlayer();
        if (screen == 64) {
            for (byte p = 0; p < 8; p++) {
                if (isSlotFilled(p)) {
                    pressKey(p);
                }
            }
        }
        // Both slots are reset to -1 just before loading, so any other value here was set while
        // loading. The tile number minus one is a bit index: number 3 tests bit 2 (value 4) of
        // achievementMask, and a set bit removes the key sprite.
        if (keySpriteSlot != -1) {
            snapToTile(keySpriteSlot);
            final int lvl = readNumberAt(cursorX, cursorY, cursorZ) - 1;
            if ((achievementMask & 1 << lvl) > 0) {
                byte found;
                removeSprite(found = findSpriteIndex(keySpriteSlot));
                keySpriteSlot = -1;
            }
        }
        if (doorSpriteSlot != -1) {
            snapToTile(doorSpriteSlot);
            int lvl;
            // The door opens when its bit in cursorRow is set, which needs a number of 8 or less,
            // or whenever confirmed is true.
            if ((lvl = readNumberAt(cursorX, cursorY, cursorZ) - 1) < 8 && (cursorRow & 1 << lvl) > 0 || confirmed) {
                snapToTile(doorSpriteSlot);
                drawArea(cursorX, cursorY, cursorZ + 1, lvl);
                doorSpriteSlot = -1;
            }
        }
        // If this screen appears anywhere in capturedUnits, every type 23 sprite is removed. The
        // itemTurns loop below does the same for type 14.
        byte i = 0;
        while (i < capturedUnits.length) {
            if (capturedUnits[i] != screen) {
                i++;
                continue;
            }
            for (byte s = 0; s < queue.length; s++) {
                if (queue[s] == 23) {
                    removeSprite(s);
                }
            }
            break;
        }
        byte j = 0;
        while (j < itemTurns.length) {
            if (itemTurns[j] != screen) {
                j++;
                continue;
            }
            for (byte s = 0; s < queue.length; s++) {
                if (queue[s] == 14) {
                    removeSprite(s);
                }
            }
            break;
        }
        if (extraA == screen) {
            final int code = cellValue(extraB, barWidth, barHeight - 1);
            markTarget(extraB, barWidth, barHeight, code - 127, true);
        }
        int sub2 = sub;
        int px;
        int py;
        int pz;
        if (keep) {
            px = cameraX;
            py = bestScore;
            pz = cameraZ;
            if (cameraState != -3 && cameraState != -2) {
                sub2 = cameraState;
            } else {
                sub2 = cameraState == -3 ? 2 : 0;
            }
        } else if (screen == 50) {
            px = 9;
            py = 4;
            pz = 2;
            sub2 = 3;
        } else if (sub2 == -2) {
            px = 4;
            py = 5;
            pz = 4;
            sub2 = 0;
        } else if (sub == -1) {
            px = 2;
            py = 4;
            pz = 4;
            sub2 = 3;
        } else if (activeSlot == 3 || sub == -3) {
            snapToTile(actionCell);
            px = cursorX;
            py = cursorY;
            pz = cursorZ;
            if (sub == -3) {
                pz++;
                sub2 = 2;
            }
        } else {
            // The code searched for is 72 plus the side opposite the entry: sub 0 gives 74, 1
            // gives 75, 2 gives 72 and 3 gives 73. Cells store codes offset by 128, so cells[k] +
            // 128 is the unsigned code. If no cell matches, index 0 is used.
            final int arrow = 72 + (sub + (sub <= 1 ? 2 : -2));
            int idx = 0;
            for (int k = 0; k < cells.length; k++) {
                if (cells[k] + 128 == arrow) {
                    idx = k;
                    break;
                }
            }
            indexToTile(idx);
            px = cursorX;
            py = cursorY;
            pz = cursorZ;
        }
        // Only a fresh entry stores the spawn point. The -3 and -2 markers let a later call with
        // keep restore facing 2 or 0.
        if (!keep) {
            cameraX = px;
            bestScore = py;
            cameraZ = pz;
            cameraState = sub2;
            if (activeSlot == 3 || sub == -3) {
                cameraZ++;
                cameraState = -3;
            }
            if (sub == -2) {
                cameraState = -2;
            }
        }
        // On that screen, the first cell with code 72 becomes 127, which is 255 as an unsigned
        // code.
        if (screen == levelScreen(50, 2)) {
            for (int k = 0; k < cells.length; k++) {
                if (cells[k] + 128 == 72) {
                    cells[k] = 127;
                    break;
                }
            }
        }
        // This must follow all sprite removal so slot 0 is free. Type 0 always takes slot 0.
        spawnSprite((byte) 0, px, py, pz, sub2);
        if (screen == 50) {
            actorTimers[0] = 75;
        }
        if (screen == 165) {
            // bulletX[0] ends up counting the type 23 sprites left on this screen.
            for (int k = 0; k < queue.length; k++) {
                if (queue[k] == 23) {
                    bulletX[0]++;
                }
            }
        }
        startPath(cursorIndex[0], sub2);
        explosionData[0] = 0;
        setState((byte) 0);
        animFrame = 0;
        // Saving last means the save holds the new screen and spawn point.
        writeSaveData((byte) 0);
    }

    private static void refreshPlayer() {
        loadScene((byte) 0);
    }
}
