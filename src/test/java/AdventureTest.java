import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14: the adventure list (23), the slot picker (53), the route, back to the list. */
public class AdventureTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	@Test
	public void unlockedLevelsReplayWithTheSlotPickerAndWonRoutesAreRecorded() {
		Story.newGame(GameHarness.UP);
		Story.forfeitMap();
		Story.passGates();
		Story.quit();
		GameHarness.press(GameHarness.DOWN, 3);
		GameHarness.press(Story.FIRE);
		assertEquals(23, Story.mode());
		for (int i = 0; i < 10; i++) {
			assertSame(GameManager.levelMap[i], GameManager.levelRows[i]);
		}

		// Row 8: level 8, route 7 (mode 31, table 11); the picker gives slot 2 as its level.
		GameHarness.press(GameHarness.DOWN, 7);
		GameHarness.press(Story.FIRE);
		Story.reach(53, 10);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(Story.FIRE);
		Story.inGame();
		assertTrue(GameManager.isAdventure);
		assertEquals(7, Story.gm().currentRoute.id);
		assertEquals(2, CodeBreakerScreen.level);
		Story.winCodeBreaker();
		GameHarness.toResults();
		Story.reach(23, 20);
		assertEquals(1, Storage.records[7]);

		// Back on the picker returns to the list; a lost route records nothing.
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(Story.FIRE);
		Story.reach(53, 10);
		GameHarness.press(Story.BACK);
		assertEquals(23, Story.mode());
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(Story.FIRE);
		Story.reach(53, 10);
		GameHarness.press(Story.FIRE);
		Story.inGame();
		assertEquals(2, Story.gm().currentRoute.id);
		Storage.lastTickTime -= 100000;
		GameHarness.toResults();
		Story.reach(23, 20);
		assertEquals(0, Storage.records[2]);
	}
}
