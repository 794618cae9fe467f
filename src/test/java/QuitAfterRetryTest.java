import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9 and 13: quit from a gate's "Play it now" level leaves no retry for the next new game. */
public class QuitAfterRetryTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	@Test
	public void aNewGameAfterQuittingARetryShowsItsFirstResults() {
		Story.newGame(GameHarness.UP);
		Story.forfeitMap();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(Story.FIRE);
		Story.inGame();
		assertTrue(GameManager.isRetry);
		Story.quit();

		// The new game's first stage ends in the results, with its time counted.
		Story.newGame(GameHarness.UP);
		Story.startMap();
		GameHarness.press(Story.FIRE);
		Story.forfeit();
		GameHarness.confirmIntoResults(true, 10);
	}
}
