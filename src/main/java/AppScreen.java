import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen and engine.
 */
public class AppScreen
		extends FullCanvas
		implements Runnable {

	/** number of game keys; also the "no key" value*/
	private static final byte maxKeysNum = 15;
	/** minimum frame time in milliseconds*/
	private static final long FRAME_SPEED = 66;

	/** Directories to read the resources from.*/
	public static final String[] resourceDirs = new String[]{"pack", "font"};
	public static final byte[] resourceIds = new byte[]{0, 1};
	/** Image names to load from the game resources.*/
	public static final String[] imageNames =
			new String[]{
		"logop2m",
		"logocom",
		"portada",
		"loading",
		"menu",
		"mano",
		"final",
		"metro"};
	private static GameMidlet gameMidlet;
	private static Thread GAMETHREAD;
	public static boolean isRun = false;
	/** how many fps i got?*/
	public static long fps;
	/** Frames been drawn*/
	private static int frCount = 0;
	/** fps check*/
	private static long frChkFrame = 0;
	/** time the last frame took*/
	private static long startTime = 0;
	/** time the last frame ended*/
	private static long workTime = 0;
	/** for random values*/
	private static Random rdm;
	/** Currently pressed game keys*/
	public static byte gameState = maxKeysNum;
	private static boolean[] keys;
	/**
	 * Sized 10 to cover the held keys 0..9 (maxKeysNum - 6).
	 */
	private static short[] keysDelay;
	/** true while this key is held down*/
	private static boolean[] linkedKeys;
	/** true if held keys are counted*/
	public static boolean isRunning = false;

	/** Primary canvas graphics.*/
	public static Graphics graphics;
	/** Primary direct graphics.*/
	private static DirectGraphics dgraphics;

	/** Backup of graphics.*/
	private static Graphics bgraphics;
	/** Backup of direct graphics.*/
	private static DirectGraphics bdgraphics;
	/** Have we saved the graphics?*/
	private static boolean savedgraphics = false;

	private static byte curr = -1;
	private static byte pressedBtn = -1;
	private static byte leftTmp;
	private static byte aTItemSel = (byte) 0;
	/** buffer*/
	public static byte[] buffer0;

	/**
	 * Each entry combines the DirectGraphics rotation (0 or 90) with FLIP_HORIZONTAL (8192) and/or
	 * FLIP_VERTICAL (16384). For example, 24576 is both flips and 8282 is a horizontal flip plus
	 * 90. Together they cover all eight axis-aligned transforms.
	 */
	public static final int[] FLIP_CONST =
			new int[]{
		0, 90, 24576, 24666, 8192, 16474, 16384, 8282};

	/** Sprite drawing parameters: position x/y, source x/y, size w/h,
	 * anchor x/y, transform*/
	private static int[] dr = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static Image img;
	public static ImageSlot[] slots;
	/** currently used image pack*/
	public static byte currpck = -1;
	public static byte InitRES = 0;
	public static boolean ALLLoaded = true;

	/**
	 * 14 sound entries. MIDIpack gives the matching MIME type for each: the first is MIDI and the
	 * rest are AMR.
	 */
	private static final String[] rspPath =
			new String[]{
		"/s0.bin",
		"/s1.bin",
		"/s2.bin",
		"/s3.bin",
		"/s4.bin",
		"/s5.bin",
		"/s6.bin",
		"/s7.bin",
		"/s8.bin",
		"/s9.bin",
		"/s10.bin",
		"/s11.bin",
		"/s12.bin",
		"/s13.bin"};
	private static final String[] MIDIpack =
			new String[]{
		"audio/midi",
		"audio/amr",
		"audio/amr",
		"audio/amr",
		"audio/amr",
		"audio/amr",
		"audio/amr",
		"audio/amr",
		"audio/amr",
		"audio/amr",
		"audio/amr",
		"audio/amr",
		"audio/amr",
		"audio/amr"};
	private static final int[] SONGLENGTH =
			new int[]{
		500,
		1500,
		300,
		1000,
		500,
		500,
		500,
		350,
		200,
		1000,
		500,
		500,
		500,
		2200};

	public static boolean sndEnabled;

	private static int CyL;
	private static long Dcontrol;
	private static long FchkTime;
	private static byte[] AtmpArry;

	public static boolean[] ZAPchk;
	public static boolean[] soundFlags;
	private static Player[] Pyr;

	/** Record Store used for saving values.*/
	public static RecordStore RMS;
	/** array used for saving the data.*/
	public static byte[] CmpPFD;
	public final static byte[] PckId =
			new byte[]{6, 6, 0, 1, 2};

	private static boolean M_MOREY;
	private static boolean cheatON;

	private static byte fontID;
	private static byte listSelection;
	private static Font TXTfont;

	private static int Ytest;
	public static final String[] keysmsgs =
			new String[]{
		"Memoria ocupada",
		"Memoria libre",
		"Memoria total",
		"FPS"};
	public final static boolean[] keysmsgs_old =
			new boolean[]{false, false, false, false};
	public static String[] AlertList = null;

	public static final String[] strings =
			new String[]{
		"Menu principal",
		"Variables en pantalla",
		"Variables juego",
		"Lista de Packs",
		"Lista de Sonidos",
		"Pack",
		"Sonido"};

	public static final String[] itemlst =
			new String[]{strings[1], strings[2], strings[3], strings[4]};

	public static final String[] aTlst =
			new String[]{"Nombre: ", "Bytes:", "Paletas:"};
	public static final String[] aTlst2 =
			new String[]{"Nombre: ", "Estado:", "Loop:", "Prioridad:"};

	public static final String[] anitem =
			new String[]{"Aceptar", "Atras", "SI", "NO", "CARGADO", "DESCARGADO"};
	public static final byte[] parchk =
			new byte[]
			{
				(byte) 0x05, (byte) 0x02, (byte) 0x00, (byte) 0x04, (byte) 0x04, (byte) 0x00, (byte) 0x00
			};

	private static long secLIFE;
	private static long FthisTime;

	public static int cameraX;
	public static int cameraY;
	private static int scrollX;
	private static int scrollY;
	private static boolean scrolling;
	private static int scrollSpeed;

	/** x step per direction*/
	public static final int[] DIR_DX = new int[]{0, -1, 0, 1};
	/** y step per direction*/
	public static final int[] DIR_DY = new int[]{-1, 0, 1, 0};

	public static int mapWidth;
	public static int mapHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int tileTotal;
	public static byte[] mapData;
	public static int mapX;
	public static int mapY;
	public static int mapZ;
	public static int mapLayer;
	public static int mapSize;
	private static int animTick = 0;
	private static int animFrame = 0;
	public static byte[] animIds;
	public static byte[] animFrames;
	public static byte[] animFlags;
	public static byte[] animTypes;
	public static byte[] animStates;
	public static short[] frameOffsets;
	public static byte[] frameCounts;
	public static short[] frameDurations;
	public static byte[] spriteIds;
	public static byte[] spriteFlips;
	public static byte[] spriteLayers;
	public static byte[] spriteTypes;
	public static short[] spriteX;
	public static short[] spriteY;
	public static short[] spriteZ;
	public static byte[] objectTypes;
	public static byte[] objectStates;
	public static byte[] objectDirs;
	public static byte[] objectFrames;
	public static byte[] objectTimers;
	public static byte[] objectFlags;
	private static byte[] tileData;
	private static short[] tileX;
	private static short[] tileY;
	private static short[] tileIds;
	private static short tileCount;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int viewOffset;
	private static boolean viewChanged;
	private static int drawX;
	private static int drawY;
	private static int drawStartX;
	private static int drawStartY;
	private static int drawEndX;
	private static int drawEndY;
	private static int rowIndex;
	private static int columnIndex;
	private static int rowCount;
	private static int columnCount;
	private static int layerIndex;
	private static int layerCount;
	private static int cellX;
	private static int cellY;
	private static int cellIndex;
	private static boolean drawTop;
	private static boolean drawMiddle;
	private static boolean drawBottom;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTime;
	private static int shakePower;
	private static boolean bufferReady;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static int bufferOffset = 0;
	private static byte[] levelData;
	private static byte[] levelObjects;
	private static byte[] levelEvents;
	private static byte[] levelFlags;
	private static byte[] levelTiles;
	private static boolean levelLoaded;
	public static int playerX;
	public static int playerY;
	public static int playerDir;
	public static int playerFrame;
	public static int playerState;
	public static int playerSpeed;
	public static int playerTimer;
	public static int playerLives;
	public static int[] scores = new int[]{0, 0, 0, 0};
	private static int[] timeDigits = new int[]{0, 0, 0};
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textHeight;
	public static final String[] dataFiles =
			new String[]{"anims.bin", "iso_map.bin", "textos.tx", "pack.bin", "font.bin", "minitools.bin"};
	private static byte[] textData;
	private static short[] textOffsets;
	private static short[] textLengths;
	private static byte[] fontWidths;
	private static byte[] fontHeights;
	private static byte[] fontOffsetsX;
	private static byte[] fontOffsetsY;
	private static boolean[] textLoaded;
	private static int textLineCount;
	private static byte textPage;
	private static int messageX;
	private static int messageY;
	private static int messageWidth;
	private static int messageHeight;
	private static int messageTimer;
	private static int messageIndex;
	private static int messageLength;
	public static final int[] HIGHLIGHT_COLORS = new int[]{16772096, 16698624, 16750080};
	public static final int[] SHADE_COLORS = new int[]{11645361, 9013641, 6710886};
	private static final int[] menuPositions =
			new int[]{38, 0, 27, 6, 11, 33, 38, 27, 83, 121, 125, 168, 177, 183, 194, 200, 235, 212};
	/**
	 * Each start is the sum of the sizes before it: 0, 6, 9 and 11. The last menu ends at 11 + 7 =
	 * 18, which is the length of menuPositions.
	 */
	private static final byte[] menuStarts = new byte[]{0, 6, 9, 11};
	private static final byte[] menuSizes = new byte[]{6, 3, 2, 7};
	private static final byte[] menuIcons = new byte[]{18, 16, 5, 0};
	private static byte menuIndex;
	private static int menuScroll;
	private static int menuTimer;
	private static Image menuImage = null;
	public static final int DEFAULT_MENU_SIZE = menuSizes[0];
	public static int[] optionValues;
	public static byte selectedOption = -1;
	public static int optionX;
	public static int optionY;
	public static int optionWidth;
	public static int optionHeight;
	public static int optionCount;
	public static boolean[] optionFlags = new boolean[]{false, false, false, false, false, false};
	private static byte optionState;
	public static final byte[] levelThemes = new byte[]{2, 7, 6, 3, 6};
	public static final byte[] themeLevels = new byte[]{2, 3, 6, 8};
	public static final int[] particleX = new int[]{252, 242, 247, 267, 275, 280, 258, 287, 296, 305};
	public static final int[] particleSpeed = new int[]{-1, 1, -1, 2, 1, 1, 2, -2, -2, 3};
	public static final int[] particleY = new int[]{128, 64, 50, 69, 211, 151, 162, 56, 93, 165};
	private static int particleTimer;
	private static boolean particlesActive;
	public static int activeParticle = -1;
	public static final int[] textIndexes =
			new int[]{1110, 1219, 1332, 1418, 1459, 1546, 1610, 1670, 1810, 1922};
	public static final short[] helpTextIndexes =
			new short[]{1961, 2003, 2043, 2087, 2120, 2151, 2192, 2205, 2237, 2279, 2297, 2322, 2363, 2388, 2414,
				2441, 2467};
	public static byte difficulty;
	public static boolean paused;
	public static int levelTime;
	public static final byte[] bonusPoints = new byte[]{100, 50, 100};
	public static final byte[] levelLives = new byte[]{3, 2, 1, 2};
	public static final byte[] levelChances = new byte[]{95, 95, 95, 100};
	public static final byte[] levelSteps = new byte[]{1, 1, 1, 5};
	public static final byte[] levelSpeeds = new byte[]{2, 2, 2, 2};
	private static int enemyCount;
	private static int enemyIndex;
	private static int enemyTimer;
	private static int enemyX;
	private static int enemyY;
	private static int enemySpeed;
	private static int enemyDelay;
	private static byte[] enemyTypes;
	private static int[] enemyPosX;
	private static int[] enemyPosY;
	private static int[] enemyPosZ;
	private static byte[] enemyStates;
	private static byte[] enemyDirs;
	private static short[] enemyFrames;
	private static short[] enemyTimers;
	private static byte[] enemyFlags;
	private static byte[] enemyAnims;
	public static final int[] itemCodes =
			new int[]{10, 24, 32, 18, 14, 26, 22, 28, 58, 199, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
				49, 126};
	public static final short[] itemTextIndexes =
			new short[]{164, 132, 180, 124, 136, 156, 140, 172, 184, 144, 148, 128};
	public static final byte[] itemCategories = new byte[]{0, 2, 2, 2, 2, 1, 2, 2, 1, 2, 2, 2};
	public static final short[] itemSprites =
			new short[]{111, 37, 101, 8293, 16485, 16677, 8229, 109, 12, 24677, 30, 8222, 16408, 24600, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0};
	public static final byte[] itemFlags =
			new byte[]{0, -94, -88, -88, -88, -94, -94, -92, 48, -88, 33, 33, 33, 1, 64, 0, 0, 0, 0, 0, 0, 0, 0,
				64, 64};
	private static byte[] itemLimits = new byte[]{11, 11, 11, 5, 5, 11, 11, 11, 27};
	public static int itemCount = 0;
	public static final byte[] digitSequence = new byte[]{1, 3, 5, 4, 9, 4, 2, 1, 6, 9, 5, 8, 0};
	private static byte fadeStep;
	private static int fadeColor;
	private static int fadeTimer;
	private static boolean fading;
	private static byte fadeDir;
	private static byte[] fadeTable;
	private static byte fadeIndex;
	private static short fadeLength;
	private static boolean fadeDone;
	private static int hudX;
	private static int hudY;
	private static int hudWidth;
	private static int hudHeight;
	private static int barX;
	private static int barY;
	private static int barWidth;
	private static int barHeight;
	private static int barValue;
	private static int barMax;
	private static int iconX;
	private static int iconY;
	private static int iconWidth;
	private static int iconHeight;
	private static int[] hudValues;
	private static int[] hudTargets;
	private static int counterValue;
	private static int counterTarget;
	private static int counterStep;
	private static int counterTimer;
	public static final int[] hudPositions = new int[]{123, 63, 193, 191, 192, 194, 223, 232};
	public static final short[] hudTextIndexes = new short[]{33, 4, 146, 32, 66, 67, 65, 120};
	public static final int[] hudOrigin = new int[]{18, 112};
	public static final int[] boxX = new int[]{9, 9, 47, 11};
	public static final int[] boxY = new int[]{-21, -21, -1, -37};
	public static final int[] boxWidth = new int[]{43, 40, 32, 8};
	public static final int[] boxHeight = new int[]{5, 11, 32, 9};
	public static final int[] boxColors = new int[]{0, 16777215, 16777215, 16711680};
	public static final String[] SLYthumbs =
			new String[]{"", "0"};
	public static int[] boxBorders = new int[]{2, 2, 2, 2};
	public static int[] NMAXEDSCOR = new int[]{0, 0, 0, 0};
	public static int[] boxOffsets = new int[]{-21, -21, -1, -37};
	private static int popupTimer;
	private static boolean popupVisible;
	private static Graphics popupGraphics;
	private static byte popupIndex = 0;
	private static Image popupImage;
	private static byte popupState;
	private static boolean popupEnabled = true;
	public static final int[] popupLayers = new int[]{3, 4};

	static {
		int[] inverseTransforms = {0, 24666, 24576, 90, 8192, 8282, 16384, 16474};
		(new byte[1])[0] = 1;
	}

	/**
	 * Image pack slot: the loaded images and the index of the current one.
	 */
	public static class ImageSlot {
		public Image[] images;
		public byte imageIndex;
		public byte kind;
		public boolean enabled;
		public short count;
		public short[] frames;
		public short[] durations;
		public short[] cellsA;
		public short[] cellsB;
		public short[] cellsC;
		public short[] cellsD;
		public short[] cellsE;
		public short[] cellsF;
		public short[] cellsG;
		public short[] cellsH;
		public short[] cellsI;
	}

	// PUBLIC CONSTRUCTOR
	/**
	 * Constructor.
	 * Fill canvas.
	 */
	public AppScreen(GameMidlet mainMIDlet) {
		gameMidlet = mainMIDlet;

		// Backlight 0 at full level (100).
		DeviceControl.setLights(0, 100);

		/*--- Load records ---*/
		openRecords();

		keys = new boolean[maxKeysNum];

		keysDelay = new short[10];

		linkedKeys = new boolean[10];

		// Seeded from the clock so each run gets a different sequence.
		rdm = new Random(System.currentTimeMillis());

		initResources();

		initSound();

		loadLevel();

		/** Set up timer.*/
		frChkFrame = System.currentTimeMillis();

		initFont();

		System.gc();

		/* set up the thread.*/
		GAMETHREAD = new Thread(this);

		// The thread is started last, so run sees keys, resources, sound, level and font already
		// set up.
		if (GAMETHREAD != null) {
			isRun = true;
			GAMETHREAD.start();
		}
	}

	/**
	 * Called on phone hiding game.
	 */
	public final void hideNotify() {
		resumeIfReady(0);

		// Clears every key while the screen is hidden, so a key held at that moment does not stay
		// pressed or keep counting afterwards.
		for (int i = 0; i < maxKeysNum; i++) {
			keys[i] = false;

			if (i <= 9) {
				keysDelay[i] = 0;

				linkedKeys[i] = false;
			}
		}
	}

	/**
	 * Called on phone showing game.
	 */
	public final void showNotify() {
		resumeIfReady(1);
	}

	/** run from thread, update graphics and such
	 */
	public final void run() {
		// The loop ends once isRun is false, and exit is then called from this thread.
		while (isRun) {
			updateKeys();

			if (M_MOREY) {
				handleMenuKey();
			} else {
				checkCheatCode();

				updateScreen();
			}

			updateSound();

			/** Update here.*/
			repaint();

			// serviceRepaints returns only after the pending paint has run, so the next update
			// never changes state while a frame is being drawn.
			serviceRepaints();

			/** Fps stuff.*/
			if (System.currentTimeMillis() - frChkFrame > 1000) {
				frChkFrame = System.currentTimeMillis();
				// fps holds the number of frames counted in the last window of just over one
				// second.
				fps = frCount;
				frCount = 0;
			} else {
				frCount++;
			}

			// Animation..
			startTime = System.currentTimeMillis() - workTime;

			// Caps the loop at one frame per 66 ms, about 15 fps. Example: a frame that took 40 ms
			// sleeps 26 ms. On the first pass workTime is 0, so no sleep happens.
			if (startTime < FRAME_SPEED) {
				try {
					Thread.sleep(FRAME_SPEED - startTime);
				} catch (InterruptedException e) {
				}
			}

			workTime = System.currentTimeMillis();
		}

		/** Shutdown.*/
		gameMidlet.exit();
	}

	/**
	 * Called to paint the screen.
	 *
	 * @param g the Graphics to draw onto.
	 */
	public final void paint(final Graphics g) {
		/** Get a graphics o-ref.*/
		graphics = g;

		/** Get a dgraphics o-ref.*/
		dgraphics = DirectUtils.getDirectGraphics(g);

		/** Clip the whole screen.*/
		graphics.setClip(
				0,
				0,
				176,
				208);

		paintScreen(graphics);

		paintScreen();

		/** Set graphics refs null.*/
		graphics = null;
		// The drawing helpers use these fields and are valid only during paint or after
		// setGraphics.
		dgraphics = null;
	}

	/**
	 * Prepare to be shutdown.
	 */
	public final static void releaseResources() {
		closeRecords();

		stopSoundIfAny();
	}

	/**
	 * A key is pressed.
	 *
	 * @param keyCode code of the key that has been pressed.
	 */
	public final void keyPressed(final int keyCode) {
		int key = maxKeysNum;

		key = keyToAction(keyCode);

		// keyToAction returns maxKeysNum for unmapped keys. Both checks skip that value, so it
		// never indexes the arrays.
		if (key != maxKeysNum) {
			keys[key] = true;
		}

		// Only indexes 0..9 are held keys. The star key, pound key and soft keys (10..13) produce
		// taps only.
		if (key <= (maxKeysNum - 6)) {
			linkedKeys[key] = true;
		}
	}

	/**
	 * A key is released.
	 *
	 * @param keyCode code of the key that has been released.
	 */
	public final void keyReleased(final int keyCode) {
		int key = maxKeysNum;

		key = keyToAction(keyCode);

		if (key != maxKeysNum) {
			keys[key] = false;
		}

		if (key <= (maxKeysNum - 6)) {
			linkedKeys[key] = false;

			keysDelay[key] = 0;
		}
	}

	/**
	 * Functional key to keyboard code mapper.
	 */
	private final int keyToAction(int keyCode) {
		// soft keys
		if (keyCode == -6) {
			// -6 and -7 are the soft key codes and map to actions 12 and 13.
			return 12;
		} else if (keyCode == -7) {
			return 13;
		}

		// The game action is checked first, and the number keys are the fallback. 2, 4, 5, 6 and 8
		// map to the same actions as up, left, fire, right and down.
		switch (getGameAction(keyCode)) {
			case UP:
				return 0;

			case LEFT:
				return 2;

			case RIGHT:
				return 3;

			case DOWN:
				return 1;

			case FIRE:
				return 4;

			default:
				break;
		}

		switch (keyCode) {
			case KEY_POUND:
				return 11;
			case KEY_STAR:
				return 10;
			case KEY_NUM0:
				return 9;
			case KEY_NUM1:
				return 5;
			case KEY_NUM2:
				return 0;
			case KEY_NUM3:
				return 6;
			case KEY_NUM4:
				return 2;
			case KEY_NUM5:
				return 4;
			case KEY_NUM6:
				return 3;
			case KEY_NUM7:
				return 7;
			case KEY_NUM8:
				return 1;
			case KEY_NUM9:
				return 8;
		}

		return maxKeysNum;
	}

	/**
	 * Get the keypressed state of the specified key.
	 *
	 * @param keyCode code to in question
	 * @return 0 = key not pressed, 1 = key pressed, pressed for n frames.
	 */
	public final static int getKeyState(int keyCode) {
		// Indexes at or above maxKeysNum, including the "no key" value, read as not pressed.
		if (keyCode >= maxKeysNum) {
			return 0;
		} else if (keyCode <= (maxKeysNum - 6)) {
			// Returns the number of frames the key has been held. This is still 0 until updateKeys
			// has run once after the press.
			if (linkedKeys[keyCode]) {
				return keysDelay[keyCode];
			} else if (keys[keyCode]) {
				return 1;
			}
		} else if (keys[keyCode]) {
			return 1;
		}

		return 0;
	}

	/**
	 * Used to stop keys working when someone is typing stuff in.
	 *
	 * @param setter true to enable key scanning.
	 */
	public final static void setKeysEnabled(final boolean setter) {
		isRunning = setter;

		if (!isRunning) {
			for (int ig = 0; ig <= (maxKeysNum - 6); ig++) {
				// update linked keys so they clear.
				linkedKeys[ig] = false;

				keysDelay[ig] = 0;

				// fast set state to none.
				gameState = maxKeysNum;
			}
		}
	}

	/**
	 * Update the keys.
	 * Called by thread loop.
	 */
	private static final void updateKeys() {
		// fast set state to none.
		gameState = maxKeysNum;

		// Only keys 0..9 (maxKeysNum - 6) track hold time.
		for (short stg0 = 0; stg0 <= maxKeysNum - 6; stg0++) {
			if (isRunning) {
				if (linkedKeys[stg0]) {
					// The hold counter stops at 32000 so it stays below the short limit of 32767.
					if (keysDelay[stg0] < 32000) {
						keysDelay[stg0]++;
					}
				}
			} else {
				linkedKeys[stg0] = false;
			}
		}

		// Only the lowest-numbered active key becomes gameState each frame. Its tap flag is
		// cleared, so a tap is reported once and other tapped keys wait for later frames in index
		// order. A held key 0..9 keeps reporting every frame.
		for (byte stg1 = 0; stg1 < maxKeysNum; stg1++) {
			if (keys[stg1]) {
				// fast set state to current.
				gameState = stg1;
				keys[stg1] = false;

				return;
			} else if (stg1 <= (maxKeysNum - 6)) {
				if (linkedKeys[stg1]) {
					// fast set state to current.
					gameState = stg1;
					keys[stg1] = false;

					return;
				}
			}
		}
	}

	/**
	 * Paint from drawingparameter array.
	 */
	private final static void drawSprite() {
		/** Set the clip to draw OK.*/
		graphics.clipRect(
				dr[0] - dr[6],
				dr[1] - dr[7],
				dr[4],
				dr[5]);

		// The clip set above limits drawing to the cell at (x - anchorX, y - anchorY). The whole
		// image is then shifted left and up by the source offset so that only that cell shows.
		// Example: position (50,60), anchor (8,16) and source (32,0) give a clip at (42,44) and an
		// image drawn at (10,44).
		if (dr[8] == 0) {
			/*--- No transform so paint normally ---*/
			graphics.drawImage(
					img,
					dr[0] - dr[6] - dr[2],
					dr[1] - dr[7] - dr[3],
					Graphics.TOP | Graphics.LEFT);
		} else {
			/*--- transform and use dgraphics ---*/
			dgraphics.drawImage(
					img,
					dr[0] - dr[6] - dr[2],
					dr[1] - dr[7] - dr[3],
					Graphics.TOP | Graphics.LEFT,
					dr[8]);
		}

		// reset the clip.
		graphics.setClip(
				0,
				0,
				176,
				208);

		// clipRect intersects with the current clip, so the full 176x208 clip is restored after
		// every sprite. Without that, each later sprite would be clipped to the previous cell. img
		// is cleared, so loadSprite must run again before the next draw.
		img = null;
	}

	/**
	 * Load the actual image for drawing.
	 */
	private static final void loadSprite() {
		// currpck must index an entry of slots. Its initial value of -1 does not.
		ImageSlot sprt = slots[currpck];

		img = slots[currpck].images[sprt.imageIndex];
	}

	/**
	 * Transform specified flip number onto drawing array.
	 *
	 * @param fl index of the transform in {@link #FLIP_CONST}.
	 */
	private static final void applyTransform(final int fl) {
		// Rewrites dr[] so that a DirectGraphics transform shows the same source rectangle at the
		// same anchor. dr[2..3] are the source x/y, dr[4..5] the drawn size, dr[6..7] the anchor
		// and dr[8] the transform. The 90-degree rotation is applied before the flips, and the
		// flips then use the already swapped sizes. Reordering these steps mirrors the wrong axis.
		int width, height;
		int fX, rot;

		fX = FLIP_CONST[fl];

		width = img.getWidth();
		height = img.getHeight();

		/*--- calculating rotation first ---*/
		if ((fX & 0x1ff) == DirectGraphics.ROTATE_90) {
			// rotate the source offset
			rot = dr[2];

			// Example: in a 32x64 image, a cell at source y 16 with height 8 gets new source x 64
			// - 16 - 8 = 40, and its old source x becomes the new source y.
			dr[2] = height - dr[3] - dr[5];

			dr[3] = rot;

			// swap width and height
			rot = height;

			height = width;

			width = rot;

			// rotate the anchor offset
			rot = dr[6];

			dr[6] = dr[5] - dr[7];

			dr[7] = rot;

			// swap drawing size X+Y to reflect rotation
			rot = dr[4];

			dr[4] = dr[5];

			dr[5] = rot;
		}

		if ((fX & DirectGraphics.FLIP_VERTICAL) == DirectGraphics.FLIP_VERTICAL) {
			// mirror source y and anchor y
			dr[3] = (height - (dr[3] + dr[5]));

			// A vertical flip mirrors the source y inside the image height and the anchor y inside
			// the cell. Example: with cell height 20 and anchor y 5, the new anchor y is 15.
			dr[7] = dr[5] - dr[7];
		}

		if ((fX & DirectGraphics.FLIP_HORIZONTAL) == DirectGraphics.FLIP_HORIZONTAL) {
			// mirror source x and anchor x
			dr[2] = width - (dr[2] + dr[4]);

			// A horizontal flip does the same along x, using the width, which is already swapped
			// if a rotation was applied.
			dr[6] = dr[4] - dr[6];
		}
	}

	/**
	 * Find index of the specified flip in {@link #FLIP_CONST}.
	 *
	 * @param flip number to get index of.
	 * @return index of array (or 0 if not found)
	 */
	private static final int findTransformIndex(int flip) {
		// Maps any DirectGraphics transform to one of the eight FLIP_CONST entries. FLIP_CONST
		// holds only rotations of 0 or 90, so larger rotations are rewritten first.
		int fX, rot;

		fX = flip;

		rot = fX & 0x1ff;

		/*--- rotations above 90 become a flip of both axes plus 180 less ---*/
		if (rot > DirectGraphics.ROTATE_90) {
			// A 180-degree rotation equals flipping both axes, so the flip bits are toggled and
			// 180 is subtracted. Example: ROTATE_270 with no flip becomes both flips plus 90,
			// which is 24666 at index 3. Precedence makes this (toggled flips & flip mask) | (rot
			// - 180).
			fX = ((fX ^ DirectGraphics.FLIP_VERTICAL) ^ DirectGraphics.FLIP_HORIZONTAL)
					& (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL) | rot - 180;
		}

		for (int ig0 = 0; ig0 < FLIP_CONST.length; ig0++) {
			if (fX == FLIP_CONST[ig0]) {
				return ig0;
			}
		}

		// An unknown combination falls back to index 0, the untransformed entry.
		return 0;
	}

	/**
	 * Set up other graphics to draw onto, and store the real
	 * graphics.
	 *
	 * @param newg new Graphics to draw onto.
	 */
	public final static void setGraphics(final Graphics newg) {
		// Only the first call saves the screen graphics, so nested calls still return to the
		// screen on restore.
		if (!savedgraphics) {
			bgraphics = graphics;

			bdgraphics = dgraphics;

			savedgraphics = true;
		}

		graphics = newg;

		dgraphics = DirectUtils.getDirectGraphics(newg);
	}

	/**
	 * Restore default graphics context.
	 */
	public final static void restoreGraphics() {
		// Does nothing unless setGraphics was called first.
		if (savedgraphics) {
			graphics = bgraphics;

			dgraphics = bdgraphics;

			savedgraphics = false;
		}
	}

	private void initResources() {
		// One slot per resource directory, so currpck indexes resourceDirs.
		slots = new ImageSlot[resourceDirs.length];

		for (int ig0 = 0; ig0 < resourceDirs.length; ig0++) {
			slots[ig0] = new ImageSlot();
		}
	}

}
