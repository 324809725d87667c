import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorTest {
	/** From room 64's lift: over the exchange (closed with the right soft key) and out to 65's pedestal. */
	static void toPedestal() throws Exception {
		Host.key(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", -1);
		if (Host.get("selectedOption") == 4) {
			Host.key(Host.RIGHT_SOFT);
			Host.play();
			Host.key(Host.RIGHT);
			Host.walk(Host.RIGHT, "spriteX", -1);
		}
		assertTrue(Host.await("optionX", 65));
		Host.play();
		Host.walk(Host.RIGHT, "spriteX", 8);
		Host.play();
		Host.key(Host.FIRE);
		assertTrue("the item grid", Host.await("selectedOption", 5));
	}

	/**
	 * Fire on the pedestal opens the item grid: a wrong item is lost and sends the player to room
	 * 50, whose timed panel restarts from the checkpoint through the loading screen; the matching
	 * item then opens the door, is used up and saves the checkpoint.
	 */
	@Test
	public void matchingItemOpensTheDoorAndAWrongOneSendsTo50() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.newGame();
		Host.coinsThenLiftTo64();
		// Buy items 0 (pedestal 1's) and 1 at the exchange; the right soft key closes it.
		Host.key(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", 6);
		assertTrue(Host.await("selectedOption", 4));
		Host.key(Host.FIRE);
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		assertEquals(1, Host.array("fadeTable", 1));
		Host.key(Host.RIGHT_SOFT);
		Host.play();
		toPedestal();

		// Item 1 is wrong: lost, and room 50.
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		assertTrue(Host.await("optionX", 50));
		assertEquals(-1, Host.array("fadeTable", 1));
		for (int i = 0; i < 100 && Host.get("selectedOption") != 9; i++) {
			if (Host.get("selectedOption") == 6) {
				Host.key(Host.FIRE);
			}
			Thread.sleep(100);
		}
		assertEquals("the timed panel", 9, Host.get("selectedOption"));
		Host.display().keyPressed(Host.FIRE);
		assertTrue("loading", Host.await("popupIndex", 4));
		Host.display().keyReleased(Host.FIRE);
		assertTrue(Host.await("popupIndex", 6));
		assertEquals("the checkpoint's room", 64, Host.get("optionX"));
		assertEquals("the checkpoint's items", 1, Host.array("fadeTable", 1));

		// Item 0 matches: the door opens (its walls go) and the item is used up.
		Host.play();
		toPedestal();
		Host.key(Host.FIRE);
		assertTrue(Host.await("selectedOption", 0));
		assertEquals(65, Host.get("optionX"));
		assertEquals(1, Host.get("fadeIndex") & 1);
		assertEquals(-1, Host.array("fadeTable", 0));
		assertEquals("checkpoint", 1, Host.array("CmpPFD", 0));
		for (int y = 7; y <= 9; y++) {
			assertEquals("wall at (9, " + y + ")", 255, AppScreen.cellValue(9, y, 4));
		}
	}
}
