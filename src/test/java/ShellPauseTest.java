import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: the pause overlay on the shell's screens. */
public class ShellPauseTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Story.start();
	}

	@Test
	public void pauseOnAPopupAndOnTheMap() {
		GameManager gm = Story.gm();
		Story.newGame(GameHarness.UP);
		assertEquals(100, gm.nextSeq);

		// Sound, then resume: the popup is still there.
		boolean sound = TwentyFour.soundPlayer.enabled;
		GameHarness.press(Story.BACK);
		assertTrue(GameManager.inOverlay);
		assertSame(GameManager.optionsWithBack, GameManager.options);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(Story.FIRE);
		assertEquals(!sound, TwentyFour.soundPlayer.enabled);
		assertEquals(sound ? 35 : 34, GameManager.choiceRow[0][0]);
		Story.pause(50);
		GameHarness.press(Story.BACK);
		Story.pause(50);
		assertFalse(GameManager.inOverlay);
		assertEquals(14, Story.mode());
		assertEquals(100, gm.nextSeq);

		// Forfeit on a popup skips it and the popup that follows, up to the caption.
		Story.pause(67);
		GameHarness.stepUntilMode(15, 5);
		assertEquals(100, gm.nextSeq);

		// On the map the overlay offers the objective text (66).
		Story.fireUntil(10);
		Story.pause(54);
		assertTrue(GameManager.objectiveOpen);
		assertTrue(Story.shown().startsWith(Story.glyphs("Objective")));
		GameHarness.press(Story.BACK);
		assertFalse(GameManager.objectiveOpen);
		assertTrue(GameManager.inOverlay);

		// Quit asks first (text 272); back returns to the list, select quits.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(Story.FIRE);
		assertTrue(GameManager.quitConfirmOpen);
		GameHarness.press(Story.BACK);
		assertFalse(GameManager.quitConfirmOpen);
		assertEquals(16, GameManager.options[GameManager.optionIndex]);
		assertEquals(10, Story.mode());
		GameHarness.press(Story.FIRE);
		GameHarness.press(Story.SELECT);
		Story.reach(4, 300);
		assertFalse(GameManager.inOverlay);
	}
}
