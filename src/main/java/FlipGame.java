/*
 * Runs a timed tile-flipping puzzle on a byte grid whose cells hold states 0, 1 or 2. The
 * constructor starts an image load when needed and builds a board. update first drives that load,
 * then builds the board again once it succeeds, or asks the app to exit if it fails. In play it
 * moves a cursor and, on each fire press, cycles the cursor tile plus its four neighbours. Turning
 * every tile to state 2 sets mode 211 and running past timeLimit sets 212; both then count
 * pauseTicks down before render shows the title and a key returns to GameManager. The mode lives
 * in the static screen field, which this class writes only through setMode so that
 * GameManager.instance hears each change.
 */
import javax.microedition.lcdui.Graphics;

public final class FlipGame implements GameScreen {
    /**
     * Current mode: 200 in play, 211 after a win and 212 after a time-out; 213 makes render paint
     * GameManager's menu over the board.
     */
    public static int screen;
    public static int level = 0;
    /**
     * Seconds allowed per board; the time-out fires only once elapsed is strictly greater, so at
     * exactly 60 the countdown still shows 0:00.
     */
    public static int timeLimit = 60;
    /**
     * Board id used in place of the random pick when not -1.
     */
    public static int forcedBoard = -1;
    /**
     * Replaces the level-based hardness unless it is -1; while it stays 0, every board comes from
     * easyBoardIds.
     */
    public static int forcedHardness = 0;
    /**
     * True until update sees the loader finish; while set, update and render deal only with the
     * loader.
     */
    public boolean introPending = true;
    /**
     * render reads ImageLoader.images[51] and [52], and both ids are listed here.
     */
    public int[] imageIds = new int[] {21,7,9,8,10,51,52,40,46,45,69};
    /**
     * Level ids passed to Storage.loadLevel; initBoard picks from this pool or hardBoardIds
     * depending on hardMode.
     */
    public final int[] easyBoardIds = new int[] { 65, 66, 67, 68, 69 };
    public final int[] hardBoardIds = new int[] { 70, 71, 72, 73, 74, 75, 76 };
    /**
     * Indexed board[y][x]; the cursor's right bound uses board[0].length for every row.
     */
    public byte[][] board;
    /**
     * Clamped to the board in update; initBoard does not reset the cursor, so its position carries
     * over to a rebuilt board.
     */
    public int cursorX = 1;
    public int cursorY = 1;
    /**
     * Set by initBoard; reveal reads it to decide whether state 2 cycles to 1 or straight to 0.
     */
    public static boolean hardMode = false;
    /**
     * Passed to GameManager.paintTitle: 118 after a win, 112 after a time-out.
     */
    public int messageId;
    /**
     * Ticks left before the title is painted and the leave key is accepted: 24 after a win, 18
     * after a time-out; render blinks the board while it counts down.
     */
    public int pauseTicks;

    public FlipGame() {
        // All images are released and a fresh load is started only when some of imageIds are
        // missing; update waits for the load through introPending.
        if (!ImageLoader.isLoaded(imageIds)) {
            ImageLoader.releaseAll();
            TwentyFour.uiManager.startLoad(imageIds);
        }
        // A first board is built here; update replaces it with a new random pick once loading
        // ends, and that second build calls Storage.startTimer again.
        initBoard();
    }

    private void initBoard() {
        Storage.startTimer();
        // Levels 1 and 4 default to hard boards, and every other level to easy ones.
        int hard = level == 1 || level == 4 ? 1 : 0;
        if (forcedHardness != -1) hard = forcedHardness;
        hardMode = hard == 1;
        int[] ids = hardMode ? hardBoardIds : easyBoardIds;
        // Math.abs after % keeps the index in 0..length-1 for negative draws: nextInt -7 with 5
        // ids gives -7 % 5 = -2, so the index is 2.
        int boardId = ids[Math.abs(TwentyFour.random.nextInt() % ids.length)];
        if (forcedBoard != -1) boardId = forcedBoard;
        board = Storage.loadLevel(boardId);
        setMode(200);
    }

    public final void setMode(int s) {
        screen = s;
        GameManager.instance.onEvent(s);
    }

    public final int getMode() {
        return screen;
    }

    public final void update() {
        TwentyFour.pauseRequested = false;
        Input.needsClear = true;
        // The board is built again once the intro screen reports ready; until then only the
        // loader is updated and drawn.
        if (introPending) {
            TwentyFour.uiManager.update();
            if (!TwentyFour.uiManager.loading) {
                // A load that ends without success asks the app to exit instead of starting play.
                if (TwentyFour.uiManager.loaded) {
                    initBoard();
                    introPending = false;
                } else {
                    TwentyFour.requestExit(true);
                }
            }
        } else if (!GameManager.instance.handleInput(this)) {
            if (screen == 211 || screen == 212) {
                // Keys are ignored until pauseTicks reaches zero, which is also when render starts
                // drawing the title.
                if (pauseTicks <= 0) {
                    if (Input.getPressed(131088) != 0) {
                        // Leaving frees this screen's images, starts loading GameManager.menuIds
                        // and hands control back to GameManager.instance.
                        ImageLoader.releaseAll();
                        TwentyFour.uiManager.startLoad(GameManager.menuIds);
                        ImageLoader.preloading = true;
                        GameManager.introActive = true;
                        TwentyFour.setNextScreen(GameManager.instance, false);
                    }
                } else {
                    --pauseTicks;
                }
            } else {
                // The clock runs before input, so a tick that times out still handles the keys; a
                // solving press in that same tick moves the mode on to 211.
                this.updateClock();
                // Each direction moves the cursor one cell and stops at the board edge.
                if (Input.getPressed(4) != 0 && cursorX > 0) {
                    --cursorX;
                }
                if (Input.getPressed(8) != 0 && cursorX < board[0].length - 1) {
                    ++cursorX;
                }
                if (Input.getPressed(1) != 0 && cursorY > 0) {
                    --cursorY;
                }
                if (Input.getPressed(2) != 0 && cursorY < board.length - 1) {
                    ++cursorY;
                }
                if (Input.getPressed(16) != 0) {
                    // Every press flips a plus shape: the cursor cell and up to four neighbours,
                    // with reveal skipping the ones off the board.
                    this.reveal(cursorX, cursorY, true);
                    if (this.isSolved()) {
                        messageId = 118;
                        setMode(211);
                        // 24 ticks covers all three blink windows in render before the title
                        // appears.
                        pauseTicks = 24;
                    }
                }
            }
        }
    }

    // Cycles the tile's state; with spread set, also its four neighbours.
    private final void reveal(int x, int y, boolean spread) {
        // Out-of-range coordinates are ignored, so the spread calls at edges and corners can pass
        // neighbours that are off the board.
        if (x < 0 || y < 0 || x >= board[0].length || y >= board.length) {
            return;
        }
        byte b = board[y][x];
        // Cycle: 0 goes to 2, 1 goes to 0, and 2 or any other value goes to 1 in hard mode or to 0
        // in easy mode. Easy boards therefore toggle between 0 and 2, while hard boards run 0, 2,
        // 1, 0.
        board[y][x] = b == 0 ? 2 : (b == 1 ? 0 : (byte)(hardMode ? 1 : 0));
        // Neighbours are called with spread false, so the change does not cascade.
        if (spread) {
            this.reveal(x + 1, y, false);
            this.reveal(x - 1, y, false);
            this.reveal(x, y + 1, false);
            this.reveal(x, y - 1, false);
        }
    }

    /**
     * Advances the shared GameManager clock and either ends the round or writes the remaining time
     * into Storage.scratchBuffer.
     */
    private final void updateClock() {
        Storage.advanceClock(GameManager.elapsedClock);
        // Elapsed seconds from minutes in elapsedClock[1] and seconds in elapsedClock[2]; e.g. 1 min
        // 5 s gives 65, which exceeds the default limit of 60.
        int elapsed = GameManager.elapsedClock[1] * 60 + GameManager.elapsedClock[2];
        if (elapsed > timeLimit) {
            messageId = 112;
            GameManager.penalty = 2;
            setMode(212);
            // 18 already falls inside the first blink window, so a time-out also blinks three
            // times.
            pauseTicks = 18;
        } else {
            // Remaining time is split for display: limit 60 and elapsed 35 leave 25, shown as 0
            // minutes 25 seconds.
            Input.menuFont.formatMinutesSeconds((timeLimit - elapsed) / 60, (timeLimit - elapsed) % 60, Storage.scratchBuffer, 0);
        }
    }

    /**
     * Stops at the first tile that is not in state 2 and plays sound 8; only a board of all 2s
     * plays sound 4 and returns true, so every fire press plays one of the two.
     */
    private final boolean isSolved() {
        for (int y = 0; y < board.length; ++y) {
            for (int x = 0; x < board[y].length; ++x) {
                if (2 == board[y][x]) continue;
                TwentyFour.soundPlayer.play(8);
                return false;
            }
        }
        TwentyFour.soundPlayer.play(4);
        return true;
    }

    public final void render(Graphics g) {
        int offset3;
        if (introPending) {
            TwentyFour.uiManager.render(g);
            return;
        }
        // Tiles are drawn as 40-pixel cells from a fixed origin at (24,32).
        GameManager.paintBackground(g);
        int x = 24;
        int y = 32;
        for (int row = 0; row < board.length; ++row) {
            for (int col = 0; col < board[row].length; ++col) {
                offset3 = 0;
                int b = board[row][col];
                // While pauseTicks counts down after a win or a time-out, three three-tick windows
                // (20-18, 14-12, 8-6) draw every tile as state 0, which makes the board blink.
                if (pauseTicks < 21 && pauseTicks >= 18 || pauseTicks < 15 && pauseTicks >= 12 || pauseTicks < 9 && pauseTicks >= 6) {
                    b = 0;
                }
                // The strip in images[51] holds three 40-pixel frames side by side: state 2 at
                // offset 0, state 1 at 40 and state 0 at 80.
                if (b == 1) {
                    offset3 = 40;
                } else if (b == 0) {
                    offset3 = 80;
                }
                // Clipping to the cell and shifting the image left by the frame offset shows just
                // one frame; anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.setClip(x, y, 40, 40);
                g.drawImage(ImageLoader.images[51], x - offset3, y, 20);
                g.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
                // The cursor image is drawn with its top-left corner at the cell centre, and only
                // in mode 200.
                if (col == cursorX && row == cursorY && screen == 200) {
                    g.drawImage(ImageLoader.images[52], x + 20, y + 20, 20);
                }
                int dx = Math.abs(col - cursorX);
                int dy = Math.abs(row - cursorY);
                // The outline marks the cursor cell and its four direct neighbours, which are the
                // cells a press will change.
                if ((dx == 1 && dy == 0 || dx == 0 && dy == 1 || dx == 0 && dy == 0) && screen == 200) {
                    g.setColor(16767240);
                    g.drawRect(x, y, 40, 40);
                    g.drawRect(x + 1, y + 1, 38, 38);
                }
                x += 40;
            }
            y += 40;
            x = 24;
        }
        GameManager.paintScoreBar(g);
        GameManager.paintCountdown(g, level);
        if (screen == 211 || screen == 212) {
            // The title is held back until pauseTicks reaches zero, which matches when update
            // starts accepting the leave key.
            if (pauseTicks > 0) return;
            GameManager.paintTitle(g, screen, messageId);
        } else if (screen == 213) {
            GameManager.paintMenu(g);
            if (GameManager.objectiveOpen) {
                GameManager.instance.paintOverlay(g);
            }
        }
    }
}
