import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class GameOverTest {
	/** Presses a key and releases it as soon as the player's facing or position has changed. */
	static void tap(int key) throws Exception {
		int was = facing() * 100000 + player("spriteX") * 300 + player("spriteY");
		Host.display().keyPressed(key);
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(1)) {
			if (facing() * 100000 + player("spriteX") * 300 + player("spriteY") != was) {
				break;
			}
		}
		Host.display().keyReleased(key);
		Thread.sleep(300);
	}

	/** Holds a key until the player's tile on axis reaches tile or the room changes; fire closes messages. */
	static void walk(int key, String axis, int tile) throws Exception {
		int room = Host.get("optionX");
		Host.display().keyPressed(key);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			if (Host.get("optionX") != room || player(axis) / 11 == tile) {
				break;
			}
			if (Host.get("selectedOption") == 6) {
				Host.display().keyReleased(key);
				Host.key(Host.FIRE);
				Host.display().keyPressed(key);
			}
		}
		Host.display().keyReleased(key);
		Thread.sleep(200);
	}

	static int player(String axis) throws Exception {
		return Host.array(axis, Host.array("enemyPosX", 0));
	}

	static int facing() throws Exception {
		return Host.array("fontHeights", Host.array("enemyPosZ", 0));
	}

	/**
	 * Job 13: health at 0 shows the game-over panel; a key returns to the main menu, which then
	 * continues from the checkpoint slot (slot 1) rather than the room-entry save.
	 */
	@Test
	public void gameOverPanelThenContinueFromTheCheckpoint() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		Host.newGame();
		walk(Host.RIGHT, "spriteX", 15);
		tap(Host.DOWN);
		walk(Host.DOWN, "spriteY", 8);
		tap(Host.RIGHT);
		walk(Host.RIGHT, "spriteX", -1);
		assertTrue(Host.await("optionX", 129));
		assertEquals("slot 0 holds 129", 1, Host.array("CmpPFD", 1 + 9));

		// Nine hits by play would take too long: health goes to 10, one hit from the last.
		Field health = Class.forName("AppScreen").getDeclaredField("fadeStep");
		health.setAccessible(true);
		health.set(null, (byte) 10);
		walk(Host.RIGHT, "spriteX", 2);
		tap(Host.DOWN);
		walk(Host.DOWN, "spriteY", 10); // walker 199's loop
		for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end && Host.get("selectedOption") != 7; ) {
			Thread.sleep(50);
		}
		assertEquals("game over", 7, Host.get("selectedOption"));
		assertEquals(0, Host.get("fadeStep"));
		assertEquals("the checkpoint slot is chosen", 1, Host.array("CmpPFD", 0));
		Host.paint();

		Host.key(Host.FIRE);
		assertTrue("main menu", Host.await("popupIndex", 5));
		assertEquals("Continue offered", 0, Host.get("menuIndex"));
		Host.choose(0);
		assertTrue(Host.await("popupIndex", 6));
		// No checkpoint was taken in this run, so slot 1 is empty: full health in the start room.
		assertTrue("from the checkpoint, not from 129", Host.await("optionX", 128));
		assertEquals(100, Host.get("fadeStep"));
		assertEquals(0, Host.get("fadeDir"));
	}
}
