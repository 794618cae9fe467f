import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameScreen3 from the shell's mode 21 on road map 77: route 5 against the rival, route 9 for
 * distance (values distanceGoal, timeLimit). The driver below steers as a player watching the road
 * would; the dice are seeded so each run is the same.
 */
public class GameScreen3Test {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
	}

	private static GameScreen3 play(int route, int slot, int... values) {
		TwentyFour.random.setSeed(8);
		GameHarness.launch(route, slot, values);
		GameHarness.stepUntil(() -> TwentyFour.currentScreen instanceof GameScreen3
				&& !((GameScreen3) TwentyFour.currentScreen).inTitle, 300, "GameScreen3 ready");
		assertEquals(200, GameScreen3.state);
		return (GameScreen3) TwentyFour.currentScreen;
	}

	/** Left or right to bring the car's x to the target, coasting when its drift will carry it there. */
	private static int steerTo(Sprite car, int target) {
		int gap = target - car.x - car.vx * Math.abs(car.vx) / 2;
		return gap > 1 ? GameHarness.RIGHT : gap < -1 ? GameHarness.LEFT : 0;
	}

	/** True when no enemy car is near the strip between x0 and x1, allowing for how fast it closes in. */
	private static boolean clear(GameScreen3 game, int x0, int x1) {
		Sprite me = game.player;
		for (Sprite car : game.enemies) {
			int closing = 10 * (car.speed - me.speed);
			if (car.x + 12 > Math.min(x0, x1) - 2 && car.x < Math.max(x0, x1) + 14
					&& car.y > me.y - 30 + Math.min(0, closing) && car.y < me.y + 30 + Math.max(0, closing)) {
				return false;
			}
		}
		return true;
	}

	/** The x between two enemy lanes nearest to x. */
	private static int between(GameScreen3 game, int x) {
		return game.originX + 32 + 32 * Math.max(0, Math.min(3, (x - game.originX - 16) / 32));
	}

	private static void drive(int steer, int throttle) {
		if (steer != 0 && throttle != 0) {
			ActionChecks.keys(steer, throttle);
		} else if (steer != 0 || throttle != 0) {
			ActionChecks.keys(steer != 0 ? steer : throttle);
		} else {
			ActionChecks.keys();
		}
	}

	@Test
	public void theRivalIsBeatenAfterFiveRams() {
		GameScreen3 game = play(5, 1);
		GameHarness.pauseAndResume(game);
		Sprite me = game.player;
		Sprite rival = game.rival;
		for (int i = 0; i < 3000 && GameScreen3.state == 200; i++) {
			int dy = rival.y - me.y;
			int dx = rival.x - me.x;
			int throttle = dy > 4 ? GameHarness.DOWN : dy < -4 ? GameHarness.UP : 0;
			// Wait between the lanes next to the rival; ram it from the side while it runs straight.
			int home = between(game, rival.x);
			if (!clear(game, me.x, home)) {
				home = between(game, me.x);
			}
			int steer = steerTo(me, home);
			if (Math.abs(dy) < 16 && Math.abs(dx) < 26 && Math.abs(rival.vx) <= 1 && game.rivalCooldown == 0
					&& clear(game, me.x, rival.x)) {
				steer = dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT;
			}
			drive(steer, throttle);
		}
		assertEquals(211, GameScreen3.state);
		assertEquals(120, game.resultReason);
		assertEquals(GameScreen3.rivalGoal, rival.hits);
		assertTrue(me.hits < GameScreen3.maxHits);
		GameHarness.confirmIntoResults(true, 0);
	}

	@Test
	public void crashingIntoTrafficLosesTheRace() {
		GameScreen3 game = play(5, 4);
		Sprite me = game.player;
		for (int i = 0; i < 3000 && GameScreen3.state == 200; i++) {
			Sprite target = null;
			for (Sprite car : game.enemies) {
				if (car.y > -20 && car.y < 220 && (target == null || Math.abs(car.y - me.y) < Math.abs(target.y - me.y))) {
					target = car;
				}
			}
			int steer = target == null || Math.abs(target.x - me.x) <= 2 ? 0 : target.x < me.x ? GameHarness.LEFT : GameHarness.RIGHT;
			drive(steer, steer == 0 ? GameHarness.DOWN : 0);
		}
		assertEquals(212, GameScreen3.state);
		assertEquals(113, game.resultReason);
		assertEquals(GameScreen3.maxHits, me.hits);
		GameHarness.confirmIntoResults(false, GameScreen3.penalty);
	}

	@Test
	public void theDistanceRaceIsWonPastTheGoal() {
		GameScreen3 game = play(9, 4, 1500, 60);
		GameHarness.pauseAndResume(game);
		Sprite me = game.player;
		for (int i = 0; i < 1000 && GameScreen3.state == 200; i++) {
			int steer = 0;
			for (Sprite car : game.enemies) {
				if (Math.abs(car.x - me.x) < 20 && car.y > me.y - 80 && car.y < me.y + 40) {
					steer = car.x >= me.x ? GameHarness.LEFT : GameHarness.RIGHT;
				}
			}
			drive(steer, GameHarness.UP);
		}
		assertEquals(211, GameScreen3.state);
		assertEquals(121, game.resultReason);
		assertTrue(game.distance > 1500);
		GameHarness.confirmIntoResults(true, 0);
	}

	@Test
	public void theDistanceRaceIsLostWhenTheTimeLimitPasses() {
		GameScreen3 game = play(9, 4, 100000, 60);
		GameHarness.step(5);
		Storage.lastTickTime -= 61000;
		GameHarness.step();
		assertEquals(212, GameScreen3.state);
		assertEquals(112, game.resultReason);
		GameHarness.confirmIntoResults(false, GameScreen3.penalty);
	}
}
