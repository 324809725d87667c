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
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Manager;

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

	/** Base names of the image packs: "/name.png" and, for palettes, "/name.pal".*/
	public static final String[] packNames = new String[]{"pack", "font"};
	public static final byte[] paletteCounts = new byte[]{0, 1};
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
	private static M gameMidlet;
	private static Thread GAMETHREAD;
	public static boolean isRun = false;
	/** how many fps i got?*/
	public static long fps;
	/** Frames been drawn*/
	private static int frCount = 0;
	/** fps check*/
	private static long fpsWindowStart = 0;
	/** time the last frame took*/
	private static long frameElapsed = 0;
	/** time the last frame ended*/
	private static long lastFrameEnd = 0;
	/** for random values*/
	private static Random rdm;
	/** Action code of the key reported this frame (0..14); maxKeysNum when none.*/
	public static byte currentKey = maxKeysNum;
	private static boolean[] keys;
	/**
	 * Sized 10 to cover the held keys 0..9 (maxKeysNum - 6).
	 */
	private static short[] keyHoldTime;
	/** true while this key is held down*/
	private static boolean[] keysHeld;
	/** true if held keys are counted*/
	public static boolean heldKeysEnabled = false;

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

	private static byte pushedSlot = -1;
	private static byte pushedFrame = -1;
	private static byte textSlot;
	private static byte textFrame = 0;
	private static byte detailIndex = 0;
	/** The bytes of textos.tx: glyph indices, -1 space, -2 line end.*/
	public static byte[] textBytes;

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
	private static int[] drawArgs = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static Image img;
	public static ImageSlot[] slots;
	/** currently used image pack*/
	public static byte currentSlot = -1;
	public static byte activeFrame = 0;
	public static boolean shiftText = true;

	/**
	 * 14 sound entries. soundTypes gives the matching MIME type for each: the first is MIDI and the
	 * rest are AMR.
	 */
	private static final String[] soundFiles =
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
	private static final String[] soundTypes =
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

	private static int currentSound;
	private static long soundTimeLeft;
	private static long soundTickTime;
	private static byte[] soundStates;

	public static boolean[] soundLoops;
	public static boolean[] soundFlags;
	private static Player[] soundPlayers;

	/** Record Store used for saving values.*/
	public static RecordStore RMS;
	/** array used for saving the data.*/
	public static byte[] recordData;
	public final static byte[] devMenuCode =
			new byte[]{6, 6, 0, 1, 2};

	private static boolean devMenuOpen;
	private static boolean cheatON;

	private static byte devMenuPage;
	private static byte listSelection;
	private static Font TXTfont;

	private static int devLineHeight;
	public static final String[] overlayLabels =
			new String[]{
		"Memoria ocupada",
		"Memoria libre",
		"Memoria total",
		"FPS"};
	public final static boolean[] overlayShown =
			new boolean[]{false, false, false, false};
	public static String[] gameVarNames = null;

	public static final String[] devPageTitles =
			new String[]{
		"Menu principal",
		"Variables en pantalla",
		"Variables juego",
		"Lista de Packs",
		"Lista de Sonidos",
		"Pack",
		"Sonido"};

	public static final String[] devMainItems =
			new String[]{devPageTitles[1], devPageTitles[2], devPageTitles[3], devPageTitles[4]};

	public static final String[] packInfoLabels =
			new String[]{"Nombre: ", "Bytes:", "Paletas:"};
	public static final String[] soundInfoLabels =
			new String[]{"Nombre: ", "Estado:", "Loop:", "Prioridad:"};

	public static final String[] devMenuWords =
			new String[]{"Aceptar", "Atras", "SI", "NO", "CARGADO", "DESCARGADO"};
	public static final byte[] devPageFlags =
			new byte[]
			{
				5, 2, 0, 4, 4, 0, 0
			};

	private static long memTotal;
	private static long memFree;

	public static int mapOffsetX;
	public static int mapOffsetY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static boolean clampToMap;
	private static int headroom;

	/** x step per direction*/
	public static final int[] DIR_DX = new int[]{0, -1, 0, 1};
	/** y step per direction*/
	public static final int[] DIR_DY = new int[]{-1, 0, 1, 0};

	public static int mapWidth;
	public static int mapHeight;
	public static int mapLayerCount;
	public static int mapArea;
	public static int rowStride;
	public static byte[] mapData;
	public static int mapRight;
	public static int mapLeft;
	public static int mapBottom;
	public static int mapTopLimit;
	public static int mapTop;
	private static int tileMargin = 0;
	private static int coverRows = 0;
	public static byte[] tileTypeFlags;
	public static byte[] tileTypeOffsetX;
	public static byte[] tileTypeOffsetY;
	public static byte[] tileTypeSizeX;
	public static byte[] tileTypeSizeY;
	public static short[] tileTypeAnim;
	public static byte[] tileTypePack;
	public static short[] spriteAnim;
	public static byte[] spritePack;
	public static byte[] spritePalette;
	public static byte[] spriteAnimFrame;
	public static byte[] spriteFlags;
	public static short[] spriteX;
	public static short[] spriteY;
	public static short[] spriteZ;
	public static byte[] spriteSizeX;
	public static byte[] spriteSizeY;
	public static byte[] spriteCellHeight;
	public static byte[] spriteOffsetX;
	public static byte[] spriteOffsetY;
	public static byte[] spriteSortLayer;
	private static byte[] bakedTiles;
	private static short[] sortSlots;
	private static short[] sortScreenX;
	private static short[] sortScreenY;
	private static short sortCount;
	private static int strip1X;
	private static int strip1Y;
	private static int strip1W;
	private static int strip1H;
	private static int strip1OriginX;
	private static boolean strip1Active;
	private static int strip2X;
	private static int strip2Y;
	private static int strip2W;
	private static int strip2H;
	private static int strip2OriginX;
	private static int strip3X;
	private static int strip3Y;
	private static int strip3W;
	private static int strip3H;
	private static int strip3OriginY;
	private static int strip4X;
	private static int strip4Y;
	private static int strip4W;
	private static int strip4H;
	private static int strip4OriginY;
	private static boolean strip2Active;
	private static boolean strip3Active;
	private static boolean strip4Active;
	private static int ringOriginX;
	private static int ringOriginY;
	private static int lastMapOffsetX;
	private static int lastMapOffsetY;
	private static boolean mapReloaded;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static int queueCount = 0;
	private static byte[] queueX;
	private static byte[] queueY;
	private static byte[] queueZ;
	private static byte[] queueType;
	private static byte[] queueFrame;
	private static boolean forceRedraw;
	public static int tileCursorX;
	public static int tileCursorY;
	public static int tileCursorZ;
	public static int tileWorldX;
	public static int tileWorldY;
	public static int tileWorldZ;
	public static int screenPosX;
	public static int screenPosY;
	public static int[] spriteBounds = new int[]{0, 0, 0, 0};
	private static int[] fillColor = new int[]{0, 0, 0};
	private static int viewTranslateX;
	private static int viewTranslateY;
	private static int bufferWidth;
	private static int bufferHeight;
	public static final String[] dataFiles =
			new String[]{"anims.bin", "iso_map.bin", "textos.tx", "pack.bin", "font.bin", "minitools.bin"};
	private static byte[] animBytes;
	private static short[] animSlotObjects;
	private static short[] animSlotHeaders;
	private static byte[] animSlotFrames;
	private static byte[] animSlotVariants;
	private static byte[] animSlotDelays;
	private static byte[] animSlotCountdowns;
	private static boolean[] animSlotLoops;
	private static int followedObject;
	private static byte lookAheadMode;
	private static int lookAheadX;
	private static int lookAheadY;
	private static int lookAheadZ;
	private static int cameraEaseX;
	private static int cameraEaseY;
	private static int cameraGoalX;
	private static int cameraGoalY;
	public static final int[] HIGHLIGHT_COLORS = new int[]{16772096, 16698624, 16750080};
	public static final int[] SHADE_COLORS = new int[]{11645361, 9013641, 6710886};
	private static final int[] menuTextIds =
			new int[]{38, 0, 27, 6, 11, 33, 38, 27, 83, 121, 125, 168, 177, 183, 194, 200, 235, 212};
	/**
	 * Each start is the sum of the sizes before it: 0, 6, 9 and 11. The last menu ends at 11 + 7 =
	 * 18, which is the length of menuTextIds.
	 */
	private static final byte[] menuStarts = new byte[]{0, 6, 9, 11};
	private static final byte[] menuSizes = new byte[]{6, 3, 2, 7};
	private static final byte[] menuFlags = new byte[]{18, 16, 5, 0};
	private static byte menuIndex;
	private static int menuScroll;
	private static int menuLastRow;
	private static Image menuImage = null;
	public static final int DEFAULT_MENU_SIZE = menuSizes[0];
	public static int[] spriteDrawArgs;
	public static byte screenMode = -1;
	public static int currentRoom;
	public static int respawnX;
	public static int respawnY;
	public static int respawnZ;
	public static int respawnFacing;
	public static boolean[] cheatFlags = new boolean[]{false, false, false, false, false, false};
	private static byte cheatKeyCount;
	public static final byte[] pauseCheatKeys = new byte[]{2, 7, 6, 3, 6};
	public static final byte[] menuCheatKeys = new byte[]{2, 3, 6, 8};
	public static final int[] warpNameIds = new int[]{252, 242, 247, 267, 275, 280, 258, 287, 296, 305};
	public static final int[] warpSides = new int[]{-1, 1, -1, 2, 1, 1, 2, -2, -2, 3};
	public static final int[] warpRooms = new int[]{128, 64, 50, 69, 211, 151, 162, 56, 93, 165};
	private static int warpIndex;
	private static boolean continueGame;
	public static int activeHint = -1;
	public static final int[] hintTextIndexes =
			new int[]{1110, 1219, 1332, 1418, 1459, 1546, 1610, 1670, 1810, 1922};
	public static final short[] bubbleTextIndexes =
			new short[]{1961, 2003, 2043, 2087, 2120, 2151, 2192, 2205, 2237, 2279, 2297, 2322, 2363, 2388, 2414,
				2441, 2467};
	public static byte hintsShown;
	public static boolean pedestalNumberShown;
	public static int bannerX;
	public static final byte[] shooterCooldowns = new byte[]{100, 50, 100};
	public static final byte[] shooterFireFrames = new byte[]{3, 2, 1, 2};
	public static final byte[] bulletLifetimes = new byte[]{95, 95, 95, 100};
	public static final byte[] bulletSpeeds = new byte[]{1, 1, 1, 5};
	public static final byte[] walkerSpeeds = new byte[]{2, 2, 2, 2};
	private static int ballVelZ;
	private static int ballSpeed;
	private static int ballStepZ;
	private static int ballStepH;
	private static int ballPosZ;
	private static int ballPosH;
	private static int ballDir;
	private static byte[] actorTypes;
	private static int[] actorObjects;
	private static int[] actorShadows;
	private static int[] actorAnimSlots;
	private static byte[] actorStates;
	private static byte[] actorTimers;
	private static short[] actorAuxA;
	private static short[] actorAuxB;
	private static byte[] bubbleTimers;
	private static byte[] bubbleIds;
	public static final int[] typeTileCodes =
			new int[]{10, 24, 32, 18, 14, 26, 22, 28, 58, 199, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
				49, 126};
	public static final short[] typeAnimOffsets =
			new short[]{164, 132, 180, 124, 136, 156, 140, 172, 184, 144, 148, 128};
	public static final byte[] typeAnimDelays = new byte[]{0, 2, 2, 2, 2, 1, 2, 2, 1, 2, 2, 2};
	public static final short[] actorTypeFlags =
			new short[]{111, 37, 101, 8293, 16485, 16677, 8229, 109, 12, 24677, 30, 8222, 16408, 24600, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0};
	public static final byte[] typeBehaviorFlags =
			new byte[]{0, -94, -88, -88, -88, -94, -94, -92, 48, -88, 33, 33, 33, 1, 64, 0, 0, 0, 0, 0, 0, 0, 0,
				64, 64};
	private static byte[] hitBoxSizes = new byte[]{11, 11, 11, 5, 5, 11, 11, 11, 27};
	public static int roomTicks = 0;
	public static final byte[] digitSequence = new byte[]{1, 3, 5, 4, 9, 4, 2, 1, 6, 9, 5, 8, 0};
	private static byte playerHealth;
	private static int throwCharge;
	private static int throwPower;
	private static boolean ballInFlight;
	private static byte captureCount;
	private static byte[] inventoryItems;
	private static byte openedDoors;
	private static short keyMask;
	private static boolean finalDoorOpen;
	private static int ladderRoom;
	private static int ladderX;
	private static int ladderY;
	private static int ladderZ;
	private static int jumpStepZ;
	private static int jumpStepFwd;
	private static int jumpSpeedZ;
	private static int jumpSpeedFwd;
	private static int jumpPosZ;
	private static int jumpPosFwd;
	private static int liftCode;
	private static int liftObject;
	private static int keyObject;
	private static int doorObject;
	private static int[] captureRooms;
	private static int[] healthItemRooms;
	private static int ladderLayers;
	private static int ladderDelay;
	private static int ladderCell;
	private static int ladderMode;
	public static final int[] triggerCodes = new int[]{123, 63, 193, 191, 192, 194, 223, 232};
	public static final short[] itemIconAnims = new short[]{33, 4, 146, 32, 66, 67, 65, 120};
	public static final int[] hudBarX = new int[]{18, 112};
	public static final int[] hudBarShownPos = new int[]{9, 9, 47, 11};
	public static final int[] hudBarHiddenPos = new int[]{-21, -21, -1, -37};
	public static final int[] hudBarWidths = new int[]{43, 40, 32, 8};
	public static final int[] hudBarHeights = new int[]{5, 11, 32, 9};
	public static final int[] hudBarColors = new int[]{0, 16777215, 16777215, 16711680};
	public static final String[] scorePadding =
			new String[]{"", "0"};
	public static int[] hudBarModes = new int[]{2, 2, 2, 2};
	public static int[] hudBarTimers = new int[]{0, 0, 0, 0};
	public static int[] hudBarPos = new int[]{-21, -21, -1, -37};
	private static int hudShowDelay;
	private static boolean typeFlagPatched;
	private static Graphics screenGraphics;
	private static byte currentScreen = 0;
	private static Image screenImage;
	private static byte screenState;
	private static boolean redrawNeeded = true;
	public static final int[] packDataFiles = new int[]{3, 4};

	/**
	 * Image pack slot: the loaded images, the index of the current one and the frame tables read
	 * from the pack's .bin file.
	 */
	public static class ImageSlot {
		public Image[] frames;
		public byte currentFrame;
		public short flags;
		public boolean loaded;
		public short refCount;
		public short[] srcX;
		public short[] srcY;
		public short[] srcW;
		public short[] srcH;
		public short[] offX;
		public short[] offY;
		public short[] animStart;
		public short[] animLength;
		public short[] linkCount;
		public short[] linkStart;
		public short[] linkData;
	}

	// PUBLIC CONSTRUCTOR
	/**
	 * Constructor.
	 * Fill canvas.
	 */
	public AppScreen(M mainMIDlet) {
		gameMidlet = mainMIDlet;

		// Backlight 0 at full level (100).
		DeviceControl.setLights(0, 100);

		/*--- Load records ---*/
		openRecords();

		keys = new boolean[maxKeysNum];

		keyHoldTime = new short[10];

		keysHeld = new boolean[10];

		// Seeded from the clock so each run gets a different sequence.
		rdm = new Random(System.currentTimeMillis());

		initResources();

		initSound();

		loadStartupResources();

		/** Set up timer.*/
		fpsWindowStart = System.currentTimeMillis();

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
		pauseIfShown(0);

		// Clears every key while the screen is hidden, so a key held at that moment does not stay
		// pressed or keep counting afterwards.
		for (int i = 0; i < maxKeysNum; i++) {
			keys[i] = false;

			if (i <= 9) {
				keyHoldTime[i] = 0;

				keysHeld[i] = false;
			}
		}
	}

	/**
	 * Called on phone showing game.
	 */
	public final void showNotify() {
		pauseIfShown(1);
	}

	/** run from thread, update graphics and such
	 */
	public final void run() {
		// The loop ends once isRun is false, and exit is then called from this thread.
		while (isRun) {
			updateKeys();

			if (devMenuOpen) {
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
			if (System.currentTimeMillis() - fpsWindowStart > 1000) {
				fpsWindowStart = System.currentTimeMillis();
				// fps holds the number of frames counted in the last window of just over one
				// second.
				fps = frCount;
				frCount = 0;
			} else {
				frCount++;
			}

			// Animation..
			frameElapsed = System.currentTimeMillis() - lastFrameEnd;

			// Caps the loop at one frame per 66 ms, about 15 fps. Example: a frame that took 40 ms
			// sleeps 26 ms. On the first pass lastFrameEnd is 0, so no sleep happens.
			if (frameElapsed < FRAME_SPEED) {
				try {
					Thread.sleep(FRAME_SPEED - frameElapsed);
				} catch (InterruptedException e) {
				}
			}

			lastFrameEnd = System.currentTimeMillis();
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

		paintDevMenu();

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

		stopCurrentSound();
	}

	/**
	 * A key is pressed.
	 *
	 * @param keyCode code of the key that has been pressed.
	 */
	public final void keyPressed(final int keyCode) {
		int key = keyToAction(keyCode);

		// keyToAction returns maxKeysNum for unmapped keys. Both checks skip that value, so it
		// never indexes the arrays.
		if (key != maxKeysNum) {
			keys[key] = true;
		}

		// Only indexes 0..9 are held keys. The star key, pound key and soft keys (10..13) produce
		// taps only.
		if (key <= (maxKeysNum - 6)) {
			keysHeld[key] = true;
		}
	}

	/**
	 * A key is released.
	 *
	 * @param keyCode code of the key that has been released.
	 */
	public final void keyReleased(final int keyCode) {
		int key = keyToAction(keyCode);

		if (key != maxKeysNum) {
			keys[key] = false;
		}

		if (key <= (maxKeysNum - 6)) {
			keysHeld[key] = false;

			keyHoldTime[key] = 0;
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
	 * @param keyIndex code to in question
	 * @return 0 = key not pressed, 1 = key pressed, pressed for n frames.
	 */
	public final static int getKeyState(int keyIndex) {
		// Indexes at or above maxKeysNum, including the "no key" value, read as not pressed.
		if (keyIndex >= maxKeysNum) {
			return 0;
		} else if (keyIndex <= (maxKeysNum - 6)) {
			// Returns the number of frames the key has been held. This is still 0 until updateKeys
			// has run once after the press.
			if (keysHeld[keyIndex]) {
				return keyHoldTime[keyIndex];
			} else if (keys[keyIndex]) {
				return 1;
			}
		} else if (keys[keyIndex]) {
			return 1;
		}

		return 0;
	}

	/**
	 * Used to stop keys working when someone is typing stuff in.
	 *
	 * @param enableKeys true to enable key scanning.
	 */
	public final static void setKeysEnabled(final boolean enableKeys) {
		heldKeysEnabled = enableKeys;

		if (!heldKeysEnabled) {
			for (int ig = 0; ig <= (maxKeysNum - 6); ig++) {
				// clear the held flags.
				keysHeld[ig] = false;

				keyHoldTime[ig] = 0;

				// fast set state to none.
				currentKey = maxKeysNum;
			}
		}
	}

	/**
	 * Update the keys.
	 * Called by thread loop.
	 */
	private static final void updateKeys() {
		// fast set state to none.
		currentKey = maxKeysNum;

		// Only keys 0..9 (maxKeysNum - 6) track hold time.
		for (short holdIdx = 0; holdIdx <= maxKeysNum - 6; holdIdx++) {
			if (heldKeysEnabled) {
				if (keysHeld[holdIdx]) {
					// The hold counter stops at 32000 so it stays below the short limit of 32767.
					if (keyHoldTime[holdIdx] < 32000) {
						keyHoldTime[holdIdx]++;
					}
				}
			} else {
				keysHeld[holdIdx] = false;
			}
		}

		// Only the lowest-numbered active key becomes currentKey each frame. Its tap flag is
		// cleared, so a tap is reported once and other tapped keys wait for later frames in index
		// order. A held key 0..9 keeps reporting every frame.
		for (byte keyIdx = 0; keyIdx < maxKeysNum; keyIdx++) {
			if (keys[keyIdx]) {
				// fast set state to current.
				currentKey = keyIdx;
				keys[keyIdx] = false;

				return;
			} else if (keyIdx <= (maxKeysNum - 6)) {
				if (keysHeld[keyIdx]) {
					// fast set state to current.
					currentKey = keyIdx;
					keys[keyIdx] = false;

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
				drawArgs[0] - drawArgs[6],
				drawArgs[1] - drawArgs[7],
				drawArgs[4],
				drawArgs[5]);

		// The clip set above limits drawing to the cell at (x - anchorX, y - anchorY). The whole
		// image is then shifted left and up by the source offset so that only that cell shows.
		// Example: position (50,60), anchor (8,16) and source (32,0) give a clip at (42,44) and an
		// image drawn at (10,44).
		if (drawArgs[8] == 0) {
			/*--- No transform so paint normally ---*/
			graphics.drawImage(
					img,
					drawArgs[0] - drawArgs[6] - drawArgs[2],
					drawArgs[1] - drawArgs[7] - drawArgs[3],
					Graphics.TOP | Graphics.LEFT);
		} else {
			/*--- transform and use dgraphics ---*/
			dgraphics.drawImage(
					img,
					drawArgs[0] - drawArgs[6] - drawArgs[2],
					drawArgs[1] - drawArgs[7] - drawArgs[3],
					Graphics.TOP | Graphics.LEFT,
					drawArgs[8]);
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
		// currentSlot must index an entry of slots. Its initial value of -1 does not.
		img = slots[currentSlot].frames[slots[currentSlot].currentFrame];
	}

	/**
	 * Transform specified flip number onto drawing array.
	 *
	 * @param flipIndex index of the transform in {@link #FLIP_CONST}.
	 */
	private static final void applyTransform(final int flipIndex) {
		// Rewrites drawArgs[] so that a DirectGraphics transform shows the same source rectangle at the
		// same anchor. drawArgs[2..3] are the source x/y, drawArgs[4..5] the drawn size, drawArgs[6..7] the anchor
		// and drawArgs[8] the transform. The 90-degree rotation is applied before the flips, and the
		// flips then use the already swapped sizes. Reordering these steps mirrors the wrong axis.
		int width, height;
		int flipBits, swapTmp;

		flipBits = FLIP_CONST[flipIndex];

		width = img.getWidth();
		height = img.getHeight();

		/*--- calculating rotation first ---*/
		if ((flipBits & 0x1ff) == DirectGraphics.ROTATE_90) {
			// rotate the source offset
			swapTmp = drawArgs[2];

			// Example: in a 32x64 image, a cell at source y 16 with height 8 gets new source x 64
			// - 16 - 8 = 40, and its old source x becomes the new source y.
			drawArgs[2] = height - drawArgs[3] - drawArgs[5];

			drawArgs[3] = swapTmp;

			// swap width and height
			swapTmp = height;

			height = width;

			width = swapTmp;

			// rotate the anchor offset
			swapTmp = drawArgs[6];

			drawArgs[6] = drawArgs[5] - drawArgs[7];

			drawArgs[7] = swapTmp;

			// swap drawing size X+Y to reflect rotation
			swapTmp = drawArgs[4];

			drawArgs[4] = drawArgs[5];

			drawArgs[5] = swapTmp;
		}

		if ((flipBits & DirectGraphics.FLIP_VERTICAL) == DirectGraphics.FLIP_VERTICAL) {
			// mirror source y and anchor y
			drawArgs[3] = (height - (drawArgs[3] + drawArgs[5]));

			// A vertical flip mirrors the source y inside the image height and the anchor y inside
			// the cell. Example: with cell height 20 and anchor y 5, the new anchor y is 15.
			drawArgs[7] = drawArgs[5] - drawArgs[7];
		}

		if ((flipBits & DirectGraphics.FLIP_HORIZONTAL) == DirectGraphics.FLIP_HORIZONTAL) {
			// mirror source x and anchor x
			drawArgs[2] = width - (drawArgs[2] + drawArgs[4]);

			// A horizontal flip does the same along x, using the width, which is already swapped
			// if a rotation was applied.
			drawArgs[6] = drawArgs[4] - drawArgs[6];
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
		int flipBits, rotDegrees;

		flipBits = flip;

		rotDegrees = flipBits & 0x1ff;

		/*--- rotations above 90 become a flip of both axes plus 180 less ---*/
		if (rotDegrees > DirectGraphics.ROTATE_90) {
			// A 180-degree rotation equals flipping both axes, so the flip bits are toggled and
			// 180 is subtracted. Example: ROTATE_270 with no flip becomes both flips plus 90,
			// which is 24666 at index 3. Precedence makes this (toggled flips & flip mask) | (rotDegrees
			// - 180).
			flipBits = ((flipBits ^ DirectGraphics.FLIP_VERTICAL) ^ DirectGraphics.FLIP_HORIZONTAL)
					& (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL) | rotDegrees - 180;
		}

		for (int index = 0; index < FLIP_CONST.length; index++) {
			if (flipBits == FLIP_CONST[index]) {
				return index;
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
		// One slot per pack, so currentSlot indexes packNames.
		slots = new ImageSlot[packNames.length];

		for (int i = 0; i < packNames.length; i++) {
			slots[i] = new ImageSlot();
		}
	}
	
	// Moves the debug menu cursor, or opens and leaves menu pages.
	private static final void handleMenuKey() {
		int itemCount = getItemCount();
		// currentKey holds the last key code. 0 and 1 move the cursor with wrap-around, 2 and 13 go
		// back, and 3, 4 and 12 select.
		switch (currentKey) {
			case 0:
				listSelection--;
				if (listSelection < 0) {
					listSelection = (byte) (itemCount - 1);
				}
				return;
			case 1:
				listSelection++;
				if (listSelection >= itemCount) {
					listSelection = 0;
				}
				return;
			case 2:
			case 13:
				if (devMenuPage == 0) {
					devMenuOpen = false;
					setKeysEnabled(true);
				} else if (devMenuPage == 5 || devMenuPage == 6) {
					devMenuPage -= 2;
				} else {
					devMenuPage = 0;
				}
				listSelection = 0;
				return;
			case 3:
			case 4:
			case 12:
				if (devMenuPage == 0) {
					// Selecting on the main page opens the page numbered one past the chosen item.
					devMenuPage = (byte) (listSelection + 1);
				} else if (devMenuPage == 1) {
					overlayShown[listSelection] = !overlayShown[listSelection];
					// Toggling returns early, so the cursor stays on the toggled line.
					return;
				} else if (devMenuPage == 3 || devMenuPage == 4) {
					// The detail pages show the chosen pack or sound, whatever their own cursor does.
					detailIndex = listSelection;
					devMenuPage += 2;
				}
				listSelection = 0;
				return;
		}
	}
	
	private static final void paintDevMenu() {
		if (devMenuOpen) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 176, 208);
			graphics.setColor(0xFFFFFF);
			graphics.drawString(devPageTitles[devMenuPage], (176 - TXTfont.stringWidth(devPageTitles[devMenuPage])) >> 1, 0, 20);
			graphics.drawString(devMenuWords[0], 5, 208 - devLineHeight, 20);
			graphics.drawString(devMenuWords[1], 171 - TXTfont.stringWidth(devMenuWords[1]), 208 - devLineHeight, 20);
			int itemCount = getItemCount();
			for (int i = 0; i < itemCount; i++) {
				drawItemName(i, i == listSelection);
				drawItemValue(i, i == listSelection);
			}
			return;
		}
		int counter = 0;
		for (int i = 0; i < overlayLabels.length; i++) {
			if (overlayShown[i]) {
				counter++;
			}
		}
		if (counter == 0) {
			return;
		}
		// Collects garbage first so the free figure excludes garbage that can be reclaimed. Row 0
		// shows total minus free.
		System.gc();
		Runtime runtime = Runtime.getRuntime();
		memFree = runtime.freeMemory();
		memTotal = runtime.totalMemory();
		graphics.setColor(0xFFFFFF);
		// White band of one line height (devLineHeight) per enabled row.
		graphics.fillRect(0, 0, 176, counter * devLineHeight);
		int y = 0;
		graphics.setColor(0x000000);
		long value = 0;
		for (int i = 0; i < overlayLabels.length; i++) {
			if (overlayShown[i]) {
				graphics.drawString(overlayLabels[i], 0, y, 20);
				switch (i) {
					case 0:
						value = memTotal - memFree;
						break;
					case 1:
						value = memFree;
						break;
					case 2:
						value = memTotal;
						break;
					case 3:
						value = fps;
						break;
				}
				String text = String.valueOf(value);
				graphics.drawString(text, 176 - TXTfont.stringWidth(text), y, 20);
				y += devLineHeight;
			}
		}
	}

	// Advances through the key sequence in devMenuCode; a full match toggles the debug menu.
	private static final void checkCheatCode() {
		// listSelection counts matched keys. A wrong key does not reset the count. A full match
		// flips the flag and restarts the count.
		if (devMenuCode[listSelection] == currentKey) {
			listSelection++;
			if (listSelection == devMenuCode.length) {
				cheatON = !cheatON;
				listSelection = 0;
			}
		}
		// While the code is active, key 11 opens the menu on the main page and calls
		// setKeysEnabled(false).
		if (cheatON && currentKey == 11) {
			devMenuOpen = true;
			devMenuPage = 0;
			listSelection = 0;
			setKeysEnabled(false);
		}
	}
	
	private static final int getItemCount() {
		switch (devMenuPage) {
			case 0:
				return devMainItems.length;
			case 1:
				return overlayLabels.length;
			case 2:
				return gameVarNames != null ? gameVarNames.length : 0;
			case 3:
				return packNames.length;
			case 4:
				return soundFiles.length;
			case 5:
				return packInfoLabels.length;
			case 6:
				return soundInfoLabels.length;
		}
		// An unknown page yields -1, so the draw loops show no rows.
		return -1;
	}
	
	private static final void drawItemName(int index, boolean selected) {
		// Highlighting applies only on pages whose devPageFlags entry has a bit in 0x6 set.
		selected = (devPageFlags[devMenuPage] & 0x6) > 0 && selected;
		String text = null;
		switch (devMenuPage) {
			case 0:
				text = devMainItems[index];
				break;
			case 1:
				text = overlayLabels[index];
				break;
			case 2:
				text = gameVarNames != null ? gameVarNames[index] : "";
				break;
			case 3:
				text = packNames[index];
				break;
			case 4:
				text = soundFiles[index];
				break;
			case 5:
				text = packInfoLabels[index];
				break;
			case 6:
				text = soundInfoLabels[index];
				break;
		}
		// Rows start two line heights down, below the title. With devLineHeight 12, row 3 sits at 24 +
		// 36 = 60.
		int y = (devLineHeight << 1) + devLineHeight * index;
		graphics.setColor(selected ? 0x00FF00 : 0xFFFFFF);
		graphics.drawString(text, 5, y, 20);
	}

	private static final void drawItemValue(int index, boolean selected) {
		// Bit 0x1 marks a page with no right-hand value column.
		if ((devPageFlags[devMenuPage] & 0x1) > 0) {
			return;
		}
		selected = (devPageFlags[devMenuPage] & 0x6) > 0 && selected;
		String text = null;
		switch (devMenuPage) {
			case 1:
				text = overlayShown[index] ? devMenuWords[0x2] : devMenuWords[0x3];
				break;
			case 3:
				text = slots[index].loaded ? devMenuWords[0x4] : devMenuWords[0x5];
				break;
			case 4:
				text = soundPlayers[index] != null ? devMenuWords[0x4] : devMenuWords[0x5];
				break;
			case 5:
				if (index == 0) {
					text = packNames[detailIndex];
				} else if (index == 1) {
					text = slots[detailIndex].loaded ? String.valueOf(slots[detailIndex].frames[slots[detailIndex].currentFrame].getWidth()) : devMenuWords[0x5];
				} else if (index == 2) {
					text = String.valueOf(slots[detailIndex].refCount) + " / " + String.valueOf(paletteCounts[detailIndex]);
				}
				break;
			case 6:
				if (index == 0) {
					text = soundFiles[detailIndex];
				} else if (index == 1) {
					text = String.valueOf(soundStates[detailIndex]);
				} else if (index == 0x2) {
					text = soundLoops[detailIndex] ? "SI" : "NO";
				} else if (index == 0x3) {
					text = soundFlags[detailIndex] ? "SI" : "NO";
				} else if (index == 0x4) {
					text = String.valueOf(SONGLENGTH[detailIndex]);
				}
				break;
		}
		int y = (devLineHeight << 1) + devLineHeight * index;
		graphics.setColor(selected ? 0x00FF00 : 0xFFFFFF);
		graphics.drawString(text, 171 - TXTfont.stringWidth(text), y, 20);
	}

	public static final int randomRange(int min, int max) {
		// Yields min to max inclusive. The unsigned shift keeps nextInt() non-negative before the
		// modulo. For example, min 2 and max 5 give n % 4 + 2, which is in 2..5. max must be at
		// least min, because max == min - 1 divides by zero.
		return (rdm.nextInt() >>> 1) % (max + 1 - min) + min;
	}

	public static void initSpriteEngine() {
		spriteAnim = new short[50];
		spritePack = new byte[50];
		spritePalette = new byte[50];
		spriteAnimFrame = new byte[50];
		spriteFlags = new byte[50];
		spriteX = new short[50];
		spriteY = new short[50];
		spriteZ = new short[50];
		spriteSizeX = new byte[50];
		spriteSizeY = new byte[50];
		spriteCellHeight = new byte[50];
		spriteOffsetX = new byte[50];
		spriteOffsetY = new byte[50];
		spriteSortLayer = new byte[50];
		bakedTiles = new byte[50];
		sortSlots = new short[50];
		sortScreenX = new short[50];
		sortScreenY = new short[50];
		queueX = new byte[50];
		queueY = new byte[50];
		queueZ = new byte[50];
		queueType = new byte[50];
		queueFrame = new byte[50];
		loadTileTable();
		bufferWidth = 10;
		bufferHeight = 10;
		clampToMap = true;
		headroom = 88;
		lastMapOffsetX = mapOffsetX;
		lastMapOffsetY = mapOffsetY;
		clearSpriteFlags();
	}
	
	public static void clearSpriteFlags() {
		for (int index = 0; index < 50; index++) {
			spriteFlags[index] = 0;
		}
	}
	
	public static void setTranslation(int x, int y) {
		viewTranslateX = x;
		viewTranslateY = y;
	}

	public static void setBufferSize(int width, int height) {
		bufferWidth = width;
		bufferHeight = height;
	}
	
	public static void resetView() {
		mapOffsetX = mapOffsetY = cameraTargetX = cameraTargetY = 0;
		lastMapOffsetX = mapOffsetX;
		lastMapOffsetY = mapOffsetY;
		// The back buffer is created only once, at the size set at that moment. Later
		// setBufferSize calls do not resize it.
		if (bufferImage == null) {
			bufferImage = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = bufferImage.getGraphics();
			bufferGraphics.setColor(0, 0, 0);
		}
	}

	public static void setCoverRows(int rowsToCheck) {
		coverRows = rowsToCheck;
	}

	// Redraws the uncovered strips of the wrapping back buffer, then blits it in up to four pieces.
	public static void renderFrame(Graphics canvasGraphics) {
		int clipX = canvasGraphics.getClipX();
		int clipY = canvasGraphics.getClipY();
		int clipWidth = canvasGraphics.getClipWidth();
		int clipHeight = canvasGraphics.getClipHeight();
		int width = bufferWidth;
		int height = bufferHeight;
		centerView(width, height);
		if (forceRedraw) {
			resetClip();
		}
		setGraphics(bufferGraphics);
		// From here until the matching call below, mapData holds the bakedTiles values of the baked
		// sprites.
		swapBakedTiles();
		int startX = ringOriginX;
		int startY = ringOriginY;
		if (strip1Active) {
			// A non-zero ringOriginY means the buffer rows are rotated. Each full-height strip is
			// then drawn in two parts around the wrap row.
			if (ringOriginY == 0) {
				drawTiles(bufferGraphics, strip1X, strip1Y, strip1OriginX, 0, strip1W, strip1H);
			} else {
				drawTiles(bufferGraphics, strip1X, startY, strip1OriginX, 0, strip1W, height - startY);
				drawTiles(bufferGraphics, strip1X, 0, strip1OriginX, height - startY, strip1W, startY);
			}
		}
		if (strip2Active) {
			if (ringOriginY == 0) {
				drawTiles(bufferGraphics, strip2X, strip2Y, strip2OriginX, 0, strip2W, strip2H);
			} else {
				drawTiles(bufferGraphics, strip2X, startY, strip2OriginX, 0, strip2W, height - startY);
				drawTiles(bufferGraphics, strip2X, 0, strip2OriginX, height - startY, strip2W, startY);
			}
		}
		if (strip3Active) {
			if (ringOriginX == 0) {
				drawTiles(bufferGraphics, clipY, strip3Y, 0, strip3OriginY, strip3W, strip3H);
			} else {
				drawTiles(bufferGraphics, startX, strip3Y, 0, strip3OriginY, width - startX, strip3H);
				drawTiles(bufferGraphics, 0, strip3Y, width - startX, strip3OriginY, startX, strip3H);
			}
		}
		if (strip4Active) {
			if (ringOriginX == 0) {
				drawTiles(bufferGraphics, strip4X, strip4Y, 0, strip4OriginY, strip4W, strip4H);
			} else {
				drawTiles(bufferGraphics, startX, strip4Y, 0, strip4OriginY, width - startX, strip4H);
				drawTiles(bufferGraphics, 0, strip4Y, width - startX, strip4OriginY, startX, strip4H);
			}
		}
		// After resetClip the whole buffer is redrawn anyway, so any queued sprite redraws are
		// dropped instead of drawn.
		if (forceRedraw) {
			forceRedraw = false;
			queueCount = 0;
		} else {
			drawPendingSprites(width, height);
		}
		restoreGraphics();
		// Offset set by setTranslation. It is undone before the caller's clip is restored.
		canvasGraphics.translate(viewTranslateX, viewTranslateY);
		canvasGraphics.setClip(0, 0, width, height);
		// The buffer is a ring whose origin is (ringOriginX, ringOriginY). It is blitted as 1, 2 or 4
		// pieces so that the origin lands at the top-left of the view.
		if (ringOriginX == 0) {
			if (ringOriginY == 0) {
				canvasGraphics.drawImage(bufferImage, 0, 0, 20);
			} else {
				canvasGraphics.drawImage(bufferImage, 0, -startY, 20);
				canvasGraphics.drawImage(bufferImage, 0, height - startY, 20);
			}
		} else {
			if (ringOriginY == 0) {
				canvasGraphics.drawImage(bufferImage, -startX, 0, 20);
				canvasGraphics.drawImage(bufferImage, width - startX, 0, 20);
			} else {
				canvasGraphics.drawImage(bufferImage, -startX, -startY, 20);
				canvasGraphics.setClip(width - startX, 0, startX, height - startY);
				canvasGraphics.drawImage(bufferImage, width - startX, -startY, 20);
				canvasGraphics.setClip(0, height - startY, width - startX, startY);
				canvasGraphics.drawImage(bufferImage, -startX, height - startY, 20);
				canvasGraphics.setClip(width - startX, height - startY, startX, startY);
				canvasGraphics.drawImage(bufferImage, width - startX, height - startY, 20);
			}
		}
		canvasGraphics.setClip(0, 0, width, height);
		sortObjects();
		drawObjects(canvasGraphics, width, height);
		// This second swap undoes the one made before the tile redraw, so mapData ends the frame as
		// it began.
		swapBakedTiles();
		canvasGraphics.translate(-viewTranslateX, -viewTranslateY);
		canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Redraws a screen rectangle into the back buffer, splitting it where it wraps around the edges.
	private static void drawClipped(int x, int y, int w, int h, int limitX, int limitY) {
		// Converts the view rectangle to buffer coordinates and clamps it to 0..limit. It returns
		// early when nothing is left.
		int px = x + mapOffsetX;
		int py = y + mapOffsetY;
		if (px < 0) {
			if (px + w <= 0) {
				return;
			}
			w += px;
			px = 0;
		}
		if (py < 0) {
			if (py + h <= 0) {
				return;
			}
			h += py;
			py = 0;
		}
		if (px + w > limitX) {
			if (px >= limitX) {
				return;
			}
			w = limitX - px;
		}
		if (py + h > limitY) {
			if (py >= limitY) {
				return;
			}
			h = limitY - py;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		// Shifts by the ring origin. Parts past limitX or limitY wrap to the start of the buffer.
		int sx = px + ringOriginX;
		int sy = py + ringOriginY;
		// The rectangle straddles the right edge. It is split in two, or in four if it also
		// straddles the bottom edge.
		if (sx + w > limitX && sx < limitX) {
			if (sy + h <= limitY || (sy >= limitY)) {
				int dy = sy;
				int srcY = sy - ringOriginY;
				if (sy >= limitY) {
					dy = sy - limitY;
				}
				drawTiles(bufferGraphics, sx, dy, sx - ringOriginX, srcY, limitX - sx, h);
				drawTiles(bufferGraphics, 0, dy, limitX - ringOriginX, srcY, sx + w - limitX, h);
				return;
			}
			drawTiles(bufferGraphics, sx, sy, sx - ringOriginX, sy - ringOriginY, limitX - sx, limitY - sy);
			drawTiles(bufferGraphics, 0, sy, limitX - ringOriginX, sy - ringOriginY, sx + w - limitX, limitY - sy);
			drawTiles(bufferGraphics, sx, 0, sx - ringOriginX, limitY - ringOriginY, limitX - sx, sy + h - limitY);
			drawTiles(bufferGraphics, 0, 0, limitX - ringOriginX, limitY - ringOriginY, sx + w - limitX, sy + h - limitY);
			return;
		}
		int dx = sx;
		int srcX = sx - ringOriginX;
		// The rectangle lies wholly past the right edge, so it is drawn wrapped to the left.
		if (sx >= limitX) {
			dx = sx - limitX;
		}
		if (sy + h <= limitY) {
			drawTiles(bufferGraphics, dx, sy, srcX, sy - ringOriginY, w, h);
		} else {
			if (sy < limitY) {
				drawTiles(bufferGraphics, dx, sy, srcX, sy - ringOriginY, w, limitY - sy);
				drawTiles(bufferGraphics, dx, 0, srcX, limitY - ringOriginY, w, sy + h - limitY);
			} else {
				drawTiles(bufferGraphics, dx, sy - limitY, srcX, sy - ringOriginY, w, h);
			}
		}
	}
	
	private static void drawPendingSprites(int maxX, int maxY) {
		for (int i = 0; i < queueCount; i++) {
			byte item;
			// Queued ids are stored shifted by -128 to fit a byte.
			if ((item = queueType[i]) < 125) {
				// Undoes the shift: a stored -118 gives index 10. Ids 253 to 255 are stored as 125
				// to 127 and never pass the check above, so they are never redrawn.
				int index = item + 128;
				if (tileTypeAnim[index] >= 0) {
					tileToScreen(queueX[i], queueY[i]);
					int sx = screenPosX + tileTypeOffsetX[index];
					// Each row level lifts the sprite by 11 pixels.
					int sy = screenPosY + 11 + tileTypeOffsetY[index] - queueZ[i] * 11;
					spriteDrawArgs[0] = tileTypeAnim[index];
					spriteDrawArgs[1] = queueFrame[i];
					byte flags = tileTypeFlags[index];
					int extraFlags = 0;
					if ((flags & 0x40) > 0) {
						extraFlags = 8192;
						sx += 2;
					}
					if ((flags & 0x80) > 0) {
						extraFlags |= 16384;
						sy++;
					}
					spriteDrawArgs[2] = extraFlags;
					spriteDrawArgs[3] = -1;
					setFrame(tileTypePack[index], (byte) 0);
					getSpriteBounds(spriteDrawArgs, spriteBounds);
					int w = spriteBounds[0];
					int h = spriteBounds[1];
					int dx = sx - spriteBounds[2];
					int dy = sy - spriteBounds[3];
					// Only rectangles that overlap the visible area after the view offset are
					// redrawn into the back buffer.
					if (dx + mapOffsetX <= maxX && dy + mapOffsetY <= maxY && dx + mapOffsetX + w >= 0 && dy + mapOffsetY + h >= 0) {
						drawClipped(dx, dy, w, h, maxX, maxY);
					}
				}
			}
		}
		// The queue is drained on every pass, including entries that were skipped.
		queueCount = 0;
	}

	// Works out which strips of the wrapping back buffer a scroll by (dx, dy) leaves to be redrawn.
	private static void computeWrapClip(int dx, int dy) {
		int absDx = dx < 0 ? -dx : dx;
		int absDy = dy < 0 ? -dy : dy;
		int width = bufferImage.getWidth();
		int height = bufferImage.getHeight();
		int startX = ringOriginX;
		int startY = ringOriginY;
		strip1Active = strip2Active = strip3Active = strip4Active = false;
		// A scroll of a full buffer width or height leaves nothing reusable. The ring origin
		// resets to 0,0 and the whole buffer is marked for redraw.
		if (absDx >= width || absDy >= height) {
			ringOriginX = 0;
			ringOriginY = 0;
			strip1Y = 0;
			strip1X = 0;
			strip1W = width;
			strip1H = height;
			strip1OriginX = 0;
			strip1Active = true;
			return;
		}
		if (dx > 0) {
			// Wrapping case. Example: width 176, startX 170, dx 10. The first strip is 6 columns
			// at 170. The second strip is 4 columns at 0. The new origin is 4.
			if (startX + dx >= width) {
				strip1X = startX;
				strip1Y = 0;
				strip1W = width - startX;
				strip1H = height;
				strip1OriginX = width - dx;
				strip1Active = true;
				// Landing exactly on the width needs no second strip, and the origin returns to 0.
				if (startX + dx > width) {
					strip2X = strip2Y = 0;
					strip2W = dx - strip1W;
					strip2H = height;
					strip2Active = true;
					strip2OriginX = strip1OriginX + strip1W;
					ringOriginX = strip2W;
				} else {
					ringOriginX = 0;
				}
			} else {
				strip1X = startX;
				strip1Y = 0;
				strip1W = dx;
				strip1H = height;
				strip1Active = true;
				ringOriginX = startX + dx;
				strip1OriginX = width - dx;
			}
		} else if (dx < 0) {
			// Example: startX 3, dx -10. The second strip is the 7 columns at 169. If startX is
			// not 0, the first 3 columns are redrawn as well. The origin moves to 169.
			if (startX + dx < 0) {
				strip2W = absDx - startX;
				strip2X = width - strip2W;
				strip2Y = 0;
				strip2H = height;
				strip2OriginX = 0;
				strip2Active = true;
				if (startX != 0) {
					strip1X = 0;
					strip1Y = 0;
					strip1W = startX;
					strip1H = height;
					strip1OriginX = strip2W;
					strip1Active = true;
				}
				ringOriginX = strip2X;
			} else {
				strip1X = startX + dx;
				strip1Y = 0;
				strip1W = absDx;
				strip1H = height;
				strip1Active = true;
				strip1OriginX = 0;
				ringOriginX = strip1X;
			}
		}
		// Horizontal strips were set above. The vertical ones are added here, so a diagonal scroll
		// can mark up to four regions.
		if (dy > 0) {
			if (startY + dy >= height) {
				strip3X = 0;
				strip3Y = startY;
				strip3W = width;
				strip3H = height - startY;
				strip3OriginY = height - dy;
				strip3Active = true;
				if (startY + dy > height) {
					strip4X = 0;
					strip4Y = 0;
					strip4W = width;
					strip4H = dy - strip3H;
					strip4OriginY = strip3OriginY + strip3H;
					strip4Active = true;
					ringOriginY = strip4H;
					return;
				}
				ringOriginY = 0;
				return;
			}
			strip3X = 0;
			strip3Y = startY;
			strip3W = width;
			strip3H = dy;
			strip3Active = true;
			strip3OriginY = height - dy;
			ringOriginY = startY + dy;
			return;
		}
		if (dy < 0) {
			if (startY + dy < 0) {
				strip4X = 0;
				strip4H = absDy - startY;
				strip4Y = height - strip4H;
				strip4W = width;
				strip4OriginY = 0;
				strip4Active = true;
				if (startY != 0) {
					strip3X = 0;
					strip3Y = 0;
					strip3W = width;
					strip3H = startY;
					strip3OriginY = strip4H;
					strip3Active = true;
				}
				ringOriginY = strip4Y;
				return;
			}
			strip3X = 0;
			strip3Y = startY + dy;
			strip3W = width;
			strip3H = absDy;
			strip3Active = true;
			strip3OriginY = 0;
			ringOriginY = strip3Y;
			return;
		}
	}

	/**
	 * Marks the whole buffer for redraw with the origin at 0,0, and drops any queued sprites.
	 */
	public static void resetClip() {
		strip1X = 0;
		strip1W = bufferImage.getWidth();
		strip1Y = 0;
		strip1H = bufferImage.getHeight();
		strip1OriginX = 0;
		strip1Active = true;
		ringOriginX = ringOriginY = 0;
		strip3Active = strip2Active = strip4Active = false;
		lastMapOffsetX = mapOffsetX;
		lastMapOffsetY = mapOffsetY;
		queueCount = 0;
	}

	/**
	 * At most 50 entries fit before drawPendingSprites or resetClip empties the queue. x, y, layerNo
	 * and frameNo are cast to byte, so they must fit in -128..127.
	 */
	public static void queueSprite(int typeId, int frameNo, int x, int y, int layerNo) {
		queueX[queueCount] = (byte) x;
		queueY[queueCount] = (byte) y;
		queueZ[queueCount] = (byte) layerNo;
		queueType[queueCount] = (byte) (typeId - 128);
		queueFrame[queueCount] = (byte) frameNo;
		queueCount++;
	}

	public static void bakeSprite(int index, int value, int mode) {
		snapToTile(index);
		if (mode == 0) {
			queueSprite(value, 0, tileCursorX, tileCursorY, tileCursorZ);
			setObjectBaked(index, true);
			// Stored with the same -128 shift used by the queue.
			bakedTiles[index] = (byte) (value - 128);
		}
		setObjectVisible(index, false);
	}

	public static void unbakeSprite(int index, int value, int mode) {
		snapToTile(index);
		if (mode == 0) {
			queueSprite(value, 0, tileCursorX, tileCursorY, tileCursorZ);
			setObjectBaked(index, false);
		}
		setObjectVisible(index, true);
	}

	private static void swapBakedTiles() {
		for (int index = 0; index < 50; index++) {
			// A byte that is at most 0 with bit 0x10 set has both 0x80 and 0x10 set. Only such
			// sprites are swapped.
			if ((spriteFlags[index] & 0x10) != 0 && spriteFlags[index] <= 0) {
				snapToTile(index);
				if (inBounds(tileCursorX, tileCursorY, tileCursorZ)) {
					int cell = cellIndex(tileCursorX, tileCursorY, tileCursorZ);
					byte temp = bakedTiles[index];
					bakedTiles[index] = mapData[cell];
					mapData[cell] = temp;
				}
			}
		}
	}

	private static void centerView(int viewW, int viewH)
	{
		mapOffsetX = -cameraTargetX + (viewW >> 1);
		mapOffsetY = -cameraTargetY + (viewH >> 1);
		if (clampToMap)
		{
			if (viewW >= mapRight - mapLeft)
				mapOffsetX = (viewW - (mapRight - mapLeft) >> 1) - mapLeft;
			else
			{
				int k;
				if ((k = viewW - (mapOffsetX + mapRight)) > 0)
					mapOffsetX += k;
				if ((k = mapOffsetX + mapLeft) > 0)
					mapOffsetX -= k;
			}
			// mapBottom and mapTopLimit hold the bottom and top screen bounds here. If the level
			// is smaller than the screen it is centered, otherwise the view is clamped so no area
			// past the level shows.
			if (viewH >= mapBottom - mapTopLimit)
				mapOffsetY = (viewH - (mapBottom - mapTopLimit) >> 1) - mapTopLimit;
			else
			{
				int l;
				if ((l = viewH - (mapOffsetY + mapBottom)) > 0)
					mapOffsetY += l;
				if ((l = mapOffsetY + mapTopLimit) > 0)
					mapOffsetY -= l;
			}
		}

		// Normally only the scroll delta since the last frame is passed on. After a map load the
		// full reset path is taken once.
		if (!mapReloaded)
		{
			computeWrapClip(-(mapOffsetX - lastMapOffsetX), -(mapOffsetY - lastMapOffsetY));
			lastMapOffsetX = mapOffsetX;
			lastMapOffsetY = mapOffsetY;
			return;
		}
		else
		{
			resetClip();
			mapReloaded = false;
			return;
		}
	}

	public static int getBodyWidth(int i)
	{
		// Sizes are stored with a -128 bias, so a stored byte b means b + 128, in the range 0 to
		// 255.
		return tileTypeSizeX[i] + 128;
	}

	public static int getBodyHeight(int i)
	{
		return tileTypeSizeY[i] + 128;
	}

	public static int getTileHeight(int i)
	{
		return tileTypeFlags[i] & 7;
	}

	public static boolean isTileFlipped(int i)
	{
		if ((tileTypeFlags[i] & 0x40) > 0)
			return true;
		return false;
	}

	public static boolean isTileSolid(int i)
	{
		if ((tileTypeFlags[i] & 0x10) > 0)
			return true;
		return false;
	}

	public static int getSpriteSizeX(int i)
	{
		return spriteSizeX[i] + 128;
	}

	public static void setSpriteSizeX(int i, int j)
	{
		// j must be 0 to 255 to survive the byte bias.
		spriteSizeX[i] = (byte) (j - 128);
	}

	public static int getSpriteSizeY(int i)
	{
		return spriteSizeY[i] + 128;
	}

	public static void setSpriteSizeY(int i, int j)
	{
		spriteSizeY[i] = (byte) (j - 128);
	}

	public static void setObjectFlipped(int i, boolean flag)
	{
		if (flag)
		{
			spriteFlags[i] |= 1;
			return;
		}
		spriteFlags[i] &= ~1;
	}

	// Bit 4 marks a hidden object, so it is cleared to make the object visible.
	public static void setObjectVisible(int i, boolean flag)
	{
		if (flag)
		{
			spriteFlags[i] &= ~4;
			return;
		}
		spriteFlags[i] |= 4;
	}

	public static void setFillColor(int r, int g, int b)
	{
		fillColor[0] = r;
		fillColor[1] = g;
		fillColor[2] = b;
	}

	public static void setObjectCustomFrame(int i, boolean flag)
	{
		if (flag)
		{
			spriteFlags[i] |= 8;
			return;
		}
		spriteFlags[i] &= ~8;
	}

	public static void setObjectTileSnapped(int i, boolean flag)
	{
		if (flag)
		{
			spriteFlags[i] |= 0x40;
			return;
		}
		spriteFlags[i] &= ~0x40;
	}

	private static void setObjectBaked(int i, boolean flag)
	{
		if (flag)
		{
			spriteFlags[i] |= 0x80;
			return;
		}
		spriteFlags[i] &= ~0x80;
	}

	public static DataInputStream openDataStream()
	{
		return new DataInputStream(openPackStream(1));
	}

	private static void loadTileTable()
	{
		try
		{
			DataInputStream datainputstream;
			(datainputstream = openDataStream()).skip(2L);
			int count;
			// The count is biased by 128, giving 0 to 255 tile types after the 2 skipped header
			// bytes.
			tileTypeFlags = new byte[count = datainputstream.readByte() + 128];
			tileTypeOffsetX = new byte[count];
			tileTypeOffsetY = new byte[count];
			tileTypeSizeX = new byte[count];
			tileTypeSizeY = new byte[count];
			tileTypeAnim = new short[count];
			tileTypePack = new byte[count];
			for (int i = 0; i < count; i++)
			{
				tileTypeFlags[i] = datainputstream.readByte();
				tileTypeOffsetX[i] = datainputstream.readByte();
				tileTypeOffsetY[i] = datainputstream.readByte();
				if ((tileTypeFlags[i] & 0x20) > 0)
				{
					tileTypeSizeX[i] = datainputstream.readByte();
					tileTypeSizeY[i] = datainputstream.readByte();
				}
				else
				{
					// Tiles without their own body size get -117, which reads back as 11.
					tileTypeSizeX[i] = -117;
					tileTypeSizeY[i] = -117;
				}
				tileTypeAnim[i] = datainputstream.readShort();
				// An image pack byte (tileTypePack) follows only when the animation index is 0 or more. A
				// negative index marks a tile with no sprite.
				if (tileTypeAnim[i] >= 0)
					tileTypePack[i] = datainputstream.readByte();
				else
					tileTypePack[i] = -1;
			}
			datainputstream.close();
			return;
		}
		catch (Exception _ex)
		{
			return;
		}
	}

	public static void updateMapBounds(boolean tight)
	{
		int inset = 0;
		if (tight)
			inset = 22;
		// For mapWidth 16 and no inset, mapRight = (8 + 1) * 44 = 396. With mapHeight 16, mapBottom =
		// (15 + 1) * 22 = 352.
		mapRight = ((mapWidth >> 1) + 1) * 44 - inset;
		mapLeft = -(((mapHeight >> 1) + 1) * 44 - inset);
		mapBottom = ((mapWidth + mapHeight - 1 >> 1) + 1) * 22;
		mapTop = -11 * mapLayerCount;
		mapTopLimit = mapTop - headroom;
	}

	// Shrinks the scroll bounds to the screen area actually covered by drawable tiles.
	public static void fitMapBounds(boolean tight)
	{
		// If no drawable tile exists, these sentinels stay in place and the bounds come out
		// inverted.
		int left = 32767;
		int right = -32767;
		int top = 32767;
		int bottom = -32767;
		for (int row = 0; row < mapHeight; row++)
		{
			int rowBase = row * rowStride;
			for (int col = 0; col < mapWidth; col++)
			{
				int cellBase = rowBase + col * mapLayerCount;
				for (int z = 0; z < mapLayerCount; z++)
				{
					byte tile;
					if ((tile = mapData[cellBase + z]) < 125 && tileTypeAnim[tile + 128] >= 0)
					{
						tileToScreen(col, row);
						if (screenPosX < left)
							left = screenPosX;
						if (screenPosX > right)
							right = screenPosX;
						// Moves to the tile's base, then the top subtracts (layer + tile height) *
						// 11.
						screenPosY += 22;
						int tileTop;
						if ((tileTop = screenPosY - (z + getTileHeight(tile + 128)) * 11) < top)
							top = tileTop;
						if (screenPosY > bottom)
							bottom = screenPosY;
					}
				}
			}
		}
		// Unless tight, the horizontal bounds are widened by half a tile (22) on each side.
		if (!tight)
		{
			right += 22;
			left -= 22;
		}
		mapRight = right;
		mapLeft = left;
		mapBottom = bottom;
		mapTop = top;
		mapTopLimit = top - headroom;
	}

	public static boolean loadMapRecord(int roomId)
	{
		try
		{
			DataInputStream datainputstream;
			datainputstream = openDataStream();
			// The first short is the byte count from after it to the start of the record list.
			datainputstream.skip(datainputstream.readShort());
			boolean flag = readMapRecord(roomId, datainputstream);
			datainputstream.close();
			return flag;
		}
		catch (Exception _ex)
		{
			return false;
		}
	}

	public static boolean readMapRecord(int roomId, DataInputStream datainputstream)
	{
		try
		{
			do
			{
				short recordLength;
				// Each record starts with a length short, and a length of 0 ends the list. The
				// length counts the id byte that follows, which is why recordLength - 1 bytes are skipped
				// to reach the next record.
				if ((recordLength = datainputstream.readShort()) == 0)
					return false;
				if (datainputstream.readByte() + 128 == roomId)
					break;
				datainputstream.skip(recordLength - 1);
			}
			while (true);
			int l;
			// The low nibble is the width and the high nibble the height, both in blocks of 8
			// cells. Depth comes from the next byte shifted right by one.
			int blocksWide = (l = datainputstream.readByte()) & 0xf;
			int blocksHigh = l >> 4 & 0xf;
			l = datainputstream.readByte() >> 1;
			setMapSize(blocksWide, blocksHigh, l);
			int layerBlocks;
			// Layers are read in blocks of 4, rounded up. A depth of 6 gives 2 blocks, and a depth
			// of 8 also gives 2.
			if ((l & 3) != 0)
				layerBlocks = (l >> 2) + 1;
			else
				layerBlocks = l >> 2;
			for (int rowBlock = 0; rowBlock < blocksHigh; rowBlock++)
			{
				for (int colBlock = 0; colBlock < blocksWide; colBlock++)
					for (int zBlock = 0; zBlock < layerBlocks; zBlock++)
						readTileBlock(datainputstream, colBlock, rowBlock, zBlock);

			}

			// This must run after every tile is placed, or columns filled later would stay marked
			// 125.
			markEmptyColumns();
			// Forces the next centerView to take the reset path instead of the scroll-delta path.
			mapReloaded = true;
			return true;
		}
		catch (Exception _ex)
		{
			return false;
		}
	}

	private static void readTileBlock(DataInput datainput, int blockX, int blockY, int blockZ) throws IOException
	{
		int blockBaseX = blockX << 3;
		int blockBaseY = blockY << 3;
		int blockBaseZ = blockZ << 2;
		int typeCount;
		// The data is a count of tile types, each followed by a count of positions. Each position
		// byte packs x in bits 0-2, y in bits 3-5 and the layer in bits 6-7, all relative to this
		// block.
		for (typeCount = datainput.readByte() + 128; typeCount > 0; typeCount--)
		{
			int tileTypeIdx = datainput.readByte() + 128;
			for (int posCount = datainput.readByte() + 128; posCount > 0; posCount--)
			{
				byte packedPos;
				int posX = ((packedPos = datainput.readByte()) & 7) + blockBaseX;
				int posY = (packedPos >> 3 & 7) + blockBaseY;
				int posZ = (packedPos >> 6 & 3) + blockBaseZ;
				// Object tiles become sprites and are never written into cells.
				if ((tileTypeFlags[tileTypeIdx] & 0x20) > 0)
				{
					registerObject(createSprite(tileTypeIdx, posX, posY, posZ), tileTypeIdx);
				}
				else
					setCellTile(tileTypeIdx, posX, posY, posZ);
			}

		}

	}

	/**
	 * Cells are laid out as row * rowStride + col * mapLayerCount + z. For 2 by 1 blocks and depth 3,
	 * the map is 16 by 8, rowStride is 48 and mapData holds 384 bytes.
	 */
	public static void setMapSize(int wBlocks, int hBlocks, int depthLayers)
	{
		mapWidth = wBlocks << 3;
		mapHeight = hBlocks << 3;
		mapLayerCount = depthLayers;
		mapArea = mapWidth * mapHeight;
		rowStride = mapWidth * mapLayerCount;
		mapData = new byte[mapArea * mapLayerCount];
		clearTiles();
		updateMapBounds(false);
	}

	private static void clearTiles()
	{
		// 127 means empty. Anything 125 or above is skipped when drawing or fitting bounds.
		for (int i = 0; i < mapData.length; i++)
			mapData[i] = 127;

	}

	// Columns with no tile at any height are marked 125 so drawing can skip them quickly.
	private static void markEmptyColumns()
	{
		int columnBase = 0;
		for (int columnNo = 0; columnNo < mapArea;)
		{
			boolean isEmpty = true;
			for (int d = 0; d < mapLayerCount; d++)
			{
				if (mapData[columnBase + d] != 127)
				{
					isEmpty = false;
					break;
				}
			}
			if (isEmpty)
			{
				for (int d = 0; d < mapLayerCount; d++)
				{
					mapData[columnBase + d] = 125;
				}
			}

			columnNo++;
			columnBase += mapLayerCount;
		}

	}

	private static void drawTiles(Graphics g, int clipX, int clipY, int originX, int originY, int clipW, int clipH)
	{
		byte lastPack = -1;
		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(fillColor[0], fillColor[1], fillColor[2]);
		g.fillRect(clipX, clipY, clipW, clipH);
		screenToTileCoords(originX - mapOffsetX, originY - mapOffsetY);
		int startCol = tileCursorX - tileMargin - 2;
		int startRow = tileCursorY - tileMargin;

		int colsPerRow = clipW / 44 + 2 + 2;
		// Extra rows cover tiles raised up to 11 * mapLayerCount pixels above the clip, plus headroom.
		int rowTotal = (clipH + 11 * mapLayerCount + headroom) / 11 + 3 + tileMargin;
		tileToScreen(startCol, startRow);
		int ofsX = screenPosX + mapOffsetX - (originX - clipX);


		int oddRow = 1;

		int clipRightExtent = clipX + clipW;
		int clipBottomExtent = clipY + clipH;

		int tileCol = startCol;
		int tileRow = startRow;
		int dispX = ofsX;
		int dispY = screenPosY + 11 + mapOffsetY - (originY - clipY);
		int diagStep = mapLayerCount - rowStride;


		int rowStartCell = tileRow * rowStride + tileCol * mapLayerCount;

		// Rows of the isometric grid alternate between a half-tile shift to the right and the next row down.
		for(int i = 0; i < rowTotal; i++)
		{
			int tileStartX = tileCol;
			int tileStartY = tileRow;
			int tileIdx = rowStartCell;
			for(int j = 0; j < colsPerRow && tileRow >= 0 && tileCol < mapWidth; j++)
			{
				if(tileCol >= 0 && tileRow < mapHeight)
				{
					for(int tileZ = 0; tileZ < mapLayerCount; tileZ++)
					{
						byte tile;
						if((tile = mapData[tileIdx + tileZ]) >= 125)
							continue;
						int tileTypeIdx;
						if(tileTypeAnim[(tileTypeIdx = 128 + tile)] < 0)
							continue;
						int adjTilePosZ = tileZ * 11;
						int tileDispX = dispX + tileTypeOffsetX[tileTypeIdx];
						int tileDispY = dispY + tileTypeOffsetY[tileTypeIdx] - adjTilePosZ;
						spriteDrawArgs[0] = tileTypeAnim[tileTypeIdx];
						spriteDrawArgs[1] = 0;
						byte tileFlag = tileTypeFlags[tileTypeIdx];
						int rotateVal = 0;
						if((tileFlag & 0x40) > 0)
						{
							rotateVal = 8192;
							tileDispX += 2;
						}
						if((tileFlag & 0x80) > 0)
						{
							rotateVal |= 0x4000;
							tileDispY++;
						}
						spriteDrawArgs[2] = rotateVal;
						spriteDrawArgs[3] = -1;
						// The frame set is changed only when it differs from the one last set.
						if(lastPack != tileTypePack[tileTypeIdx])
							setFrame(lastPack = tileTypePack[tileTypeIdx], (byte)0);
						getSpriteBounds(spriteDrawArgs, spriteBounds);
						int boundLeft;
						int boundTop;
						// Sprites whose bounds miss the clip rectangle are skipped.
						if((boundLeft = tileDispX - spriteBounds[2]) < clipRightExtent && (boundTop = tileDispY - spriteBounds[3]) < clipBottomExtent && boundLeft + spriteBounds[0] > clipX && boundTop + spriteBounds[1] > clipY)
						{
							g.setClip(clipX, clipY, clipW, clipH);
							drawSprite(tileDispX, tileDispY, spriteDrawArgs);
							continue;
						}
					}

				}
				// Stepping col + 1 and row - 1 moves 44 pixels right, and the index changes by
				// mapLayerCount - rowStride.
				tileCol++;
				tileRow--;
				dispX += 44;
				tileIdx += diagStep;
			}

			oddRow = oddRow == 0 ? 1 : 0;
			dispY += 11;
			dispX = ofsX;
			if(oddRow != 0)
			{
				tileCol = tileStartX + 1;
				tileRow = tileStartY;
				rowStartCell += mapLayerCount;
			} else
			{
				tileCol = tileStartX;
				tileRow = tileStartY + 1;
				rowStartCell += rowStride;
				dispX -= 22;
			}
		}
	}

	// Collects the visible objects and sorts them into drawing order.
	private static void sortObjects()
	{
		sortCount = 0;
		// At most 50 object slots are scanned and at most 50 entries collected. An object needs
		// bit 0x10, a spriteAnim of 0 or more, and bit 4 clear.
		for (int i = 0; i < 50 && sortCount < 50; i++)
			if ((spriteFlags[i] & 0x10) != 0 && spriteAnim[i] >= 0 && (spriteFlags[i] & 4) <= 0)
			{
				// Tile-snapped objects are sorted by their snapped tile position, but the loop
				// below puts back their real world position for drawing.
				if ((spriteFlags[i] & 0x40) > 0)
				{
					snapToTile(i);
					tileToScreen(tileCursorX, tileCursorY);
					sortSlots[sortCount] = (short)i;
					sortScreenX[sortCount] = (short)screenPosX;
					sortScreenY[sortCount] = (short)screenPosY;
					sortCount++;
				}
				else
				{
					worldToScreen(spriteX[i], spriteY[i]);
					sortSlots[sortCount] = (short)i;
					sortScreenX[sortCount] = (short)screenPosX;
					sortScreenY[sortCount] = (short)screenPosY;
					sortCount++;
				}
			}

		for (int j = 0; j < sortCount; j++)
		{
			int k = j;
			for (int l = j + 1; l < sortCount; l++)
			{
				byte layerL = spriteSortLayer[sortSlots[l]];
				byte layerK = spriteSortLayer[sortSlots[k]];
				if (layerL < layerK)
					k = l;
				else if (layerL == layerK)
				{
					int screenDy = sortScreenY[l] - sortScreenY[k];
					if ((screenDy >= 0 ? screenDy : -screenDy) < 11)
					{
						int heightDiff;
						// When two objects in the same layer are within 11 pixels of each other
						// vertically, height decides the order. A higher object l goes first only
						// if k reaches above l's base. A lower l goes first unless l reaches above
						// k's base. Equal heights fall through to the screen-Y order.
						if ((heightDiff = spriteZ[sortSlots[l]] - spriteZ[sortSlots[k]]) > 0)
						{
							if (spriteZ[sortSlots[k]] + spriteCellHeight[sortSlots[k]] * 11 > spriteZ[sortSlots[l]])
								k = l;
							continue;
						}
						if (heightDiff < 0)
						{
							if (spriteZ[sortSlots[l]] + spriteCellHeight[sortSlots[l]] * 11 > spriteZ[sortSlots[k]])
								continue;
							k = l;
							continue;
						}
					}
					// Otherwise the smaller screen Y goes first, then the smaller Y plus height,
					// then the lower object index, so the order is always total.
					if (screenDy < 0)
					{
						k = l;
					}
					else if (screenDy == 0)
						if (sortScreenY[l] + spriteZ[sortSlots[l]] < sortScreenY[k] + spriteZ[sortSlots[k]])
							k = l;
						else if (sortScreenY[l] + spriteZ[sortSlots[l]] == sortScreenY[k] + spriteZ[sortSlots[k]] && sortSlots[l] < sortSlots[k])
							k = l;
				}
			}

			if (k != j)
			{
				short swap = sortSlots[j];
				sortSlots[j] = sortSlots[k];
				sortSlots[k] = swap;
				swap = sortScreenX[j];
				sortScreenX[j] = sortScreenX[k];
				sortScreenX[k] = swap;
				swap = sortScreenY[j];
				sortScreenY[j] = sortScreenY[k];
				sortScreenY[k] = swap;
			}
		}

		for (int j = 0; j < sortCount; j++)
		{
			short sortedSlot;
			if ((spriteFlags[sortedSlot = sortSlots[j]] & 0x40) > 0)
			{
				worldToScreen(spriteX[sortedSlot], spriteY[sortedSlot]);
				sortScreenX[j] = (short)screenPosX;
				sortScreenY[j] = (short)screenPosY;
			}
		}

	}

	private static void drawObjects(Graphics g, int viewW, int viewH)
	{
		for (int k = 0; k < sortCount; k++)
		{
			short objSlot = sortSlots[k];
			setFrame(spritePack[objSlot], spritePalette[objSlot]);
			int objScreenX = sortScreenX[k] + spriteOffsetX[objSlot] + mapOffsetX;
			int objScreenY = sortScreenY[k] + spriteOffsetY[objSlot] + mapOffsetY - spriteZ[objSlot];
			int boxSizeX = spriteSizeX[objSlot] + 128;
			int boxSizeY = spriteSizeY[objSlot] + 128;
			// With sizes 10 and 6, x moves by 4 and y by 5 + 3 = 8. One more pixel is added to y
			// when the first size is odd.
			objScreenX += boxSizeX - boxSizeY;
			objScreenY += (boxSizeX >> 1) + (boxSizeY >> 1);
			if ((boxSizeX & 1) > 0)
				objScreenY++;
			if ((spriteFlags[objSlot] & 8) > 0)
			{
				prepareCustomFrame(objSlot);
			}
			else
			{
				spriteDrawArgs[0] = spriteAnim[objSlot];
				spriteDrawArgs[1] = spriteAnimFrame[objSlot];
				byte drawFlags = spriteFlags[objSlot];
				int flipTransform = 0;
				if ((drawFlags & 1) > 0)
				{
					flipTransform = 8192;
					objScreenX += 2;
				}
				if ((drawFlags & 2) > 0)
				{
					flipTransform |= 0x4000;
					objScreenY++;
				}
				spriteDrawArgs[2] = flipTransform;
				spriteDrawArgs[3] = -1;
			}
			getSpriteBounds(spriteDrawArgs, spriteBounds);
			int boundW = spriteBounds[0];
			int boundH = spriteBounds[1];
			int boundLeft = objScreenX - spriteBounds[2];
			int boundTop = objScreenY - spriteBounds[3];
			if (boundLeft < viewW && boundTop < viewH && boundLeft + boundW > 0 && boundTop + boundH > 0)
			{
				g.setClip(0, 0, viewW, viewH);
				drawSprite(objScreenX, objScreenY, spriteDrawArgs);
				// Objects with flag 0x20 do not get the tiles in front of them redrawn.
				if ((spriteFlags[objSlot] & 0x20) <= 0)
					drawCoveringTiles(g, viewW, viewH, boundLeft, boundTop, boundW, boundH, spriteX[objSlot], spriteY[objSlot], spriteZ[objSlot], boxSizeX, boxSizeY, spriteCellHeight[objSlot] * 11);
			}
		}

	}

	// Redraws the tiles around an object that lie in front of it, clipped to the object's rectangle.
	private static void drawCoveringTiles(Graphics g, int screenW, int screenH, int rectX, int rectY, int rectW, int rectH, int objX, int objY, int objZ, int sizeX, int sizeY, int height)
	{
		byte lastPack = -1;
		// Integer division truncates toward zero, so negative coordinates step one more tile down
		// to get the floor. For example, objX = -5 gives -5 / 11 = 0, then -1, then -2.
		int startCol = objX / 11 - 1;
		int startRow = objY / 11 + 1;
		if (objX < 0)
			startCol--;
		if (objY < 0)
			startRow--;
		tileToScreen(startCol, startRow);
		int ofsX = screenPosX + mapOffsetX;
		int ofsY = screenPosY + 11 + mapOffsetY;
		int rectRight = rectX + rectW;
		int rectBottom = rectY + rectH;
		int objEndX = objX + sizeX;
		int objEndY = objY + sizeY;
		int objEndZ = objZ + height;
		int oddRow = 0;

		int tileCol = startCol;
		int tileRow = startRow;
		int dispX = ofsX;

		int rowStartCell = tileRow * rowStride + tileCol * mapLayerCount;
		int diagStep = mapLayerCount - rowStride;


		// coverRows rows of 3 tiles each are checked around the object.
		for(int i = 0; i < coverRows; i++)
		{
			int tileStartX = tileCol;
			int tileStartY = tileRow;
			int tileIdx = rowStartCell;


			for(int j = 0; j < 3 && tileRow >= 0 && tileCol < mapWidth; j++)
			{
				if(tileCol >= 0 && tileRow < mapHeight)
				{
					for(int k = 0; k < mapLayerCount; k++)
					{
						byte tile;
						if((tile = mapData[tileIdx + k]) >= 125)
							continue;
						int tileTypeIdx;
						// Tiles with flag 8 never cover objects, and neither do tiles with no
						// sprite.
						if(tileTypeAnim[(tileTypeIdx = 128 + tile)] < 0 || (tileTypeFlags[tileTypeIdx] & 8) > 0)
							continue;
						int adjTilePosZ = k * 11;
						int adjZ = adjTilePosZ + (tileTypeFlags[tileTypeIdx] & 7) * 11;
						int tilePosX = tileCol * 11;
						int tilePosY = tileRow * 11;
						// A tile is redrawn over the object only if its top is above the object's
						// base, the tile does not end before the object starts on x or y, and it
						// lies past the object's far edge on at least one axis (x, y or height).
						if(objZ < adjZ && objX < tilePosX + 11 && objY < tilePosY + 11 && (tilePosX >= objEndX || tilePosY >= objEndY || adjTilePosZ >= objEndZ))
						{
							int tileDispX = dispX + tileTypeOffsetX[tileTypeIdx];
							int tileDispY = ofsY + tileTypeOffsetY[tileTypeIdx] - adjTilePosZ;
							spriteDrawArgs[0] = tileTypeAnim[tileTypeIdx];
							spriteDrawArgs[1] = 0;
							byte tileFlag = tileTypeFlags[tileTypeIdx];
							int rotateVal = 0;
							if((tileFlag & 0x40) > 0)
							{
								rotateVal = 8192;
								tileDispX += 2;
							}
							if((tileFlag & 0x80) > 0)
							{
								rotateVal |= 0x4000;
								tileDispY++;
							}
							spriteDrawArgs[2] = rotateVal;
							spriteDrawArgs[3] = -1;
							if(lastPack != tileTypePack[tileTypeIdx])
								setFrame(lastPack = tileTypePack[tileTypeIdx], (byte)0);
							getSpriteBounds(spriteDrawArgs, spriteBounds);
							int boundLeft = tileDispX - spriteBounds[2];
							int boundTop = tileDispY - spriteBounds[3];
							int boundRight;
							int boundBottom;
							if(boundLeft < screenW && boundTop < screenH && (boundRight = boundLeft + spriteBounds[0]) > 0 && (boundBottom = boundTop + spriteBounds[1]) > 0 && rectX < boundRight && boundLeft < rectRight && rectY < boundBottom && boundTop < rectBottom)
							{
								g.setClip(rectX, rectY, rectW, rectH);
								drawSprite(tileDispX, tileDispY, spriteDrawArgs);
								continue;
							}
						}
					}

				}
				tileCol++;
				tileRow--;
				dispX += 44;
				tileIdx += diagStep;
			}

			oddRow = oddRow == 0 ? 1 : 0;
			ofsY += 11;
			if(oddRow != 0)
			{
				tileCol = tileStartX + 1;
				tileRow = tileStartY;
				dispX = ofsX + 22;
				rowStartCell += mapLayerCount;
			} else
			{
				tileCol = tileStartX;
				tileRow = tileStartY + 1;
				dispX = ofsX;
				rowStartCell += rowStride;
			}
		}

	}

	// Isometric projection of world coordinates onto the screen.
	public static void worldToScreen(int worldX, int worldY)
	{
		// Splitting off the tile part leaves the result unchanged: screenPosX is always 2 * (worldX -
		// worldY) and screenPosY is worldX + worldY. World (22, 11) gives (22, 33).
		int tileX = worldX / 11 * 11;
		int tileY = worldY / 11 * 11;
		int fracX = worldX - tileX;
		int fracY = worldY - tileY;

		screenPosX = (tileX * 2 - tileY * 2 + fracX * 2 - fracY * 2);
		screenPosY = (tileX + tileY + fracX + fracY);
	}

	public static void screenToTileCoords(int scrX, int scrY)
	{
		// Diamond tiles are 44 pixels wide and 22 high, so doubling y puts both axes on the same
		// scale. Screen (22, 11), the origin of tile (1, 0), gives tileCursorX 1 and tileCursorY 0.
		int i = scrY * 2;

		tileCursorX = ((scrX + i) / 44);
		tileCursorY = ((scrX - i) / -44);

		// Java division truncates toward zero, so a negative sum would land in tile 0. This moves it
		// one tile further negative.
		if ((tileCursorX <= 0) && (scrX + i < 0)) {
			tileCursorX -= 1;
		}

		if ((tileCursorY <= 0) && (i - scrX < 0))
			tileCursorY -= 1;
	}

	public static void tileToScreen(int tileX, int tileY)
	{
		// Same scale as worldToScreen with 11 world units per tile: tile (1, 0) and world (11, 0) both
		// map to (22, 11).
		screenPosX = (tileX * 22 - tileY * 22);
		screenPosY = (tileX * 11 + tileY * 11);
	}

	public static void snapToTile(int slot)
	{
		worldToTile(spriteX[slot], spriteY[slot], spriteZ[slot]);
	}

	public static void worldToTile(int worldX, int worldY, int worldZ)
	{
		// Tiles are 11 world units on every axis. Only x and y get the negative correction below; z is
		// plain truncation.
		tileCursorX = (worldX / 11);
		tileCursorY = (worldY / 11);
		tileCursorZ = (worldZ / 11);

		if (worldX < 0)
			tileCursorX -= 1;
		if (worldY < 0)
			tileCursorY -= 1;
	}

	public static void tileToWorld(int i, int j, int k)
	{
		tileWorldX = (i * 11);
		tileWorldY = (j * 11);
		tileWorldZ = (k * 11);
	}

	public static void updateScreenPos(int i) {
		worldToScreen(spriteX[i], spriteY[i]);
		screenPosX += spriteOffsetX[i];
		screenPosY += spriteOffsetY[i];
		// Sizes are stored as (value - 128), so adding 128 recovers them. A box of width 11 and depth
		// 11 shifts screenPosX by 0 and screenPosY by 5 + 5 + 1 = 11.
		screenPosX += (spriteSizeX[i] + 128 - (spriteSizeY[i] + 128));
		screenPosY += (spriteSizeX[i] + 128 >> 1) + (spriteSizeY[i] + 128 >> 1);
		if ((spriteSizeX[i] + 128 & 0x1) > 0) {
			screenPosY += 1;
		}
		screenPosX += mapOffsetX;
		screenPosY += mapOffsetY;
		// Height raises the sprite on screen.
		screenPosY -= spriteZ[i];
	}

	// Cells store (value - 128) so the full 0..255 range fits in a byte.
	public static void setCellTile(int tileValue, int cx, int cy, int cz) {
		mapData[cellIndex(cx, cy, cz)] = (byte)(tileValue - 128);
		// The tile value indexes tileTypeFlags. With bit 0x10 set, the low three bits give the height in
		// cells, and the cells above the base are marked 254 until an occupied one is met.
		tileValue = tileTypeFlags[tileValue];
		if ((tileValue & 0x10) == 0)
			return;
		fillEmptyCells(cx, cy, cz + 1, (tileValue & 0x7) - 1, 254);
	}

	public static void fillCells(int cx, int cy, int cz, int count, int nv)
	{
		int i = cellIndex(cx, cy, cz);

		// Clamps count so the fill never runs past the top layer of this column. With cz >= mapLayerCount
		// nothing is written.
		int j = mapLayerCount - cz;

		if (count <= j)
			j = count;

		for (int k = i; k < i + j; k++) {
			mapData[k] = (byte)(nv - 128);
		}
	}

	// Like fillCells, but stops at the first cell that is already occupied.
	private static void fillEmptyCells(int cx, int cy, int cz, int count, int nv)
	{
		int i = cellIndex(cx, cy, cz);

		int j = mapLayerCount - cz;

		if (count <= j)
			j = count;

		for (int k = i; k < i + j; k++) {
			// Stored 125, 126 and 127 are values 253, 254 and 255. Only those are overwritten, and any
			// lower value ends the fill.
			if (mapData[k] < 125) {
				return;
			}
			mapData[k] = (byte)(nv - 128);
		}
	}

	private static boolean inBounds(int cx, int cy, int cz)
	{
		return (cx >= 0) && (cx < mapWidth) && (cy >= 0) && (cy < mapHeight) && (cz >= 0) && (cz < mapLayerCount);
	}

	public static int createSprite(int type, int atTileX, int atTileY, int atTileZ)
	{
		// findFreeSlot returns -1 when all 50 slots are taken, and the writes below then throw
		// ArrayIndexOutOfBoundsException, so a slot must be free.
		int slot = findFreeSlot();

		spriteAnim[slot] = tileTypeAnim[type];
		spritePack[slot] = tileTypePack[type];
		spriteSizeX[slot] = tileTypeSizeX[type];
		spriteSizeY[slot] = tileTypeSizeY[type];
		spriteOffsetX[slot] = tileTypeOffsetX[type];
		spriteOffsetY[slot] = tileTypeOffsetY[type];
		spritePalette[slot] = 0;
		spriteAnimFrame[slot] = 0;

		spriteZ[slot] = (short)(atTileZ * 11);

		spriteSortLayer[slot] = 0;

		// Centres the box in the tile: tile 2 with width 6 gives 2 * 11 + 5 - 3 = 24.
		spriteX[slot] = (short)(atTileX * 11 + 5 - (tileTypeSizeX[type] + 128 >> 1));
		spriteY[slot] = (short)(atTileY * 11 + 5 - (tileTypeSizeY[type] + 128 >> 1));

		byte flags = tileTypeFlags[type];

		// Bit 0x10 marks the slot in use for findFreeSlot. The low two bits take the top two bits of
		// the tile flags.
		spriteFlags[slot] = (byte)(0x10 | flags >> 6 & 0x3);

		spriteCellHeight[slot] = (byte)(flags & 0x7);

		if ((flags & 0x10) > 0) {
			// Solid types reserve their column with 254 so isBlocked sees them.
			fillCells(atTileX, atTileY, atTileZ, spriteCellHeight[slot], 254);
		}

		return slot;
	}

	public static int findFreeSlot()
	{
		for (int i = 0; i < 50; i++) {
			if ((spriteFlags[i] & 0x10) == 0)
				return i;
		}
		return -1;
	}

	public static void freeSprite(int i)
	{
		// Clears the in-use bit as well. Cells marked 254 by createSprite stay as they are.
		spriteFlags[i] = 0;
	}

	public static void moveSprite(int i, int dx, int dy, int dz)
	{
		spriteX[i] += dx;
		spriteY[i] += dy;
		spriteZ[i] += dz;
	}

	// Directions: 0 = -y, 1 = -x, 2 = +y, 3 = +x, 4 = up, otherwise down.
	public static void moveSpriteDir(int i, int d, int count)
	{
		if (d == 0)
		{
			moveSprite(i, 0, -count, 0);
		}
		else if (d == 2)
		{
			moveSprite(i, 0, count, 0);
		}
		else if (d == 3)
		{
			moveSprite(i, count, 0, 0);
		}
		else if (d == 1)
		{
			moveSprite(i, -count, 0, 0);
		}
		else if (d == 4)
		{
			moveSprite(i, 0, 0, count);
		}
		else moveSprite(i, 0, 0, -count);
	}

	public static int cellIndex(int cx, int cy, int cz)
	{
		// Layout: z varies fastest, then x, then y. indexToTile reverses this only when rowStride
		// equals mapWidth * mapLayerCount.
		return cy * rowStride + cx * mapLayerCount + cz;
	}

	public static void indexToTile(int i)
	{
		tileCursorZ = (i % mapLayerCount);
		i /= mapLayerCount;
		tileCursorX = (i % mapWidth);
		tileCursorY = (i / mapWidth);
	}

	public static boolean isBlocked(int cx, int cy, int cz)
	{
		// Positions outside the map sideways or below it are blocked. Above the top, the top layer is
		// tested instead.
		if ((cx < 0) || (cy < 0) || (cz < 0) || (cx >= mapWidth) || (cy >= mapHeight))
		{
			return true;
		}
		if (cz >= mapLayerCount)
			cz = mapLayerCount - 1;
		byte b;
		// Stored 126 and 125 (values 254 and 253) block and 127 (255) is open. Any other value blocks
		// when its tileTypeFlags entry has bit 0x10.
		if (((b = mapData[cellIndex(cx, cy, cz)]) == 126) || (b == 125))
		{
			return true;
		}
		if ((b != 127) && ((tileTypeFlags[(b + 128)] & 0x10) > 0))
		{
			return true;
		}
		return false;
	}

	// Returns 253 for coordinates outside the map.
	public static int cellValue(int cx, int cy, int cz)
	{
		if ((cx < 0) || (cy < 0) || (cz < 0) || (cx >= mapWidth) || (cy >= mapHeight) || (cz >= mapLayerCount))
		{
			return 253;
		}
		return mapData[cellIndex(cx, cy, cz)] + 128;
	}

	public static void offsetByDir(int cx, int cy, int d)
	{
		// z is unchanged, and d indexes DIR_DX and DIR_DY.
		tileCursorX = (cx + DIR_DX[d]);
		tileCursorY = (cy + DIR_DY[d]);
	}

	public static boolean canMoveDown(int i) {
		// Direction 5 tests the layer just below the sprite.
		return canMoveInDir(i, 5);
	}

	// Checks the one-unit-thick slab next to the sprite's box in the given direction.
	public static boolean canMoveInDir(int slot, int d)
	{
		int ax = spriteX[slot];
		int ay = spriteY[slot];
		int az = spriteZ[slot];
		// Width and depth are stored as (value - 128), so ax + width + 127 is the last unit inside the
		// box. bz is likewise the top unit.
		int bx = ax + spriteSizeX[slot] + 127;
		int by = ay + spriteSizeY[slot] + 127;
		int bz = az + spriteCellHeight[slot] * 11 - 1;

		// Each case collapses the box to the one-unit layer just outside the face in that direction.
		// Case 5 is below.
		switch (d)
		{
		case 0:
			by = --ay;
			break;
		case 1:
			bx = --ax;
			break;
		case 2:
			ay = ++by;
			break;
		case 3:
			ax = ++bx;
			break;
		case 4:
			az = ++bz;
			break;
		case 5:
			bz = --az;
		}

		worldToTile(ax, ay, az);
		int axc = tileCursorX; int ayc = tileCursorY; int azc = tileCursorZ;
		worldToTile(bx, by, bz);

		for (; axc <= tileCursorX; axc++) {
			for (; ayc <= tileCursorY; ayc++) {
				for (; azc <= tileCursorZ; azc++) {
					// Any blocked cell in that layer forbids the move.
					if (isBlocked(axc, ayc, azc))
						return false;
				}
			}
		}
		return true;
	}

	// Returns how many units the sprite could move, leaving its position unchanged.
	public static int countMovable(int slot, int dir, int distance)
	{
		// Picks the coordinate the direction changes so it can be restored afterwards. Directions 4, 5
		// and any other value use spriteZ.
		short[] axisCoords = spriteZ;

		switch (dir)
		{
		case 1:
		case 3:
			axisCoords = spriteX;
			break;
		case 0:
		case 2:
			axisCoords = spriteY;
			break;
		case 4:
		}
		short savedCoord = axisCoords[slot];
		// Probes one unit at a time. A sprite blocked after three steps of a requested five returns 3.
		for (int s = 1; s <= distance; s++) {
			if (!canMoveInDir(slot, dir)) {
				axisCoords[slot] = savedCoord;
				return s - 1;
			}

			moveSpriteDir(slot, dir, 1);
		}

		axisCoords[slot] = savedCoord;
		return distance;
	}

	public static int moveSpriteSteps(int slot, int distance)
	{
		// A negative distance probes downward and returns a negative count. The sprite is not moved.
		if (distance < 0)
			return -countMovable(slot, 5, -distance);
		return countMovable(slot, 4, distance);
	}

	// Moves the sprite; when blocked, nudges it sideways around a corner.
	public static void trySlide(int slot, int dir, int distance)
	{
		int movable;
		if ((movable = countMovable(slot, dir, distance)) > 0)
		{
			moveSpriteDir(slot, dir, movable);
			return;
		}

		// The origin of an 11-unit footprint centred on the sprite. The two probe points lie past its
		// leading edge, at its two side corners.
		int wx = spriteX[slot] + (spriteSizeX[slot] + 128 >> 1) - 5;
		int wy = spriteY[slot] + (spriteSizeY[slot] + 128 >> 1) - 5;

		int[] dirs = new int[2];
		int corner2Y;
		int corner2X;
		if (dir == 0)
		{
			corner2X = wx + 11;
			wy--;
			corner2Y = wy;
			dirs[0] = 1;
			dirs[1] = 3;
		}
		else if (dir == 1)
		{
			wx--;
			corner2X = wx;
			corner2Y = wy + 11;
			dirs[0] = 0;
			dirs[1] = 2;
		}
		else if (dir == 2)
		{
			corner2X = wx + 11;
			wy += 12;
			corner2Y = wy;
			dirs[0] = 1;
			dirs[1] = 3;
		}
		else
		{
			// Any direction other than 0, 1 or 2 is treated as +x.
			wx += 12;
			corner2X = wx;
			corner2Y = wy + 11;
			dirs[0] = 0;
			dirs[1] = 2;
		}

		worldToTile(wx, wy, spriteZ[slot]);
		// If the first corner is open, the sprite is nudged one unit towards that side. The second
		// corner is tried only when the first is blocked, and if both are blocked the sprite stays
		// put.
		if (!isBlocked(tileCursorX, tileCursorY, tileCursorZ))
		{
			if (canMoveInDir(slot, dirs[0]))
			{
				moveSpriteDir(slot, dirs[0], 1);
			}
			return;
		}

		worldToTile(corner2X, corner2Y, spriteZ[slot]);
		if (!isBlocked(tileCursorX, tileCursorY, tileCursorZ))
		{
			if (canMoveInDir(slot, dirs[1]))
			{
				moveSpriteDir(slot, dirs[1], 1);
			}
			return;
		}
	}

	public static void setCameraTarget(int tx, int ty)
	{
		cameraTargetX = tx;
		cameraTargetY = ty;
	}

	public static final void initAnimSlots(int count)
	{
		animBytes = readPackBytes(0);
		animSlotObjects = new short[count];
		animSlotHeaders = new short[count];
		animSlotFrames = new byte[count];
		animSlotVariants = new byte[count];
		animSlotDelays = new byte[count];
		animSlotCountdowns = new byte[count];
		animSlotLoops = new boolean[count];

		// -1 marks a free animation slot.
		for (int i = 0; i < count; i++)
			animSlotObjects[i] = -1;
	}

	public static final int allocSlot(int id)
	{
		for (int i = 0; i < animSlotObjects.length; i++) {
			if (animSlotObjects[i] == -1) {
				animSlotObjects[i] = (short)id;
				animSlotHeaders[i] = -1;
				animSlotFrames[i] = 0;
				animSlotVariants[i] = 0;
				animSlotDelays[i] = 0;
				animSlotCountdowns[i] = 0;
				animSlotLoops[i] = false;
				return i;
			}
		}
		return -1;
	}

	public static final void freeSlot(int slot)
	{
		animSlotObjects[slot] = -1;
	}

	public static final void setSlotTarget(int slot, int headerOffset, int variant, int delay, boolean loop)
	{
		// headerOffset points at a header in animBytes. It holds a big-endian word giving the image
		// table, then one giving the frame list.
		animSlotHeaders[slot] = (short)headerOffset;
		animSlotFrames[slot] = 0;
		animSlotVariants[slot] = (byte)variant;
		animSlotDelays[slot] = (byte)delay;
		animSlotCountdowns[slot] = (byte)delay;
		animSlotLoops[slot] = loop;
		// Shows the first frame now instead of on the next update.
		refreshSlot(slot);
	}

	public static final void updateSlot(int slot)
	{
		if (animSlotHeaders[slot] == -1) {
			return;
		}
		int frame = animSlotFrames[slot];

		int frameList = readFrameListAddr(animSlotHeaders[slot]);
		int delay = animSlotDelays[slot];
		int countdown = animSlotCountdowns[slot];
		if (countdown > 0) countdown--;
		// A delay of 3 advances every third call, and a delay of 0 never advances. The frame count
		// must not be 0, or the modulo throws ArithmeticException.
		if ((countdown <= 0) && (delay > 0))
		{
			// The byte just before the frame list holds the frame count.
			if ((frame = (frame + 1) % animBytes[(frameList - 1)]) == 0) {
				if (!animSlotLoops[slot]) {
					// A one-shot animation stops on wrap without refreshing, so the sprite keeps its last
					// frame.
					animSlotHeaders[slot] = -1;
					return;
				}
			}
			animSlotCountdowns[slot] = animSlotDelays[slot];
			animSlotFrames[slot] = (byte)frame;
			refreshSlot(slot);
			return;
		}
		animSlotCountdowns[slot] = (byte)countdown;
		animSlotFrames[slot] = (byte)frame;
		refreshSlot(slot);
	}

	public static final int getSlotType(int slot)
	{
		return animSlotVariants[slot];
	}

	public static final void setSlotType(int slot, int type)
	{
		animSlotVariants[slot] = (byte)type;
	}

	public static final void setSlotDelay(int slot, int delay)
	{
		animSlotDelays[slot] = (byte)delay;
		animSlotCountdowns[slot] = (byte)delay;
	}

	public static final boolean isSlotPlaying(int slot)
	{
		// True only while an animation is running with a nonzero delay.
		if ((animSlotHeaders[slot] != -1) && (animSlotDelays[slot] != 0))
			return true;
		return false;
	}

	public static final int getSlotFrame(int slot)
	{
		if (animSlotHeaders[slot] == -1)
			return -1;
		return animSlotFrames[slot];
	}

	public static final void setSlotFrame(int slot, int frame)
	{
		if (animSlotHeaders[slot] == -1)
			return;
		animSlotFrames[slot] = (byte)(frame % animBytes[readFrameListAddr(animSlotHeaders[slot]) - 1]);
	}

	public static final int getSlotImage(int slot)
	{
		if (animSlotHeaders[slot] == -1)
			return -1;
		// Masked so image indices 128 to 255 stay positive.
		return animBytes[readImageTableAddr(animSlotHeaders[slot]) + animSlotVariants[slot]] & 0xFF;
	}

	public static final void refreshSlot(int slot)
	{
		int image = getSlotImage(slot);

		// animSlotObjects holds the object this animation drives.
		short drivenSprite = animSlotObjects[slot];
		spriteAnim[drivenSprite] = tileTypeAnim[image];
		spritePack[drivenSprite] = tileTypePack[image];
		setObjectFlipped(drivenSprite, isTileFlipped(image));
		spriteOffsetX[drivenSprite] = tileTypeOffsetX[image];
		spriteOffsetY[drivenSprite] = tileTypeOffsetY[image];
		spriteAnimFrame[drivenSprite] = animBytes[(readFrameListAddr(animSlotHeaders[slot]) + animSlotFrames[slot])];
	}

	public static final void updateAllSlots()
	{
		for (int i = 0; i < animSlotObjects.length; i++)
			if (animSlotObjects[i] != -1)
				updateSlot(i);
	}

	private static int readImageTableAddr(int headerOffset)
	{
		return readU16(animBytes, headerOffset);
	}

	private static int readFrameListAddr(int headerOffset)
	{
		return readU16(animBytes, headerOffset + 2);
	}

	// Big-endian unsigned 16-bit value.
	private static int readU16(byte[] buf, int offset)
	{
		return (buf[offset] & 0xFF) << 8 | buf[(offset + 1)] & 0xFF;
	}

	private static final void startCameraFollow(int item, int dir)
	{
		followedObject = item;
		lookAheadMode = 0;

		// Places the camera at once, without easing, one tile ahead of the sprite and 22 units (two
		// tiles) above its base.
		worldToScreen(spriteX[item] + DIR_DX[dir] * 11, spriteY[item] + DIR_DY[dir] * 11);
		cameraEaseX = (cameraGoalX = screenPosX);
		cameraEaseY = (cameraGoalY = screenPosY - spriteZ[item] - 22);
		setCameraTarget(cameraGoalX, cameraGoalY);
	}

	// Eases the camera towards a point ahead of the followed sprite.
	private static void stepCameraFollow(int dir)
	{
		int i = DIR_DX[dir] * 11;
		int j = DIR_DY[dir] * 11;
		if (lookAheadMode == 1) {
			// Mode 1 looks three tiles ahead instead of one.
			i *= 3;
			j *= 3;
		}
		lookAheadX = spriteX[followedObject] + i;
		lookAheadY = spriteY[followedObject] + j;
		lookAheadZ = spriteZ[followedObject] + 22;
		worldToScreen(lookAheadX, lookAheadY);

		cameraGoalX = screenPosX;
		cameraGoalY = (screenPosY - lookAheadZ);

		int distX = cameraGoalX - cameraEaseX;
		int distY = cameraGoalY - cameraEaseY;
		int max = Math.max(Math.abs(distX), Math.abs(distY));
		// A quarter of the larger axis distance, so 40 pixels gives a step of 10. Under 4 pixels the
		// step is 0 and the camera stays put.
		int step = max * 64 >> 8;
		if (step != 0) {
			int[] pos = new int[]{0, 0};
			computeLine(pos, cameraEaseX, cameraEaseY, cameraGoalX, cameraGoalY, step);
			cameraEaseX = pos[0];
			cameraEaseY = pos[1];
		}
		setCameraTarget(cameraEaseX, cameraEaseY);
	}

	private static final Image loadImage(int picId)
	{
		Image picture = null;
		try {
			// Loads "/name.png" from the jar root. A missing file yields null.
			picture = Image.createImage(new StringBuffer().append("/").append(imageNames[picId]).append(".png").toString());
		}
		catch (IOException e) {
		}
		return picture;
	}

	private static final void drawLoadingBar()
	{
		// Progress is a percentage of the 132-pixel bar, so 50 gives 66.
		int fillWidth = 132 * screenState / 100;

		screenGraphics.setColor(0);

		screenGraphics.fillRect(0, 0, 176, 208);

		// Anchor 20 is TOP | LEFT. The screen is taken as 176 by 208.
		screenGraphics.drawImage(screenImage, 176 - screenImage.getWidth() >> 1, 208 - screenImage.getHeight() >> 1, 20);

		// The gap above the image is half the free height, so a quarter puts the text and bar near the
		// middle of the top and bottom gaps.
		int margin = (208 - screenImage.getHeight()) / 4;

		setTextStyle((byte)1, (byte)0);

		drawTextAt((176 - measureLine(16)) / 2, margin - 6, 16);

		int y = 208 - margin - 6;
		screenGraphics.setColor(16777215);
		// A white frame with a 2-pixel border surrounds three 3-pixel stripes. Each stripe shows its
		// shade across the full width and its colour up to the progress.
		screenGraphics.fillRect(20, y - 2, 136, 13);
		for (int i = 0; i < 3; i++) {
			screenGraphics.setColor(SHADE_COLORS[i]);
			screenGraphics.fillRect(22, y, 132, 3);
			screenGraphics.setColor(HIGHLIGHT_COLORS[i]);
			screenGraphics.fillRect(22, y, fillWidth, 3);
			y += 3;
		}
	}

	// Moves the menu cursor; returns the chosen action or -1.
	private static final byte handleKey(byte menu) {
		// currentKey holds the last input code here. Menus with flag bit 0 move the cursor with codes
		// 2 and 3 instead of 0 and 1.
		byte flags = menuFlags[menu];
		int upKey = 0;
		int downKey = 1;
		if ((flags & 0x1) > 0) {
			upKey = 2;
			downKey = 3;
		}

		if (currentKey == upKey) {
			// Menu 0 does not wrap at either end, while other menus do.
			if (menuIndex == 0) {
				if (menu != 0) menuIndex = (byte)(menuSizes[menu] - 1);
			}
			else
				menuIndex = (byte)(menuIndex - 1);

			// In menu 0, item 0 is skipped when settings[0] is -1, but only when moving up.
			if ((menu == 0) && (menuIndex == 0) && (recordData[0] == -1)) {
				menuIndex = 1;
			}
			redrawNeeded = true;
		} else if (currentKey == downKey) {
			if (menuIndex == menuSizes[menu] - 1) {
				if (menu != 0) menuIndex = 0;
			} else {
				menuIndex = (byte)(menuIndex + 1);
			}
			redrawNeeded = true;
		} else {
			// Codes 4, 12 and 13 return actions 2, 0 and 1.
			if (currentKey == 4) {
				return 2;
			}
			if (currentKey == 12) {
				return 0;
			}
			if (currentKey == 13) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Draws only while redrawNeeded is set and clears it at the end, so callers must set it after
	 * any change. The screen is 176 by 208.
	 */
	private static final void drawMenuPanel(byte menuId) {
		if (!redrawNeeded) {
			return;
		}
		if (menuImage == null) {
			menuImage = loadImage(5);
		}
		// text ids of the panel rows
		int[] rowTextIds = new int[menuSizes[menuId]];
		for (int i = 0; i < rowTextIds.length; i++) {
			rowTextIds[i] = menuTextIds[i + menuStarts[menuId]];
		}
		byte flags = menuFlags[menuId];
		// full-screen defaults
		int panelW = 176;
		int panelH = 208;
		int panelX = 0;
		int panelY = 0;
		boolean isBorder = false;
		if ((flags & (2 | 4)) == 0) {
			// panel sized to its widest row
			int textW = maxLineWidth(rowTextIds);
			if (menuId == 3) {
				// State 3 rows carry a value after the label, so the width allows label 212, a
				// 5-pixel gap and text 125.
				textW = measureLine(212) + 5 + measureLine(125);
			}
			// 12-pixel margins on both sides, the text, a 4-pixel gap and the 16-pixel cursor.
			// Example: textW 100 gives panelW 144 and panelX 16.
			panelW = 12 * 2 + textW + 4 + 16;
			// Rows are 12 high with 3-pixel gaps, matching the 15-pixel step below; 4 rows give 24
			// + 48 + 9 = 81.
			panelH = 12 * 2 + menuSizes[menuId] * 12 + (3 * (rowTextIds.length - 1));
			panelX = ((176 - textW - 24 - 16 - 4) >> 1);
			int contentH = (flags & 2) == 0 ? panelH : (DEFAULT_MENU_SIZE * 15 - 12 * 2);
			panelY = ((208 - contentH + ((flags & 2) == 0 ? 0 : 52)) >> 1);
			isBorder = true;
		}
		if ((flags & 2) == 0) {
			// panel background
			drawRoundPanel(panelX, panelY, panelW, panelH, isBorder);
		}
		setTextStyle((byte) 1, (byte) 0);
		// Flag 4 replaces the panel with a black screen and the two-way choice, and returns before
		// redrawNeeded is cleared, so it draws on every call.
		if ((flags & 4) > 0) {
			// full-screen prompt with a two-way choice
			screenGraphics.setColor(0x000000);
			screenGraphics.fillRect(0, 0, 176, 208);
			panelW = 176 - measureLine(128);
			panelX = panelW >> 1;
			panelH = 98;
			drawTextAt(panelX, panelH, 128);
			drawPairIcons(0, 176, 184, menuIndex);
			return;
		}
		if (menuId != 0) {
			// 32 = 12 margin + 16 cursor + 4 gap, placing text right of the cursor column.
			panelX += 32;
			panelY += 12;
		} else {
			// Menu 0 centres the visible rows vertically on y 125; the loop centres each row
			// horizontally.
			panelY = 125 - ((DEFAULT_MENU_SIZE * 15 - 3) >> 1);
		}
		if ((flags & 2) > 0) {
			// scrolling list: keep the selected row inside the visible window
			if (menuIndex < menuScroll) {
				menuScroll--;
			} else if (menuIndex > menuScroll + DEFAULT_MENU_SIZE - 1) {
				menuScroll++;
			}
			// When recordData[0] is -1 the first row is never shown and no up arrow appears.
			if (recordData[0] == -1) {
				if (menuScroll == 0) {
					menuScroll = 1;
				}
			}
			menuLastRow = menuScroll + DEFAULT_MENU_SIZE - 1;
			if (menuLastRow >= menuSizes[menuId]) {
				menuLastRow = menuSizes[menuId] - 1;
			}
			if (menuScroll > 0) {
				if (recordData[0] != -1) {
					drawScrollArrow(82, panelY - 6 - 7, 0); //up arrow
				}
			}
			if (menuLastRow < menuSizes[menuId] - 1) {
				drawScrollArrow(82, panelY + (DEFAULT_MENU_SIZE * 15 - 3) + 6, 1); //down arrow
			}
		} else {
			menuScroll = 0;
			menuLastRow = menuSizes[menuId] - 1;
		}
		for (int i = menuScroll; i <= menuLastRow; i++) {
			if (menuId == 0) {
				panelW = 176 - measureLine(rowTextIds[i]);
				if (i == 2) {
					panelW -= 5 + measureLine(sndEnabled ? 121 : 125);
				}
				panelX = panelW >> 1;
			}
			// draw list item text
			drawTextAt(panelX, panelY, rowTextIds[i]);
			if ((menuId == 0 && i == 2) || (menuId == 1 && i == 1)) {
				drawTextAt(panelX + measureLine(rowTextIds[i]) + 5, panelY, sndEnabled ? 121 : 125);
			}
			if (menuId == 3) {
				int valueTextId = -1;
				// Rows 0 to 4 show id 121 or 125 from cheatFlags; row 5 shows the name id of the warp room.
				if (i <= 4) {
					valueTextId = cheatFlags[i] ? 121 : 125;
				} else if (i == 5) {
					valueTextId = warpNameIds[warpIndex];
				}
				if (valueTextId != -1) {
					// value shown after the row label
					drawTextAt(panelX + measureLine(rowTextIds[i]) + (i != 5 ? 10 : 5), panelY, valueTextId);
				}
			}
			if (i == menuIndex) {
				// item highlight arrow left
				drawCursorIcon(panelX - 4 - 16, panelY, 0);
			}
			// next row
			panelY += 15;
		}
		redrawNeeded = false;
	}

	private static final void drawRoundPanel(int x, int y, int w, int h, boolean outlined) {
		screenGraphics.setColor(0x000000);
		// draw rectangle fill
		screenGraphics.fillRoundRect(x, y, w, h, 16, 16);
		if (!outlined) {
			return;
		}
		// Two outlines 1 and 2 pixels outside the fill form a 2-pixel border; drawRoundRect covers
		// width + 1 pixels, hence w + 1 and w + 3.
		screenGraphics.setColor(0xFF9600);
		// draw rectangle border
		screenGraphics.drawRoundRect(x - 1, y - 1, w + 1, h + 1, 16, 16);
		// draw rectangle border
		screenGraphics.drawRoundRect(x - 2, y - 2, w + 3, h + 3, 16, 16);
	}

	/**
	 * leftX and y are the left and right edges and rowY is the row's y. 121 sits after the cursor
	 * space at the left, 125 ends 12 pixels from the right edge; selectedSide 0 puts the cursor on the
	 * left.
	 */
	private static final void drawPairIcons(int leftX, int rightX, int rowY, int selectedSide) {
		leftX += 12;
		rightX -= 12 + measureLine(125);
		drawTextAt(leftX + 4 + 16, rowY, 121);
		drawTextAt(rightX, rowY, 125);
		int cursor;
		if (selectedSide == 0) {
			// pair-choice cursor left item
			cursor = leftX;
		} else {
			// pair-choice cursor right item
			cursor = rightX - 16 - 4;
		}
		drawCursorIcon(cursor, rowY, 0);
	}

	/**
	 * Anchor 20 is TOP | LEFT. Arrows are 11 by 7 cells at sheet column 16, the down arrow 6 rows
	 * lower. Resetting the clip to full screen drops any earlier clip.
	 */
	private static final void drawScrollArrow(int x, int y, int dir) {
		// clip to the arrow's cell of the sheet
		screenGraphics.setClip(x, y, 11, 7);
		screenGraphics.drawImage(menuImage, x - 16, y - (dir == 0 ? 0 : 6), 20);
		screenGraphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Cursor cells are 16 by 13 at column 0, or 17 wide at column 27 for dir 1.
	 */
	private static final void drawCursorIcon(int x, int y, int dir) {
		screenGraphics.setClip(x, y, 16 + (dir == 1 ? 1 : 0), 13);
		screenGraphics.drawImage(menuImage, dir == 1 ? x - 27 : x, y, 20);
		screenGraphics.setClip(0, 0, 176, 208);
	}

	private static final void updateShooter(byte i) {
		int idx = actorObjects[i];
		byte t = actorTypes[i];
		short s = actorTypeFlags[t];
		int slot = actorAnimSlots[i];
		int curDir = getSlotType(slot);
		boolean loopAnim = (s & 0x100) > 0;
		if (t == 6) {
			loopAnim = true;
		}
		// Off-screen units neither turn nor advance, so their timers pause.
		if (!isSpriteOnScreen(i)) {
			return;
		}
		// The top three bits of the type flags pick the row in shooterCooldowns, shooterFireFrames,
		// bulletLifetimes, bulletSpeeds and walkerSpeeds.
		byte typeIdx = (byte) (s >> 13);
		// side of the player on x
		int sideX = spriteX[idx] - spriteX[actorObjects[0]];
		sideX = sign(sideX);
		sideX = sideX < 0 ? 0 : 1;
		// side of the player on y
		int sideY = spriteY[idx] - spriteY[actorObjects[0]];
		sideY = sign(sideY);
		sideY = sideY < 0 ? 0 : 1;
		// turn toward the player
		int dir;
		if (sideX != sideY) {
			dir = 2 + (sideX != 0 ? 0 : 1);
		} else {
			dir = 2 + (sideX != 0 ? 1 : 0);
		}
		if (dir != curDir) {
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
					setSlotTarget(slot, typeAnimOffsets[t], dir, typeAnimDelays[t], loopAnim);
				}
				setSpriteState(i, (byte) 1);
				return;
			case 1:
				if ((s & 0x0004) > 0) {
					if (!loopAnim) {
						byte fireFrame = shooterFireFrames[typeIdx];
						// wait while the slot is still animating toward another frame
						if (getSlotFrame(slot) != fireFrame && isSlotPlaying(slot)) {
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
				// firing time as its target and gets its lifetime from bulletLifetimes.
				byte type = (byte) (10 + typeIdx);
				snapToTile(idx);
				// Type 1 fires from 2 units higher. A result of -1 means no free slot; the unit
				// still enters cooldown.
				byte bullet = spawnActor(type, tileCursorX, tileCursorY, tileCursorZ + (t == 1 ? 2 : 0), -1);
				if (bullet != -1) {
					actorAuxA[bullet] = spriteX[actorObjects[0]];
					actorAuxB[bullet] = spriteY[actorObjects[0]];
					actorTimers[bullet] = bulletLifetimes[typeIdx];
					if ((actorTypeFlags[type] & 0x0004) > 0) {
						setSlotDelay(actorAnimSlots[bullet], 1);
					}
				}
				setSpriteState(i, (byte) 7);
				return;
			case 4:
				removeActor(i);
				break;
			case 7:
				if (t == 1 && isSlotPlaying(slot)) {
					return;
				}
				if (t == 1) {
					setSlotTarget(slot, typeAnimOffsets[t], dir, 0, false);
				}
				actorTimers[i] = shooterCooldowns[typeIdx];
				setSpriteState(i, (byte) 0);
				return;
		}
	}

	private static final void updateProjectile(byte i) {
		int idx = actorObjects[i];
		byte t = actorTypes[i];
		int slot = actorAnimSlots[i];
		short s = actorTypeFlags[t];
		byte typeIdx = (byte) (s >> 13);
		switch (actorStates[i]) {
			case 0:
				if (t == 13) {
					// type 13 follows its own arc
					if (!stepBall(i)) {
						ballInFlight = false;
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
				worldToTile(spriteX[idx], spriteY[idx], spriteZ[idx]);
				// Cell before the step, compared after snapToTile to detect entering a new cell.
				int px = tileCursorX;
				int py = tileCursorY;
				if (t == 10) {
					// type 10 keeps following the player
					actorAuxA[i] = spriteX[actorObjects[0]];
					actorAuxB[i] = spriteY[actorObjects[0]];
				}
				if (stepSprite(i, actorAuxA[i], actorAuxB[i], bulletSpeeds[typeIdx])) {
					// When stepSprite returns true the projectile ends unless canSpritesCollide
					// allows contact with sprite 0.
					if (!canSpritesCollide((byte) 0, i, (short) 0)) {
						setSpriteState(i, (byte) 4);
						return;
					}
				}
				snapToTile(idx);
				// moved into another cell
				if (px != tileCursorX || py != tileCursorY) {
					if (isBlocked(tileCursorX, tileCursorY, tileCursorZ)) {
						setSpriteState(i, (byte) 4);
						return;
					}
				}
				break;
			case 4:
				if ((t != 10) && (t != 13)) {
					removeActor(i);
					break;
				}
				// Types 10 and 13 wait while isSlotPlaying(slot) is true so their ending animation
				// plays; other types go at once.
				if (isSlotPlaying(slot)) {
					return;
				}
				removeActor(i);
				break;
		}
	}

	private static void launchBall(int ballSlot, int throwDir, int launchSpeed) {
		int ballObj = actorObjects[ballSlot];
		// set up a jump: positions and steps are kept in hundredths
		ballVelZ = 1045;
		ballSpeed = launchSpeed;
		ballDir = throwDir;
		ballVelZ -= 100;
		if (ballDir != 0 && ballDir != 2) {
			ballPosH = spriteX[ballObj] * 100;
		} else {
			ballPosH = spriteY[ballObj] * 100;
		}
		ballPosZ = spriteZ[ballObj] * 100;
		ballStepH = ballSpeed / 100;
		ballStepZ = ballVelZ / 100;
	}

	private static boolean stepBall(byte unit) {
		int idx = actorObjects[unit];
		byte hitSlot;
		// A sprite found here is removed and the arc ends before any movement.
		if ((hitSlot = findSpriteWithFlag(unit, (short) -128, (byte) 6)) != -1) {
			removeActor(hitSlot);
			return false;
		}
		int delta = moveSpriteSteps(idx, ballStepZ);
		spriteZ[idx] += delta;
		// While falling, a delta above the requested negative step means the descent was stopped
		// short, which ends the arc.
		if (ballStepZ < 0 && delta > ballStepZ) {
			return false;
		}
		if (ballStepH != 0) {
			int adv = countMovable(idx, ballDir, ballStepH);
			moveSpriteDir(idx, ballDir, adv);
			// Fewer cells than requested means the horizontal path is obstructed, which also ends
			// the arc.
			if (adv != ballStepH) {
				return false;
			}
		}
		// advance the vertical and horizontal accumulators for the next step
		ballVelZ -= 200;
		int prevZ = ballPosZ / 100;
		ballPosZ += ballVelZ;
		ballStepZ = (ballPosZ / 100 - prevZ);
		int prevH = ballPosH / 100;
		ballPosH += ballSpeed;
		ballStepH = (ballPosH / 100 - prevH);
		return true;
	}

	private static final void updateWalker(byte i) {
		int idx = actorObjects[i];
		int slot = actorAnimSlots[i];
		int stepBudget = 0;
		byte typeIdx;
		short s = actorTypeFlags[actorTypes[i]];
		// stepBudget caps the steps this unit may take in one frame.
		stepBudget = walkerSpeeds[typeIdx = (byte) (s >> 13)];
		switch (actorStates[i]) {
			case 4:
				removeActor(i);
				return;
			case 17:
				// Only actor type 4 acts in state 17; other types stay idle in it.
				if (actorTypes[i] != 4) {
					return;
				}
				if (actorTimers[i] > 0) {
					actorTimers[i]--;
					return;
				} else if (captureCount > 0) {
					captureCount--;
					for (int j = 0; j < captureRooms.length; j++) {
						if (captureRooms[j] != -1) {
							captureRooms[j] = -1;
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
				setPlayerState((byte) 0);
				return;
			default:
				int dir = getSlotType(slot);
				// walk at most stepBudget pending steps this frame
				while (actorAuxA[i] > 0) {
					if (stepBudget <= 0) {
						break;
					}
					moveSpriteDir(idx, dir, 1);
					actorAuxA[i]--;
					stepBudget--;
				}
				// Out of steps with more pending: wait for the next frame before any turn check.
				if (stepBudget == 0) {
					if (actorAuxA[i] > 0) {
						return;
					}
				}
				int cellCode;
				snapToTile(idx);
				if ((cellCode = diffInRange(cellValue(tileCursorX, tileCursorY, tileCursorZ), 54)) != -1) {
					setSlotType(slot, cellCode);
				} else {
					// turn around in front of a wall
					cellCode = cellValue(tileCursorX + DIR_DX[dir], tileCursorY + DIR_DY[dir], tileCursorZ);
					if (cellCode == 253 || cellCode == 254) {
						// + binds tighter than &, so (dir + 2) & 3 reverses the heading: 1 gives
						// 3, 3 gives 1.
						setSlotType(slot, dir + 2 & 3);
					} else if ((cellCode != 255) && isTileSolid(cellCode)) {
						setSlotType(slot, dir + 2 & 3);
					}
				}
				actorAuxA[i] = 11;
				return;
		}
	}

	/**
	 * Here chaserSlot is an actor slot index, not a heading. Headings: 3 toward larger x, 1 toward
	 * smaller x, 2 toward larger y, 0 toward smaller y.
	 */
	private static final void updateChaser(byte chaserSlot) {
		int idx = actorObjects[chaserSlot];
		int slot = actorAnimSlots[chaserSlot];
		int playerIdx = actorObjects[0];
		int chaseDir = getSlotType(slot);
		switch (actorStates[chaserSlot]) {
			case 0:
			case 1:
				worldToTile(spriteX[playerIdx], spriteY[playerIdx], spriteZ[playerIdx]);
				int px = tileCursorX;
				int py = tileCursorY;
				worldToTile(spriteX[idx], spriteY[idx], spriteZ[idx]);
				px -= tileCursorX;
				py -= tileCursorY;
				// is the current heading already toward the player?
				boolean closingIn = false;
				if (px > 0) {
					if (chaseDir == 3) {
						closingIn = true;
					}
				}
				if (px < 0) {
					if (chaseDir == 1) {
						closingIn = true;
					}
				}
				if (py < 0) {
					if (chaseDir == 0) {
						closingIn = true;
					}
				}
				if (py > 0) {
					if (chaseDir == 2) {
						closingIn = true;
					}
				}
				// A heading that already closes the distance is kept, so the unit does not zigzag.
				// Otherwise the larger cell distance wins, ties go to the y axis, and the same
				// position leaves the heading unchanged.
				if (!closingIn) {
					if (px < 0) {
						px = -px;
					}
					if (py < 0) {
						py = -py;
					}
					// head along the larger distance
					if (px > py) {
						if (spriteX[idx] < spriteX[playerIdx]) {
							chaseDir = 3;
						} else if (spriteX[idx] > spriteX[playerIdx]) {
							chaseDir = 1;
						}
					} else if (spriteY[idx] < spriteY[playerIdx]) {
						chaseDir = 2;
					} else if (spriteY[idx] > spriteY[playerIdx]) {
						chaseDir = 0;
					}
				}
				setSlotType(slot, chaseDir);
				// Height differences are ignored while the player is in state 5.
				if ((spriteZ[idx] != spriteZ[playerIdx]) && (actorStates[0] != 5)) {
					// 4 climbs and 5 descends in state 10; -1 below marks a level step.
					actorAuxA[chaserSlot] = (spriteZ[idx] < spriteZ[playerIdx]) ? (short) 4 : 5;
					setSpriteState(chaserSlot, (byte) 10);
					return;
				}
				moveSpriteDir(idx, chaseDir, 1);
				actorAuxA[chaserSlot] = -1;
				return;
			case 10:
				spriteZ[idx] += actorAuxA[chaserSlot] == 4 ? 2 : -2;
				worldToTile(spriteX[idx], spriteY[idx], spriteZ[idx]);
				// Climbing stops once the cell at the new height is open, descending once it is
				// blocked.
				if ((actorAuxA[chaserSlot] == 4 && !isBlocked(tileCursorX, tileCursorY, tileCursorZ)) || (actorAuxA[chaserSlot] == 5 && isBlocked(tileCursorX, tileCursorY, tileCursorZ))) {
					setSpriteState(chaserSlot, (byte) 1);
				}
				break;
		}
	}

	private static final void updateFaller(byte i) {
		int idx = actorObjects[i];
		int slot = actorAnimSlots[i];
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
				setObjectVisible(actorShadows[i], true);
				findSpawnPoint(i);
				setSpriteState(i, (byte) 1);
				return;
			case 1:
				// fall until landing on a solid cell
				worldToTile(spriteX[idx], spriteY[idx], spriteZ[idx]);
				if (isBlocked(tileCursorX, tileCursorY, tileCursorZ)) {
					// Rests the object one layer above the blocking cell.
					tileToWorld(tileCursorX, tileCursorY, tileCursorZ + 1);
					spriteZ[idx] = (short) tileWorldZ;
					setSlotDelay(slot, 1);
					setSpriteState(i, (byte) 4);
					return;
				}
				spriteZ[idx] -= 5;
				return;
			case 4:
				if (isSlotPlaying(slot)) {
					return;
				}
				setObjectVisible(idx, false);
				setObjectVisible(actorShadows[i], false);
				actorTimers[i] = (byte) randomRange(0, 50);
				// Coordinates of -1 park the hidden object until the next spawn.
				spriteX[idx] = spriteY[idx] = spriteZ[idx] = -1;
				setSpriteState(i, (byte) 0);
				break;
		}

	}

	private static final void findSpawnPoint(byte fallerSlot) {
		int idx = actorObjects[fallerSlot];
		int playerIdx = actorObjects[0];
		snapToTile(playerIdx);
		int minX = tileCursorX - 2;
		int minY = tileCursorY - 2;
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
		int maxZ = Math.min(mapLayerCount - 1, 9);
		// pick random cells near the player until the top solid layer is low enough
		for (; !found;) {
			x = randomRange(minX, minX + 2);
			y = randomRange(minY, minY + 2);
			for (int probeZ = mapLayerCount - 1; probeZ >= 0; probeZ--) {
				if (!isBlocked(x, y, probeZ)) {
					continue;
				}
				if (probeZ < maxZ) {
					found = true;
				}
				break;
			}
		}
		tileToWorld(x, y, mapLayerCount);
		spriteX[idx] = (short) tileWorldX;
		spriteY[idx] = (short) tileWorldY;
		// Starts above the map top, e.g. mapLayerCount 6 gives z 110, then falls in updateFaller state
		// 1.
		spriteZ[idx] = (short) (mapLayerCount * 11 + 44);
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
		int max = 50;
		actorTypes = new byte[max];
		actorObjects = new int[max];
		actorShadows = new int[max];
		actorAnimSlots = new int[max];
		actorStates = new byte[max];
		actorTimers = new byte[max];
		actorAuxA = new short[max];
		actorAuxB = new short[max];
		bubbleTimers = new byte[50];
		bubbleIds = new byte[50];
		for (int i = 0; i < actorStates.length; i++) {
			actorStates[i] = 2;
			actorObjects[i] = -1;
			actorShadows[i] = -1;
			actorAnimSlots[i] = -1;
			// bubbleTimers is indexed by this actor loop, so it must stay as long as actorStates (50).
			bubbleTimers[i] = 0;
		}
		// tileTypeSizeX and tileTypeSizeY must already hold at least 230 entries.
		tileTypeSizeX[10] = tileTypeSizeX[11] = tileTypeSizeX[12] = tileTypeSizeX[13] = tileTypeSizeX[76] = tileTypeSizeX[77] = tileTypeSizeX[229] = -127;
		tileTypeSizeY[10] = tileTypeSizeY[11] = tileTypeSizeY[12] = tileTypeSizeY[13] = tileTypeSizeY[76] = tileTypeSizeY[77] = tileTypeSizeY[229] = -127;
	}

	/**
	 * Returns the slot used, or -1 when no slot from 1 up is free. Type 0 always takes slot 0 and
	 * overwrites it.
	 */
	private static final byte spawnActor(final byte type, final int x, final int y, final int z, final int target) {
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
		final short typeFlag = actorTypeFlags[type];
		final byte spriteFlag = typeBehaviorFlags[type];
		if ((typeFlag & 8) > 0) {
			actorShadows[slot] = createSprite((typeFlag & 16) == 0 ? 77 : 76, x, y, z);
			setObjectTileSnapped(actorShadows[slot], true);
		}
		// When the type's tile has flag 32, x is used as an existing object index rather than a
		// coordinate, and no object is created.
		if ((tileTypeFlags[typeTileCodes[type]] & 32) > 0) {
			actorObjects[slot] = x;
		} else {
			actorObjects[slot] = createSprite(typeTileCodes[type], x, y, z);
			worldToTile(spriteX[actorObjects[slot]], spriteY[actorObjects[slot]], spriteY[actorObjects[slot]]);
		}
		if ((typeFlag & 2) > 0) {
			setObjectTileSnapped(actorObjects[slot], true);
		}
		if ((typeFlag & 1) > 0) {
			setObjectCustomFrame(actorObjects[slot], true);
		}
		// Flag 4 allocates a new slot set up from typeAnimOffsets and typeAnimDelays. Without it, the
		// caller's target is stored as the slot id and may be -1.
		if ((typeFlag & 4) > 0) {
			actorAnimSlots[slot] = allocSlot(actorObjects[slot]);
			setSlotTarget(actorAnimSlots[slot], typeAnimOffsets[type], target == -1 ? 0 : target, typeAnimDelays[type], true);
		} else {
			actorAnimSlots[slot] = target;
		}
		if ((spriteFlag & 64) > 0) {
			bakeSprite(actorObjects[slot], typeTileCodes[type], 0);
		}
		actorTypes[slot] = type;
		actorTimers[slot] = 0;
		actorAuxA[slot] = 0;
		actorAuxB[slot] = 0;
		if ((spriteFlag & 16) > 0) {
			setObjectVisible(actorObjects[slot], false);
			setSlotDelay(actorAnimSlots[slot], 0);
			actorTimers[slot] = (byte) randomRange(0, 50);
		}
		// This must run after actorTypes[slot] is set, because setSpriteState reads the type from it.
		setSpriteState(slot, (byte) 0);
		return slot;
	}

	/**
	 * A second call on a slot that is already free (state 2) does nothing.
	 */
	private static final void removeActor(final byte slot) {
		final byte type = actorTypes[slot];
		final short typeFlag = actorTypeFlags[type];
		if (actorStates[slot] == 2) {
			return;
		}
		actorStates[slot] = 2;
		if ((typeBehaviorFlags[type] & 64) > 0) {
			unbakeSprite(actorObjects[slot], typeTileCodes[type], 0);
		}
		freeSprite(actorObjects[slot]);
		actorObjects[slot] = -1;
		if ((typeFlag & 8) > 0) {
			freeSprite(actorShadows[slot]);
			actorShadows[slot] = -1;
		}
		// The slot is also freed when it came from the caller's target rather than from allocSlot.
		if ((typeFlag & 4) > 0 || actorAnimSlots[slot] != -1) {
			freeSlot(actorAnimSlots[slot]);
			actorAnimSlots[slot] = -1;
		}
	}

	/**
	 * Slot 0 is the player and always updates first. If the player is in state 8, 2 or 4, or
	 * cheatFlags[2] is set, no other slot updates this frame.
	 */
	private static final void updateSprites() {
		for (byte slot = 0; slot < actorStates.length; slot++) {
			final byte state = actorStates[slot];
			final byte type = actorTypes[slot];
			final byte spriteFlag = typeBehaviorFlags[type];
			if (slot == 0) {
				updatePlayer();
				if (state == 8 || state == 2 || state == 4) {
					return;
				}
				if (cheatFlags[2]) {
					return;
				}
			}
			// Only the first matching bit, checked in the order 2, 1, 8, 4, 16, picks the update
			// routine.
			if (state != 2) {
				if ((spriteFlag & 2) > 0) {
					updateShooter(slot);
				} else if ((spriteFlag & 1) > 0) {
					updateProjectile(slot);
				} else if ((spriteFlag & 8) > 0) {
					updateWalker(slot);
				} else if ((spriteFlag & 4) > 0) {
					updateChaser(slot);
				} else if ((spriteFlag & 16) > 0) {
					updateFaller(slot);
				}
				// The state is checked again because the update above may have freed the slot.
				if (actorStates[slot] != 2 && (actorTypeFlags[type] & 8) > 0) {
					final int unit = actorObjects[slot];
					final int shadow = actorShadows[slot];
					final short baseZ = spriteZ[unit];
					spriteZ[shadow] = baseZ;
					final int dx = getSpriteSizeX(unit);
					final int dy = getSpriteSizeY(unit);
					final int cx = spriteX[unit] + (dx >> 1);
					final int cy = spriteY[unit] + (dy >> 1);
					spriteX[shadow] = (short) cx;
					spriteY[shadow] = (short) cy;
					// The attached object starts at the unit's centre and drops at most baseZ + 1
					// steps. moved stays 1 if it cannot drop at all, and slots other than 0 show
					// it only after at least one step.
					int moved = 1;
					// Drop the attached object until it rests on something.
					for (int step = baseZ; step >= 0 && canMoveDown(shadow); step--) {
						spriteZ[shadow]--;
						moved = 0;
					}
					updateSlopeOffset(shadow);
					if (slot != 0) {
						setObjectVisible(shadow, moved == 0);
					}
				}
			}
		}
	}

	/**
	 * Each call counts bubbleTimers down by one and draws the panel while it is above zero. The
	 * 30 set by showBubble therefore lasts 30 calls.
	 */
	private static final void drawBubbles() {
		for (byte slot = 0; slot < actorStates.length; slot++) {
			if (bubbleTimers[slot] > 0) {
				bubbleTimers[slot]--;
				drawBubble(slot);
			}
		}
	}

	/**
	 * The old state is handled before the new one. actorStates is written last, so both switches
	 * still see the state being left.
	 */
	private static final void setSpriteState(final byte slot, final byte state) {
		final byte type = actorTypes[slot];
		final int animSlot = actorAnimSlots[slot];
		switch (actorStates[slot]) {
			// Leaving state 17 restores the slot delay. Entering 17 sets it to 0, except for type
			// 5.
			case 17:
				if (type < typeAnimDelays.length) {
					setSlotDelay(actorAnimSlots[slot], typeAnimDelays[type]);
				}
				break;
			default:
				break;
		}
		switch (state) {
			case 4:
				if (type == 10) {
					setSlotTarget(animSlot, 148, 0, 2, false);
					setSlotFrame(animSlot, 3);
				} else if (type == 13) {
					snapToTile(actorObjects[slot]);
					int landCode = cellValue(tileCursorX, tileCursorY, tileCursorZ - 1);
					// Code 63 below picks 188, and any other code picks 112. A match with
					// triggerCodes 1 to 5 overrides this with 168 and snaps the object onto the
					// tile. triggerCodes[0] is never tested.
					int landAnim = landCode == 63 ? 188 : 112;
					int i = 1;
					while (i < 6) {
						if (landCode == triggerCodes[i]) {
							landAnim = 168;
							tileToWorld(tileCursorX, tileCursorY, tileCursorZ);
							spriteX[actorObjects[slot]] = (short) tileWorldX;
							spriteY[actorObjects[slot]] = (short) tileWorldY;
							spriteZ[actorObjects[slot]] = (short) tileWorldZ;
							playSound(3);
							break;
						}
						i++;
					}
					setObjectVisible(actorShadows[slot], false);
					actorAnimSlots[slot] = allocSlot(actorObjects[slot]);
					setSlotTarget(actorAnimSlots[slot], landAnim, 0, 1, false);
					playSound(2);
				}
				break;
			case 17:
				if (type != 5 && type < typeAnimDelays.length) {
					setSlotDelay(animSlot, 0);
				}
				if (type == 4) {
					actorTimers[slot] = 15;
					showBubble(slot, 15);
					setBarMode(1, (byte) 2);
					setSlotFrame(animSlot, 2);
				}
				break;
			default:
				break;
		}
		actorStates[slot] = state;
	}

	/**
	 * Returns true once the new position equals the slot's stored actorAuxA, actorAuxB.
	 */
	private static final boolean stepSprite(final byte slot, final int targetX, final int targetY, final byte speed) {
		final int obj = actorObjects[slot];
		final int[] out = new int[2];
		computeLine(out, spriteX[obj], spriteY[obj], targetX, targetY, speed);
		spriteX[obj] = (short) out[0];
		spriteY[obj] = (short) out[1];
		if (spriteX[obj] == actorAuxA[slot] && spriteY[obj] == actorAuxB[slot]) {
			return true;
		}
		return false;
	}

	/**
	 * Flag 5 is set when the tile below the centre is 52 and the centre's y lies in the upper part
	 * of its 11-unit cell; tile 53 tests x instead. For cy 27, 27 % 11 is 5, so the flag is set;
	 * for 26 it is not. Negative coordinates give a negative remainder and never set it.
	 */
	private static void updateSlopeOffset(final int obj) {
		spriteOffsetY[obj] = 0;
		final short x = spriteX[obj];
		final short y = spriteY[obj];
		final short z = spriteZ[obj];
		final int w = getSpriteSizeX(obj);
		final int h = getSpriteSizeY(obj);
		final int cx = x + (w >> 1);
		final int cy = y + (h >> 1);
		worldToTile(cx, cy, z);
		int code;
		if ((code = cellValue(tileCursorX, tileCursorY, tileCursorZ - 1)) == 52) {
			if (cy % 11 >= 5) {
				spriteOffsetY[obj] = 5;
			}
		} else if (code == 53) {
			if (cx % 11 >= 5) {
				spriteOffsetY[obj] = 5;
			}
		}
	}

	private static final void showBubble(final byte slot, final int bubbleId) {
		if (bubbleId < 0) {
			return;
		}
		bubbleTimers[slot] = 30;
		bubbleIds[slot] = (byte) bubbleId;
	}

	/**
	 * The panel is 100 wide and centred on the sprite, with its bottom edge 36 above it. If its
	 * right edge plus a 5 margin would pass 176, x becomes 71, which is 176 - 100 - 5. The left
	 * edge is not clamped.
	 */
	private static final void drawBubble(final byte slot) {
		final int obj = actorObjects[slot];
		// bubbleTextIndexes holds pairs, so bubble n reads entries n and n + 1.
		final short textStart = bubbleTextIndexes[bubbleIds[slot]];
		final short textEnd = bubbleTextIndexes[bubbleIds[slot] + 1];
		final int h = getWrappedHeight(76, textStart, textEnd, 0);
		updateScreenPos(obj);
		int x = screenPosX - 50;
		int y = screenPosY - h - 36;
		if (x + 100 + 5 > 176) {
			x = 71;
		}
		drawRoundPanel(x, y, 100, h, true);
		// An inset of 12 on each side leaves 76 for the text, the same width used to measure h.
		x += 12;
		y += 6;
		setTextStyle((byte) 1, (byte) 0);
		textFits(x, y, 76, h, textStart, textEnd, 0);
	}

	private static final byte findSpriteIndex(final int obj) {
		for (byte slot = 0; slot < actorObjects.length; slot++) {
			if (actorStates[slot] != 2) {
				if (actorObjects[slot] == obj) {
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
	private static final byte initialFacing(final int code, final byte type) {
		if ((actorTypeFlags[type] & 256) > 0) {
			if (code == typeTileCodes[type]) {
				return 2;
			}
			return 3;
		} else if ((actorTypeFlags[type] & 32) == 0) {
			return -1;
		} else {
			final int rel = code - typeTileCodes[type];
			return (byte) ((actorTypeFlags[type] & 64) > 0 ? rel : rel + 2);
		}
	}

	/**
	 * The test is horizontal only. It is true when either edge, 22 from the centre, falls within 0
	 * to 175.
	 */
	private static final boolean isSpriteOnScreen(final byte slot) {
		updateScreenPos(actorObjects[slot]);
		final int left = screenPosX - 22;
		final int right = screenPosX + 22;
		if ((left >= 0 && left < 176) || (right >= 0 && right < 176)) {
			return true;
		}
		return false;
	}

	/**
	 * Slot 0 and the given slot are skipped. Returns the lowest matching slot, or -1 if none
	 * matches.
	 */
	private static final byte findSpriteWithFlag(final byte slot, final short flag, final byte boxMode) {
		for (byte s = 1; s < actorTypes.length; s++) {
			if (actorStates[s] != 2) {
				if (s != slot) {
					if (canSpritesCollide(slot, s, boxMode)) {
						if ((typeBehaviorFlags[actorTypes[s]] & flag) != 0) {
							return s;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * b's box is centred on its middle and sized from hitBoxSizes entries mode to mode + 2; the
	 * last entry is scaled by b's height level. a spans spriteCellHeight * 11 upward from its z.
	 */
	private static final boolean canSpritesCollide(final byte a, final byte b, final short mode) {
		final int ca = actorObjects[a];
		final int cb = actorObjects[b];
		final short ax = spriteX[ca];
		final short ay = spriteY[ca];
		final short az = spriteZ[ca];
		final int aw = spriteCellHeight[ca] * 11;
		final short bx = spriteX[cb];
		final short by = spriteY[cb];
		final short bz = spriteZ[cb];
		if (checkRectOverlap(ax, ay, az, aw, bx + (getSpriteSizeX(cb) >> 1), by + (getSpriteSizeY(cb) >> 1), bz, hitBoxSizes[mode], hitBoxSizes[mode + 1], hitBoxSizes[mode + 2] * spriteCellHeight[cb])) {
			return true;
		}
		return false;
	}

	/**
	 * x and y are tested only against the second box's half extents, inclusively: with w2 of 20,
	 * |dx| up to 10 still counts as overlap. The z ranges are half-open, so boxes that only touch
	 * in z do not overlap.
	 */
	private static final boolean checkRectOverlap(final int x1, final int y1, final int z1, final int d1, final int x2, final int y2, final int z2, final int w2, final int h2, final int d2) {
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
		if (z1 + d1 <= z2) {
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
		inventoryItems = new byte[4];
		captureRooms = new int[50];
		healthItemRooms = new int[50];
		// 128 marks that no save was loaded. If loadSaveData leaves it unchanged with health 0 (an
		// empty slot), defaults are set and play starts in room 128.
		currentRoom = 128;
		// -1 makes enterRoom place the player at its default start, with facing 3.
		respawnFacing = -1;
		if (continueGame) {
			loadSaveData();
		} else {
			recordData[0] = -1;
			// A new game drops the last game's checkpoint, so slot 1 reads empty again.
			for (int i = 118; i < recordData.length; i++) {
				recordData[i] = 0;
			}
		}
		if (currentRoom == 128 && (!continueGame || playerHealth <= 0)) {
			playerHealth = 100;
			captureCount = 0;
			openedDoors = 0;
			keyMask = 0;
			ladderRoom = -1;
			hintsShown = 0;
			ladderX = -1;
			ladderMode = -1;
			finalDoorOpen = false;
			for (int i = 0; i < inventoryItems.length; i++) {
				inventoryItems[i] = -1;
			}
			// -1 marks an empty entry in these 50-entry lists.
			for (int i = 0; i < captureRooms.length; i++) {
				captureRooms[i] = -1;
			}
			for (int i = 0; i < healthItemRooms.length; i++) {
				healthItemRooms[i] = -1;
			}
		}
		enterRoom(currentRoom, respawnFacing, false);
	}

	private static final void pollAction() {
		if (currentKey == 11) {
			setPlayerState((byte) 0);
		}
	}

	private static final void enterRoom(final int roomId, final int entryDir, final boolean respawn) {
		if (ladderMode == 1) {
			ladderRoom = -1;
			ladderX = -1;
			ladderMode = -1;
		}
		// Every slot is freed before loading, including the player in slot 0. removeActor skips
		// free slots, so freeing them again is harmless.
		for (byte slot = 0; slot < actorStates.length; slot++) {
			removeActor(slot);
		}
		clearSpriteFlags();
		liftObject = -1;
		keyObject = -1;
		doorObject = -1;
		throwCharge = 0;
		ballInFlight = false;
		ladderLayers = 5;
		ladderMode = -1;
		currentRoom = roomId;
		System.gc();
		loadMapRecord(roomId);
		fitMapBounds(false);
		loadRoomGraphics();
		if (roomId == 64) {
			for (byte itemNo = 0; itemNo < 8; itemNo++) {
				if (isItemTaken(itemNo)) {
					removeItemSprite(itemNo);
				}
			}
		}
		// Both slots are reset to -1 just before loading, so any other value here was set while
		// loading. The tile number minus one is a bit index: number 3 tests bit 2 (value 4) of
		// keyMask, and a set bit removes the key sprite.
		if (keyObject != -1) {
			snapToTile(keyObject);
			final int keyBit = readNumberAt(tileCursorX, tileCursorY, tileCursorZ) - 1;
			if ((keyMask & 1 << keyBit) > 0) {
				removeActor(findSpriteIndex(keyObject));
				keyObject = -1;
			}
		}
		if (doorObject != -1) {
			snapToTile(doorObject);
			int doorItem;
			// The door opens when its bit in openedDoors is set, which needs a number of 8 or less,
			// or whenever finalDoorOpen is true.
			if ((doorItem = readNumberAt(tileCursorX, tileCursorY, tileCursorZ) - 1) < 8 && (openedDoors & 1 << doorItem) > 0 || finalDoorOpen) {
				snapToTile(doorObject);
				openDoor(tileCursorX, tileCursorY, tileCursorZ + 1, doorItem);
				doorObject = -1;
			}
		}
		// If this room appears anywhere in captureRooms, every type 23 sprite is removed. The
		// healthItemRooms loop below does the same for type 14.
		byte i = 0;
		while (i < captureRooms.length) {
			if (captureRooms[i] != roomId) {
				i++;
				continue;
			}
			for (byte s = 0; s < actorTypes.length; s++) {
				if (actorTypes[s] == 23) {
					removeActor(s);
				}
			}
			break;
		}
		byte j = 0;
		while (j < healthItemRooms.length) {
			if (healthItemRooms[j] != roomId) {
				j++;
				continue;
			}
			for (byte s = 0; s < actorTypes.length; s++) {
				if (actorTypes[s] == 14) {
					removeActor(s);
				}
			}
			break;
		}
		if (ladderRoom == roomId) {
			final int code = cellValue(ladderX, ladderY, ladderZ - 1);
			placeLadder(ladderX, ladderY, ladderZ, code - 127, true);
		}
		int spawnFacing = entryDir;
		int px;
		int py;
		int pz;
		if (respawn) {
			px = respawnX;
			py = respawnY;
			pz = respawnZ;
			if (respawnFacing != -3 && respawnFacing != -2) {
				spawnFacing = respawnFacing;
			} else {
				spawnFacing = respawnFacing == -3 ? 2 : 0;
			}
		} else if (roomId == 50) {
			px = 9;
			py = 4;
			pz = 2;
			spawnFacing = 3;
		} else if (spawnFacing == -2) {
			px = 4;
			py = 5;
			pz = 4;
			spawnFacing = 0;
		} else if (entryDir == -1) {
			px = 2;
			py = 4;
			pz = 4;
			spawnFacing = 3;
		} else if (screenMode == 3 || entryDir == -3) {
			snapToTile(liftObject);
			px = tileCursorX;
			py = tileCursorY;
			pz = tileCursorZ;
			if (entryDir == -3) {
				pz++;
				spawnFacing = 2;
			}
		} else {
			// The code searched for is 72 plus the side opposite the entry: entryDir 0 gives 74, 1
			// gives 75, 2 gives 72 and 3 gives 73. Cells store codes offset by 128, so mapData[k] +
			// 128 is the unsigned code. If no cell matches, index 0 is used.
			final int entryCode = 72 + (entryDir + (entryDir <= 1 ? 2 : -2));
			int idx = 0;
			for (int k = 0; k < mapData.length; k++) {
				if (mapData[k] + 128 == entryCode) {
					idx = k;
					break;
				}
			}
			indexToTile(idx);
			px = tileCursorX;
			py = tileCursorY;
			pz = tileCursorZ;
		}
		// Only a fresh entry stores the spawn point. The -3 and -2 markers let a later call with
		// respawn restore facing 2 or 0.
		if (!respawn) {
			respawnX = px;
			respawnY = py;
			respawnZ = pz;
			respawnFacing = spawnFacing;
			if (screenMode == 3 || entryDir == -3) {
				respawnZ++;
				respawnFacing = -3;
			}
			if (entryDir == -2) {
				respawnFacing = -2;
			}
		}
		// On that screen, the first cell with code 72 becomes 127, which is 255 as an unsigned
		// code.
		if (roomId == offsetByDirection(50, 2)) {
			for (int k = 0; k < mapData.length; k++) {
				if (mapData[k] + 128 == 72) {
					mapData[k] = 127;
					break;
				}
			}
		}
		// This must follow all sprite removal so slot 0 is free. Type 0 always takes slot 0.
		spawnActor((byte) 0, px, py, pz, spawnFacing);
		if (roomId == 50) {
			actorTimers[0] = 75;
		}
		if (roomId == 165) {
			// actorAuxA[0] ends up counting the type 23 sprites left in this room.
			for (int k = 0; k < actorTypes.length; k++) {
				if (actorTypes[k] == 23 && actorStates[k] != 2) {
					actorAuxA[0]++;
				}
			}
		}
		startCameraFollow(actorObjects[0], spawnFacing);
		bubbleTimers[0] = 0;
		setPlayerState((byte) 0);
		roomTicks = 0;
		// Saving last means the save holds the new screen and spawn point.
		writeSaveData((byte) 0);
	}

	private static void loadRoomGraphics() {
		loadPack((byte) 0);
	}

	private static final void updatePlayer() {
		int unit = actorObjects[0];
		// In room 50, unless item 6 is taken, actorTimers[0] is a countdown before screen mode 9
		// opens with hint 8.
		if (currentRoom == 50 && !isItemTaken(6)) {
			if (actorTimers[0] > 0) {
				actorTimers[0]--;
			} else {
				activeHint = 8;
				setScreenMode((byte) 9);
			}
		}
		int code = findTargetCode();
		// Grows a marked column one layer every 2 ticks, for 5 layers starting at ladderZ. With
		// ladderMode 1, the layers are cleared to 255 and the marker is dropped; otherwise ladderRoom
		// remembers the room it stands in.
		if (ladderX != -1 && ladderLayers < 5) {
			ladderDelay--;
			if (ladderDelay <= 0) {
				int fillCode = ladderCell;
				if (ladderMode == 1) {
					fillCode = 255;
				}
				fillCells(ladderX, ladderY, ladderZ + ladderLayers, 1, fillCode);
				queueSprite(ladderCell, 0, ladderX, ladderY, ladderZ + ladderLayers);
				ladderDelay = 2;
				ladderLayers++;
			}
			if (ladderLayers >= 5) {
				if (ladderMode == 1) {
					ladderRoom = -1;
					ladderX = -1;
				} else {
					ladderRoom = currentRoom;
				}
				ladderMode = -1;
			}
		}
		switch (actorStates[0]) {
			case 0:
				if (hudShowDelay > 0) {
					hudShowDelay--;
					break;
				}
				setBarMode(5, (byte) 2);
				break;
			case 1:
				break;
			case 2:
				if (actorTimers[0] < 0) {
					stopCurrentSound();
					setScreenMode((byte) 7);
					return;
				}
				actorTimers[0]--;
				return;
			case 3:
				if (getSlotFrame(actorAnimSlots[0]) == 2) {
					throwBall();
					setPlayerState((byte) 7);
					return;
				}
				return;
			case 4:
				if (!isSlotPlaying(actorAnimSlots[0])) {
					setPlayerState((byte) 2);
					return;
				}
				return;
			case 5:
			case 6:
				if (!updateJump()) {
					setPlayerState((byte) 0);
					return;
				}
				return;
			case 7:
				if (!isSlotPlaying(actorAnimSlots[0])) {
					setPlayerState((byte) 0);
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
				if (actorStates[0] != 8 && !isSlotPlaying(actorAnimSlots[0])) {
					setObjectVisible(actorObjects[0], false);
				}
				if (!isSlotPlaying(actorAnimSlots[0]) && actorTimers[0] < 0) {
					// Only states 13 and 14 cost 10 playerHealth here. State 8 has already paid in
					// touchHarmful.
					if (actorStates[0] != 8) {
						playerHealth -= 10;
					}
					if (playerHealth > 0) {
						enterRoom(currentRoom, respawnFacing, true);
						setPlayerState((byte) 0);
						return;
					}
					setPlayerState((byte) 2);
					return;
				}
				return;
			case 9:
				if (!climbLadder()) {
					tryUnlock((byte) 2);
					setPlayerState((byte) 0);
					return;
				}
				return;
			case 11:
			case 12:
				{
					int steps = 2;
					int targetZ;
					int stepZ;
					// With code 78, the destination is the top of the map (mapLayerCount * 11);
					// otherwise it is the floor, 0. State 12 heads back to the height saved in
					// actorAuxA[0], in the opposite direction.
					if (liftCode == 78) {
						targetZ = mapLayerCount * 11;
						stepZ = 1;
					} else {
						targetZ = 0;
						stepZ = -1;
					}
					if (actorStates[0] == 12) {
						targetZ = actorAuxA[0];
						stepZ = -stepZ;
					}
					// Moves the carried cell and the unit together, at most 2 units per tick. Each
					// step is exactly 1, so the equality test cannot overshoot the destination.
					for (; spriteZ[liftObject] != targetZ && steps > 0; steps--) {
						spriteZ[unit] += stepZ;
						spriteZ[liftObject] += stepZ;
					}
					if (spriteZ[liftObject] == targetZ) {
						if (actorStates[0] == 11) {
							freeSprite(liftObject);
							enterRoom(actorAuxA[0], (byte) actorAuxB[0], false);
							setPlayerState((byte) 12);
							return;
						}
						bakeSprite(liftObject, liftCode, 0);
						setPlayerState((byte) 0);
						setScreenMode((byte) 0);
						return;
					}
					return;
				}
			case 16:
				if (bubbleTimers[0] <= 0) {
					if (bubbleIds[0] < 14) {
						showBubble((byte) 0, ++bubbleIds[0]);
						return;
					}
					snapToTile(doorObject);
					openDoor(tileCursorX, tileCursorY, tileCursorZ + 1, 8);
					finalDoorOpen = true;
					setPlayerState((byte) 0);
				}
				return;
			case 18:
				// Holding key 9 charges throwCharge. Releasing the key, or holding it past 30
				// frames, fires via state 3, which copies the charge into throwPower.
				if (throwCharge > 30) {
					setPlayerState((byte) 3);
				}
				if (getKeyState(9) >= 1) {
					throwCharge++;
				} else {
					setPlayerState((byte) 3);
				}
				checkPlayerContact();
				return;
			default:
				return;
		}
		// Only states 0 and 1 get past the switch; every other state returns from inside it.
		if (canMoveDown(actorObjects[0])) {
			setPlayerState((byte) 6);
			return;
		}
		selectAction(code);
		checkPlayerContact();
		int destState = -1;
		// A code matching any of triggerCodes[2] to [6] selects state 13. Code 63 is tested
		// afterwards, so it wins with state 14, and 232 also switches the screen mode.
		for (int i = 2; i <= 6; i++) {
			if (code == triggerCodes[i]) {
				destState = 13;
				break;
			}
		}
		if (code == 63) {
			destState = 14;
		}
		if (destState != -1) {
			setPlayerState((byte) destState);
		}
		if (code == 232) {
			setScreenMode((byte) 10);
		}
	}

	private static final void selectAction(int code) {
		int slot = actorAnimSlots[0];
		int moveDir = -1;
		int destState = -1;
		switch (currentKey) {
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
					// A climb target found by checkLadderClimb is kept in actorAuxB[0] for state 9
					// and climbLadder.
					if ((actorAuxB[0] = checkLadderClimb()) != -1) {
						destState = 9;
						break;
					}
					boolean removing = tryRemoveLadder();
					if (code == -1 && !removing) {
						destState = 5;
						break;
					}
					if (code != 127 && code != 128) {
						if (code == 172) {
							snapToTile(actorObjects[0]);
							// A cell already painted by openDoor (typeTileCodes[15] to [22]) gives no
							// menu. So does inventoryItems holding only -1 entries, unless
							// cheatFlags[3] is set.
							if ((code = cellValue(tileCursorX, tileCursorY, tileCursorZ)) >= typeTileCodes[15] && code <= typeTileCodes[22]) {
								return;
							}
							int carriedCount = inventoryItems.length;
							for (int i = 0; i < inventoryItems.length; i++) {
								if (inventoryItems[i] == -1) {
									carriedCount--;
								}
							}
							if (carriedCount == 0 && !cheatFlags[3]) {
								return;
							}
							setScreenMode((byte) 5);
						}
						break;
					}
					// A new mark is placed only when no marker exists and no fill is running. A
					// finished clearing fill (ladderMode 1) starts animation 10 instead.
					if (ladderRoom == -1 && ladderMode == -1) {
						snapToTile(actorObjects[0]);
						placeLadder(tileCursorX, tileCursorY, tileCursorZ, getSlotType(actorAnimSlots[0]), false);
						break;
					}
					if (ladderLayers >= 5 && ladderMode == 1) {
						showBubble((byte) 0, 10);
					}
					break;
				}
				destState = 11;
				break;
			case 9:
				if (currentRoom != 50 && currentRoom != 64 && !ballInFlight) {
					setPlayerState((byte) 18);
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
			setPlayerState((byte) 1);
			setBarMode(4, (byte) 3);
			if (getSlotType(slot) != moveDir) {
				setSlotType(slot, moveDir);
			} else {
				walkPlayer(moveDir);
			}
		}

		if (currentKey != maxKeysNum) {
			if (currentKey == 11 && actorStates[0] == 0) {
				// Toggles every call while currentKey is 11 and the actor is idle. currentKey
				// maxKeysNum (no key) leaves lookAheadMode untouched.
				lookAheadMode = lookAheadMode == 0 ? (byte) 1 : (byte) 0;
			} else {
				lookAheadMode = 0;
			}
		}

		if (destState != -1) {
			setPlayerState((byte) destState);
		}
	}

	private static final void setPlayerState(byte newState) {
		// Re-entering the current state is ignored, so the exit and entry actions below run only
		// on a real change.
		if (newState == actorStates[0]) {
			return;
		}

		int unit = actorObjects[0];
		int slot = actorAnimSlots[0];
		int animOffset = -1;
		int animWait = 0;
		int animFacing = getSlotType(slot);
		boolean loop = true;

		// leave the current state
		switch (actorStates[0]) {
			case 0:
				hudShowDelay = 0;
				break;
			case 12:
				// Leaving state 12 takes back the +11 raise that entering state 12 put on spriteZ
				// and spriteOffsetY.
				playSound(4);
				spriteZ[actorObjects[0]] -= 11;
				spriteOffsetY[actorObjects[0]] -= 11;
				setObjectVisible(actorShadows[0], true);
				break;
			case 13:
			case 14:
				setObjectVisible(actorObjects[0], false);
				break;
			default:
				break;
		}

		switch (newState) {
			case 0:
				// State 0 waits 30 ticks before updatePlayer calls setBarMode(5); leaving state 0
				// clears the wait.
				hudShowDelay = 30;
				animOffset = 164;
				break;
			case 1:
				animOffset = 152;
				animWait = 2;
				break;
			case 3:
				playSound(8);
				animOffset = 160;
				animWait = 2;
				loop = false;
				throwPower = throwCharge;
				break;
			case 4:
			case 8:
			case 13:
			case 14:
				actorTimers[0] = 30;
				if (newState != 13 && newState != 14) {
					playSound(1);
				} else {
					snapToTile(actorObjects[0]);
					tileToWorld(tileCursorX, tileCursorY, tileCursorZ);
					spriteX[actorObjects[0]] = (short) tileWorldX;
					spriteY[actorObjects[0]] = (short) tileWorldY;
					spriteZ[actorObjects[0]] = (short) tileWorldZ;
					playSound(3);
				}
				if (newState == 13) {
					animOffset = 168;
				} else if (newState == 14) {
					animOffset = 188;
				} else {
					animOffset = 176;
				}
				animWait = 4;
				loop = false;
				// Slot types 0 and 1 become 2 and 3 for these states; types 2 and 3 stay as they
				// are.
				if (animFacing <= 1) {
					animFacing += 2;
				}
				setObjectVisible(actorShadows[0], false);
				setBarMode(0, (byte) 2);
				break;
			case 5:
				playSound(7);
				// fall through
			case 6:
				{
					animOffset = 116;
					if (newState == 6) {
						jumpSpeedZ = 0;
						jumpSpeedFwd = 0;
					} else {
						// Heights and speeds are fixed point, times 100. A jump starts at 1044 -
						// 100 = 944, about 9 units up on the first tick, with 209 sideways (2.09
						// per tick). A fall (state 6) starts at -100.
						jumpSpeedZ = 1044;
						jumpSpeedFwd = 209;
					}
					int jumpDir = getSlotType(actorAnimSlots[0]);
					jumpSpeedZ -= 100;
					// Slot types 1 and 3 move along spriteX; types 0 and 2 move along spriteY.
					if (jumpDir != 0 && jumpDir != 2) {
						jumpPosFwd = spriteX[unit] * 100;
					} else {
						jumpPosFwd = spriteY[unit] * 100;
					}
					jumpPosZ = spriteZ[unit] * 100;
					jumpStepFwd = jumpSpeedFwd / 100;
					jumpStepZ = jumpSpeedZ / 100;
					break;
				}
			case 9:
				snapToTile(unit);
				// actorAuxA[0] holds the tile height climbLadder climbs or descends to. It is reused
				// for other values in states 11 and 12.
				actorAuxA[0] = (short) (byte) (tileCursorZ + 3);
				tileToWorld(tileCursorX, tileCursorY, tileCursorZ);
				spriteX[unit] = (short) tileWorldX;
				spriteY[unit] = (short) tileWorldY;
				// Even slot types lean +8 and odd ones -8. An actorAuxB[0] of 5 (checkLadderClimb returns
				// only 4 or -1) moves the slot type down by 2.
				spriteOffsetX[unit] = (animFacing & 1) == 0 ? (byte) 8 : (byte) -8;
				if (actorAuxB[0] == 5) {
					animFacing -= 2;
				}
				animOffset = 120;
				animWait = 2;
				break;
			case 11:
				{
					playSound(4);
					unbakeSprite(liftObject, liftCode, 0);
					snapToTile(liftObject);
					int liftX = tileCursorX;
					int liftY = tileCursorY;
					int liftZ = tileCursorZ + 1;
					tileToWorld(liftX, liftY, liftZ);
					spriteX[unit] = (short) (tileWorldX + 5);
					spriteY[unit] = (short) (tileWorldY + 5);
					// Raises the unit one level (11 units) while it rides the carried cell.
					spriteZ[unit] += 11;
					spriteOffsetY[unit] += 11;
					setObjectVisible(actorShadows[0], false);
					actorAuxA[0] = (short) readNumberAt(liftX, liftY, liftZ);
					actorAuxB[0] = (short) animFacing;
					setScreenMode((byte) 3);
					break;
				}
			case 12:
				actorAuxA[0] = spriteZ[liftObject];
				if (liftCode == 78) {
					spriteZ[liftObject] = (short) (mapLayerCount * 11);
					spriteZ[unit] = (short) (spriteZ[liftObject] + 11);
				} else {
					spriteZ[liftObject] = 0;
					spriteZ[unit] = 11;
				}
				unbakeSprite(liftObject, liftCode, 0);
				spriteZ[unit] += 11;
				spriteOffsetY[unit] += 11;
				setObjectVisible(actorShadows[0], false);
				startCameraFollow(unit, getSlotType(actorAnimSlots[0]));
				break;
			case 16:
				animOffset = 164;
				showBubble((byte) 0, 11);
				break;
			case 17:
				playSound(11);
				break;
			case 18:
				setSlotTarget(actorAnimSlots[0], 160, getSlotType(actorAnimSlots[0]), 0, false);
				throwCharge = 0;
				break;
			default:
				break;
		}

		if (animOffset != -1) {
			setSlotTarget(slot, animOffset, animFacing, animWait, loop);
			// States 6 and 3 start their animation at frame 1 instead of 0.
			if (newState == 6 || newState == 3) {
				setSlotFrame(slot, 1);
			}
		}

		// Stored last, so the exit switch above still saw the old state.
		actorStates[0] = newState;
	}

	private static final void walkPlayer(int walkDir) {
		final int unit = actorObjects[0];
		byte exitSide = -1;
		int hops = countMovable(unit, walkDir, 2);

		// No free step ahead, so the unit tries to place itself against a matching side first.
		if (hops == 0) {
			exitSide = findExitSide();

			if (exitSide != -1) {
				enterRoom(offsetByDirection(currentRoom, exitSide), exitSide, false);
				return;
			}
		}

		// The move is blocked partway. The unit probes the tile ahead and climbs one level (11) if
		// that tile is solid but nothing within spriteCellHeight above it is. The probe move is then
		// undone.
		if (hops != 2) {
			moveSpriteDir(unit, walkDir, hops);
			snapToTile(unit);
			offsetByDir(tileCursorX, tileCursorY, walkDir);

			if (isBlocked(tileCursorX, tileCursorY, tileCursorZ)) {
				boolean found = false;
				for (int i = 1; i < spriteCellHeight[unit]; i++) {
					if (isBlocked(tileCursorX, tileCursorY, tileCursorZ + i)) {
						found = true;
						break;
					}
				}
				if (!found) {
					spriteZ[unit] += 11;
				}
			}

			moveSpriteDir(unit, walkDir, -hops);
		}

		trySlide(unit, walkDir, 2);

		if (canMoveDown(unit)) {
			// Drops up to 12. A drop of more than 11 means the ground is more than one level down,
			// so the unit switches to falling (state 6).
			final int dropZ = moveSpriteSteps(unit, -12);
			if (-dropZ > 11) {
				setPlayerState((byte) 6);
				return;
			}
			spriteZ[unit] += dropZ;
		} else {
			updateSlopeOffset(unit);
		}
	}

	private static final boolean updateJump() {
		final int unit = actorObjects[0];
		final int slot = actorAnimSlots[0];
		final int jumpDir = getSlotType(actorAnimSlots[0]);

		// Releasing key 4 while rising cuts the upward speed to 0, so a short press gives a lower
		// jump.
		if (jumpStepZ > 0 && getKeyState(4) <= 0) {
			jumpSpeedZ = 0;
		}

		if (jumpStepZ < 0 && getSlotFrame(slot) == 0) {
			setSlotFrame(slot, 1);
		}

		int movedZ = moveSpriteSteps(unit, jumpStepZ);
		spriteZ[unit] += movedZ;

		// Moved down less than asked, so the unit has landed and the jump ends.
		if (jumpStepZ < 0 && movedZ > jumpStepZ) {
			return false;
		}

		if (jumpStepFwd != 0) {
			final int move = countMovable(unit, jumpDir, jumpStepFwd);
			moveSpriteDir(unit, jumpDir, move);
		}

		// Gravity is 200 (2 units per tick, per tick). Each delta is the change in whole units, so
		// remainders carry over: 209 per tick gives steps of 2 with an occasional 3.
		jumpSpeedZ -= 200;
		final int prevZ = jumpPosZ / 100;
		jumpPosZ += jumpSpeedZ;
		jumpStepZ = jumpPosZ / 100 - prevZ;
		final int prevH = jumpPosFwd / 100;
		jumpPosFwd += jumpSpeedFwd;
		jumpStepFwd = jumpPosFwd / 100 - prevH;

		return true;
	}

	private static final void throwBall() {
		final int unit = actorObjects[0];
		snapToTile(unit);

		final byte ballSlot = spawnActor((byte) 13, tileCursorX, tileCursorY, tileCursorZ + 1, -1);
		// spawnActor gives -1 when nothing could be spawned.
		if (ballSlot == -1) {
			return;
		}

		final int throwDir = getSlotType(actorAnimSlots[0]);

		if (throwDir == 1 || throwDir == 3) {
			setObjectFlipped(actorObjects[ballSlot], true);
		}

		final int ballObj = actorObjects[ballSlot];

		spriteX[ballObj] = spriteX[unit];
		spriteY[ballObj] = spriteY[unit];
		spriteSizeX[ballObj] = -127;
		spriteSizeY[ballObj] = -127;

		// The charge is clamped to 1..30. The speed is 100 * (2 + b * 11 / 30), capped at 1100: b
		// = 1 gives 200, b = 15 gives 700, and b = 30 gives 1300, which the cap cuts to 1100.
		throwPower--;
		if (throwPower <= 0) {
			throwPower = 1;
		}

		throwPower = Math.min(throwPower, 30);
		launchBall(ballSlot, throwDir, Math.min(100 * (2 + throwPower * 11 / 30), 1100));
		ballInFlight = true;
	}

	private static final boolean climbLadder() {
		final int unit = actorObjects[0];
		final int climbDir = getSlotType(actorAnimSlots[0]);

		snapToTile(unit);

		// Moves 2 units per tick until the tile height equals actorAuxA[0]. On arrival, target 4
		// also steps one tile in the facing direction. The unit is then centred (+5) and raised by
		// 22.
		if (tileCursorZ != actorAuxA[0]) {
			spriteZ[unit] += actorAuxB[0] == 4 ? 2 : -2;
			return true;
		}

		if (actorAuxB[0] == 4) {
			tileCursorX += DIR_DX[climbDir];
			tileCursorY += DIR_DY[climbDir];
		}

		tileToWorld(tileCursorX, tileCursorY, tileCursorZ);

		spriteX[unit] = (short) (tileWorldX + 5);
		spriteY[unit] = (short) (tileWorldY + 5);
		spriteZ[unit] += 22;
		spriteOffsetX[unit] = 0;

		return false;
	}

	private static final void placeLadder(final int x, final int y, final int z, final int ladderFacing, final boolean force) {
		// Reads the cell under z. Cell 127 matches slot type 0 and 128 matches type 1.
		int ladderCode = cellValue(x, y, z - 1);

		// only cells 127 and 128 can be marked
		if (ladderCode != 127 && ladderCode != 128) {
			return;
		}

		if (ladderCode - 127 != ladderFacing) {
			return;
		}

		final int fill = ladderCode == 127 ? 96 : 97;
		ladderMode = 0;
		ladderCell = fill;
		ladderX = x;
		ladderY = y;
		ladderZ = z;
		// force fills all 5 layers at once; otherwise updatePlayer grows them one by one.
		if (force) {
			fillCells(ladderX, ladderY, ladderZ, 5, fill);

			for (int counter = 0; counter < 5; counter++) {
				queueSprite(fill, 0, ladderX, ladderY, ladderZ + counter);
			}
			return;
		}

		ladderLayers = 0;
		ladderDelay = 2;
	}

	private static final void pickUpItem(final byte i) {
		final byte itemType = actorTypes[i];
		byte barToShow = -1;

		if (itemType == 14) {
			playSound(6);
			playerHealth = 100;
			int k = -1;
			// Expects at least one -1 entry in healthItemRooms.
			for (int j = 0; j < healthItemRooms.length; j++) {
				if (healthItemRooms[j] == -1) {
					k = j;
					break;
				}
			}
			healthItemRooms[k] = currentRoom;
			barToShow = 0;

		} else if (itemType == 23) {
			playSound(6);
			captureCount++;
			// Room 165 counts actorAuxA[0] down instead of recording a capture, and opens screen
			// mode 8 at zero.
			if (currentRoom != 165) {
				int k = -1;
				for (int j = 0; j < captureRooms.length; j++) {
					if (captureRooms[j] == -1) {
						k = j;
						break;
					}
				}
				captureRooms[k] = currentRoom;
			} else {
				actorAuxA[0]--;
				if (actorAuxA[0] <= 0) {
					setScreenMode((byte) 8);
				}
			}
			barToShow = 1;

		} else if (itemType == 24) {
			final int keyBit;
			tryUnlock((byte) 4);
			playSound(4);
			snapToTile(actorObjects[i]);
			keyBit = readNumberAt(tileCursorX, tileCursorY, tileCursorZ) - 1;
			// Number n sets bit n - 1. The compound assignment narrows to short, so only 1 to 16
			// leave a bit.
			keyMask |= 1 << keyBit;
			barToShow = 3;
		} else {
			return;
		}

		if (barToShow != -1) {
			setBarMode(barToShow, (byte) 2);
		}

		removeActor(i);
	}

	private static final void touchHarmful(final byte index) {
		final byte contactFlags = typeBehaviorFlags[actorTypes[index]];

		// Bit 0x20 marks a harmful sprite; cheatFlags[0] switches all of them off.
		if ((contactFlags & 0x20) == 0 || cheatFlags[0]) {
			return;
		}

		// Type 4 with at least one capture puts every actor except those in states 2 or 4, and the
		// player, into state 17. With no captures it does nothing. Once it is already in state 17
		// it hurts like the others.
		if (actorTypes[index] == 4 && actorStates[index] != 17) {
			if (captureCount > 0) {
				for (byte i = 1; i < actorStates.length; i++) {
					if (actorStates[i] != 2 && actorStates[i] != 4) {
						setSpriteState(i, (byte) 17);
					}
				}
				setPlayerState((byte) 17);
			}
		} else {
			playerHealth -= 10;

			// Bit 1 also puts the hitting sprite into state 4.
			if ((contactFlags & 1) > 0) {
				setSpriteState(index, (byte) 4);
			}

			if (playerHealth > 0) {
				setPlayerState((byte) 8);
			} else {
				setPlayerState((byte) 4);
			}
		}
	}

	private static final void openDoor(final int x, final int y, final int z, final int doorItem) {
		// doorItem 0 to 7 paints typeTileCodes[15 + doorItem]; 8 and above paint 255.
		int doorCode = doorItem < 8 ? typeTileCodes[doorItem + 15] : 255;
		fillCells(x, y, z, 1, doorCode);
		queueSprite(doorCode, 0, x, y, z);

		// doorItem 7 clears the fixed column at x 5, y 12 to 14, from height 3 to mapLayerCount.
		if (doorItem == 7) {
			for (int currentY = 12; currentY <= 14; currentY++) {
				final int oldCode = cellValue(5, currentY, 3);

				fillCells(5, currentY, 3, mapLayerCount - 3, 255);

				queueSprite(oldCode, 0, 5, currentY, 3);

				for (int currentZ = 0; currentZ < mapLayerCount - 3; currentZ++) {
					queueSprite(oldCode, 0, 5, currentY, 3 + currentZ);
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
				final int oldCode = cellValue(currentX, currentY, z);

				fillCells(currentX, currentY, z, 3, 255);

				for (int currentZ = 0; currentZ < 3; currentZ++) {
					queueSprite(oldCode, 0, currentX, currentY, z + currentZ);
				}
			}
		}
	}

	private static final void checkPlayerContact() {
		final byte hitSlot = findSpriteWithFlag((byte) 0, (short) 96, (byte) 0);
		if (hitSlot == -1) {
			return;
		}

		final byte contactFlags = typeBehaviorFlags[actorTypes[hitSlot]];

		// A harmful flag takes priority over the 0x40 item flag.
		if ((contactFlags & 0x20) > 0) {
			touchHarmful(hitSlot);
		} else if ((contactFlags & 0x40) > 0) {
			pickUpItem(hitSlot);
		}
	}

	private static final int findTargetCode() {
		final int obj = actorObjects[0];

		snapToTile(obj);
		final int newX = tileCursorX;
		final int newY = tileCursorY;
		final int newZ = tileCursorZ - 1;

		// Standing on the door sprite's tile gives 172, and on the carried cell gives its code.
		if (doorObject != -1) {
			snapToTile(doorObject);
			if (newX == tileCursorX && newY == tileCursorY && newZ == tileCursorZ) {
				return 172;
			}
		}

		if (liftObject != -1) {
			snapToTile(liftObject);
			if (newX == tileCursorX && newY == tileCursorY && newZ == tileCursorZ) {
				return liftCode;
			}
		}

		// The cursor holds whichever tile was snapped last: the carried cell, the door, or the
		// unit's tile.
		final int tileCell = cellValue(tileCursorX, tileCursorY, tileCursorZ);

		worldToTile(spriteX[obj], spriteY[obj], spriteZ[obj] - 1);
		final int footCell = cellValue(tileCursorX, tileCursorY, tileCursorZ);
		final int belowCell = cellValue(tileCursorX, tileCursorY, tileCursorZ - 1);
		final int curDir = getSlotType(actorAnimSlots[0]);

		int targetCode;
		// Cells 127 and 128 count only when facing type 0 or 1 respectively. A foot cell of 254
		// lets the cell below it match.
		if (footCell == 127) {
			if (curDir == 0) {
				targetCode = footCell;
			} else {
				targetCode = -1;
			}
		} else if (footCell == 128) {
			if (curDir == 1) {
				targetCode = footCell;
			} else {
				targetCode = -1;
			}
		} else {
			for (int j = 0; j < triggerCodes.length; j++) {
				if (
					tileCell == triggerCodes[j]
					|| footCell == triggerCodes[j]
					|| (
						footCell == 254
						&& belowCell == triggerCodes[j]
					)
				) {
					return triggerCodes[j];
				}
			}
			targetCode = -1;
		}

		return targetCode;
	}

	/**
	 * Starts a move only when ladderMode is not already 1 and the actor's slot type is at least 2. The
	 * tile one step ahead, one layer below, must be 96 for direction 2 or 97 for direction 3.
	 * tileCursorX and tileCursorY are left on that tile even when false is returned.
	 */
	private static final boolean tryRemoveLadder() {
		if (ladderMode == 1) {
			return false;
		}
		int dir;
		if ((dir = getSlotType(actorAnimSlots[0])) < 2) {
			return false;
		}
		snapToTile(actorObjects[0]);
		tileCursorX += DIR_DX[dir];
		tileCursorY += DIR_DY[dir];

		int cell = cellValue(tileCursorX, tileCursorY, tileCursorZ - 1);

		if (cell != 96 && cell != 97) {
			return false;
		}
		if (cell == 96 && dir != 2) {
			return false;
		}
		if (cell == 97 && dir != 3) {
			return false;
		}

		// Setting ladderMode to 1 makes further calls return false until ladderMode changes.
		ladderLayers= 0;
		ladderDelay= 2;
		ladderMode =1;
		return true;
	}

	/**
	 * Only 172 is treated specially: it is true when the actor is within 2 tiles of doorObject
	 * on both axes, and false while that slot is -1. Any other code scans the layer below the
	 * actor for 127 or 128.
	 */
	private static final boolean isNearCode(int code) {
		boolean found = false;
		int obj=actorObjects[0];
		if (code == 172) {
			if (doorObject != -1) {
				snapToTile(doorObject);
				// The door tile is copied out because the next snapToTile replaces tileCursorX and
				// tileCursorY with the actor's tile.
				int savedX = tileCursorX,
					savedY = tileCursorY;
				snapToTile(obj);
				found = Math.abs(tileCursorX - savedX) <= 2 &&
						Math.abs(tileCursorY - savedY) <= 2;
			}
			return found;
		} else {
			snapToTile(obj);
			int cell;
			// dx and dy run from -2 to 1, so the window is 4 by 4 and extends one cell less to the
			// right and below.
			for (int dx = -2; dx < 2; ++dx) {
				for (int dy = -2; dy < 2; ++dy) {
					if ((cell = cellValue(tileCursorX + dx, tileCursorY + dy, tileCursorZ - 1)) == 127 ||
							cell == 128) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns 4 only once ladderLayers reaches 5 and the actor stands on 96 with direction 0 or on 97
	 * with direction 1; otherwise -1. Unlike tryRemoveLadder, this reads the actor's own layer.
	 */
	private static final byte checkLadderClimb() {
		if (ladderLayers < 5) {
			return -1;
		}
		int obj=actorObjects[0],
			curDir,
			cell;
		curDir = getSlotType(actorAnimSlots[0]);
		snapToTile(obj);
		cell = cellValue(tileCursorX, tileCursorY, tileCursorZ);
		if (cell != 96 && cell != 97) {
			return -1;
		}
		if (cell == 96 && curDir != 0) {
			return -1;
		}
		if (cell == 97 && curDir != 1) {
			return -1;
		}

		return 4;
	}

	// busca en la casilla actual y en sus dos vecinas una que coincida con la dirección
	private static final byte findExitSide() {

		int obj=actorObjects[0],
			curDir=getSlotType(actorAnimSlots[0]);
		byte t;

		snapToTile(obj);

		int sideCellX[]={0,0,0};
		int sideCellY[]={0,0,0};
		for(int i=0; i<sideCellX.length;i++){
			sideCellX[i]=tileCursorX;
			sideCellY[i]=tileCursorY;
		}

		// Even directions widen the three cells along x, odd ones along y.
		if((curDir&1)==0){
			sideCellX[1]--;
			sideCellX[2]++;
		}else{
			sideCellY[1]--;
			sideCellY[2]++;
		}

		for(int i=0; i<sideCellX.length;i++){
			// A cell counts only if diffInRange against 72 equals the actor's direction, so -1
			// means none of the three cells fits.
			if((t=diffInRange(cellValue(sideCellX[i], sideCellY[i], tileCursorZ), 72))!=-1){
				if(curDir==t) return t;
			}
		}
		return -1;
	}

	/**
	 * True when the tile one layer below the actor is exactly liftObject's tile; false while liftObject
	 * is -1.
	 */
	private static final boolean isOnLift() {
		if (liftObject == -1) {
			return false;
		}
		int obj=actorObjects[0];
		worldToTile(spriteX[obj], spriteY[obj], spriteZ[obj] - 1);
		int savedX = tileCursorX,
			savedY = tileCursorY,
			savedZ = tileCursorZ;
		snapToTile(liftObject);
		if (savedX == tileCursorX && savedY == tileCursorY && savedZ == tileCursorZ) {
			return true;
		}
		return false;
	}

	// devuelve true si la casilla dada ya está usada
	private static boolean isItemTaken(int itemNo) {
		// -1 is also the empty marker in inventoryItems, so it must not count as filled.
		if (itemNo == -1) {
			return false;
		}
		// bit de itemNo encendido en openedDoors
		if ((openedDoors & (1 << itemNo)) > 0) {
			return true;
		}
		// o está en inventoryItems
		for (int k = 0; k < inventoryItems.length; ++k) {
			if (inventoryItems[k] == itemNo) {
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
			digitCode;
		if ((cell = cellValue(x, y, z)) >= 15 && cell <= 22) {
			return cell - 15;
		}
		StringBuffer buf = new StringBuffer(3);
		for (int kz = z + 2; kz >= z; --kz) {
			if ((digitCode = cellValue(x, y, kz)) >= 0 && digitCode <= 9) {
				buf.append(digitCode);
			}
		}
		if (buf.length() > 0) {
			return Integer.parseInt(buf.toString());
		}
		return 0;
	}


	// carga por etapas, una por llamada
	private static void advanceLoading() {
		// screenState is the stage counter for loading: 0, 15, 30, 80, 90, 100. Each call runs one
		// stage and moves to the next, and any other value does nothing. Stage 100 does not
		// advance; it switches to screen 6 and mode 0. Modes 10 and 11 reuse screenState as a frame
		// counter.
		if (screenState == 0) {
			spriteDrawArgs = new int[9];
			realizeSound(1);
			realizeSound(2);
			realizeSound(3);
			realizeSound(7);
			realizeSound(13);
			realizeSound(6);
			screenState += 15;
		} else {
			if (screenState == 15) {
				realizeSound(5);
				realizeSound(4);
				realizeSound(8);
				realizeSound(9);
				realizeSound(10);
				realizeSound(12);
				realizeSound(11);

				soundLoops[11] = true;
				screenState += 15;
			} else {
				if (screenState == 30) {
					loadPack((byte) 0);
					screenState += 50;
				} else {
					if (screenState == 80) {
						initAnimSlots(50);
						setTranslation(0, 0);
						setBufferSize(176, 208);
						resetView();
						screenState += 10;
					} else {
						if (screenState == 90) {
							initArrays();
							initGame();
							screenState += 10;
						} else {
							if (screenState == 100) {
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
		screenMode = -1;
	}



	/**
	 * Runs the exit step of the current mode before the entry step of the new one, and only then
	 * records the new mode in screenMode.
	 */
	private static final void setScreenMode(byte mode) {

		// cierre del modo anterior
		switch (screenMode) {

			case 0:
			case 3:
				setKeysEnabled(false);
				setBarMode(4, (byte) 3);
				break;
			case 4:
				setBarMode(2, (byte) 0);
				break;
			case 6:
				activeHint = -1;
				break;
		}


		switch (mode) {
			case 0:
				setKeysEnabled(true);
				break;
			case 1:
				setBarMode(4, (byte) 2);
				setKeysEnabled(false);
				menuIndex = 0;
				redrawNeeded = true;
				break;
			// Mode 4 falls through into 5 and 6, so it also resets menuIndex.
			case 4:
				setBarMode(2, (byte) 0);
				redrawNeeded = true;
			case 5:
			case 6:
				menuIndex = 0;
				redrawNeeded = true;
				break;
			case 7:
				recordData[0] = 1;
				break;
			case 8:
				screenImage = loadImage(6);
				break;
			// Mode 10 falls through into 11, so both reset screenState. bannerX is the banner's
			// centre x and starts at minus 1.5 widths: a 40-pixel banner starts at -60, fully left
			// of the screen.
			case 10:
				screenImage = loadImage(7);
				int w = screenImage.getWidth();
				bannerX = -(w + (w >> 1));
			case 11:
				screenState = 0;
				break;
			case 12:
				menuIndex = 0;
				warpIndex = 0;
				setKeysEnabled(false);
				redrawNeeded = true;
				break;
		}

		screenMode = mode;


	}



	private static final void updateLogic() {
		// With cheatFlags[5] on, key 10 opens mode 12, or from mode 12 returns to play: mode 3
		// when actorStates[0] is 11 or 12, otherwise mode 0.
		if(cheatFlags[5]&&currentKey==10){
			int mode=12;
			if(screenMode==12)
				mode=actorStates[0]==11|| actorStates[0]==12?3:0;
			setScreenMode((byte) mode);
		}
		if (screenMode == 0 || screenMode == 3) { // jugando

			if(currentKey==12||currentKey==13){
				setScreenMode((byte) 1);
			}else{
				updateSprites();
				stepCameraFollow(getSlotType(actorAnimSlots[0]));
				updateBars();
				updateAllSlots();
				if (hintsShown < 127 || roomTicks % 15 == 0) {
					++roomTicks;
					// los desbloqueos 2 y 4 no se comprueban aquí
					for (byte i = 0; i < 9; ++i) {
						if (i!=4&&i!=2)
							tryUnlock(i);
					}
				}
				// Leaving tile 172 clears pedestalNumberShown, so the number there is read once per visit.
				if (findTargetCode() != 172) {
					pedestalNumberShown = false;
					return;
				}
				if (!pedestalNumberShown) {
					snapToTile(actorObjects[0]);
					int i = readNumberAt(tileCursorX, tileCursorY, tileCursorZ) - 1;
					if (i < 8) {
						showBubble((byte) 0, i);
					} else if (!finalDoorOpen) {
						// 8191 means all of the low 13 bits of keyMask are set.
						if(keyMask != 8191&&!cheatFlags[4])
							showBubble((byte) 0, 8);
						else
							setPlayerState((byte)16);
					}
					pedestalNumberShown = true;
				}
				return;
			}

		}
		else {
			// Mode 1 feeds every key to the secret sequence first. handleKey returns -1 while
			// nothing is chosen. Keys 0 and 2 act on menuIndex: 2 saves and goes to screen 5, 1
			// toggles sound, 0 resumes. Any other key resumes.
			if (screenMode == 1) {
				checkSecretSequence();
				updateBars();
				byte key = handleKey((byte) 1);
				if (key == -1) {
					return;
				}
				boolean resumePlay = false;
				if (key == 0 || key == 2) {
					if (menuIndex == 2) {
						writeSaveData((byte) 0);
						setScreen((byte) 5);
					} else {
						if (menuIndex != 0) {
							if (menuIndex == 1) {
								sndEnabled = !sndEnabled;
								redrawNeeded = true;
							}
						} else {
							resumePlay = true;
						}
					}
				} else {
					resumePlay = true;
				}
				if (resumePlay) {
					setScreenMode((actorStates[0] == 11 || actorStates[0] == 12) ? (byte) 3 : 0);
				}
				return;
			} else {
				if (screenMode == 4 || screenMode == 5) {
					updateSelectionGrid();
					return;
				} else {
					if (screenMode == 6) {
						updateMessagePanel();
						return;
					} else {
						// Modes 7 and 8 wait for any key, since maxKeysNum means none.
						if ((screenMode == 7 || screenMode == 8) && currentKey != maxKeysNum) {
							setScreen((byte) 5);
							return;
						} else {
							if (screenMode == 9) {
								if (currentKey == 4 || currentKey == 12) {
									// The restart loads the checkpoint, however this game was started.
									recordData[0] = 1;
									continueGame = true;
									setScreen((byte) 4);
									return;
								} else {
									updateMessagePanel();
									return;
								}
							} else {
								if (screenMode == 10) {
									// The banner centre moves 12 pixels per frame while it is at
									// or left of minus half its width, then 6, until it reaches
									// 88, the middle of the 176-pixel screen.
									if (bannerX < 88) {
										bannerX += bannerX > -(screenImage.getWidth() >> 1) ? 6 : 12;
										return;
									} else {
										setScreenMode((byte) 11);
									}
								} else {
									if (screenMode == 11) {
										// Mode 11 holds for 16 frames (screenState 0 to 16), then
										// moves on: 6 pixels per frame until the centre passes one
										// banner width, then 12, until it passes 88 plus two
										// widths.
										if (screenState <= 15) {
											screenState++;
											return;
										} else {
											if (bannerX < (screenImage.getWidth() << 1) + 88) {
												bannerX += bannerX > screenImage.getWidth() ? 12 : 6;
												return;
											} else {
												// 56 and 105 swap, as do 93 and 212; any other value
												// becomes 93.
												int destRoom = currentRoom == 56 ? 105 : currentRoom == 105 ? 56 : currentRoom == 93 ? 212 : 93;
												enterRoom(destRoom, -2, false);
											}
										}
									} else {
										if (screenMode != 12) {
											return;
										}
										// Row 5 cycles warpIndex with keys 2 and 3, wrapping over
										// warpNameIds.
										if (menuIndex == 5) {
											if (currentKey == 2) {
												warpIndex--;
												if (warpIndex < 0) {
													warpIndex = warpNameIds.length - 1;
												}
												redrawNeeded = true;
											} else {
												if (currentKey == 3) {
													warpIndex++;
													if (warpIndex >= warpNameIds.length) {
														warpIndex = 0;
													}
													redrawNeeded = true;
												}
											}
										}
										byte key = handleKey((byte) 3);
										if (key == -1) {
											return;
										}
										// Confirming a row below 5 toggles cheatFlags for that
										// row and stays in the mode. Row 5 jumps using warpRooms
										// and warpSides at warpIndex, then returns to mode 0, as row
										// 6 and any other key do.
										if (key == 0 || key == 2) {
											redrawNeeded = true;
											if (menuIndex != 6) {
												if (menuIndex != 5) {
													cheatFlags[menuIndex] = !cheatFlags[menuIndex];
													return;
												}
												enterRoom(warpRooms[warpIndex],
														  warpSides[warpIndex],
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

	private static final void drawGameScreen() {
		if (screenMode == 0 || screenMode == 3) { // jugando
			renderFrame(screenGraphics);
			drawBubbles();
			drawBars();
			return;
		} else {
			if (screenMode == 1) {
				for (int k = 0; k < hudBarModes.length; ++k) {
					if (hudBarModes[k] >= 2) {
						redrawNeeded = true;
						break;
					}
				}
				if (redrawNeeded) {
					renderFrame(screenGraphics);
				}
				drawMenuPanel((byte) 1);
				drawBars();

				return;
			} else {
				if (screenMode != 5 && screenMode != 4) {
					if (screenMode != 6 && screenMode != 9) {
						if (screenMode == 7) {
							int w = measureLine(311) + 24;
							// Shift binds looser than minus, so this is (176 - w) >> 1, which
							// centres w on the screen.
							drawRoundPanel(176 - w >> 1, 86, w, 36, true);
							setTextStyle((byte) 1, (byte) 0);
							drawTextAt(176 - measureLine(311) >> 1, 98, 311);
							return;
						} else{
							if (screenMode == 8) {
								screenGraphics.setColor(0);
								screenGraphics.fillRect(0, 0, 176, 208);
								// Anchor 20 is Graphics.TOP | Graphics.LEFT.
								screenGraphics.drawImage(screenImage, 176 - screenImage.getWidth() >> 1, 208 - screenImage.getHeight() >> 1, 20); // centrado
								return;
							} else if (screenMode != 10 && screenMode != 11) {
									if (screenMode == 12) {
										drawMenuPanel((byte) 3);
									}
									return;
								} else {

								screenGraphics.setColor(0);
								screenGraphics.fillRect(0, 0, 176, 208);
								int y = 181 - screenImage.getHeight() >> 1;
								int textId = 400;
								setTextStyle((byte) 1, (byte) 0);
								drawTextAt(176 - measureLine(textId) >> 1, y, textId);
								y += 15;
								// station texts, chosen by currentRoom
								int stationTexts[] = {420,428,425,433};
								int len[]={0,0,0,0};

								// currentRoom 105 swaps the second and fourth texts; 93 and 212 use
								// another pair, likewise swapped.
								if(currentRoom==105) {stationTexts[1]=433; stationTexts[3]=428;}
								else if(currentRoom==93) {stationTexts[1]=438; stationTexts[3]=443;}
								else if(currentRoom==212) {stationTexts[1]=443; stationTexts[3]=438;}

								int w=0;
								for(int i=0;i<len.length;i++) {
									len[i]=measureLine(stationTexts[i]);
									w+=len[i];
								}
								// 15 covers the three 5-pixel gaps between the four texts.
								w+=15;
								int startDraw = 176-w>>1;
								for(int i=0;i<len.length;i++) {
									drawTextAt(startDraw,y,stationTexts[i]);
									startDraw+=len[i]+5;
								}

								int bannerWidth = screenImage.getWidth();
								final int locX = bannerX;
								int locXMinusHalfW = locX - (bannerWidth >> 1);
								screenGraphics.drawImage(screenImage, locXMinusHalfW, 208 - screenImage.getHeight(), 20);
								// segunda copia del banner mientras no esté centrado
								boolean isTail = locX < 88;
								// Left of 88 the second copy follows the first, right of 88 it
								// precedes it by one width, and at exactly 88 only one is drawn.
								int secondXMinusHalfW = isTail ? locX + (bannerWidth >> 1) : (locX > 88 ? locXMinusHalfW - bannerWidth : -1);
								if (secondXMinusHalfW != -1) {

									screenGraphics.drawImage(screenImage, secondXMinusHalfW, 208 - screenImage.getHeight(), 20);
								}
								return;
							}
						}
					}

					drawMessagePanel();
				} else {

					if (redrawNeeded) {
						renderFrame(screenGraphics);
					}
					drawSelectionGrid();
					drawBars();
				}
				return;
			}
		}
	}

	/**
	 * Each slot is one bit of hintsShown. An unlock sets the bit, shows the slot through
	 * activeHint in mode 6 and saves, so it never runs twice for a slot. Slots 0, 2 and 4 unlock on
	 * first check; slot 8 has no case and never does.
	 */
	private static final void tryUnlock(byte slot) {
		// While a message shows, another one due in the same tick waits for a later tick.
		if (screenMode == 6 || (hintsShown & (1 << slot)) > 0) {
			return;
		}

		boolean shouldUnlock = false;
		switch (slot) {
			case 0:
				shouldUnlock = true;
				break;
			case 1:
				shouldUnlock = roomTicks > 2 && isNearCode(127);
				break;
			case 2:
				shouldUnlock = true;
				break;
			case 3:
				shouldUnlock = isOnLift();
				break;
			case 4:
				shouldUnlock = true;
				break;
			case 5:
				shouldUnlock = currentRoom == 64 && roomTicks > 2;
				break;
			case 7:
				shouldUnlock = isNearCode(172) && roomTicks > 2;
				break;
			case 6:
				shouldUnlock = currentRoom == 50 && roomTicks > 2;
				break;
		}

		if (shouldUnlock) {
			hintsShown |= (1 << slot);
			activeHint = slot;
			writeSaveData((byte) 0);
			setScreenMode((byte) 6);
		}
	}

	// avanza en la secuencia de teclas secreta y alterna las opciones ocultas al completarla
	private static final void checkSecretSequence() {
		byte input;
		if ((input = currentKey) == maxKeysNum) {
			return;
		}

		// currentScreen 5 uses menuCheatKeys, and finishing that sequence also flips cheatFlags[0].
		byte[] table = currentScreen != 5 ? pauseCheatKeys : menuCheatKeys;
		// cheatKeyCount counts matched keys. A wrong key, or a completed sequence, restarts from 0, and
		// the wrong key is not tried as the first of a new attempt.
		if (table[cheatKeyCount] == input) {
			if (++cheatKeyCount != table.length) {
				return;
			}
			if(currentScreen==5)cheatFlags[0] = !cheatFlags[0];
			cheatFlags[5] = !cheatFlags[5];
		}
		cheatKeyCount = 0;
	}




	/**
	 * Mode 4 is 8 items in two rows of 4 plus a final entry at 8; mode 5 is 4 items plus entry 4.
	 * Keys 0 and 1 move a row or to and from the final entry; keys 2 and 3 step with wrap over 0
	 * to maxIndex.
	 */
	private static final void updateSelectionGrid() {
		int maxIndex = screenMode == 4 ? 8 : 4;
		boolean closeGrid = false;

		switch (currentKey) {
			case 0:
				if (screenMode == 5) {
					if (menuIndex == maxIndex) {
						--menuIndex;
					} else {
						menuIndex = (byte) maxIndex;
					}
				} else if (menuIndex == 8) {
					--menuIndex;
				} else if (menuIndex < 4) {
					menuIndex = 8;
				} else {
					menuIndex -= 4;
				}
				redrawNeeded = true;
				break;
			case 1:
				if (screenMode == 5) {
					if (menuIndex == maxIndex) {
						menuIndex = 0;
					} else {
						menuIndex = (byte) maxIndex;
					}
				} else if (menuIndex == 8) {
					menuIndex = 0;
				} else if (menuIndex < 4) {
					menuIndex += 4;
				} else {
					menuIndex = 8;
				}
				redrawNeeded = true;
				break;
			case 2:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = (byte) maxIndex;
				}
				redrawNeeded = true;
				break;
			case 3:
				menuIndex++;
				if (menuIndex > maxIndex) {
					menuIndex = 0;
				}
				redrawNeeded = true;
				break;
			case 4:
			case 12:

				if (screenMode == 4) {
					if (menuIndex == maxIndex) {
						closeGrid = true;
						break;
					}
					if (isItemTaken(menuIndex)) {
						break;
					}
					// With no captures left and cheatFlags[1] off, the pick is refused and the
					// grid closes the way the final entry does.
					if (captureCount > 0 || cheatFlags[1]) {
						int newIndex = -1;
						// Takes the first empty entry among the first 4 of inventoryItems; if all are
						// used, entry 3 is overwritten.
						for (int i = 0; i < maxIndex >> 1; ++i) {
							if (inventoryItems[i] == -1) {
								newIndex = i;
								break;
							}
						}
						if (newIndex == -1) {
							newIndex = (maxIndex >> 1) - 1;
						}
						inventoryItems[newIndex] = menuIndex;
						// cheatFlags[1] makes picks free.
						if (!cheatFlags[1]) {
							--captureCount;
						}
						playSound(13);
						removeItemSprite(menuIndex);
						writeSaveData((byte) 1);
					} else {
						closeGrid = true;
						showBubble((byte) 0, 9);
					}
				} else {
					// The final entry, or an empty entry, just closes the grid unless
					// cheatFlags[3] is on.
					if (menuIndex == maxIndex || (inventoryItems[menuIndex] == -1 && !cheatFlags[3])) {
						setScreenMode((byte) 0);
						break;
					}
					snapToTile(actorObjects[0]);
					// The number one layer below the actor must match the stored item. A mismatch,
					// with flag 3 off, discards the item; a match or flag 3 marks it as placed.
					int itemCode = readNumberAt(tileCursorX, tileCursorY, tileCursorZ - 1) - 1;
					if (itemCode != inventoryItems[menuIndex] && !cheatFlags[3]) {
						inventoryItems[menuIndex] = -1;
						playSound(9);
						enterRoom(50, -1, false);
					} else {
						openedDoors |= 1 << itemCode;
						inventoryItems[menuIndex] = -1;
						openDoor(tileCursorX, tileCursorY, tileCursorZ, itemCode);
						writeSaveData((byte) 1);
					}

					bubbleTimers[0] = 0;
					setScreenMode((byte) 0);
				}
				redrawNeeded = true;
				break;
			case 13:
				closeGrid = true;
				break;
		}

		// Leaving without a choice moves the actor one tile in +x and reverses its type: 0 and 2
		// swap, as do 1 and 3.
		if (closeGrid) {
			int idx = actorObjects[0],
				slotVal = getSlotType(actorAnimSlots[0]);
			worldToTile(spriteX[idx], spriteY[idx], spriteZ[idx]);
			tileToWorld(tileCursorX + 1, tileCursorY, tileCursorZ);
			spriteX[idx] = (short) tileWorldX;
			spriteY[idx] = (short) tileWorldY;
			spriteZ[idx] = (short) tileWorldZ;
			// dirección opuesta
			slotVal = slotVal + (slotVal <= 1 ? 2 : -2);
			setSlotType(actorAnimSlots[0], slotVal);
			setScreenMode((byte) 0);
		}
	}

	/**
	 * Draws only when redrawNeeded is set, and clears it at the end. Height is 104, plus 36 in mode
	 * 4; y = (161 - height) >> 1, so 10 in mode 4 and 28 in mode 5.
	 */
	private static final void drawSelectionGrid() {
		if (!redrawNeeded) {
			return;
		}
		int i = (screenMode == 4 ? 8 : 4),
			k = 104;
		if (screenMode == 4) {
			k += 4 * 9;
		}
		int y = 161 - k >> 1,
			x = 7,
			h = k,
			w = 161;
		drawRoundPanel(x, y, w, h, true);
		setTextStyle((byte) 1, (byte) 0);
		drawTextAt(19, y += 12, screenMode == 5 ? 145 : 149);
		x = 19;
		y = 24 + y;
		setFrame((byte) 0, (byte) 0);
		// Items sit 35 pixels apart. After the fourth, mode 5 stops and mode 4 starts a second row
		// 36 pixels lower.
		for (int j = 0; j < 8; ++j) {
			int itemId = j;
			if (screenMode == 5) {
				// Mode 5 shows the stored ids; mode 4 shows each slot, or -1 when it is already
				// used.
				itemId = inventoryItems[j];
			} else {
				if (isItemTaken(j)) {
					itemId = -1;
				}
			}
			drawIconSlot(x, y, itemId, j == menuIndex);
			if (j == menuIndex) {
				drawCursorIcon(x - 1 - 7, y - 4 - 2, 1);
			}
			x += 35;
			if (j == 3) {
				if (screenMode == 5) {
					break;
				}
				x = 19;
				y += 35 + 1;
			}
		}

		final int secondAreaX = 19,
				  secondAreaY = y + 32 + 12;
		if (screenMode == 4) {
			drawTextAt(secondAreaX, secondAreaY, 160);
			drawNumber(secondAreaX + (measureLine(160) + 5), secondAreaY, String.valueOf(captureCount * 100), 20);
		}
		// Right-aligned to x 156 (19 + 137); i is the index of this final entry.
		drawTextAt(secondAreaX + (137 - measureLine(33)), secondAreaY, 33);
		if (menuIndex == i) {
			drawCursorIcon(secondAreaX + (137 - measureLine(33)) - 16 - 4, secondAreaY, 0);
		}
		redrawNeeded = false;
	}

	private static final void drawIconSlot(int x, int y, int index, boolean selected) {
		int[] arr = {0, 0};
		screenGraphics.setColor(selected ? 0x8aa5bc : 0x475561);
		screenGraphics.fillRoundRect(x, y, 32, 32, 8, 8);
		// index -1 is tested first, so itemIconAnims is never read at -1. A set bit in openedDoors also
		// shows icon 61.
		arr[0] = (index != -1 && (openedDoors & 1 << index) <= 0) ? itemIconAnims[index] : 61;
		setFrame((byte) 0, (byte) 0);
		// The shift applies after the subtraction, so x + ((32 - w) >> 1) centres the sprite in
		// the 32-pixel cell.
		int tx = x + (32 - getFrameWidth(arr[0], 0) >> 1);
		int ty = y + (32 - getFrameHeight(arr[0], 0) >> 1);
		drawSprite(tx + getFrameOffsetX(arr[0], 0), ty + getFrameOffsetY(arr[0], 0), arr);
	}

	private static final void removeItemSprite(byte itemNum) {
		// Actor types are the itemNum plus 15. Only the first match is removed, and nothing happens
		// if the itemNum is absent.
		itemNum += 15;
		for (byte idx = 0; idx < actorTypes.length; idx++) {
			if (actorTypes[idx] == itemNum) {
				removeActor(idx);
				return;
			}
		}
	}

	private static final void updateMessagePanel() {
		// Uses the same scroll rules as updateScreen on screens 7 and 9.
		if (currentKey == 12 || currentKey == 13 || currentKey == 4) {
			setScreenMode((byte) 0);
		} else if (currentKey == 1 && screenState == 1) {
			menuIndex++;
			redrawNeeded = true;
		} else if (currentKey == 0 && menuIndex > 0) {
			menuIndex--;
			redrawNeeded = true;
		}
	}

	private static final void drawMessagePanel() {

		// Fit the panel height to the wrapped text, at most 96
		int panelH = 96;
		int fitH;
		// activeHint and activeHint+1 must both index hintTextIndexes, since together they give the text
		// range.
		if ((fitH = getWrappedHeight(115, hintTextIndexes[activeHint],
				hintTextIndexes[activeHint + 1], 0) + 24) < 96) {
			panelH = fitH;
		}

		// Centre the panel vertically
		int panelY = 208 - panelH >> 1;
		drawRoundPanel(13, panelY, 150, panelH, true);

		// Draw the text; remember whether more of it follows below
		setTextStyle((byte) 1, (byte) 0);
		// The text area is inset 12 at top and bottom; a 96-pixel panel sits at y 56 with its text
		// starting at 68.
		screenState = (byte) ((textFits(25, panelY += 12, 115, panelH - 24,
				hintTextIndexes[activeHint], hintTextIndexes[activeHint + 1], menuIndex)) ? 0 : 1);

		// Scroll arrows
		if (menuIndex > 0) {
			drawScrollArrow(146, panelY, 0);
		}
		if (screenState == 1) {
			drawScrollArrow(146, panelY + panelH - 24, 1);
		}
		redrawNeeded = false;
	}


	private static void loadSaveData() {

		// Slot 1 starts after the 117 bytes of slot 0
		int base = 1;
		// recordData[0] selects the slot. A value of 1 reads the block at 118, -1 means nothing is
		// saved and leaves every field unchanged, and any other value reads from 1.
		if (recordData[0] == 1) {
			base += 117;
		} else if (recordData[0] == -1) {
			return;
		}

		// Setting health
		playerHealth = recordData[base + 0];

		// Setting capture count
		captureCount = recordData[base + 1];

		// Setting key mask
		keyMask = (short) (recordData[base + 2] << 8 | (recordData[base + 2 + 1]) & 0xff);

		// Setting opened doors
		openedDoors = recordData[base + 4];

		// Setting inventory from save data
		for (int j = 0; j < inventoryItems.length; j++) {
			// inventoryItems fills bytes 5..8, so its length must not exceed 4 or it runs into
			// currentRoom at byte 9.
			inventoryItems[j] = recordData[base + 5 + j];
		}

		// Setting current room
		currentRoom = recordData[base + 9] + 128;

		// Setting respawn facing
		respawnFacing = recordData[base + 10];
		// A stored byte of 0 reads as 128 here and forces respawnFacing to 1, whatever byte 10 held.
		if (currentRoom == 128) {
			respawnFacing = 1;
		}

		// Setting ladder room & x
		ladderRoom = recordData[base + 11] + 128;
		ladderX = recordData[base + 12];

		// Setting ladder y & z
		ladderY = recordData[base + 13];
		ladderZ = recordData[base + 14];

		// Clearing ladderRoom if ladderX equals -1
		if (ladderX == -1) {
			// ladderRoom is loaded only together with ladderX; drawBars skips its sprite while ladderRoom
			// is -1.
			ladderRoom = -1;
		}

		// Setting the shown hints
		hintsShown = recordData[base + 15];

		// Setting the final door flag
		finalDoorOpen = recordData[base + 16] != 0;

		// Setting capture rooms
		for (int j = 0; j < 50; j++) {
			// Adding 128 maps a stored byte of -128..127 back to 0..255. 255 is the marker that
			// writeSaveData leaves for -1.
			captureRooms[j] = recordData[base + 17 + j] + 128;
			if (captureRooms[j] == 255) {
				captureRooms[j] = -1;
			}
		}

		// Setting health item rooms
		for (int j = 0; j < 50; j++) {
			healthItemRooms[j] = recordData[base + 67 + j] + 128;
			if (healthItemRooms[j] == 255) {
				healthItemRooms[j] = -1;
			}
		}
	}

	private static void writeSaveData(byte slot) {
		int base = 1;
		if (slot == 1) {
			base += 117;
		}
		recordData[0] = slot;
		recordData[base + 0] = playerHealth;
		recordData[base + 1] = captureCount;
		// The mask is stored big-endian: high byte at base+2, low byte at base+3, which is the
		// order loadSaveData reads.
		recordData[base + 2] = (byte) (255 & keyMask >> 8);
		recordData[base + 2 + 1] = (byte) (255 & keyMask);
		recordData[base + 4] = openedDoors;
		for (int j = 0; j < inventoryItems.length; j++) {
			// Same 4-byte limit as in loadSaveData; a longer inventoryItems would be overwritten by
			// currentRoom.
			recordData[base + 5 + j] = inventoryItems[j];
		}
		recordData[base + 9] = (byte) (currentRoom - 128);
		recordData[base + 10] = (byte) respawnFacing;
		recordData[base + 11] = (byte) (ladderRoom - 128);
		// A column still growing has no room yet (ladderRoom -1), so it is saved as none.
		recordData[base + 12] = (byte) (ladderRoom == -1 ? -1 : ladderX);
		recordData[base + 13] = (byte) ladderY;
		recordData[base + 14] = (byte) ladderZ;
		recordData[base + 15] = hintsShown;
		recordData[base + 16] = (byte) (finalDoorOpen ? 1 : 0);
		for (int j = 0; j < 50; j++) {
			// Values are stored shifted by -128 in a signed byte, so 0..254 round-trip. -1 becomes
			// -129, which casts to 127, reads back as 255 and is turned back into -1.
			recordData[base + 17 + j] = (byte) (captureRooms[j] - 128);
		}
		for (int j = 0; j < 50; j++) {
			recordData[base + 67 + j] = (byte) (healthItemRooms[j] - 128);
		}
		// Always copies the slot just written into bytes 1..117, so that block holds the latest
		// save whichever slot was chosen. For slot 0 the copy is onto itself. Slot 1 needs
		// recordData to be at least 235 bytes.
		for (int j = 0; j < 117; j++) {
			recordData[1 + j] = recordData[base + j];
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
			to = hudBarModes.length;
		} else if (bar == 5) {
			from = 0;
			to = 2;
		} else if (bar == 6) {
			from = 2;
			to = hudBarModes.length;
		} else {
			hudBarTimers[bar] = 30;
		}
		for (int i = from; i < to; i++) {
			// Mode 3 leaves a bar alone while its timer is still running. Modes 0 and 1 snap the
			// value to max or min; modes 2 and 3 let updateBars move it.
			if (mode != 3 || hudBarTimers[i] <= 0) {
				if (mode == 0) {
					hudBarPos[i] = hudBarShownPos[i];
				} else if (mode == 1) {
					hudBarPos[i] = hudBarHiddenPos[i];
				}
				hudBarModes[i] = mode;
			}
		}
	}

	private static final void updateBars() {
		for (byte idx = 0; idx < hudBarModes.length; idx++) {
			int bm;
			// Timers count down only while a bar is in mode 0.
			if ((bm = hudBarModes[idx]) == 0) {
				if (hudBarTimers[idx] > 0) {
					hudBarTimers[idx]--;
				}
				continue;
			}
			if (bm == 1) {
				continue;
			}
			if (bm == 2) {
				if (hudBarPos[idx] >= hudBarShownPos[idx]) {
					hudBarModes[idx] = 0;
					continue;
				}
			} else if (bm == 3 && hudBarPos[idx] <= hudBarHiddenPos[idx]) {
				hudBarModes[idx] = 1;
				continue;
			}
			// The value moves 4 per tick and the limit is checked before moving, so it can pass
			// max or min by up to 3. For example, with min 10 a value of 13 goes to 9, then
			// switches to mode 1.
			hudBarPos[idx] += bm == 2 ? 4 : -4;
		}
	}

	private static final void drawBars() {
		if (ladderRoom != -1) {
			int[] arr = {60, 0};
			setFrame((byte) 0, (byte) 0);
			// 61 and 112 scale to 60 and 110, so the sprite is centred at 61 + ((109 - 61) >> 1) =
			// 85.
			drawSprite(scaleToScreen(61, (byte) 0) + 1
							+ (scaleToScreen(112, (byte) 0) - 1
							- (scaleToScreen(61, (byte) 0) + 1) >> 1),
					scaleToScreen(9, (byte) 1), arr);
		}
		// Bars in mode 1 are not drawn. Bars 0 and 1 go through drawBar; the rest are drawn as
		// slot rows.
		for (byte idx = 0; idx < hudBarModes.length; idx++) {
			if (hudBarModes[idx] == 1) {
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
		int x = scaleToScreen(hudBarX[idx], (byte) 0),
				y = scaleToScreen(hudBarPos[idx], (byte) 1),
				w = idx == 0 ? scaleToScreen(hudBarWidths[idx], (byte) 0) : hudBarWidths[idx],
				h = hudBarHeights[idx];
		// hudBarColors holds two entries per bar: the fill at idx*2 and the outline at idx*2+1.
		screenGraphics.setColor(hudBarColors[idx << 1]);
		screenGraphics.fillRect(x, y, w, h);
		screenGraphics.setColor(hudBarColors[(idx << 1) + 1]);
		// drawRect covers w+1 by h+1 pixels, so starting one pixel up and left gives a one-pixel
		// frame just outside the fill.
		screenGraphics.drawRect(x - 1, y - 1, w + 1, h + 1);
		int[] arr = {34, 0};
		if (idx == 0) {
			screenGraphics.setColor(0xff0000);
			// playerHealth is a percentage of the width; 40 on a 50-pixel bar fills 20 pixels.
			screenGraphics.fillRect(x, y, playerHealth * w / 100, h);
			setFrame((byte) 0, (byte) 0);
			arr[0] = getLinkedPart(50, 0);
			x += 5;
		} else {
			// scorePadding[1] prefixes one-digit counts and scorePadding[0] longer ones. The count is
			// followed by "00", so 7 becomes scorePadding[1] + "700".
			int padIndex = captureCount <= 9 ? 1 : 0;
			setTextStyle((byte) 1, (byte) 1);
			y += h - 7 >> 1;
			y -= 2;
			// Anchor 24 is TOP|RIGHT, so the number ends 5 pixels inside the right edge.
			drawNumber(x + w - 5, y,
					new StringBuffer().append(scorePadding[padIndex])
							.append(captureCount).append("00").toString(), 24);
			x += w;
			setFrame((byte) 0, (byte) 0);
		}
		drawSprite(x, y + (h >> 1) + getFrameOffsetY(arr[0], 0), arr);
	}

	private static final void drawSlots(byte idx) {
		// A gap of 3 scales to 2. A gap of 1 scales to 0, which scaleToScreen lifts to 1. The row
		// of count cells is centred on the 176-pixel width, and y rises from the bottom edge as
		// hudBarPos grows.
		int w = hudBarWidths[idx],
				h = hudBarHeights[idx],
				gap = scaleToScreen(idx == 2 ? 3 : 1, (byte) 0),
				count = idx == 2 ? 4 : digitSequence.length,
				x = 176 - (w + gap) * count >> 1,
				y = 208 - hudBarPos[idx];
		if (idx == 2) {
			for (int i = 0; i < count; i++) {
				setFrame((byte) 0, (byte) 0);
				drawIconSlot(x, y, inventoryItems[i], false);
				x += w + gap;
			}
			return;
		}
		screenGraphics.setColor(0x475561);
		int textY = y - 1;
		for (int slot = 0; slot < count; slot++) {
			screenGraphics.fillRect(x, y, w, h);
			// Bit n of keyMask marks cell n, for cells 0..12.
			if ((keyMask & (1 << slot)) > 0) {
				String label = String.valueOf(digitSequence[slot]);
				setFrame((byte) 1, (byte) 0);
				int labelW = getFrameWidth(10 + digitSequence[slot], 0);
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

	public static void registerObject(int objectIndex, int code) {
		// Codes 78, 79 and 172 only record the objectIndex and update the sprite. Code 126 records
		// keyObject and still goes on to spawn a sprite.
		if (code == 78 || code == 79) {
			liftCode = code;
			liftObject = objectIndex;
			bakeSprite(liftObject, liftCode, 0);
			return;
		}

		if (code == 172) {
			bakeSprite(objectIndex, code, 0);
			doorObject = objectIndex;
			return;
		}

		if ( code == 126 )
		{
			keyObject = objectIndex;
		}

		byte kind;
		// Codes that classifyTile maps to -1 spawn nothing.
		if ((kind = classifyTile(code)) == -1) {
			return;
		}
		spawnActor(kind, objectIndex, -1, -1, initialFacing(code, kind));
	}

	public static void prepareCustomFrame(int index) {
		short type = spriteAnim[index];
		byte flags = spriteFlags[index];
		int extra = 0;
		// Bit 0 adds 8192 and bit 1 adds 16384 to the value written into entries 2 and 5.
		if ((flags & 1) > 0) {
			extra = 8192;
		}
		if ((flags & 2) > 0) {
			extra |= 16384;
		}
		// spriteDrawArgs needs at least 9 entries. Entry 6 stays -1 unless a case fills entries
		// 6..8.
		spriteDrawArgs[0] = type;
		spriteDrawArgs[1] = spriteAnimFrame[index];
		spriteDrawArgs[2] = extra;
		spriteDrawArgs[3] = 0;
		spriteDrawArgs[4] = 0;
		spriteDrawArgs[5] = extra;
		spriteDrawArgs[6] = -1;
		switch (type) {
			case 42:
			case 44:
				byte slot = findSpriteIndex(index);
				spriteDrawArgs[4] = getSlotFrame(actorAnimSlots[slot]);
				return;
			case 50:
			case 53:
				if (spriteAnimFrame[index] == 2) {
					spriteDrawArgs[6] = 1;
					spriteDrawArgs[7] = 0;
					spriteDrawArgs[8] = extra;
					return;
				}
				break;
			case 71:
				// actorTypeFlags[5] gets bit 4096 only for the first type-71 item; typeFlagPatched stops it
				// being set again.
				if (!typeFlagPatched) {
					actorTypeFlags[5] |= 4096;
					typeFlagPatched = true;
				}
				int idx = getLinkIndex(71, 0, 0) + 1;
				slots[currentSlot].linkData[idx] = 8;
				slot = findSpriteIndex(index);
				int selection = getSlotFrame(actorAnimSlots[slot]);
				// The selection is stored negated, so 3 is kept as -3.
				spriteOffsetY[index] = (byte) -selection;
				idx = getLinkIndex(type, 0, 0) + 1;
				// Adds 1 for selection 0 and subtracts 1 otherwise. If both lookups return the
				// same index, the entry set to 8 above ends at 9 or 7.
				slots[currentSlot].linkData[idx] += selection == 0 ? 1 : -1;
				return;
			case 105:
				slot = findSpriteIndex(index);
				int slotFrame;
				// Frame 0 sets entry 3 to -1. Frames 1 and 2 put 0 in entry 4; higher frames put
				// 1.
				if ((slotFrame = getSlotFrame(actorAnimSlots[slot])) == 0) {
					spriteDrawArgs[3] = -1;
					return;
				}
				spriteDrawArgs[4] = slotFrame <= 2 ? 0 : 1;
				return;
			case 109:
			case 112:
				spriteDrawArgs[6] = 1;
				spriteDrawArgs[7] = spriteDrawArgs[1];
				spriteDrawArgs[8] = extra;
			default:
				break;
		}
	}

	public static final void loadStartupResources() {
		loadText(2);
		loadPack((byte) 1);
		preloadFrame((byte) 1, (byte) 1);
		screenImage = loadImage(currentScreen);
		realizeSound(0);
		soundLoops[0] = true;
		soundFlags[0] = true;
		initSpriteEngine();
		setFillColor(0x22, 0x22, 0x22);
		setCoverRows(8);
	}

	public static final void pauseIfShown(int nowShown) {
		// A nowShown of 0 (the screen was hidden) does nothing. Otherwise, on screen 6,
		// setScreenMode(1) runs unless screenMode is 1.
		if (nowShown == 0) {
			return;
		}
		if (currentScreen == 6 && screenMode != 1) {
			setScreenMode((byte) 1);
		}
	}

	private static final void setScreen(byte screen) {
		// The first switch tears down the current screen and the second sets up the new one.
		// currentScreen is assigned only at the end, so both switches still see the old screen.
		switch (currentScreen) {
			case 3:
			case 4:
				// Dropping the reference before the second switch lets the old image be collected
				// before loadImage runs for the next screen.
				screenImage = null;
				System.gc();
				break;
			case 5:
				// Leaving 5 for 7 or 9 keeps the banner, and entering 5 from 7 or 9 skips
				// loadImage, so both text screens draw over the same image.
				if (screen != 7 && screen != 9) {
					screenImage = null;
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
				screenImage = loadImage(2);
				playSound(0);
				break;
			case 4:
				screenImage = loadImage(3);
				screenState = 0;
				stopSound(0);
				break;
			case 5:
				if (currentScreen != 7 && currentScreen != 9) {
					screenImage = loadImage(4);
				}
				// The cursor starts on entry 0 when a save exists and on entry 1 when recordData[0]
				// is -1.
				menuIndex = recordData[0] != -1 ? (byte) 0 : (byte) 1;
				redrawNeeded = true;
				menuScroll = 0;
				playSound(0);
				break;
			case 7:
			case 9:
				menuIndex = 0;
				redrawNeeded = true;
				break;
			case 8:
				menuIndex = 1;
				break;
			default:
				break;
		}
		currentScreen = screen;
	}

	public static final void updateScreen() {
		if (currentScreen == 4) {
			advanceLoading();
			return;
		}

		if (currentScreen == 6) {
			updateLogic();
			return;
		}

		if (currentScreen == 5) {
			checkSecretSequence();
			if (handleKey((byte) 0) == -1) {
				return;
			}

			// menuIndex is the menu cursor here. Entries 0 and 1 both lead to screen 4, with entry
			// 1 going through screen 8 first when a save exists. Entry 5 clears isRun.
			switch (menuIndex) {
				case 0:
					continueGame = (recordData[0] != -1);
					setScreen((byte) 4);
					break;

				case 1:
					continueGame = false;
					setScreen(recordData[0] != -1 ? (byte) 8 : (byte) 4);
					break;

				case 2:
					sndEnabled = !sndEnabled;
					if (sndEnabled) {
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
					isRun = false;
					break;
			}
			redrawNeeded = true;
			return;
		}
		if (currentScreen != 7 && currentScreen != 9) {
			if (currentScreen == 0 || currentScreen == 1) {
				// On screens 0 and 1, screenState counts ticks. Starting from 0, the screen advances
				// on the 77th call. After an advance it restarts at 1, so the next screen advances
				// on its 76th call. Any currentKey other than maxKeysNum (no key) skips the wait.
				if (screenState > 75 || currentKey != maxKeysNum) {
					// These steps bypass setScreen, so no teardown runs, and screen 2 keeps the
					// banner loaded for screen 1.
					currentScreen += 1;
					if (currentScreen != 2) {
						screenImage = loadImage(currentScreen);
					}
					screenState = 0;
					redrawNeeded = true;
				}
				screenState += 1;
				return;
			}
			if (currentScreen == 2) {
				byte action;
				if ((action = handleKey((byte) 2)) == -1) {
					return;
				}
				redrawNeeded = true;
				if (action == 0) {
					sndEnabled = true;
				} else if (action != 1) {
					if (action == 2) {
						sndEnabled = menuIndex == 0;
					}
				} else {
					sndEnabled = false;
				}
				// The pre-increment makes setScreen see currentScreen 3 in its teardown switch, so the
				// banner from screen 1 is dropped on the way into screen 3. An action other than
				// 0, 1 or 2 leaves sndEnabled unchanged but still advances.
				setScreen(++currentScreen);
				return;
			}
			if (currentScreen == 8) {
				int choice = 0;
				if (currentKey == 2) {
					// currentKey 2 and 3 move the two-entry cursor with wrap-around. 12 picks
					// screen 4, 13 picks screen 5, and 4 picks according to the cursor.
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = 1;
					}
				} else if (currentKey == 3) {
					menuIndex++;
					if (menuIndex > 1) {
						menuIndex = 0;
					}
				} else {
					if (currentKey == 12) {
						choice = 1;
					} else if (currentKey != 13) {
						if (currentKey == 4) {
							choice = menuIndex == 0 ? 1 : 2;
						}
					} else {
						choice = 2;
					}
				}
				if (choice > 0) {
					setScreen(choice == 1 ? (byte) 4 : (byte) 5);
				}
				redrawNeeded = true;
				return;
			} else if (currentScreen == 3
					&& currentKey != maxKeysNum) {
				setScreen((byte) 5);
			}
			return;
		}
		// On screens 7 and 9, menuIndex is the scroll position and screenState is the flag
		// paintScreen sets when text continues below. Scrolling therefore stops at the last page
		// and never goes under 0.
		if (currentKey == 1 && screenState == 1) {
			menuIndex++;
			redrawNeeded = true;
			return;
		} else if (currentKey != 0 || menuIndex <= 0) {
			if (currentKey == 4 || currentKey == 12 || currentKey == 13) {
				setScreen((byte) 5);
				return;
			}
		} else {
			menuIndex--;
			redrawNeeded = true;
			return;
		}
	}

	public static final void paintScreen(Graphics g) {

		screenGraphics = g;

		// Screens 4 and 6 repaint on every call. The other screens draw only while redrawNeeded is
		// set, and those that clear it draw once per change.
		if (currentScreen == 4) {
			drawLoadingBar();
			return;
		}

		if (currentScreen == 6) {
			drawGameScreen();
			return;
		}

		if (!redrawNeeded) {
			return;
		}

		screenGraphics.setColor(currentScreen <= 1 ? 0xffffff : 0);
		screenGraphics.fillRect(0, 0, 176, 208);

		if (screenImage != null) {
			// Anchor 20 is TOP|LEFT, and the offsets centre the image on the 176x208 screen.
			screenGraphics.drawImage(screenImage,
					176 - screenImage.getWidth() >> 1,
					208 - screenImage.getHeight() >> 1, 20);
		}

		if (currentScreen == 5) {
			drawMenuPanel((byte) 0);
			return;
		}

		if (currentScreen == 2) {
			drawMenuPanel((byte) 2);
			return;
		}

		if (currentScreen == 7 || currentScreen == 9) {

			drawRoundPanel(12, 12, 152, 184, true);

			int rangeMin = 591, rangeMax = 1108;
			if (currentScreen == 9) {
				rangeMin = 448;
				rangeMax = 589;
			}

			setTextStyle((byte) 1, (byte) 0);

			// Records whether the text overflows; updateScreen reads this to allow scrolling
			// further.
			screenState = (byte) (
					textFits(24, 31, 128, 146, rangeMin, rangeMax, menuIndex)
							? 0 : 1
			);

			if (menuIndex > 0) {
				drawScrollArrow(82, 17, 0);
			}
			if (screenState == 1) {
				drawScrollArrow(82, 186, 1);
			}

			redrawNeeded = false;
			return;
		}

		if (currentScreen == 8) {
			drawTextAt(176 - measureLine(45) >> 1, 86, 45);
			drawTextAt(176 - measureLine(64) >> 1, 110, 64);
			drawPairIcons(0, 176, 184, menuIndex);
			redrawNeeded = false;
		}
	}

	/// <summary>
	/// Carga la imagen base y los datos de frames de un slot.
	/// </summary>
	public static final void loadPack(byte packSlot)
	{
		ImageSlot i = slots[packSlot];

		if (!i.loaded)
		{
			if (i.frames == null)
			{
				// There is one entry for the base image plus one per alternative palette. Frame
				// indices must stay below this length.
				i.frames = new Image[paletteCounts[packSlot] + 1];
				i.refCount = 0;
			}//EndIf
			i.frames[0] = loadFrameImage(packSlot, (byte) 0);
			i.refCount ++;
			if (!i.loaded)
			{
				DataInputStream binStream;
				short partCount;
				short animCount;
				short linkTotal;
				short extraCount;

				try
				{
					binStream = new DataInputStream(openPackStream(packDataFiles[packSlot]));
					partCount = binStream.readShort();
					animCount = binStream.readShort();
					linkTotal = binStream.readShort();
					i.flags = binStream.readShort();

					// With bit 0x8000 an extra count is stored. It is doubled, so a stored 5 means
					// 10 shorts are skipped at the end. The reads below must keep the file's
					// order, or every later array goes out of step.
					if ((i.flags & 0x8000) > 0) extraCount = (short)(binStream.readShort() << 1);
					else                        extraCount = 0;
					// Per-part tables have partCount entries. The animation tables further down
					// have animCount entries, and the link data has linkTotal entries.
					if ((i.flags & 0x1) > 0) i.srcX = readShortArray(partCount, binStream);
					if ((i.flags & 0x2) > 0) i.srcY = readShortArray(partCount, binStream);
					if ((i.flags & 0x4) > 0) i.srcW = readShortArray(partCount, binStream);
					if ((i.flags & 0x8) > 0) i.srcH = readShortArray(partCount, binStream);
					if ((i.flags & 0x10) > 0) i.offX = readShortArray(partCount, binStream);
					if ((i.flags & 0x20) > 0) i.offY = readShortArray(partCount, binStream);
					// Datos que no se usan: se leen para avanzar en el archivo
					if ((i.flags & 0x8000) > 0) readShortArray(partCount, binStream);
					if ((i.flags & 0x40) > 0) i.animStart = readShortArray(animCount, binStream);
					if ((i.flags & 0x80) > 0) i.animLength = readShortArray(animCount, binStream);
					if ((i.flags & 0x100) > 0) i.linkCount = readShortArray(animCount, binStream);
					if ((i.flags & 0x200) > 0) i.linkStart = readShortArray(animCount, binStream);
					if (linkTotal > 0)
						i.linkData = readShortArray(linkTotal, binStream);
					if (extraCount > 0) readShortArray(extraCount, binStream);
					binStream.close();
					// This flag is only reached when the whole read succeeds. After a failure the
					// slot stays unloaded: setFrame then clears currentSlot, and the next
					// loadPack loads frame 0 again and bumps refCount again.
					i.loaded = true;
				}
				catch (Exception e){}
			}//EndIf
		}//EndIf
	}//EndMethod


	/// <summary>
	/// Selecciona el slot y el frame con los que se dibuja.
	/// </summary>
	public static final void setFrame(byte packSlot, byte frame)
	{
		ImageSlot i = slots[packSlot];
		// An unloaded slot leaves currentSlot at -1. The getFrame* methods return -1 in that
		// case.
		if (!i.loaded) currentSlot = -1;
		else
		{
			// frame must be below frames.length for this slot.
			if (i.frames[frame] == null)
			{
				preloadFrame(frame, packSlot);
				// Si no se pudo cargar, se usa la imagen base.
				if (i.frames[frame] == null) i.frames[frame] = i.frames[0];
			}//EndIf
			currentSlot = packSlot;
			i.currentFrame = frame;
		}//EndElse
	}//EndMethod


	/// <summary>
	/// Carga la imagen de un frame. El frame 0 es la imagen original; los demás se crean aplicando una paleta del archivo .pal.
	/// </summary>
	private static final Image loadFrameImage(int packSlot, byte frame)
	{
		Image i = null;
		if (frame == 0)
		{
			try
			{
				i = Image.createImage("/" + packNames[packSlot] + ".png");
				System.gc();
			}catch (IOException e) {}
		}//EndIf
		else
		{
			//Como 0 es el default, le restamos 1 a frame
			frame--;
			byte[] image = readResource("/" + packNames[packSlot] + ".png");
			// When the frame is beyond the palette count, null is returned and setFrame falls back
			// to frame 0.
			byte[] palData = readResource("/" + packNames[packSlot] + ".pal");
			// El primer byte indica la cantidad de paletas.
			if (frame < palData[0])
			{
				// The .pal layout is: byte 0 is the palette count, bytes 1-4 the palette length,
				// bytes 5-8 where the palette sits inside the PNG, and from byte 9 one 4-byte
				// start per palette. For example, frame 2 uses palette 1, whose start is read at
				// byte 13.
				int palLength = readInt(palData, 1);
				int palOffset = readInt(palData, 5);
				int palStart = readInt(palData, 9 + frame * 4);
				for (int c = 0; c < palLength; c++)
				{
					// Writes the palette over the PNG bytes in place before decoding. The rest of
					// the image data stays as read.
					image[palOffset + c] = palData[palStart + c];
				}
				try{ i = Image.createImage(image, 0, image.length);}catch (Exception e){}
				System.gc();
			}//EndIf
		}//EndElse
		return i;
	}//EndMethod


	/// <summary>
	/// Carga un frame de un slot si todavía no está cargado.
	/// </summary>
	public static final void preloadFrame(byte frame, byte packSlot)
	{
		ImageSlot i = slots[packSlot];
		if (i == null) return;
		// An image already present is not loaded again, so refCount grows once per image loaded.
		if (i.frames[frame] != null) return;
		i.frames[frame] = loadFrameImage(packSlot, frame);
		i.refCount ++;
	}//EndMethod


	/// <summary>
	/// Dibuja un frame en pantalla. En "vec": 0 animación, 1 frame, 2 transformación y, en grupos de tres, las partes enlazadas (parte, frame, transformación).
	/// </summary>
	public static final void drawSprite(int x, int y, int[] vec)
	{
		if (graphics == null || dgraphics == null) return;
		ImageSlot i = slots[currentSlot];
		// Without an animLength table every animation has a single frame, so vec[1] must be 0.
		short frameCount = i.animLength != null ? i.animLength[vec[0]] : 0x1;
		if (vec[1] >= frameCount) return;
		int part = i.animStart[vec[0]] + vec[1];

		drawArgs[0] = x;
		drawArgs[1] = y;
		// vec needs at least the animation and frame. The transform is 0 when it is not given.
		int trans = (vec.length >= 0x3 ? vec[2] : 0x0);
		drawPart(part, trans);

		if (vec.length <= 0x3) return;

		short animLinks = (i.linkCount != null ? i.linkCount[vec[0]] : 0x0);
		// A -1 in vec[3] skips every linked part. A -1 in any later part slot ends the loop at
		// that point.
		if (animLinks < 0x1 || vec[3] == -1) return;

		// Counts the (part, frame, transform) triples after the first three values, capped at the
		// number of links. For example, a vec of length 9 gives 2 triples and the loop ends at
		// index 9.
		int linkTriples = (vec.length - 0x3) / 3;
		if (linkTriples > animLinks) linkTriples = animLinks;
		int loopEnd = linkTriples * 0x3 + 0x3;
		short linkBase = i.linkStart[vec[0]];
		// This is the parent's top-left corner: the drawn position minus its offset. Every linked
		// part is placed from here, not from the x and y passed in.
		x = drawArgs[0] - drawArgs[6];
		y = drawArgs[1] - drawArgs[7];
		int parentW = drawArgs[4];
		int parentH = drawArgs[5];

		int linkedPart;
		int offsetPos;
		int linkDX;

		for (int e = 0x3; e < loopEnd; e += 3)
		{
			if (vec[e] == -1) return;
			if (vec[e] >= animLinks) continue;
			linkedPart = i.animStart[i.linkData[linkBase + vec[e]]] + vec[e + 1];
			// The link data of each animation holds linkCount part indices, then linkCount (x, y)
			// pairs for every frame. For example, with linkStart 10, linkCount 3, frame 2 and part
			// 1, the pair starts at 10 + 3 + 3*2*2 + 1*2 = 27, so x is at 27 and y at 28. An x of
			// -1 hides that part in that frame.
			offsetPos = linkBase + i.linkCount[vec[0]] + i.linkCount[vec[0]] * vec[1] * 2 + vec[e] * 2;
			if (i.linkData[offsetPos] == -1) continue;
			drawArgs[0] = x;
			drawArgs[1] = y;
			linkDX = i.linkData[offsetPos];
			int linkDY = i.linkData[offsetPos + 1];
			if (trans != 0)
			{
				// Bits 8192 and 16384 mirror the link offset across the parent's width or height.
				// For example, an x offset of 4 inside a 20-pixel-wide parent becomes 16. parentW and
				// parentH are read after drawPart has filled drawArgs for the parent.
				if ((trans & 8192) == 8192) linkDX = parentW - linkDX;
				if ((trans & 16384) == 16384) linkDY = parentH - linkDY;
			}
			drawArgs[0] += linkDX;
			drawArgs[1] += linkDY;
			drawPart(linkedPart, vec[e + 2]);
		}//EndFor
	}//EndMethod


	/// <summary>
	/// Dibuja una parte del slot actual con la transformación dada.
	/// </summary>
	private static final void drawPart(int drawFrame, int trans)
	{
		ImageSlot i = slots[currentSlot];
		drawArgs[2] = i.srcX[drawFrame];
		drawArgs[3] = i.srcY[drawFrame];
		drawArgs[4] = i.srcW[drawFrame];
		drawArgs[5] = i.srcH[drawFrame];
		drawArgs[6] = i.offX[drawFrame];
		drawArgs[7] = i.offY[drawFrame];
		drawArgs[8] = trans;
		loadSprite();
		if (drawArgs[8] != 0) applyTransform(findTransformIndex(drawArgs[8]));
		drawSprite();
	}//EndMethod


	/// <summary>
	/// Calcula el tamaño y el desplazamiento de un frame con sus partes enlazadas. En "boundsOut" se devuelven ancho, alto, desplazamiento x e y.
	/// </summary>
	public static final void getSpriteBounds(int[] vec, int[] boundsOut)
	{
		ImageSlot i = slots[currentSlot];
		short frameCount = i.animLength != null ? i.animLength[vec[0]] : 0x1;
		if (vec[1] >= frameCount) return;

		int part = i.animStart[vec[0]] + vec[1];

		drawArgs[1] = 0;
		drawArgs[0] = 0;
		drawArgs[4] = i.srcW[part];
		drawArgs[5] = i.srcH[part];
		drawArgs[6] = i.offX[part];
		drawArgs[7] = i.offY[part];
		drawArgs[8] = (vec.length >= 0x3 ? vec[2] : 0x0);

		loadSprite();

		if (drawArgs[8] != 0) applyTransform(findTransformIndex(drawArgs[8]));
		boundsOut[0] = drawArgs[4];
		boundsOut[1] = drawArgs[5];
		boundsOut[2] = drawArgs[6];
		boundsOut[3] = drawArgs[7];

		short animLinks = (i.linkCount != null ? i.linkCount[vec[0]] : 0x0);
		if (vec.length <= 0x3 || animLinks < 0x1) return;

		short linkBase = i.linkStart[vec[0]];
		int x = drawArgs[0] - drawArgs[6];
		int y = drawArgs[1] - drawArgs[7];
		int parentW = drawArgs[4];
		int parentH = drawArgs[5];
		int parentTrans = drawArgs[8];
		int xComodin = 0;
		int yComodin = 0;
		int linkedPart;
		int offsetPos;
		int linkDX;
		int linkDY;
		int prevW;
		int prevH;
		int left;
		int top;
		int gapX;
		int gapY;
		int grow;
		int loopEnd;

		int linkTriples = (vec.length - 0x3) / 3;
		if (linkTriples > animLinks) linkTriples = animLinks;
		loopEnd = linkTriples * 0x3 + 0x3;
		for (int c = 0x3; c < loopEnd; c += 3)
		{
			if (vec[c] == -1) return;
			if (vec[c] >= animLinks) continue;
			linkedPart = i.animStart[i.linkData[linkBase + vec[c]]] + vec[c + 1];
			offsetPos = linkBase + i.linkCount[vec[0]] + i.linkCount[vec[0]] * vec[1] * 2 + vec[c] * 2;
			if (i.linkData[offsetPos] == -1) continue;
			drawArgs[0] = x;
			drawArgs[1] = y;
			drawArgs[4] = i.srcW[linkedPart];
			drawArgs[5] = i.srcH[linkedPart];
			drawArgs[6] = i.offX[linkedPart];
			drawArgs[7] = i.offY[linkedPart];
			drawArgs[8] = vec[c + 2];
			linkDX = i.linkData[offsetPos];
			linkDY = i.linkData[offsetPos + 1];
			if (parentTrans != 0)
			{
				if ((parentTrans & 8192) == 8192) linkDX = parentW - linkDX;
				if ((parentTrans & 16384) == 16384) linkDY = parentH - linkDY;
			}
			drawArgs[0] += linkDX;
			drawArgs[1] += linkDY;
			if (drawArgs[8] != 0) applyTransform(findTransformIndex(drawArgs[8]));
			prevW = boundsOut[0];
			prevH = boundsOut[1];
			// Se amplía el rectángulo hacia la izquierda y hacia arriba
			left = drawArgs[0] - drawArgs[6];
			// gapX is the box's current left edge, before this part is added. boundsOut[2] holds the
			// distance from the origin to that edge. For example, with a 20-wide box at offset 0
			// and a part whose left is -4, grow = 0 - (-4) = 4, so the width becomes 24 and the
			// offset 4.
			gapX = xComodin - boundsOut[2];
			grow = gapX - left;
			if (grow > 0x0)
			{
				xComodin = left;
				boundsOut[0] += grow;
				boundsOut[2] += grow;
			}//EndIf
			top = drawArgs[1] - drawArgs[7];
			gapY = yComodin - boundsOut[3];
			grow = gapY - top;
			if (grow > 0x0)
			{
				yComodin = top;
				boundsOut[1] += grow;
				boundsOut[3] += grow;
			}//EndIf
			// Y hacia la derecha y hacia abajo
			grow = left + drawArgs[4] - (gapX + prevW);
			if (grow > 0x0) boundsOut[0] += grow;
			grow = top + drawArgs[5] - (gapY + prevH);
			if (grow > 0x0) boundsOut[1] += grow;
		}//EndFor
		img = null;
	}//EndMethod


	/// <summary>
	/// Obtiene el ancho de un frame
	/// </summary>
	public static final int getFrameWidth(int animId, int frameIdx)
	{
		if (currentSlot < 0) return -1;
		ImageSlot i = slots[currentSlot];
		// Returns -1 when no slot is selected and 0 when the slot has no width table. Text layout
		// adds 1 to either value.
		if (i.srcW != null) return i.srcW[i.animStart[animId] + frameIdx];
		return 0;
	}//EndMethod


	/// <summary>
	/// Obtiene el alto de un frame
	/// </summary>
	public static final int getFrameHeight(int animId, int frameIdx)
	{
		if (currentSlot < 0) return -1;
		ImageSlot i = slots[currentSlot];
		if (i.srcH != null) return i.srcH[i.animStart[animId] + frameIdx];
		return 0;
	}//EndMethod


	/// <summary>
	/// Obtiene el desplazamiento horizontal de un frame
	/// </summary>
	public static final int getFrameOffsetX(int animId, int frameIdx)
	{
		if (currentSlot < 0) return -1;
		ImageSlot i = slots[currentSlot];
		if (i.offX != null) return i.offX[i.animStart[animId] + frameIdx];
		return 0;
	}//EndMethod


	/// <summary>
	/// Obtiene el desplazamiento vertical de un frame
	/// </summary>
	public static final int getFrameOffsetY(int animId, int frameIdx)
	{
		if (currentSlot < 0) return -1;
		ImageSlot i = slots[currentSlot];
		if (i.offY != null) return i.offY[i.animStart[animId] + frameIdx];
		return 0;
	}//EndMethod


	/// <summary>
	/// Obtiene la animación de una parte enlazada, o -1 si no existe
	/// </summary>
	public static final int getLinkedPart(int animId, int partIdx)
	{
		ImageSlot i = slots[currentSlot];
		// The part index must be below linkCount, otherwise -1 is returned.
		if (i.linkCount != null && i.linkCount[animId] > partIdx) return i.linkData[i.linkStart[animId] + partIdx];
		return -1;
	}//EndMethod


	/// <summary>
	/// Obtiene el índice en los datos de enlace de la posición de una parte
	/// </summary>
	public static final int getLinkIndex(int animId, int rest, int Indice)
	{
		ImageSlot i = slots[currentSlot];
		return i.linkStart[animId] + i.linkCount[animId] + (i.linkCount[animId] * rest >> 1) + (Indice >> 1);
	}//EndMethod


	/// <summary>
	/// Define el slot y el frame de la fuente para el texto
	/// </summary>
	public static final void setTextStyle(byte fontSlot, byte fontPalette)
	{
		textSlot = fontSlot;
		textFrame = fontPalette;
	}//EndMethod


	/// <summary>
	/// Dibuja un número. "anchorFlags" define la alineación
	/// </summary>
	public static final void drawNumber(int penX, int penY, String number, int anchorFlags)
	{
		int[] glyphVec = { 0, 0, 0 };

		if (shiftText) penY += 8;
		// Flag 0x20 raises the number by 8 pixels. Flag 0x8 right-aligns it by subtracting its
		// measured width.
		if ((anchorFlags & 0x20) > 0) penY -= 8;
		// Measuring comes before pushState because measureNumber selects and restores the font on
		// its own.
		if ((anchorFlags & 0x8) > 0) penX -= measureNumber(number);
		pushState();
		for (int f = 0; f < number.length(); f++)
		{
			// Digits map to animations 10-19 of the font slot, so '7' draws animation 17. Any
			// other character gives an index outside that range.
			glyphVec[0] = number.charAt(f) - 48 + 10;
			drawSprite(penX, penY, glyphVec);
			penX += getFrameWidth(glyphVec[0], 0) + 1;
		}//EndFor
		popState();
	}//EndMethod


	/// <summary>
	/// Mide el ancho en píxeles de un número
	/// </summary>
	public static final int measureNumber(String number)
	{
		pushState();
		int[] glyphVec = { 0, 0, 0 };
		int penX = 0;

		for (int f = 0; f < number.length(); f++)
		{
			glyphVec[0] = number.charAt(f) - 48 + 10;
			penX += getFrameWidth(glyphVec[0], 0) + 1;
		}//EndFor
		popState();
		return penX;
	}//EndMethod


	/// <summary>
	/// Dibuja un texto desde "fromPos" hasta "toPos" (-1 hasta el salto de línea)
	/// </summary>
	public static final void drawText(byte[] glyphs, int penX, int penY, int fromPos, int toPos)
	{
		int[] glyphVec = { 0, 0, 0 };

		pushState();
		if (shiftText) penY += 8;
		// With toPos -1 the loop only stops at a -2, so the text must contain one after fromPos.
		for (int f = fromPos; (f <= toPos || toPos == -1); f++)
		{
			// A space advances 5 pixels with no extra 1-pixel gap. Every glyph adds its width plus
			// 1.
			if (glyphs[f] == -1) penX += 5;
			else if (glyphs[f] == -2) break;
			else
			{
				glyphVec[0] = glyphs[f];
				drawSprite(penX, penY, glyphVec);
				penX += getFrameWidth(glyphVec[0], 0) + 1;
			}//EndElse
		}//EndFor
		popState();
	}//EndMethod


	/// <summary>
	/// Dibuja el texto cargado desde la posición dada
	/// </summary>
	public static final void drawTextAt(int penX, int penY, int textStart)
	{
		// textStart is passed as the start index and -1 as the limit, so drawing runs up to the next
		// line break.
		drawText(textBytes, penX, penY, textStart, -0x1);
	}//EndMethod


	/// <summary>
	/// Indica si el texto entra en el alto dado
	/// </summary>
	public static final boolean textFits(int x, int y, int maxWidth, int maxHeight, int start, int end, int skipLines)
	{
		return layoutText(x, y, maxWidth, maxHeight, start, end, skipLines, true) <= maxHeight;
	}//EndMethod


	/// <summary>
	/// Calcula el alto del texto ajustado al ancho dado
	/// </summary>
	public static final int getWrappedHeight(int maxWidth, int start, int end, int skipLines)
	{
		// 1000 acts as an unlimited height. layoutText returns the top of the last line, so one
		// 12-pixel line is added. For example, three lines give 24 + 12 = 36.
		return layoutText(0, 0, maxWidth, 1000, start, end, skipLines, false) + 12;
	}//EndMethod


	/// <summary>
	/// Reparte el texto en líneas de "maxWidth" píxeles, saltando "skipLines" líneas, y lo dibuja si "draw" está activo. Devuelve el alto usado, o maxHeight + 1 si no entra.
	/// </summary>
	public static final int layoutText(int x, int y, int maxWidth, int maxHeight, int start, int end, int skipLines, boolean draw)
	{
		int lineY = y;
		int lineWidth = 0;
		int pos = start;
		int wordStart = start;
		while (true)
		{
			// Fin de palabra: espacio, salto de línea o fin del rango
			if (textBytes[pos] == -1 || pos >= end || textBytes[pos] == -2)
			{
				// textBytes[pos] is read before pos is compared with end, so an element must exist
				// at index end.
				int wordWidth = measureRange(wordStart, pos);
				int wordX;
				if (lineWidth + wordWidth > maxWidth)
				{
					// Each wrap first uses up skipLines. Lines skipped this way do not move lineY
					// and are not drawn. With skipLines 0 the first wrap already moves down 12
					// pixels.
					if (--skipLines < 0) lineY += 12;
					wordX = x;
					// A word wider than maxWidth is still placed alone on a new line and drawn
					// unbroken. The 5 pixels are the space after it.
					lineWidth = wordWidth + 5;
				}//EndIf
				else
				{
					wordX = lineWidth + x;
					lineWidth += wordWidth + 5;
				}//EndElse
				// Runs before drawing, so a word that would pass the bottom is never drawn.
				// maxHeight + 1 is what textFits reads as not fitting.
				if (y + maxHeight <= lineY + 12) return maxHeight + 1;
				if (skipLines <= 0 && draw) drawText(textBytes, wordX, lineY, wordStart, pos);
				if (textBytes[pos] == -2)
				{
					// Each -2 in a row adds one line, so repeated breaks leave empty lines.
					for (; textBytes[pos] == -2; pos++)
					{
						if (--skipLines < 0) lineY += 12;
					}//EndFor
					lineWidth = 0;
					wordStart = pos;
				}//EndIf
				else
				{
					wordStart = pos + 1;
				}//EndElse
				// Gives the height above the last line's top, not including that line.
				if (pos >= end) return lineY - y;
			}//EndIf
			pos++;
		}//EndWhile
	}//EndMethod


	/// <summary>
	/// Carga el texto de un archivo de datos
	/// </summary>
	public static final void loadText(int textIndex)
	{
		textBytes = readPackBytes(textIndex);
	}//EndMethod


	/// <summary>
	/// Mide el ancho en píxeles de un tramo del texto
	/// </summary>
	public static final int measureRange(int start, int end)
	{
		pushState();
		int res = 0;
		for (int f = start; f < end; f++)
		{
			res += getFrameWidth(textBytes[f], 0) + 1;
		}//EndFor
		popState();
		return res;
	}//EndMethod


	/// <summary>
	/// Mide el ancho en píxeles de una línea del texto
	/// </summary>
	public static final int measureLine(int start)
	{
		pushState();
		int res = 0;
		for (int f = start; textBytes[f] != -2; f++)
		{
			// Los espacios miden 5 píxeles
			if (textBytes[f] == -1)
			{
				res += 5;
			}//EndIf
			else
			{
				res += getFrameWidth(textBytes[f], 0) + 1;
			}//EndElse
		}//EndFor
		popState();
		return res;
	}//EndMethod


	/// <summary>
	/// Obtiene el ancho de la línea más larga
	/// </summary>
	public static final int maxLineWidth(int[] textIds)
	{
		int widestLine = 0;
		int lineW;
		for (int f = 0; f < textIds.length; f++)
		{
			if ((lineW = measureLine(textIds[f])) > widestLine) widestLine = lineW;
		}//EndFor
		return widestLine;
	}//EndMethod


	/// <summary>
	/// Guarda el slot actual y selecciona la fuente del texto
	/// </summary>
	public static final void pushState()
	{
		// There is only one saved state. When the font is already selected nothing is saved, so
		// the earlier pushedSlot and pushedFrame are kept.
		if (currentSlot == textSlot && slots[currentSlot].currentFrame == textFrame) return;
		pushedSlot = currentSlot;
		pushedFrame = activeFrame;
		setFrame(textSlot, textFrame);
	}//EndMethod


	/// <summary>
	/// Restaura el slot guardado por pushState
	/// </summary>
	public static final void popState()
	{
		// Restores only when something was saved and the saved slot is not the current one.
		if (pushedSlot != currentSlot && pushedSlot != -1) { setFrame(pushedSlot, pushedFrame); }
	}//EndMethod


	/// <summary>
	/// Inicializa el sonido
	/// </summary>
	public static final void initSound()
	{
		soundPlayers = new Player[soundFiles.length];
		soundStates = new byte[soundFiles.length];
		soundLoops = new boolean[soundFiles.length];
		soundFlags = new boolean[soundFiles.length];
		currentSound = -1;
		sndEnabled = true;
	}//EndMethod


	/// <summary>
	/// Descuenta el tiempo del sonido actual y lo detiene al terminar
	/// </summary>
	public static final void updateSound()
	{
		if (!sndEnabled || currentSound < 0) return;
		// Looping sounds never time out. Only one-shot sounds are stopped by their duration.
		if (soundStates[currentSound] != 0x1 || soundLoops[currentSound]) return;

		// Subtracts the time passed since the last tick. soundTickTime only moves forward while
		// the sound is still playing.
		soundTimeLeft -= System.currentTimeMillis() - soundTickTime;
		if (soundTimeLeft <= 0L)
		{
			stopSound(currentSound);
			return;
		}//EndIf
		soundTickTime = System.currentTimeMillis();
	}//EndMethod


	/// <summary>
	/// Detiene el sonido actual, si lo hay
	/// </summary>
	public static final void stopCurrentSound()
	{
		if (currentSound > -1) stopSound(currentSound);
	}//EndMethod


	/// <summary>
	/// Crea y prepara el reproductor de un sonido
	/// </summary>
	private static final boolean realizeSound(int i)
	{
		if (i < 0) return false;
		try
		{
			InputStream resourceAsStream = Class.forName("AppScreen").getResourceAsStream(soundFiles[i]);
			soundPlayers[i] = Manager.createPlayer(resourceAsStream, soundTypes[i]);
			soundPlayers[i].realize();
			soundPlayers[i].prefetch();
		}
		catch (Exception e) { soundPlayers[i] = null; }
		return soundPlayers[i] != null;
	}//EndMethod


	/// <summary>
	/// Reproduce un sonido
	/// </summary>
	public static final void playSound(int i)
	{
		// Asking for the sound that is already current does not restart it.
		if (!sndEnabled || i < 0 || currentSound == i) return;
		if (currentSound > -1)
		{
			// A new sound replaces the current one only if its soundFlags entry is set. Otherwise
			// the request is dropped.
			if (!soundFlags[i]) return;
			stopSound(currentSound);
		}//EndIf
		try
		{
			// Rewinds so every play starts from the beginning. A loop count of -1 repeats until
			// stopped. The player must have been created by realizeSound.
			soundPlayers[i].setMediaTime(0L);
			soundPlayers[i].setLoopCount((soundLoops[i] ? -1 : 1));
			soundPlayers[i].start();
		}
		catch (Exception e) {}
		// This bookkeeping runs even when starting failed, so timing still ends a one-shot sound
		// after its duration.
		currentSound = i;
		soundStates[i] = 1;
		soundTimeLeft = SONGLENGTH[i];
		soundTickTime = System.currentTimeMillis();
	}//EndMethod


	/// <summary>
	/// Detiene un sonido si es el que se está reproduciendo
	/// </summary>
	public static final void stopSound(int i)
	{
		// A sound that is not the current one is left alone.
		if (i < 0 || currentSound != i) return;
		try
		{
			soundPlayers[i].stop();
		}
		catch (Exception e) {}
		currentSound = -1;
		soundStates[i] = 0;
		soundTimeLeft = -1L;
		soundTickTime = 0L;
	}//EndMethod


	/// <summary>
	/// Abre el record del juego; si no existe lo crea
	/// </summary>
	private static final void openRecords()
	{
		// This 235-byte default is written when the store is empty. Afterwards the stored record
		// replaces it.
		recordData = new byte[235];
		recordData[0] = (byte)0xFF;
		try
		{
			// The game keeps a single record, and the first record added to a new store gets ID 1.
			// readRecord and writeRecord both rely on that ID.
			RMS = RecordStore.openRecordStore("Goody", true);
			if (RMS.getNumRecords() == 0)
			{
				RMS.addRecord(recordData, 0, recordData.length);
			}//EndIf
			else
			{
				readRecord();
			}//EndElse
		}
		catch (Exception e)
		{
			// With no store, writeRecord fails and returns false, and readRecord keeps the data in
			// memory.
			RMS = null;
		}//EndCatch
	}//EndMethod


	/// <summary>
	/// Guarda y cierra el record
	/// </summary>
	private static void closeRecords()
	{
		try
		{
			writeRecord();
			RMS.closeRecordStore();
		}catch (Exception e){}
		// recordData is null after closing, so openRecords must run again before the record is used.
		recordData = null;
	}//EndMethod


	/// <summary>
	/// Lee el record guardado
	/// </summary>
	public static final void readRecord()
	{
		try
		{
			recordData = RMS.getRecord(1);
		}
		catch (Exception e) {return;}
	}//EndMethod


	/// <summary>
	/// Guarda el record
	/// </summary>
	public static final boolean writeRecord()
	{
		try
		{
			RMS.setRecord(1, recordData, 0, recordData.length);
		}
		catch (Exception e) { return false; }
		return true;
	}//EndMethod


	/// <summary>
	/// Lee un recurso completo
	/// </summary>
	public static final byte[] readResource(String file)
	{
		byte[] result = null;
		try
		{
			InputStream resStream = Class.forName("AppScreen").getResourceAsStream(file);
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			// Reads byte by byte until -1. A missing resource makes getResourceAsStream return
			// null, and the result is then null.
			int n = resStream.read();
			while (n >= 0x0)
			{
				bytesOut.write(n);
				n = resStream.read();
			}//EndWhile
			result = bytesOut.toByteArray();
		}
		catch (Exception ioe) {}
		return result;
	}//EndMethod


	/// <summary>
	/// Lee un arreglo de shorts
	/// </summary>
	private static final short[] readShortArray(int length, DataInputStream dat)
	{
		short[] result = null;
		try
		{
			// When a read fails partway, the rest of the array stays zero and the stream position
			// is left where the failure happened.
			result = new short[length];
			for (int f = 0; f < length; f++)
			{
				result[f] = dat.readShort();
			}//EndFor
		}//EndTry
		catch (Exception e) { }
		return result;
	}//EndMethod


	/// <summary>
	/// Lee un entero de 4 bytes (big endian)
	/// </summary>
	public static final int readInt(byte[] b, int index)
	{
		// Returns 0 instead of throwing when the four bytes do not fit inside the array.
		if (index < 0 || index + 3 >= b.length) return 0;
		int n = (b[index] & 0xFF) << 24;
		n |= (b[index + 1] & 0xFF) << 16;
		n |= (b[index + 2] & 0xFF) << 8;
		n |= b[index + 3] & 0xFF;
		return n;
	}//EndMethod


	/// <summary>
	/// Abre un archivo de datos
	/// </summary>
	public static final InputStream openPackStream(int id)
	{
		try
		{
			return Class.forName("AppScreen").getResourceAsStream("/" + dataFiles[id]);
		}
		catch (Exception e) { return null; }
	}//EndMethod


	/// <summary>
	/// Lee un archivo de datos completo
	/// </summary>
	public static final byte[] readPackBytes(int id)
	{
		return readResource("/" + dataFiles[id]);
	}//EndMethod


	/// <summary>
	/// Inicializa la fuente y su alto
	/// </summary>
	private static final void initFont()
	{
		// System face, plain style, small size.
		TXTfont = Font.getFont(0, 0, 8);
		devLineHeight = TXTfont.getHeight();
	}
}
