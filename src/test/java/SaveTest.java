/*
 * Checks that a save outlives a restart by running main twice in separate processes that share one
 * user.home, so the file record store written by the first run is read by the second. Each run
 * prints tagged lines; run keeps only those. The test then compares the state printed before the
 * first run ends with the state printed after Continue in the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class SaveTest {
	/** The saved state, as one line. */
	private static String state() throws Exception {
		return "room=" + Host.get("currentRoom") + " health=" + Host.get("playerHealth") + " captures=" + Host.get("captureCount")
				+ " keys=" + Host.get("keyMask") + " doors=" + Host.get("openedDoors") + " items=" + Host.array("inventoryItems", 0);
	}

	/**
	 * One start of the emulator on the file record store: "first" plays into room 129, back into
	 * 128, and lets the host destroy the MIDlet; "second" continues. Each prints the state it had.
	 */
	public static void main(String[] args) throws Exception {
		Host.toMainMenu("file", Host.FIRE);
		// args[0] picks the step; any value other than first takes the Continue branch.
		if (args[0].equals("first")) {
			Host.newGame();
			// Three coins and key 1 lie along y = 4; the exit to 129 is at (15, 8).
			Host.walk(Host.RIGHT, "spriteX", 11);
			Host.walk(Host.DOWN, "spriteY", 8);
			Host.walk(Host.RIGHT, "spriteX", 16);
			Host.await("currentRoom", 129);
			// Back into the start room, whose save holds the same as any other room's.
			Host.tap(Host.LEFT);
			Host.walk(Host.LEFT, "spriteX", -1);
			Host.await("currentRoom", 128);
			System.out.println("STATE " + state());
			// Ending the MIDlet through MIDletBridge is what writes the record the second run
			// reads.
			MIDletBridge.getMIDletAccess().destroyApp(true);
		} else {
			System.out.println("MENU " + Host.get("menuIndex"));
			Host.choose(0);
			Host.await("currentScreen", 6);
			Host.play();
			System.out.println("STATE " + state());
		}
		// Exits explicitly so that the process ends once its lines are printed.
		System.exit(0);
	}

	private static String run(File home, String step) throws Exception {
		String result = "";
		// Host.fork runs this class's main with the given home, and every line that is not a STATE
		// or MENU line is dropped.
		for (String line : Host.fork("-Duser.home=" + home, "SaveTest", step).split("\n")) {
			if (line.startsWith("STATE ") || line.startsWith("MENU ")) {
				result += line + "\n";
			}
		}
		return result;
	}

	/** The record written when the host ends the MIDlet brings the next start back to the saved room. */
	@Test
	public void continueResumesTheSavedGameOnTheNextStart() throws Exception {
		File home = Files.createTempDirectory("rms").toFile();
		String first = run(home, "first");
		assertTrue(first, first.contains("room=128 ") && first.contains("captures=3 ") && first.contains("keys=1 "));
		String second = run(home, "second");
		assertTrue("Continue offered: " + second, second.startsWith("MENU 0\n"));
		// With the MENU line removed, the second run's STATE line must match the first's exactly,
		// room=128 captures=3 keys=1 included.
		assertEquals(first, second.substring("MENU 0\n".length()));
	}
}
