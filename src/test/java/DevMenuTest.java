/*
 * Checks the developer menu: the code that opens it on the main menu, # during play, fire to open
 * pages and the right soft key to go back. Each page is painted before and after a game loads. It
 * ends by checking that the keys drive the game again once the menu is closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DevMenuTest {
	/** 3, 3, up, down, left, then # opens the developer menu; its pages open, show and go back. */
	@Test
	public void codeOpensTheMenuAndItsPages() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		for (int code : new int[] {51, 51, Host.UP, Host.DOWN, Host.LEFT, Host.POUND}) {
			Host.key(code);
		}
		assertTrue("menu open", Host.await("devMenuOpen", 1));
		// Before a game the sprite pack is not loaded: its details still paint.
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		Host.key(Host.FIRE);
		assertEquals(5, Host.get("devMenuPage"));
		// Host.paint runs the game's own paint on the emulator's event thread, and an exception
		// thrown there fails the test through the FutureTask.
		Host.paint();
		// Three presses of the right soft key back out of the details page, then the packs page,
		// then the menu itself.
		Host.key(Host.RIGHT_SOFT);
		Host.key(Host.RIGHT_SOFT);
		Host.key(Host.RIGHT_SOFT);
		assertTrue("menu closed", Host.await("devMenuOpen", 0));
		Host.newGame();
		Host.key(Host.POUND);
		assertTrue("menu open", Host.await("devMenuOpen", 1));
		// Page 1: the overlay's memory and FPS lines.
		Host.key(Host.FIRE);
		assertEquals(1, Host.get("devMenuPage"));
		Host.key(Host.FIRE);
		Host.key(Host.UP);
		// Fire toggles the row under the cursor: it first sets row 0, and then, since up from the
		// first row lands on row 3, it sets row 3.
		Host.key(Host.FIRE);
		assertEquals(1, Host.array("overlayShown", 0));
		assertEquals(1, Host.array("overlayShown", 3));
		Host.paint();
		Host.key(Host.RIGHT_SOFT);
		assertEquals(0, Host.get("devMenuPage"));
		// Page 3, the packs; the font pack's details.
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertEquals(3, Host.get("devMenuPage"));
		Host.paint();
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertEquals(5, Host.get("devMenuPage"));
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.paint();
		Host.key(Host.RIGHT_SOFT);
		assertEquals(3, Host.get("devMenuPage"));
		Host.key(Host.RIGHT_SOFT);
		// Page 4, the sounds; the details of s2.
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertEquals(4, Host.get("devMenuPage"));
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertEquals(6, Host.get("devMenuPage"));
		Host.paint();
		Host.key(Host.RIGHT_SOFT);
		Host.key(Host.RIGHT_SOFT);
		Host.key(Host.RIGHT_SOFT);
		assertTrue("menu closed", Host.await("devMenuOpen", 0));
		Host.paint();
		// The keys are the game's again: held, right turns the player and then walks.
		int x = Host.player("spriteX");
		// The key is held for a second: the first ticks turn the player and later ticks move it,
		// so a gain of more than 4 units shows that the key reached the game.
		Host.display().keyPressed(Host.RIGHT);
		Thread.sleep(1000);
		Host.display().keyReleased(Host.RIGHT);
		assertTrue(Host.player("spriteX") > x + 4);
		// The sound chosen there does not become the font's frame: the pause menu's text paints.
		Host.key(Host.LEFT_SOFT);
		assertTrue(Host.await("screenMode", 1));
		Host.paint();
	}
}
