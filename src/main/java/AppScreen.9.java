import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class AppScreen extends FullCanvas implements Runnable {

    public static final String[] resourceFiles = {"pack", "font"};
    public static final byte[] resourceTypes = {0, 1};
    public static final String[] imageNames = {
        "logop2m",
        "logocom",
        "portada",
        "loading",
        "menu",
        "mano",
        "final",
        "metro"
    };
    private static GameMidlet host;
    public static boolean running = false;
    private static long frameStartTime = 0L;
    private static long startTime = 0L;
    private static long elapsedTime = 0L;
    public static byte gameState = 15;
    private static boolean[] enabledFlags;
    private static boolean[] cellFlags;
    private static byte counter3 = 0;
    public static ImageSlot[] slots;
    public static byte currentActor;
    private static final String[] labels;
    public static boolean soundEnabled;
    private static int counter;
    public static boolean[] blocked;
    public static boolean[] checkedFlags;
    public static RecordStore recordStore;
    public static byte[] saveData;
    private static byte cursorPos;
    private static byte selectedIndex;
    private static Font font;
    public static int offsetY;
    public static short[] frameIndices;
    public static short[] frameDurations;
    public static byte[] itemCounts;
    public static byte[] animFrames;
    public static byte[] animTimers;
    public static byte[] itemFlags;
    public static byte[] imageData;
    public static byte[] colorData;
    public static byte[] heightLevels;
    public static byte[] collisionFlags;
    public static byte[] itemExtras;
    private static short bossHealth;
    private static int bufW;
    private static int bufH;
    private static int offX;
    private static int clipX;
    private static int bonusCount;
    private static int clipY;
    private static int clipW2;
    private static int damage;
    private static int clipH;
    private static int clipRight;
    private static boolean dirty2;
    private static byte gameMode;
    private static int cameraOffsetX;
    public static int[] spriteParams;
    public static byte activeSlot;
    public static int inputCode;
    public static int cameraState;
    private static boolean dirty3;
    public static int countdown;
    public static final int[] panelBounds;
    public static byte currentLevel;
    private static byte[] queue;
    private static int[] actorSlots;
    public static final short[] typeFlags;
    public static final byte[] animTypes;
    private static byte difficulty;
    private static byte captureCount;
    private static byte[] menuTable;
    private static byte cursorRow;
    private static short achievementMask;
    private static boolean confirmed;
    private static int extraA;
    private static int extraB;
    private static int barWidth;
    private static int barHeight;
    private static int actionTarget;
    private static int actionCell;
    private static int keySpriteSlot;
    private static int doorSpriteSlot;
    private static int[] capturedUnits;
    private static int[] itemTurns;
    public static final short[] cardIcons;
    public static final int[] barX;
    public static final int[] barMaxValue;
    public static final int[] barMinValue;
    public static final int[] barWidths;
    public static final int[] barHeights;
    public static final int[] barColors;
    public static final String[] timeString;
    public static int[] barModes;
    public static int[] barTimers;
    public static int[] barValues;
    private static boolean iconShown;
    private static Graphics canvasGraphics;
    private static byte hudMode;
    private static Image bannerImage;
    private static byte menuIndex;
    private static boolean needsRedraw;

    private static final void drawIconSlot(int x, int y, int index, boolean selected) {
        int[] arr = {0, 0};
        canvasGraphics.setColor(selected ? 0x8aa5bc : 0x475561);
        canvasGraphics.fillRoundRect(x, y, 32, 32, 8, 8);
        // index -1 is tested first, so cardIcons is never read at -1. A set bit in cursorRow also
        // shows icon 61.
        arr[0] = (index != -1 && (cursorRow & 1 << index) <= 0) ? cardIcons[index] : 61;
        setFrame((byte) 0, (byte) 0);
        // The shift applies after the subtraction, so x + ((32 - w) >> 1) centres the sprite in
        // the 32-pixel cell.
        int tx = x + (32 - getOffsetX(arr[0], 0) >> 1);
        int ty = y + (32 - getOffsetY(arr[0], 0) >> 1);
        drawSprite(tx + getExtentW(arr[0], 0), ty + getExtentH(arr[0], 0), arr);
    }

    private static final void pressKey(byte key) {
        // Queue entries are the key plus 15. Only the first match is removed, and nothing happens
        // if the key is absent.
        key += 15;
        for (byte idx = 0; idx < queue.length; idx++) {
            if (queue[idx] == key) {
                removeSprite(idx);
                return;
            }
        }
    }

    private static final void updateMenuCursor() {
        // Uses the same scroll rules as updateScreen on screens 7 and 9.
        if (gameState == 12 || gameState == 13 || gameState == 4) {
            setScreenMode((byte) 0);
        } else if (gameState == 1 && menuIndex == 1) {
            gameMode++;
            needsRedraw = true;
        } else if (gameState == 0 && gameMode > 0) {
            gameMode--;
            needsRedraw = true;
        }
    }

    private static final void drawOptionsPanel() {

        // Fit the panel height to the wrapped text, at most 96
        int panelH = 96;
        int fitH;
        // countdown and countdown+1 must both index panelBounds, since together they give the text
        // range.
        if ((fitH = getWrappedHeight(115, panelBounds[countdown],
                panelBounds[countdown + 1], 0) + 24) < 96) {
            panelH = fitH;
        }

        // Centre the panel vertically
        int panelY = 208 - panelH >> 1;
        drawRoundPanel(13, panelY, 150, panelH, true);

        // Draw the text; remember whether more of it follows below
        setTextStyle((byte) 1, (byte) 0);
        // The text area is inset 12 at top and bottom; a 96-pixel panel sits at y 56 with its text
        // starting at 68.
        menuIndex = (byte) ((fitsWidth(25, panelY += 12, 115, panelH - 24,
                panelBounds[countdown], panelBounds[countdown + 1], gameMode)) ? 0 : 1);

        // Scroll arrows
        if (gameMode > 0) {
            drawScrollArrow(146, panelY, 0);
        }
        if (menuIndex == 1) {
            drawScrollArrow(146, panelY + panelH - 24, 1);
        }
        needsRedraw = false;
    }


    private static void loadSaveData() {

        // Slot 1 starts after the 117 bytes of slot 0
        int base = 1;
        // saveData[0] selects the slot. A value of 1 reads the block at 118, -1 means nothing is
        // saved and leaves every field unchanged, and any other value reads from 1.
        if (saveData[0] == 1) {
            base += 117;
        } else if (saveData[0] == -1) {
            return;
        }

        // Setting difficulty
        difficulty = saveData[base + 0];

        // Setting capture count
        captureCount = saveData[base + 1];

        // Setting achievement mask
        achievementMask = (short) (saveData[base + 2] << 8 | (saveData[base + 2 + 1]) & 0xff);

        // Setting cursor row
        cursorRow = saveData[base + 4];

        // Setting menu table from save data
        for (int j = 0; j < menuTable.length; j++) {
            // menuTable fills bytes 5..8, so its length must not exceed 4 or it runs into
            // inputCode at byte 9.
            menuTable[j] = saveData[base + 5 + j];
        }

        // Setting input code
        inputCode = saveData[base + 9] + 128;

        // Setting camera state
        cameraState = saveData[base + 10];
        // A stored byte of 0 reads as 128 here and forces cameraState to 1, whatever byte 10 held.
        if (inputCode == 128) {
            cameraState = 1;
        }

        // Setting extra a & b
        extraA = saveData[base + 11] + 128;
        extraB = saveData[base + 12];

        // Setting bar width & height
        barWidth = saveData[base + 13];
        barHeight = saveData[base + 14];

        // Clearing extra a if extra b equals -1
        if (extraB == -1) {
            // extraA is loaded only together with extraB; drawBars skips its sprite while extraA
            // is -1.
            extraA = -1;
        }

        // Setting the current level
        currentLevel = saveData[base + 15];

        // Setting the confirmed flag
        confirmed = saveData[base + 16] != 0;

        // Setting captured units
        for (int j = 0; j < 50; j++) {
            // Adding 128 maps a stored byte of -128..127 back to 0..255. 255 is the marker that
            // writeSaveData leaves for -1.
            capturedUnits[j] = saveData[base + 17 + j] + 128;
            if (capturedUnits[j] == 255) {
                capturedUnits[j] = -1;
            }
        }

        // Setting item turns
        for (int j = 0; j < 50; j++) {
            itemTurns[j] = saveData[base + 67 + j] + 128;
            if (itemTurns[j] == 255) {
                itemTurns[j] = -1;
            }
        }
    }

    private static void writeSaveData(byte slot) {
        int base = 1;
        if (slot == 1) {
            base += 117;
        }
        saveData[0] = slot;
        saveData[base + 0] = difficulty;
        saveData[base + 1] = captureCount;
        // The mask is stored big-endian: high byte at base+2, low byte at base+3, which is the
        // order loadSaveData reads.
        saveData[base + 2] = (byte) (255 & achievementMask >> 8);
        saveData[base + 2 + 1] = (byte) (255 & achievementMask);
        saveData[base + 4] = cursorRow;
        for (int j = 0; j < menuTable.length; j++) {
            // Same 4-byte limit as in loadSaveData; a longer menuTable would be overwritten by
            // inputCode.
            saveData[base + 5 + j] = menuTable[j];
        }
        saveData[base + 9] = (byte) (inputCode - 128);
        saveData[base + 10] = (byte) cameraState;
        saveData[base + 11] = (byte) (extraA - 128);
        saveData[base + 12] = (byte) extraB;
        saveData[base + 13] = (byte) barWidth;
        saveData[base + 14] = (byte) barHeight;
        saveData[base + 15] = currentLevel;
        saveData[base + 16] = (byte) (confirmed ? 1 : 0);
        for (int j = 0; j < 50; j++) {
            // Values are stored shifted by -128 in a signed byte, so 0..254 round-trip. -1 becomes
            // -129, which casts to 127, reads back as 255 and is turned back into -1.
            saveData[base + 17 + j] = (byte) (capturedUnits[j] - 128);
        }
        for (int j = 0; j < 50; j++) {
            saveData[base + 67 + j] = (byte) (itemTurns[j] - 128);
        }
        // Always copies the slot just written into bytes 1..117, so that block holds the latest
        // save whichever slot was chosen. For slot 0 the copy is onto itself. Slot 1 needs
        // saveData to be at least 235 bytes.
        for (int j = 0; j < 117; j++) {
            saveData[1 + j] = saveData[base + j];
        }
    }

    /**
     * A bar of 0..3 changes that bar alone and restarts its 30-tick timer. 4 changes every bar, 5
     * changes bars 0 and 1, and 6 changes bar 2 onward.
     */
    private static final void setBarMode(int bar, byte mode) {
        int from = bar;
        int to = bar + 1;
        if (bar == 4) {
            from = 0;
            to = barModes.length;
        } else if (bar == 5) {
            from = 0;
            to = 2;
        } else if (bar == 6) {
            from = 2;
            to = barModes.length;
        } else {
            barTimers[bar] = 30;
        }
        for (int i = from; i < to; i++) {
            // Mode 3 leaves a bar alone while its timer is still running. Modes 0 and 1 snap the
            // value to max or min; modes 2 and 3 let updateBars move it.
            if (mode != 3 || barTimers[i] <= 0) {
                if (mode == 0) {
                    barValues[i] = barMaxValue[i];
                } else if (mode == 1) {
                    barValues[i] = barMinValue[i];
                }
                barModes[i] = mode;
            }
        }
    }

    private static final void updateBars() {
        for (byte idx = 0; idx < barModes.length; idx++) {
            int bm;
            // Timers count down only while a bar is in mode 0.
            if ((bm = barModes[idx]) == 0) {
                if (barTimers[idx] > 0) {
                    barTimers[idx]--;
                }
                continue;
            }
            if (bm == 1) {
                continue;
            }
            if (bm == 2) {
                if (barValues[idx] >= barMaxValue[idx]) {
                    barModes[idx] = 0;
                    continue;
                }
            } else if (bm == 3 && barValues[idx] <= barMinValue[idx]) {
                barModes[idx] = 1;
                continue;
            }
            // The value moves 4 per tick and the limit is checked before moving, so it can pass
            // max or min by up to 3. For example, with min 10 a value of 13 goes to 9, then
            // switches to mode 1.
            barValues[idx] += bm == 2 ? 4 : -4;
        }
    }

    private static final void drawBars() {
        if (extraA != -1) {
            int[] arr = {60, 0};
            setFrame((byte) 0, (byte) 0);
            int left;
            int center;
            // 61 and 112 scale to 60 and 110, so the sprite is centred at 61 + ((109 - 61) >> 1) =
            // 85.
            drawSprite(center = (left = scaleToScreen(61, (byte) 0) + 1)
                            + (scaleToScreen(112, (byte) 0) - 1
                            - (scaleToScreen(61, (byte) 0) + 1) >> 1),
                    scaleToScreen(9, (byte) 1), arr);
        }
        // Bars in mode 1 are not drawn. Bars 0 and 1 go through drawBar; the rest are drawn as
        // slot rows.
        for (byte idx = 0; idx < barModes.length; idx++) {
            int bm;
            if ((bm = barModes[idx]) == 1) {
                continue;
            }
            if (idx < 0 || idx > 1) {
                drawSlots(idx);
                continue;
            }
            drawBar(idx);
        }
    }

    private static final void drawBar(byte idx) {
        int x = scaleToScreen(barX[idx], (byte) 0),
                y = scaleToScreen(barValues[idx], (byte) 1),
                w = idx == 0 ? scaleToScreen(barWidths[idx], (byte) 0) : barWidths[idx],
                h = barHeights[idx];
        // barColors holds two entries per bar: the fill at idx*2 and the outline at idx*2+1.
        canvasGraphics.setColor(barColors[idx << 1]);
        canvasGraphics.fillRect(x, y, w, h);
        canvasGraphics.setColor(barColors[(idx << 1) + 1]);
        // drawRect covers w+1 by h+1 pixels, so starting one pixel up and left gives a one-pixel
        // frame just outside the fill.
        canvasGraphics.drawRect(x - 1, y - 1, w + 1, h + 1);
        int[] arr = {34, 0};
        if (idx == 0) {
            canvasGraphics.setColor(0xff0000);
            // difficulty is a percentage of the width; 40 on a 50-pixel bar fills 20 pixels.
            canvasGraphics.fillRect(x, y, difficulty * w / 100, h);
            setFrame((byte) 0, (byte) 0);
            arr[0] = getLinkedPart(50, 0);
            x += 5;
        } else {
            // timeString[1] prefixes one-digit counts and timeString[0] longer ones. The count is
            // followed by "00", so 7 becomes timeString[1] + "700".
            int layer = captureCount <= 9 ? 1 : 0;
            setTextStyle((byte) 1, (byte) 1);
            y += h - 7 >> 1;
            y -= 2;
            // Anchor 24 is TOP|RIGHT, so the number ends 5 pixels inside the right edge.
            drawNumber(x + w - 5, y,
                    new StringBuffer().append(timeString[layer])
                            .append(captureCount).append("00").toString(), 24);
            x += w;
            setFrame((byte) 0, (byte) 0);
        }
        drawSprite(x, y + (h >> 1) + getExtentH(arr[0], 0), arr);
    }

    private static final void drawSlots(byte idx) {
        // A gap of 3 scales to 2. A gap of 1 scales to 0, which scaleToScreen lifts to 1. The row
        // of count cells is centred on the 176-pixel width, and y rises from the bottom edge as
        // barValues grows.
        int w = barWidths[idx],
                h = barHeights[idx],
                gap = scaleToScreen(idx == 2 ? 3 : 1, (byte) 0),
                count = idx == 2 ? 4 : 13,
                x = 176 - (w + gap) * count >> 1,
                y = 208 - barValues[idx];
        if (idx == 2) {
            for (int i = 0; i < count; i++) {
                if (menuTable[i] == -1) {
                }
                setFrame((byte) 0, (byte) 0);
                drawIconSlot(x, y, menuTable[i], false);
                x += w + gap;
            }
            return;
        }
        canvasGraphics.setColor(0x475561);
        int textY = y + 1;
        textY -= 2;
        for (int slot = 0; slot < count; slot++) {
            canvasGraphics.fillRect(x, y, w, h);
            // Bit n of achievementMask marks cell n, for cells 0..12.
            if ((achievementMask & (1 << slot)) > 0) {
                String label = String.valueOf(animTypes[slot]);
                setFrame((byte) 1, (byte) 0);
                int labelW = getOffsetX(10 + animTypes[slot], 0);
                setTextStyle((byte) 1, (byte) 0);
                drawNumber(x + (8 - labelW >> 1), textY, label, 20);
            }
            x += w + gap;
        }
    }

    // Scales design coordinates (178 wide) to the 176x208 screen; never returns 0
    private static final int scaleToScreen(int value, byte axis) {
        int scaled;
        if (axis == 0) {
            // Integer division truncates: 61 becomes 10736 / 178 = 60.
            scaled = value * 176 / 178;
        } else {
            scaled = value * 208 / 208;
        }
        if (scaled != 0) {
            return scaled;
        }
        return 1;
    }

    public static void handleEvent(int cell, int code) {
        // Codes 78, 79 and 172 only record the cell and update the sprite. Code 126 records
        // keySpriteSlot and still goes on to spawn a sprite.
        if (code == 78 || code == 79) {
            actionTarget = code;
            actionCell = cell;
            updateSprite(actionCell, actionTarget, 0);
            return;
        }

        if (code == 172) {
            updateSprite(cell, code, 0);
            doorSpriteSlot = cell;
            return;
        }

        if ( code == 126 )
        {
            keySpriteSlot = cell;
        }

        byte kind;
        // Codes that classifyTile maps to -1 spawn nothing.
        if ((kind = classifyTile(code)) == -1) {
            return;
        }
        spawnSprite(kind, cell, -1, -1, getSpriteRelation(code, kind));
    }

    public static void prepareItem(int index) {
        short type = frameDurations[index];
        byte flags = itemFlags[index];
        int extra = 0;
        // Bit 0 adds 8192 and bit 1 adds 16384 to the value written into entries 2 and 5.
        if ((flags & 1) > 0) {
            extra = 8192;
        }
        if ((flags & 2) > 0) {
            extra |= 16384;
        }
        // spriteParams needs at least 9 entries. Entry 6 stays -1 unless a case fills entries
        // 6..8.
        spriteParams[0] = type;
        spriteParams[1] = animTimers[index];
        spriteParams[2] = extra;
        spriteParams[3] = 0;
        spriteParams[4] = 0;
        spriteParams[5] = extra;
        spriteParams[6] = -1;
        switch (type) {
            case 42:
            case 44:
                byte slot = findSpriteIndex(index);
                spriteParams[4] = getSlotFrame(actorSlots[slot]);
                return;
            case 50:
            case 53:
                if (animTimers[index] == 2) {
                    spriteParams[6] = 1;
                    spriteParams[7] = 0;
                    spriteParams[8] = extra;
                    return;
                }
                break;
            case 71:
                // typeFlags[5] gets bit 4096 only for the first type-71 item; iconShown stops it
                // being set again.
                if (!iconShown) {
                    typeFlags[5] |= 4096;
                    iconShown = true;
                }
                int idx = findAnimIndex(71, 0, 0) + 1;
                slots[currentActor].frameData[idx] = 8;
                slot = findSpriteIndex(index);
                int selection = getSlotFrame(actorSlots[slot]);
                // The selection is stored negated, so 3 is kept as -3.
                itemExtras[index] = (byte) -selection;
                idx = findAnimIndex(type, 0, 0) + 1;
                // Adds 1 for selection 0 and subtracts 1 otherwise. If both lookups return the
                // same index, the entry set to 8 above ends at 9 or 7.
                slots[currentActor].frameData[idx] += selection == 0 ? 1 : -1;
                return;
            case 105:
                slot = findSpriteIndex(index);
                int turns;
                // Frame 0 sets entry 3 to -1. Frames 1 and 2 put 0 in entry 4; higher frames put
                // 1.
                if ((turns = getSlotFrame(actorSlots[slot])) == 0) {
                    spriteParams[3] = -1;
                    return;
                }
                spriteParams[4] = turns <= 2 ? 0 : 1;
                return;
            case 109:
            case 112:
                spriteParams[6] = 1;
                spriteParams[7] = spriteParams[1];
                spriteParams[8] = extra;
            default:
                break;
        }
    }

    public static final void loadLevel() {
        loadText(2);
        loadScene((byte) 1);
        preloadFrame((byte) 1, (byte) 1);
        bannerImage = loadImage(hudMode);
        realizeSound(0);
        blocked[0] = true;
        checkedFlags[0] = true;
        initSprites();
        setFillColor(0x22, 0x22, 0x22);
        setScrollMode(8);
    }

    public static final void resumeIfReady(int ticks) {
        // A tick count of zero does nothing. Otherwise, on screen 6, setScreenMode(1) runs unless
        // activeSlot is 1.
        if (ticks == 0) {
            return;
        }
        if (hudMode == 6 && activeSlot != 1) {
            setScreenMode((byte) 1);
        }
    }

    private static final void setScreen(byte screen) {
        // The first switch tears down the current hudMode and the second sets up the new one.
        // hudMode is assigned only at the end, so both switches still see the old screen.
        switch (hudMode) {
            case 3:
            case 4:
                // Dropping the reference before the second switch lets the old image be collected
                // before loadImage runs for the next screen.
                bannerImage = null;
                System.gc();
                break;
            case 5:
                // Leaving 5 for 7 or 9 keeps the banner, and entering 5 from 7 or 9 skips
                // loadImage, so both text screens draw over the same image.
                if (screen != 7 && screen != 9) {
                    bannerImage = null;
                    System.gc();
                }
                break;
            case 6:
                resetMode();
                setKeysEnabled(false);
                break;
        }
        switch (screen) {
            case 3:
                bannerImage = loadImage(2);
                playSound(0);
                break;
            case 4:
                bannerImage = loadImage(3);
                menuIndex = 0;
                stopSound(0);
                break;
            case 5:
                if (hudMode != 7 && hudMode != 9) {
                    bannerImage = loadImage(4);
                }
                // The cursor starts on entry 0 when a save exists and on entry 1 when saveData[0]
                // is -1.
                gameMode = saveData[0] != -1 ? (byte) 0 : (byte) 1;
                needsRedraw = true;
                cameraOffsetX = 0;
                playSound(0);
                break;
            case 7:
            case 9:
                gameMode = 0;
                needsRedraw = true;
                break;
            case 8:
                gameMode = 1;
                break;
            default:
                break;
        }
        hudMode = screen;
    }

    public static final void updateScreen() {
        if (hudMode == 4) {
            advanceScene();
            return;
        }

        if (hudMode == 6) {
            updateLogic();
            return;
        }

        if (hudMode == 5) {
            checkSecretSequence();
            byte action;
            if ((action = handleKey((byte) 0)) == -1) {
                return;
            }

            // gameMode is the menu cursor here. Entries 0 and 1 both lead to screen 4, with entry
            // 1 going through screen 8 first when a save exists. Entry 5 clears running.
            switch (gameMode) {
                case 0:
                    dirty3 = (saveData[0] != -1);
                    setScreen((byte) 4);
                    break;

                case 1:
                    dirty3 = false;
                    setScreen(saveData[0] != -1 ? (byte) 8 : (byte) 4);
                    break;

                case 2:
                    soundEnabled = !soundEnabled;
                    if (soundEnabled) {
                        playSound(0);
                    } else {
                        stopSound(0);
                    }
                    break;

                case 3:
                    setScreen((byte) 7);
                    break;

                case 4:
                    setScreen((byte) 9);
                    break;

                case 5:
                    running = false;
                    break;
            }
            needsRedraw = true;
            return;
        }
        if (hudMode != 7 && hudMode != 9) {
            if (hudMode == 0 || hudMode == 1) {
                // On screens 0 and 1, menuIndex counts ticks. Starting from 0, the screen advances
                // on the 77th call. After an advance it restarts at 1, so the next screen advances
                // on its 76th call. Any gameState other than 15 skips the wait.
                if (menuIndex > 75 || gameState != 15) {
                    // These steps bypass setScreen, so no teardown runs, and screen 2 keeps the
                    // banner loaded for screen 1.
                    hudMode += 1;
                    if (hudMode != (byte) 2) {
                        bannerImage = loadImage(hudMode);
                    }
                    menuIndex = 0;
                    needsRedraw = true;
                }
                menuIndex += 1;
                return;
            }
            if (hudMode == 2) {
                byte action;
                if ((action = handleKey((byte) 2)) == -1) {
                    return;
                }
                needsRedraw = true;
                boolean flag;
                if (action == 0) {
                    flag = true;
                    soundEnabled = flag;
                } else if (action != 1) {
                    if (action == 2) {
                        if (gameMode == 0) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        soundEnabled = flag;
                    }
                } else {
                    flag = false;
                    soundEnabled = flag;
                }
                // The pre-increment makes setScreen see hudMode 3 in its teardown switch, so the
                // banner from screen 1 is dropped on the way into screen 3. An action other than
                // 0, 1 or 2 leaves soundEnabled unchanged but still advances.
                setScreen(++hudMode);
                return;
            }
            if (hudMode == (byte) 8) {
                int choice = 0;
                if (gameState == 2) {
                    // gameState 2 and 3 move the two-entry cursor with wrap-around. 12 picks
                    // screen 4, 13 picks screen 5, and 4 picks according to the cursor.
                    gameMode--;
                    if (gameMode < 0) {
                        gameMode = 1;
                    }
                } else if (gameState == 3) {
                    gameMode++;
                    if (gameMode > 1) {
                        gameMode = 0;
                    }
                } else {
                    int pick;
                    if (gameState == 12) {
                        pick = 1;
                        choice = pick;
                    } else if (gameState != 13) {
                        if (gameState == 4) {
                            if (gameMode == 0) {
                                pick = 1;
                            } else {
                                pick = 2;
                            }
                            choice = pick;
                        }
                    } else {
                        pick = 2;
                        choice = pick;
                    }
                }
                if (choice > 0) {
                    setScreen(choice == 1 ? (byte) 4 : (byte) 5);
                }
                needsRedraw = true;
                return;
            } else if (hudMode == 3
                    && gameState != 15) {
                setScreen((byte) 5);
            }
            return;
        }
        // On screens 7 and 9, gameMode is the scroll position and menuIndex is the flag
        // paintScreen sets when text continues below. Scrolling therefore stops at the last page
        // and never goes under 0.
        if (gameState == 1 && menuIndex == 1) {
            gameMode++;
            needsRedraw = true;
            return;
        } else if (gameState != 0 || gameMode <= 0) {
            if (gameState == 4 || gameState == 12 || gameState == 13) {
                setScreen((byte) 5);
                return;
            }
        } else {
            gameMode--;
            needsRedraw = true;
            return;
        }
    }

    public static final void paintScreen(Graphics g) {

        canvasGraphics = g;

        // Screens 4 and 6 repaint on every call. The other screens draw only while needsRedraw is
        // set, and those that clear it draw once per change.
        if (hudMode == 4) {
            drawLoadingBar();
            return;
        }

        if (hudMode == 6) {
            drawEndScreen();
            return;
        }

        if (!needsRedraw) {
            return;
        }

        canvasGraphics.setColor(hudMode <= 1 ? 0xffffff : 0);
        canvasGraphics.fillRect(0, 0, 176, 208);

        if (bannerImage != null) {
            // Anchor 20 is TOP|LEFT, and the offsets centre the image on the 176x208 screen.
            canvasGraphics.drawImage(bannerImage,
                    176 - bannerImage.getWidth() >> 1,
                    208 - bannerImage.getHeight() >> 1, 20);
        }

        if (hudMode == 5) {
            drawMenuPanel((byte) 0);
            return;
        }

        if (hudMode == 2) {
            drawMenuPanel((byte) 2);
            return;
        }

        if (hudMode == 7 || hudMode == 9) {

            drawRoundPanel(12, 12, 152, 184, true);

            int rangeMin = 591, rangeMax = 1108;
            if (hudMode == 9) {
                rangeMin = 448;
                rangeMax = 589;
            }

            setTextStyle((byte) 1, (byte) 0);

            // Records whether the text overflows; updateScreen reads this to allow scrolling
            // further.
            menuIndex = (byte) (
                    fitsWidth(24, 31, 128, 146, rangeMin, rangeMax, gameMode)
                            ? 0 : 1
            );

            if (gameMode > 0) {
                drawScrollArrow(82, 17, 0);
            }
            if (menuIndex == 1) {
                drawScrollArrow(82, 186, 1);
            }

            needsRedraw = false;
            return;
        }

        if (hudMode == (byte) 8) {
            int choice = 0;
            drawTextAt(176 - measureLine(45) >> 1, 86, 45);
            drawTextAt(176 - measureLine(64) >> 1, 110, 64);
            drawPairIcons(0, 176, 184, gameMode);
            needsRedraw = false;
        }
    }
}
