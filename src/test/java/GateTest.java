import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: gates (command 13) and the retry menu (51). */
public class GateTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	@Test
	public void aGateUnlocksItsLevelOnceAndOffersToPlayItNow() {
		GameManager gm = Story.gm();
		Story.newGame(GameHarness.UP);
		Story.forfeitMap();
		assertEquals(51, Story.mode());
		assertEquals(85, gm.headerText);
		assertEquals(1, Storage.ratings[0]);
		assertEquals(0, Storage.ratings[1]);

		// Yes plays the level's route now, without the results screen, then the next gate asks.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(Story.FIRE);
		Story.inGame();
		assertTrue(GameManager.isRetry);
		assertEquals(0, gm.currentRoute.id);
		Story.pause(67);
		Story.reach(51, 300);
		assertEquals(19, gm.currentSeq);
		assertEquals(0, Storage.records[0]);

		// No goes on; at gate 7 its route is played now and won, which records it.
		while (gm.currentSeq < 25) {
			GameHarness.press(Story.FIRE);
			GameHarness.step(4);
		}
		assertEquals(1, Storage.ratings[7]);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(Story.FIRE);
		Story.winCodeBreaker();
		GameHarness.toResults();
		Story.reach(51, 20);
		assertEquals(26, gm.currentSeq);
		assertEquals(1, Storage.records[7]);

		// Continue: the opened gates pass at once, up to the first one not opened yet.
		Story.quit();
		GameHarness.press(Story.FIRE);
		Story.reach(14, 100);
		GameHarness.press(Story.FIRE);
		Story.reach(51, 40);
		assertEquals(27, gm.currentSeq);
	}
}
