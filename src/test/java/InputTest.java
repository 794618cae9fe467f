import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key codes into the bits the game reads. */
public class InputTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
	}

	@After
	public void clear() {
		Input.softKeysSwapped = false;
		Input.clearKeys();
		Input.updateKeys();
		Input.updateKeys();
	}

	@Test
	public void pressHoldAndReleaseClearingAllKeys() {
		Input canvas = TwentyFour.gameCanvas;
		canvas.keyPressed(50); // 2: up
		Input.updateKeys();
		assertEquals(0x201, Input.getPressed(0xFFFFFFF));
		assertEquals(0x201, Input.getHeld(0xFFFFFFF));

		canvas.keyPressed(53); // 5: fire, while 2 is held
		Input.updateKeys();
		assertEquals(0x1010, Input.getPressed(0xFFFFFFF));
		assertEquals(0x1211, Input.getHeld(0xFFFFFFF));

		// Releasing one key drops them all, after the frame that still sees them.
		canvas.keyReleased(53);
		Input.updateKeys();
		assertEquals(0x1211, Input.getHeld(0xFFFFFFF));
		Input.updateKeys();
		assertEquals(0, Input.getHeld(0xFFFFFFF));
		assertEquals(0, Input.getPressed(0xFFFFFFF));

		// Game actions share the low direction bit with the digit keys.
		canvas.keyPressed(canvas.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
		Input.updateKeys();
		assertEquals(4, Input.getPressed(4));
	}

	@Test
	public void softKeysLastOneFrameAndSwap() {
		Input canvas = TwentyFour.gameCanvas;
		canvas.keyPressed(-6);
		Input.updateKeys();
		assertEquals(0x20000, Input.getPressed(0x60000));
		Input.updateKeys();
		assertEquals(0, Input.getHeld(0x60000));

		canvas.keyPressed(-7);
		Input.updateKeys();
		assertEquals(0x40000, Input.getPressed(0x60000));

		Input.softKeysSwapped = true;
		Input.updateKeys();
		canvas.keyPressed(-6);
		Input.updateKeys();
		assertEquals(0x40000, Input.getPressed(0x60000));

		// Labels follow the swap: side 0 is drawn on the right.
		Input.setSoftKeyLabel(12, 0);
		assertEquals(12, Input.rightLabel);
		assertEquals(12, Input.getSoftKeyLabel(0));
		Input.clearSoftKeyLabels();
	}
}
