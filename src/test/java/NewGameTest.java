import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: New game runs table 0; over a save it asks first (mode 54). */
public class NewGameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	@Test
	public void newGameRunsTableZeroAndAsksFirstOverASave() {
		GameManager gm = Story.gm();
		assertSame(GameManager.routesDefault, gm.currentTable);
		Story.newGame(GameHarness.UP);
		// The story's first save point ran: the main menu now offers Continue.
		assertEquals(16, Storage.score);
		Story.quit();
		assertSame(GameManager.routesAlt, gm.currentTable);

		// New game is the second row; its question (header 86) offers No, then Yes.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(Story.FIRE);
		assertEquals(54, Story.mode());
		assertEquals(86, gm.headerText);
		GameHarness.press(Story.FIRE);
		assertEquals(4, Story.mode());
		assertEquals(16, Storage.score);

		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(Story.FIRE);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(Story.FIRE);
		// Table 0: the map is cleared (35), the box walks in (7), then the name entry (9).
		GameHarness.stepUntilMode(7, 10);
		GameHarness.stepUntilMode(9, 30);
		assertEquals(0, Storage.totalTime);
		assertEquals(0, Storage.stageLost);
	}
}
