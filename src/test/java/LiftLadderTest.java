/*
 * Drives one game through the Host helpers to check the lift in room 128 and the ladder socket in
 * room 152. The cheat keys typed on the main menu let the star key open the warp menu later. The
 * first half rides the lift and waits out room 64's message; the second warps to 151, walks into
 * 152, starts the column, then saves and quits while it grows and continues. It then grows the
 * column fully and climbs it. Each step starts from the state the step before left, so their order
 * matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LiftLadderTest {
	/**
	 * Job 8: fire on 128's lift rides to room 64, which its digits name, onto 64's lift; fire on
	 * 152's ladder socket grows the column (again after a save in its growth), and fire at it
	 * climbs onto the platform.
	 */
	@Test
	public void liftRidesAndLadderClimbs() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		// 51 and 57 are the codes of the 3 and 9 keys, named KEY3 and KEY9 in WorldTest.
		for (int key : new int[] {Host.LEFT, Host.RIGHT, 51, 57}) {
			Host.key(key); // the cheat menu, for the warp to 151
		}
		Host.newGame();
		Host.tap(Host.DOWN);
		Host.walk(Host.DOWN, "spriteY", 8);
		Host.play();
		Host.key(Host.FIRE);
		assertTrue("riding", Host.awaitState(11));
		assertTrue("room 64", Host.await("currentRoom", 64));
		// Calls play until actor 0's state is back to 0, which closes room 64's message, and gives
		// up after 10 seconds so the assertion below fails instead of the test hanging.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && Host.array("actorStates", 0) != 0; ) {
			Host.play(); // room 64's message
			Thread.sleep(20);
		}
		assertEquals("arrived", 0, Host.array("actorStates", 0));
		assertEquals("on 64's lift", "2,8,4", Host.tile());
		assertEquals("still in 64", 64, Host.get("currentRoom"));
		int lift = Host.get("liftObject");
		assertTrue(lift != -1);
		// Dividing sprite coordinates by 11 gives the coordinates Host.tile reports, so the lift
		// sits one step below the player's (2, 8, 4).
		assertEquals("2,8,3", Host.array("spriteX", lift) / 11 + "," + Host.array("spriteY", lift) / 11 + ","
				+ Host.array("spriteZ", lift) / 11);
		Host.play();

		// Warp to 151 (row 5, entry 5), then through the exit into 152 and onto the socket (6, 8).
		Host.key(Host.STAR);
		assertTrue(Host.await("screenMode", 12));
		// From row 0, entry 0, five downs and five rights reach row 5, entry 5.
		for (int key : new int[] {Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.RIGHT, Host.RIGHT,
				Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.FIRE}) {
			Host.key(key);
		}
		assertTrue(Host.await("currentRoom", 151));
		Host.play();
		Host.tap(Host.RIGHT);
		// A target of -1 is the form used for walking out through an exit; the await below
		// confirms that the room changed.
		Host.walk(Host.RIGHT, "spriteX", -1);
		assertTrue(Host.await("currentRoom", 152));
		Host.play();
		Host.walk(Host.RIGHT, "spriteX", 6);
		Host.tap(Host.UP);
		Host.play();
		assertEquals(0, Host.facing());
		assertEquals(0, Host.cells(96));
		// Saved and quit while the column grows: after Continue the socket takes it again.
		Host.display().keyPressed(Host.FIRE);
		Thread.sleep(150);
		Host.display().keyReleased(Host.FIRE);
		Host.key(Host.LEFT_SOFT);
		assertTrue(Host.await("screenMode", 1));
		assertTrue("growing", Host.cells(96) < 5);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		assertTrue("save and quit", Host.await("currentScreen", 5));
		Host.choose(0);
		assertTrue(Host.await("currentScreen", 6));
		Host.play();
		Host.tap(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", 6);
		Host.tap(Host.UP);
		Host.play();
		// After Continue no code 96 cells remain, so the growth starts over from the socket.
		assertEquals(0, Host.cells(96));
		Host.key(Host.FIRE);
		Host.play();
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && Host.cells(96) < 5; ) {
			Thread.sleep(50);
		}
		assertEquals("the column", 5, Host.cells(96));
		Host.key(Host.FIRE);
		assertTrue("climbing", Host.awaitState(9));
		assertTrue(Host.awaitState(0));
		assertEquals("on the platform", "6,7,9", Host.tile());
	}
}
