/*
 * Checks that health reaching 0 brings up the game-over panel, and that Continue afterwards loads
 * the checkpoint slot rather than the room-entry save. Before the game starts, the record buffer
 * is edited directly through reflection. Health is then set low, so that a single walker hit ends
 * the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class GameOverTest {
	/**
	 * Job 13: health at 0 shows the game-over panel; a key returns to the main menu, which then
	 * continues from the checkpoint slot (slot 1) rather than the room-entry save.
	 */
	@Test
	public void gameOverPanelThenContinueFromTheCheckpoint() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		// An earlier game's checkpoint in slot 1 (room 129, full health), as a purchase leaves it.
		Field record = AppScreen.class.getDeclaredField("recordData");
		record.setAccessible(true);
		byte[] saved = (byte[]) record.get(null);
		// Slot 1's fields start at byte 118, and the same +9 offset that is read for slot 0 at 1 +
		// 9 below is written here at 118 + 9.
		saved[118] = 100;
		saved[118 + 9] = 1;
		Host.newGame();
		Host.exitTo129();
		assertEquals("slot 0 holds 129", 1, Host.array("recordData", 1 + 9));

		// Nine hits by play would take too long: health goes to 10, one hit from the last.
		Host.set("playerHealth", (byte) 10);
		Host.walk(Host.RIGHT, "spriteX", 2);
		Host.tap(Host.DOWN);
		Host.walk(Host.DOWN, "spriteY", 10); // walker 199's loop
		// Polls for up to 25 seconds until the game-over panel (mode 7) appears.
		for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end && Host.get("screenMode") != 7; ) {
			Thread.sleep(50);
		}
		assertEquals("game over", 7, Host.get("screenMode"));
		assertEquals(0, Host.get("playerHealth"));
		assertEquals("the checkpoint slot is chosen", 1, Host.array("recordData", 0));
		Host.paint();

		Host.key(Host.FIRE);
		assertTrue("main menu", Host.await("currentScreen", 5));
		assertEquals("Continue offered", 0, Host.get("menuIndex"));
		// Row 0 is already selected after a game over, so choose only presses fire.
		Host.choose(0);
		assertTrue(Host.await("currentScreen", 6));
		// No checkpoint was taken in this game, so slot 1 is empty: full health in the start room.
		assertTrue("from the checkpoint, not from 129", Host.await("currentRoom", 128));
		assertEquals(100, Host.get("playerHealth"));
		assertEquals(0, Host.get("captureCount"));
	}
}
