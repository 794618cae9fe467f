/*
 * Drives the main menu through GameHarness key presses and frame steps: each test starts at the
 * main menu, walks the cursor to a row, enters it with fire, checks the mode that GameManager
 * reports, the static fields and the pixels drawn, then leaves with the right soft key. The single
 * GameManager instance keeps the cursor row, the scroll offset and the panel's page count from one
 * test to the next, so every entry first walks the cursor back to row 0. A test that changes
 * Storage.flags puts it back before it leaves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 and 16 to 19: the main menu's rows and the panels they open. */
public class MenuTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
	}

	@Before
	public void atMainMenu() {
		GameHarness.toMainMenu();
	}

	/** Moves the cursor from the top to the row and enters it with fire. */
	private static void enterRow(int row) {
		GameManager gm = GameManager.instance;
		// The cursor row is left over from the last test, and pressing up until row 0 makes the
		// later count of down presses equal the row number.
		while (gm.selectedRow > 0) {
			GameHarness.press(GameHarness.UP);
		}
		// From row 0, row 5 takes five down presses.
		GameHarness.press(GameHarness.DOWN, row);
		assertEquals(row, gm.selectedRow);
		GameHarness.press(GameHarness.FIRE);
		// Entering a row loads images, so this waits up to 200 steps for introActive to clear,
		// then draws one more frame before anything is checked.
		GameHarness.stepUntil(() -> !GameManager.introActive, 200, "images loaded");
		GameHarness.step();
	}

	private static void back() {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.toMainMenu();
	}

	@Test
	public void menuMovesStopAtTheEndsAndScrollPastSixRows() {
		GameManager gm = GameManager.instance;
		GameHarness.press(GameHarness.UP);
		assertEquals(0, gm.selectedRow);
		// More down presses than there are rows leaves the cursor on the last row, which shows the
		// cursor stops at the end; with six rows on screen the offset is the row count minus 6, so
		// nine rows give offset 3.
		GameHarness.press(GameHarness.DOWN, GameManager.routesDefault.length);
		assertEquals(GameManager.routesDefault.length - 1, gm.selectedRow);
		assertEquals(GameManager.routesDefault.length - 6, gm.scrollOffset);
		// The up arrow shows that rows lie above.
		assertTrue(GameHarness.countDrawn(ImageLoader.images[46], 0, 38, 55, 120) > 0);
		GameHarness.press(GameHarness.UP, GameManager.routesDefault.length);
		assertEquals(0, gm.scrollOffset);
	}

	@Test
	public void soundOptionTogglesAndTheOptionsRecordKeepsIt() {
		enterRow(5);
		GameManager gm = GameManager.instance;
		assertEquals(37, gm.getMode());
		// On a fresh store SOUNDDEFAULT turns sound on, and the row and the options record say so.
		assertTrue(TwentyFour.soundPlayer.enabled);
		assertEquals(34, GameManager.choiceRow[0][0]);
		// Two rounds leave sound where it started for the tests that follow.
		for (int i = 0; i < 2; i++) {
			boolean before = TwentyFour.soundPlayer.enabled;
			GameHarness.press(GameHarness.FIRE);
			assertEquals(37, gm.getMode());
			assertEquals(!before, TwentyFour.soundPlayer.enabled);
			// Text 34 marks sound on and 35 sound off.
			assertEquals(before ? 35 : 34, GameManager.choiceRow[0][0]);
			// A restart reads the options record back before it sets the sound.
			Storage.soundOn = before;
			// loadOptions returns true when it reads the record, and overwriting soundOn with the
			// old value first proves the new value came from the store.
			assertTrue(Storage.loadOptions());
			assertEquals(!before, Storage.soundOn);
		}
		back();
	}

	@Test
	public void helpPagesForwardAndBack() {
		enterRow(1);
		GameManager gm = GameManager.instance;
		assertEquals(68, gm.getMode());
		// An offset of -1 marks the last help page.
		assertTrue(gm.nextLineOffset != -1);
		GameHarness.press(GameHarness.DOWN);
		// extraCount is the page number: down turns forward a page and up turns back.
		assertEquals(1, gm.extraCount);
		GameHarness.press(GameHarness.UP);
		assertEquals(0, gm.extraCount);
		while (gm.nextLineOffset != -1) {
			GameHarness.press(GameHarness.FIRE);
		}
		assertTrue(gm.extraCount > 0);
		// Fire on the last page leaves to the main menu.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(4, gm.getMode());
	}

	@Test
	public void aboutShowsTheVersionAndPages() {
		enterRow(6);
		GameManager gm = GameManager.instance;
		assertEquals(38, gm.getMode());
		assertEquals("1.0.0", TwentyFour.version);
		// The version row sits two text rows above y 60, so a row height of 10 gives y 40.
		int versionY = 60 - (Input.textFont.rowHeight << 1);
		assertTrue(GameHarness.countDrawn(Input.textFont.fontImage, 8, versionY, 40, Input.textFont.rowHeight) > 20);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(1, gm.extraCount);
		GameHarness.press(GameHarness.UP);
		assertEquals(0, gm.extraCount);
		back();
	}

	@Test
	public void characterPagesBrowseAndShowThePlaceholderWhenLocked() {
		// Flag 1 is set only for this test and cleared before back.
		Storage.flags[1] = 1;
		enterRow(3);
		GameManager gm = GameManager.instance;
		assertEquals(39, gm.getMode());
		assertEquals(0, GameManager.selectedIndex);
		assertTrue(GameHarness.countDrawn(ImageLoader.images[79], 32, 76, 32, 40) > 1000);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, GameManager.selectedIndex);
		assertTrue(GameHarness.countDrawn(ImageLoader.images[71], 32, 76, 32, 40) > 1000);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.LEFT);
		// Two left presses from page 1 go through page 0 and wrap round to page 4, which draws
		// image 79 again.
		assertEquals(4, GameManager.selectedIndex);
		assertTrue(GameHarness.countDrawn(ImageLoader.images[79], 32, 76, 32, 40) > 1000);
		Storage.flags[1] = 0;
		back();
		assertTrue(ImageLoader.isLoaded(GameManager.menuIds));
	}

	@Test
	public void bestTimesShowTheFiveDefaultNamesAndTimes() {
		enterRow(4);
		assertEquals(66, GameManager.instance.getMode());
		assertArrayEquals("Jack\0\0\0\0".toCharArray(), Storage.characterNames[0]);
		// 90 * 80 - 1 is 7199.
		assertEquals(90 * 80 - 1, Storage.parTimes[0]);
		for (int i = 0; i < 5; i++) {
			// Row 0 starts at y 70, 48 plus two rows of 11, and row 4 at y 114.
			int y = 48 + (i + 2) * 11;
			assertTrue("row " + i, GameHarness.countDrawn(Input.textFont.fontImage, 28, y, 8, 10) > 10);
			assertTrue("row " + i, GameHarness.countDrawn(Input.textFont.fontImage, 60, y, 90, 10) > 100);
		}
		back();
	}

	@Test
	public void adventureListIsEmptyBeforeAnyGate() {
		enterRow(2);
		GameManager gm = GameManager.instance;
		assertEquals(23, gm.getMode());
		// Column 0 of every row holds text 82 while no gate is open.
		for (int i = 0; i < gm.currentTable.length; i++) {
			assertEquals(82, gm.currentTable[i][0]);
		}
		back();
	}
}
