import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameScreen2, route 1, at slot 2 (75% to claim): fire starts a wall at the cursor that grows both
 * ways, across the board's columns or rows as the cursor's axis alternates; a finished wall claims
 * each side no enemy is on, and an enemy that touches a growing wall costs a life.
 */
public class GameScreen2Test {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
	}

	private static GameScreen2 play() {
		TwentyFour.random.setSeed(3);
		GameHarness.launch(1, 2);
		GameHarness.stepUntil(() -> TwentyFour.currentScreen instanceof GameScreen2
				&& !((GameScreen2) TwentyFour.currentScreen).inSplash, 300, "GameScreen2 ready");
		GameScreen2 game = (GameScreen2) TwentyFour.currentScreen;
		assertEquals(200, game.getMode());
		return game;
	}

	/** One frame of moving the cursor towards the cell, or of fire once it is there. */
	private static void aimAndFire(GameScreen2 game, int x, int y) {
		if (game.cursorX != x) {
			ActionChecks.keys(game.cursorX < x ? GameHarness.RIGHT : GameHarness.LEFT);
		} else if (game.cursorY != y) {
			ActionChecks.keys(game.cursorY < y ? GameHarness.DOWN : GameHarness.UP);
		} else {
			ActionChecks.keys(GameHarness.FIRE);
		}
	}

	/** Whether an enemy at p moving v, bouncing inside lo..hi, enters zlo..zhi within the 12 frames a wall takes. */
	private static boolean reaches(int p, int v, int lo, int hi, int zlo, int zhi) {
		for (int t = 0; t <= 12; t++) {
			if (p >= zlo && p <= zhi) {
				return true;
			}
			p += v;
			if (p < lo || p + 11 >= hi) {
				v = -v;
				p += 2 * v;
			}
		}
		return false;
	}

	/**
	 * The line (column for walls across rows, else row) inside the open box from a0 to a1 whose wall
	 * claims the most cells with every enemy staying on its far side, or -1.
	 */
	private static int bestLine(GameScreen2 game, boolean columns, int a0, int a1) {
		int size = columns ? GameScreen2.cellWidth : GameScreen2.cellHeight;
		int best = -1;
		int most = 0;
		for (int c = a0; c <= a1; c++) {
			boolean allAfter = true;
			boolean allBefore = true;
			for (RandomOffset e : game.enemies) {
				int p = columns ? e.posX : e.posY;
				if (reaches(p, columns ? e.offsetX : e.offsetY, a0 * size, (a1 + 1) * size, c * size - 12, c * size + size)) {
					allAfter = allBefore = false;
				}
				allAfter &= p / size > c;
				allBefore &= (p + 11) / size < c;
			}
			int claim = allAfter ? c - a0 + 1 : allBefore ? a1 - c + 1 : 0;
			if (claim > most) {
				most = claim;
				best = c;
			}
		}
		return best;
	}

	@Test
	public void wallsThatShutOutTheEnemiesClaimTheBoard() {
		GameScreen2 game = play();
		GameHarness.pauseAndResume(game);
		for (int i = 0; i < 3000 && game.getMode() == 200; i++) {
			// the open box: the board less the sides already claimed
			int[] box = { 16, 16, -1, -1 };
			for (int x = 0; x < 16; x++) {
				for (int y = 0; y < 16; y++) {
					if (game.grid[x][y] == 0) {
						box[0] = Math.min(box[0], x);
						box[1] = Math.min(box[1], y);
						box[2] = Math.max(box[2], x);
						box[3] = Math.max(box[3], y);
					}
				}
			}
			boolean columns = game.horizontal;
			int line = bestLine(game, columns, columns ? box[0] : box[1], columns ? box[2] : box[3]);
			if (line < 0) {
				columns = !columns;
				line = bestLine(game, columns, columns ? box[0] : box[1], columns ? box[2] : box[3]);
			}
			int x = columns ? line : (box[0] + box[2]) / 2;
			int y = columns ? (box[1] + box[3]) / 2 : line;
			if (game.state != 1 || line < 0 || (x == game.cursorX && y == game.cursorY && columns != game.horizontal)) {
				ActionChecks.keys();
			} else {
				aimAndFire(game, x, y);
			}
		}
		assertEquals(211, game.getMode());
		assertEquals(124, game.messageId);
		assertEquals(5, game.lives);
		int claimed = 0;
		for (byte[] column : game.grid) {
			for (byte cell : column) {
				claimed += cell != 0 ? 1 : 0;
			}
		}
		assertTrue(claimed * 100 / 256 >= GameScreen2.winPercent);
		GameHarness.confirmIntoResults(true, 0);
	}

	@Test
	public void theBoardBorderIsDrawnAfterTheEnemies() {
		GameScreen2 game = play();
		javax.microedition.lcdui.Graphics g = GameHarness.screen.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
		GameHarness.step();
		int bottom = game.offsetY + 16 * GameScreen2.cellHeight;
		int drawn = 0;
		for (int x = game.offsetX; x < TwentyFour.screenWidth; x++) {
			drawn += GameHarness.pixel(x, bottom) != 0x123456 ? 1 : 0;
		}
		assertEquals(TwentyFour.screenWidth - game.offsetX, drawn);
	}

	@Test
	public void wallsStartedOnAnEnemyCostALifeEachUntilNoneAreLeft() {
		GameScreen2 game = play();
		for (int i = 0; i < 600 && game.getMode() == 200; i++) {
			RandomOffset enemy = game.enemies[0];
			if (game.state != 1) {
				ActionChecks.keys();
			} else {
				aimAndFire(game, (enemy.posX + 5) / GameScreen2.cellWidth, (enemy.posY + 5) / GameScreen2.cellHeight);
			}
		}
		assertEquals(212, game.getMode());
		assertEquals(125, game.messageId);
		assertEquals(0, game.lives);
		GameHarness.confirmIntoResults(false, GameScreen2.penalty);
	}
}
