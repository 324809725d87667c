import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class AppScreen extends FullCanvas implements Runnable {
    public static final String[] resourceDirs = {
        "pack",
        "font"};
    public static final String[] imageNames = {
        "logop2m",
        "logocom",
        "portada",
        "loading",
        "menu",
        "mano",
        "final",
        "metro"};
    private static long frameStartTime = 0L;
    private static long startTime = 0L;
    private static long elapsedTime = 0L;
    public static byte gameState = 15;
    private static short[] keyHoldTime;
    private static boolean[] cellFlags;
    private static byte pendingKey = -1;
    private static byte menuState;
    private static byte counter3 = 0;
    private static final String[] labels;
    private static final String[] labels2;
    public static boolean[] blocked;
    private static byte cursorPos;
    private static byte selectedIndex;
    public static final String[] debugLabels;
    public static final boolean[] debugToggles;
    public static String[] textLines;
    public static final String[] hintTexts;
    public static final String[] dialogTexts;
    public static final String[] cellNames;
    public static final byte[] itemCosts;
    private static long deadline;
    private static boolean autoCenter;
    public static final int[] dirDeltaX;
    public static final int[] dirDeltaY;
    public static int mapHeight;
    public static int mapDepth;
    private static int animTick;
    public static short[] frameDurations;
    public static byte[] animFrames;
    public static byte[] animTimers;
    public static short[] unitX;
    public static short[] unitY;
    public static short[] objectZ;
    public static byte[] itemFlags;
    public static byte[] colorData;
    public static byte[] heightLevels;
    public static byte[] itemExtras;
    public static byte[] collisionFlags;
    private static int clipSrcX;
    private static int clipSrcY;
    private static int clipW;
    private static Image backBuffer;
    public static int cursorX;
    public static int cursorY;
    public static int cursorZ;
    public static int newTileX;
    public static int newTileY;
    public static int newTileZ;
    private static byte lastStep;
    public static int inputCode;
    public static int cameraState;
    public static boolean[] disabledFlags;
    public static int countdown;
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
    public static final byte[] spriteFlags;
    private static byte difficulty;
    private static int buttonFrames;
    private static int buttonIndex;
    private static boolean soundOn;
    private static byte captureCount;
    private static byte[] menuTable;
    private static short achievementMask;
    private static boolean confirmed;
    private static int extraA;
    private static int extraB;
    private static int barWidth;
    private static int barHeight;
    private static int iconX;
    private static int iconY;
    private static int moveDeltaB;
    private static int moveStepB;
    private static int accumA;
    private static int accumB;
    private static int actionTarget;
    private static int actionCell;
    private static int doorSpriteSlot;
    private static int[] capturedUnits;
    private static int[] itemTurns;
    private static int animStep;
    private static int animDelay;
    private static int ammoX;
    private static int ammoY;
    public static final int[] attackCodes;
    private static int stageTicks;

    private static final void updateFrame() {
        int unit = cursorIndex[0];
        // For code 50, unless flag 6 is set, actorTimers[0] is a countdown before screen mode 9
        // opens with countdown 8.
        if (inputCode == 50 && !hasFlag(6)) {
            if (actorTimers[0] > 0) {
                actorTimers[0]--;
            } else {
                countdown = 8;
                setScreenMode((byte) 9);
            }
        }
        int code = findTargetCode();
        // Grows a marked column one layer every 2 ticks, for 5 layers starting at barHeight. With
        // ammoY 1, the layers are cleared to 255 and the marker is dropped; otherwise extraA
        // remembers which code placed it.
        if (extraB != -1 && animStep < 5) {
            animDelay--;
            if (animDelay <= 0) {
                int colorToFill = ammoX;
                if (ammoY == 1) {
                    colorToFill = 255;
                }
                fillCells(extraB, barWidth, barHeight + animStep, 1, colorToFill);
                queueSprite(ammoX, 0, extraB, barWidth, barHeight + animStep);
                animDelay = 2;
                animStep++;
            }
            if (animStep >= 5) {
                if (ammoY == 1) {
                    extraA = -1;
                    extraB = -1;
                } else {
                    extraA = inputCode;
                }
                ammoY = -1;
            }
        }
        switch (actorStates[0]) {
            case 0:
                if (stageTicks > 0) {
                    stageTicks--;
                    break;
                }
                setBarMode(5, (byte) 2);
                break;
            case 1:
                break;
            case 2:
                if (actorTimers[0] < 0) {
                    handleTimeout();
                    setScreenMode((byte) 7);
                    return;
                }
                actorTimers[0]--;
                return;
            case 3:
                if (getSlotFrame(actorSlots[0]) == 2) {
                    spawnUnit();
                    setState((byte) 7);
                    return;
                }
                return;
            case 4:
                if (!isSlotReady(actorSlots[0])) {
                    setState((byte) 2);
                    return;
                }
                return;
            case 5:
            case 6:
                if (!advanceMove()) {
                    setState((byte) 0);
                    return;
                }
                return;
            case 7:
                if (!isSlotReady(actorSlots[0])) {
                    setState((byte) 0);
                    return;
                }
                return;
            case 8:
            case 13:
            case 14:
                // The timer stops once it goes negative. The state only ends after the slot
                // animation has finished and the timer has run out, whichever comes last.
                if (actorTimers[0] >= 0) {
                    actorTimers[0]--;
                }
                if (actorStates[0] != 8 && !isSlotReady(actorSlots[0])) {
                    setObjectVisible(cursorIndex[0], false);
                }
                if (!isSlotReady(actorSlots[0]) && actorTimers[0] < 0) {
                    // Only states 13 and 14 cost 10 difficulty here. State 8 has already paid in
                    // applyEffect.
                    if (actorStates[0] != 8) {
                        difficulty -= 10;
                    }
                    if (difficulty > 0) {
                        setScreen(inputCode, cameraState, true);
                        setState((byte) 0);
                        return;
                    }
                    setState((byte) 2);
                    return;
                }
                return;
            case 9:
                if (!stepUnit()) {
                    tryUnlock((byte) 2);
                    setState((byte) 0);
                    return;
                }
                return;
            case 11:
            case 12:
                {
                    int steps = 2;
                    int destinationX;
                    int dirX;
                    // With code 78, the destination is the top of the map (mapDepth * 11);
                    // otherwise it is the floor, 0. State 12 heads back to the height saved in
                    // bulletX[0], in the opposite direction.
                    if (actionTarget == 78) {
                        destinationX = mapDepth * 11;
                        dirX = 1;
                    } else {
                        destinationX = 0;
                        dirX = -1;
                    }
                    if (actorStates[0] == 12) {
                        destinationX = bulletX[0];
                        dirX = -dirX;
                    }
                    // Moves the carried cell and the unit together, at most 2 units per tick. Each
                    // step is exactly 1, so the equality test cannot overshoot the destination.
                    for (; objectZ[actionCell] != destinationX && steps > 0; steps--) {
                        objectZ[unit] += dirX;
                        objectZ[actionCell] += dirX;
                    }
                    if (objectZ[actionCell] == destinationX) {
                        if (actorStates[0] == 11) {
                            detachSprite(actionCell);
                            placeUnit(bulletX[0], (byte) bulletY[0], false);
                            setState((byte) 12);
                            return;
                        }
                        updateSprite(actionCell, actionTarget, 0);
                        setState((byte) 0);
                        setScreenMode((byte) 0);
                        return;
                    }
                    return;
                }
            case 16:
                if (explosionData[0] <= 0) {
                    if (explosionFrames[0] < 14) {
                        startSpriteAnim((byte) 0, (int) ++explosionFrames[0]);
                        return;
                    }
                    snapToTile(doorSpriteSlot);
                    drawArea(cursorX, cursorY, cursorZ + 1, 8);
                    confirmed = true;
                    setState((byte) 0);
                }
                return;
            case 18:
                // Holding key 9 charges buttonFrames. Releasing the key, or holding it past 30
                // frames, fires via state 3, which copies the charge into buttonIndex.
                if (buttonFrames > 30) {
                    setState((byte) 3);
                }
                if (getKeyState(9) >= 1) {
                    buttonFrames++;
                } else {
                    setState((byte) 3);
                }
                processActor();
                return;
            default:
                return;
        }
        // Only states 0 and 1 get past the switch; every other state returns from inside it.
        if (canMoveSprite(cursorIndex[0])) {
            setState((byte) 6);
            return;
        }
        selectAction(code);
        processActor();
        int destState = -1;
        // A code matching any of attackCodes[2] to [6] selects state 13. Code 63 is tested
        // afterwards, so it wins with state 14, and 232 also switches the screen mode.
        for (int i = 2; i <= 6; i++) {
            if (code == attackCodes[i]) {
                destState = 13;
                break;
            }
        }
        if (code == 63) {
            destState = 14;
        }
        if (destState != -1) {
            setState((byte) destState);
        }
        if (code == 232) {
            setScreenMode((byte) 10);
        }
    }

    private static final void selectAction(int code) {
        int slot = actorSlots[0];
        int moveDir = -1;
        int destState = -1;
        switch (gameState) {
            case 0:
            case 6:
                moveDir = 0;
                break;
            case 1:
            case 7:
                moveDir = 2;
                break;
            case 2:
            case 5:
                moveDir = 1;
                break;
            case 3:
            case 8:
                moveDir = 3;
                break;
            case 4:
                // Holding key 4 for more than one frame blocks every action in this mode.
                if (getKeyState(4) > 1) {
                    return;
                }
                // Codes 78 and 79 skip all the tests below and start the ride in state 11.
                if (code != 78 && code != 79) {
                    // A drop target found by checkDropTarget is kept in bulletY[0] for states 9
                    // and stepUnit.
                    if ((bulletY[0] = (short) checkDropTarget()) != -1) {
                        destState = 9;
                        break;
                    }
                    boolean canMove = tryStartMove();
                    if (code == -1 && !canMove) {
                        destState = 5;
                        break;
                    }
                    if (code != 127 && code != 128) {
                        if (code == 172) {
                            snapToTile(cursorIndex[0]);
                            // A cell already painted by drawArea (colorTable[15] to [22]) gives no
                            // menu. So does a menu table of only -1 entries, unless
                            // disabledFlags[3] is set.
                            if ((code = cellValue(cursorX, cursorY, cursorZ)) >= colorTable[15] && code <= colorTable[22]) {
                                return;
                            }
                            int itemCount = menuTable.length;
                            for (int i = 0; i < menuTable.length; i++) {
                                if (menuTable[i] == -1) {
                                    itemCount--;
                                }
                            }
                            if (itemCount == 0 && !disabledFlags[3]) {
                                return;
                            }
                            setScreenMode((byte) 5);
                        }
                        break;
                    }
                    // A new mark is placed only when no marker exists and no fill is running. A
                    // finished clearing fill (ammoY 1) starts animation 10 instead.
                    if (extraA == -1 && ammoY == -1) {
                        snapToTile(cursorIndex[0]);
                        markTarget(cursorX, cursorY, cursorZ, getSlotType(actorSlots[0]), false);
                        break;
                    }
                    if (animStep >= 5 && ammoY == 1) {
                        startSpriteAnim((byte) 0, 10);
                    }
                    break;
                }
                destState = 11;
                break;
            case 9:
                if (inputCode != 50 && inputCode != 64 && !soundOn) {
                    setState((byte) 18);
                }
                break;
            default:
                destState = 0;
                break;
        }

        if (code == 123) {
            setScreenMode((byte) 4);
        }

        // The first press turns the slot to face the direction; a second press in the same
        // direction moves.
        if (moveDir != -1) {
            setState((byte) 1);
            setBarMode(4, (byte) 3);
            if (getSlotType(slot) != moveDir) {
                setSlotType(slot, moveDir);
            } else {
                moveUnit(moveDir);
            }
        }

        if (gameState != 15) {
            if (gameState == 11 && actorStates[0] == 0) {
                // Toggles every call while gameState is 11 and the actor is idle. gameState 15
                // leaves lastStep untouched.
                lastStep = lastStep == 0 ? (byte) 1 : (byte) 0;
            } else {
                lastStep = 0;
            }
        }

        if (destState != -1) {
            setState((byte) destState);
        }
    }

    private static final void setState(byte newState) {
        // Re-entering the current state is ignored, so the exit and entry actions below run only
        // on a real change.
        if (newState == actorStates[0]) {
            return;
        }

        int unit = cursorIndex[0];
        int slot = actorSlots[0];
        int targetSlot = -1;
        int targetType = 0;
        int slotType = getSlotType(slot);
        boolean loop = true;

        // leave the current state
        switch (actorStates[0]) {
            case 0:
                stageTicks = 0;
                break;
            case 12:
                // Leaving state 12 takes back the +11 raise that entering state 12 put on objectZ
                // and collisionFlags.
                playSound(4);
                objectZ[cursorIndex[0]] -= 11;
                collisionFlags[cursorIndex[0]] -= 11;
                setObjectVisible(actorIds[0], true);
                break;
            case 13:
            case 14:
                setObjectVisible(cursorIndex[0], false);
                break;
            default:
                break;
        }

        switch (newState) {
            case 0:
                // State 0 waits 30 ticks before updateFrame calls setBarMode(5); leaving state 0
                // clears the wait.
                stageTicks = 30;
                targetSlot = 164;
                break;
            case 1:
                targetSlot = 152;
                targetType = 2;
                break;
            case 3:
                playSound(8);
                targetSlot = 160;
                targetType = 2;
                loop = false;
                buttonIndex = buttonFrames;
                break;
            case 4:
            case 8:
            case 13:
            case 14:
                actorTimers[0] = 30;
                if (newState != 13 && newState != 14) {
                    playSound(1);
                } else {
                    snapToTile(cursorIndex[0]);
                    tileToWorld(cursorX, cursorY, cursorZ);
                    unitX[cursorIndex[0]] = (short) newTileX;
                    unitY[cursorIndex[0]] = (short) newTileY;
                    objectZ[cursorIndex[0]] = (short) newTileZ;
                    playSound(3);
                }
                if (newState == 13) {
                    targetSlot = 168;
                } else if (newState == 14) {
                    targetSlot = 188;
                } else {
                    targetSlot = 176;
                }
                targetType = 4;
                loop = false;
                // Slot types 0 and 1 become 2 and 3 for these states; types 2 and 3 stay as they
                // are.
                if (slotType <= 1) {
                    slotType += 2;
                }
                setObjectVisible(actorIds[0], false);
                setBarMode(0, (byte) 2);
                break;
            case 5:
                playSound(7);
                // fall through
            case 6:
                {
                    targetSlot = 116;
                    if (newState == 6) {
                        moveDeltaB = 0;
                        moveStepB = 0;
                    } else {
                        // Heights and speeds are fixed point, times 100. A jump starts at 1044 -
                        // 100 = 944, about 9 units up on the first tick, with 209 sideways (2.09
                        // per tick). A fall (state 6) starts at -100.
                        moveDeltaB = 1044;
                        moveStepB = 209;
                    }
                    int moveType = getSlotType(actorSlots[0]);
                    moveDeltaB -= 100;
                    // Slot types 1 and 3 move along unitX; types 0 and 2 move along unitY.
                    if (moveType != 0 && moveType != 2) {
                        accumB = unitX[unit] * 100;
                    } else {
                        accumB = unitY[unit] * 100;
                    }
                    accumA = objectZ[unit] * 100;
                    iconY = moveStepB / 100;
                    iconX = moveDeltaB / 100;
                    break;
                }
            case 9:
                snapToTile(unit);
                // bulletX[0] holds the tile height stepUnit climbs or descends to. It is reused
                // for other values in states 11 and 12.
                bulletX[0] = (short) (byte) (cursorZ + 3);
                tileToWorld(cursorX, cursorY, cursorZ);
                unitX[unit] = (short) newTileX;
                unitY[unit] = (short) newTileY;
                // Even slot types lean +8 and odd ones -8. A drop target of 5 from checkDropTarget
                // moves the slot type down by 2.
                itemExtras[unit] = (slotType & 1) == 0 ? (byte) 8 : (byte) -8;
                if (bulletY[0] == 5) {
                    slotType -= 2;
                }
                targetSlot = 120;
                targetType = 2;
                break;
            case 11:
                {
                    playSound(4);
                    updateSpriteAlt(actionCell, actionTarget, 0);
                    snapToTile(actionCell);
                    int mx = cursorX;
                    int ny = cursorY;
                    int z = cursorZ + 1;
                    tileToWorld(mx, ny, z);
                    unitX[unit] = (short) (newTileX + 5);
                    unitY[unit] = (short) (newTileY + 5);
                    // Raises the unit one level (11 units) while it rides the carried cell.
                    objectZ[unit] += 11;
                    collisionFlags[unit] += 11;
                    setObjectVisible(actorIds[0], false);
                    bulletX[0] = (short) readNumberAt(mx, ny, z);
                    bulletY[0] = (short) slotType;
                    setScreenMode((byte) 3);
                    break;
                }
            case 12:
                bulletX[0] = objectZ[actionCell];
                if (actionTarget == 78) {
                    objectZ[actionCell] = (short) (mapDepth * 11);
                    objectZ[unit] = (short) (objectZ[actionCell] + 11);
                } else {
                    objectZ[actionCell] = 0;
                    objectZ[unit] = 11;
                }
                updateSpriteAlt(actionCell, actionTarget, 0);
                objectZ[unit] += 11;
                collisionFlags[unit] += 11;
                setObjectVisible(actorIds[0], false);
                setSpriteFlagsFor(unit, getSlotType(actorSlots[0]));
                break;
            case 16:
                targetSlot = 164;
                startSpriteAnim((byte) 0, 11);
                break;
            case 17:
                playSound(11);
                break;
            case 18:
                setSlotTarget(actorSlots[0], 160, getSlotType(actorSlots[0]), 0, false);
                buttonFrames = 0;
                break;
            default:
                break;
        }

        if (targetSlot != -1) {
            setSlotTarget(slot, targetSlot, slotType, targetType, loop);
            // States 6 and 3 start their animation at frame 1 instead of 0.
            if (newState == 6 || newState == 3) {
                setSlotFrame(slot, 1);
            }
        }

        // Stored last, so the exit switch above still saw the old state.
        actorStates[0] = newState;
    }

    private static final void moveUnit(int moveType) {
        final int unit = cursorIndex[0];
        byte targetColor = -1;
        int hops = countMovable(unit, moveType, 2);

        // No free step ahead, so the unit tries to place itself against a matching side first.
        if (hops == 0) {
            targetColor = findMatchingSide();

            if (targetColor != -1) {
                final int positionDir = offsetByDirection(inputCode, targetColor);
                placeUnit(positionDir, targetColor, false);
                return;
            }
        }

        // The move is blocked partway. The unit probes the tile ahead and climbs one level (11) if
        // that tile is solid but nothing within heightLevels above it is. The probe move is then
        // undone.
        if (hops != 2) {
            moveSpriteDir(unit, moveType, hops);
            snapToTile(unit);
            stepCursor(cursorX, cursorY, moveType);

            if (isSolid(cursorX, cursorY, cursorZ)) {
                boolean found = false;
                for (int i = 1; i < heightLevels[unit]; i++) {
                    if (isSolid(cursorX, cursorY, cursorZ + i)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    objectZ[unit] += 11;
                }
            }

            moveSpriteDir(unit, moveType, -hops);
        }

        trySlide(unit, moveType, 2);

        if (canMoveSprite(unit)) {
            // Drops up to 12. A drop of more than 11 means the ground is more than one level down,
            // so the unit switches to falling (state 6).
            final int jump = moveSpriteSteps(unit, -12);
            if (-jump > 11) {
                setState((byte) 6);
                return;
            }
            objectZ[unit] += jump;
        } else {
            updateSpriteFlags(unit);
        }
    }

    private static final boolean advanceMove() {
        final int unit = cursorIndex[0];
        final int slot = actorSlots[0];
        final int moveType = getSlotType(actorSlots[0]);

        // Releasing key 4 while rising cuts the upward speed to 0, so a short press gives a lower
        // jump.
        if (iconX > 0 && getKeyState(4) <= 0) {
            moveDeltaB = 0;
        }

        if (iconX < 0 && getSlotFrame(slot) == 0) {
            setSlotFrame(slot, 1);
        }

        int slideZ = moveSpriteSteps(unit, iconX);
        objectZ[unit] += slideZ;

        // Moved down less than asked, so the unit has landed and the jump ends.
        if (iconX < 0 && slideZ > iconX) {
            return false;
        }

        if (iconY != 0) {
            final int move = countMovable(unit, moveType, iconY);
            moveSpriteDir(unit, moveType, move);
        }

        // Gravity is 200 (2 units per tick, per tick). Each delta is the change in whole units, so
        // remainders carry over: 209 per tick gives steps of 2 with an occasional 3.
        moveDeltaB -= 200;
        final int previousA = accumA / 100;
        accumA += moveDeltaB;
        iconX = accumA / 100 - previousA;
        final int previousB = accumB / 100;
        accumB += moveStepB;
        iconY = accumB / 100 - previousB;

        return true;
    }

    private static final void spawnUnit() {
        final int unit = cursorIndex[0];
        snapToTile(unit);

        final byte sprite = spawnSprite((byte) 13, cursorX, cursorY, cursorZ + 1, -1);
        // spawnSprite gives -1 when nothing could be spawned.
        if (sprite == -1) {
            return;
        }

        final int moveType = getSlotType(actorSlots[0]);

        if (moveType == 1 || moveType == 3) {
            setMirrored(cursorIndex[sprite], true);
        }

        final int spawned = cursorIndex[sprite];

        unitX[spawned] = unitX[unit];
        unitY[spawned] = unitY[unit];
        itemFlags[spawned] = -127;
        colorData[spawned] = -127;

        // The charge is clamped to 1..30. The speed is 100 * (2 + b * 11 / 30), capped at 1100: b
        // = 1 gives 200, b = 15 gives 700, and b = 30 gives 1300, which the cap cuts to 1100.
        buttonIndex--;
        if (buttonIndex <= 0) {
            buttonIndex = 1;
        }

        buttonIndex = Math.min(buttonIndex, 30);
        launchSprite(sprite, moveType, Math.min(100 * (2 + buttonIndex * 11 / 30), 1100));
        soundOn = true;
    }

    private static final boolean stepUnit() {
        final int unit = cursorIndex[0];
        final int moveType = getSlotType(actorSlots[0]);

        snapToTile(unit);

        // Moves 2 units per tick until the tile height equals bulletX[0]. On arrival, target 4
        // also steps one tile in the facing direction. The unit is then centred (+5) and raised by
        // 22.
        if (cursorZ != bulletX[0]) {
            objectZ[unit] += bulletY[0] == 4 ? 2 : -2;
            return true;
        }

        if (bulletY[0] == 4) {
            cursorX += dirDeltaX[moveType];
            cursorY += dirDeltaY[moveType];
        }

        tileToWorld(cursorX, cursorY, cursorZ);

        unitX[unit] = (short) (newTileX + 5);
        unitY[unit] = (short) (newTileY + 5);
        objectZ[unit] += 22;
        itemExtras[unit] = (byte) 0;

        return false;
    }

    private static final void markTarget(final int x, final int y, final int z, final int slotType, final boolean force) {
        // Reads the cell under z. Cell 127 matches slot type 0 and 128 matches type 1.
        int val = cellValue(x, y, z - 1);

        // only cells 127 and 128 can be marked
        if (val != 127 && val != 128) {
            return;
        }

        if (val - 127 != slotType) {
            return;
        }

        final int fill = val == 127 ? 96 : 97;
        ammoY = 0;
        ammoX = fill;
        extraB = x;
        barWidth = y;
        barHeight = z;
        // force fills all 5 layers at once; otherwise updateFrame grows them one by one.
        if (force) {
            fillCells(extraB, barWidth, barHeight, 5, fill);

            for (int counter = 0; counter < 5; counter++) {
                queueSprite(fill, 0, extraB, barWidth, barHeight + counter);
            }
            return;
        }

        animStep = 0;
        animDelay = 2;
    }

    private static final void useItem(final byte i) {
        final byte itemType = queue[i];
        byte actionType = -1;

        if (itemType == 14) {
            playSound(6);
            difficulty = 100;
            int k = -1;
            // Expects at least one -1 entry in itemTurns.
            for (int j = 0; j < itemTurns.length; j++) {
                if (itemTurns[j] == -1) {
                    k = j;
                    break;
                }
            }
            itemTurns[k] = inputCode;
            actionType = 0;

        } else if (itemType == 23) {
            playSound(6);
            captureCount++;
            // Code 165 counts bulletX[0] down instead of recording a capture, and opens screen 8
            // at zero.
            if (inputCode != 165) {
                int k = -1;
                for (int j = 0; j < capturedUnits.length; j++) {
                    if (capturedUnits[j] == -1) {
                        k = j;
                        break;
                    }
                }
                capturedUnits[k] = inputCode;
            } else {
                bulletX[0]--;
                if (bulletX[0] <= 0) {
                    setScreenMode((byte) 8);
                }
            }
            actionType = 1;

        } else if (itemType == 24) {
            final int targetNbr;
            tryUnlock((byte) 4);
            playSound(4);
            snapToTile(cursorIndex[i]);
            targetNbr = readNumberAt(cursorX, cursorY, cursorZ) - 1;
            // Number n sets bit n - 1. The compound assignment narrows to short, so only 1 to 16
            // leave a bit.
            achievementMask |= 1 << targetNbr;
            actionType = 3;
        } else {
            return;
        }

        if (actionType != -1) {
            setBarMode(actionType, (byte) 2);
        }

        removeSprite(i);
    }

    private static final void applyEffect(final byte index) {
        final byte queueFlags = spriteFlags[queue[index]];

        // Bit 0x20 marks a harmful sprite; disabledFlags[0] switches all of them off.
        if ((queueFlags & 0x20) == 0 || disabledFlags[0]) {
            return;
        }

        // Type 4 with at least one capture puts every actor except those in states 2 or 4, and the
        // player, into state 17. With no captures it does nothing. Once it is already in state 17
        // it hurts like the others.
        if (queue[index] == 4 && actorStates[index] != 17) {
            if (captureCount > 0) {
                for (byte i = 1; i < actorStates.length; i++) {
                    if (actorStates[i] != 2 && actorStates[i] != 4) {
                        setSpriteState(i, (byte) 17);
                    }
                }
                setState((byte) 17);
            }
        } else {
            difficulty -= 10;

            // Bit 1 also puts the hitting sprite into state 4.
            if ((queueFlags & 1) > 0) {
                setSpriteState(index, (byte) 4);
            }

            if (difficulty > 0) {
                setState((byte) 8);
            } else {
                setState((byte) 4);
            }
        }
    }

    private static final void drawArea(final int x, final int y, final int z, final int drawMode) {
        final int n = drawMode + 15;
        // drawMode 0 to 7 paints colorTable[15 + drawMode]; 8 and above paint 255.
        int drawValue = n - 15 < 8 ? colorTable[n] : 255;
        fillCells(x, y, z, 1, drawValue);
        queueSprite(drawValue, 0, x, y, z);

        // drawMode 7 clears the fixed column at x 5, y 12 to 14, from height 3 to mapDepth.
        if (n == 22) {
            for (int currentY = 12; currentY <= 14; currentY++) {
                final int targetValue = cellValue(5, currentY, 3);

                fillCells(5, currentY, 3, mapDepth - 3, 255);

                queueSprite(targetValue, 0, 5, currentY, 3);

                for (int currentZ = 0; currentZ < mapDepth - 3; currentZ++) {
                    queueSprite(targetValue, 0, 5, currentY, 3 + currentZ);
                }
            }
            return;
        }

        for (int currentX = x - 1; currentX <= x + 1; currentX++) {
            for (int currentY = y - 1; currentY <= y + 1; currentY++) {
                if (currentX == x && currentY == y) {
                    continue;
                }

                // Read before the fill so the queued sprites keep the old cell value.
                final int targetValue = cellValue(currentX, currentY, z);

                fillCells(currentX, currentY, z, 3, 255);

                for (int currentZ = 0; currentZ < 3; currentZ++) {
                    queueSprite(targetValue, 0, currentX, currentY, z + currentZ);
                }
            }
        }
    }

    private static final void processActor() {
        final byte index = findSpriteWithFlag((byte) 0, (short) 96, (byte) 0);
        if (index == -1) {
            return;
        }

        final byte cellType = queue[index];
        final byte queueFlags = spriteFlags[cellType];

        // A harmful flag takes priority over the 0x40 item flag.
        if ((queueFlags & 0x20) > 0) {
            applyEffect(index);
        } else if ((queueFlags & 0x40) > 0) {
            useItem(index);
        }
    }

    private static final int findTargetCode() {
        final int[] array2 = attackCodes;
        final int slot = cursorIndex[0];

        snapToTile(slot);
        final int newX = cursorX;
        final int newY = cursorY;
        final int newZ = cursorZ - 1;

        // Standing on the door sprite's tile gives 172, and on the carried cell gives its code.
        if (doorSpriteSlot != -1) {
            snapToTile(doorSpriteSlot);
            if (newX == cursorX && newY == cursorY && newZ == cursorZ) {
                return 172;
            }
        }

        if (actionCell != -1) {
            snapToTile(actionCell);
            if (newX == cursorX && newY == cursorY && newZ == cursorZ) {
                return actionTarget;
            }
        }

        // The cursor holds whichever tile was snapped last: the carried cell, the door, or the
        // unit's tile.
        final int tileCell = cellValue(cursorX, cursorY, cursorZ);

        worldToTile(unitX[slot], unitY[slot], objectZ[slot] - 1);
        final int footCell = cellValue(cursorX, cursorY, cursorZ);
        final int belowCell = cellValue(cursorX, cursorY, cursorZ - 1);
        final int moveType = getSlotType(actorSlots[0]);

        int i;
        // Cells 127 and 128 count only when facing type 0 or 1 respectively. A foot cell of 254
        // lets the cell below it match.
        if (footCell == 127) {
            if (moveType == 0) {
                i = footCell;
            } else {
                i = -1;
            }
        } else if (footCell == 128) {
            if (moveType == 1) {
                i = footCell;
            } else {
                i = -1;
            }
        } else {
            for (int j = 0; j < array2.length; j++) {
                if (
                    tileCell == array2[j]
                    || footCell == array2[j]
                    || (
                        footCell == 254
                        && belowCell == array2[j]
                    )
                ) {
                    return array2[j];
                }
            }
            i = -1;
        }

        return i;
    }
}
