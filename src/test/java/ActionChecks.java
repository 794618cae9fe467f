import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Steps the action mini-game tests share: keys held for one frame, the pause, and the hand-back to the results. */
final class ActionChecks {
	private ActionChecks() {
	}

	/** Holds the keys down for one frame (as a player keeps them pressed), then lets them go. */
	static void keys(int... codes) {
		for (int code : codes) {
			TwentyFour.gameCanvas.keyPressed(code);
		}
		TwentyFour.gameCanvas.keyReleased(0);
		GameHarness.step();
	}

	/** Holds one key down until the condition holds. */
	static void holdUntil(int code, java.util.function.BooleanSupplier done, int maxFrames, String what) {
		TwentyFour.gameCanvas.keyPressed(code);
		GameHarness.stepUntil(done, maxFrames, what);
		TwentyFour.gameCanvas.keyReleased(code);
		GameHarness.step();
	}

	/** Back pauses the game (mode 213) with the cursor on resume; fire resumes it (mode 200). */
	static void pauseAndResume(GameScreen game) {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(213, game.getMode());
		assertEquals(50, GameManager.options[GameManager.optionIndex]);
		// the pause box's highlight bar on that row
		assertEquals(0x9E0000, GameHarness.pixel(40, 41 + (GameManager.optionIndex + 2) * Input.menuFont.rowHeight));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(200, game.getMode());
	}

	/**
	 * Fire on the game's end box hands over to the shell's results screen (mode 21), drawn with the
	 * menu set: its panel rows, and the penalty's red box after a loss.
	 */
	static void confirmIntoResults(boolean won, int penalty) {
		GameHarness.step(3);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.stepUntil(() -> TwentyFour.currentScreen == GameManager.instance && TwentyFour.nextScreen == null
				&& !GameManager.introActive, 300, "results screen");
		GameHarness.step(61);
		assertEquals(21, GameManager.instance.getMode());
		assertEquals(won, GameManager.exitToMenu);
		assertEquals(penalty, GameManager.penalty);
		int stage = GameManager.elapsedClock[1] * 60 + GameManager.elapsedClock[2];
		assertEquals(GameManager.savedTime + penalty * 60 + stage, Storage.lives);
		assertNotNull(ImageLoader.images[69]);
		int[] rgb = new int[1];
		ImageLoader.images[38].getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(rgb[0] & 0xFFFFFF, GameHarness.pixel(10, 50));
		assertEquals(penalty != 0, GameHarness.pixel(95, 51 + 4 * Input.menuFont.rowHeight) == 0xFF0000);
	}
}
