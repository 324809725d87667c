/*
 * Checks turning, walking, the map edge, jumping and room exits in one game, each step starting
 * where the last one ended. jump reads spriteZ and actor 0's state while fire is held and returns
 * the peak height, so a long hold and a short hold can be compared. The exits are checked through
 * the player's tile and recordData after each room change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
	/** Jumps with fire held for hold ms after the jump starts and returns how high the player rose. */
	static int jump(int hold) throws Exception {
		int base = Host.player("spriteZ"), top = base;
		Host.display().keyPressed(Host.FIRE);
		// Waits up to 2 seconds for actor 0 to reach state 5, so the hold is timed from the start
		// of the jump rather than from the key press.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end && Host.array("actorStates", 0) != 5; ) {
			Thread.sleep(1);
		}
		long release = System.currentTimeMillis() + hold;
		// Samples spriteZ every 5 ms until 3 seconds after the release, ending early once actor 0
		// is back in state 0 after rising.
		for (long end = release + 3000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			if (System.currentTimeMillis() >= release) {
				Host.display().keyReleased(Host.FIRE);
				if (Host.array("actorStates", 0) == 0 && top > base) {
					break;
				}
			}
			top = Math.max(top, Host.player("spriteZ"));
		}
		Host.display().keyReleased(Host.FIRE);
		Thread.sleep(300);
		assertEquals("landed", base, Host.player("spriteZ"));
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
		// Facing is 3 at the start; the first down tap only turns the player to 2, and the second
		// walks.
		assertEquals(3, Host.facing());
		int x = Host.player("spriteX"), y = Host.player("spriteY");
		Host.tap(Host.DOWN);
		assertEquals("turned", 2, Host.facing());
		assertEquals("not moved", y, Host.player("spriteY"));
		assertEquals(x, Host.player("spriteX"));
		Host.tap(Host.DOWN);
		assertTrue("walked", Host.player("spriteY") > y);

		// Up against the edge of the map (cells outside it are solid): holding on moves nothing.
		Host.tap(Host.UP);
		// Held for 2.5 seconds to reach the top edge, then held 0.7 seconds more; an unchanged y
		// in row 0 shows that the edge stops the player.
		Host.display().keyPressed(Host.UP);
		Thread.sleep(2500);
		y = Host.player("spriteY");
		Thread.sleep(700);
		Host.display().keyReleased(Host.UP);
		Thread.sleep(200);
		assertEquals("stopped", y, Host.player("spriteY"));
		assertEquals(0, y / 11);

		// jump(700) holds fire for 0.7 seconds and jump(0) releases it at once, so high > low
		// shows that an early release cuts the jump short.
		int high = jump(700), low = jump(0);
		assertTrue("jumped " + high + " and " + low, low > 0 && high > low);

		Host.tap(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", 15);
		Host.tap(Host.DOWN);
		Host.walk(Host.DOWN, "spriteY", 8);
		// recordData[10] holds 0 after room 128 is saved; entering 129 must set it to 1, and
		// coming back must set it to 0 again.
		assertEquals("room 128 saved", 0, Host.array("recordData", 1 + 9));
		Host.tap(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", -1);
		assertTrue(Host.await("currentRoom", 129));
		assertEquals("at 129's entry", "0,8,4", Host.tile());
		assertEquals("slot 0", 0, Host.array("recordData", 0));
		assertEquals("room 129 saved", 1, Host.array("recordData", 1 + 9));

		Host.tap(Host.LEFT);
		Host.walk(Host.LEFT, "spriteX", -1);
		assertTrue(Host.await("currentRoom", 128));
		assertEquals("at 128's entry", "15,8,4", Host.tile());
		assertEquals(0, Host.array("recordData", 0));
		assertEquals("room 128 saved again", 0, Host.array("recordData", 1 + 9));
	}
}
