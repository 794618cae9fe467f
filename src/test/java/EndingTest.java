import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 15: the end: best times, the award pages and the characters they unlock. */
public class EndingTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	@Test
	public void theEndEntersTheBestTimeAndShowsTheAwardsEarned() {
		GameManager gm = Story.gm();
		Story.newGame(53, 54, 54, 54); // J O
		Story.forfeitMap();
		Story.passGates();
		int total = Storage.totalTime;
		GameHarness.press(Story.FIRE);
		// Mode 64: the total enters the best times, then table 68 shows the awards.
		Story.reach(14, 100);
		assertEquals(68, gm.currentSeq);
		assertEquals(0, Storage.score);
		assertEquals(Arrays.asList(total, 90 * 80 - 1, 150 * 72 - 1, 200 * 72 - 1, 225 * 72),
				Arrays.asList(Storage.parTimes[0], Storage.parTimes[1], Storage.parTimes[2], Storage.parTimes[3], Storage.parTimes[4]));
		assertEquals("JO", new String(Storage.characterNames[0]).trim());
		GameHarness.press(Story.FIRE);
		assertEquals(Arrays.asList(0, 1, 2), Story.awards());
		assertEquals(Arrays.asList((byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 0), Story.flags());

		// No special award due (65): table 56, then the best times (66), then the main menu.
		Story.reach(14, 100);
		assertEquals(56, gm.currentSeq);
		GameHarness.press(Story.FIRE);
		assertEquals(66, Story.mode());
		GameHarness.press(Story.FIRE);
		Story.reach(4, 10);
		assertSame(GameManager.routesDefault, gm.currentTable);
	}
}
