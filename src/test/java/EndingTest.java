/*
 * Checks the end of the game in room 165: the final door's hint when the keys are missing, and the
 * door opening with all keys or with cheat flag 4. It then checks that the last coin shows the
 * final image. The main-menu cheat code is entered first so that warp can reach 165, and keyMask
 * and finalDoorOpen are rewritten by reflection between the two door checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
	/** Warps through the cheat menu's row 5 to room 165, the last of its list. */
	static void to165() throws Exception {
		// Entry 9 of the warp list is room 165, as the assertion below confirms.
		Host.warp(9);
		assertTrue(Host.await("screenMode", 0));
		assertEquals(165, Host.get("currentRoom"));
	}

	/**
	 * The final door (pedestal 9 in room 165) shows its hint without the keys, and opens with all
	 * 13 keys or with cheat flag 4; the last coin in 165 shows the final image, also after room
	 * 64's coins, and a key returns to the main menu.
	 */
	@Test
	public void finalDoorOpensAndTheLastCoinEndsTheGame() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		for (int key : new int[] {Host.LEFT, Host.RIGHT, 51, 57}) {
			Host.key(key); // the main menu's cheat: the cheat menu, for its warp and flag rows
		}
		Host.newGame();
		Host.coinsThenLiftTo64();
		to165();
		Host.key(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", 12);
		assertEquals("need all keys", 8, Host.array("bubbleIds", 0));
		assertEquals(0, Host.get("finalDoorOpen"));

		// The 13 keys lie in 13 rooms; fetching them all would make this test long, so the 13 key
		// bits are set by reflection.
		Host.set("keyMask", (short) 8191);
		// Stepping off tile 12 and back onto it makes the door check the new mask again.
		Host.key(Host.LEFT);
		Host.walk(Host.LEFT, "spriteX", 11);
		Host.key(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", 12);
		assertEquals("the final door", 16, Host.array("actorStates", 0));
		assertTrue(Host.await("finalDoorOpen", 1));
		assertEquals("the wall behind it goes", 255, AppScreen.cellValue(13, 8, 4));

		// Once more, closed, without the keys but with cheat flag 4 (row 4).
		Host.set("keyMask", (short) 0);
		Host.set("finalDoorOpen", false);
		to165();
		// After the reset and the second warp, the door's wall cell reads 101 again, so the cheat
		// path starts from a closed door.
		assertEquals(101, AppScreen.cellValue(13, 8, 4));
		// Star opens the cheat menu; four presses of down reach row 4, fire sets its flag, and
		// star closes the menu again.
		Host.key(Host.STAR);
		for (int row = 0; row < 4; row++) {
			Host.key(Host.DOWN);
		}
		Host.key(Host.FIRE);
		assertEquals(1, Host.array("cheatFlags", 4));
		Host.key(Host.STAR);
		Host.key(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", 12);
		assertEquals(16, Host.array("actorStates", 0));
		assertTrue(Host.await("finalDoorOpen", 1));

		// The four coins at (5, 5), (9, 5), (9, 10), (5, 10): the last shows the final image.
		Host.key(Host.LEFT);
		Host.walk(Host.LEFT, "spriteX", 9);
		Host.key(Host.UP);
		Host.walk(Host.UP, "spriteY", 5);
		Host.key(Host.LEFT);
		Host.walk(Host.LEFT, "spriteX", 5);
		Host.key(Host.DOWN);
		Host.walk(Host.DOWN, "spriteY", 10);
		// After three coins, (9, 5), (5, 5) and (5, 10), the game is still in play; the fourth
		// coin at (9, 10) brings the final image (mode 8).
		assertEquals(0, Host.get("screenMode"));
		Host.key(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", 9);
		assertTrue("the final image", Host.await("screenMode", 8));
		Host.paint();
		Host.key(Host.FIRE);
		assertTrue("the main menu", Host.await("currentScreen", 5));
	}
}
