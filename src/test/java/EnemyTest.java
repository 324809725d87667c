import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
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

	static int minX = 99, maxX = -1, minY = 99, maxY = -1;

	/** Live enemies (walkers 2, 3, 9 and the thief 4). */
	static int enemies() throws Exception {
		int n = 0;
		for (int s = 1; s < 50; s++) {
			int t = Host.array("enemyTypes", s);
			n += Host.array("enemyStates", s) != 2 && (t == 2 || t == 3 || t == 4 || t == 9) ? 1 : 0;
		}
		return n;
	}

	/** Notes the tiles walker 32 (type 2) has been seen on. */
	static void watch() throws Exception {
		for (int s = 1; s < 50; s++) {
			if (Host.array("enemyStates", s) != 2 && Host.array("enemyTypes", s) == 2) {
				int o = Host.array("enemyPosX", s), x = Host.array("spriteX", o) / 11, y = Host.array("spriteY", o) / 11;
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
			}
		}
	}

	/** Waits up to ms for the player's state, watching walker 32. */
	static boolean awaitState(int state, int ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			watch();
			if (Host.array("enemyStates", 0) == state) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Job 7: a walker's hit costs 10 health; a ball charged with 0 removes the first enemy it
	 * touches; walkers turn at their markers.
	 */
	@Test
	public void hitsCostHealthAndTheBallRemovesAnEnemy() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.newGame();
		// To 129 along y = 6, away from the coins (the thief would take them).
		tap(Host.DOWN);
		walk(Host.DOWN, "spriteY", 6);
		tap(Host.RIGHT);
		walk(Host.RIGHT, "spriteX", 15);
		tap(Host.DOWN);
		walk(Host.DOWN, "spriteY", 8);
		tap(Host.RIGHT);
		walk(Host.RIGHT, "spriteX", -1);
		assertTrue(Host.await("optionX", 129));

		// Onto walker 199's loop (x = 2, y 9..13): its hit.
		walk(Host.RIGHT, "spriteX", 2);
		tap(Host.DOWN);
		walk(Host.DOWN, "spriteY", 10);
		assertTrue("hurt", awaitState(8, 20000));
		assertEquals(90, Host.get("fadeStep"));
		assertTrue("respawned", awaitState(0, 5000));

		// Up to the row of the walkers' lower edges (y = 6), facing +x, and throw till one goes.
		tap(Host.UP);
		Host.display().keyPressed(Host.UP);
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && player("spriteY") > 69; ) {
			Thread.sleep(1);
		}
		Host.display().keyReleased(Host.UP);
		tap(Host.RIGHT);
		int before = enemies();
		assertEquals(4, before);
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end && enemies() == before; ) {
			Host.display().keyPressed(48);
			awaitState(18, 1000);
			Thread.sleep(600);
			Host.display().keyReleased(48);
			assertTrue("thrown", awaitState(0, 3000));
			for (long flight = System.currentTimeMillis() + 3000; System.currentTimeMillis() < flight && Host.get("fading") == 1; ) {
				watch();
				Thread.sleep(10);
			}
		}
		assertEquals("one enemy removed", before - 1, enemies());
		assertEquals("the ball is gone", 0, Host.get("fading"));
		assertEquals("no harm to the player", 90, Host.get("fadeStep"));
		awaitState(-1, 3000); // three more seconds of watching walker 32
		assertTrue("walker 32 turned: x " + minX + ".." + maxX + ", y " + minY + ".." + maxY, maxX - minX >= 2 && maxY - minY >= 2);
	}
}
