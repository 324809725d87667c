import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LiftLadderTest {
	/** Presses a key and releases it as soon as the player's facing or position has changed. */
	static void tap(int key) throws Exception {
		int was = facing() * 100000 + player("spriteX") * 300 + player("spriteY");
		Host.display().keyPressed(key);
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(1)) {
			if (facing() * 100000 + player("spriteX") * 300 + player("spriteY") != was) {
				break;
			}
		}
		Host.display().keyReleased(key);
		Thread.sleep(300);
	}

	/** Holds a key until the player's tile on axis reaches tile or the room changes; fire closes messages. */
	static void walk(int key, String axis, int tile) throws Exception {
		int room = Host.get("optionX");
		Host.display().keyPressed(key);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			if (Host.get("optionX") != room || player(axis) / 11 == tile) {
				break;
			}
			if (Host.get("selectedOption") == 6) {
				Host.display().keyReleased(key);
				Host.key(Host.FIRE);
				Host.display().keyPressed(key);
			}
		}
		Host.display().keyReleased(key);
		Thread.sleep(200);
	}

	static int player(String axis) throws Exception {
		return Host.array(axis, Host.array("enemyPosX", 0));
	}

	static int facing() throws Exception {
		return Host.array("fontHeights", Host.array("enemyPosZ", 0));
	}

	/** Waits up to ten seconds for the player's state. */
	static boolean awaitState(int state) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (Host.array("enemyStates", 0) == state) {
				return true;
			}
		}
		return false;
	}

	static String tile() throws Exception {
		return player("spriteX") / 11 + "," + player("spriteY") / 11 + "," + player("spriteZ") / 11;
	}

	static int cells(int code) throws Exception {
		java.lang.reflect.Field f = Class.forName("AppScreen").getDeclaredField("mapData");
		f.setAccessible(true);
		int n = 0;
		for (byte b : (byte[]) f.get(null)) {
			n += b + 128 == code ? 1 : 0;
		}
		return n;
	}

	/** Closes the messages that open, up to play. */
	static void play() throws Exception {
		for (int i = 0; i < 30 && Host.get("selectedOption") != 0; i++) {
			if (Host.get("selectedOption") == 6) {
				Host.key(Host.FIRE);
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Job 8: fire on 128's lift rides to room 64, which its digits name, onto 64's lift; fire on
	 * 152's ladder socket grows the column, and fire at it climbs onto the platform.
	 */
	@Test
	public void liftRidesAndLadderClimbs() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		for (int key : new int[] {Host.LEFT, Host.RIGHT, 51, 57}) {
			Host.key(key); // the cheat menu, for the warp to 151
		}
		Host.newGame();
		tap(Host.DOWN);
		walk(Host.DOWN, "spriteY", 8);
		play();
		Host.key(Host.FIRE);
		assertTrue("riding", awaitState(11));
		assertTrue("room 64", Host.await("optionX", 64));
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && Host.array("enemyStates", 0) != 0; ) {
			play(); // room 64's message
			Thread.sleep(20);
		}
		assertEquals("arrived", 0, Host.array("enemyStates", 0));
		assertEquals("on 64's lift", "2,8,4", tile());
		assertEquals("still in 64", 64, Host.get("optionX"));
		int lift = Host.get("iconY");
		assertTrue(lift != -1);
		assertEquals("2,8,3", Host.array("spriteX", lift) / 11 + "," + Host.array("spriteY", lift) / 11 + ","
				+ Host.array("spriteZ", lift) / 11);
		play();

		// Warp to 151 (row 5, entry 5), then through the exit into 152 and onto the socket (6, 8).
		Host.key(Host.STAR);
		assertTrue(Host.await("selectedOption", 12));
		for (int key : new int[] {Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.RIGHT, Host.RIGHT,
				Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.FIRE}) {
			Host.key(key);
		}
		assertTrue(Host.await("optionX", 151));
		play();
		tap(Host.RIGHT);
		walk(Host.RIGHT, "spriteX", -1);
		assertTrue(Host.await("optionX", 152));
		play();
		walk(Host.RIGHT, "spriteX", 6);
		tap(Host.UP);
		play();
		assertEquals(0, facing());
		assertEquals(0, cells(96));
		Host.key(Host.FIRE);
		play();
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && cells(96) < 5; ) {
			Thread.sleep(50);
		}
		assertEquals("the column", 5, cells(96));
		Host.key(Host.FIRE);
		assertTrue("climbing", awaitState(9));
		assertTrue(awaitState(0));
		assertEquals("on the platform", "6,7,9", tile());
	}
}
