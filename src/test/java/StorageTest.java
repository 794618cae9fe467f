/*
 * Checks that Storage writes and reads back its save and options records unchanged, and that
 * advanceClock turns run time into whole clock seconds. The clock test moves lastTickTime back
 * instead of waiting, which needs startTimer to have set the starting point first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saves and options through RMS, and the in-game clock. */
public class StorageTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
	}

	@Test
	public void saveRecordSurvivesARoundTrip() {
		Storage.resetData();
		Storage.score = 123456;
		Storage.totalTime = -3;
		Storage.ratings[9] = 7;
		Storage.records[0] = -2;
		Storage.flags[4] = 1;
		Storage.playerName[0] = 'Z';
		Storage.characterNames[2][1] = 'q';
		// Four distinct bytes, so a swapped byte order in the stored int would fail the check.
		Storage.parTimes[4] = 0x01020304;
		Storage.stageLost = 5;
		assertTrue(Storage.saveGame());

		Storage.resetData();
		Storage.score = 0;
		Storage.totalTime = 0;
		Storage.playerName[0] = 0;
		Storage.stageLost = 0;
		// The buffer is cleared so the loaded values can only come from the stored record.
		java.util.Arrays.fill(Storage.saveBuffer, (byte) 0);
		Storage.loadGame();

		assertTrue(Storage.loadOk);
		assertEquals(123456, Storage.score);
		assertEquals(-3, Storage.totalTime);
		assertEquals(7, Storage.ratings[9]);
		assertEquals(-2, Storage.records[0]);
		assertEquals(1, Storage.flags[4]);
		assertEquals('Z', Storage.playerName[0]);
		// Only index 1 was changed, so the other letters are the defaults resetData set and must
		// come back as they were.
		assertArrayEquals("Kqm\0\0\0\0\0".toCharArray(), Storage.characterNames[2]);
		assertEquals(0x01020304, Storage.parTimes[4]);
		assertEquals(5, Storage.stageLost);
	}

	@Test
	public void optionsRecordSurvivesARoundTrip() {
		Storage.soundOn = true;
		Storage.difficulty = 2;
		assertTrue(Storage.saveOptions());
		Storage.soundOn = false;
		Storage.difficulty = 0;
		assertTrue(Storage.loadOptions());
		assertTrue(Storage.soundOn);
		assertEquals(2, Storage.difficulty);

		// A second save with false shows the earlier true is overwritten, not kept.
		Storage.soundOn = false;
		Storage.saveOptions();
		Storage.soundOn = true;
		Storage.loadOptions();
		assertFalse(Storage.soundOn);
	}

	@Test
	public void advanceClockCountsWholeSecondsAndLeavesOutAPause() {
		int[] clock = { 12, 59, 58 };
		Storage.startTimer();
		Storage.lastTickTime -= 2500;
		Storage.advanceClock(clock);
		// 12:59:58 plus two seconds wraps the minutes and the 12-hour hours.
		assertArrayEquals(new int[] { 1, 0, 0 }, clock);

		// The half second left over is kept: another 600 ms completes the third second.
		Storage.lastTickTime -= 600;
		Storage.advanceClock(clock);
		assertArrayEquals(new int[] { 1, 0, 1 }, clock);

		// A pause of any length adds nothing: only the time run before it counts.
		Storage.startTimer();
		// startTimer sets a new starting point, so these 1200 ms give the one second added here.
		Storage.lastTickTime -= 1200;
		Storage.pauseTimer();
		Storage.lastTickTime -= 60000;
		Storage.advanceClock(clock);
		assertArrayEquals(new int[] { 1, 0, 2 }, clock);
	}
}
