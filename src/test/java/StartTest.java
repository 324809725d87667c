/*
 * Follows the start-up screens from a fresh memory store: the canvas must be AppScreen, and
 * currentScreen runs 0 to 5. Moving the sound prompt's cursor right to index 1 and pressing fire
 * leaves sndEnabled at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	/**
	 * Logo 1 gives way after its ticks, logo 2 at a key; the sound prompt's cursor and fire choose
	 * off; the title gives way to any key, and the main menu starts on New game with no save.
	 */
	@Test
	public void logosPromptAndTitleLeadToTheMainMenu() throws Exception {
		Host.start("memory");
		assertEquals(AppScreen.class, Host.display().getCurrent().getClass());
		assertEquals(0, Host.get("currentScreen"));
		assertTrue("logo 2 after the ticks of logo 1", Host.await("currentScreen", 1));
		Host.key(Host.FIRE);
		assertTrue("sound prompt", Host.await("currentScreen", 2));
		Host.key(Host.RIGHT);
		assertEquals(1, Host.get("menuIndex"));
		Host.key(Host.FIRE);
		assertTrue("title", Host.await("currentScreen", 3));
		assertEquals("sound off", 0, Host.get("sndEnabled"));
		Host.key(Host.LEFT_SOFT);
		assertTrue("main menu", Host.await("currentScreen", 5));
		// No save yet: Continue is skipped and the cursor starts on New game, row 1.
		assertEquals(1, Host.get("menuIndex"));
		// Up from row 1 stays on row 1, because Continue's row 0 is skipped while there is no
		// save.
		Host.key(Host.UP);
		assertEquals(1, Host.get("menuIndex"));
	}
}
