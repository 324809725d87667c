import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExchangeTest {
	/** The player's tile on an axis (spriteX, spriteY). */
	static int tile(String axis) throws Exception {
		return Host.array(axis, Host.array("enemyPosX", 0)) / 11;
	}

	/** Holds a key until the player's tile on axis reaches tile, the room changes or a grid opens. */
	static void walk(int key, String axis, int to) throws Exception {
		int room = Host.get("optionX");
		Host.display().keyPressed(key);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			if (Host.get("optionX") != room || tile(axis) == to || Host.get("selectedOption") == 4) {
				break;
			}
			if (Host.get("selectedOption") == 6) { // a message: fire closes it
				Host.display().keyReleased(key);
				Host.key(Host.FIRE);
				Host.display().keyPressed(key);
			}
		}
		Host.display().keyReleased(key);
		Thread.sleep(200);
	}

	/** Waits for play with the player idle, closing the messages that open on the way. */
	static void play() throws Exception {
		for (int i = 0; i < 50 && (Host.get("selectedOption") != 0 || Host.array("enemyStates", 0) != 0); i++) {
			if (Host.get("selectedOption") == 6) {
				Host.key(Host.FIRE);
			}
			Thread.sleep(100);
		}
	}

	static int items() throws Exception {
		int n = 0;
		for (int s = 1; s < 50; s++) {
			int type = Host.array("enemyTypes", s);
			n += Host.array("enemyStates", s) != 2 && type >= 15 && type <= 22 ? 1 : 0;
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
		walk(Host.RIGHT, "spriteX", 8);
		assertEquals(3, Host.get("fadeDir"));
		Host.key(Host.LEFT);
		walk(Host.LEFT, "spriteX", 2);
		Host.key(Host.DOWN);
		walk(Host.DOWN, "spriteY", 8);
		play();
		Host.key(Host.FIRE);
		assertTrue(Host.await("optionX", 64));
		play();
		assertEquals(8, items());

		Host.key(Host.RIGHT);
		walk(Host.RIGHT, "spriteX", 6);
		assertTrue("the grid", Host.await("selectedOption", 4));
		assertEquals(6, tile("spriteX"));
		Host.key(Host.FIRE);
		assertEquals("first free place", 0, Host.array("fadeTable", 0));
		assertEquals("a capture spent", 2, Host.get("fadeDir"));
		assertEquals("checkpoint", 1, Host.array("CmpPFD", 0));
		assertEquals("off the display", 7, items());

		Host.key(Host.DOWN);
		assertEquals("second row", 4, Host.get("menuIndex"));
		Host.key(Host.FIRE);
		assertEquals(4, Host.array("fadeTable", 1));
		assertEquals(1, Host.get("fadeDir"));

		Host.key(Host.UP);
		Host.key(Host.FIRE);
		assertEquals("owned: refused", 1, Host.get("fadeDir"));
		assertEquals(-1, Host.array("fadeTable", 2));
		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		assertEquals(1, Host.array("fadeTable", 2));
		assertEquals(0, Host.get("fadeDir"));

		Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		assertTrue("closed", Host.await("selectedOption", 0));
		assertEquals("no captures: hint 9", 9, Host.array("enemyAnims", 0));
		assertEquals(-1, Host.array("fadeTable", 3));
		assertEquals("stepped off", 7, tile("spriteX"));
	}
}
