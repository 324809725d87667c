import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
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
			if (Host.get("optionX") != room || Host.array(axis, Host.array("enemyPosX", 0)) / 11 == tile) {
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

	/** Jumps with fire held for hold ms after the jump starts and returns how high the player rose. */
	static int jump(int hold) throws Exception {
		int base = player("spriteZ"), top = base;
		Host.display().keyPressed(Host.FIRE);
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end && Host.array("enemyStates", 0) != 5; ) {
			Thread.sleep(1);
		}
		long release = System.currentTimeMillis() + hold;
		for (long end = release + 3000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			if (System.currentTimeMillis() >= release) {
				Host.display().keyReleased(Host.FIRE);
				if (Host.array("enemyStates", 0) == 0 && top > base) {
					break;
				}
			}
			top = Math.max(top, player("spriteZ"));
		}
		Host.display().keyReleased(Host.FIRE);
		Thread.sleep(300);
		assertEquals("landed", base, player("spriteZ"));
		return top - base;
	}

	/**
	 * Job 5: a direction key first turns, the next walks; the map's edge stops the player; fire
	 * jumps, lower when released early; exits lead to the neighbouring room at the matching entry,
	 * and every entry saves slot 0 with its room.
	 */
	@Test
	public void turnWalkJumpAndCrossRooms() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.newGame();
		assertEquals(3, facing());
		int x = player("spriteX"), y = player("spriteY");
		tap(Host.DOWN);
		assertEquals("turned", 2, facing());
		assertEquals("not moved", y, player("spriteY"));
		assertEquals(x, player("spriteX"));
		tap(Host.DOWN);
		assertTrue("walked", player("spriteY") > y);

		// Up against the edge of the map (cells outside it are solid): holding on moves nothing.
		tap(Host.UP);
		Host.display().keyPressed(Host.UP);
		Thread.sleep(2500);
		y = player("spriteY");
		Thread.sleep(700);
		Host.display().keyReleased(Host.UP);
		Thread.sleep(200);
		assertEquals("stopped", y, player("spriteY"));
		assertEquals(0, y / 11);

		int high = jump(700), low = jump(0);
		assertTrue("jumped " + high + " and " + low, low > 0 && high > low);

		tap(Host.RIGHT);
		walk(Host.RIGHT, "spriteX", 15);
		tap(Host.DOWN);
		walk(Host.DOWN, "spriteY", 8);
		assertEquals("room 128 saved", 0, Host.array("CmpPFD", 1 + 9));
		tap(Host.RIGHT);
		walk(Host.RIGHT, "spriteX", -1);
		assertTrue(Host.await("optionX", 129));
		assertEquals("at 129's entry", "0,8,4", player("spriteX") / 11 + "," + player("spriteY") / 11 + "," + player("spriteZ") / 11);
		assertEquals("slot 0", 0, Host.array("CmpPFD", 0));
		assertEquals("room 129 saved", 1, Host.array("CmpPFD", 1 + 9));

		tap(Host.LEFT);
		walk(Host.LEFT, "spriteX", -1);
		assertTrue(Host.await("optionX", 128));
		assertEquals("at 128's entry", "15,8,4", player("spriteX") / 11 + "," + player("spriteY") / 11 + "," + player("spriteZ") / 11);
		assertEquals(0, Host.array("CmpPFD", 0));
		assertEquals("room 128 saved again", 0, Host.array("CmpPFD", 1 + 9));
	}
}
