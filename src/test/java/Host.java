/*
 * Runs the game's MIDlet M under MicroEmulator in headless mode inside this JVM and reads or
 * writes AppScreen's static fields through reflection. Key helpers press and release through the
 * emulator's DisplayAccess, sleeping long enough for the game loop to act. The wait helpers poll a
 * field against a deadline. walk, tap and play underlie the route helpers such as exitTo129,
 * fireOnLift and coinsThenLiftTo64, and each route expects the player where the previous one left
 * it. Because the game's state is static, a fresh start needs a new JVM, which fork provides.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts M as the host does (MicroEmulator headless, in this JVM), sends keys to its screen and
 * reads the game's state.
 */
public class Host {
	/**
	 * The codes follow MIDP key numbering: FIRE is the 5 key, UP 2, DOWN 8, LEFT 4, RIGHT 6, STAR
	 * * and POUND #, while the soft keys are negative codes.
	 */
	public static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, LEFT_SOFT = -6, RIGHT_SOFT = -7,
			STAR = 42, POUND = 35;

	/** Starts M and waits for its screen to be shown. */
	public static void start(String rms) throws InterruptedException {
		// Loading M through the system class loader means the AppScreen that Class.forName finds
		// here is the same class the game runs, so reflection sees its live fields.
		org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "M"});
		// Polls up to 200 times at 50 ms, ten seconds in all, for a current displayable; if none
		// appears, it returns without error.
		for (int i = 0; i < 200 && display().getCurrent() == null; i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Runs java with args in a JVM of its own, as every start of the emulator needs (the game's
	 * state is static), and returns what it printed.
	 */
	public static String fork(String... args) throws Exception {
		// The child uses this JVM's java binary and class path and runs headless; args name the
		// main class and its arguments.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout so the child's stack traces appear in the returned text;
		// the output is read to its end before waitFor, so the child cannot block on a full pipe.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line, result = "";
		while ((line = out.readLine()) != null) {
			result += line + "\n";
		}
		p.waitFor();
		return result;
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key, leaving the game loop a few ticks to see it. */
	public static void key(int code) throws InterruptedException {
		display().keyPressed(code);
		// Holding for 150 ms and then waiting 250 ms after release lets the loop see both the
		// press and the release.
		Thread.sleep(150);
		display().keyReleased(code);
		Thread.sleep(250);
	}

	/** Starts M and answers the sound prompt with soundKey, up to the main menu. */
	public static void toMainMenu(String rms, int soundKey) throws Exception {
		start(rms);
		key(FIRE);
		// The results of these intermediate waits are ignored; only the final main-menu check
		// throws.
		await("currentScreen", 1);
		key(FIRE);
		await("currentScreen", 2);
		key(soundKey);
		await("currentScreen", 3);
		key(FIRE);
		if (!await("currentScreen", 5)) {
			throw new AssertionError("no main menu");
		}
	}

	/** From the main menu: a new game, up to play in room 128 with its first message closed. */
	public static void newGame() throws Exception {
		choose(1);
		// A new game starts in play (screen 6) with room 128's first message open (mode 6), and
		// fire closes that message.
		if (!await("currentScreen", 6) || !await("screenMode", 6)) {
			throw new AssertionError("no play");
		}
		key(FIRE);
		await("screenMode", 0);
	}

	/** From the start of room 128: east through the exit at (15, 8) into room 129. */
	public static void exitTo129() throws Exception {
		walk(RIGHT, "spriteX", 15);
		tap(DOWN);
		walk(DOWN, "spriteY", 8);
		tap(RIGHT);
		walk(RIGHT, "spriteX", -1);
		if (!await("currentRoom", 129)) {
			throw new AssertionError("not in 129");
		}
	}

	/** From the start of room 128: over the three coins, then the lift at (2, 8) up to room 64. */
	public static void coinsThenLiftTo64() throws Exception {
		walk(RIGHT, "spriteX", 8);
		fireOnLift();
		if (!await("currentRoom", 64)) {
			throw new AssertionError("not in 64");
		}
		play();
	}

	/** Walks to the lift at (2, 8), along x and then y, and presses fire on it. */
	public static void fireOnLift() throws Exception {
		key(LEFT);
		walk(LEFT, "spriteX", 2);
		key(DOWN);
		walk(DOWN, "spriteY", 8);
		play();
		key(FIRE);
	}

	/** Moves the main-menu cursor to row and chooses it. */
	public static void choose(int row) throws Exception {
		// Steps the cursor with down or up until menuIndex equals row, then presses fire.
		while (get("menuIndex") < row) {
			key(DOWN);
		}
		while (get("menuIndex") > row) {
			key(UP);
		}
		key(FIRE);
	}

	/**
	 * Paints the game's screen once into an image of the phone's size, as the host does, on the
	 * host's event thread, so that it never overlaps the host's own paint.
	 */
	public static void paint() throws Exception {
		// Paints into a 176x208 off-screen image; get waits up to five seconds and rethrows any
		// exception raised by paint.
		FutureTask<Object> paint = new FutureTask<Object>(new Runnable() {
			public void run() {
				((AppScreen) display().getCurrent()).paint(javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
			}
		}, null);
		display().getDisplay().callSerially(paint);
		paint.get(5, TimeUnit.SECONDS);
	}

	public static int get(String field) throws Exception {
		Field f = Class.forName("AppScreen").getDeclaredField(field);
		f.setAccessible(true);
		Object value = f.get(null);
		// A Boolean reads as 1 or 0 and any Number is narrowed to int, so byte, short and int
		// fields all compare alike in await.
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	public static int array(String field, int index) throws Exception {
		Field f = Class.forName("AppScreen").getDeclaredField(field);
		f.setAccessible(true);
		// Array.get boxes the element, so array entries get the same Boolean and Number handling.
		Object value = java.lang.reflect.Array.get(f.get(null), index);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	/** Waits up to ten seconds for an AppScreen field to be null. */
	public static boolean awaitNull(String field) throws Exception {
		Field f = Class.forName("AppScreen").getDeclaredField(field);
		f.setAccessible(true);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (f.get(null) == null) {
				return true;
			}
		}
		return false;
	}

	/** Waits up to ten seconds for an AppScreen field to take a value. */
	public static boolean await(String field, int value) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (get(field) == value) {
				return true;
			}
		}
		return false;
	}

	/** Sets an AppScreen field. */
	public static void set(String field, Object value) throws Exception {
		Field f = Class.forName("AppScreen").getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The player's coordinate on an axis (spriteX, spriteY, spriteZ). */
	public static int player(String axis) throws Exception {
		// actorObjects[0] is the player's index into the sprite coordinate arrays.
		return array(axis, array("actorObjects", 0));
	}

	/** The player's tile on an axis (spriteX, spriteY, spriteZ). */
	public static int tile(String axis) throws Exception {
		// Tiles are 11 units wide, so coordinate 24 is tile 2.
		return player(axis) / 11;
	}

	/** The player's tile as "x,y,z". */
	public static String tile() throws Exception {
		return tile("spriteX") + "," + tile("spriteY") + "," + tile("spriteZ");
	}

	/** The way the player faces. */
	public static int facing() throws Exception {
		// The player's animation slot selects its entry in animSlotVariants.
		return array("animSlotVariants", array("actorAnimSlots", 0));
	}

	/** Cells of a code in the room's map. */
	public static int cells(int code) throws Exception {
		Field f = Class.forName("AppScreen").getDeclaredField("mapData");
		f.setAccessible(true);
		int n = 0;
		for (byte b : (byte[]) f.get(null)) {
			// Bytes are signed, so b + 128 shifts them into 0..255 before the comparison with
			// code.
			n += b + 128 == code ? 1 : 0;
		}
		return n;
	}

	/** Presses a key and releases it as soon as the player's facing or position has changed. */
	public static void tap(int key) throws Exception {
		// Folds facing, x and y into one number so that a single comparison spots a change; facing
		// 1, x 24, y 69 gives 100000 + 7200 + 69 = 107269.
		int was = facing() * 100000 + player("spriteX") * 300 + player("spriteY");
		display().keyPressed(key);
		// Polls every millisecond for up to two seconds and releases at the first change, so the
		// key gives one turn or the smallest step.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(1)) {
			if (facing() * 100000 + player("spriteX") * 300 + player("spriteY") != was) {
				break;
			}
		}
		display().keyReleased(key);
		Thread.sleep(300);
	}

	/** Holds a key until the player's tile on axis reaches to, the room changes, a grid or the final image opens; fire closes messages. */
	public static void walk(int key, String axis, int to) throws Exception {
		int room = get("currentRoom");
		display().keyPressed(key);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			// Ends on a room change, a missing player object, the target tile, the exchange grid
			// (4) or the final image (8); other modes do not stop the walk.
			if (get("currentRoom") != room || array("actorObjects", 0) < 0 || tile(axis) == to || get("screenMode") == 4 || get("screenMode") == 8) {
				break;
			}
			if (get("screenMode") == 6) { // a message: fire closes it
				// The walking key is released while fire is pressed so the two are never held
				// together, then pressed again to keep going.
				display().keyReleased(key);
				key(FIRE);
				display().keyPressed(key);
			}
		}
		display().keyReleased(key);
		Thread.sleep(300);
	}

	/** Waits for play with the player idle, closing the messages that open on the way. */
	public static void play() throws Exception {
		// Makes up to 50 polls of 100 ms, five seconds in all, and returns quietly if play with an
		// idle player (state 0) never comes.
		for (int i = 0; i < 50 && (get("screenMode") != 0 || array("actorStates", 0) != 0); i++) {
			if (get("screenMode") == 6) {
				key(FIRE);
			}
			Thread.sleep(100);
		}
	}

	/** Waits up to ten seconds for the player's state. */
	public static boolean awaitState(int state) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (array("actorStates", 0) == state) {
				return true;
			}
		}
		return false;
	}

	/** Warps through the cheat menu's row 5 to entry i of its room list. */
	public static void warp(int i) throws Exception {
		key(STAR);
		if (!await("screenMode", 12)) {
			throw new AssertionError("no cheat menu");
		}
		set("menuIndex", (byte) 5);
		set("warpIndex", i);
		// menuIndex and warpIndex are written directly rather than stepped with keys, so this fire
		// acts on row 5 with entry i.
		key(FIRE);
	}
}
