import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 20: exit asks first, shows the closing text and ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitConfirmsShowsTheClosingTextAndEnds() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
		GameManager gm = GameManager.instance;
		GameHarness.press(GameHarness.DOWN, 7);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(5, gm.getMode());
		// Back returns to the menu; the select key confirms.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(4, gm.getMode());
		GameHarness.press(GameHarness.DOWN, 7);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(5, gm.getMode());
		assertTrue(GameHarness.countDrawn(Input.menuFont.fontImage, 0, 90, 176, 40) > 0);
		TwentyFour.gameCanvas.keyPressed(GameHarness.SOFT_LEFT);
		TwentyFour.gameCanvas.keyReleased(GameHarness.SOFT_LEFT);
		GameHarness.step();
		assertEquals(6, gm.getMode());
		assertTrue(TwentyFour.exiting);
		// The closing text stays in its box until the MIDlet is destroyed.
		assertTrue(GameHarness.countDrawn(Input.textFont.fontImage, 16, 60, 144, 60) > 100);
		for (int i = 0; i < 31; i++) {
			GameHarness.midlet.tick();
		}
		assertTrue(MIDletBridge.getCurrentMIDlet() != GameHarness.midlet);
	}
}
