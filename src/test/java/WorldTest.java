/*
 * Visits every listed room and checks its contents with the small spec language that check parses.
 * actors counts live actors of a type, and check reads each space-separated item as a player tile,
 * a marker object, a lift code or a count. The test walks from 128 into 129, freezes the enemies
 * from the cheat menu, then loops over warps 0 to 9, where parallel arrays give each warp's room,
 * its spec and an optional crossing into the next room. It ends with the metro and lift rides.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
	static final int KEY3 = 51, KEY9 = 57;

	/** Live actors of a type. */
	static int actors(int type) throws Exception {
		int n = 0;
		// Slot 0 is skipped, the slot whose state the jump and lift tests read as the player's;
		// slots in state 2 do not count as live.
		for (int s = 1; s < 50; s++) {
			n += Host.array("actorStates", s) != 2 && Host.array("actorTypes", s) == type ? 1 : 0;
		}
		return n;
	}

	/**
	 * Checks the room is loaded and holds what spec says: "aT=n" n actors of type T, "cC=n" n
	 * cells of code C, "lift=C" a lift of code C, "key", "door", "at=x,y,z" the player's tile.
	 */
	static void check(int room, String spec) throws Exception {
		assertTrue("room " + room, Host.await("currentRoom", room));
		Host.play();
		assertEquals("play in " + room, 0, Host.get("screenMode"));
		assertTrue(Host.get("mapWidth") > 0);
		for (String item : spec.split(" ")) {
			String[] kv = item.split("=");
			String what = room + " " + item;
			if (kv[0].equals("lift")) {
				assertEquals(what, Integer.parseInt(kv[1]), Host.get("liftCode"));
				assertTrue(what, Host.get("liftObject") != -1);
			} else if (kv[0].equals("key")) {
				assertTrue(what, Host.get("keyObject") != -1);
			} else if (kv[0].equals("door")) {
				assertTrue(what, Host.get("doorObject") != -1);
			} else if (kv[0].equals("at")) {
				assertEquals(what, kv[1], Host.tile());
			} else {
				// Any other item is a count: a23=3 wants three live actors of type 23, and c75=1
				// one cell of code 75, the first letter choosing between the two.
				int code = Integer.parseInt(kv[0].substring(1)), n = Integer.parseInt(kv[1]);
				assertEquals(what, n, kv[0].charAt(0) == 'a' ? actors(code) : Host.cells(code));
			}
		}
	}

	@Test
	public void everyRoomLoadsWithWhatItHolds() throws Exception {
		Host.toMainMenu("memory", Host.FIRE);
		for (int key : new int[] {Host.LEFT, Host.RIGHT, KEY3, KEY9}) {
			Host.key(key); // the main menu's cheat: invulnerable, cheat menu on
		}
		// Fire is held until screen 6 shows, which goes past the loading screen into play.
		Host.display().keyPressed(Host.FIRE);
		assertTrue(Host.await("currentScreen", 6));
		Host.display().keyReleased(Host.FIRE);
		Thread.sleep(1000);
		Host.key(Host.FIRE); // the first message
		check(128, "at=2,4,4 a23=3 a14=1 a24=1 key c1=1 c75=1 lift=79 c6=1 c4=1");

		// Walk right over the coins and key 1, down to y 8 and out through the exit to 129.
		Host.walk(Host.RIGHT, "spriteX", 15);
		assertEquals(3, Host.get("captureCount"));
		assertEquals(1, Host.get("keyMask"));
		Host.key(Host.DOWN);
		Host.walk(Host.DOWN, "spriteY", 8);
		Host.key(Host.RIGHT);
		Host.walk(Host.RIGHT, "spriteX", -1);
		check(129, "at=0,8,4 a2=1 a3=1 a9=1 a4=1 c54=4 c55=4 c56=4 c57=4");

		// Cheat menu: freeze the enemies (row 2), then warp to each listed room.
		Host.key(Host.STAR);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		Host.key(Host.STAR);
		// Index i of spec, across, back and acrossSpec all describe warp i. For example, warp 1
		// lands in 64 at 15,8,4, and right then leads out into 65, which is checked with
		// acrossSpec[1]; 0 in across means no crossing.
		String[] spec = {"at=2,4,4 a23=0 a24=0 lift=79", "at=15,8,4 a15=1 a16=1 a17=1 a18=1 a19=1 a20=1 a21=1 a22=1 c123=1 a23=3 lift=79",
				"at=9,4,2", "at=8,0,4 c72=1 lift=78", "at=15,8,4 c75=1", "at=15,8,4 a1=1 a5=1 a6=1 a7=1 lift=78",
				"at=8,0,4 c72=1 lift=79", "at=4,5,4 c232=1 lift=79", "at=4,5,4 c232=1", "at=0,8,4 a23=4 c73=1 lift=78"};
		int[] across = {0, 65, 0, 53, 212, 152, 146, 0, 0, 164}, back = {0, Host.RIGHT, 0, Host.UP, Host.RIGHT, Host.RIGHT, Host.UP, 0, 0, Host.LEFT};
		String[] acrossSpec = {"", "at=0,8,4 door c1=1 a23=2 a8=1 c101=16", "", "at=8,15,4 c74=1", "at=0,8,4 c73=1 c232=1 lift=79",
				"at=0,8,4 c63=1 c191=1 c192=1 c193=1 c194=1 c223=1 c127=1 key c2=1 a24=1", "at=8,15,4 c74=1", "", "", "at=15,8,4 c75=1"};
		for (int i = 0; i < 10; i++) {
			Host.warp(i);
			check(new int[] {128, 64, 50, 69, 211, 151, 162, 56, 93, 165}[i], spec[i]);
			if (across[i] != 0) { // turn, then walk out through the entry cell
				// The first press turns the player, and the walk then leaves through the exit.
				Host.key(back[i]);
				Host.walk(back[i], "spriteX", -1);
				check(across[i], acrossSpec[i]);
			}
		}

		// The metro 56 -> 105 and 93 -> 212, then the lifts of 212 (to 165) and 128 (to 64).
		for (int[] ride : new int[][] {{7, 105, 0}, {8, 212, 165}, {0, 0, 64}}) {
			Host.warp(ride[0]);
			if (ride[1] != 0) {
				Host.key(Host.RIGHT);
				Host.walk(Host.RIGHT, "spriteX", 5);
				check(ride[1], "at=4,5,4 c232=1");
			}
			if (ride[2] != 0) { // the lift at (2, 8, 3)
				Host.fireOnLift();
				check(ride[2], "at=2,8,4");
			}
		}
	}
}
