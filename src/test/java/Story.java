import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A player's steps through the story shell (tables of /seq.bin), shared by the story tests. */
final class Story {
	static final int FIRE = GameHarness.FIRE, SELECT = GameHarness.SOFT_LEFT, BACK = GameHarness.SOFT_RIGHT;

	private Story() {
	}

	static GameManager gm() {
		return GameManager.instance;
	}

	static int mode() {
		return gm().getMode();
	}

	static boolean atMenu() {
		return shows(4);
	}

	static void start() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenu();
	}

	/** Steps until the shell shows the mode with its images loaded. */
	static void reach(int mode, int frames) {
		for (int i = 0; i < frames && !shows(mode); i++) {
			GameHarness.step();
		}
		assertTrue("mode " + mode + ", in " + mode(), shows(mode));
	}

	private static boolean shows(int mode) {
		return mode() == mode && !GameManager.introActive && TwentyFour.nextScreen == null && TwentyFour.currentScreen == gm();
	}

	/** Opens the pause overlay and picks the option with the text id. */
	static void pause(int option) {
		GameHarness.press(BACK);
		int i = 0;
		while (GameManager.options[i] != option) {
			i++;
		}
		for (int k = 0; k < 5 && GameManager.optionIndex != i; k++) {
			GameHarness.press(GameManager.optionIndex > i ? GameHarness.UP : GameHarness.DOWN);
		}
		assertEquals(i, GameManager.optionIndex);
		GameHarness.press(FIRE);
	}

	/** Back to the main menu: the pause overlay's quit, confirmed. */
	static void quit() {
		pause(16);
		if (GameManager.quitConfirmOpen) {
			GameHarness.press(SELECT);
		}
		reach(4, 300);
	}

	/** New game from the main menu (over a save: row 1, then yes), then the name keys typed. */
	static void nameEntry(int... keys) {
		if (gm().currentTable == GameManager.routesAlt) {
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(FIRE);
			assertEquals(54, mode());
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(FIRE);
		GameHarness.stepUntil(() -> mode() == 9 && GameManager.frameIndex == 3, 200, "name entry");
		for (int k : keys) {
			GameHarness.press(k);
		}
	}

	/** New game with the name typed and confirmed, up to the story's first popup. */
	static void newGame(int... keys) {
		nameEntry(keys);
		GameHarness.press(SELECT);
		if (keys.length == 0) {
			GameHarness.press(SELECT);
		}
		reach(14, 200);
	}

	/** Fire through the story's popups until the mode. */
	static void fireUntil(int mode) {
		GameHarness.stepUntil(() -> {
			if (mode() == 14) {
				GameHarness.press(FIRE);
			}
			return mode() == mode;
		}, 1000, "mode " + mode);
	}

	/** On the map: gives each station, from left to right, the next slot. */
	static void assignSlots() {
		for (int s = 0; s < GameManager.stations.length; s++) {
			GameHarness.press(FIRE);
			for (int k = 0; k < s; k++) {
				GameHarness.press(GameHarness.RIGHT);
			}
			GameHarness.press(FIRE);
			GameHarness.press(GameHarness.RIGHT);
			GameHarness.step(10);
		}
	}

	/** Steps until the route's mini-game runs. */
	static void inGame() {
		GameHarness.stepUntil(() -> TwentyFour.currentScreen != gm() && TwentyFour.nextScreen == null
				&& !TwentyFour.uiManager.loading && TwentyFour.currentScreen.getMode() == 200, 400, "mini-game");
		GameHarness.step();
	}

	/** Forfeits the running mini-game (pause, forfeit) and waits for the shell's results. */
	static void forfeit() {
		inGame();
		pause(67);
		reach(21, 300);
	}

	/** From the map's first popup: every station gets a slot, and select starts the first route. */
	static void startMap() {
		fireUntil(10);
		assignSlots();
		GameHarness.press(SELECT);
	}

	/** Plays the whole map from its first popup: slots, start, every route forfeited. */
	static void forfeitMap() {
		startMap();
		for (int i = 0; i < 6000 && mode() != 51; i++) {
			if (TwentyFour.currentScreen != gm() || TwentyFour.nextScreen != null) {
				forfeit();
			} else if (mode() == 14 || mode() == 21) {
				GameHarness.press(FIRE);
			} else {
				GameHarness.step();
			}
		}
		assertEquals(51, mode());
	}

	/** Wins the running CodeBreakerScreen: each header target with the row wired to it. */
	static void winCodeBreaker() {
		inGame();
		CodeBreakerScreen game = (CodeBreakerScreen) TwentyFour.currentScreen;
		for (int k = 0; k < CodeBreakerScreen.codeLength; k++) {
			int target = game.shuffledOrder[k];
			int row = 0;
			while (game.rowMatch[row] != target) {
				row++;
			}
			choose(row);
			choose(target);
		}
		assertEquals(211, game.getMode());
	}

	private static void choose(int row) {
		for (int i = 0; i < 5 && CodeBreakerScreen.cursorRow != row; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(FIRE);
	}

	/** On a gate's question (51), answers no until the story's last part (table 63). */
	static void passGates() {
		while (mode() == 51) {
			GameHarness.press(FIRE);
			GameHarness.step(4);
		}
		reach(14, 100);
		assertEquals(63, gm().currentSeq);
	}

	/** On the award pages (63): the outcomes shown, one per select, until the script goes on. */
	static java.util.List<Integer> awards() {
		java.util.List<Integer> shown = new java.util.ArrayList<>();
		GameHarness.stepUntilMode(63, 10);
		for (int i = 0; i < 6 && mode() == 63 && gm().choiceResult != -1; i++) {
			GameHarness.stepUntil(() -> !GameManager.introActive, 100, "award images");
			shown.add(gm().choiceResult);
			GameHarness.press(SELECT);
		}
		return shown;
	}

	static java.util.List<Byte> flags() {
		java.util.List<Byte> f = new java.util.ArrayList<>();
		for (byte b : Storage.flags) {
			f.add(b);
		}
		return f;
	}

	/**
	 * A new start of the MIDlet within this JVM (one emulator start per JVM): what the game held in
	 * memory is dropped, RMS (in memory) is kept, and TwentyFour's constructor makes a new shell.
	 */
	static void restart() {
		java.util.Arrays.fill(Storage.saveBuffer, (byte) 0);
		java.util.Arrays.fill(Storage.playerName, '\0');
		Storage.score = Storage.totalTime = 0;
		GameManager.playerName.setLength(0);
		GameManager.firstRun = true;
		GameManager.introActive = true;
		TwentyFour.currentScreen = new GameManager();
		GameHarness.toMainMenu();
	}

	/** The glyph bytes of text as the text font draws it, to find in the popup's lines. */
	static String glyphs(String text) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			b.append((char) Input.textFont.charMap[text.charAt(i)]);
		}
		return b.toString();
	}

	/** The popup's wrapped lines, as glyph bytes. */
	static String shown() {
		StringBuilder b = new StringBuilder();
		for (byte[] line : GameManager.textLines) {
			for (int i = 0; i < line.length && line[i] != 0; i++) {
				b.append((char) line[i]);
			}
		}
		return b.toString();
	}
}
