import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameWorld from the shell's mode 21: route 0 (playerMode 0, pawns from the exits; values pathIndex,
 * maxBots, botHits) and route 8 (playerMode 1, patrols, a tower and a goal; values pathIndex, botHits,
 * lives), on path 0 of /levels.bin (levels 0 and 5, 10 and 20), at slot 1.
 */
public class GameWorldTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
	}

	private static GameWorld play(int route, int... values) {
		GameHarness.launch(route, 1, values);
		GameHarness.stepUntil(() -> TwentyFour.currentScreen instanceof GameWorld
				&& !((GameWorld) TwentyFour.currentScreen).loading, 300, "GameWorld ready");
		assertEquals(200, GameWorld.screenId);
		return (GameWorld) TwentyFour.currentScreen;
	}

	private static void stepUntilEnd() {
		GameHarness.stepUntil(() -> GameWorld.screenId != 200, 1000, "level end");
	}

	@Test
	public void pawnsWinWhenTheLastOneFalls() {
		GameWorld world = play(0, 0, 2, 1);
		GameHarness.pauseAndResume(world);
		// Left alone the player walks up the corridor, facing the exits, and fires at each pawn in line.
		stepUntilEnd();
		assertEquals(211, GameWorld.screenId);
		assertEquals(116, world.endCode);
		assertEquals(0, GameWorld.maxBots);
		assertTrue(world.player.hitsLeft > 0);
		GameHarness.confirmIntoResults(true, 0);
	}

	@Test
	public void thePlayerLosesWhenItTurnsItsBackOnThePawns() {
		GameWorld world = play(0, 0, 2, 1);
		ActionChecks.holdUntil(GameHarness.DOWN, () -> GameWorld.screenId != 200, 1000, "level end");
		assertEquals(212, GameWorld.screenId);
		assertEquals(113, world.endCode);
		assertEquals(12, world.player.tileY);
		assertEquals(2, GameWorld.maxBots);
		GameHarness.confirmIntoResults(false, GameWorld.penalty);
	}

	@Test
	public void theGoalWinsAlongTheTrackUnseen() {
		GameWorld world = play(8, 0, 2, 3);
		GameHarness.pauseAndResume(world);
		ActionChecks.holdUntil(GameHarness.RIGHT, () -> world.player.tileX == 6, 100, "halfway");
		assertTrue(world.onTrack);
		ActionChecks.holdUntil(GameHarness.RIGHT, () -> GameWorld.screenId != 200, 200, "level end");
		assertEquals(211, GameWorld.screenId);
		assertEquals(115, world.endCode);
		assertEquals(world.goalPos[0], world.player.tileX);
		assertEquals(world.goalPos[1], world.player.tileY);
		assertEquals(3, GameWorld.lives);
		GameHarness.confirmIntoResults(true, 0);
	}

	@Test
	public void aPatrolThatSeesThePlayerOffTheTrackShootsIt() {
		GameWorld world = play(8, 0, 2, 3);
		ActionChecks.holdUntil(GameHarness.DOWN, () -> world.player.tileY == 4, 100, "two steps");
		assertFalse(world.onTrack);
		// The trail that alerted enemies follow holds the player's column in trailX, its row in trailY.
		assertEquals(1, world.trailX[0]);
		assertEquals(4, world.trailY[0]);
		ActionChecks.holdUntil(GameHarness.DOWN, () -> GameWorld.screenId != 200, 1000, "level end");
		assertEquals(212, GameWorld.screenId);
		assertEquals(113, world.endCode);
		assertTrue(world.enemies[0].frozen);
		GameHarness.confirmIntoResults(false, GameWorld.penalty);
	}

	@Test
	public void aTowerLooksAlongItsOwnRowAndColumn() {
		GameWorld world = play(8, 0, 2, 3);
		// on the yard's bottom row, with the wall below it, facing up at the player two tiles away
		Enemy tower = world.towers[0];
		tower.tileX = 7;
		tower.tileY = 11;
		world.player.tileX = 7;
		world.player.tileY = 9;
		GameHarness.step();
		assertEquals(0, tower.facing);
		assertTrue(tower.alerted);
	}

	@Test
	public void aKeyTappedWhileStandingLeadsTheCamera() {
		GameWorld world = play(8, 0, 2, 3);
		for (int i = 0; i < 10; i++) {
			ActionChecks.keys(GameHarness.RIGHT);
			GameHarness.step(4);
		}
		GameHarness.step(20);
		assertEquals(11, world.player.tileX);
		assertEquals(48, world.viewPos[0]);
		// one tap left from rest: the view leads to put the player at three quarters of the width
		ActionChecks.keys(GameHarness.LEFT);
		GameHarness.step(20);
		assertEquals(10, world.player.tileX);
		assertEquals(40, world.viewPos[0]);
	}

	@Test
	public void theLevelIsLostWhenTheTimeLimitPasses() {
		GameWorld world = play(8, 0, 2, 3);
		GameHarness.step(5);
		assertEquals(200, GameWorld.screenId);
		Storage.lastTickTime -= (GameWorld.timeLimit + 1) * 1000L;
		GameHarness.step();
		assertEquals(212, GameWorld.screenId);
		assertEquals(112, world.endCode);
		GameHarness.confirmIntoResults(false, GameWorld.penalty);
	}

	@Test
	public void fireSpendsALifeOnEachShotWhileAnyAreLeft() {
		play(8, 0, 2, 1);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameWorld.lives);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(0, GameWorld.lives);
		assertEquals(200, GameWorld.screenId);
	}
}
