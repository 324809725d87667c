import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class EndingTest {
	static int tile(String axis) throws Exception {
		return Host.array(axis, Host.array("enemyPosX", 0)) / 11;
	}

	static void set(String field, Object value) throws Exception {
		Field f = AppScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Turns, then holds a key until the player's tile on axis reaches tile or the ending shows. */
	static void walk(int key, String axis, int to) throws Exception {
		Host.key(key);
		Host.display().keyPressed(key);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			if (tile(axis) == to || Host.get("selectedOption") == 8) {
				break;
			}
			if (Host.get("selectedOption") == 6) {
				Host.display().keyReleased(key);
				Host.key(Host.FIRE);
				Host.display().keyPressed(key);
			}
		}
		Host.display().keyReleased(key);
		Thread.sleep(300);
	}

	/** Warps through the cheat menu's row 5 to room 165, the last of its list. */
	static void to165() throws Exception {
		Host.key(Host.STAR);
		assertTrue(Host.await("selectedOption", 12));
		set("menuIndex", (byte) 5);
		set("particleTimer", 9);
		Host.key(Host.FIRE);
		assertTrue(Host.await("selectedOption", 0));
		assertEquals(165, Host.get("optionX"));
	}

	/**
	 * The final door (pedestal 9 in room 165) shows its hint without the keys, and opens with all
	 * 13 keys or with cheat flag 4; the last coin in 165 shows the final image, and a key returns
	 * to the main menu.
	 */
	@Test
	public void finalDoorOpensAndTheLastCoinEndsTheGame() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		for (int key : new int[] {Host.LEFT, Host.RIGHT, 51, 57}) {
			Host.key(key); // the main menu's cheat: the cheat menu, for its warp and flag rows
		}
		Host.newGame();
		to165();
		walk(Host.RIGHT, "spriteX", 12);
		assertEquals("need all keys", 8, Host.array("enemyAnims", 0));
		assertEquals(0, Host.get("fadeDone"));

		// The world holds keys 1 and 2 only (the other 11 key rooms are not in it), so the 13 key
		// bits are set by reflection.
		set("fadeLength", (short) 8191);
		walk(Host.LEFT, "spriteX", 11);
		walk(Host.RIGHT, "spriteX", 12);
		assertEquals("the final door", 16, Host.array("enemyStates", 0));
		assertTrue(Host.await("fadeDone", 1));
		assertEquals("the wall behind it goes", 255, AppScreen.cellValue(13, 8, 4));

		// Once more, closed, without the keys but with cheat flag 4 (row 4).
		set("fadeLength", (short) 0);
		set("fadeDone", false);
		to165();
		assertEquals(101, AppScreen.cellValue(13, 8, 4));
		Host.key(Host.STAR);
		for (int row = 0; row < 4; row++) {
			Host.key(Host.DOWN);
		}
		Host.key(Host.FIRE);
		assertEquals(1, Host.array("optionFlags", 4));
		Host.key(Host.STAR);
		walk(Host.RIGHT, "spriteX", 12);
		assertEquals(16, Host.array("enemyStates", 0));
		assertTrue(Host.await("fadeDone", 1));

		// The four coins at (5, 5), (9, 5), (9, 10), (5, 10): the last shows the final image.
		walk(Host.LEFT, "spriteX", 9);
		walk(Host.UP, "spriteY", 5);
		walk(Host.LEFT, "spriteX", 5);
		walk(Host.DOWN, "spriteY", 10);
		assertEquals(0, Host.get("selectedOption"));
		walk(Host.RIGHT, "spriteX", 9);
		assertTrue("the final image", Host.await("selectedOption", 8));
		Host.paint();
		Host.key(Host.FIRE);
		assertTrue("the main menu", Host.await("popupIndex", 5));
	}
}
