/*
 * Checks New game twice: once from an empty memory store, where it loads at once and saves slot 0
 * on entering room 128, and once after save and quit, where a confirmation screen (8) stands
 * between the menu and loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	/**
	 * New game loads stage by stage into play in room 128; once a save exists, New game asks
	 * first: refusing returns to the menu, confirming starts the game.
	 */
	@Test
	public void newGameLoadsRoom128AndAsksBeforeOverwriting() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.display().keyPressed(Host.FIRE);
		assertTrue(Host.await("currentScreen", 4));
		Host.display().keyReleased(Host.FIRE);
		int last = 0, stages = 0;
		// Polls screenState every 10 ms while screen 4 shows; each rise counts as one stage, so 0,
		// 3, 7 counts 2, and any fall fails at once.
		while (Host.get("currentScreen") == 4) {
			int progress = Host.get("screenState");
			assertTrue("the bar never goes back", progress >= last);
			stages += progress > last ? 1 : 0;
			last = progress;
			Thread.sleep(10);
		}
		assertTrue("the bar advanced stage by stage", stages >= 2);
		assertEquals(6, Host.get("currentScreen"));
		assertEquals(128, Host.get("currentRoom"));
		Thread.sleep(1000);
		assertEquals(2, Host.tile("spriteX"));
		assertEquals(4, Host.tile("spriteY"));
		assertEquals("entering the room saved slot 0", 0, Host.array("recordData", 0));

		// Close the first message, pause, save and quit.
		Host.key(Host.FIRE);
		assertTrue(Host.await("screenMode", 0));
		Host.key(Host.LEFT_SOFT);
		assertTrue(Host.await("screenMode", 1));
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertTrue(Host.await("currentScreen", 5));

		// Row 1 is New game; now that a save exists it leads to screen 8 instead of loading.
		Host.choose(1);
		assertTrue("overwrite?", Host.await("currentScreen", 8));
		// The right soft key refuses, back to the menu; below, left and then fire confirm and
		// start loading.
		Host.key(Host.RIGHT_SOFT);
		assertTrue("refused", Host.await("currentScreen", 5));
		Host.choose(1);
		assertTrue(Host.await("currentScreen", 8));
		Host.key(Host.LEFT);
		Host.display().keyPressed(Host.FIRE);
		assertTrue("confirmed", Host.await("currentScreen", 4));
		Host.display().keyReleased(Host.FIRE);
		assertTrue(Host.await("currentScreen", 6));
	}
}
