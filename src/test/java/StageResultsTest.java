import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: a route's launch, the results, then the won text and slide or the lost text and map. */
public class StageResultsTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	@Before
	public void toMenu() {
		if (!Story.atMenu()) {
			Story.quit();
		}
	}

	private static int stage() {
		return GameManager.elapsedClock[1] * 60 + GameManager.elapsedClock[2];
	}

	@Test
	public void resultsLeadToTheWonTextAndSlideOrTheLostTextAndTheMap() {
		GameManager gm = Story.gm();
		Story.newGame(GameHarness.UP);
		Story.startMap();
		GameHarness.press(Story.FIRE);

		// Forfeit: done, with ten minutes' penalty on the total.
		Story.forfeit();
		assertTrue(GameManager.stageWon);
		assertEquals(10, GameManager.penalty);
		GameHarness.step();
		int total = 600 + stage();
		assertEquals(total, Storage.totalTime);
		// Confirm first shows every line at once, the next one goes on to the route's won text.
		assertTrue(GameManager.timer > 0);
		GameHarness.press(Story.FIRE);
		assertEquals(0, GameManager.timer);
		GameHarness.press(Story.FIRE);
		assertEquals(14, Story.mode());
		assertEquals(120, gm.nextSeq);
		GameHarness.press(Story.FIRE);
		// The crosshair slides to the next route of the station and starts it.
		GameHarness.stepUntilMode(59, 5);
		Story.inGame();
		assertEquals(3, gm.currentRoute.id);
		assertTrue(TwentyFour.currentScreen instanceof PipeGame);

		// Lost by time: the penalty of the game, the story clock 60 / 5 minutes on.
		int minutes = GameManager.clock[1];
		Storage.lastTickTime -= 100000;
		GameHarness.step();
		assertEquals(212, TwentyFour.currentScreen.getMode());
		GameHarness.toResults();
		GameHarness.step();
		assertFalse(GameManager.stageWon);
		assertEquals(total + 2 * 60 + stage(), Storage.totalTime);
		GameHarness.press(Story.FIRE);
		GameHarness.press(Story.FIRE);
		assertEquals(14, Story.mode());
		assertEquals(121, gm.nextSeq);
		assertEquals(minutes + 12, GameManager.clock[1]);
		assertEquals(1, gm.roundsPlayed);

		// Table 1 goes back to the map, whose confirm starts the same route again.
		GameHarness.press(Story.FIRE);
		GameHarness.stepUntilMode(10, 5);
		GameHarness.press(Story.SELECT);
		Story.inGame();
		assertEquals(3, gm.currentRoute.id);
		assertTrue(TwentyFour.currentScreen instanceof PipeGame);
	}

	@Test
	public void fiveLostRoutesEndTheMapWithItsTimeOutTextAndTheStoryGoesOn() {
		GameManager gm = Story.gm();
		Story.newGame(GameHarness.UP);
		Story.startMap();
		GameHarness.press(Story.FIRE);
		for (int lost = 1; lost <= 5; lost++) {
			Story.inGame();
			Storage.lastTickTime -= 100000;
			GameHarness.toResults();
			GameHarness.press(Story.FIRE);
			GameHarness.press(Story.FIRE);
			Story.reach(14, 10);
			if (lost < 5) {
				assertEquals(121, gm.nextSeq);
				GameHarness.press(Story.FIRE);
				GameHarness.stepUntilMode(10, 5);
				GameHarness.press(Story.SELECT);
			}
		}
		// The map's rounds (5) are used up: table 18's text, an hour later, then table 17.
		assertEquals(122, gm.nextSeq);
		assertEquals(8, GameManager.clock[0]);
		GameHarness.press(Story.FIRE);
		Story.reach(14, 10);
		assertEquals(17, gm.currentSeq);
		GameHarness.press(Story.FIRE);
		Story.reach(51, 10);
	}
}
