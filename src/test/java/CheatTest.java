import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 21: with the Cheats property, # then 2005 shows the frame rate. */
public class CheatTest {

	@Test
	public void hashThenCodeTogglesTheFrameRate() throws Exception {
		GameHarness.start("/cheats.jad");
		GameHarness.toMainMenu();
		assertTrue(TwentyFour.cheatsEnabled);
		assertFalse(TwentyFour.showFps);
		GameHarness.press(GameHarness.HASH);
		GameHarness.press('2');
		GameHarness.press('0');
		GameHarness.press('0');
		assertFalse(TwentyFour.showFps);
		GameHarness.press('5');
		assertTrue(TwentyFour.showFps);
		// Once a one-second window closes, the count is drawn in the top left corner.
		GameHarness.midlet.lastFpsTime -= 2000;
		GameHarness.step();
		assertTrue(GameHarness.countDrawn(Input.textFont.fontImage, 0, 0, 12, 10) > 10);
	}
}
