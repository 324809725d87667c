/*
 * Chooses the main menu's exit row, then waits for the game-loop flag, the record buffer and the
 * current sound to show that the MIDlet has shut down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	/** Row 5 ends the game loop, releases the records and sound and ends the MIDlet. */
	@Test
	public void exitRowEndsTheMidlet() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.choose(5);
		assertTrue(Host.await("isRun", 0));
		assertTrue("records released", Host.awaitNull("recordData"));
		assertEquals(-1, Host.get("currentSound"));
	}
}
