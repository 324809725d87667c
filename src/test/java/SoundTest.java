/*
 * Starts with the sound prompt answered by the right soft key, so sndEnabled is 0 and currentSound
 * -1; row 2 of the main menu then turns sound on with the title music (sound 0), and fire turns it
 * off again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
	/** Off at the prompt keeps the title silent; the menu's sound row turns it on with the music. */
	@Test
	public void promptChoiceHoldsAndTheMenuRowToggles() throws Exception {
		Host.toMainMenu("memory", Host.RIGHT_SOFT);
		assertEquals(0, Host.get("sndEnabled"));
		assertEquals(-1, Host.get("currentSound"));
		Host.choose(2);
		assertTrue(Host.await("sndEnabled", 1));
		assertEquals("the title music plays", 0, Host.get("currentSound"));
		Host.key(Host.FIRE);
		assertTrue(Host.await("sndEnabled", 0));
		assertEquals(-1, Host.get("currentSound"));
	}
}
