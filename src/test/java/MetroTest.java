import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MetroTest {
	static int tile(String axis) throws Exception {
		return Host.array(axis, Host.array("enemyPosX", 0)) / 11;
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

	/** Warps through the cheat menu's row 5 to entry i of its room list. */
	static void warp(int i) throws Exception {
		Host.key(Host.STAR);
		assertTrue(Host.await("selectedOption", 12));
		Field f = AppScreen.class.getDeclaredField("menuIndex");
		f.setAccessible(true);
		f.set(null, (byte) 5);
		f = AppScreen.class.getDeclaredField("particleTimer");
		f.setAccessible(true);
		f.set(null, i);
		Host.key(Host.FIRE);
		play();
	}

	/** From the arrival cell (4, 5) steps right onto 232: the cut-scene, then the paired station. */
	static void ride(int from, int to) throws Exception {
		assertEquals(from, Host.get("optionX"));
		Host.key(Host.RIGHT);
		Host.display().keyPressed(Host.RIGHT);
		boolean train = Host.await("selectedOption", 10);
		Host.display().keyReleased(Host.RIGHT);
		assertTrue("the train arrives", train);
		assertTrue("and waits", Host.await("selectedOption", 11));
		assertTrue("then leaves for " + to, Host.await("optionX", to));
		assertTrue(Host.await("selectedOption", 0));
		assertEquals("4,5,4", tile("spriteX") + "," + tile("spriteY") + "," + tile("spriteZ"));
	}

	/** Standing on 232 plays the train cut-scene and moves the player: 56 -> 105 -> 56, 93 -> 212. */
	@Test
	public void metroMovesBetweenPairedStations() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		for (int key : new int[] {Host.LEFT, Host.RIGHT, 51, 57}) {
			Host.key(key); // the main menu's cheat: the cheat menu, for its warp row
		}
		Host.newGame();
		warp(7);
		ride(56, 105);
		ride(105, 56);
		warp(8);
		ride(93, 212);
	}
}
