/*
 * Checks the one-time messages and the bubble shown over the player. This class's own walk stops
 * as soon as any message opens instead of closing it, so message() can check which one is showing,
 * that its bit is set in hintsShown and that the given key closes it. The second test runs main in
 * a fresh JVM to check that two messages due at once show in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HintTest {
	/** Holds a key until the player's tile on axis reaches tile, the room changes or a message shows. */
	static void walk(int key, String axis, int to) throws Exception {
		int room = Host.get("currentRoom");
		Host.display().keyPressed(key);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			// Stops as soon as screenMode leaves play, leaving the message open; a negative player
			// object or a room change also ends the walk.
			if (Host.get("currentRoom") != room || Host.array("actorObjects", 0) < 0 || Host.tile(axis) == to || Host.get("screenMode") != 0) {
				break;
			}
		}
		Host.display().keyReleased(key);
		// The pause after release gives the loop time to settle before the next check.
		Thread.sleep(200);
	}

	/** Asserts one-time message slot is showing with its bit set, and closes it with key. */
	static void message(int slot, int key) throws Exception {
		assertTrue("message " + slot, Host.await("screenMode", 6));
		assertEquals(slot, Host.get("activeHint"));
		// Slot n is bit n of hintsShown, so slot 4 tests the value 16.
		assertTrue((Host.get("hintsShown") & 1 << slot) != 0);
		Host.key(key);
		assertTrue("closed", Host.await("screenMode", 0));
		assertEquals(-1, Host.get("activeHint"));
	}

	/**
	 * One-time messages appear when their condition is first met, once, and close with fire or a
	 * soft key; a bubble shows over the player for its ticks.
	 */
	@Test
	public void messagesShowOnceAndBubblesForTheirTicks() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.choose(1);
		assertTrue(Host.await("currentScreen", 6));
		message(0, Host.FIRE); // at once
		walk(Host.RIGHT, "spriteX", 10);
		message(4, Host.RIGHT_SOFT); // the first key
		walk(Host.RIGHT, "spriteX", 10);
		Host.key(Host.LEFT);
		walk(Host.LEFT, "spriteX", 2);
		Host.key(Host.DOWN);
		walk(Host.DOWN, "spriteY", 8);
		message(3, Host.LEFT_SOFT); // on a lift
		// Stepping off the lift and back on meets message 3's condition again; mode 0 afterwards
		// shows that the message does not repeat.
		Host.key(Host.UP);
		walk(Host.UP, "spriteY", 7);
		Host.key(Host.DOWN);
		walk(Host.DOWN, "spriteY", 8);
		Thread.sleep(500);
		assertEquals("only once", 0, Host.get("screenMode"));

		// The pedestal in 65 shows its number's bubble (0, for 1) for 30 ticks.
		Host.key(Host.FIRE);
		assertTrue(Host.await("currentRoom", 64));
		message(5, Host.FIRE);
		// Polls for up to five seconds until the player's state returns to 0.
		for (int i = 0; i < 50 && Host.array("actorStates", 0) != 0; i++) {
			Thread.sleep(100); // the lift's ride ends
		}
		Host.key(Host.RIGHT);
		walk(Host.RIGHT, "spriteX", -1);
		assertTrue("the exchange", Host.await("screenMode", 4));
		Host.key(Host.RIGHT_SOFT);
		Host.key(Host.RIGHT);
		walk(Host.RIGHT, "spriteX", -1);
		assertTrue(Host.await("currentRoom", 65));
		walk(Host.RIGHT, "spriteX", 8);
		// Message 7 appears only if the walk reaches the door's range first; in either case the
		// walk then goes on to tile 8.
		if (Host.get("screenMode") == 6) {
			message(7, Host.FIRE); // near the door
			walk(Host.RIGHT, "spriteX", 8);
		}
		Thread.sleep(300);
		assertEquals(0, Host.array("bubbleIds", 0));
		int ticks = Host.array("bubbleTimers", 0);
		assertTrue(ticks > 0 && ticks <= 30);
		// The bubble's timer, at most 30 here, is expected to reach 0 after thirty paints.
		for (int i = 0; i < 30; i++) {
			Host.paint();
		}
		assertEquals("the bubble is gone", 0, Host.array("bubbleTimers", 0));
	}

	/** Two messages due in one tick show in turn: the first key, beside 165's door. Its own JVM. */
	@Test
	public void twoMessagesDueTogetherShowInTurn() throws Exception {
		String out = Host.fork("HintTest");
		assertTrue(out, out.contains("PASSED\n"));
	}

	public static void main(String[] args) {
		try {
			Host.toMainMenu("memory", Host.FIRE);
			for (int key : new int[] {Host.LEFT, Host.RIGHT, 51, 57}) {
				Host.key(key); // the cheat menu, for its warp
			}
			Host.newGame();
			Host.warp(9);
			assertTrue(Host.await("currentRoom", 165));
			Host.play();
			Host.key(Host.DOWN);
			Host.walk(Host.DOWN, "spriteY", 10);
			Host.key(Host.RIGHT);
			walk(Host.RIGHT, "spriteX", 10); // key 13 at (10, 10), within 2 of the door at (12, 8)
			assertTrue("the key's message", Host.await("activeHint", 4));
			Host.paint();
			// Fire closes the key's message, and the door's message, which fell due in the same
			// tick, then follows rather than being lost.
			Host.key(Host.FIRE);
			assertTrue("then the door's", Host.await("activeHint", 7));
			Host.paint();
			System.out.println("PASSED");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(0);
	}
}
