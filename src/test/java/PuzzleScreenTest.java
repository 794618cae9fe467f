import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** PuzzleScreen, route 6 (forced phrase; the slot is the difficulty): a cryptogram of text 90 to 99. */
public class PuzzleScreenTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
	}

	private static PuzzleScreen play(int difficulty, int phrase) {
		GameHarness.launch(6, difficulty, phrase);
		GameHarness.stepUntil(() -> TwentyFour.currentScreen instanceof PuzzleScreen
				&& !((PuzzleScreen) TwentyFour.currentScreen).inIntro, 200, "PuzzleScreen ready");
		GameHarness.step();
		assertEquals(200, PuzzleScreen.screenState);
		return (PuzzleScreen) TwentyFour.currentScreen;
	}

	/** Moves the cursor onto the cell with the keys. */
	private static void moveTo(PuzzleScreen game, int cell) {
		for (int i = 0; i < 40 && game.cursorPage * 10 + game.cursorCol != cell; i++) {
			if (game.cursorPage != cell / 10) {
				GameHarness.press(game.cursorPage < cell / 10 ? GameHarness.DOWN : GameHarness.UP);
			} else {
				GameHarness.press(game.cursorCol < cell % 10 ? GameHarness.RIGHT : GameHarness.LEFT);
			}
		}
		assertEquals(cell, game.cursorPage * 10 + game.cursorCol);
	}

	/** Selects the cell, steps its letter up to the wanted one and leaves select mode. */
	private static void guess(PuzzleScreen game, int cell, char letter) {
		moveTo(game, cell);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(game.selectMode);
		for (int i = 0; i < 27 && game.maskedWord.charAt(cell) != letter; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		assertEquals(letter, game.maskedWord.charAt(cell));
		GameHarness.press(GameHarness.FIRE);
	}


	/** Plays the phrase with one of its cells changed to the character, as the string table would hold it. */
	private static PuzzleScreen playChanged(int phrase, int cell, char c) {
		BitmapFont font = Input.textFont;
		int at = font.stringOffsets[phrase] + cell;
		byte was = font.stringData[at];
		font.stringData[at] = font.charMap[c];
		try {
			return play(1, phrase);
		} finally {
			font.stringData[at] = was;
		}
	}

	@Test
	public void aCharacterThePuzzleDropsLeavesTheRestInOrder() {
		PuzzleScreen game = playChanged(90, 4, ',');
		assertEquals("PACKTHE BLUE WAGON", game.sourceWord);
	}

	@Test
	public void theCursorOnlyStopsOnLetters() {
		// the last cell is a full stop: right from the cell before it stays
		PuzzleScreen game = playChanged(90, 18, '.');
		moveTo(game, 17);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(17, game.cursorPage * 10 + game.cursorCol);
		// the second row starts with a space: left from its first letter stays
		game = playChanged(90, 10, ' ');
		moveTo(game, 11);
		GameHarness.press(GameHarness.LEFT);
		assertEquals(11, game.cursorPage * 10 + game.cursorCol);
	}

	@Test
	public void upAndDownOverASpaceTakeTheNearestLetterRightFirst() {
		// WE'LL SKET / CH A MAP O / F TOWN
		PuzzleScreen game = play(1, 95);
		moveTo(game, 11);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(22, game.cursorPage * 10 + game.cursorCol);
		GameHarness.press(GameHarness.UP);
		assertEquals(13, game.cursorPage * 10 + game.cursorCol);
	}

	@Test
	public void winsByPlacingEveryLetterAfterAPause() {
		GameManager.clock[0] = 7;
		GameManager.clock[1] = 30;
		PuzzleScreen game = play(1, 90);
		assertEquals("PACK THE BLUE WAGON", game.sourceWord);
		assertEquals("____ ___ ____ _____", game.maskedWord);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(213, PuzzleScreen.screenState);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(200, PuzzleScreen.screenState);
		for (int i = 0; i < game.wordLength; i++) {
			if (game.maskedWord.charAt(i) == '_') {
				guess(game, i, game.sourceWord.charAt(i));
			}
		}
		assertEquals(211, PuzzleScreen.screenState);
		GameHarness.confirmIntoResults(true, 0);
		assertEquals(0, GameManager.penalty);
		assertEquals(30, GameManager.clock[1]);
	}

	@Test
	public void losesWhenTheTimeLimitPasses() {
		play(2, 93);
		Storage.lastTickTime -= (PuzzleScreen.timeLimit + 1) * 1000L;
		GameHarness.step();
		assertEquals(212, PuzzleScreen.screenState);
		GameHarness.confirmIntoResults(false, 2);
		assertEquals(2, GameManager.penalty);
	}

	@Test
	public void everyLetterHasItsOwnSubstitute() {
		PuzzleScreen game = play(1, 94);
		for (int i = 0; i < game.wordLength; i++) {
			char plain = game.sourceWord.charAt(i);
			for (int j = 0; j < game.wordLength; j++) {
				if (plain >= 'A') {
					assertEquals(plain == game.sourceWord.charAt(j), game.answerWord.charAt(i) == game.answerWord.charAt(j));
				} else if (i == j) {
					assertEquals(plain, game.answerWord.charAt(i));
				}
			}
		}
	}

	@Test
	public void aGuessFillsEveryCellOfItsSubstituteAndTakesTheLetter() {
		PuzzleScreen game = play(1, 90);
		// A of PACK and WAGON, E of THE and BLUE
		guess(game, 1, 'A');
		assertEquals('A', game.maskedWord.charAt(15));
		guess(game, 7, 'B');
		assertEquals('B', game.maskedWord.charAt(12));
		// A and B are taken, so the next letter up from empty is C.
		moveTo(game, 2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.DOWN);
		assertEquals('C', game.maskedWord.charAt(2));
		assertEquals(200, PuzzleScreen.screenState);
	}

	@Test
	public void hintLettersAreShownAndFixed() {
		PuzzleScreen game = play(3, 91);
		StringBuffer shown = new StringBuffer();
		int hint = -1;
		for (int i = 0; i < game.wordLength; i++) {
			char c = game.maskedWord.charAt(i);
			if (c >= 'A' && c <= 'Z') {
				assertEquals(game.sourceWord.charAt(i), c);
				assertEquals(0, game.cellCovered[i]);
				hint = i;
				if (shown.toString().indexOf(c) < 0) {
					shown.append(c);
				}
			}
		}
		assertEquals(7, shown.length());
		moveTo(game, hint);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(game.selectMode);
	}
}
