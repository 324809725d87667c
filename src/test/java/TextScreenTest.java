/*
 * Opens the two text screens from the main menu: on row 3's screen 7, menuIndex is the scroll
 * offset, held at 0 or above; on row 4's screen 9, screenState stays 1 while more text lies below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreenTest {
	/** Row 3 opens the long text; down and up scroll it, stopping at the top; fire returns. */
	@Test
	public void textScrollsAndReturnsToTheMenu() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.choose(3);
		assertTrue(Host.await("currentScreen", 7));
		assertEquals(0, Host.get("menuIndex"));
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		assertEquals(2, Host.get("menuIndex"));
		Host.key(Host.UP);
		Host.key(Host.UP);
		Host.key(Host.UP);
		assertEquals("stops at the top", 0, Host.get("menuIndex"));
		Host.key(Host.FIRE);
		assertTrue(Host.await("currentScreen", 5));
		Host.choose(4);
		assertTrue(Host.await("currentScreen", 9));
		// At most 60 downs, stopping once screenState leaves 1; one more down must then leave
		// menuIndex where it is.
		for (int i = 0; i < 60 && Host.get("screenState") == 1; i++) {
			Host.key(Host.DOWN);
		}
		assertEquals("the end of the text is on screen", 0, Host.get("screenState"));
		int end = Host.get("menuIndex");
		Host.key(Host.DOWN);
		assertEquals("stops at the end", end, Host.get("menuIndex"));
		Host.key(Host.RIGHT_SOFT);
		assertTrue(Host.await("currentScreen", 5));
	}
}
