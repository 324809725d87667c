/*
 * Plays from a new game to check pickups. Walking right along the start row collects three coins
 * and key 1; each is checked against its counter and the hudBarModes entry for its bar. Then a
 * walker's hit in room 129 lowers health and the health item back in 128 refills it. hurt polls
 * playerHealth so that the test waits on the walker, not a fixed time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
	/** Waits up to ms for health to fall below 100, closing messages. */
	static boolean hurt(int ms) throws Exception {
		// Checks every 20 ms and returns false once ms have passed without health falling.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (Host.get("playerHealth") < 100) {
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
		Host.walk(Host.RIGHT, "spriteX", 8);
		assertEquals("three coins", 3, Host.get("captureCount"));
		// The test reads an hudBarModes[1] value other than 1 as the score bar being out; paint
		// then draws a frame in that mode.
		assertTrue("the score bar is out", Host.array("hudBarModes", 1) != 1);
		Host.paint();
		Host.walk(Host.RIGHT, "spriteX", 11);
		assertEquals("digit 1 lit", 1, Host.get("keyMask"));
		assertTrue("the key row is out", Host.array("hudBarModes", 3) != 1);
		Host.paint();

		// Into 129 and onto walker 199's loop (x = 2, y 9..13) for one hit.
		Host.exitTo129();
		Host.walk(Host.RIGHT, "spriteX", 2);
		Host.tap(Host.DOWN);
		Host.walk(Host.DOWN, "spriteY", 10);
		// Allows up to 20 seconds for the walker's loop to reach the player; one hit takes health
		// from 100 to 90.
		assertTrue("hit", hurt(20000));
		assertEquals(90, Host.get("playerHealth"));
		assertTrue("respawned", Host.awaitState(0));
		assertEquals("at the entry", "0,8,4", Host.tile());

		// Back to 128 and over the health item at (4, 10).
		Host.tap(Host.LEFT);
		Host.walk(Host.LEFT, "spriteX", -1);
		assertTrue(Host.await("currentRoom", 128));
		Host.walk(Host.LEFT, "spriteX", 4);
		Host.tap(Host.DOWN);
		Host.walk(Host.DOWN, "spriteY", 11);
		assertEquals("refilled", 100, Host.get("playerHealth"));
	}
}
