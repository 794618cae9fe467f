import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: the map (10), the slot overview (18) and detail (19), and the confirm. */
public class MapSlotsTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	private static void press(int key) {
		GameHarness.press(key);
		GameHarness.step(8);
	}

	@Test
	public void stationsGetSlotsAndConfirmStartsTheFirstRouteOfTheLowestStation() {
		Story.newGame(GameHarness.UP);
		Story.fireUntil(10);
		assertEquals(0, GameManager.stationIndex);
		// Right goes to the nearest station to the right (x 70), left back (x 50).
		press(GameHarness.RIGHT);
		assertEquals(2, GameManager.stationIndex);
		press(GameHarness.LEFT);
		assertEquals(0, GameManager.stationIndex);

		// The overview opens on the first offered slot; down then fire shows its detail.
		press(Story.FIRE);
		assertEquals(18, Story.mode());
		assertEquals(1, GameManager.selectedSlot);
		press(GameHarness.DOWN);
		press(Story.FIRE);
		assertEquals(19, Story.mode());
		press(Story.FIRE);
		assertEquals(18, Story.mode());
		// The third row goes back to the map without giving a slot.
		press(GameHarness.DOWN);
		press(GameHarness.DOWN);
		press(Story.FIRE);
		assertEquals(10, Story.mode());
		assertEquals(0, GameManager.stations[0].slot);

		Story.assignSlots();
		assertArrayEquals(new int[] { -66, 0, 2, 1, 3, -66, -66 }, GameManager.slotState);
		assertEquals(1, GameManager.stations[0].slot);

		// The first confirm on a new map runs the script's next command, a popup, then the slide.
		press(Story.SELECT);
		assertEquals(14, Story.mode());
		assertEquals(102, Story.gm().nextSeq);
		GameHarness.press(Story.FIRE);
		assertEquals(59, Story.mode());
		Story.inGame();
		// Station A (spacing 1) goes first: its first route, FlipGame, at level = its slot.
		assertEquals(2, Story.gm().currentRoute.id);
		assertTrue(TwentyFour.currentScreen instanceof FlipGame);
		assertEquals(1, FlipGame.level);
	}
}
