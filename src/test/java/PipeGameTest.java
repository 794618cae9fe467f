/*
 * Launches route 3 at slot 0 with a time limit and a board number, waits for PipeGame to leave its
 * intro, then plays it with the cursor: fire picks up the tile under the cursor and sets
 * PipeGame.pushing, direction keys carry it, and fire puts it down. Results are read from the
 * static PipeGame.screen (200 playing, 211 won, 212 lost, 213 paused) and from the board cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PipeGame, route 3 (time limit, board): corner tiles are carried so that each source's flow
 * reaches its own target.
 */
public class PipeGameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
	}

	private static PipeGame play(int timeLimit, int board) {
		GameHarness.launch(3, 0, timeLimit, board);
		GameHarness.stepUntil(() -> TwentyFour.currentScreen instanceof PipeGame
				&& !((PipeGame) TwentyFour.currentScreen).introPending, 200, "PipeGame ready");
		// One more frame after the intro so the screen reads 200 before the test acts.
		GameHarness.step();
		assertEquals(200, PipeGame.screen);
		return (PipeGame) TwentyFour.currentScreen;
	}


	/** Picks up the tile under the cursor and carries it with the keys (fire puts it down). */
	private static void carry(int... keys) {
		GameHarness.press(GameHarness.FIRE);
		// The assert fails if the cursor isn't on a tile that can be picked up.
		assertTrue(PipeGame.pushing);
		for (int key : keys) {
			GameHarness.press(key);
		}
	}

	@Test
	public void winsByTurningTheFlowIntoItsTargetAfterAPause() {
		// Clock values set here let the test check that a win leaves clock[1] at 30 and adds no
		// penalty.
		GameManager.clock[0] = 7;
		GameManager.clock[1] = 30;
		PipeGame game = play(60, 55);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(213, PipeGame.screen);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(200, PipeGame.screen);
		GameHarness.press(GameHarness.UP);
		carry(GameHarness.DOWN);
		assertEquals(1, game.board[3][3]);
		assertEquals(211, PipeGame.screen);
		GameHarness.confirmIntoResults(true, 0);
		assertEquals(0, GameManager.penalty);
		assertEquals(30, GameManager.clock[1]);
	}

	@Test
	public void losesWhenTheTimeLimitPasses() {
		play(20, 57);
		// Moving the last tick back 21 s, one past the 20 s limit, makes the next step see time
		// run out.
		Storage.lastTickTime -= 21000;
		GameHarness.step();
		assertEquals(212, PipeGame.screen);
		GameHarness.confirmIntoResults(false, 2);
		assertEquals(2, GameManager.penalty);
	}

	@Test
	public void aCarriedTileMovesOnlyIntoEmptyCells() {
		PipeGame game = play(60, 56);
		GameHarness.press(GameHarness.FIRE);
		// Fire at the starting cursor picks nothing up.
		assertFalse(PipeGame.pushing);
		GameHarness.press(GameHarness.RIGHT);
		carry(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		assertFalse(PipeGame.pushing);
		// After the left carry and the drop the cursor is still at x 4 and the cells hold these
		// values.
		assertEquals(13, game.board[3][3]);
		assertEquals(1, game.board[3][4]);
		assertEquals(4, PipeGame.playerX);
	}

	@Test
	public void everyFlowMustReachItsOwnTarget() {
		PipeGame game = play(60, 56);
		GameHarness.press(GameHarness.RIGHT);
		carry(GameHarness.UP, GameHarness.UP, GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, game.board[1][5]);
		// Three frames let the flow settle; the game goes on while the second flow still misses
		// its target.
		GameHarness.step(3);
		assertEquals(200, PipeGame.screen);
		GameHarness.press(GameHarness.DOWN, 2);
		GameHarness.press(GameHarness.LEFT, 4);
		carry(GameHarness.DOWN, GameHarness.DOWN);
		// Turned up column 1, the second flow leaves the board without a target.
		GameHarness.step(3);
		assertEquals(200, PipeGame.screen);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(211, PipeGame.screen);
	}
}
