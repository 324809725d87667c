/*
 * Checks room 64's exchange grid: buying items for captures, refusing items already owned, and the
 * hint and forced step once no capture is left. items() counts live actors of types 15 to 22, the
 * eight items on display, so each sale should take one item off the display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExchangeTest {
	static int items() throws Exception {
		int n = 0;
		for (int s = 1; s < 50; s++) {
			int type = Host.array("actorTypes", s);
			n += Host.array("actorStates", s) != 2 && type >= 15 && type <= 22 ? 1 : 0;
		}
		return n;
	}

	/**
	 * Standing on 123 opens the grid of 8 items; fire buys a free item into the first free
	 * inventory place, spends a capture and saves the checkpoint; an owned item is refused; with no
	 * captures the hint shows and the grid closes, stepping the player off the trigger.
	 */
	@Test
	public void gridSellsItemsForCaptures() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.newGame();
		// 128: the three coins, then the lift at (2, 8) up to 64.
		Host.coinsThenLiftTo64();
		assertEquals(3, Host.get("captureCount"));
		assertEquals(8, items());

		Host.key(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", 6);
		assertTrue("the grid", Host.await("screenMode", 4));
		assertEquals(6, Host.tile("spriteX"));
		// The cursor starts on item 0, so the first purchase puts item 0 into inventory place 0.
		Host.key(Host.FIRE);
		assertEquals("first free place", 0, Host.array("inventoryItems", 0));
		assertEquals("a capture spent", 2, Host.get("captureCount"));
		assertEquals("checkpoint", 1, Host.array("recordData", 0));
		assertEquals("off the display", 7, items());

		Host.key(Host.DOWN);
		// Down moves the index by four, from 0 to 4, so each grid row holds four items.
		assertEquals("second row", 4, Host.get("menuIndex"));
		Host.key(Host.FIRE);
		assertEquals(4, Host.array("inventoryItems", 1));
		assertEquals(1, Host.get("captureCount"));

		// Up goes back to item 0, which is owned, so no capture is spent; right then moves to item
		// 1, which goes into place 2.
		Host.key(Host.UP);
		Host.key(Host.FIRE);
		assertEquals("owned: refused", 1, Host.get("captureCount"));
		assertEquals(-1, Host.array("inventoryItems", 2));
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		assertEquals(1, Host.array("inventoryItems", 2));
		assertEquals(0, Host.get("captureCount"));

		// With no captures left, fire closes the grid, shows hint 9 and moves the player from tile
		// 6 to tile 7, off the trigger.
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		assertTrue("closed", Host.await("screenMode", 0));
		assertEquals("no captures: hint 9", 9, Host.array("bubbleIds", 0));
		assertEquals(-1, Host.array("inventoryItems", 3));
		assertEquals("stepped off", 7, Host.tile("spriteX"));
	}
}
