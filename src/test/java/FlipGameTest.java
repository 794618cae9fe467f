/*
 * Plays route 2 boards through the harness, with the harness started once for the class. play
 * launches a board with time limit, board number and hardness, then waits until the intro is gone
 * and play runs in state 200. The tests win, lose on time, press at the board's edges and use the
 * three-state hard mode, shifting Storage.lastTickTime back to make time pass without stepping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FlipGame, route 2 (time limit, board, hardness): a press cycles the tile under the cursor and its
 * four neighbours.
 */
public class FlipGameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
	}

	private static FlipGame play(int timeLimit, int board, int hardness) {
		GameHarness.launch(2, 0, timeLimit, board, hardness);
		GameHarness.stepUntil(() -> TwentyFour.currentScreen instanceof FlipGame
				&& !((FlipGame) TwentyFour.currentScreen).introPending, 200, "FlipGame ready");
		GameHarness.step();
		assertEquals(200, FlipGame.screen);
		return (FlipGame) TwentyFour.currentScreen;
	}


	@Test
	public void winsByTurningEveryTileToTwoAfterAPause() {
		// The clock is set before the game and checked again after the results, which shows the
		// round leaves its minutes alone.
		GameManager.clock[0] = 7;
		GameManager.clock[1] = 30;
		FlipGame game = play(60, 65, 0);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(213, FlipGame.screen);
		// Time that passes while paused does not count against the limit.
		Storage.lastTickTime -= 120000;
		GameHarness.press(GameHarness.FIRE);
		assertEquals(200, FlipGame.screen);
		// Three frames with no input leave the game running.
		GameHarness.step(3);
		assertEquals(200, FlipGame.screen);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(211, FlipGame.screen);
		for (int y = 0; y < 3; y++) {
			assertArrayEquals(new byte[] { 2, 2, 2 }, game.board[y]);
		}
		GameHarness.confirmIntoResults(true, 0);
		assertEquals(0, GameManager.penalty);
		// Minutes and seconds together stay under the 60-second limit although two minutes passed
		// during the pause.
		assertTrue(GameManager.elapsedClock[1] * 60 + GameManager.elapsedClock[2] < 60);
		assertEquals(30, GameManager.clock[1]);
	}

	@Test
	public void losesWhenTheTimeLimitPasses() {
		play(20, 66, 0);
		// Moves the last tick back 21 seconds, one past the 20-second limit, so the next frame
		// ends the round.
		Storage.lastTickTime -= 21000;
		GameHarness.step();
		assertEquals(212, FlipGame.screen);
		GameHarness.confirmIntoResults(false, 2);
		assertEquals(2, GameManager.penalty);
		assertTrue(GameManager.elapsedClock[2] > 20);
	}

	@Test
	public void pressesAtTheEdgeChangeOnlyTilesOnTheBoard() {
		FlipGame game = play(60, 67, 0);
		// Up and two lefts take the cursor to the top-left corner, where only tiles inside the
		// board may change.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.LEFT);
		assertEquals(0, game.cursorX);
		GameHarness.press(GameHarness.FIRE);
		assertArrayEquals(new byte[] { 2, 2, 2 }, game.board[0]);
		assertArrayEquals(new byte[] { 2, 2, 0 }, game.board[1]);
		assertEquals(200, FlipGame.screen);
		// Three downs and three rights are more than the board needs; the cursor stops at row 2,
		// the last one.
		GameHarness.press(GameHarness.DOWN, 3);
		GameHarness.press(GameHarness.RIGHT, 3);
		assertEquals(2, game.cursorY);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(211, FlipGame.screen);
	}

	@Test
	public void hardModeCyclesThroughThreeStates() {
		FlipGame game = play(60, 70, 1);
		assertArrayEquals(new byte[] { 2, 1, 2 }, game.board[0]);
		GameHarness.press(GameHarness.FIRE);
		assertArrayEquals(new byte[] { 2, 0, 2 }, game.board[0]);
		assertArrayEquals(new byte[] { 0, 0, 0 }, game.board[1]);
		assertEquals(200, FlipGame.screen);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(211, FlipGame.screen);
	}
}
