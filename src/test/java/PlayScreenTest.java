/*
 * Launches route 4 at slot 3 with the random source seeded, waits out the intro and plays through
 * PlayScreen's static state (200 playing, 211 won, 212 lost, 213 paused). The pause overlay is
 * read through GameManager: options and optionIndex give the row under the cursor, and
 * objectiveOpen, quitConfirmOpen and forfeited track its sub-panels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PlayScreen, route 4, at slot 3 (three lives): the trace scrolls one slot every other frame and
 * fire judges the slot under the frame; and the pause overlay every mini-game opens on back.
 */
public class PlayScreenTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
	}

	private static PlayScreen play() {
		// Seed 5 gives the same slot sequence on every run, so the win loop ends the same way each
		// time.
		TwentyFour.random.setSeed(5);
		GameHarness.launch(4, 3);
		GameHarness.stepUntil(() -> TwentyFour.currentScreen instanceof PlayScreen
				&& !((PlayScreen) TwentyFour.currentScreen).introActive, 300, "PlayScreen ready");
		GameHarness.step();
		assertEquals(200, PlayScreen.state);
		return (PlayScreen) TwentyFour.currentScreen;
	}

	private static int highlight() {
		// Samples the option box row under the cursor; with option 0 and a row height of 10 that
		// is y 61, and 0x9E0000 there means the highlight is drawn.
		return GameHarness.pixel(40, 41 + (GameManager.optionIndex + 2) * Input.menuFont.rowHeight);
	}

	@Test
	public void firingOnTheLowSlotsAsOftenAsThereAreLivesWins() {
		PlayScreen game = play();
		GameHarness.pauseAndResume(game);
		// At most 3000 frames, so a broken game fails the assert below instead of looping forever.
		for (int i = 0; i < 3000 && PlayScreen.state != 211; i++) {
			// the slot judged on the next frame: the path moves on only when tick turns true
			int next = game.tick ? PlayScreen.sequence[14] : PlayScreen.sequence[13];
			// Fire is pressed only while playing and when the next judged slot is 0; every other
			// frame is just stepped.
			if (PlayScreen.state == 200 && next == 0) {
				GameHarness.press(GameHarness.FIRE);
			} else {
				GameHarness.step();
			}
		}
		assertEquals(211, PlayScreen.state);
		assertEquals(117, game.code);
		// A win needs as many hits as there are lives.
		assertEquals(game.lives, game.hits);
		GameHarness.confirmIntoResults(true, 0);
	}

	@Test
	public void theRoundIsLostWhenTheTimeLimitPasses() {
		PlayScreen game = play();
		GameHarness.step(5);
		// Moving the last tick back one second past the limit ends the round; two steps let the
		// state reach 212.
		Storage.lastTickTime -= (PlayScreen.timeLimit + 1) * 1000L;
		GameHarness.step(2);
		assertEquals(212, PlayScreen.state);
		assertEquals(112, game.code);
		GameHarness.confirmIntoResults(false, PlayScreen.penalty);
	}

	@Test
	public void pauseOverlayTogglesSoundShowsTheObjectiveAndForfeitsForTenMinutes() {
		PlayScreen game = play();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(213, PlayScreen.state);
		assertEquals(GameManager.optionsFull, GameManager.options);
		// Three up presses reach row 0, the sound toggle, from any row the overlay starts on.
		GameHarness.press(GameHarness.UP, 3);
		assertEquals(0, GameManager.optionIndex);
		boolean sound = TwentyFour.soundPlayer.enabled;
		GameHarness.press(GameHarness.FIRE);
		assertEquals(!sound, TwentyFour.soundPlayer.enabled);
		// The toggle also writes Storage.soundOn, and the second fire restores both.
		assertEquals(!sound, Storage.soundOn);
		assertEquals(sound ? 35 : 34, GameManager.choiceRow[0][0]);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(sound, Storage.soundOn);

		// the objective text (text 70 for this route) replaces the option box until back
		GameHarness.press(GameHarness.DOWN);
		assertEquals(54, GameManager.options[GameManager.optionIndex]);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameManager.objectiveOpen);
		// While the objective text is open the highlight pixel isn't drawn.
		assertNotEquals(0x9E0000, highlight());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertFalse(GameManager.objectiveOpen);
		assertEquals(0x9E0000, highlight());

		// quit asks first; back cancels and leaves the cursor on quit
		GameHarness.press(GameHarness.DOWN, 2);
		assertEquals(16, GameManager.options[GameManager.optionIndex]);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameManager.quitConfirmOpen);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertFalse(GameManager.quitConfirmOpen);
		assertEquals(16, GameManager.options[GameManager.optionIndex]);
		assertEquals(213, PlayScreen.state);

		GameHarness.press(GameHarness.DOWN);
		// Option 67 forfeits: the round counts as won with zero hits and goes to the results with
		// a penalty of 10.
		assertEquals(67, GameManager.options[GameManager.optionIndex]);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(211, PlayScreen.state);
		assertTrue(GameManager.forfeited);
		assertEquals(0, game.hits);
		GameHarness.confirmIntoResults(true, 10);
	}

	@Test
	public void quitFromThePauseOverlayConfirmedGoesToTheMainMenu() {
		play();
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(16, GameManager.options[GameManager.optionIndex]);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameManager.quitConfirmOpen);
		// Left soft key confirms the quit.
		GameHarness.press(GameHarness.SOFT_LEFT);
		// Waits until the menu is current, no screen change is pending and its images are loaded.
		GameHarness.stepUntil(() -> TwentyFour.currentScreen == GameManager.instance && TwentyFour.nextScreen == null
				&& !GameManager.introActive, 300, "main menu");
		GameHarness.step();
		assertEquals(4, GameManager.instance.getMode());
		assertFalse(GameManager.quitConfirmOpen);
		assertFalse(GameManager.inOverlay);
	}
}
