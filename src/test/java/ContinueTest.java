import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12: save points and Continue after a restart. */
public class ContinueTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	@Test
	public void continueAfterARestartResumesAtTheLastSavePointWithTheName() {
		Story.newGame(53, 54, 54, 54); // J O
		Story.forfeitMap();
		// The save point after the map (table 17) kept the position, the times and the loss flag.
		assertEquals(17, Storage.score);
		int total = Storage.totalTime;
		assertTrue(total >= 10 * 600);

		Story.restart();
		assertSame(GameManager.routesAlt, Story.gm().currentTable);
		GameHarness.press(Story.FIRE);
		Story.reach(14, 100);
		assertEquals(17, Story.gm().currentSeq);
		assertEquals(103, Story.gm().nextSeq);
		assertTrue(Story.shown().contains(Story.glyphs("JO. New")));
		assertEquals(total, Storage.totalTime);
		assertEquals(1, Storage.stageLost);
		assertEquals(1, Storage.ratings[0]);
		// Gate 0 was opened before the restart: the script passes it and asks at gate 1.
		GameHarness.press(Story.FIRE);
		Story.reach(51, 20);
		assertEquals(19, Story.gm().currentSeq);
	}
}
