import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the name entry (mode 9) and where the name goes. */
public class NameEntryTest {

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

	@Test
	public void typedNameGoesIntoTheStoryTextAndTheSave() {
		// An earlier entry left key 5 cycling; the new entry's first 5 still starts a letter.
		Story.newGame(53);
		Story.quit();
		Story.nameEntry(53, 54, 54, 54, 48); // 5: J, 6 6 6: M N O, 0
		assertEquals("JO0", GameManager.playerName.toString());
		GameHarness.press(Story.BACK); // deletes
		GameHarness.press(Story.SELECT);
		Story.reach(14, 100);
		assertEquals("JO", GameManager.playerName.toString());
		assertEquals("JO\0\0\0\0\0\0", new String(Storage.playerName));
		// The first popup's text holds the name escape.
		assertTrue(Story.shown().startsWith(Story.glyphs("Hello, JO.")));
	}

	@Test
	public void emptyNameTakesTheDefaultAndBackOnAnEmptyNameLeaves() {
		Story.nameEntry();
		GameHarness.press(Story.BACK);
		assertEquals(4, Story.mode());

		Story.nameEntry();
		GameHarness.press(Story.SELECT);
		assertEquals("Robin", GameManager.playerName.toString());
		GameHarness.press(Story.SELECT);
		Story.reach(14, 100);
		assertEquals("Robin\0\0\0", new String(Storage.playerName));
		assertTrue(Story.shown().startsWith(Story.glyphs("Hello, Robin.")));
	}
}
