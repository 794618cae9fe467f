import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: the phone pausing the game (hideNotify) during the story's clock run. */
public class HideNotifyTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	@Test
	public void hideNotifyStopsTheClockAndOpensTheOverlay() {
		Story.newGame(GameHarness.UP);
		Story.fireUntil(33);
		GameHarness.step();
		int[] before = GameManager.clock.clone();

		TwentyFour.gameCanvas.hideNotify();
		GameHarness.step();
		assertTrue(GameManager.inOverlay);
		Storage.lastTickTime -= 5000;
		GameHarness.step(60);
		assertArrayEquals(before, GameManager.clock);
		assertEquals(33, Story.mode());

		// Resume: the clock goes on from where it stopped, without the time paused.
		GameHarness.press(Story.FIRE);
		assertFalse(GameManager.inOverlay);
		assertArrayEquals(before, GameManager.clock);
		Storage.lastTickTime -= 1000;
		GameHarness.step();
		assertEquals(before[2] + 1, GameManager.clock[2]);
	}
}
