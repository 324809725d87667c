/*
 * Walks the pause menu in one game: pausing with either soft key or by showing the game again,
 * resuming, turning sound off from row 1, and saving and quitting from row 2 into the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
	/** Soft keys and showing the screen again pause; resume, the sound row, save and quit. */
	@Test
	public void pauseMenuResumesTogglesSoundAndSavesOnQuit() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.newGame();
		Host.key(Host.LEFT_SOFT);
		assertTrue(Host.await("screenMode", 1));
		Host.key(Host.FIRE);
		assertTrue("resumed", Host.await("screenMode", 0));

		Displayable game = Host.display().getCurrent();
		// Making another Displayable current leaves screenMode at 0 for half a second; only
		// setting the game back pauses it.
		Host.display().setCurrent(new Form("call"));
		Thread.sleep(500);
		assertEquals("hiding does not pause", 0, Host.get("screenMode"));
		Host.display().setCurrent(game);
		assertTrue("shown again: paused", Host.await("screenMode", 1));

		// One down reaches the sound row, and fire turns it off; two downs below reach save and
		// quit.
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertTrue(Host.await("sndEnabled", 0));
		Host.key(Host.RIGHT_SOFT);
		assertTrue("right soft resumes", Host.await("screenMode", 0));

		Host.key(Host.RIGHT_SOFT);
		assertTrue(Host.await("screenMode", 1));
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertTrue("save and quit", Host.await("currentScreen", 5));
		assertEquals("slot 0 saved", 0, Host.array("recordData", 0));
		// menuIndex 0 is Continue, which the menu starts on now that slot 0 holds a save.
		assertEquals("Continue offered", 0, Host.get("menuIndex"));
	}
}
