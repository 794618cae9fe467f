/*
 * Plays route 7 through the harness, which is started once for the class while each test launches
 * its own round. play launches a slot, waits past the intro and checks the wires against EXIT.
 * choose moves the cursor and confirms a row or entry, and rowLeadingTo turns an entry back into
 * the left row whose wire reaches it. A round is won only when each wire is paired in the order of
 * shuffledOrder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CodeBreakerScreen, route 7: each wire runs from a left row to a right entry, and the pairs must be
 * made in the order the header shows. The wires of levels.bin 30..54 lead left row g to entry EXIT[g].
 */
public class CodeBreakerScreenTest {
	/**
	 * Index is the left row, value the entry its wire reaches; each prefix is a permutation
	 * (length 3 gives 2, 0, 1), so every entry below codeLength has exactly one row.
	 */
	private static final byte[] EXIT = { 2, 0, 1, 3, 4 };

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
	}

	private static CodeBreakerScreen play(int slot, int codeLength) {
		GameHarness.launch(7, slot);
		GameHarness.stepUntil(() -> TwentyFour.currentScreen instanceof CodeBreakerScreen
				&& !((CodeBreakerScreen) TwentyFour.currentScreen).showingIntro, 200, "CodeBreakerScreen ready");
		GameHarness.step();
		CodeBreakerScreen game = (CodeBreakerScreen) TwentyFour.currentScreen;
		assertEquals(200, CodeBreakerScreen.screenState);
		assertEquals(codeLength, CodeBreakerScreen.codeLength);
		// Only the first codeLength wires are in play, so the expected rowMatch is EXIT cut to
		// that length, e.g. {2, 0, 1, 3} for length 4.
		byte[] match = new byte[codeLength];
		System.arraycopy(EXIT, 0, match, 0, codeLength);
		assertArrayEquals(match, game.rowMatch);
		return game;
	}

	/** Moves the cursor down to the row or entry (taken ones are skipped) and confirms it. */
	private static void choose(int row) {
		// At most five presses; the assert below fails the test if the cursor never lands on the
		// row, for instance when that row is taken.
		for (int i = 0; i < 5 && CodeBreakerScreen.cursorRow != row; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		assertEquals(row, CodeBreakerScreen.cursorRow);
		GameHarness.press(GameHarness.FIRE);
	}

	private static int rowLeadingTo(int entry) {
		for (int g = 0; g < EXIT.length; g++) {
			if (EXIT[g] == entry) {
				return g;
			}
		}
		// Reached only for an entry outside 0..4.
		throw new AssertionError();
	}


	@Test
	public void winsByPairingEveryWireInTheHeadersOrderAfterAPause() {
		CodeBreakerScreen game = play(0, 5);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(213, CodeBreakerScreen.screenState);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(200, CodeBreakerScreen.screenState);
		// Each pair follows shuffledOrder; the state stays 200 until the fifth pair turns it into
		// 211.
		for (int k = 0; k < 5; k++) {
			int target = game.shuffledOrder[k];
			choose(rowLeadingTo(target));
			choose(target);
			assertEquals(k == 4 ? 211 : 200, CodeBreakerScreen.screenState);
		}
		assertEquals(122, game.resultCode);
		GameHarness.confirmIntoResults(true, 0);
		assertEquals(0, GameManager.penalty);
	}

	@Test
	public void losesOnAnEntryTheWireDoesNotReach() {
		CodeBreakerScreen game = play(3, 3);
		int target = game.shuffledOrder[0];
		// Picks the row wired to the next entry instead; with target 0 that is entry 1 and row 2,
		// whose wire does not reach entry 0.
		choose(rowLeadingTo((target + 1) % 3));
		choose(target);
		assertEquals(212, CodeBreakerScreen.screenState);
		assertEquals(123, game.resultCode);
		GameHarness.confirmIntoResults(false, 2);
		assertEquals(2, GameManager.penalty);
	}

	@Test
	public void aMatchingPairOutOfTheHeadersOrderLoses() {
		CodeBreakerScreen game = play(2, 4);
		// A pair whose wire does match, but which is not the first one the header asks for.
		int other = (game.shuffledOrder[0] + 1) % 4;
		choose(rowLeadingTo(other));
		choose(other);
		assertEquals(212, CodeBreakerScreen.screenState);
	}

	@Test
	public void leftPutsTheChosenRowBackAndTakenRowsAreSkipped() {
		CodeBreakerScreen game = play(3, 3);
		choose(1);
		assertFalse(CodeBreakerScreen.selectingCode);
		GameHarness.press(GameHarness.LEFT);
		assertTrue(CodeBreakerScreen.selectingCode);
		assertFalse(game.guessChecked[1]);
		assertEquals(1, CodeBreakerScreen.cursorRow);

		int target = game.shuffledOrder[0];
		int row = rowLeadingTo(target);
		choose(row);
		choose(target);
		assertEquals(200, CodeBreakerScreen.screenState);
		// With one row taken, four downs and one up never stop on it.
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN);
			assertTrue(CodeBreakerScreen.cursorRow != row);
		}
		GameHarness.press(GameHarness.UP);
		assertTrue(CodeBreakerScreen.cursorRow != row);
	}
}
