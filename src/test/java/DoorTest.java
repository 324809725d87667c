/*
 * Exercises the pedestal doors, using items bought at room 64's exchange and chosen from the item
 * grid at a pedestal. A wrong item is lost and sends the player to room 50; the first test follows
 * the timed panel there back to the checkpoint. The second test runs main in a JVM of its own,
 * because the game's state is static. Each helper expects the player to stand where the previous
 * step left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorTest {
	/** From room 64's lift: over the exchange (closed with the right soft key) and out to 65's pedestal. */
	static void toPedestal() throws Exception {
		Host.key(Host.RIGHT);
		// -1 is never a tile, so this walk lasts until the room changes, a grid opens or ten
		// seconds pass.
		Host.walk(Host.RIGHT, "spriteX", -1);
		// The walk may stop on the exchange's trigger (mode 4); the grid is closed and the walk is
		// resumed to reach the room's edge.
		if (Host.get("screenMode") == 4) {
			Host.key(Host.RIGHT_SOFT);
			Host.play();
			Host.key(Host.RIGHT);
			Host.walk(Host.RIGHT, "spriteX", -1);
		}
		assertTrue(Host.await("currentRoom", 65));
		Host.play();
		// Room 65's pedestal is at x tile 8, and fire there opens the item grid (mode 5).
		Host.walk(Host.RIGHT, "spriteX", 8);
		Host.play();
		Host.key(Host.FIRE);
		assertTrue("the item grid", Host.await("screenMode", 5));
	}

	/** A new game: coins, the lift to 64, keys pressed in its exchange's grid, then out to 65's pedestal. */
	static void buyThenToPedestal(int... keys) throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.newGame();
		Host.coinsThenLiftTo64();
		Host.key(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", 6);
		assertTrue(Host.await("screenMode", 4));
		// These keys go straight to the exchange grid: fire buys the item under the cursor and the
		// direction keys move the cursor, so the sequence decides which items are bought.
		for (int key : keys) {
			Host.key(key);
		}
		Host.key(Host.RIGHT_SOFT); // closes the exchange
		Host.play();
		toPedestal();
	}

	/**
	 * Fire on the pedestal opens the item grid: a wrong item is lost and sends the player to room
	 * 50, whose timed panel restarts from the checkpoint through the loading screen; the matching
	 * item then opens the door, is used up and saves the checkpoint.
	 */
	@Test
	public void matchingItemOpensTheDoorAndAWrongOneSendsTo50() throws Exception {
		// Buy items 0 (pedestal 1's) and 1 at the exchange.
		buyThenToPedestal(Host.FIRE, Host.RIGHT, Host.FIRE);
		assertEquals(1, Host.array("inventoryItems", 1));

		// Item 1 is wrong: lost, and room 50.
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		assertTrue(Host.await("currentRoom", 50));
		assertEquals(-1, Host.array("inventoryItems", 1));
		// Polls for up to ten seconds, closing room 50's messages with fire, until the timed panel
		// (mode 9) appears.
		for (int i = 0; i < 100 && Host.get("screenMode") != 9; i++) {
			if (Host.get("screenMode") == 6) {
				Host.key(Host.FIRE);
			}
			Thread.sleep(100);
		}
		assertEquals("the timed panel", 9, Host.get("screenMode"));
		// Fire stays held while the loading screen (4) is awaited and is released only after that,
		// before the wait for play (6).
		Host.display().keyPressed(Host.FIRE);
		assertTrue("loading", Host.await("currentScreen", 4));
		Host.display().keyReleased(Host.FIRE);
		assertTrue(Host.await("currentScreen", 6));
		assertEquals("the checkpoint's room", 64, Host.get("currentRoom"));
		assertEquals("the checkpoint's items", 1, Host.array("inventoryItems", 1));

		// Item 0 matches: the door opens (its walls go) and the item is used up.
		Host.play();
		toPedestal();
		Host.key(Host.FIRE);
		assertTrue(Host.await("screenMode", 0));
		assertEquals(65, Host.get("currentRoom"));
		// Pedestal 1's door is bit 0 of openedDoors, just as pedestal 7's door is bit 6 (value 64)
		// in the other test.
		assertEquals(1, Host.get("openedDoors") & 1);
		assertEquals(-1, Host.array("inventoryItems", 0));
		assertEquals("checkpoint", 1, Host.array("recordData", 0));
		for (int y = 7; y <= 9; y++) {
			// Each of the cells (9, 7) to (9, 9) on layer 4 must read 255 once the door has
			// opened.
			assertEquals("wall at (9, " + y + ")", 255, AppScreen.cellValue(9, y, 4));
		}
	}

	/**
	 * Item 6 stops room 50's countdown, so its holder gets no panel there; item 6 at room 50's
	 * pedestal 7 opens the door to room 66, whose lift leads on to 128. It runs in a JVM of its own.
	 */
	@Test
	public void item6OpensTheWayOutOf50() throws Exception {
		String out = Host.fork("DoorTest");
		assertTrue(out, out.contains("PASSED\n"));
	}

	/**
	 * main runs only in the forked JVM: it prints PASSED on success or the stack trace on failure,
	 * and System.exit then ends the JVM even though the emulator's threads are still running.
	 */
	public static void main(String[] args) {
		try {
			wayOutOf50();
			System.out.println("PASSED");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(0);
	}

	static void wayOutOf50() throws Exception {
		// Buy items 2 and 6.
		buyThenToPedestal(Host.RIGHT, Host.RIGHT, Host.FIRE, Host.DOWN, Host.FIRE);
		assertEquals(6, Host.array("inventoryItems", 1));

		// Item 2 is wrong: room 50, where no panel comes.
		Host.key(Host.FIRE);
		assertTrue(Host.await("currentRoom", 50));
		Host.play();
		// Eight seconds in room 50 would bring the timed panel to a player without item 6, but
		// this player holds it, so the mode stays 0.
		Thread.sleep(8000);
		Host.play();
		assertEquals("no panel", 0, Host.get("screenMode"));

		// Pedestal 7 at (8, 13) takes item 6: the wall goes, and the exit leads to 66, then its lift to 128.
		Host.key(Host.LEFT);
		Host.walk(Host.LEFT, "spriteX", 8);
		Host.key(Host.DOWN);
		Host.walk(Host.DOWN, "spriteY", 13);
		Host.play();
		Host.key(Host.FIRE);
		assertTrue("the item grid", Host.await("screenMode", 5));
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		assertTrue(Host.await("screenMode", 0));
		assertEquals(64, Host.get("openedDoors") & 64);
		Host.walk(Host.DOWN, "spriteY", -1);
		assertTrue("room 66", Host.await("currentRoom", 66));
		Host.play();
		Host.fireOnLift();
		assertTrue("room 128", Host.await("currentRoom", 128));
	}
}
