/** Steps the action mini-game tests share: keys held for one frame or until a condition holds. */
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
}
