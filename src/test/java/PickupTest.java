import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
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

	/** Waits up to ms for health to fall below 100, closing messages. */
	static boolean hurt(int ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (Host.get("fadeStep") < 100) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Job 6: coins add captures shown on the score bar, key 1 lights its digit, and after a
	 * walker's hit the health item refills health to 100.
	 */
	@Test
	public void coinsKeyAndHealthItem() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.newGame();
		walk(Host.RIGHT, "spriteX", 8);
		assertEquals("three coins", 3, Host.get("fadeDir"));
		assertTrue("the score bar is out", Host.array("boxBorders", 1) != 1);
		Host.paint();
		walk(Host.RIGHT, "spriteX", 11);
		assertEquals("digit 1 lit", 1, Host.get("fadeLength"));
		assertTrue("the key row is out", Host.array("boxBorders", 3) != 1);
		Host.paint();

		// Into 129 and onto walker 199's loop (x = 2, y 9..13) for one hit.
		walk(Host.RIGHT, "spriteX", 15);
		tap(Host.DOWN);
		walk(Host.DOWN, "spriteY", 8);
		tap(Host.RIGHT);
		walk(Host.RIGHT, "spriteX", -1);
		assertTrue(Host.await("optionX", 129));
		walk(Host.RIGHT, "spriteX", 2);
		tap(Host.DOWN);
		walk(Host.DOWN, "spriteY", 10);
		assertTrue("hit", hurt(20000));
		assertEquals(90, Host.get("fadeStep"));
		assertTrue("respawned", awaitState(0));
		assertEquals("at the entry", "0,8,4", tile());

		// Back to 128 and over the health item at (4, 10).
		tap(Host.LEFT);
		walk(Host.LEFT, "spriteX", -1);
		assertTrue(Host.await("optionX", 128));
		walk(Host.LEFT, "spriteX", 4);
		tap(Host.DOWN);
		walk(Host.DOWN, "spriteY", 11);
		assertEquals("refilled", 100, Host.get("fadeStep"));
	}
}
