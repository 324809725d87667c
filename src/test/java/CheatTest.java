/*
 * Checks the cheat code typed on the main menu, the cheat menu that star opens during play, and
 * the pause-menu code that turns that menu off again. Every step sends keys through Host and then
 * waits on AppScreen fields read by reflection, so the keys must arrive in exactly the order the
 * game expects them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
	/**
	 * Sends each code in turn through Host.key, which holds it and then pauses long enough for the
	 * game loop to see it.
	 */
	private static void keys(int... codes) throws Exception {
		for (int code : codes) {
			Host.key(code);
		}
	}

	/**
	 * The main-menu sequence enables the cheat menu (and invulnerability); * opens and closes it;
	 * its rows toggle their flags and the warp row enters a listed room; the pause-menu sequence
	 * turns the menu off again, a wrong key restarting its count.
	 */
	@Test
	public void sequencesEnableTheMenuWhoseRowsToggleAndWarp() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		keys(Host.LEFT, Host.RIGHT, 51, 57);
		assertEquals(1, Host.array("cheatFlags", 5));
		assertEquals(1, Host.array("cheatFlags", 0));
		Host.newGame();
		Host.key(Host.STAR);
		assertTrue(Host.await("screenMode", 12));
		Host.key(Host.STAR);
		assertTrue("* closes it", Host.await("screenMode", 0));
		Host.key(Host.STAR);
		assertTrue(Host.await("screenMode", 12));
		// Fire flips the flag of the row under the cursor, from 0 to 1 or from 1 to 0, and down
		// moves on to the next row, so rows 0 to 4 are each checked against their own earlier
		// value.
		for (int row = 0; row < 5; row++) {
			int flag = Host.array("cheatFlags", row);
			Host.key(Host.FIRE);
			assertEquals(1 - flag, Host.array("cheatFlags", row));
			Host.key(Host.DOWN);
		}
		// The cursor now rests on the warp row, where left and right step the warp index; after
		// this sequence the index is expected to be 1.
		keys(Host.RIGHT, Host.RIGHT, Host.LEFT);
		assertEquals(1, Host.get("warpIndex"));
		Host.key(Host.FIRE);
		assertTrue("warped to room 64", Host.await("currentRoom", 64));
		// Room 64 shows its one-time message first.
		assertTrue(Host.await("screenMode", 6));
		Host.key(Host.FIRE);
		assertTrue(Host.await("screenMode", 0));

		Host.key(Host.LEFT_SOFT);
		assertTrue(Host.await("screenMode", 1));
		// A wrong key partway through breaks off the sequence and restarts its count, and flag 5
		// clears only because the restarted run reaches its end.
		keys(Host.LEFT, 55, 57, Host.LEFT, 55, 51, Host.RIGHT, 51);
		assertEquals(0, Host.array("cheatFlags", 5));
		Host.key(Host.RIGHT_SOFT);
		assertTrue(Host.await("screenMode", 0));
		Host.key(Host.STAR);
		// With the menu off, star should no longer open it; the sleep gives the loop time to react
		// before screenMode is read.
		Thread.sleep(300);
		assertEquals("the menu is off", 0, Host.get("screenMode"));
	}
}
