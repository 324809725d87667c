/*
 * Checks enemies in room 129: a walker's hit, a charged ball that removes one enemy, and walkers
 * turning at their markers. enemies() counts live actors in slots 1 to 49 by their type and state.
 * watch() widens the static min/max tile bounds for each type-2 walker it sees, and it is called
 * on every poll of awaitState and on every poll of the ball loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
	/**
	 * The bounds start inverted, at 99 and -1, so the first sighting sets both ends of each range.
	 */
	static int minX = 99, maxX = -1, minY = 99, maxY = -1;

	/** Live enemies (walkers 2, 3, 9 and the thief 4). */
	static int enemies() throws Exception {
		int n = 0;
		// Slot 0 is the player, so the scan starts at 1; an actor in state 2 is not counted as
		// live.
		for (int s = 1; s < 50; s++) {
			int t = Host.array("actorTypes", s);
			n += Host.array("actorStates", s) != 2 && (t == 2 || t == 3 || t == 4 || t == 9) ? 1 : 0;
		}
		return n;
	}

	/** Notes the tiles walker 32 (type 2) has been seen on. */
	static void watch() throws Exception {
		for (int s = 1; s < 50; s++) {
			if (Host.array("actorStates", s) != 2 && Host.array("actorTypes", s) == 2) {
				// Coordinates run 11 units to a tile, as in Host.tile, so x 24 is tile 2.
				int o = Host.array("actorObjects", s), x = Host.array("spriteX", o) / 11, y = Host.array("spriteY", o) / 11;
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
			}
		}
	}

	/** Waits up to ms for the player's state, watching walker 32. */
	static boolean awaitState(int state, int ms) throws Exception {
		// watch runs on every poll, before the state check, so even a wait that ends at once
		// records one sighting.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			watch();
			if (Host.array("actorStates", 0) == state) {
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
		Host.tap(Host.DOWN);
		Host.walk(Host.DOWN, "spriteY", 6);
		Host.tap(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", 15);
		Host.tap(Host.DOWN);
		Host.walk(Host.DOWN, "spriteY", 8);
		Host.tap(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", -1);
		assertTrue(Host.await("currentRoom", 129));

		// Onto walker 199's loop (x = 2, y 9..13): its hit.
		Host.walk(Host.RIGHT, "spriteX", 2);
		Host.tap(Host.DOWN);
		Host.walk(Host.DOWN, "spriteY", 10);
		// State 8 is taken as hurt and state 0 as back in play; one hit takes health from 100 to
		// 90.
		assertTrue("hurt", awaitState(8, 20000));
		assertEquals(90, Host.get("playerHealth"));
		assertTrue("respawned", awaitState(0, 5000));

		// Up to the row of the walkers' lower edges (y = 6), facing +x, and throw till one goes.
		Host.tap(Host.UP);
		Host.display().keyPressed(Host.UP);
		// Up is held until spriteY is 69 or less, which is tile 6 (69 / 11).
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && Host.player("spriteY") > 69; ) {
			Thread.sleep(1);
		}
		Host.display().keyReleased(Host.UP);
		Host.tap(Host.RIGHT);
		int before = enemies();
		assertEquals(4, before);
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end && enemies() == before; ) {
			// Holding 48 charges the ball: state 18 is awaited, the key is held 600 ms more and
			// then released, and the player returns to state 0 on the throw. The ball is then
			// watched until ballInFlight clears, and the loop repeats for up to 40 seconds.
			Host.display().keyPressed(48);
			awaitState(18, 1000);
			Thread.sleep(600);
			Host.display().keyReleased(48);
			assertTrue("thrown", awaitState(0, 3000));
			for (long flight = System.currentTimeMillis() + 3000; System.currentTimeMillis() < flight && Host.get("ballInFlight") == 1; ) {
				watch();
				Thread.sleep(10);
			}
		}
		assertEquals("one enemy removed", before - 1, enemies());
		assertEquals("the ball is gone", 0, Host.get("ballInFlight"));
		assertEquals("no harm to the player", 90, Host.get("playerHealth"));
		// -1 is never a state, so this call only watches for three seconds.
		awaitState(-1, 3000); // three more seconds of watching walker 32
		// A span of at least two tiles on both axes means the walker left its line in both
		// directions, which shows it turned.
		assertTrue("walker 32 turned: x " + minX + ".." + maxX + ", y " + minY + ".." + maxY, maxX - minX >= 2 && maxY - minY >= 2);
	}
}
