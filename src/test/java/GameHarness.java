import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts TwentyFour inside MicroEmulator in the test JVM, stops Input's loop thread once it has
 * loaded the options, fonts and text, and then steps the game by hand: tick, then paint into an
 * off-screen image of the phone's 176 by 220 screen.
 */
public final class GameHarness {
	public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, HASH = 35;

	public static TwentyFour midlet;
	public static Image screen;

	private GameHarness() {
	}

	/** Starts the MIDlet once per JVM with the descriptor properties of the named test JAD. */
	public static synchronized void start(String jad) throws Exception {
		if (midlet != null) {
			return;
		}
		String path = new File(GameHarness.class.getResource(jad).toURI()).getPath();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", path,
				"TwentyFour" });
		long end = System.currentTimeMillis() + 30000;
		while (TwentyFour.gameCanvas == null || TwentyFour.gameCanvas.thread == null) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("TwentyFour did not start");
			}
			Thread.sleep(5);
		}
		Thread loop = TwentyFour.gameCanvas.thread;
		TwentyFour.gameCanvas.stop();
		loop.join(30000);
		// The emulator paints the canvas it was shown on its own event thread; a call queued behind
		// those paints runs once they are done. Its painting threads share a static colour cache, a
		// plain HashMap that two of them at once can break: the tests give it one that locks.
		final java.util.concurrent.CountDownLatch painted = new java.util.concurrent.CountDownLatch(1);
		TwentyFour.display.callSerially(painted::countDown);
		painted.await(30, java.util.concurrent.TimeUnit.SECONDS);
		java.lang.reflect.Field colours = org.microemu.device.j2se.J2SEDisplayGraphics.class
				.getDeclaredField("colorCache");
		colours.setAccessible(true);
		colours.set(null, new java.util.HashMap<Object, Object>() {
			public synchronized Object get(Object key) {
				return super.get(key);
			}

			public synchronized Object put(Object key, Object value) {
				return super.put(key, value);
			}
		});
		midlet = (TwentyFour) TwentyFour.midlet;
		screen = Image.createImage(TwentyFour.screenWidth, TwentyFour.screenHeight);
	}

	public static void start() throws Exception {
		start("/game.jad");
	}

	/** One frame as the loop runs it: tick, then paint. */
	public static void step() {
		midlet.tick();
		Graphics g = screen.getGraphics();
		g.setClip(0, 0, screen.getWidth(), screen.getHeight());
		TwentyFour.gameCanvas.paint(g);
	}

	public static void step(int frames) {
		for (int i = 0; i < frames; i++) {
			step();
		}
	}

	/** A tap: down and up within one frame, which updateKeys still reports once. */
	public static void press(int keyCode) {
		TwentyFour.gameCanvas.keyPressed(keyCode);
		TwentyFour.gameCanvas.keyReleased(keyCode);
		step();
		step();
	}

	public static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/** Steps until the shell reaches the mode, failing after the given number of frames. */
	public static void stepUntilMode(int mode, int maxFrames) {
		for (int i = 0; i < maxFrames; i++) {
			if (GameManager.instance != null && GameManager.instance.getMode() == mode
					&& TwentyFour.nextScreen == null) {
				return;
			}
			step();
		}
		throw new AssertionError("mode " + mode + " not reached; mode is "
				+ (GameManager.instance == null ? "none" : "" + GameManager.instance.getMode()));
	}

	/** Steps until the condition holds, failing after the given number of frames. */
	public static void stepUntil(java.util.function.BooleanSupplier done, int maxFrames, String what) {
		for (int i = 0; i < maxFrames; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			step();
		}
		throw new AssertionError(what + " not reached in " + maxFrames + " frames");
	}

	/** From the start, fire through the splash, intro and title until the main menu (mode 4) is open. */
	public static void toMainMenu() {
		for (int i = 0; i < 3000; i++) {
			if (GameManager.instance != null && GameManager.instance.getMode() == 4 && !GameManager.introActive
					&& TwentyFour.nextScreen == null) {
				return;
			}
			if (i % 10 == 0) {
				press(FIRE);
			} else {
				step();
			}
		}
		throw new AssertionError("main menu not reached; mode is " + GameManager.instance.getMode());
	}

	/**
	 * Starts a route's mini-game as script command 9 and the slot picker leave it for the shell's
	 * mode 21: route id, the slot it was assigned to, and the route's values.
	 */
	public static void launch(int routeId, int slot, int... values) {
		Tile route = new Tile(GameManager.instance);
		route.id = routeId;
		route.score = slot;
		route.values = values;
		GameManager.instance.currentRoute = route;
		GameManager.instance.setMode(21);
		step();
	}

	/** Back pauses the game (mode 213) with the cursor on resume; fire resumes it (mode 200). */
	public static void pauseAndResume(GameScreen game) {
		press(SOFT_RIGHT);
		assertEquals(213, game.getMode());
		assertEquals(50, GameManager.options[GameManager.optionIndex]);
		// the pause box's highlight bar on that row
		assertEquals(0x9E0000, pixel(40, 41 + (GameManager.optionIndex + 2) * Input.menuFont.rowHeight));
		press(FIRE);
		assertEquals(200, game.getMode());
	}

	/** Confirms the mini-game's end box with fire until the shell's results screen shows. */
	public static void toResults() {
		stepUntil(() -> {
			if (TwentyFour.currentScreen != GameManager.instance && TwentyFour.nextScreen == null) {
				press(FIRE);
			}
			return TwentyFour.currentScreen == GameManager.instance && TwentyFour.nextScreen == null
					&& !GameManager.introActive;
		}, 300, "results screen");
	}

	/**
	 * Fire on the game's end box, once it takes it, hands over to the shell's results screen (mode
	 * 21), drawn with the menu set: its panel rows, and the penalty's red box after a loss.
	 */
	public static void confirmIntoResults(boolean won, int penalty) {
		toResults();
		step(61);
		assertEquals(21, GameManager.instance.getMode());
		assertEquals(won, GameManager.stageWon);
		assertEquals(penalty, GameManager.penalty);
		int stage = GameManager.elapsedClock[1] * 60 + GameManager.elapsedClock[2];
		assertEquals(GameManager.savedTime + penalty * 60 + stage, Storage.totalTime);
		assertNotNull(ImageLoader.images[69]);
		assertEquals(colourOf(ImageLoader.images[38]), pixel(10, 50));
		assertEquals(penalty != 0, pixel(95, 51 + 4 * Input.menuFont.rowHeight) == 0xFF0000);
	}

	/** The flat colour of a placeholder image, as 0xRRGGBB. */
	public static int colourOf(Image img) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Counts the pixels of the last frame in the rectangle that have the image's colour. */
	public static int countDrawn(Image img, int x, int y, int w, int h) {
		int c = colourOf(img);
		int[] rgb = new int[w * h];
		screen.getRGB(rgb, 0, w, x, y, w, h);
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == c) {
				n++;
			}
		}
		return n;
	}

	/** The colour of one pixel of the last frame, as 0xRRGGBB. */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
