import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class AppScreen extends FullCanvas implements Runnable {

    public static final String[] resourceDirs = {
        "pack", "font"
    };

    public static final byte[] bytePair = new byte[]{0, 1};

    public static final String[] imageNames = new String[]{
        "logop2m", "logocom", "portada", "loading",
        "menu", "mano", "final", "metro"};

    private static long frameStartTime = 0L;

    private static long startTime = 0L;

    private static long elapsedTime = 0L;

    // tecla pulsada (15 = ninguna)
    public static byte gameState=15;

    private static boolean[] cellFlags;

    private static Graphics offscreenGraphics;

    private static byte pendingKey=-1;

    private static byte counter3=0;

    private static final String[] labels;

    private static final String[] labels2;

    public static boolean soundEnabled;

    private static byte[] dataBuf;

    public static boolean[] blocked;

    public static RecordStore recordStore;

    public static byte[] saveData;

    private static byte selectedIndex;

    private static Font font;

    private static int counter2;

    public static final String[] debugLabels;

    public static final String[] hintTexts;

    public static final String[] cellNames;

    private static long lastUpdateTime;

    private static long deadline;

    private static int cameraY;

    private static boolean autoCenter;

    private static int pageIndex;

    public static final int[] dirDeltaX;

    public static final int[] dirDeltaY;

    public static int mapDepth;

    public static byte[] animFrames;

    public static byte[] animTimers;

    public static byte[] imageData;

    public static short[] unitX;

    public static short[] unitY;

    public static short[] objectZ;

    public static byte[] itemFlags;

    public static byte[] itemExtras;

    private static int bufW;

    private static int bufH;

    private static int offX;

    private static int clipTop;

    private static int bonusCount;

    private static int coins;

    private static int ammo;

    private static int clipY;

    private static int clipW2;

    private static int clipH;

    private static int clipRight;

    private static Image backBuffer;

    public static int cursorX;

    public static int cursorY;

    public static int cursorZ;

    public static int newTileX;

    public static int newTileY;

    public static int newTileZ;

    private static byte gameMode;

    public static int[] spriteParams;

    public static byte activeSlot;

    public static int inputCode;

    public static boolean[] disabledFlags;

    // posición dentro de la secuencia de teclas secreta
    private static byte gameFlag;

    // secuencias de teclas secretas
    public static final byte[] hudOffsets;

    public static final byte[] hudSteps;

    public static final int[] itemIds;

    public static final int[] itemX;

    public static final int[] hitRadii;

    private static int levelIndex;

    public static int countdown;

    // un bit por cada desbloqueo conseguido
    public static byte currentLevel;

    public static boolean levelLoaded;

    public static int frameSkip;

    private static int[] cursorIndex;

    private static int[] actorSlots;

    private static byte[] actorStates;

    private static byte[] explosionData;

    public static int animFrame;

    private static byte captureCount;

    private static byte[] menuTable;

    private static byte cursorRow;

    private static short achievementMask;

    private static boolean confirmed;

    private static int actionCell;

    private static int doorSpriteSlot;

    private static int animStep;

    private static int animDelay;

    private static int ammoY;

    public static int[] barModes;

    private static Graphics canvasGraphics;

    private static byte hudMode;

    private static Image bannerImage;

    private static byte menuIndex;

    private static boolean needsRedraw;

    /**
     * Starts a move only when ammoY is not already 1 and the actor's slot type is at least 2. The
     * tile one step ahead, one layer below, must be 96 for direction 2 or 97 for direction 3.
     * cursorX and cursorY are left on that tile even when false is returned.
     */
    private static final boolean tryStartMove() {
        if (ammoY == 1) {
            return false;
        }
        int dir;
        if ((dir = getSlotType(actorSlots[0])) < 2) {
            return false;
        }
        snapToTile(cursorIndex[0]);
        cursorX += dirDeltaX[dir];
        cursorY += dirDeltaY[dir];

        int cell = cellValue(cursorX, cursorY, cursorZ - 1);

        if (cell != 96 && cell != 97) {
            return false;
        }
        if (cell == 96 && dir != 2) {
            return false;
        }
        if (cell == 97 && dir != 3) {
            return false;
        }

        // Setting ammoY to 1 makes further calls return false until ammoY changes.
        animStep= 0;
        animDelay= 2;
        ammoY =1;
        return true;
    }

    /**
     * Only 172 is treated specially: it is true when the actor is within 2 tiles of doorSpriteSlot
     * on both axes, and false while that slot is -1. Any other code scans the layer below the
     * actor for 127 or 128.
     */
    private static final boolean isNearCode(int code) {
        boolean found = false;
        int index=cursorIndex[0];
        if (code == 172) {
            if (doorSpriteSlot != -1) {
                snapToTile(doorSpriteSlot);
                // The door tile is copied out because the next snapToTile replaces cursorX and
                // cursorY with the actor's tile.
                int savedX = cursorX,
                    savedY = cursorY;
                snapToTile(index);
                found = Math.abs(cursorX - savedX) <= 2 &&
                        Math.abs(cursorY - savedY) <= 2;
            }
            return found;
        } else {
            snapToTile(index);
            int cell;
            // dx and dy run from -2 to 1, so the window is 4 by 4 and extends one cell less to the
            // right and below.
            for (int dx = -2; dx < 2; ++dx) {
                for (int dy = -2; dy < 2; ++dy) {
                    if ((cell = cellValue(cursorX + dx, cursorY + dy, cursorZ - 1)) == 127 ||
                            cell == 128) {
                        found = true;
                        return found;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns 4 only once animStep reaches 5 and the actor stands on 96 with direction 0 or on 97
     * with direction 1; otherwise -1. Unlike tryStartMove, this reads the actor's own layer.
     */
    private static final byte checkDropTarget() {
        if (animStep < 5) {
            return -1;
        }
        int i=cursorIndex[0],
            col,
            cell;
        col = actorSlots[0];
        col=getSlotType(col);
        snapToTile(i);
        cell = cellValue(cursorX, cursorY, cursorZ);
        if (cell != 96 && cell != 97) {
            return -1;
        }
        if (cell == 96 && col != 0) {
            return -1;
        }
        if (cell == 97 && col != 1) {
            return -1;
        }

        return 4;
    }

    // busca en la casilla actual y en sus dos vecinas una que coincida con la dirección
    private static final byte findMatchingSide() {

        int index=cursorIndex[0],
            col=actorSlots[0];
        byte t;

        col=getSlotType(col);

        snapToTile(index);

        int offsetX[]={0,0,0};
        int offsetY[]={0,0,0};
        int TILE_TYPES[]={0,0,0};
        for(int i=0; i<offsetX.length;i++){
            offsetX[i]=cursorX;
            offsetY[i]=cursorY;
        }

        // Even directions widen the three cells along x, odd ones along y.
        if((col&1)==0){
            offsetX[1]--;
            offsetX[2]++;
        }else{
            offsetY[1]--;
            offsetY[2]++;
        }

        for(int i=0; i<offsetX.length;i++){
            TILE_TYPES[i]=cellValue(offsetX[i], offsetY[i], cursorZ);
            // A cell counts only if diffInRange against 72 equals the actor's direction, so -1
            // means none of the three cells fits.
            if((t=diffInRange(TILE_TYPES[i], 72))!=-1){
                if(col==t) return t;
            }
        }
        return -1;
    }

    /**
     * True when the tile one layer below the actor is exactly actionCell; false while actionCell
     * is -1.
     */
    private static final boolean isAtTarget() {
        if (actionCell == -1) {
            return false;
        }
        int index=cursorIndex[0];
        worldToTile(unitX[index], unitY[index], objectZ[index] - 1);
        int savedX = cursorX,
            savedY = cursorY,
            savedZ = cursorZ;
        snapToTile(actionCell);
        if (savedX == cursorX && savedY == cursorY && savedZ == cursorZ) {
            return true;
        }
        return false;
    }

    // devuelve true si la casilla dada ya está usada
    private static boolean isSlotFilled(int slot) {
        // -1 is also the empty marker in menuTable, so it must not count as filled.
        if (slot == -1) {
            return false;
        }
        // bit de slot encendido en cursorRow
        if ((cursorRow & (1 << slot)) > 0) {
            return true;
        }
        // o está en menuTable
        for (int k = 0; k < menuTable.length; ++k) {
            if (menuTable[k] == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Positions are packed 16 to a row: directions 0 and 2 move one row (±16), 1 and 3 one cell
     * (±1). Example: 35 with direction 2 gives 51. Any other direction returns pos unchanged, and
     * nothing stops a step from crossing a row edge.
     */
    private static final int offsetByDirection(int pos, int dir) {
        switch (dir) {
            case 0:
                pos -= 16;
                break;
            case 1:
                pos -= 1;
                break;
            case 2:
                pos += 16;
                break;
            case 3:
                pos += 1;
                break;
        }
        return pos;
    }

    // lee un número escrito con casillas de dígitos apiladas en z
    private static final int readNumberAt(int x, int y, int z) {
        int cell,
            last;
        if ((cell = cellValue(x, y, z)) >= 15 && cell <= 22) {
            return cell - 15;
        }
        StringBuffer buf = new StringBuffer(3);
        for (int kz = z + 2; kz >= z; --kz) {
            if ((last = cellValue(x, y, kz)) >= 0 && last <= 9) {
                buf.append((last >= 0 && last <= 9) ? last : 0);
            }
        }
        if (buf.length() > 0) {
            return Integer.parseInt(buf.toString());
        }
        return 0;
    }


    // carga por etapas, una por llamada
    private static void advanceScene() {
        // menuIndex is the stage counter for loading: 0, 15, 30, 80, 90, 100. Each call runs one
        // stage and moves to the next, and any other value does nothing. Stage 100 does not
        // advance; it switches to screen 6 and mode 0. Modes 10 and 11 reuse menuIndex as a frame
        // counter.
        if (menuIndex == 0) {
            spriteParams = new int[9];
            realizeSound(1);
            realizeSound(2);
            realizeSound(3);
            realizeSound(7);
            realizeSound(13);
            realizeSound(6);
            menuIndex += 15;
        } else {
            if (menuIndex == 15) {
                realizeSound(5);
                realizeSound(4);
                realizeSound(8);
                realizeSound(9);
                realizeSound(10);
                realizeSound(12);
                realizeSound(11);

                blocked[11] = true;
                menuIndex += 15;
            } else {
                if (menuIndex == 30) {
                    loadScene((byte) 0);
                    menuIndex += 50;
                } else {
                    if (menuIndex == 80) {
                        initSlots(50);
                        setTranslation(0, 0);
                        setBufferSize(176, 208);
                        resetView();
                        menuIndex += 10;
                    } else {
                        if (menuIndex == 90) {
                            initArrays();
                            initGame();
                            menuIndex += 10;
                        } else {
                            if (menuIndex == 100) {
                                setScreen((byte) 6);
                                setScreenMode((byte) 0);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * With -1 no mode matches, so the next setScreenMode skips the exit step.
     */
    private static void resetMode() {
        activeSlot = -1;
    }



    /**
     * Runs the exit step of the current mode before the entry step of the new one, and only then
     * records the new mode in activeSlot.
     */
    private static final void setScreenMode(byte mode) {

        // cierre del modo anterior
        switch (activeSlot) {

            case 0:
            case 3:
                setKeysEnabled(false);
                setBarMode(4, (byte) 3);
                break;
            case 4:
                setBarMode(2, (byte) 0);
                break;
            case 6:
                countdown = -1;
                break;
        }


        switch (mode) {
            case 0:
                setKeysEnabled(true);
                break;
            case 1:
                setBarMode(4, (byte) 2);
                setKeysEnabled(false);
                gameMode = 0;
                needsRedraw = true;
                break;
            // Mode 4 falls through into 5 and 6, so it also resets gameMode.
            case 4:
                setBarMode(2, (byte) 0);
                needsRedraw = true;
            case 5:
            case 6:
                gameMode = 0;
                needsRedraw = true;
                break;
            case 7:
                saveData[0] = 1;
                break;
            case 8:
                bannerImage = loadImage(6);
                break;
            // Mode 10 falls through into 11, so both reset menuIndex. frameSkip is the banner's
            // centre x and starts at minus 1.5 widths: a 40-pixel banner starts at -60, fully left
            // of the screen.
            case 10:
                bannerImage = loadImage(7);
                int w = bannerImage.getWidth();
                frameSkip = -(w + (w >> 1));
            case 11:
                menuIndex = 0;
                break;
            case 12:
                gameMode = 0;
                levelIndex = 0;
                setKeysEnabled(false);
                needsRedraw = true;
                break;
        }

        activeSlot = mode;


    }



    private static final void updateLogic() {
        // With disabledFlags[5] on, key 10 opens mode 12, or from mode 12 returns to play: mode 3
        // when actorStates[0] is 11 or 12, otherwise mode 0.
        if(disabledFlags[5]&&gameState==10){
            int mode=12;
            if(activeSlot==12)
                mode=actorStates[0]==11|| actorStates[0]==12?3:0;
            setScreenMode((byte) mode);
        }
        if (activeSlot == 0 || activeSlot == 3) { // jugando

            if(gameState==12||gameState==13){
                setScreenMode((byte) 1);
            }else{
                updateSprites();
                stepPath(getSlotType(actorSlots[0]));
                updateBars();
                updateAllSlots();
                if (currentLevel < 127 || animFrame % 15 == 0) {
                    ++animFrame;
                    // los desbloqueos 2 y 4 no se comprueban aquí
                    for (byte i = 0; i < 9; ++i) {
                        if (i!=4&&i!=2)
                            tryUnlock(i);
                    }
                }
                // Leaving tile 172 clears levelLoaded, so the number there is read once per visit.
                int result = findTargetCode();
                if (result != 172) {
                    levelLoaded = false;
                    return;
                }
                if (!levelLoaded) {
                    snapToTile(cursorIndex[0]);
                    int i = readNumberAt(cursorX, cursorY, cursorZ) - 1;
                    if (i < 8) {
                        startSpriteAnim((byte) 0, i);
                    } else if (!confirmed) {
                        // 8191 means all of the low 13 bits of achievementMask are set.
                        if(achievementMask != 8191&&!disabledFlags[4])
                            startSpriteAnim((byte) 0, 8);
                        else
                            setState((byte)16);
                    }
                    levelLoaded = true;
                }
                return;
            }

        }
        else {
            // Mode 1 feeds every key to the secret sequence first. handleKey returns -1 while
            // nothing is chosen. Keys 0 and 2 act on gameMode: 2 saves and goes to screen 5, 1
            // toggles sound, 0 resumes. Any other key resumes.
            if (activeSlot == 1) {
                checkSecretSequence();
                updateBars();
                byte key = handleKey((byte) 1);
                if (key == -1) {
                    return;
                }
                boolean enableFlag = false;
                if (key == 0 || key == 2) {
                    if (gameMode == 2) {
                        writeSaveData((byte) 0);
                        setScreen((byte) 5);
                    } else {
                        if (gameMode != 0) {
                            if (gameMode == 1) {
                                soundEnabled = !soundEnabled;
                                needsRedraw = true;
                            }
                        } else {
                            enableFlag = true;
                        }
                    }
                } else {
                    enableFlag = true;
                }
                if (enableFlag) {
                    setScreenMode((actorStates[0] == 11 || actorStates[0] == 12) ? (byte) 3 : 0);
                }
                return;
            } else {
                if (activeSlot == 4 || activeSlot == 5) {
                    updateSelectionGrid();
                    return;
                } else {
                    if (activeSlot == 6) {
                        updateMenuCursor();
                        return;
                    } else {
                        // Modes 7 and 8 wait for any key, since 15 means none.
                        if ((activeSlot == 7 || activeSlot == 8) && gameState != 15) {
                            setScreen((byte) 5);
                            return;
                        } else {
                            if (activeSlot == 9) {
                                if (gameState == 4 || gameState == 12) {
                                    saveData[0] = 1;
                                    setScreen((byte) 4);
                                    return;
                                } else {
                                    updateMenuCursor();
                                    return;
                                }
                            } else {
                                if (activeSlot == 10) {
                                    // The banner centre moves 12 pixels per frame while it is at
                                    // or left of minus half its width, then 6, until it reaches
                                    // 88, the middle of the 176-pixel screen.
                                    if (frameSkip < 88) {
                                        frameSkip += frameSkip > -(bannerImage.getWidth() >> 1) ? 6 : 12;
                                        return;
                                    } else {
                                        setScreenMode((byte) 11);
                                    }
                                } else {
                                    if (activeSlot == 11) {
                                        // Mode 11 holds for 16 frames (menuIndex 0 to 16), then
                                        // moves on: 6 pixels per frame until the centre passes one
                                        // banner width, then 12, until it passes 88 plus two
                                        // widths.
                                        if (menuIndex <= 15) {
                                            menuIndex++;
                                            return;
                                        } else {
                                            if (frameSkip < (bannerImage.getWidth() << 1) + 88) {
                                                frameSkip += frameSkip > bannerImage.getWidth() ? 12 : 6;
                                                return;
                                            } else {
                                                // 56 and 105 swap, as do 93 and 212; any other value
                                                // becomes 93.
                                                int newState = inputCode == 56 ? 105 : inputCode == 105 ? 56 : inputCode == 93 ? 212 : 93;
                                                enterRoom(newState, -2, false);
                                            }
                                        }
                                    } else {
                                        if (activeSlot != 12) {
                                            return;
                                        }
                                        // Row 5 cycles levelIndex with keys 2 and 3, wrapping over
                                        // itemIds.
                                        if (gameMode == 5) {
                                            if (gameState == 2) {
                                                levelIndex--;
                                                if (levelIndex < 0) {
                                                    levelIndex = itemIds.length - 1;
                                                }
                                                needsRedraw = true;
                                            } else {
                                                if (gameState == 3) {
                                                    levelIndex++;
                                                    if (levelIndex >= itemIds.length) {
                                                        levelIndex = 0;
                                                    }
                                                    needsRedraw = true;
                                                }
                                            }
                                        }
                                        byte key = handleKey((byte) 3);
                                        if (key == -1) {
                                            return;
                                        }
                                        // Confirming a row below 5 toggles disabledFlags for that
                                        // row and stays in the mode. Row 5 jumps using hitRadii
                                        // and itemX at levelIndex, then returns to mode 0, as row
                                        // 6 and any other key do.
                                        if (key == 0 || key == 2) {
                                            needsRedraw = true;
                                            if (gameMode != 6) {
                                                if (gameMode != 5) {
                                                    disabledFlags[gameMode] = !disabledFlags[gameMode];
                                                    return;
                                                }
                                                enterRoom(hitRadii[levelIndex],
                                                          itemX[levelIndex],
                                                          false);
                                            }
                                        }
                                    }
                                    setScreenMode((byte) 0);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    private static final void drawMenuScreen() {
        if (activeSlot == 0 || activeSlot == 3) { // jugando
            renderFrame(canvasGraphics);
            tickTimers();
            drawBars();
            return;
        } else {
            if (activeSlot == 1) {
                for (int k = 0; k < barModes.length; ++k) {
                    if (barModes[k] >= 2) {
                        needsRedraw = true;
                        break;
                    }
                }
                if (needsRedraw) {
                    renderFrame(canvasGraphics);
                }
                drawMenuPanel((byte) 1);
                drawBars();

                return;
            } else {
                if (activeSlot != 5 && activeSlot != 4) {
                    if (activeSlot != 6 && activeSlot != 9) {
                        if (activeSlot == 7) {
                            int w = measureLine(311) + 24;
                            // Shift binds looser than minus, so this is (176 - w) >> 1, which
                            // centres w on the screen.
                            int x = 176 - w >> 1,
                                h = 36;
                            drawRoundPanel(x, 86, w, h, true);
                            setTextStyle((byte) 1, (byte) 0);
                            drawTextAt(176 - measureLine(311) >> 1, 98, 311);
                            return;
                        } else{
                            if (activeSlot == 8) {
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 0, 176, 208);
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                                canvasGraphics.drawImage(bannerImage, 176 - bannerImage.getWidth() >> 1, 208 - bannerImage.getHeight() >> 1, 20); // centrado
                                return;
                            } else if (activeSlot != 10 && activeSlot != 11) {
                                    if (activeSlot == 12) {
                                        drawMenuPanel((byte) 3);
                                    }
                                    return;
                                } else {

                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRect(0, 0, 176, 208);
                                int y = 181 - bannerImage.getHeight() >> 1;
                                int textId = 400;
                                setTextStyle((byte) 1, (byte) 0);
                                drawTextAt(176 - measureLine(textId) >> 1, y, textId);
                                y += 15;
                                // textos de las teclas, según inputCode
                                int keysToDraw[] = {420,428,425,433};
                                int len[]={0,0,0,0};

                                // inputCode 105 swaps the second and fourth texts; 93 and 212 use
                                // another pair, likewise swapped.
                                if(inputCode==105) {keysToDraw[1]=433; keysToDraw[3]=428;}
                                else if(inputCode==93) {keysToDraw[1]=438; keysToDraw[3]=443;}
                                else if(inputCode==212) {keysToDraw[1]=443; keysToDraw[3]=438;}

                                int w=0;
                                for(int i=0;i<len.length;i++) {
                                    len[i]=measureLine(keysToDraw[i]);
                                    w+=len[i];
                                }
                                // 15 covers the three 5-pixel gaps between the four texts.
                                w+=15;
                                int startDraw = 176-w>>1;
                                for(int i=0;i<len.length;i++) {
                                    drawTextAt(startDraw,y,keysToDraw[i]);
                                    startDraw+=len[i]+5;
                                }

                                int spriteWidth = bannerImage.getWidth();
                                final int locX = frameSkip;
                                int locXMinusHalfW = locX - (spriteWidth >> 1);
                                canvasGraphics.drawImage(bannerImage, locXMinusHalfW, 208 - bannerImage.getHeight(), 20);
                                // segunda copia del banner mientras no esté centrado
                                boolean isTail = locX < 88;
                                // Left of 88 the second copy follows the first, right of 88 it
                                // precedes it by one width, and at exactly 88 only one is drawn.
                                int secondXMinusHalfW = isTail ? locX + (spriteWidth >> 1) : (locX > 88 ? locXMinusHalfW - spriteWidth : -1);
                                if (secondXMinusHalfW != -1) {

                                    canvasGraphics.drawImage(bannerImage, secondXMinusHalfW, 208 - bannerImage.getHeight(), 20);
                                }
                                return;
                            }
                        }
                    }

                    drawOptionsPanel();
                } else {

                    if (needsRedraw) {
                        renderFrame(canvasGraphics);
                    }
                    paintPanel();
                    drawBars();
                }
                return;
            }
        }
    }

    /**
     * Each slot is one bit of currentLevel. An unlock sets the bit, shows the slot through
     * countdown in mode 6 and saves, so it never runs twice for a slot. Slots 0, 2 and 4 unlock on
     * first check; slot 8 has no case and never does.
     */
    private static final void tryUnlock(byte slot) {
        if ((currentLevel & (1 << slot)) > 0) {
            return;
        }

        boolean shouldUnlock = false;
        switch (slot) {
            case 0:
                shouldUnlock = true;
                break;
            case 1:
                shouldUnlock = animFrame > 2 && isNearCode(127);
                break;
            case 2:
                shouldUnlock = true;
                break;
            case 3:
                shouldUnlock = isAtTarget();
                break;
            case 4:
                shouldUnlock = true;
                break;
            case 5:
                shouldUnlock = inputCode == 64 && animFrame > 2;
                break;
            case 7:
                shouldUnlock = isNearCode(172) && animFrame > 2;
                break;
            case 6:
                shouldUnlock = inputCode == 50 && animFrame > 2;
                break;
        }

        if (shouldUnlock) {
            currentLevel |= (1 << slot);
            countdown = slot;
            writeSaveData((byte) 0);
            setScreenMode((byte) 6);
        }
    }

    // avanza en la secuencia de teclas secreta y alterna las opciones ocultas al completarla
    private static final void checkSecretSequence() {
        byte input;
        if ((input = gameState) == 15) {
            return;
        }

        // hudMode 5 uses hudSteps, and finishing that sequence also flips disabledFlags[0].
        byte[] table = hudMode != 5 ? hudOffsets : hudSteps;
        // gameFlag counts matched keys. A wrong key, or a completed sequence, restarts from 0, and
        // the wrong key is not tried as the first of a new attempt.
        if (table[gameFlag] == input) {
            if (++gameFlag != table.length) {
                return;
            }
            if(hudMode==5)disabledFlags[0] = !disabledFlags[0];
            disabledFlags[5] = !disabledFlags[5];
        }
        gameFlag = 0;
    }




    /**
     * Mode 4 is 8 items in two rows of 4 plus a final entry at 8; mode 5 is 4 items plus entry 4.
     * Keys 0 and 1 move a row or to and from the final entry; keys 2 and 3 step with wrap over 0
     * to maxIndex.
     */
    private static final void updateSelectionGrid() {
        int maxIndex = activeSlot == 4 ? 8 : 4;
        boolean isSelected = false;

        switch (gameState) {
            case 0:
                if (activeSlot == 5) {
                    if (gameMode == maxIndex) {
                        --gameMode;
                    } else {
                        gameMode = (byte) maxIndex;
                    }
                } else if (gameMode == 8) {
                    --gameMode;
                } else if (gameMode < 4) {
                    gameMode = 8;
                } else {
                    gameMode -= 4;
                }
                needsRedraw = true;
                break;
            case 1:
                if (activeSlot == 5) {
                    if (gameMode == maxIndex) {
                        gameMode = 0;
                    } else {
                        gameMode = (byte) maxIndex;
                    }
                } else if (gameMode == 8) {
                    gameMode = 0;
                } else if (gameMode < 4) {
                    gameMode += 4;
                } else {
                    gameMode = 8;
                }
                needsRedraw = true;
                break;
            case 2:
                gameMode--;
                if (gameMode < 0) {
                    gameMode = (byte) maxIndex;
                }
                needsRedraw = true;
                break;
            case 3:
                gameMode++;
                if (gameMode > maxIndex) {
                    gameMode = 0;
                }
                needsRedraw = true;
                break;
            case 4:
            case 12:

                if (activeSlot == 4) {
                    if (gameMode == maxIndex) {
                        isSelected = true;
                        break;
                    }
                    if (isSlotFilled(gameMode)) {
                        break;
                    }
                    // With no captures left and disabledFlags[1] off, the pick is refused and the
                    // grid closes the way the final entry does.
                    if (captureCount > 0 || disabledFlags[1]) {
                        int newIndex = -1;
                        // Takes the first empty entry among the first 4 of menuTable; if all are
                        // used, entry 3 is overwritten.
                        for (int i = 0; i < maxIndex >> 1; ++i) {
                            if (menuTable[i] == -1) {
                                newIndex = i;
                                break;
                            }
                        }
                        if (newIndex == -1) {
                            newIndex = (maxIndex >> 1) - 1;
                        }
                        menuTable[newIndex] = gameMode;
                        // disabledFlags[1] makes picks free.
                        if (!disabledFlags[1]) {
                            --captureCount;
                        }
                        playSound(13);
                        stepPath(gameMode);
                        writeSaveData((byte) 1);
                    } else {
                        isSelected = true;
                        startSpriteAnim((byte) 0, 9);
                    }
                } else {
                    // The final entry, or an empty entry, just closes the grid unless
                    // disabledFlags[3] is on.
                    if (gameMode == maxIndex || (menuTable[gameMode] == -1 && !disabledFlags[3])) {
                        setScreenMode((byte) 0);
                        break;
                    }
                    snapToTile(cursorIndex[0]);
                    // The number one layer below the actor must match the stored item. A mismatch,
                    // with flag 3 off, discards the item; a match or flag 3 marks it as placed.
                    int itemCode = readNumberAt(cursorX, cursorY, cursorZ - 1) - 1;
                    if (itemCode != menuTable[gameMode] && !disabledFlags[3]) {
                        menuTable[gameMode] = -1;
                        playSound(9);
                        enterRoom(50, -1, false);
                    } else {
                        cursorRow |= (byte) (1 << itemCode);
                        menuTable[gameMode] = -1;
                        drawArea(cursorX, cursorY, cursorZ, itemCode);
                        writeSaveData((byte) 1);
                    }

                    explosionData[0] = 0;
                    setScreenMode((byte) 0);
                }
                needsRedraw = true;
                break;
            case 13:
                isSelected = true;
                break;
        }

        // Leaving without a choice moves the actor one tile in +x and reverses its type: 0 and 2
        // swap, as do 1 and 3.
        if (isSelected) {
            int idx = cursorIndex[0],
                slotVal = getSlotType(actorSlots[0]);
            worldToTile(unitX[idx], unitY[idx], objectZ[idx]);
            tileToWorld(cursorX + 1, cursorY, cursorZ);
            unitX[idx] = (short) newTileX;
            unitY[idx] = (short) newTileY;
            objectZ[idx] = (short) newTileZ;
            // dirección opuesta
            slotVal = slotVal + (slotVal <= 1 ? 2 : -2);
            setSlotType(actorSlots[0], slotVal);
            setScreenMode((byte) 0);
        }
    }

    /**
     * Draws only when needsRedraw is set, and clears it at the end. Height is 104, plus 36 in mode
     * 4; y = (161 - height) >> 1, so 10 in mode 4 and 28 in mode 5.
     */
    private static final void paintPanel() {
        if (!needsRedraw) {
            return;
        }
        int i = (activeSlot == 4 ? 8 : 4),
            k = 104;
        if (activeSlot == 4) {
            k += 4 * 9;
        }
        int y = 161 - k >> 1,
            x = 7,
            h = k,
            w = 161;
        drawRoundPanel(x, y, w, h, true);
        setTextStyle((byte) 1, (byte) 0);
        drawTextAt(19, y += 12, activeSlot == 5 ? 145 : 149);
        x = 19;
        y = 24 + y;
        setFrame((byte) 0, (byte) 0);
        // Items sit 35 pixels apart. After the fourth, mode 5 stops and mode 4 starts a second row
        // 36 pixels lower.
        for (int j = 0; j < 8; ++j) {
            int itemId = j;
            if (activeSlot == 5) {
                // Mode 5 shows the stored ids; mode 4 shows each slot, or -1 when it is already
                // used.
                itemId = menuTable[j];
            } else {
                if (isSlotFilled(j)) {
                    itemId = -1;
                }
            }
            drawIconSlot(x, y, itemId, j == gameMode);
            if (j == gameMode) {
                drawCursorIcon(x - 1 - 7, y - 4 - 2, 1);
            }
            x += 35;
            if (j == 3) {
                if (activeSlot == 5) {
                    break;
                }
                x = 19;
                y += 35 + 1;
            }
        }

        final int secondAreaX = 19,
                  secondAreaY = y + 32 + 12;
        if (activeSlot == 4) {
            drawTextAt(secondAreaX, secondAreaY, 160);
            drawNumber(secondAreaX + (measureLine(160) + 5), secondAreaY, String.valueOf(captureCount * 100), 20);
        }
        // Right-aligned to x 156 (19 + 137); i is the index of this final entry.
        drawTextAt(secondAreaX + (137 - measureLine(33)), secondAreaY, 33);
        if (gameMode == i) {
            drawCursorIcon(secondAreaX + (137 - measureLine(33)) - 16 - 4, secondAreaY, 0);
        }
        needsRedraw = false;
    }



}
