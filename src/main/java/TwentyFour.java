/*
 * MIDlet entry point holding the global state: display, canvas, sound player, screen switching and
 * debug toggles. The constructor reads the Cheats, SOUNDDEFAULT and SOUNDPRESENT properties,
 * builds the SoundPlayer, loads options through Storage and enables sound from them, then creates
 * the ImageLoader, the Input canvas and a GameManager as first screen. Each tick polls keys,
 * handles a pending exit, swaps in a screen queued by setNextScreen, reads cheat codes, updates
 * the current screen and counts frames. render draws that screen, the soft keys and the optional
 * FPS and memory readouts.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class TwentyFour extends MIDlet {

	public static MIDlet midlet;

	public static GameScreen currentScreen = null;

	public static String version;

	public static Display display;

	public static Input gameCanvas;

	public static ImageLoader uiManager;

	public static int screenWidth;

	public static int screenHeight;

	public static boolean needsRedraw = false;

	public static boolean pauseRequested = false;

	public static boolean showFps = false;

	public static boolean showDebug = false;

	public static boolean exiting = false;

	public static int exitCountdown = 0;

	public static GameScreen nextScreen = null;

	public static boolean keepPrevious = false;

	public static boolean cheatsEnabled;

	public boolean cheatPending;

	public int cheatBuffer;

	public static boolean showMemory = false;

	public long lastFpsTime = 0;

	public int frameCount = 0;

	public int fps;

	public int lastFps;

	public byte[] memoryBuffer = new byte[20];

	public byte[] fpsBuffer = new byte[4];

	public static SoundPlayer soundPlayer;

	public static boolean soundDefault = false;

	public static boolean soundPresent = false;

	public static int tickCount = 0;

	public static Random random = new Random();

	public TwentyFour() {
		cheatsEnabled = super.getAppProperty("Cheats") != null;
		midlet = this;
		display = Display.getDisplay(this);
		version = super.getAppProperty("MIDlet-Version");
		soundDefault = super.getAppProperty("SOUNDDEFAULT") != null;
		soundPresent = super.getAppProperty("SOUNDPRESENT") != null;
		// Must follow the SOUNDPRESENT read above, since the SoundPlayer constructor checks
		// soundPresent to decide whether to load any clips.
		soundPlayer = new SoundPlayer();

		Storage.loadOptions();

		soundPlayer.setEnabled(Storage.soundOn);
		uiManager = new ImageLoader();
		gameCanvas = new Input(this);
		currentScreen = new GameManager();

		display.setCurrent(gameCanvas);
	}

	public static void showGame() {
		if (gameCanvas != null) {
			display.setCurrent(gameCanvas);
		}
	}

	public final void startApp() {
		showGame();
		// Started here, not in the constructor: the host finds the MIDlet's resources only once
		// the MIDlet exists, and the loop loads the fonts first.
		gameCanvas.start();
	}

	public static void pauseAll() {
		if (soundPlayer != null) {
			soundPlayer.stopClip();
		}

		if (null != gameCanvas) {
			gameCanvas.hideNotify();
		}
	}

	public final void pauseApp() {
		pauseAll();
	}

	public final void destroyApp(boolean unconditional) {
		if (soundPlayer != null) {
			soundPlayer.stopClip();
		}

		if (gameCanvas != null) {
			gameCanvas.stop();
		}
	}

	public static void setNextScreen(GameScreen screen, boolean keepOld) {
		keepPrevious = keepOld;
		nextScreen = screen;
	}

	public final void tick() {
		// Wraps back to 0 on overflow, so tickCount stays non-negative.
		if (++tickCount < 0) {
			tickCount = 0;
		}

		Input.updateKeys();

		// While exiting nothing else runs: a countdown of 30 from requestExit(true) lasts 31 ticks
		// before destroy, and 0 ends on the first tick.
		if (exiting) {
			exitCountdown--;
			if (exitCountdown < 0) {
				destroyApp(true);
				notifyDestroyed();
			}
			return;
		}

		// A screen queued during update or render takes over only at the start of the next tick.
		if (nextScreen != null) {
			if (keepPrevious) {
				keepPrevious = false;
			} else {
				currentScreen = null;
			}
			currentScreen = nextScreen;
			nextScreen = null;
		}

		if (cheatsEnabled) {
			handleCheats();
		}

		// Skipped when handleCheats has just queued a screen, so a screen being replaced is not
		// updated again.
		if (currentScreen != null && nextScreen == null) {
			currentScreen.update();
		}
		updateFps();
	}

	public final void render(Graphics g) {
		if (currentScreen != null && nextScreen == null) {
			currentScreen.render(g);
			if (!ImageLoader.preloading) {
				Input.drawSoftKeys(g);
			}
		}

		if (showFps) {
			drawFps(g);
		}

		if (showMemory) {
			drawMemory(g);
		}

		needsRedraw = false;
	}

	public static void requestExit(boolean quiet) {
		exiting = true;
		exitCountdown = quiet ? 30 : 0;
	}

	private final void updateFps() {
		// frameCount counts ticks; fps holds the count from the last window longer than one
		// second.
		if (System.currentTimeMillis() - lastFpsTime > 1000) {
			lastFpsTime = System.currentTimeMillis();
			fps = frameCount;
			frameCount = 0;
		} else {
			frameCount++;
		}
	}

	private final void drawFps(Graphics g) {
		// The text is reformatted only when fps changes, reusing fpsBuffer.
		if (lastFps != fps) {
			lastFps = fps;
			Input.textFont.formatInt(fps, fpsBuffer, 0);
		}
		Input.textFont.drawGlyphs(g, 0, 0, fpsBuffer, fpsBuffer.length);
	}

	private final void drawMemory(Graphics g) {
		Input.textFont.formatInt((int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()),
				memoryBuffer, 0);
		int x = screenWidth - Input.textFont.measureBytes(memoryBuffer);
		Input.textFont.drawGlyphs(g, x, 0, memoryBuffer, memoryBuffer.length);
	}

	// The # key (bit 0x80) starts a numeric code entry; the digit keys append digits until the code reaches 1000 or more.
	private final void handleCheats() {
		if (Input.getPressed(128) != 0) {
			cheatPending = true;
			cheatBuffer = 0;
			return;
		}

		if (cheatPending) {
			// The mask holds the nine digit bits tested below plus one more; each press first
			// multiplies by 10, so a masked bit outside them adds a 0 digit. Only the lowest digit
			// bit counts, and 2, 0, 0, 5 builds 2, 20, 200, 2005.
			int pressed = Input.getPressed(130880);
			if (pressed == 0) {
				return;
			}
			cheatBuffer *= 10;

			if ((pressed & 0x100) != 0) {
				cheatBuffer += 1;
			} else if ((pressed & 0x200) != 0) {
				cheatBuffer += 2;
			} else if ((pressed & 0x400) != 0) {
				cheatBuffer += 3;
			} else if ((pressed & 0x800) != 0) {
				cheatBuffer += 4;
			} else if ((pressed & 0x1000) != 0) {
				cheatBuffer += 5;
			} else if ((pressed & 0x2000) != 0) {
				cheatBuffer += 6;
			} else if ((pressed & 0x4000) != 0) {
				cheatBuffer += 7;
			} else if ((pressed & 0x8000) != 0) {
				cheatBuffer += 8;
			} else if ((pressed & 0x10000) != 0) {
				cheatBuffer += 9;
			}

			// Any code of four significant digits ends entry, whether it matches or not.
			if (cheatBuffer >= 1000) {
				cheatPending = false;

				if (cheatBuffer == 2005) {
					showFps = !showFps;
				}

				if (cheatBuffer == 2006) {
					showMemory = !showMemory;
				}

				if (cheatBuffer == 2007) {
					System.gc();
				}

				if (cheatBuffer == 2008) {
					showDebug = !showDebug;
				}

				// 2009 and 2010 restart into the menu with hardMode set or cleared: images are
				// released, the menu set starts loading and the GameManager instance is queued.
				if (cheatBuffer == 2009) {
					GameManager.hardMode = true;
					Input.setSoftKeyLabel(65, 0);
					ImageLoader.releaseAll();
					uiManager.startLoad(GameManager.menuIds);
					GameManager.introActive = true;
					ImageLoader.preloading = true;
					setNextScreen(GameManager.instance, false);
				}

				if (cheatBuffer == 2010) {
					GameManager.hardMode = false;
					Input.setSoftKeyLabel(65, 0);
					ImageLoader.releaseAll();
					uiManager.startLoad(GameManager.menuIds);
					GameManager.introActive = true;
					ImageLoader.preloading = true;
					setNextScreen(GameManager.instance, false);
				}
			}
		}
	}
}
