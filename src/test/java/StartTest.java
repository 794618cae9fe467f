import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: loader, splash, intro frames, fade, title and into the main menu. */
public class StartTest {

	@Test
	public void startRunsThroughSplashIntroAndTitleIntoTheMainMenu() throws Exception {
		GameHarness.start();
		GameManager gm = GameManager.instance;
		assertEquals(1, gm.getMode());
		assertTrue(GameManager.introActive);

		// The loader bar shows while the splash set loads.
		GameHarness.step();
		assertTrue(GameHarness.pixel(40, TwentyFour.screenHeight - 8) != 0);
		GameHarness.stepUntil(() -> !GameManager.introActive, 100, "splash set loaded");

		// Fire does nothing on the first splash image.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(1, gm.getMode());
		assertTrue(GameHarness.countDrawn(ImageLoader.images[1], 0, 0, 176, 220) > 0);
		GameHarness.stepUntil(() -> GameManager.frameIndex == 1, 100, "second splash image");
		GameHarness.step();
		assertTrue(GameHarness.countDrawn(ImageLoader.images[2], 0, 0, 176, 220) > 0);

		// After it, fire skips to the intro frames, which play sound 0 and end in the fade.
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, gm.getMode());
		boolean spriteSeen = false;
		for (int i = 0; i < 300 && gm.getMode() == 2; i++) {
			GameHarness.step();
			spriteSeen |= GameHarness.countDrawn(ImageLoader.images[3], 0, 0, 176, 220) > 0;
		}
		assertTrue("an intro frame drew its sprite", spriteSeen);
		assertEquals(20, gm.getMode());
		GameHarness.stepUntilMode(3, 200);
		GameHarness.step();
		assertTrue(GameHarness.countDrawn(ImageLoader.images[22], 8, 50, 160, 120) > 100);

		// Fire on the title loads the menu set and opens the main menu.
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameManager.introActive);
		GameHarness.stepUntil(() -> !GameManager.introActive, 200, "menu set loaded");
		GameHarness.step();
		assertEquals(4, gm.getMode());
		assertFalse(Storage.score >= 16);
		assertTrue(gm.currentTable == GameManager.routesDefault);
		// The selected row's bar is drawn behind the first menu row.
		assertEquals(0, GameHarness.pixel(TwentyFour.screenWidth - 2, 38 + 2 * Input.menuFont.rowHeight + 1));
		assertTrue(GameHarness.countDrawn(Input.menuFont.fontImage, 55, 38, 100, 12) > 0);
	}
}
