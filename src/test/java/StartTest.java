import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	/** Logo 1, logo 2, the sound prompt and the title each give way to a key, up to the main menu. */
	@Test
	public void keysLeadThroughTheLogosToTheMainMenu() throws Exception {
		Host.start("memory");
		assertEquals(AppScreen.class, Host.display().getCurrent().getClass());
		assertEquals(0, Host.get("popupIndex"));
		Host.key(Host.FIRE);
		assertTrue("logo 2", Host.await("popupIndex", 1));
		Host.key(Host.FIRE);
		assertTrue("sound prompt", Host.await("popupIndex", 2));
		Host.key(Host.FIRE);
		assertTrue("title", Host.await("popupIndex", 3));
		Host.key(Host.FIRE);
		assertTrue("main menu", Host.await("popupIndex", 5));
		// No save yet: the cursor starts on New game, row 1.
		assertEquals(1, Host.get("menuIndex"));
	}
}
