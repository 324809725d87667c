/*
 * Checks the metro: the cheat keys enable the warp row, warps 7 and 8 place the player at stations
 * 56 and 93, and ride follows the screen modes from stepping onto code 232 until the paired room
 * is in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MetroTest {
	/** From the arrival cell (4, 5) steps right onto 232: the cut-scene, then the paired station. */
	static void ride(int from, int to) throws Exception {
		assertEquals(from, Host.get("currentRoom"));
		Host.key(Host.RIGHT);
		// The single press only turns the player, as in WalkTest; holding right then walks onto
		// the cell until screenMode 10 shows.
		Host.display().keyPressed(Host.RIGHT);
		boolean train = Host.await("screenMode", 10);
		Host.display().keyReleased(Host.RIGHT);
		assertTrue("the train arrives", train);
		assertTrue("and waits", Host.await("screenMode", 11));
		assertTrue("then leaves for " + to, Host.await("currentRoom", to));
		assertTrue(Host.await("screenMode", 0));
		assertEquals("4,5,4", Host.tile());
	}

	/** Standing on 232 plays the train cut-scene and moves the player: 56 -> 105 -> 56, 93 -> 212. */
	@Test
	public void metroMovesBetweenPairedStations() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		for (int key : new int[] {Host.LEFT, Host.RIGHT, 51, 57}) {
			Host.key(key); // the main menu's cheat: the cheat menu, for its warp row
		}
		Host.newGame();
		Host.warp(7);
		Host.play();
		ride(56, 105);
		ride(105, 56);
		Host.warp(8);
		Host.play();
		ride(93, 212);
	}
}
