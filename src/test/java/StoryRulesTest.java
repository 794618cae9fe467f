import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the story rests on: the best-times insertion, the awards' choice by total time and
 * losses, and the slot assignment. The end is played from Continue on a save at the story's last
 * part (table 63), written as the game writes it, with the total time and loss flag of the case.
 */
public class StoryRulesTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	@Before
	public void firstRun() {
		if (!Story.atMenu()) {
			Story.quit();
		}
		Storage.resetData();
	}

	/** Plays the end from a save at table 63 of a run with this total and loss flag. */
	private static List<Integer> endWith(String name, int total, int lost) {
		Storage.score = 63;
		Storage.totalTime = total;
		Storage.stageLost = (byte) lost;
		java.util.Arrays.fill(Storage.playerName, '\0');
		name.getChars(0, name.length(), Storage.playerName, 0);
		Storage.saveGame();
		Story.restart();
		GameHarness.press(Story.FIRE);
		Story.reach(14, 100);
		GameHarness.press(Story.FIRE);
		Story.reach(14, 100);
		assertEquals(68, Story.gm().currentSeq);
		GameHarness.press(Story.FIRE);
		List<Integer> awards = Story.awards();
		Story.reach(14, 100);
		GameHarness.press(Story.FIRE);
		GameHarness.press(Story.FIRE);
		Story.reach(4, 10);
		return awards;
	}

	private static List<String> names() {
		List<String> n = new java.util.ArrayList<>();
		for (char[] c : Storage.characterNames) {
			n.add(new String(c).trim());
		}
		return n;
	}

	@Test
	public void bestTimesKeepFiveAscendingAndANewTimeGoesBeforeAnEqualOne() {
		List<String> n = names();
		endWith("AL", 9000, 0);
		assertArrayEquals(new int[] { 7199, 9000, 10799, 14399, 16200 }, Storage.parTimes);
		assertEquals(Arrays.asList(n.get(0), "AL", n.get(1), n.get(2), n.get(3)), names());
		// Slower than all five: not entered.
		endWith("BO", 20000, 0);
		assertArrayEquals(new int[] { 7199, 9000, 10799, 14399, 16200 }, Storage.parTimes);
		endWith("CY", 7199, 0);
		assertArrayEquals(new int[] { 7199, 7199, 9000, 10799, 14399 }, Storage.parTimes);
		assertEquals(Arrays.asList("CY", n.get(0), "AL", n.get(1), n.get(2)), names());
	}

	@Test
	public void awardsFollowTheTotalTimeAndWhetherAStageWasLost() {
		// Finishing always gives award 0; under three hours 1, under two hours 2, no loss 3.
		assertEquals(Arrays.asList(0, 1, 3), endWith("AL", 2 * 3600 + 1800, 0));
		assertEquals(Arrays.asList(0, 1, 2), endWith("AL", 3600, 1));
		assertEquals(Arrays.asList(0), endWith("AL", 3 * 3600 + 1800, 1));
		assertEquals(Arrays.asList((byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 0), Story.flags());
	}

	@Test
	public void theSpecialAwardComesOnceEveryRouteIsRecorded() {
		// Every route but 7 recorded and level 7 unlocked: winning it in adventure play gives award 4.
		Arrays.fill(Storage.records, (byte) 1);
		Storage.records[7] = 0;
		Storage.ratings[7] = 1;
		Storage.score = 0;
		Storage.saveGame();
		Story.restart();
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(Story.FIRE);
		assertEquals(23, Story.mode());
		GameHarness.press(Story.FIRE);
		Story.reach(53, 10);
		GameHarness.press(Story.FIRE);
		Story.winCodeBreaker();
		GameHarness.toResults();
		// Table 67: the award page, then the list again.
		assertEquals(Arrays.asList(4), Story.awards());
		Story.reach(23, 100);
		assertEquals(67, Story.gm().currentSeq);
		assertEquals(1, Storage.flags[4]);
	}

	private static void right() {
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.step(8);
	}

	/** Opens the slot overview, moves right k slots and gives that slot to the station. */
	private static void give(int k) {
		GameHarness.press(Story.FIRE);
		GameHarness.press(GameHarness.RIGHT, k);
		GameHarness.press(Story.FIRE);
	}

	@Test
	public void slotsAreGivenAndTakenAndTheRouteOrderFollowsTheStations() {
		Story.newGame(GameHarness.UP);
		Story.fireUntil(10);
		// No start while a slot is offered and a station has none.
		GameHarness.press(Story.SELECT);
		assertEquals(10, Story.mode());
		// Slot 1 to station 0, then to station 2 (the next to the right), taking it from station 0.
		give(0);
		assertEquals(1, GameManager.stations[0].slot);
		right();
		give(0);
		assertEquals(0, GameManager.stations[0].slot);
		assertEquals(2, GameManager.slotState[1]);
		// Station 2 moved on to slot 3 frees slot 1.
		give(2);
		assertEquals(3, GameManager.stations[2].slot);
		assertEquals(-67, GameManager.slotState[1]);
		// The overview skips slots not offered and wraps: from 4 right is 1, from 1 left is 4.
		give(1);
		assertEquals(4, GameManager.stations[2].slot);
		GameHarness.press(Story.FIRE);
		assertEquals(4, GameManager.selectedSlot);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, GameManager.selectedSlot);
		GameHarness.press(GameHarness.LEFT);
		assertEquals(4, GameManager.selectedSlot);
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(Story.FIRE);

		// Station 0 takes slot 3, station 1 slot 1, station 3 slot 2.
		GameHarness.press(GameHarness.LEFT);
		GameHarness.step(8);
		give(2);
		right();
		right();
		give(0);
		right();
		give(1);
		assertArrayEquals(new int[] { -66, 1, 3, 0, 2, -66, -66 }, GameManager.slotState);
		// The start goes to station 0, the lowest spacing, whatever its slot, which is the level.
		GameHarness.press(Story.SELECT);
		GameHarness.press(Story.FIRE);
		Story.inGame();
		assertSame(GameManager.stations[0].cells[0], Story.gm().currentRoute);
		assertEquals(3, FlipGame.level);
	}
}
