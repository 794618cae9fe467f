/*
 * Runs the game's menu and story shell as one GameScreen, whose integer state decides what
 * update() steps and what render() draws each frame. setMode enters a state and does that state's
 * one-time setup. runScript reads one command at a time from a short-array script that
 * loadSequence fetches, and commands usually move the story forward by calling setMode. On the map
 * states the player assigns numbered slots to stations, then plays each station's routes as
 * mini-games launched from state 21; outcomes come back through onEvent and state 34. handleInput
 * runs a shared pause overlay for this screen and for the mini-game screens, so most tables and
 * flags are static and reachable from those screens and from the static painters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameManager implements GameScreen {
	// =========================================
	// INSTANCE & INTRO STATE
	// =========================================
	public static GameManager instance;
	/**
	 * While true, update only steps the image loader and render only draws the load bar; every
	 * switch of image set (title, character pages, quit, award page) sets it to true again.
	 */
	public static boolean introActive = true;
	public static boolean firstRun = true;
	public static boolean firstVisit = true;
	/**
	 * Chooses pickOutcome over pickSpecialOutcome when the award page is built; mode 64 sets it
	 * and the main menu clears it.
	 */
	public static boolean altSelect = true;
	public static boolean pendingAction = false;
	public static boolean hasAward = false;
	public static boolean hardMode = false;

	// image sets loaded for the splash, the menus and the character pages
	public static final int[] loadIds = { 0, 1, 2, 22, 3, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
	/**
	 * Image id lists handed to uiManager.startLoad; moving between the menu set and selectIds
	 * always calls ImageLoader.releaseAll first.
	 */
	public static final int[] menuIds = { 21, 28, 8, 41, 7, 40, 9, 10, 69, 29, 30, 31, 32, 33, 34, 79, 50, 36, 39, 37, 38,
			35, 42, 43, 44, 45, 46 };
	public static final int[] selectIds = { 21, 28, 8, 41, 10, 7, 9, 79, 70, 71, 72, 73, 74, 75, 38 };
	/**
	 * Indexed by selectedIndex on the character pages and by choiceResult on the award page, so
	 * outcome numbers 0 to 4 line up with these five entries and with Storage.flags.
	 */
	public static final int[] characterIds = { 70, 71, 72, 73, 74 };
	public static final int[] characterLabels = { 43, 42, 41, 44, 45 };
	/**
	 * Text ids wrapped as the description of character selectedIndex, while characterLabels gives
	 * the caption drawn beside the icon at the bottom of the page.
	 */
	public static final int[] characterTextIds = { 53, 52, 51, 54, 55 };
	/**
	 * loadSequence records only sequence ids at or above storyStart as currentSeq, and save points
	 * copy currentSeq into Storage.score; unlockLevel is compared with Storage.score to set
	 * hasUnlocked.
	 */
	public int storyStart = 16;
	public int unlockLevel = 63;
	public static int selectedIndex = 0;

	// =========================================
	// MENU TABLES (text id, target screen)
	// =========================================
	public static final int[][] routesDefault = { { 6, 8 }, { 15, 68 }, { 11, 23 }, { 10, 39 }, { 37, 66 }, { 8, 37 }, { 9, 38 }, { 12, 5 } };
	/**
	 * Chosen over routesDefault when a story save exists (score at least storyStart and not 68);
	 * column 0 is drawn by paintList and column 1 is passed to setMode on confirm.
	 */
	public static final int[][] routesAlt = { { 7, 52 }, { 6, 54 }, { 15, 68 }, { 11, 23 }, { 37, 66 }, { 10, 39 }, { 8, 37 }, { 9, 38 },
			{ 12, 5 } };
	public static final int[][] routesShortA = { { 41, 4 }, { 40, 6 } };
	public static final int[][] routesShortB = { { 41, 4 }, { 40, 8 } };
	public static final int[][] routesShortC = { { 41, 4 }, { 40, 36 } };
	/**
	 * Not final: its one text id is rewritten to 34 or 35 to follow the sound setting, and
	 * paintMenu shows it as the label of pause option 0.
	 */
	public static int[][] choiceRow = { { 34, 37 } };
	public static final int[][] levelMap = { { 72, 24 }, { 73, 25 }, { 74, 26 }, { 75, 27 }, { 76, 28 }, { 77, 29 }, { 79, 30 }, { 78, 31 },
			{ 80, 32 }, { 81, 40 } };
	public static final int[][] emptyRow = { { 82, 0 } };
	/**
	 * Rebuilt on entering mode 23 with one levelMap row per Storage.ratings entry equal to 1, in
	 * order; for ratings {1,0,1,0,...} the rows are levelMap[0], levelMap[2], then emptyRow for
	 * all the rest, so the list always has levelMap.length rows.
	 */
	public static final int[][] levelRows = new int[levelMap.length][0];
	/**
	 * Text ids of the name-entry lines, shown one more per step; the line at index 2 is followed
	 * by the typed name and cursor.
	 */
	public static final int[] stepIndexes = { 0, 1, 2, 3, 4 };

	// =========================================
	// PAUSE MENU
	// =========================================
	public static int[] options;
	public static final int[] optionsSimple = { 0, 50, 16 };
	public static final int[] optionsWithBack = { 0, 50, 16, 67 };
	public static final int[] optionsFull = { 0, 54, 50, 16, 67 };
	public static final int[] optionsMin = { 0, 54, 50, 16 };
	public static int cursorWidth = 100;
	public static int optionIndex = 1;
	/**
	 * While either flag is set, handleInput and paintMenu work on the text box instead of the
	 * option list.
	 */
	public static boolean objectiveOpen = false;
	public static boolean quitConfirmOpen = false;

	// =========================================
	// MENU NAVIGATION
	// =========================================
	public int selectedRow;
	public int roundsPlayed;
	public int scrollOffset;
	/**
	 * Mode entered on the back key. setMode clears it to 0 and ignores 0, so back does nothing
	 * unless the state just entered sets it again.
	 */
	public int backScreen;
	public int[][] currentTable;
	public boolean showHeader;
	public int headerText;
	/**
	 * When nonzero, the next runScript call enters this mode and clears it instead of reading a
	 * command.
	 */
	public int queuedScreen = 0;
	public int drawMode;
	public int gateIndex;
	public int captionId;
	public int iconId;
	public boolean popupVisible;
	/**
	 * Snapshot of showCursor, popupVisible and the start offset of the wrapped text, taken when
	 * the quit confirmation opens and put back when it is cancelled.
	 */
	public boolean savedShowCursor;
	public boolean savedPopupVisible;
	public int savedTextOffset;

	// =========================================
	// SLOT SYSTEM
	// =========================================
	public static int[] slotState = { -66, -66, -66, -66, -66, -66, -66 };
	/**
	 * Built by script command 8; set to null by mode 35 or when a map command lists no stations.
	 */
	public static LevelSlot[] stations;
	public static final int[] slotIcons = { 0, 29, 30, 31, 32, 33, 34 };
	/**
	 * Usually a text id: mode 14 wraps stringOffsets[nextSeq], and pause option 54 shows it as the
	 * popup text. Mode 21 sets it for each mini-game, and the results step also stores route hits
	 * or misses here before loading sequence 2 or 3.
	 */
	public int nextSeq;
	public boolean showCursor;
	/**
	 * Set when the forfeit option is used on popup state 14; while set, render draws nothing and
	 * command 5 skips its popup. setMode clears it for every state except 36 and 14.
	 */
	public boolean popupForfeited;
	public int choiceResult = -1;
	/**
	 * Y of the one-pixel sweep line that paintMap draws; update moves it 2 pixels per frame while
	 * drawMode is 2.
	 */
	public static int scrollY;
	/**
	 * Y of the one-pixel line drawn across the popup icon, cycling from 15 to 15 plus an icon
	 * height.
	 */
	public static int cursorBlink;
	/**
	 * Pairs of ints per intro frame, a sprite bit mask then a duration in frames; loaded in mode 2
	 * and dropped when the intro ends.
	 */
	public static int[] frameData;

	// =========================================
	// SEQUENCE SCRIPT ENGINE
	// =========================================
	public short[] sequence;
	public int currentSeq = 0;
	public int seqPos;
	/**
	 * Sequences loaded on failure and on success by the map, the gate command and the retry menu.
	 */
	public int failSeq;
	public int winSeq;
	/**
	 * Routes to finish before the map loads winSeq, counted by roundsPlayed; also divides an hour
	 * into the clock step taken after each route.
	 */
	public int rounds;
	public int nextHeader;
	/**
	 * Cell being played; score carries the slot number passed as level to the mini-game, and
	 * selected marks it done.
	 */
	public Tile currentRoute;
	/**
	 * True after event 211 and false after 212; picks the results heading and whether the route
	 * counts as done.
	 */
	public static boolean stageWon;
	public static boolean forfeited;
	public static boolean isAdventure = false;
	public static boolean isRetry = false;

	// =========================================
	// MAP VIEW ENGINE
	// =========================================
	public static int subState;
	public static int selectedSlot;
	public static LevelSlot currentStation;
	public static int stationIndex;
	/**
	 * Position the crosshair animates from; posX and posY are the position actually drawn.
	 */
	public static int slideFromX;
	public static int slideFromY;
	public static int posX;
	public static int posY;
	/**
	 * Text box rectangle; resetBox sets the full box and the walk states 7 and 11 animate x, y,
	 * width and height.
	 */
	public static int boxX;
	public static int boxY;
	public static int boxW;
	public static int boxH;
	public static int boxLeft;
	public static int boxRight;
	public static int boxTop;
	public static int boxBottom;

	// =========================================
	// TEXT OVERLAY ENGINE
	// =========================================
	public static byte[][] textLines;
	/**
	 * Offset where the next page of wrapped text starts, or -1 when the shown page is the last; it
	 * drives the more arrow and which keys advance.
	 */
	public int nextLineOffset;
	public int lastTextId;

	// =========================================
	// NAME ENTRY
	// =========================================
	public static StringBuffer codeBuffer = new StringBuffer(10);
	public static StringBuffer playerName = new StringBuffer(8);
	/**
	 * playerName translated through textFont.charMap; passed to every wrapLineWithSubstitutions
	 * call.
	 */
	public static byte[][] encodedName = new byte[1][];
	/**
	 * Scratch line for the wrap look-ahead and for splitting long captions.
	 */
	public byte[] textBuffer = new byte[40];

	// =========================================
	// INPUT / TIMING
	// =========================================
	public static int charIndex = -1;
	public static int lastKey = -1;
	public static int keyTimeout = -1;
	public static boolean newChar = true;

	// =========================================
	// INPUT TABLES (character grids)
	// =========================================
	public static final char[] keyChars2 = { 'A', 'B', 'C', '2', 'a', 'b', 'c' };
	public static final char[] keyChars3 = { 'D', 'E', 'F', '3', 'd', 'e', 'f' };
	public static final char[] keyChars4 = { 'G', 'H', 'I', '4', 'g', 'h', 'i' };
	public static final char[] keyChars5 = { 'J', 'K', 'L', '5', 'j', 'k', 'l' };
	public static final char[] keyChars6 = { 'M', 'N', 'O', '6', 'm', 'n', 'o' };
	public static final char[] keyChars7 = { 'P', 'Q', 'R', 'S', '7', 'p', 'q', 'r', 's' };
	public static final char[] keyChars8 = { 'T', 'U', 'V', '8', 't', 'u', 'v' };
	public static final char[] keyChars9 = { 'W', 'X', 'Y', 'Z', '9', 'w', 'x', 'y', 'z' };
	public boolean nameEntered;

	// =========================================
	// RESET / INIT STATE
	// =========================================
	public static int frameIndex = 0;
	public static int timer = 0;
	public static int cooldown = 0;
	public static int bonusCount = 0;
	public static int frameStep;
	public static int scrollX;
	public int state;
	public int lastEvent;
	public static final int[] labelIds = { 21, 22, 23, 24 };
	/**
	 * Row selectedSlot gives how many markers paintSlots draws in each of its four rows.
	 */
	public static final int[][] slotCounts = { { 5, 5, 5, 5 }, { 5, 4, 3, 1 }, { 3, 1, 4, 3 }, { 1, 2, 3, 5 }, { 3, 5, 3, 2 } };
	/**
	 * Story clock as hours, minutes, seconds: set by command 7, moved forward after each route and
	 * by the clock-run state.
	 */
	public static int[] clock = { 0, 0, 0 };
	/**
	 * Cleared when mode 21 starts; the results step adds its minutes and seconds into
	 * Storage.totalTime.
	 */
	public static int[] elapsedClock = { 0, 0, 0 };
	public static byte[] timeText = new byte[10];
	/**
	 * Storage.totalTime saved when a stage starts; penalty is in minutes, as paintResults formats
	 * it.
	 */
	public static int savedTime;
	public static int penalty;
	public boolean timeRecorded;
	public static boolean hasUnlocked = false;
	public int extraCount;
	/**
	 * Set by every setMode; states 2, 3 and 33 clear it to play their sound once on entry.
	 */
	public boolean redraw;
	/**
	 * Award progress flags, cleared on the main menu and tested by pickOutcome.
	 */
	public boolean doneFocus;
	public boolean doneSpeed;
	public boolean canChoose;
	public boolean doneCount;
	/**
	 * Set while this screen's pause overlay is open; update then sends every frame to handleInput.
	 */
	public static boolean inOverlay = false;
	/**
	 * Set by states the pause overlay may open over; update and handleInput need it before a back
	 * press opens the overlay here.
	 */
	public static boolean screenChanged = false;
	/**
	 * Left soft-key label saved when the overlay opens and set again on resume.
	 */
	public static int savedLabel = -1;
	/**
	 * Mini-game mode restored when the overlay closes on another screen.
	 */
	public int returnState;
	public static short[] frameIcons;

	// =========================================
	// INITIALIZATION SEQUENCE
	// =========================================
	public GameManager() {
		instance = this;

		Storage.loadGame();
		Storage.loadOptions();

		if (!Storage.loadOk) {
			TwentyFour.soundPlayer.setEnabled(TwentyFour.soundDefault);
			Storage.soundOn = TwentyFour.soundDefault;
			Storage.saveOptions();
			Storage.resetData();
			Storage.saveGame();
		} else {
			TwentyFour.soundPlayer.setEnabled(Storage.soundOn);
		}

		textLines = new byte[20][40];

		TwentyFour.uiManager.startLoad(loadIds);

		if (firstRun) {
			firstRun = false;
			setMode(1);
			timer = 30;
			return;
		}
		hasUnlocked = false;
		setMode(4);
	}

	/**
	 * Runs exactly one script command per call; there is no loop, so a command that breaks simply
	 * returns, and the next command runs when some state calls runScript again.
	 */
	private void runScript() {

		// A screen queued earlier wins over the script: it is entered and the command at seqPos is
		// left for a later call.
		if (queuedScreen != 0) {
			setMode(queuedScreen);
			queuedScreen = 0;
			return;
		}

		// Running past the end of a script loads failSeq.
		if (seqPos >= sequence.length) {
			loadSequence(failSeq);
			return;
		}

		// Commands that switch to state 36 continue through update's default branch: setMode
		// leaves timer at 0, the next frame makes it -1, and the frame after that calls runScript,
		// so such commands run every other frame.
		switch (sequence[seqPos]) {

		case 1: // MODE: set screen state from next word
			setMode(sequence[seqPos + 1]);
			seqPos += 2;
			break;

		case 2: // DRAW MODE: hide screen and switch background
			setMode(36);
			drawMode = sequence[seqPos + 1];
			seqPos += 2;
			break;

		case 3: // CAPTION: show a caption line
			captionId = sequence[seqPos + 1];
			// The command takes three words; state 15 then shows the caption for 20 frames before
			// the default branch calls runScript.
			seqPos += 3;
			setMode(15);
			return;

		case 5: // OVERLAY: show text popup (unless skipping)
			// While skipping, the popup is passed over but still takes its three words, and state
			// 36 carries on with the next command.
			if (popupForfeited) {
				seqPos += 3;
				setMode(36);
				return;
			}
			iconId = sequence[seqPos + 1];
			popupVisible = iconId != 0;
			nextSeq = sequence[seqPos + 2];
			seqPos += 3;
			resetBox();
			setMode(14);
			return;

		// Operands are hours, minutes and seconds; state 36 is entered first so the next frames
		// continue the script.
		case 7: // CLOCK: set the game clock
			setMode(36);

			clock[0] = sequence[seqPos + 1];
			clock[1] = sequence[seqPos + 2];
			clock[2] = sequence[seqPos + 3];

			Storage.startTimer();

			seqPos += 4;
			break;

		case 8: // MAP: read stations and their routes
		{
			// Layout read: failSeq, winSeq, rounds at +4 and the station count at +5. Each station
			// takes 7 words (posX, posY, labelId, spacing, stars, then the cell count at +6), and
			// each cell takes 4 words (id, hits, misses, value count) followed by that many
			// values.
			failSeq = sequence[seqPos + 1];
			winSeq = sequence[seqPos + 2];

			rounds = sequence[seqPos + 4];
			roundsPlayed = 0;

			short listCount = sequence[seqPos + 5];
			seqPos += 6;

			if (listCount > 0) {
				stations = new LevelSlot[listCount];

				for (int l = 0; l < listCount; l++) {
					stations[l] = new LevelSlot(this);
					// Setting this for every station means the first confirm on the new map runs
					// the next command instead of launching a route.
					firstVisit = true;
					stations[l].posX = sequence[seqPos];
					stations[l].posY = sequence[seqPos + 1];
					stations[l].labelId = sequence[seqPos + 2];
					stations[l].spacing = sequence[seqPos + 3];
					stations[l].stars = sequence[seqPos + 4];

					stations[l].hidden = false;

					short cellCount = sequence[seqPos + 6];
					seqPos += 7;

					if (cellCount > 0) {
						stations[l].cells = new Tile[cellCount];

						for (int s = 0; s < cellCount; s++) {
							stations[l].cells[s] = new Tile(this);

							stations[l].cells[s].id = sequence[seqPos];
							stations[l].cells[s].hits = sequence[seqPos + 1];
							stations[l].cells[s].misses = sequence[seqPos + 2];

							short valCount = sequence[seqPos + 3];
							seqPos += 4;

							if (valCount > 0) {
								stations[l].cells[s].values = new int[valCount];

								for (int v = 0; v < valCount; v++) {
									stations[l].cells[s].values[v] = sequence[seqPos++];
								}
							}
						}
					}
				}

				// The command leaves state unchanged and returns, so the station cursor always
				// starts on the first station listed.
				stationIndex = 0;
				currentStation = stations[0];
				return;
			}
			stations = null;
			return;
		}

		case 9: // STAGE DATA: active stage payload
		{
			// Same cell layout as in a map command, at offsets +1 to +4, but stored as the route
			// played next.
			currentRoute = new Tile(this);

			currentRoute.id = sequence[seqPos + 1];
			currentRoute.hits = sequence[seqPos + 2];
			currentRoute.misses = sequence[seqPos + 3];

			short valCount = sequence[seqPos + 4];
			seqPos += 5;

			if (valCount > 0) {
				currentRoute.values = new int[valCount];

				for (int v = 0; v < valCount; v++) {
					currentRoute.values[v] = sequence[seqPos++];
				}
			}
			return;
		}

		case 10: // MARK SLOT: mark slot as taken
		{
			short chosenId = sequence[seqPos + 1];
			// The operand indexes slotState directly, so it must be below slotState.length.
			slotState[chosenId] = -67;

			if (currentRoute != null) {
				currentRoute.score = chosenId;
			}
			seqPos += 2;
			break;
		}

		case 11: // SAVE POINT
		case 12:
			// Storing currentSeq, not seqPos, means Continue (mode 52) restarts the whole sequence
			// last saved.
			Storage.score = currentSeq;
			Storage.saveGame();

			seqPos += 1;
			break;

		case 13: // GATE: unlock a level once
			gateIndex = sequence[seqPos + 1];
			failSeq = sequence[seqPos + 2];
			winSeq = sequence[seqPos + 3];

			seqPos += 4;

			Input.clearSoftKeyLabels();

			// A gate already opened goes straight to winSeq; otherwise it is marked, saved and
			// sequence 14 is loaded with nextHeader set, the header mode 51 later shows.
			if (Storage.ratings[gateIndex] == 1) {
				loadSequence(winSeq); // already unlocked
				return;
			}
			nextHeader = 85;

			Storage.ratings[gateIndex] = 1;
			Storage.saveGame();

			loadSequence(14);
			return;

		case 14: // LOAD GAME: restore save state
			// Mode 52 rebuilds the player name from the reloaded save and loads the saved story
			// sequence.
			Storage.loadGame();
			setMode(52);
			return;

		case 15: // PLAY SOUND: trigger clip
			TwentyFour.soundPlayer.play(sequence[seqPos + 1]);
			seqPos += 2;
			break;

		default:
			return;
		}
	}

	/**
	 * Loads a script by id and runs its first command at once.
	 */
	private void loadSequence(int seqId) {
		// With storyStart 16, ids 0 to 15 run without changing currentSeq, so a save point inside
		// them still records the story sequence they were called from.
		if (seqId >= storyStart) {
			hasUnlocked = false;
			currentSeq = seqId;
		}

		if (Storage.score >= unlockLevel) {
			hasUnlocked = true;
		}

		sequence = Storage.loadShorts("/seq.bin", seqId);
		seqPos = 0;

		runScript();
	}

	// =========================================
	// MODE CONTROL
	// =========================================
	public final int getMode() {
		return state;
	}

	public final void setMode(int newState) {
		// Zero and negative modes are ignored, so a backScreen of 0 or a script operand of 0 does
		// nothing.
		if (newState <= 0) {
			return;
		}

		screenChanged = false;

		state = newState;
		backScreen = 0;

		// Only the hidden state 36 and the popup state 14 keep a pending skip.
		if (state != 36 && state != 14) {
			popupForfeited = false;
		}

		// Common reset for every state: timers, scroll, wrap position and soft-key labels start
		// fresh before the state's own setup.
		frameIndex = timer = 0;
		frameStep = 1;
		scrollOffset = 0;
		nextLineOffset = -1;
		Input.clearSoftKeyLabels();
		switch (state) {

		case 2:
			// frameIcons holds three shorts per sprite (image index, x, y), and frameData holds
			// mask and duration pairs, both taken from records of /seq.bin.
			frameIcons = Storage.loadShorts("/seq.bin", 71);
			frameData = Storage.loadInts("/seq.bin", 70);
			timer = frameData[1];
			break;

		case 4: // MAIN MENU: home menu setup
			doneFocus = false;
			doneSpeed = false;
			canChoose = false;
			doneCount = false;
			showCursor = false;
			popupVisible = false;
			Storage.loadGame();
			altSelect = false;
			isAdventure = false;
			isRetry = false;
			drawMode = 1;
			// Score 68 gives the default table even though it is above storyStart; mode 52 also
			// maps 68 back to 16 when continuing.
			currentTable = (Storage.score != 68 && Storage.score >= storyStart) ? routesAlt : routesDefault;
			selectedRow = 0;
			headerText = 18;
			showHeader = true;
			Input.setSoftKeyLabel(65, 0);
			break;

		case 5:
			drawMode = 1;
			currentTable = routesShortA;
			selectedRow = 0;
			scrollOffset = 0;

			headerText = 39;
			showHeader = true;
			backScreen = 4;
			Input.setSoftKeyLabel(65, 0);
			Input.setSoftKeyLabel(22, 1);
			break;

		case 6:
			// Wraps the text for the panel drawn in render, which then falls through to draw
			// caption 69; requestExit(true) is called when this state is entered.
			wrapText(Input.textFont.stringOffsets[37], TwentyFour.screenWidth - 40, 5);
			drawMode = 1;
			captionId = 69;
			TwentyFour.requestExit(true);
			break;

		case 7: // box walk-in
			screenChanged = true;
			boxX = TwentyFour.screenWidth;

			// The box starts at the right edge, level with the chosen menu row; with row 2 and
			// rowHeight 10 that is 38 + 32 + 5 = 75.
			boxY = 38 + (selectedRow << 4) + (Input.menuFont.rowHeight >> 1);
			boxLeft = 12;
			boxRight = 164;
			boxTop = 74;
			boxBottom = 160;
			break;

		case 8: // NEW GAME: reset counters
			TwentyFour.soundPlayer.stopClip();
			loadSequence(0);
			Storage.stageLost = 0;
			Storage.totalTime = 0;
			break;

		case 9: // NAME ENTRY: input state
			drawMode = 1;
			selectedRow = 0;
			scrollOffset = 0;
			nameEntered = false;
			playerName.setLength(0);
			// The first key starts a new character even if it is the key last cycled before.
			lastKey = -1;
			Input.setSoftKeyLabel(22, 1);
			break;

		case 10: // STAGE SELECT: choose level
			Input.clearSoftKeyLabels();
			nextSeq = 66;
			selectedSlot = 1;
			drawMode = 2;
			// The sweep line restarts just below the top bar image 41.
			scrollY = ImageLoader.images[41].getHeight();
			// A station index left over from a previous, longer map is reset to the first station.
			if (stationIndex >= stations.length) {
				stationIndex = 0;
				currentStation = stations[0];
			}
			if (advanceOk())
				Input.setSoftKeyLabel(68, 0);
			screenChanged = true;
			break;

		case 11: // box walk-out
			screenChanged = true;
			break;

		case 14: // OVERLAY OPEN: text popup
		{
			resetBox();

			popupForfeited = false;
			showCursor = true;

			short offset = Input.textFont.stringOffsets[nextSeq];
			Input.clearSoftKeyLabels();

			wrapText(offset, TwentyFour.screenWidth - 40, 5);
			cursorBlink = 15;
			screenChanged = true;
			break;
		}

		case 15: // CAPTION
			timer = 20;
			screenChanged = true;
			break;

		case 18: // SLOT OVERVIEW: initial focus
			subState = 0;
			// Focus starts on the current station's slot; a station with none looks for the first
			// slot after 0 that is not -66. With slotState {-66,-66,-67,...} slot 1 is skipped and
			// slot 2 chosen; if every slot is -66 it falls back to the main menu.
			selectedSlot = currentStation.slot;
			if (selectedSlot == 0)
				do {
					selectedSlot++;
					if (selectedSlot >= slotIcons.length) {
						setMode(4);
						return;
					}
				} while (slotState[selectedSlot] == -66);
			screenChanged = true;
			break;

		case 19: // SLOT DETAIL: show data
			Input.setSoftKeyLabel(65, 0);
			screenChanged = true;
			break;

		case 20:
		case 22: // FADE OUT
			Input.clearSoftKeyLabels();
			// Fade runs three frames: timer 2, 1, 0, then the next state.
			timer = 2;
			break;

		case 21: // RESULTS: start the stage game
			ImageLoader.preloading = true;
			screenChanged = true;
			// The 60-frame timer paces the results lines in paintResults; adventure play skips the
			// results screen, so it starts at 0.
			timer = isAdventure ? 0 : 60;
			// The pause option list is fixed here because handleInput reuses options for mini-game
			// screens.
			options = (!hasUnlocked && !isAdventure) ? optionsFull : optionsMin;
			scrollX = TwentyFour.screenWidth;
			forfeited = false;
			savedTime = Storage.totalTime;
			penalty = 0;
			elapsedClock[0] = 0;
			elapsedClock[1] = 0;
			elapsedClock[2] = 0;
			timeRecorded = false;
			TwentyFour.soundPlayer.stopClip();
			// The route id picks the mini-game and how the route's values fill its statics; score
			// always passes the assigned slot as level. nextSeq becomes the text shown by pause
			// option 54.
			switch (currentRoute.id) {

			case 0:
				ImageLoader.preloading = true;
				GameWorld.playerMode = 0;
				nextSeq = 72;
				GameWorld.levelType = currentRoute.score;
				GameWorld.pathIndex = currentRoute.values[0];
				GameWorld.maxBots = currentRoute.values[1];
				GameWorld.botHits = currentRoute.values[2];
				GameWorld.botSpeed = 1;
				TwentyFour.setNextScreen(new GameWorld(), true);
				break;

			case 1:
				ImageLoader.preloading = true;
				nextSeq = 75;
				GameScreen2.stage = currentRoute.score;
				GameScreen2.enemyCount = 3;
				GameScreen2.moveStep = 1;
				TwentyFour.setNextScreen(new GameScreen2(), true);
				break;

			case 2:
				nextSeq = 69;
				FlipGame.level = currentRoute.score;
				FlipGame.timeLimit = currentRoute.values[0];
				FlipGame.forcedBoard = currentRoute.values[1];
				FlipGame.forcedHardness = currentRoute.values[2];
				TwentyFour.setNextScreen(new FlipGame(), true);
				break;

			case 3:
				ImageLoader.preloading = true;
				nextSeq = 68;
				PipeGame.level = currentRoute.score;
				PipeGame.timeLimit = currentRoute.values[0];
				PipeGame.forcedBoard = currentRoute.values[1];
				TwentyFour.setNextScreen(new PipeGame(), true);
				break;

			case 4:
				ImageLoader.preloading = true;
				nextSeq = 70;
				PlayScreen.level = currentRoute.score;
				PlayScreen.timeLimit = 180;
				TwentyFour.setNextScreen(new PlayScreen(), true);
				break;

			case 5:
				ImageLoader.preloading = true;
				nextSeq = 71;
				GameScreen3.twoPlayer = 1;
				GameScreen3.level = currentRoute.score;
				TwentyFour.setNextScreen(new GameScreen3(), true);
				break;

			case 6:
				nextSeq = 74;
				PuzzleScreen.difficulty = currentRoute.score;
				PuzzleScreen.forcedWordIndex = currentRoute.values[0];
				TwentyFour.setNextScreen(new PuzzleScreen(), true);
				break;

			case 7:
				ImageLoader.preloading = true;
				nextSeq = 67;
				CodeBreakerScreen.level = currentRoute.score;
				CodeBreakerScreen.maxTime = 60;
				TwentyFour.setNextScreen(new CodeBreakerScreen(), true);
				break;

			case 8:
				ImageLoader.preloading = true;
				nextSeq = 73;
				GameWorld.playerMode = 1;
				GameWorld.levelType = currentRoute.score;
				GameWorld.pathIndex = currentRoute.values[0];
				GameWorld.botHits = currentRoute.values[1];
				GameWorld.lives = currentRoute.values[2];
				TwentyFour.setNextScreen(new GameWorld(), true);
				break;

			case 9:
				ImageLoader.preloading = true;
				nextSeq = 76;
				GameScreen3.twoPlayer = 0;
				GameScreen3.level = currentRoute.score;
				GameScreen3.distanceGoal = currentRoute.values[0];
				GameScreen3.timeLimit = currentRoute.values[1];
				TwentyFour.setNextScreen(new GameScreen3(), true);
				break;

			default:
				break;
			}
			break;

		case 23: // UNLOCKED LEVELS LIST
		{
			isAdventure = true;
			drawMode = 1;
			// Rows are reset first so a rating cleared since the last visit no longer shows its
			// row.
			for (int i = 0; i < levelRows.length; i++) {
				levelRows[i] = emptyRow[0];
			}
			int baseLength = 0;
			for (int i = 0; i < Storage.ratings.length; i++) {
				if (Storage.ratings[i] == 1) {
					levelRows[baseLength] = levelMap[i];
					baseLength++;
				}
			}
			currentTable = levelRows;
			selectedRow = 0;
			headerText = 11;
			showHeader = true;
			backScreen = 4;
			Input.setSoftKeyLabel(65, 0);
			Input.setSoftKeyLabel(22, 1);
			break;
		}

		case 24:
			// Modes 24 to 32 each load sequence number mode minus 20.
			loadSequence(4);
			break;

		case 25:
			loadSequence(5);
			break;

		case 26:
			loadSequence(6);
			break;

		case 27:
			loadSequence(7);
			break;

		case 28:
			loadSequence(8);
			break;

		case 29:
			loadSequence(9);
			break;

		case 30:
			loadSequence(10);
			break;

		case 31:
			loadSequence(11);
			break;

		case 32:
			loadSequence(12);
			break;

		case 33: // CLOCK RUN
			screenChanged = true;
			Storage.startTimer();
			// The clock runs for 45 frames before update calls runScript.
			timer = 45;
			break;

		case 35: // RESET MAP: clear state
			for (int i = 0; i < slotState.length; i++)
				slotState[i] = -66;
			stations = null;
			currentStation = null;
			currentRoute = null;
			break;

		case 37:
			drawMode = 1;
			currentTable = choiceRow;
			selectedRow = 0;
			// The sound row's label follows the saved sound flag each time the list opens.
			choiceRow[0][0] = Storage.soundOn ? 34 : 35;
			headerText = 8;
			showHeader = true;
			backScreen = 4;
			Input.setSoftKeyLabel(65, 0);
			Input.setSoftKeyLabel(22, 1);
			break;

		case 38:
			// extraCount counts pages scrolled forward in the text panel, so it starts at the
			// first page.
			extraCount = 0;
			resetBox();
			wrapText(Input.textFont.stringOffsets[36], TwentyFour.screenWidth - 40, 5);
			Input.setSoftKeyLabel(22, 1);
			break;

		case 39: // CHARACTER PAGES
			// All images are released and the selection set loaded; introActive then holds every
			// other update until loading ends.
			ImageLoader.releaseAll();
			TwentyFour.uiManager.startLoad(selectIds);
			introActive = true;
			ImageLoader.preloading = true;
			wrapText(Input.textFont.stringOffsets[characterTextIds[selectedIndex]], TwentyFour.screenWidth - 90, 5);
			Input.setSoftKeyLabel(22, 1);
			break;

		case 40:
			loadSequence(13);
			break;

		case 41:
			Input.setSoftKeyLabel(49, 1);
			break;

		case 45:
			drawMode = 1;
			break;

		case 51:
			currentTable = routesShortA;
			selectedRow = 0;
			scrollOffset = 0;
			headerText = nextHeader;
			showHeader = true;
			screenChanged = true;
			break;

		case 52: // CONTINUE: restore player name and story
			TwentyFour.soundPlayer.stopClip();
			playerName.setLength(0);
			// Storage keeps the name as 8 chars padded with '\0', which are dropped here.
			for (int i = 0; i < Storage.playerName.length; i++) {
				if (Storage.playerName[i] != '\0')
					playerName.append(Storage.playerName[i]);
			}
			encodedName[0] = new byte[playerName.length()];
			for (int i = 0; i < playerName.length(); i++) {
				encodedName[0][i] = Input.textFont.charMap[playerName.charAt(i)];
			}
			// A save holding 68 continues from sequence 16.
			if (Storage.score == 68)
				Storage.score = 16;
			loadSequence(Storage.score);
			break;

		case 53:
			// Picker covers slots 1 to 4 only, starting at 1.
			selectedSlot = 1;
			Input.clearSoftKeyLabels();
			Input.setSoftKeyLabel(22, 1);
			break;

		case 54:
			drawMode = 1;
			currentTable = routesShortB;
			selectedRow = 0;
			scrollOffset = 0;
			headerText = 86;
			backScreen = 4;
			showHeader = true;
			Input.setSoftKeyLabel(65, 0);
			Input.setSoftKeyLabel(22, 1);
			break;

		case 59:
			// Drives the crosshair move animation, reading slideFromX and slideFromY set by state
			// 34; bonusCount is only decremented by state 59.
			timer = 8;
			bonusCount = 10;
			screenChanged = true;
			break;

		case 61:
			drawMode = 1;
			currentTable = routesShortC;
			selectedRow = 0;
			scrollOffset = 0;
			headerText = 17;
			showHeader = true;
			Input.clearSoftKeyLabels();
			Input.setSoftKeyLabel(65, 0);
			break;

		case 63: // AWARD PAGE
			ImageLoader.releaseAll();
			TwentyFour.uiManager.startLoad(selectIds);
			introActive = true;
			ImageLoader.preloading = true;
			Input.setSoftKeyLabel(65, 0);

			choiceResult = -1;
			// The picked outcome shows text 46 to 50 and sets Storage.flags[outcome], which
			// paintDetail reads to show that character. Outcome 0 sets canChoose, which
			// pickOutcome needs before offering outcomes 1 to 3.
			choiceResult = altSelect ? pickOutcome() : pickSpecialOutcome();
			if (choiceResult != -1) {
				int id = 0;
				switch (choiceResult) {
				case 0:
					id = 46;
					canChoose = true;
					break;

				case 1:
					doneSpeed = true;
					id = 47;
					break;

				case 2:
					doneFocus = true;
					id = 48;
					break;

				case 3:
					doneCount = true;
					id = 49;
					break;

				case 4:
					id = 50;
					break;

				default:
					break;
				}
				wrapText(Input.textFont.stringOffsets[id], TwentyFour.screenWidth - 90, 7);
				Storage.flags[choiceResult] = 1;
				Storage.saveGame();
				Input.setSoftKeyLabel(65, 0);
				return;
			}
			Input.clearSoftKeyLabels();
			break;

		case 64:
			altSelect = true;
			// Score is reset to 0 so Continue no longer restores the finished story, and the run's
			// total time is offered to the best-times table.
			Storage.score = 0;
			saveScores(Storage.totalTime);
			if (pickOutcome() != -1)
				pendingAction = true;
			else
				altSelect = false;
			break;

		case 65:
			if (pickSpecialOutcome() != -1)
				hasAward = true;
			break;

		case 66:
			Input.setSoftKeyLabel(22, 1);
			break;

		case 68:
			extraCount = 0;
			resetBox();
			showCursor = true;
			wrapText(Input.textFont.stringOffsets[6], TwentyFour.screenWidth - 40, 5);
			Input.setSoftKeyLabel(22, 1);
			break;

		default:
			break;
		}

		// States that allow the pause overlay get the pause label on the right soft key.
		if (screenChanged) {
			Input.setSoftKeyLabel(49, 1);
		}

		redraw = true;
	}

	/**
	 * Returns the first outcome not yet awarded, in this order: 0 until canChoose is set, 1 under
	 * three hours, 2 under two hours, 3 when no stage was lost, else -1.
	 */
	private final int pickOutcome() {
		if (!canChoose) {
			return 0;
		}

		// Storage.totalTime counts seconds, as the painters format it with /3600, so 60 * 60 * 3 is
		// 10800 seconds; a run of 2:30:00 (9000 s) qualifies for 1 and, once 1 is done, fails 2.
		if (!doneSpeed && Storage.totalTime < 60 * 60 * 3) {
			return 1;
		}

		if (!doneFocus && Storage.totalTime < 60 * 60 * 2) {
			return 2;
		}

		if (!doneCount && Storage.stageLost == 0) {
			return 3;
		}

		return -1;
	}

	/**
	 * Outcome 4 is given once: only while flags[4] is 0 and every one of the first ten records
	 * entries is nonzero.
	 */
	private static int pickSpecialOutcome() {
		if (Storage.flags[4] == 0) {

			boolean allDone = true;
			for (int i = 0; i < 10; i++) {
				if (Storage.records[i] == 0) {
					allDone = false;
					break;
				}
			}

			return allDone ? 4 : -1;
		}
		return -1;
	}

	public final void update() {
		// Set every frame; the quit path clears it after handing control back to this screen.
		Input.needsClear = true;

		if (introActive) {
			// Loader pumping: when loading ends with success introActive drops; when it ends
			// without loaded, requestExit(true) is called.
			TwentyFour.pauseRequested = false;
			TwentyFour.uiManager.update();
			if (!TwentyFour.uiManager.loading) {
				if (TwentyFour.uiManager.loaded) {
					introActive = false;
					return;
				}
				TwentyFour.requestExit(true);
			}
			return;
		}

		// pause overlay is handled before the screen updates
		if (inOverlay) {
			handleInput(this);
			return;
		}

		// A back press while screenChanged is set opens the overlay before the state runs.
		if (!inOverlay && screenChanged && Input.getPressed(262144) != 0) {
			handleInput(this);
			return;
		}

		// pauseRequested set by other screens or event 213 opens the overlay in screenChanged
		// states; in any other state it is just cleared.
		if (TwentyFour.pauseRequested && screenChanged) {
			handleInput(this);
		} else if (TwentyFour.pauseRequested && !screenChanged) {
			TwentyFour.pauseRequested = false;
		}

		switch (state) {

		case 1: // Splash
			// The skip key works only after the first splash image; each image stays 30 frames and
			// frameIndex stops at 2.
			if (Input.getPressed(16) != 0 && frameIndex >= 1) {
				setMode(2);
				break;
			}
			if (timer <= 0) {
				if (frameIndex < 2) {
					frameIndex++;
					timer = 30;
				}
			} else {
				timer--;
			}
			break;

		case 2: // Intro sequence
			if (timer <= 1) {
				frameIndex++;
				// Frame count is half of frameData's length; 10 ints give frames 0 to 4, and frame
				// n lasts frameData[2n + 1] frames.
				if (frameIndex >= frameData.length >> 1) {
					frameData = null;
					setMode(20);
				} else {
					timer = frameData[(frameIndex << 1) + 1];
				}
			} else
				timer--;
			break;

		case 3: // Title screen
			if (redraw) {
				redraw = false;
				TwentyFour.soundPlayer.play(1);
			}
			if (timer <= 0) {
				// Toggles 0 and 1 every six frames.
				frameIndex = frameIndex + 1 & 1;
				timer = 5;
			} else {
				timer--;
			}
			if (Input.getPressed(16) != 0) {
				// Splash images are released and the menu set loaded before the menu is entered.
				ImageLoader.release(loadIds);
				TwentyFour.uiManager.startLoad(menuIds);
				ImageLoader.preloading = true;
				introActive = true;
				setMode(4);
			}
			break;

		case 4: // MAIN MENU: navigation
		case 23:
		case 37:
		case 54:
		case 61:
			if (Input.getPressed(1) != 0) {
				moveRow(1);
			}
			if (Input.getPressed(2) != 0) {
				moveRow(2);
			}
			// Mask 131088 combines the two masks 131072 and 16. Row 0 of the sound list toggles
			// music before its target mode is entered.
			if (Input.getPressed(131088) != 0) {
				if (selectedRow == 0 && state == 37)
					toggleMusic();
				setMode(currentTable[selectedRow][1]);
			}
			if (Input.getPressed(262144) != 0) {
				setMode(backScreen);
			}
			break;

		case 5:
			if (Input.getPressed(131072) != 0) {
				setMode(6);
			}
			if (Input.getPressed(262144) != 0) {
				setMode(backScreen);
			}
			break;

		case 7: // box walk-in
			boxX -= 12;
			// Moves 12 pixels a frame; when the left edge is reached runScript runs once, on that
			// same frame.
			if (boxX <= boxLeft) {
				boxX = boxLeft;
				runScript();
			}
			boxY -= 10;
			if (boxY <= boxTop) {
				boxY = boxTop;
			}
			boxW = boxRight - boxX;
			// Height follows the full box's 86:152 ratio; boxX 88 gives boxW 76 and boxH 76 * 86 /
			// 152 = 43.
			boxH = boxW * (boxBottom - boxTop) / (boxRight - boxLeft);
			break;

		case 9: // NAME ENTRY: input state
			if (timer <= 0) {
				frameIndex++;
				timer = 10;

				// Every 10 frames one more prompt line shows; the count holds at 3 while the name
				// is typed, then goes on, and past stepIndexes.length the script runs.
				if (frameIndex > 3 && !nameEntered)
					frameIndex = 3;

				if (frameIndex == 4) {
					Input.clearSoftKeyLabels();
					Input.setSoftKeyLabel(22, 1);
				}
				if (frameIndex > stepIndexes.length) {
					runScript();
				}
			} else {
				timer--;
			}

			if (frameIndex == 3 && !nameEntered) {
				final int oldLen = playerName.length();

				// When the multi-tap timeout runs out, the cycling character is kept and the next
				// press starts a new one.
				if (keyTimeout >= 0) {
					keyTimeout--;
					if (keyTimeout < 0) {
						newChar = true;
						charIndex = -1;
					}
				}

				handleNameKey(playerName);

				// Mask 268566528 combines 268435456 and 131072. A typed name is stored in
				// Storage.playerName after clearing all 8 places. An empty name gets the default
				// name appended and encoded, and the next confirm stores it.
				if (Input.getPressed(268566528) != 0) {
					if (!(playerName.toString()).equals("")) {
						nameEntered = true;
						encodedName[0] = new byte[playerName.length()];
						for (int i = 0; i < 8; i++) {
							Storage.playerName[i] = '\0';
						}

						for (int idx = 0; idx < playerName.length(); idx++) {
							encodedName[0][idx] = Input.textFont.charMap[playerName.charAt(idx)];
							Storage.playerName[idx] = playerName.charAt(idx);
						}
					} else {
						playerName.append("Robin");
						encodedName[0] = new byte[playerName.length()];
						for (int idx = 0; idx < playerName.length(); idx++) {
							encodedName[0][idx] = Input.textFont.charMap[playerName.charAt(idx)];
						}
					}
				}

				if (Input.getPressed(262144) != 0) {
					// Back on an empty name leaves to the main menu; otherwise it deletes one
					// character.
					if (oldLen == 0) {
						setMode(4);
					} else if (playerName.length() > 0) {
						playerName.setLength(playerName.length() - 1);
						newChar = true;
					}

				}

				final int newLen = playerName.length();
				if (oldLen == 0 && newLen > 0)
					Input.setSoftKeyLabel(23, 1);
				else if (oldLen > 0 && newLen == 0)
					Input.setSoftKeyLabel(22, 1);
			} else {
				if (Input.getPressed(262144) != 0) {
					setMode(4);
				}
			}
			break;

		case 10: // STAGE SELECT: choose level
			if (timer <= 0) {

				if (cooldown > 0)
					cooldown--;

				posX = currentStation.posX;
				posY = currentStation.posY;

				boolean move = false;

				// confirm: jump to the first open route of the lowest assigned station
				if (Input.getPressed(131072) != 0 && advanceOk()) {

					LevelSlot nextStation = null;

					// Picks the assigned, not hidden station with the lowest spacing; on equal
					// spacing the one in the lower slot is kept because the test is strict.
					for (int i = 0; i < slotState.length; i++) {
						if (slotState[i] != -67 && slotState[i] != -66 && !stations[slotState[i]].hidden) {
							if (nextStation == null
									|| stations[slotState[i]].spacing < nextStation.spacing) {
								nextStation = stations[slotState[i]];
								stationIndex = slotState[i];
							}
						}
					}

					Tile nextRoute = null;

					// The first unfinished cell becomes the route, with the station's slot as its
					// score, so the mini-game level is the slot number.
					for (int i = 0; i < nextStation.cells.length; i++) {
						if (!nextStation.cells[i].selected) {
							nextRoute = nextStation.cells[i];
							nextRoute.score = nextStation.slot;
							Input.clearSoftKeyLabels();
							break;
						}
					}

					if (nextRoute != null) {

						currentRoute = nextRoute;

						posX = 0;
						slideFromX = 0;
						posY = 0;
						slideFromY = 0;

						currentStation = nextStation;
						cooldown = 5;

						// The first confirm on a map runs the next script command instead of
						// starting the route.
						if (firstVisit) {
							firstVisit = false;
							runScript();
							return;
						}
						setMode(21);

					}

				}

				if (Input.getPressed(16) != 0) {
					setMode(18);
				}
				// previous station to the left
				else if (Input.getPressed(4) != 0 && stations.length > 1) {

					// Walks the whole ring back to the current station, keeping the greatest posX
					// still left of it and skipping hidden stations. With posX 40, 100, 70 and
					// current 100 it picks 70; with nothing to the left the index stays and no
					// move happens.
					int bestDistance = -9999;
					int bestIdx = stationIndex;

					int i = stationIndex;
					final int originalIdx = stationIndex;

					do {
						i--;
						if (i < 0)
							i = stations.length - 1;

						if (stations[i].posX > bestDistance && stations[i].posX < currentStation.posX
								&& stations[i] != currentStation && !stations[i].hidden) {
							bestDistance = stations[i].posX;
							bestIdx = i;
						}
					} while (stations[i] != currentStation);

					stationIndex = bestIdx;
					if (stationIndex != originalIdx) {
						cooldown = 5;
						move = true;
					}

				}
				// next station to the right
				else if (Input.getPressed(8) != 0 && stations.length > 1) {
					// Mirror of the left search: the smallest posX right of the current station
					// wins.
					int bestDistance = 9999;
					int bestIdx = stationIndex;

					int i = stationIndex;
					final int originalIdx = stationIndex;

					do {
						i++;
						if (i >= stations.length)
							i = 0;

						if (stations[i].posX < bestDistance && stations[i].posX > currentStation.posX
								&& stations[i] != currentStation && !stations[i].hidden) {
							bestDistance = stations[i].posX;
							bestIdx = i;
						}
					} while (stations[i] != currentStation);

					stationIndex = bestIdx;
					if (stationIndex != originalIdx) {
						cooldown = 5;
						move = true;
					}

				}
				if (move) {
					TwentyFour.soundPlayer.play(3);
					// The old position becomes the animation start before currentStation changes;
					// timer 8 then drives the slide in the else branch.
					slideFromX = posX = currentStation.posX;
					slideFromY = posY = currentStation.posY;
					currentStation = stations[stationIndex];
					timer = 8;
				}
			} else {
				// Slides from target to station as timer falls: from 40 to 120 with timer 4, posX
				// = 120 + (4 * -80 >> 3) = 80.
				posX = currentStation.posX + (timer * (slideFromX - currentStation.posX) >> 3);
				posY = currentStation.posY + (timer * (slideFromY - currentStation.posY) >> 3);
				timer--;
			}
			break;

		case 11: // box walk-out
			boxX += 12;
			if (boxX > boxRight) {
				boxX = boxRight;
				runScript();
			}
			boxW = boxRight - boxX;
			boxH = boxW * (boxBottom - boxTop) / (boxRight - boxLeft);
			break;

		case 14: // OVERLAY OPEN: text popup
			// Key 16 always advances; key 2 advances only while more text follows, key 131072 only
			// on the last page.
			if (Input.getPressed(16) != 0 || (nextLineOffset != -1 && Input.getPressed(2) != 0)
					|| (nextLineOffset == -1 && Input.getPressed(131072) != 0)) {
				// On the last page the popup closes and the script continues in the same frame.
				if (nextLineOffset == -1) {
					setMode(36);
					popupVisible = false;
					showCursor = false;
					runScript();
					return;
				}
				wrapText(-1, TwentyFour.screenWidth - 40, 5);
			}

			if (nextLineOffset == -1)
				Input.setSoftKeyLabel(65, 0);

			cursorBlink++;
			// The icon line sweeps one pixel per frame down over image 29's height, then restarts
			// at 15.
			if (cursorBlink > 15 + ImageLoader.images[29].getHeight()) {
				cursorBlink = 15;
			}
			break;

		case 18: // SLOT OVERVIEW
			if (Input.getPressed(16) != 0) {
				if (subState == 1) {
					setMode(19);
					drawMode = 2;
				} else if (subState == 2) {
					setMode(10);
				} else {
					// Assigning: the slot's old holder, if any, loses it, the current station's
					// old slot is released to -67, then the two are linked both ways.
					if (slotState[selectedSlot] != -67) {
						int stationSlot = slotState[selectedSlot];
						stations[stationSlot].slot = 0;
						slotState[selectedSlot] = -67;
					}
					TwentyFour.soundPlayer.play(5);
					if (currentStation.slot != 0) {
						int slot = currentStation.slot;
						int stationSlot = slotState[slot];
						stations[stationSlot].slot = 0;
						slotState[slot] = -67;
					}
					slotState[selectedSlot] = stationIndex;
					currentStation.slot = selectedSlot;

					setMode(10);
				}
			} else if (Input.getPressed(4) != 0 && slotIcons.length > 1) {
				// Left and right wrap at both ends and skip -66 entries.
				do {
					selectedSlot--;
					if (selectedSlot < 0)
						selectedSlot = slotIcons.length - 1;
				} while (slotState[selectedSlot] == -66);
			} else if (Input.getPressed(8) != 0 && slotIcons.length > 1) {
				do {
					selectedSlot++;
					if (selectedSlot >= slotIcons.length)
						selectedSlot = 0;
				} while (slotState[selectedSlot] == -66);
			} else if (Input.getPressed(1) != 0) {
				if (subState == 1)
					subState = 0;
				else if (subState == 2)
					subState = 1;
			} else if (Input.getPressed(2) != 0) {
				if (subState == 0)
					subState = 1;
				else if (subState == 1)
					subState = 2;
			}
			break;

		case 19: // SLOT DETAIL
			if (Input.getPressed(131088) != 0) {
				setMode(18);
				drawMode = 2;
			}
			break;

		case 20: // FADE OUT into the title
			if (timer <= 0) {
				setMode(3);
			} else
				timer--;
			break;

		case 21: // RESULTS
			Input.setSoftKeyLabel(49, 1);
			if (!isAdventure && !isRetry) {

				if (!timeRecorded) {
					timeRecorded = true;
					// Adds the start time, the penalty in minutes and the stage's minutes and
					// seconds: 3000 + 10 * 60 + (2 * 60 + 30) = 3750 seconds. timeRecorded stops
					// it from adding again on later frames.
					Storage.totalTime = savedTime + penalty * 60 + (elapsedClock[1] * 60 + elapsedClock[2]);
				}

				scrollX -= 2;
				// The ticker scrolls 2 pixels per frame and restarts once it has fully left the
				// screen with 20 pixels to spare.
				if (scrollX < -Input.textFont.measureStringById(33) - 20)
					scrollX = 0;

				// While the reveal timer runs, confirm only jumps to the end; the next confirm
				// acts.
				if (timer > 0) {
					if (Input.getPressed(131088) != 0) {
						timer = 0;
						return;
					}
					timer--;
					return;
				}
				if (Input.getPressed(131088) != 0) {

					// A won stage marks the route done and runs its hits sequence, or goes to 34
					// when hits is 0.
					if (stageWon) {
						currentRoute.selected = true;
						if (currentRoute.hits != 0) {
							nextSeq = currentRoute.hits;
							loadSequence(2);
						} else {
							setMode(34);
						}
					} else {
						// After a loss the clock moves 60 / rounds minutes: rounds 4 adds 15, so
						// 12:50 becomes 13:05 and then 1:05, as hours above 12 wrap to 1.
						clock[1] += 60 / rounds;
						if (clock[1] >= 60) {
							clock[0]++;
							if (clock[0] > 12) {
								clock[0] = 1;
							}
							clock[1] -= 60;
						}

						roundsPlayed++;

						// The map is won after rounds results, whatever their outcome.
						if (roundsPlayed >= rounds) {
							loadSequence(winSeq);
							return;
						}

						Storage.startTimer();

						if (currentRoute.misses != 0) {
							nextSeq = currentRoute.misses;
							loadSequence(3);
						} else {
							setMode(34);
						}
					}
				}
				break;
			}
			if (stageWon)
				currentRoute.selected = true;
			// Adventure and retry play skip the results screen; a finished route is recorded
			// unless it was forfeited, and the special award sequence 69 takes priority over hits.
			if (currentRoute.hits != 0) {

				if (currentRoute.selected && !forfeited) {
					Storage.records[currentRoute.id] = 1;
					Storage.saveGame();
				}
				if (pickSpecialOutcome() != -1) {
					loadSequence(69);
					return;
				}
				nextSeq = currentRoute.hits;
				loadSequence(2);
				return;
			}
			setMode(34);
			return;

		case 22: // FADE OUT
			if (timer <= 0) {
				runScript();
			} else
				timer--;
			break;

		case 33: // CLOCK RUN
			if (redraw) {
				redraw = false;
				TwentyFour.soundPlayer.play(14);
			}
			if (timer < 0) {
				runScript();
			} else {
				// Each frame advances the clock through Storage.advanceClock and formats it into
				// Storage.scratchBuffer, which render draws.
				timer -= frameStep;
				Storage.advanceClock(clock);
				Input.numberFont.formatHoursMinutesSeconds(clock[0], clock[1], clock[2], Storage.scratchBuffer, 0);
			}
			break;

		case 34: // LEVEL COMPLETE
			if (isAdventure) {
				// A finished adventure route is recorded and may open award sequence 67; otherwise
				// the level list returns.
				if (currentRoute.selected) {
					Storage.records[currentRoute.id] = 1;
					Storage.saveGame();
					if (pickSpecialOutcome() != -1) {
						loadSequence(67);
						return;
					}
				}
				setMode(23);
				return;
			}

			if (isRetry) {
				isRetry = false;
				if (currentRoute.selected && !forfeited) {
					Storage.records[currentRoute.id] = 1;
					Storage.saveGame();
				}
				// A retry records the route, then loads 69 when the special award is due, else
				// failSeq, and runs one more command at once.
				loadSequence(pickSpecialOutcome() != -1 ? 69 : failSeq);
				runScript();
				return;
			}
			if (currentRoute.selected) {
				if (stations != null) {

					LevelSlot nextStation = null;

					Tile nextRoute = null;

					boolean alt = false;

					// Repeats until a route is found: each finished station is hidden and its slot
					// set to -66, then the search runs again; if no assigned station remains,
					// failSeq loads instead.
					while (nextRoute == null) {

						for (int i = 0; i < slotState.length; i++) {
							if (slotState[i] != -67 && slotState[i] != -66 && !stations[slotState[i]].hidden) {
								if (nextStation == null
										|| stations[slotState[i]].spacing < nextStation.spacing) {
									nextStation = stations[slotState[i]];
									stationIndex = slotState[i];
								}
							}
						}

						if (nextStation == null) {
							loadSequence(failSeq);
							runScript();
							return;
						}

						for (int i = 0; i < nextStation.cells.length; i++) {
							if (!nextStation.cells[i].selected) {
								nextRoute = nextStation.cells[i];
								nextRoute.score = nextStation.slot;
								break;
							}
						}

						// station finished: hide it and free its slot
						if (nextRoute == null) {

							// Remembers that at least one station was finished, so the crosshair
							// starts its slide from the origin.
							alt = true;

							nextStation.hidden = true;

							slotState[nextStation.slot] = -66;

							nextStation = null;

						}
					}

					currentRoute = nextRoute;

					if (nextStation != null) {

						if (alt) {
							posX = 0;
							slideFromX = 0;
							posY = 0;
							slideFromY = 0;
						}
						currentStation = nextStation;
						cooldown = 5;
						// State 59 slides the crosshair, then starts the route after the 5-frame
						// cooldown.
						setMode(59);
					} else
						setMode(21);

				} else {
					loadSequence(failSeq);
					runScript();
				}
			} else {
				// A route not finished loads sequence 1 and runs its first two commands this
				// frame.
				loadSequence(1);
				runScript();
			}
			break;

		case 38:
		case 68: // TEXT PANEL
			if (Input.getPressed(262144) != 0) {
				setMode(4);
				return;
			}
			// With no advance key: key 1 goes back one page. wrapText only moves forward, so the
			// text is wrapped again from the start and extraCount pages are skipped; at extraCount
			// 2, going back wraps the first page and one more.
			if (Input.getPressed(16) == 0 && (nextLineOffset == -1 || Input.getPressed(2) == 0)) {
				if (Input.getPressed(1) != 0 && extraCount > 0) {
					extraCount--;
					wrapText((state == 68) ? Input.textFont.stringOffsets[6] : Input.textFont.stringOffsets[36], TwentyFour.screenWidth - 40, 5);
					for (int i = 0; i < extraCount; i++) {
						wrapText(-1, TwentyFour.screenWidth - 40, 5);
					}
				}
				break;
			}
			// Advance keys show the next page and count it, or leave to the main menu after the
			// last one.
			if (nextLineOffset != -1) {
				extraCount++;
				wrapText(-1, TwentyFour.screenWidth - 40, 5);
				break;
			}
			setMode(4);
			break;

		case 39: // CHARACTER PAGES
		{
			boolean moved = false;
			// Mask 262160 combines 262144 and 16; leaving swaps the character images back for the
			// menu set.
			if (Input.getPressed(262160) != 0) {
				ImageLoader.releaseAll();
				TwentyFour.uiManager.startLoad(menuIds);
				introActive = true;
				ImageLoader.preloading = true;
				setMode(4);
				return;
			}
			if (Input.getPressed(4) != 0) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = characterIds.length - 1;
				}
				moved = true;
			} else if (Input.getPressed(8) != 0) {
				selectedIndex++;
				if (selectedIndex >= characterIds.length) {
					selectedIndex = 0;
				}
				moved = true;
			}
			if (moved) {
				wrapText(Input.textFont.stringOffsets[characterTextIds[selectedIndex]], TwentyFour.screenWidth - 90, 5);
			}
			break;
		}

		case 51:
			if (Input.getPressed(1) != 0) {
				moveRow(1);
			}
			if (Input.getPressed(2) != 0) {
				moveRow(2);
			}
			if (Input.getPressed(262160) != 0) {
				// Rows are matched by text id: 40 retries through failSeq with isRetry set, 41
				// goes on through winSeq.
				if (currentTable[selectedRow][0] == 40) {
					isRetry = true;
					loadSequence(failSeq);
					setMode(36);
				} else if (currentTable[selectedRow][0] == 41) {
					isRetry = false;
					loadSequence(winSeq);
					setMode(36);
				}
			}
			break;

		case 53:
			if (Input.getPressed(4) != 0) {
				selectedSlot--;
				if (selectedSlot < 1)
					selectedSlot = 4;
			}
			if (Input.getPressed(8) != 0) {
				selectedSlot++;
				if (selectedSlot > 4)
					selectedSlot = 1;
			}
			if (Input.getPressed(16) != 0) {
				int id = selectedSlot;
				// Same effect as script command 10: the slot is marked -67 and given to the
				// current route.
				slotState[id] = -67;

				if (currentRoute != null) {
					currentRoute.score = id;
				}
				setMode(36);
			}
			if (Input.getPressed(262144) != 0)
				setMode(23);
			break;

		case 59:
			if (timer <= 0) {
				posX = currentStation.posX;
				posY = currentStation.posY;
				// After the slide, the 5-frame cooldown grows the crosshair before the route
				// starts.
				if (cooldown > 0) {
					cooldown--;
				} else {
					if (bonusCount > 0)
						bonusCount--;
					setMode(21);
				}
			} else {
				posX = currentStation.posX + (timer * (slideFromX - currentStation.posX) >> 3);
				posY = currentStation.posY + (timer * (slideFromY - currentStation.posY) >> 3);
				timer--;
			}
			break;

		case 63:
			if (choiceResult != -1) {
				// Each dismissal re-enters state 63, which picks the next outcome, so several
				// awards show one after another; when none remain the menu images load and the
				// script continues.
				if (Input.getPressed(268566528) != 0) {
					choiceResult = -1;
					setMode(state);
				}
			} else {
				ImageLoader.releaseAll();
				TwentyFour.uiManager.startLoad(menuIds);
				introActive = true;
				ImageLoader.preloading = true;
				runScript();
			}
			break;

		case 64:
			// Mode 64's award check sends the flow to sequence 68; otherwise the script continues.
			if (pendingAction) {
				loadSequence(68);
				pendingAction = false;
			} else
				runScript();
			break;

		case 65:
			if (hasAward)
				runScript();
			else
				loadSequence(56);
			break;

		case 66:
			if (Input.getPressed(262160) != 0) {
				setMode(4);
				return;
			}
			break;

		default:
			if (timer < 0) {
				runScript();
			} else
				timer -= frameStep;
			break;

		}

		// Sweep line moves down between the top bar and the bottom bar images, then restarts below
		// the top bar.
		if (drawMode == 2 && ImageLoader.images[7] != null && ImageLoader.images[41] != null) {
			scrollY += 2;
			if (scrollY > TwentyFour.screenHeight - ImageLoader.images[7].getHeight())
				scrollY = ImageLoader.images[41].getHeight();
		}

	}

	/**
	 * Receives events from the mini-games; every handled event clears keys and, except the pause
	 * event, ends by queuing key 49.
	 */
	public final void onEvent(int eventId) {
		lastEvent = eventId;
		Input.clearKeys();
		switch (lastEvent) {
		case 200:
			TwentyFour.pauseRequested = false;
			break;

		case 211: // stage won
			Input.clearSoftKeyLabels();
			// A lost stage, or a forfeited one in normal play, sets Storage.stageLost, which blocks
			// pickOutcome's outcome 3.
			if (forfeited && !isAdventure && !isRetry) {
				Storage.stageLost = 1;
				Storage.saveGame();
			}
			stageWon = true;
			TwentyFour.soundPlayer.play(4);
			Input.setSoftKeyLabel(65, 0);
			break;

		case 212: // stage lost
			Input.clearSoftKeyLabels();
			if (!isAdventure && !isRetry) {
				Storage.stageLost = 1;
				Storage.saveGame();
			}
			stageWon = false;
			TwentyFour.soundPlayer.play(6);
			Input.setSoftKeyLabel(65, 0);
			break;

		case 213: // pause menu
			// Pause from a mini-game: pauseRequested makes the next update open the overlay, and
			// optionIndex starts at 2.
			TwentyFour.pauseRequested = true;
			Input.setSoftKeyLabel(65, 0);
			optionIndex = 2;
			Storage.pauseTimer();
			return;

		default:
			return;
		}

		Input.setSoftKeyLabel(49, 1);
	}

	/**
	 * Inserts a time into the five ascending best times with its name. With {100,200,300,400,500}
	 * and 250 the search stops at index 1, entries 2 and 3 shift down and the list becomes
	 * {100,200,250,300,400}. A time above all five gives index 5 and returns false.
	 */
	private static boolean saveScores(int last) {

		int idx = 0;
		for (int i = 4; i >= 0; i--) {
			if (last > Storage.parTimes[i]) {
				idx = i + 1;
				break;
			}
		}
		if (idx <= 4) {
			for (int i = 4; i > idx; i--) {
				Storage.parTimes[i] = Storage.parTimes[i - 1];
				for (int k = 0; k < 8; k++)
					Storage.characterNames[i][k] = Storage.characterNames[i - 1][k];
			}
			Storage.parTimes[idx] = last;
			for (int k = 0; k < 8; k++)
				Storage.characterNames[idx][k] = Storage.playerName[k];
			Storage.saveGame();

			return true;
		}
		return false;
	}

	/**
	 * Fills up to maxLines of textLines from a text offset, or with -1 continues from
	 * nextLineOffset. lastTextId keeps the page start so the quit confirmation can wrap it again
	 * on cancel.
	 */
	private final void wrapText(int stringId, int width, int maxLines) {
		// Clearing only the first byte is enough, as every painter skips a line whose first byte
		// is 0.
		for (int i = 0; i < textLines.length; i++) {
			textLines[i][0] = 0;
		}

		int start;
		if (stringId == -1) {
			start = 0;
			lastTextId = nextLineOffset;
		} else {
			start = 1;
			lastTextId = stringId;
			nextLineOffset = Input.textFont.wrapLineWithSubstitutions(stringId, 0, width, textLines[0], Input.textFont.stringData, encodedName);
		}

		for (int k = start; k < maxLines && nextLineOffset != -1; k++) {
			nextLineOffset = Input.textFont.wrapLineWithSubstitutions(nextLineOffset, 0, width, textLines[k], Input.textFont.stringData, encodedName);
		}

		// look ahead: no more text after this page
		if (nextLineOffset != -1) {
			// A continuation that yields nothing more ends the text here, so no more arrow or
			// extra page appears.
			if (Input.textFont.wrapLineWithSubstitutions(nextLineOffset, 0, width, textBuffer, Input.textFont.stringData, encodedName) == -1) {
				nextLineOffset = -1;
			}
		}
	}

	/**
	 * Does two jobs: opening the pause overlay, and then, while it is open, handling submenus and
	 * the option list. Returns false only when the overlay was not open and stays closed.
	 */
	public final boolean handleInput(GameScreen screen) {
		// The icon line keeps moving while the overlay is open, since update skips the states.
		if (ImageLoader.images[33] != null) {
			cursorBlink++;
			if (cursorBlink > 15 + ImageLoader.images[33].getHeight()) {
				cursorBlink = 15;
			}
		}

		if (screen.getMode() != 213 && !inOverlay) {
			// Opens only for modes 200, 211 or 212, or for this screen while screenChanged is set,
			// and only when back is pressed or a pause is requested.
			if ((screen.getMode() != 200 && screen.getMode() != 211 && screen.getMode() != 212
					&& (!(screen instanceof GameManager) || !screenChanged))
					|| (Input.getPressed(262144) == 0 && !TwentyFour.pauseRequested)) {
				return false;
			}
			TwentyFour.soundPlayer.stopClip();
			savedLabel = Input.getSoftKeyLabel(0);
			Input.clearSoftKeyLabels();

			if (screen instanceof GameManager) {
				inOverlay = true;

				// Which options this screen offers depends on the state: a story popup can
				// forfeit, the map offers the objective text.
				if (state == 14 && !hasUnlocked) {
					options = optionsWithBack;
					optionIndex = 1;
				} else if (state == 10) {
					options = optionsMin;
					optionIndex = 2;
				} else {
					options = optionsSimple;
					optionIndex = 1;
				}

				Input.setSoftKeyLabel(65, 0);
			} else {
				// For a mini-game screen the current mode is saved and the screen switched to 213;
				// a screen in 211 gets the list without forfeit.
				TwentyFour.needsRedraw = true;
				resetBox();
				returnState = screen.getMode();
				if (screen.getMode() == 211)
					options = optionsMin;
				screen.setMode(213);
			}
			choiceRow[0][0] = Storage.soundOn ? 34 : 35;
			return true;
		}

		// quit confirmation
		if (quitConfirmOpen) {
			// Confirming the quit returns to the main menu with the menu images and hands control
			// back to this screen.
			if (Input.getPressed(131072) != 0) {
				quitConfirmOpen = false;
				showCursor = false;
				nextLineOffset = -1;
				setMode(4);
				inOverlay = false;
				TwentyFour.pauseRequested = false;
				ImageLoader.releaseAll();
				TwentyFour.uiManager.startLoad(menuIds);
				introActive = true;
				ImageLoader.preloading = true;
				Input.needsClear = false;
				TwentyFour.setNextScreen(instance, false);
				Input.clearSoftKeyLabels();
				Input.setSoftKeyLabel(65, 0);

			}
			if (Input.getPressed(262144) != 0) {
				quitConfirmOpen = false;
				showCursor = false;
				nextLineOffset = -1;
				// Cancelling puts the cursor back on the quit entry, which is found by value, and
				// restores the text and flags saved on opening.
				while (options[optionIndex] != 16)
					optionIndex++;
				showCursor = savedShowCursor;
				popupVisible = savedPopupVisible;
				wrapText(savedTextOffset, TwentyFour.screenWidth - 40, 5);
				Input.clearSoftKeyLabels();
				Input.setSoftKeyLabel(65, 0);

			}
			return true;
		}

		// objective text popup
		if (objectiveOpen) {
			// Back closes the popup; advance keys page through it and close it after the last
			// page.
			if (Input.getPressed(16) == 0 && (nextLineOffset == -1 || Input.getPressed(2) == 0)) {
				if (Input.getPressed(262144) != 0) {
					popupVisible = false;
					showCursor = false;
					objectiveOpen = false;
					Input.clearSoftKeyLabels();
					Input.setSoftKeyLabel(65, 0);
					TwentyFour.needsRedraw = true;
				}
			} else if (nextLineOffset != -1) {
				wrapText(-1, TwentyFour.screenWidth - 40, 5);
			} else {
				popupVisible = false;
				showCursor = false;
				objectiveOpen = false;
				TwentyFour.needsRedraw = true;
				Input.clearSoftKeyLabels();
				Input.setSoftKeyLabel(65, 0);
			}
			return true;
		}

		if (Input.getPressed(1) != 0) {
			// Cursor stops at both ends instead of wrapping.
			optionIndex--;
			if (optionIndex < 0)
				optionIndex = 0;
		}
		if (Input.getPressed(2) != 0) {
			optionIndex++;
			if (optionIndex >= options.length)
				optionIndex = options.length - 1;
		}
		if (Input.getPressed(131088) != 0) {
			if (optionIndex == 0)
				toggleMusic();
			else if (options[optionIndex] == 50) {
				Input.clearSoftKeyLabels();

				// Resume: this screen gets its saved key back; a mini-game returns to its saved
				// mode. Both restart Storage.startTimer.
				if (screen instanceof GameManager) {
					inOverlay = false;
					Storage.startTimer();
					TwentyFour.pauseRequested = false;
					Input.setSoftKeyLabel(savedLabel, 0);
					Input.setSoftKeyLabel(49, 1);
				} else {
					TwentyFour.needsRedraw = true;
					Storage.startTimer();
					screen.setMode(returnState);
				}
			} else if (options[optionIndex] == 16) {
				// In adventure play quit leaves at once; otherwise a confirmation text is wrapped
				// and handled by the submenu branch above.
				if (isAdventure) {
					nextLineOffset = -1;
					popupVisible = false;
					showCursor = false;
					setMode(4);
					inOverlay = false;
					TwentyFour.pauseRequested = false;
					ImageLoader.releaseAll();
					TwentyFour.uiManager.startLoad(menuIds);
					introActive = true;
					ImageLoader.preloading = true;
					Input.needsClear = false;
					TwentyFour.setNextScreen(instance, false);
				} else {
					resetBox();
					optionIndex = 0;
					quitConfirmOpen = true;
					savedShowCursor = showCursor;
					savedPopupVisible = popupVisible;
					savedTextOffset = lastTextId;
					showCursor = true;
					popupVisible = false;
					wrapText(Input.textFont.stringOffsets[272], TwentyFour.screenWidth - 40, 5);
					Input.setSoftKeyLabel(65, 0);
					Input.setSoftKeyLabel(22, 1);
				}
			} else if (options[optionIndex] == 67) { // forfeit
				TwentyFour.pauseRequested = false;
				// Forfeit on a story popup skips it and continues the script. In a mini-game it
				// adds a 10-minute penalty, marks the play as forfeited and sets the screen to 211
				// before returning here.
				if (state == 14) {
					inOverlay = false;
					nextLineOffset = -1;
					popupForfeited = true;
					Input.clearSoftKeyLabels();
					setMode(36);
					popupVisible = false;
					showCursor = false;
					runScript();
				} else {
					penalty = 10;
					forfeited = true;
					screen.setMode(211);
					ImageLoader.releaseAll();
					TwentyFour.uiManager.startLoad(menuIds);
					introActive = true;
					ImageLoader.preloading = true;
					TwentyFour.setNextScreen(instance, false);
				}
			} else if (options[optionIndex] == 54) {
				// Shows the current objective text, nextSeq, with popup icon 5.
				objectiveOpen = true;
				showCursor = true;
				popupVisible = true;
				iconId = 5;
				wrapText(Input.textFont.stringOffsets[nextSeq], TwentyFour.screenWidth - 40, 5);
				Input.clearSoftKeyLabels();
				Input.setSoftKeyLabel(22, 1);
				TwentyFour.needsRedraw = true;
			}
		}
		return true;
	}

	public final void render(Graphics gfx) {

		if (introActive) {
			TwentyFour.uiManager.render(gfx);
			return;
		}

		// Nothing is drawn while skipping or in the hidden states 36 and 35, so the last frame
		// stays on screen.
		if (popupForfeited)
			return;

		if (state == 36 || state == 35)
			return;

		if (drawMode == 1)
			paintBackground(gfx);
		else if (drawMode == 2)
			paintMap(gfx);

		int portWidth = TwentyFour.screenWidth;
		int portHeight = TwentyFour.screenHeight;

		switch (state) {

		case 1: // splash art
		{
			int baseY = portHeight - 8;

			gfx.setColor(0xFFFFFF);
			gfx.fillRect(0, 0, portWidth, portHeight);

			if (frameIndex == 0) {
				Image img = ImageLoader.images[0];
				// First splash frame: image 0 sits 4 pixels above the bottom margin and image 1 is
				// centred in the space above it.
				int py = baseY - img.getHeight() - 4;

				gfx.drawImage(img, (portWidth - img.getWidth()) >> 1, py, Graphics.LEFT | Graphics.TOP);

				img = ImageLoader.images[1];
				py -= img.getHeight();
				gfx.drawImage(img, (portWidth - img.getWidth()) >> 1, py >> 1, Graphics.LEFT | Graphics.TOP);
			} else {
				Image img = ImageLoader.images[2];
				gfx.drawImage(img, (portWidth - img.getWidth()) >> 1, (portHeight - img.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);

				int tw = Input.textFont.measureStringById(271);
				int px = (portWidth - tw) >> 1;
				int py = portHeight - (Input.textFont.rowHeight << 1);

				Input.textFont.drawStringById(gfx, px, py, 271);
			}
		}
			break;

		case 2: // intro frames: each bit of the frame mask shows one sprite
		{
			if (redraw) {
				redraw = false;
				TwentyFour.soundPlayer.play(0);
			}
			int subIndex = 0;
			// Bits 0 to 28 each pick one frameIcons triplet, so frameIcons needs 87 entries; bit
			// 29 draws text 5.
			for (int i = 0; i < 29; i++) {
				int bit = 1 << i;
				if ((frameData[frameIndex << 1] & bit) == bit)
					gfx.drawImage(ImageLoader.images[frameIcons[subIndex]], frameIcons[subIndex + 1], frameIcons[subIndex + 2], Graphics.LEFT | Graphics.TOP);
				subIndex += 3;
			}
			if ((frameData[frameIndex << 1] & (1 << 29)) == (1 << 29)) {
				Input.textFont.drawStringById(gfx, 124, 88, 5);
			}
		}
			break;

		case 3: // title
		{
			Image media = ImageLoader.images[22];
			gfx.drawImage(media, (portWidth - media.getWidth()) >> 1, (portHeight - media.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
		}
			break;

		case 4:
		case 23:
			paintList(gfx, Input.menuFont.rowHeight);
			break;

		case 5:
		{
			int hw = Input.menuFont.measureStringById(headerText);
			Input.menuFont.drawStringById(gfx, (TwentyFour.screenWidth - hw) >> 1, (TwentyFour.screenHeight - Input.menuFont.rowHeight) >> 1, headerText);
		}
			break;

		case 6:
		{
			// No break after this panel: drawing falls into the caption case and shows captionId
			// below it.
			paintBox(gfx, 16, 60, TwentyFour.screenWidth - 32, 60);
			int ypos = 68;

			for (int l = 0; l < 5; l++) {
				if (textLines[l][0] != 0) {
					Input.textFont.drawGlyphs(gfx, 24, ypos, textLines[l], textLines[l].length);
					ypos += Input.textFont.rowHeight;
				}
			}

		}
			// falls through to draw the caption

		case 15: // caption, split in two lines when too wide
		{
			int x;
			// A caption wider than the screen minus 30 is split into two centred lines, the second
			// starting where wrapLine stopped.
			if ((x = Input.menuFont.measureStringById(captionId)) > TwentyFour.screenWidth - 30) {
				int offset = Input.menuFont.stringOffsets[captionId];
				offset = Input.menuFont.wrapLine(offset, 0, TwentyFour.screenWidth - 30, textBuffer, Input.menuFont.stringData);
				x = Input.menuFont.measureBytes(textBuffer);
				Input.menuFont.drawGlyphs(gfx, (portWidth - x) >> 1, 132, textBuffer, textBuffer.length);
				int y = 132 + Input.menuFont.rowHeight;
				Input.menuFont.wrapLine(offset, 0, TwentyFour.screenWidth - 30, textBuffer, Input.menuFont.stringData);
				x = Input.menuFont.measureBytes(textBuffer);
				Input.menuFont.drawGlyphs(gfx, (portWidth - x) >> 1, y, textBuffer, textBuffer.length);
			} else
				Input.menuFont.drawStringById(gfx, (portWidth - x) >> 1, 132, captionId);

		}
			break;

		case 7: // box outline
		case 11:
			gfx.setColor(0);
			gfx.drawRect(boxX, boxY, boxW, boxH);
			break;

		case 9: // NAME ENTRY
		{
			paintBox(gfx, boxX, boxY, boxW, boxH);

			int ypos = boxY + 8;
			for (int l = 0; l < frameIndex; l++) {
				Input.textFont.drawStringById(gfx, 18, ypos, stepIndexes[l]);
				if (l == 2) {
					int x = 18 + Input.textFont.measureStringById(stepIndexes[l]);
					Input.textFont.drawText(gfx, x, ypos, playerName);
					x += Input.textFont.measureText(playerName);
					// Cursor shows for the first half of each 10-frame step, and only on the
					// typing line.
					if (timer > 5 && !nameEntered) {
						gfx.setColor(3041239);
						gfx.fillRect(x, ypos, 8, Input.textFont.rowHeight);
					}
					if (!nameEntered)
						Input.setSoftKeyLabel(65, 0);
				}
				ypos += Input.textFont.rowHeight;
			}
		}
			break;

		case 10: // STAGE SELECT
			paintStations(gfx);

			// Slot icon shows only once the crosshair slide has ended.
			if (timer <= 0 && currentStation.slot != 0) {
				gfx.drawImage(ImageLoader.images[slotIcons[currentStation.slot]], 0, ImageLoader.images[41].getHeight(), 20);
			}

			break;

		case 18: // SLOT OVERVIEW
		{
			paintStations(gfx);
			gfx.setColor(0);
			gfx.fillRect(0, ImageLoader.images[41].getHeight(), ImageLoader.images[36].getWidth(), ImageLoader.images[slotIcons[selectedSlot]].getHeight());
			gfx.drawImage(ImageLoader.images[slotIcons[selectedSlot]], (ImageLoader.images[36].getWidth() - ImageLoader.images[slotIcons[selectedSlot]].getWidth()) >> 1, ImageLoader.images[41].getHeight(), 20);
			paintCountdown(gfx, selectedSlot);

			if (slotState[selectedSlot] != -67) {
				gfx.drawImage(ImageLoader.images[50], 0, ImageLoader.images[41].getHeight(), 20);
			}

			Image tmp = ImageLoader.images[slotIcons[selectedSlot]];
			int x = ImageLoader.images[36].getWidth();

			// Shows a 13-pixel strip of image 36; subState 1 or 2 shifts the image up 13 or 26
			// pixels to show the matching row.
			gfx.setClip(0, ImageLoader.images[41].getHeight() + tmp.getHeight(), x, 13);

			int offsetY = 0;
			if (subState == 1)
				offsetY = 13;
			else if (subState == 2)
				offsetY = 26;

			int py = ImageLoader.images[41].getHeight() + tmp.getHeight();
			gfx.drawImage(ImageLoader.images[36], 0, py - offsetY, 20);
			int numSlots = 0;
			for (int j = 0; j < slotState.length; j++) {
				if (slotState[j] != -66)
					numSlots++;
			}

			// With at most one usable slot the side edges of the strip are covered, as there is
			// nothing to cycle to.
			if (numSlots <= 1) {
				gfx.setColor(0);
				gfx.fillRect(0, py, 5, ImageLoader.images[36].getHeight());
				gfx.fillRect(x - 5, py, 5, ImageLoader.images[36].getHeight());
			}

			gfx.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
		}
			break;

		case 19: // SLOT DETAIL
			paintSlots(gfx);
			break;

		case 20:
		case 22: // fade
		{
			// Grey level from the timer: 2 gives 255 - 252 = 3, 1 gives 129, 0 gives 192.
			int y = 255 - (63 << timer);
			gfx.setColor(y, y, y);
			gfx.fillRect(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
		}
			break;

		case 21:
			if (!isAdventure)
				paintResults(gfx);
			break;

		case 33: // CLOCK RUN
		{
			gfx.setColor(0);
			gfx.fillRect(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
			int x = Input.numberFont.measureBytes(Storage.scratchBuffer);
			Input.numberFont.drawGlyphs(gfx, (portWidth - x) >> 1, 100, Storage.scratchBuffer, Storage.scratchBuffer.length);
		}
			break;

		case 37:
		case 51:
		case 54:
		case 61:
			paintList(gfx, Input.menuFont.rowHeight + (Input.menuFont.rowHeight >> 1));
			if (state == 61) {
				int x = Input.textFont.measureStringById(35);
				Input.textFont.drawStringById(gfx, (TwentyFour.screenWidth - x) >> 1, 38 + Input.menuFont.rowHeight, 35);
			}
			break;

		case 38: // TEXT PANEL
		{
			// Text panel adds the TwentyFour.version string above its box.
			Input.textFont.drawText(gfx, 8, 60 - (Input.textFont.rowHeight << 1), TwentyFour.version);
			paintBox(gfx, 8, 60, TwentyFour.screenWidth - 16, 100);
			int ypos = 68;

			for (int l = 0; l < 5; l++) {
				if (textLines[l][0] != 0) {
					Input.textFont.drawGlyphs(gfx, boxLeft + 8, ypos, textLines[l], textLines[l].length);
					ypos += Input.textFont.rowHeight;
				}
			}

			int y = ImageLoader.images[45].getHeight();

			// Arrows at the bottom and top of the box show more pages ahead and pages scrolled
			// past.
			if (nextLineOffset != -1) {
				gfx.drawImage(ImageLoader.images[45], TwentyFour.screenWidth - 20, 160 - y, 20);
			}

			if (extraCount > 0) {
				gfx.drawImage(ImageLoader.images[46], TwentyFour.screenWidth - 20, 59, 20);
			}
		}
			break;

		case 39: // CHARACTER PAGES
			paintDetail(gfx);
			break;

		case 45:
		{
			int x = Input.menuFont.measureStringById(21);
			Input.menuFont.drawStringById(gfx, (portWidth - x) >> 1, portHeight >> 1, 21);
		}
			break;

		case 53:
		{
			int x = Input.menuFont.measureStringById(19);
			Input.menuFont.drawStringById(gfx, TwentyFour.screenWidth - x - 8, 4, 19);

			paintSlots(gfx);

			paintCountdown(gfx, selectedSlot);

			Image tmp = ImageLoader.images[slotIcons[selectedSlot]];
			int py = ImageLoader.images[8].getHeight();
			int px = tmp.getWidth();

			gfx.setClip(px, py, ImageLoader.images[36].getWidth(), 10);

			gfx.drawImage(ImageLoader.images[36], px, py, 20);

			gfx.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
		}
			break;

		case 59:
			paintStations(gfx);

			// The route's slot icon shows during the slide.
			gfx.drawImage(ImageLoader.images[slotIcons[currentRoute.score]], 0, ImageLoader.images[41].getHeight(), 20);

			break;

		case 63: // AWARD PAGE
			if (choiceResult != -1)
				paintPicker(gfx);
			break;

		case 66:
			paintHighScores(gfx);
			break;

		default:
			break;
		}

		if (inOverlay) {
			paintMenu(gfx);
			return;
		}
		paintOverlay(gfx);
	}

	/**
	 * Draws the text box and the icon popup on top of the state; paintMenu also uses it for the
	 * quit confirmation and the objective popup.
	 */
	public final void paintOverlay(Graphics gfx) {

		if (showCursor) {
			paintBox(gfx, boxX, boxY, boxW, boxH);

			int ypos = boxTop + 8;
			for (int l = 0; l < 5; l++) {
				if (textLines[l][0] != 0) {
					Input.textFont.drawGlyphs(gfx, boxLeft + 8, ypos, textLines[l], textLines[l].length);
					ypos += Input.textFont.rowHeight;
				}
			}

			int x = ImageLoader.images[45].getWidth();
			int y = ImageLoader.images[45].getHeight();

			if (nextLineOffset != -1) {
				gfx.drawImage(ImageLoader.images[45], boxRight - x - 4, boxBottom - y - 3, 20);
			}

			if (state == 68 && extraCount > 0) {
				gfx.drawImage(ImageLoader.images[46], boxRight - x - 4, boxTop - 1, 20);
			}
		}

		if (popupVisible && ImageLoader.images[slotIcons[iconId]] != null) {
			Image img = ImageLoader.images[slotIcons[iconId]];
			int y = img.getHeight();
			// Icon popup at x 120 with a 4-pixel frame; the sweep line crosses it at cursorBlink.
			paintBox(gfx, 120, 11, img.getWidth() + 8, y + 16);
			gfx.drawImage(img, 120, 15, 20);
			gfx.setColor(7188834);
			gfx.fillRect(120, cursorBlink, img.getWidth(), 1);

		}
	}

	/**
	 * Flips the player's sound state, plays clip 1 or stops playback, updates the sound row label
	 * and saves the options only when the stored flag differs.
	 */
	private static void toggleMusic() {

		TwentyFour.soundPlayer.setEnabled(!TwentyFour.soundPlayer.enabled);

		boolean tmp = TwentyFour.soundPlayer.enabled;

		if (tmp) {
			TwentyFour.soundPlayer.play(1);
			choiceRow[0][0] = 34;
		} else {
			TwentyFour.soundPlayer.stopClip();
			choiceRow[0][0] = 35;
		}

		if (tmp != Storage.soundOn) {
			Storage.soundOn = tmp;
			Storage.saveOptions();
		}
	}

	/**
	 * Menu backdrop: top image 8, then image 21 (drawn only when loaded) and image 10 at the right
	 * edge, then images 7 and 9 stacked at the bottom.
	 */
	public static void paintBackground(Graphics gfx) {
		gfx.drawImage(ImageLoader.images[8], 0, 0, Graphics.TOP | Graphics.LEFT);

		int py = ImageLoader.images[8].getHeight();

		if (ImageLoader.images[21] != null) {
			gfx.drawImage(ImageLoader.images[21], 0, py, Graphics.TOP | Graphics.LEFT);
		}

		gfx.drawImage(ImageLoader.images[10], TwentyFour.screenWidth - ImageLoader.images[10].getWidth(), py, Graphics.TOP | Graphics.LEFT);

		py = TwentyFour.screenHeight - ImageLoader.images[7].getHeight();

		gfx.drawImage(ImageLoader.images[7], 0, py, Graphics.LEFT | Graphics.TOP);

		py = py - ImageLoader.images[9].getHeight();
		gfx.drawImage(ImageLoader.images[9], 0, py, Graphics.LEFT | Graphics.TOP);

	}

	public static void paintScoreBar(Graphics gfx) {
		// Centres the menu font in bottom bar image 7 and draws Storage.scratchBuffer on a black
		// patch at x 71.
		int y = TwentyFour.screenHeight - ImageLoader.images[7].getHeight() + ((ImageLoader.images[7].getHeight() - Input.menuFont.rowHeight) >> 1);
		int w = Input.menuFont.measureBytes(Storage.scratchBuffer);
		gfx.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
		gfx.setColor(0);
		gfx.fillRect(22 + 49, y + 3, w + 8, Input.menuFont.rowHeight - 3);
		Input.menuFont.drawGlyphs(gfx, 22 + 49, y, Storage.scratchBuffer, Storage.scratchBuffer.length);
	}

	/**
	 * Map backdrop for drawMode 2: map image below the top bar, the sweep line, the top bar, and
	 * the bottom bars.
	 */
	private static void paintMap(Graphics gfx) {

		gfx.drawImage(ImageLoader.images[28], 0, ImageLoader.images[41].getHeight(), 20);

		gfx.setColor(7188834);
		gfx.fillRect(0, scrollY, TwentyFour.screenWidth, 1);

		gfx.drawImage(ImageLoader.images[41], 0, 0, 20);


		if (instance.state == 10 || instance.state == 59 || instance.state == 18) {

			Input.menuFont.drawStringById(gfx, 70, 11, 88);

			// difficulty stars of the current station
			if (currentStation != null) {
				int offsetX = 0;
				// Stars show only when the crosshair is still: stars 2 gives counter 3, drawn as
				// images 42, 42, 43 and then two of image 44.
				int counter = (timer <= 0) ? currentStation.stars + 1 : 0;

				for (int l = 0; l < 5; l++) {

					gfx.drawImage((l < counter) ? ImageLoader.images[(l < 2) ? 42 : 43] : ImageLoader.images[44], 108 + offsetX, 6, 20);
					offsetX += 8;
				}
			}

			if (currentStation != null) {
				// Image 40 is a strip of 7-pixel rows; the clip shows row slot, or row 5 while
				// sliding.
				int offsetY = ((timer <= 0) ? currentStation.slot : 5) * 7;
				gfx.setClip(0, 16, ImageLoader.images[40].getWidth(), 7);

				gfx.drawImage(ImageLoader.images[40], 0, 16 - offsetY, 20);
				gfx.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);

			}

		}

		int py = TwentyFour.screenHeight - ImageLoader.images[7].getHeight();
		gfx.drawImage(ImageLoader.images[7], 0, py, 20);

		py = py - ImageLoader.images[9].getHeight();
		gfx.drawImage(ImageLoader.images[9], 0, py, 20);

	}

	/**
	 * Paints a black box with a border cut from image 69, used as a 24-pixel sheet of 8-pixel
	 * tiles: corners from offsets 0 and 16, edges from offset 8. The tile grid starts 4 pixels
	 * outside the box; width 152 gives 20 columns covering 160 pixels.
	 */
	public static void paintBox(Graphics gfx, int xpos, int ypos, int width, int height) {

		// Base fill
		gfx.setColor(0);
		gfx.fillRect(xpos, ypos, width, height);

		// Grid dimension
		final int gridWidth = (width >> 3) + 1;
		final int gridHeight = (height >> 3) + 1;

		int py = ypos - 4;
		int px = xpos - 4;

		for (int row = 0; row < gridHeight; row++) {
			for (int col = 0; col < gridWidth; col++) {
				// Only draw border tiles
				if (row == 0 || col == 0 || row == gridHeight - 1 || col == gridWidth - 1) {
					int xOffset = (col == gridWidth - 1) ? 16 : (col == 0) ? 0 : 8;
					int yOffset = (row == gridHeight - 1) ? 16 : (row == 0) ? 0 : 8;
					gfx.setClip(px, py, 8, 8);
					gfx.drawImage(ImageLoader.images[69], px - xOffset, py - yOffset, 20);
					gfx.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
				}
				px += 8;
			}
			py += 8;
			px = xpos - 4;
		}
	}

	private void paintPicker(Graphics gfx) {

		gfx.setColor(0);
		gfx.fillRect(8, 44, 152, 118);
		gfx.setColor(10066329);
		gfx.drawRect(8, 44, 152, 118);

		Image tmp = ImageLoader.images[38];
		int py = 69;

		for (int i = 0; i < 6; i++) {
			gfx.drawImage(tmp, 12, py, 20);
			py += 14;
		}

		// The black backing is sized from character selectedIndex, while the image drawn is
		// character choiceResult.
		int w = ImageLoader.images[characterIds[selectedIndex]].getWidth();
		int h = ImageLoader.images[characterIds[selectedIndex]].getHeight();

		gfx.setColor(0);
		gfx.fillRect(28, 72, w + 8, h + 8);

		gfx.drawImage(ImageLoader.images[characterIds[choiceResult]], 32, 76, 20);

		int y = 76 - Input.textFont.rowHeight;
		// Seven wrapped lines are drawn, since mode 63 wraps award text with maxLines 7.
		for (int i = 0; i < 7; i++) {
			Input.textFont.drawGlyphs(gfx, 72, y, textLines[i], textLines[i].length);

			y += Input.textFont.rowHeight;
		}

	}

	private static void paintStations(Graphics gfx) {

		// crosshair grows while the cooldown runs out
		int baseSize = (5 - cooldown << 1) + 1;
		int halfSize = baseSize >> 1;

		for (int i = 0; i < stations.length; i++) {
			if (!stations[i].hidden) {
				int sx = stations[i].posX - 2;
				int sy = stations[i].posY - 2;
				gfx.setClip(sx, sy, 6, 6);
				// Station markers take one of two 6-pixel cells of image 35, chosen by whether the
				// station holds a slot.
				gfx.drawImage(ImageLoader.images[35], sx - (stations[i].slot == 0 ? 0 : 6), sy, 20);
				gfx.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);

				int labelWidth = Input.textFont.measureStringById(stations[i].labelId);
				// Labels go right of the station unless they would leave the screen, then left of
				// it.
				int labelX = stations[i].posX + 10 + labelWidth > TwentyFour.screenWidth ? (stations[i].posX - 12 - labelWidth) : (stations[i].posX + 10);

				Input.textFont.drawStringById(gfx, labelX, stations[i].posY - Input.textFont.rowHeight, stations[i].labelId);

				gfx.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);

			}
		}

		gfx.setColor(0xFFFFFF);
		// Square around posX, posY with lines from it to the screen edges; the upward line stops
		// at y 28.
		gfx.drawRect(posX - halfSize, posY - halfSize, baseSize, baseSize);
		gfx.fillRect(0, posY, posX - halfSize, 1);
		gfx.fillRect(posX + baseSize - halfSize, posY, TwentyFour.screenWidth - (posX + baseSize - halfSize), 1);
		gfx.fillRect(posX, 28, 1, posY - 28 - halfSize);
		gfx.fillRect(posX, posY + baseSize - halfSize, 1, TwentyFour.screenHeight - (posY + baseSize - halfSize));

		Image tmp = ImageLoader.images[7];
		int py = TwentyFour.screenHeight - tmp.getHeight();
		gfx.drawImage(ImageLoader.images[7], 0, py, 20);

		tmp = ImageLoader.images[9];
		gfx.drawImage(tmp, 0, py - tmp.getHeight(), 20);

	}

	/**
	 * Confirm on the map is allowed when every station holds a slot or no slot is marked -67.
	 */
	private static boolean advanceOk() {
		int numSlots = 0;
		int numEmptyStations = 0;

		for (int i = 0; i < slotState.length; i++) {
			if (slotState[i] == -67)
				numSlots++;
		}
		for (int i = 0; i < stations.length; i++) {
			if (stations[i].slot == 0)
				numEmptyStations++;
		}

		if (numEmptyStations == 0)
			return true;

		if (numSlots == 0)
			return true;

		return false;
	}

	private static void paintHighScores(Graphics gfx) {

		gfx.setColor(0);
		gfx.fillRect(8, 44, 152, 118);

		gfx.setColor(0x444444);
		for (int i = 1; i <= 3; i++) {
			gfx.fillRect(18, 48 + ((i << 1) * 11), 142, 11);
		}

		StringBuffer nameText = new StringBuffer();
		StringBuffer rankText = new StringBuffer();

		for (int i = 0; i < 5; i++) {
			rankText.setLength(0);
			rankText.append(i + 1);

			nameText.setLength(0);
			int seconds = Storage.parTimes[i];

			for (int k = 0; k < Storage.characterNames[i].length; k++) {
				if (Storage.characterNames[i][k] == '\0')
					continue;
				nameText.append(Storage.characterNames[i][k]);
			}

			nameText.append(" - ");
			// Best times are stored in seconds and split here into hours, minutes and seconds.
			Input.textFont.formatHoursMinutesSeconds(seconds / 3600, (seconds % 3600) / 60, (seconds % 60), timeText, 0);

			Input.textFont.drawText(gfx, 28, 48 + ((i + 2) * 11), rankText);
			// Name and time are right-aligned to end at x 150, the rank number at x 28.
			Input.textFont.drawText(gfx, 150 - Input.textFont.measureBytes(timeText) - Input.textFont.measureText(nameText), 48 + ((i + 2) * 11), nameText);
			Input.textFont.drawGlyphs(gfx, 150 - Input.textFont.measureBytes(timeText), 48 + ((i + 2) * 11), timeText, timeText.length);

		}
		gfx.setColor(10066329);
		gfx.drawRect(8, 44, 152, 118);

		Input.textFont.drawStringById(gfx, (TwentyFour.screenWidth - Input.textFont.measureStringById(31)) >> 1, 48, 31);

		Image tmp = ImageLoader.images[38];
		int px = 12;
		int py = 69;

		for (int i = 0; i < 6; i++) {
			gfx.drawImage(tmp, px, py, 20);
			py += 14;
		}
	}

	private static void paintDetail(Graphics gfx) {

		gfx.setColor(0);
		gfx.fillRect(8, 44, 152, 118);
		gfx.setColor(10066329);
		gfx.drawRect(8, 44, 152, 118);

		Image tmp = ImageLoader.images[38];
		int px = 12;
		int py = 69;

		for (int i = 0; i < 6; i++) {
			gfx.drawImage(tmp, px, py, 20);
			py += 14;
		}

		int w = ImageLoader.images[characterIds[selectedIndex]].getWidth();
		int h = ImageLoader.images[characterIds[selectedIndex]].getHeight();

		// locked characters show a placeholder image
		if (Storage.flags[selectedIndex] == 0) {
			w = ImageLoader.images[79].getWidth();
			h = ImageLoader.images[79].getHeight();
		}

		gfx.setColor(0);
		gfx.fillRect(28, 72, w + 8, h + 8);

		int label;
		if (Storage.flags[selectedIndex] == 0) {
			label = 40;
			gfx.drawImage(ImageLoader.images[79], 32, 76, 20);
		} else {
			label = 39;
			gfx.drawImage(ImageLoader.images[characterIds[selectedIndex]], 32, 76, 20);
		}

		Input.textFont.drawStringById(gfx, (TwentyFour.screenWidth - Input.textFont.measureStringById(label)) >> 1, 60, label);

		int y = 76;
		for (int i = 0; i < 5; i++) {
			if (textLines[i][0] == 0)
				continue;
			Input.textFont.drawGlyphs(gfx, 72, y, textLines[i], textLines[i].length);
			y += Input.textFont.rowHeight;
		}

		// Caption of the character sits beside image 75, placed just above the bottom bars.
		int mx = ImageLoader.images[9].getWidth() - 4;
		int my = TwentyFour.screenHeight - ImageLoader.images[7].getHeight() - ImageLoader.images[9].getHeight();

		gfx.drawImage(ImageLoader.images[75], mx, my, 20);

		Input.textFont.drawStringById(gfx, mx + 14, my + 1, characterLabels[selectedIndex]);
	}

	private static void paintSlots(Graphics gfx) {

		gfx.setColor(0);
		gfx.fillRect(20, 44, 152, 118);
		gfx.setColor(10066329);
		gfx.drawRect(20, 44, 152, 118);


		int py = 76;
		// row total line
		for (int i = 0; i < 4; i++) {
			gfx.drawRect(62, py, 106, 2);
			py += 27;
		}

		Image tmp = ImageLoader.images[38];
		int px = 24;
		py = 69;

		for (int i = 0; i < 6; i++) {
			gfx.drawImage(tmp, px, py, 20);
			py += 14;
		}

		tmp = ImageLoader.images[39];
		px = 43;
		py = 64;

		for (int i = 0; i < 4; i++) {

			gfx.drawImage(tmp, px, py, 20);
			py += 27;
		}

		px = 42;
		py = 52;

		for (int i = 0; i < 4; i++) {
			Input.textFont.drawStringById(gfx, px, py, labelIds[i]);
			py += 27;
		}

		tmp = ImageLoader.images[37];
		px = 56;
		py = 65;

		for (int i = 0; i < 4; i++) {
			// Marker counts come from slotCounts row selectedSlot; each marker is 21 pixels right
			// of the last.
			for (int k = 0; k < slotCounts[selectedSlot][i]; k++) {
				gfx.drawImage(tmp, px, py, 20);
				px += 21;
			}
			px = 55;
			py += 27;
		}

		// In adventure play the slot icon sits below the menu top image 8 instead of the map top
		// bar.
		gfx.drawImage(ImageLoader.images[slotIcons[selectedSlot]], 0, ImageLoader.images[isAdventure ? 8 : 41].getHeight(), 20);

		if (slotState[selectedSlot] != -67 && !isAdventure) {
			gfx.drawImage(ImageLoader.images[50], 0, ImageLoader.images[41].getHeight(), 20);
		}

	}

	/**
	 * Draws the header, then up to six rows starting at scrollOffset, highlighting selectedRow,
	 * and a bar with up and down arrows when rows lie outside the window; rh is the row spacing.
	 */
	private void paintList(Graphics gfx, int rh) {

		int ypos = 38;
		int xpos = 55;

		if (showHeader) {
			int textWidth;

			// a header wider than the screen is split in two lines
			if ((textWidth = Input.menuFont.measureStringById(headerText)) > TwentyFour.screenWidth) {
				int offset = Input.menuFont.stringOffsets[headerText];
				offset = Input.menuFont.wrapLine(offset, 0, TwentyFour.screenWidth - 40, textLines[0], Input.menuFont.stringData);
				textWidth = Input.menuFont.measureBytes(textLines[0]);
				Input.menuFont.drawGlyphs(gfx, (TwentyFour.screenWidth - textWidth) >> 1, 38, textLines[0], textLines[0].length);
				ypos = 38 + rh;
				Input.menuFont.wrapLine(offset, 0, TwentyFour.screenWidth - 40, textLines[0], Input.menuFont.stringData);
				textWidth = Input.menuFont.measureBytes(textLines[0]);
				Input.menuFont.drawGlyphs(gfx, (TwentyFour.screenWidth - textWidth) >> 1, ypos, textLines[0], textLines[0].length);
				ypos += rh;
			} else {

				Input.menuFont.drawStringById(gfx, (TwentyFour.screenWidth - textWidth) >> 1, ypos, headerText);
				// A one-line header leaves an empty row below it before the list starts.
				ypos += rh << 1;
			}
		}

		for (int i = scrollOffset; i < currentTable.length && i < scrollOffset + 6; i++) {

			if (i == selectedRow) {
				gfx.setColor(0);
				gfx.fillRect(xpos - 4, ypos, TwentyFour.screenWidth - (xpos - 4), Input.menuFont.rowHeight);
				gfx.setColor(4784128);
				gfx.drawRect(xpos - 4, ypos, TwentyFour.screenWidth - (xpos - 4), Input.menuFont.rowHeight);
			}

			Input.menuFont.drawStringById(gfx, 55, ypos, currentTable[i][0]);

			ypos += rh;
		}

		if (ImageLoader.images[46] != null) {
			xpos -= ImageLoader.images[46].getWidth() + 10;
		}

		int barY = 38 + (rh << 1);
		int barHeight = rh * 6;

		if (scrollOffset > 0 || currentTable.length > scrollOffset + 6) {
			gfx.setColor(0);
			gfx.fillRect(xpos - 1, barY - 2, ImageLoader.images[46].getWidth() + 1, barHeight + 4);
			gfx.setColor(0xFFFFFF);
			gfx.drawRect(xpos - 1, barY - 2, ImageLoader.images[46].getWidth() + 1, barHeight + 4);
		}

		if (scrollOffset > 0) {
			gfx.drawImage(ImageLoader.images[46], xpos, barY, 20);
		}

		if (currentTable.length > scrollOffset + 6) {
			gfx.drawImage(ImageLoader.images[45], xpos, barY + barHeight - ImageLoader.images[45].getHeight(), 20);

		}
		// Lists with a back target set label 22 on the right soft key each time they are painted.
		if (backScreen != 0)
			Input.setSoftKeyLabel(22, 1);
	}

	/**
	 * Paints the pause box: title, the run time unless in adventure play, a highlight bar, then
	 * the options, with entry 0 taken from choiceRow.
	 */
	public static void paintMenu(Graphics gfx) {

		gfx.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);

		if (objectiveOpen) {
			instance.paintOverlay(gfx);
			return;
		}

		if (quitConfirmOpen) {
			instance.paintOverlay(gfx);
			return;
		}

		paintBox(gfx, 20, 20, TwentyFour.screenWidth - 40, TwentyFour.screenHeight - 40);

		Input.menuFont.drawStringById(gfx, (TwentyFour.screenWidth - Input.menuFont.measureStringById(53)) >> 1, 40, 53);

		if (!isAdventure) {
			Input.menuFont.formatHoursMinutesSeconds(Storage.totalTime / 3600, (Storage.totalTime % 3600) / 60, Storage.totalTime % 60, timeText, 0);

			Input.menuFont.drawGlyphs(gfx, (TwentyFour.screenWidth - Input.menuFont.measureBytes(timeText)) >> 1, 40 + Input.menuFont.rowHeight, timeText, timeText.length);
		}

		gfx.setColor(10354688);
		// Highlight row is optionIndex + 2 rows below y 40, matching the rows the options are
		// drawn on.
		gfx.fillRect((TwentyFour.screenWidth - cursorWidth) >> 1, 40 + ((optionIndex + 2) * Input.menuFont.rowHeight), cursorWidth, Input.menuFont.rowHeight);

		for (int i = 0; i < options.length; i++) {
			if (i == 0) {
				Input.menuFont.drawStringById(gfx, (TwentyFour.screenWidth - Input.menuFont.measureStringById(choiceRow[0][0])) >> 1, 40 + ((i + 2) * Input.menuFont.rowHeight), choiceRow[0][0]);
				continue;
			}
			Input.menuFont.drawStringById(gfx, (TwentyFour.screenWidth - Input.menuFont.measureStringById(options[i])) >> 1, 40 + ((i + 2) * Input.menuFont.rowHeight), options[i]);

		}
	}

	/**
	 * Result lines appear as the 60-frame timer falls below 50, 40, 30 and 20: start time, stage
	 * time, penalty in minutes on red, then the new total.
	 */
	private static void paintResults(Graphics gfx) {

		paintBox(gfx, 10, 40, TwentyFour.screenWidth - 20, TwentyFour.screenHeight - 80);

		int y = 50;
		Image img = ImageLoader.images[38];

		for (int i = 0; i < 6; i++) {
			gfx.drawImage(img, 10, y, 20);
			y += img.getHeight();
		}

		// Heading 83 after a win, 84 after a loss.
		int string = stageWon ? 83 : 84;

		Input.menuFont.drawStringById(gfx, (TwentyFour.screenWidth - Input.menuFont.measureStringById(string)) >> 1, 50, string);

		y = 50 + (Input.menuFont.rowHeight << 1);


		// lines appear one after another while the timer runs down
		if (timer < 50) {
			int bonusText = 28;
			int bonusWidth = Input.textFont.measureStringById(bonusText);
			Input.textFont.drawStringById(gfx, (TwentyFour.screenWidth >> 1) - bonusWidth, y, bonusText);
			Input.textFont.formatHoursMinutesSeconds(savedTime / 3600, (savedTime % 3600) / 60, (savedTime % 60), timeText, 0);
			Input.textFont.drawGlyphs(gfx, (TwentyFour.screenWidth >> 1) + 8, y, timeText, timeText.length);
		}

		y += Input.menuFont.rowHeight;
		if (timer < 40) {
			int bonusText = 29;
			int bonusWidth = Input.textFont.measureStringById(bonusText);
			Input.textFont.drawStringById(gfx, (TwentyFour.screenWidth >> 1) - bonusWidth, y, bonusText);
			Input.textFont.formatHoursMinutesSeconds(elapsedClock[0], elapsedClock[1], elapsedClock[2], timeText, 0);
			Input.textFont.drawGlyphs(gfx, (TwentyFour.screenWidth >> 1) + 8, y, timeText, timeText.length);
		}

		y += Input.menuFont.rowHeight;
		if (penalty != 0 && timer < 30) {
			int bonusText = 27;
			int bonusWidth = Input.textFont.measureStringById(bonusText);

			Input.textFont.drawStringById(gfx, (TwentyFour.screenWidth >> 1) - bonusWidth, y, bonusText);
			Input.textFont.formatHoursMinutesSeconds(0, penalty, 0, timeText, 0);

			int timeWidth = Input.textFont.measureBytes(timeText);
			gfx.setColor(0xFF0000);
			gfx.fillRect((TwentyFour.screenWidth >> 1) + 6, y, timeWidth + 4, Input.textFont.rowHeight);

			Input.textFont.drawGlyphs(gfx, (TwentyFour.screenWidth >> 1) + 8, y, timeText, timeText.length);
			y += Input.menuFont.rowHeight;
		}

		if (timer < 20) {
			int bonusText = 30;
			int bonusWidth = Input.textFont.measureStringById(bonusText);
			Input.textFont.drawStringById(gfx, (TwentyFour.screenWidth >> 1) - bonusWidth, y, bonusText);
			Input.textFont.formatHoursMinutesSeconds(Storage.totalTime / 3600, (Storage.totalTime % 3600) / 60, Storage.totalTime % 60, timeText, 0);
			Input.textFont.drawGlyphs(gfx, (TwentyFour.screenWidth >> 1) + 8, y, timeText, timeText.length);
		}

	}

	// multi-tap text entry: repeated presses of a key cycle through its characters
	private static void cycleChar(char[] keys, StringBuffer buffer) {
		// Pressing 2 twice gives "A" then "B" in the same place; after the timeout or another key
		// the next press appends.
		charIndex++;
		if (charIndex >= keys.length) {
			charIndex = 0;
		}
		// For the code buffer no cycling happens: the table's last entry is appended and charIndex
		// reset.
		if (buffer == codeBuffer) {
			if (codeBuffer.length() < 10) {
				codeBuffer.append(keys[keys.length - 1]);
			}
			charIndex = -1;
		} else {
			if (newChar) {
				if (buffer.length() < 8) {
					buffer.append(keys[charIndex]);
				} else {
					// a full name takes no letter, and the next press is a new character again
					return;
				}
			} else {
				// Replaces the last character of the name; an error from setCharAt is caught and
				// ignored.
				try {
					buffer.setCharAt(playerName.length() - 1, keys[charIndex]);
				} catch (Throwable ignored) {
				}
			}
			keyTimeout = 10;
		}
		newChar = false;
	}

	/**
	 * Checks one key per call in a fixed order; the first pressed key handled wins and returns.
	 */
	private final void handleNameKey(StringBuffer buffer) {
		if (Input.getPressed(4194304) != 0) {
			if (buffer.length() > 0) {
				buffer.setLength(buffer.length() - 1);
				newChar = true;
			}
			return;
		}
		// Keys 0 and 1 append their digit directly and always start a new character.
		if (Input.getPressed(64) != 0) {
			if (buffer == codeBuffer && buffer.length() < 10 || buffer == playerName && buffer.length() < 8) {
				buffer.append('0');
			}
			lastKey = 64;
			newChar = true;
			return;
		}
		if (Input.getPressed(256) != 0) {
			if (buffer == codeBuffer && buffer.length() < 10 || buffer == playerName && buffer.length() < 8) {
				buffer.append('1');
			}
			lastKey = 256;
			newChar = true;
			return;
		}
		if (Input.getPressed(512) != 0) {
			// Pressing a different key during cycling keeps the old character and starts a new
			// one.
			if (charIndex != -1 && lastKey != 512) {
				newChar = true;
				charIndex = -1;
			}
			cycleChar(keyChars2, buffer);
			lastKey = 512;
			return;
		}
		if (Input.getPressed(1024) != 0) {
			if (charIndex != -1 && lastKey != 1024) {
				newChar = true;
				charIndex = -1;
			}
			cycleChar(keyChars3, buffer);
			lastKey = 1024;
			return;
		}
		if (Input.getPressed(2048) != 0) {
			if (charIndex != -1 && lastKey != 2048) {
				newChar = true;
				charIndex = -1;
			}
			cycleChar(keyChars4, buffer);
			lastKey = 2048;
			return;
		}
		if (Input.getPressed(4096) != 0) {
			if (charIndex != -1 && lastKey != 4096) {
				newChar = true;
				charIndex = -1;
			}
			cycleChar(keyChars5, buffer);
			lastKey = 4096;
			return;
		}
		if (Input.getPressed(8192) != 0) {
			if (charIndex != -1 && lastKey != 8192) {
				newChar = true;
				charIndex = -1;
			}
			cycleChar(keyChars6, buffer);
			lastKey = 8192;
			return;
		}
		if (Input.getPressed(16384) != 0) {
			if (charIndex != -1 && lastKey != 16384) {
				newChar = true;
				charIndex = -1;
			}
			cycleChar(keyChars7, buffer);
			lastKey = 16384;
			return;
		}
		if (Input.getPressed(32768) != 0) {
			if (charIndex != -1 && lastKey != 32768) {
				newChar = true;
				charIndex = -1;
			}
			cycleChar(keyChars8, buffer);
			lastKey = 32768;
			return;
		}
		if (Input.getPressed(65536) != 0) {
			if (charIndex != -1 && lastKey != 65536) {
				newChar = true;
				charIndex = -1;
			}
			cycleChar(keyChars9, buffer);
			lastKey = 65536;
			return;
		}
	}

	/**
	 * Direction 1 moves up and 2 down, clamped to the table; the window scrolls one row when the
	 * selection leaves the six visible rows.
	 */
	private void moveRow(int direction) {
		if (direction == 1) {
			selectedRow--;
			if (selectedRow < 0) {
				selectedRow = 0;
			}
			if (selectedRow < scrollOffset)
				scrollOffset = selectedRow;
		} else if (direction == 2) {
			selectedRow++;
			if (selectedRow >= currentTable.length) {
				selectedRow = currentTable.length - 1;
			}
			if (selectedRow >= (scrollOffset + 6))
				scrollOffset++;
		}
	}

	/**
	 * Draws a two-line title box sized to the wider line: text 83 when mode is 211 else 84,
	 * then the text messageId.
	 */
	public static void paintTitle(Graphics gfx, int mode, int messageId) {

		int headingId = mode == 211 ? 83 : 84;
		int w1 = Input.menuFont.measureStringById(headingId);
		int w2 = Input.menuFont.measureStringById(messageId);

		paintBox(gfx, ((TwentyFour.screenWidth - ((w1 > w2) ? w1 : w2)) >> 1) - 6, 16, ((w1 > w2) ? w1 : w2) + 16, (Input.menuFont.rowHeight << 1) + 8);

		Input.menuFont.drawStringById(gfx, (TwentyFour.screenWidth - w1) >> 1, 20, headingId);
		Input.menuFont.drawStringById(gfx, (TwentyFour.screenWidth - w2) >> 1, 20 + Input.menuFont.rowHeight, messageId);
	}

	public static void paintCountdown(Graphics gfx, int slot) {
		// Slot 0 draws nothing; otherwise row slot of the 7-pixel strip image 40 is shown at y 2.
		if (slot != 0) {
			int py = slot * 7;

			gfx.setClip(0, 2, ImageLoader.images[40].getWidth(), 7);
			gfx.drawImage(ImageLoader.images[40], 0, 2 - py, 20);
			gfx.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
		}
	}

	/**
	 * Full text box of 152 by 86 pixels at x 12, y 74.
	 */
	private static void resetBox() {
		boxLeft = 12;
		boxRight = 164;
		boxTop = 74;
		boxBottom = 160;
		boxX = boxLeft;
		boxY = boxTop;
		boxW = boxRight - boxLeft;
		boxH = boxBottom - boxTop;
	}
}
