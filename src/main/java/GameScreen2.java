/*
 * Runs one stage of a 16 by 16 area-claiming game. The player moves a cursor and starts a trail
 * that grows from the cursor in both directions along one axis; when both ends close, the trail
 * becomes a wall and each side that holds no enemy is filled as claimed cells. update first waits
 * for image loading and then calls setupLayout once; from then on each tick moves the cursor or
 * grows the trail, moves the enemies, tests them against the trail and the walls, and advances the
 * clock. The grid array is the shared state: the game logic writes cell codes into it and render
 * reads them to draw tiles, walls and edge sprites. The horizontal flag flips on a timer, but only
 * while the cursor is idle, and it picks both the trail axis and the cursor sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
        implements GameScreen {

    /**
     * Screen mode, reported to GameManager on each change through setMode; update and render treat
     * 211 and 212 as result screens, and render treats 213 as the menu overlay.
     */
    public int mode = 200;
    /**
     * True until the image load started in the constructor finishes; while it is set, update and
     * render only drive the loader's own splash.
     */
    public boolean inSplash = true;


    /**
     * Image indices handed to ImageLoader. Each ImageLoader.images index read by this class
     * appears in this list, so a change here must be matched in the draw code.
     */
    public final int[] imageIds = {
            28,
            48,
            47,
            49,
            8,
            7,
            40,
            69,
            42,
            76,
            78,
            45,
    };

    /**
     * Pixel height left between the top bar (image 8) and the bottom bar (image 7), worked out in
     * setupLayout; the grid rows are cut from it.
     */
    public int boardHeight;
    public static int penalty = 2;     // Minutes added when the stage is lost
    public static int stage = 0;          // Current level
    public static int winPercent = 85;    // Required % to win (varies per stage)
    public static int enemyCount = 3;     // Starting number of enemies
    public static int moveStep = 1;       // Cursor movement speed

    /**
     * Cursor animation frame, bouncing from 0 up to 4 and back while the cursor is idle;
     * drawCursor multiplies it by 7 pixels to pick a frame from the cursor strip.
     */
    public byte pushOffset = 0;
    /**
     * pushing is the direction of that bounce, with true meaning counting down. When horizontal is
     * true the trail fills column cursorX along Y and is committed as WALL_VERTICAL; otherwise it
     * fills row cursorY along X.
     */
    public boolean pushing = false, horizontal = true;
    /**
     * Counts idle ticks; at 20 it flips horizontal and restarts the cursor animation.
     */
    public byte phaseTimer = 0;

    /**
     * A multiple of 16, at most boardHeight; the leftover pixels are split to centre the grid.
     */
    public int usedHeight;  // Height actually covered by the grid (in pixels)


    // cursor position on grid
    public int cursorX = 0;           // X coordinate (0-15)
    public int cursorY = 0;           // Y coordinate (0-15)

    /**
     * Game state
     */
    public int state = 1;             // 0 = extending a wall, 1 = moving the cursor, 2 = hit
    /**
     * Both lane values are grid indices on the trail's axis: Y when horizontal is true, X
     * otherwise. During a sweep laneX only falls and laneY only rises.
     */
    public int laneX = 8;             // Lower end of the wall being extended
    public int laneY = 8;             // Upper end of the wall being extended
    public boolean leftDone = false;  // Left sweep finished
    public boolean rightDone = false; // Right sweep finished
    /**
     * Each enemy touch on the trail takes one; at zero or below the stage is lost.
     */
    public int lives = 5;

    /**
     * Maps an enemy's step counter to one of four sprite frames, each held for four ticks: steps
     * 0-3 give frame 0, steps 4-7 give frame 1, and so on.
     */
    public final byte[] animFrames =
            {0, 0, 0, 0,
                    1, 1, 1, 1,
                    2, 2, 2, 2,
                    3, 3, 3, 3};

    /**
     * Pixel start positions of the enemies, relative to the grid's top-left corner. The five rows
     * match the clamp of enemyCount to 5 in setupLayout.
     */
    public final int[][] enemyStarts = {
            {20, 20},
            {40, 80},
            {70, 20},
            {20, 20},
            {40, 80}
    };


    /**
     * Lets setState(1) play the wall sound once and then clears it. An enemy hit also ends in
     * setState(1), but this flag is false then, so no sound plays.
     */
    public boolean wallPlaced = false;    // Set when a wall has been finished


    // Grid cells, see the cell constants below
    public byte grid[][] = new byte[16][16];

    /**
     * 16 times 16, the divisor for the claimed percentage.
     */
    public static int totalCells = 256;
    /**
     * Pixel size of one cell, set in setupLayout from the screen size and the bar heights, and
     * shared by all instances since it is static. cellAt and the enemy code divide by these, so
     * they must be set before the first game tick.
     */
    public static int cellWidth;
    public static int cellHeight;


    /**
     * Screen position of the grid's top-left corner; enemy positions and cellAt points are
     * measured from it.
     */
    public int offsetX = 0, offsetY = 0;

    /**
     * Added to the y of tile and edge sprites, so odd columns are drawn one pixel lower.
     */
    public byte drawShift; // Alternates each column (even = 0, odd = 1)


    /**
     * Created in setupLayout with enemyCount entries; null before that.
     */
    public RandomOffset[] enemies;

    /**
     * Text id handed to GameManager.paintTitle together with the result mode.
     */
    public int messageId;


    /**
     * Codes stored in grid. VISITED exists only during a canReach call, which clears it before
     * returning. No method here stores the two border codes; cellAt returns them only for points
     * outside the grid.
     */
    private final static int EMPTY = 0,              // Not yet claimed
            PERMANENT = 1,          // Claimed area
            PENDING = 2,             // Active trail
            WALL_VERTICAL = 3,      // Permanent vertical wall
            WALL_HORIZONTAL = 4,     // Permanent horizontal wall
            VISITED = 5,        // Temporary mark used while searching for enemies
            WALL_VERTICAL_BORDER = 6,   // Outside the grid horizontally
            WALL_HORIZONTAL_BORDER = 7; // Outside the grid vertically

    /**
     * Starts loading this screen's images, releasing everything held first, unless they are all
     * already loaded; update keeps the screen in splash until the loader stops.
     */
    public GameScreen2() {
        if (!ImageLoader.isLoaded(imageIds)) {
            ImageLoader.releaseAll();
            TwentyFour.uiManager.startLoad(imageIds);
        }
    }

    /**
     * Prepares a stage once images exist, because the bar image heights decide the board size. It
     * sets the win threshold from stage, clamps speed and enemy count, sizes and centres the grid,
     * places the cursor and enemies, then enters mode 200 and starts the storage timer.
     */
    private void setupLayout() {
        switch (stage) {
            case 1:
                winPercent = 85;
                break;

            case 2:
                winPercent = 75;
                break;

            case 3:
            case 4:
                winPercent = 80;
                break;

            default:
                winPercent = 85;
        }

        // Caps cursor speed at 3 cells per held tick.
        if (moveStep > 3) {
            moveStep = 3;
        }

        // Caps enemies at 5 because enemyStarts has only five rows; a higher count would index
        // past it.
        if (enemyCount > 5) {
            enemyCount = 5;
        }

        // The board is what is left of the screen after the bottom bar (image 7) and the top bar
        // (image 8).
        boardHeight = TwentyFour.screenHeight - ImageLoader.images[7].getHeight() - ImageLoader.images[8].getHeight();


        // Integer division: a width of 180 gives cellWidth 11 and leaves 4 spare pixels.
        cellWidth = TwentyFour.screenWidth / 16;
        cellHeight = boardHeight / 16;
        usedHeight = cellHeight * 16; // Height actually used by grid

        // Spare pixels are halved to centre the grid. With the 4 spare pixels above, offsetX is 2;
        // with boardHeight 170 and cellHeight 10, usedHeight is 160 and offsetY starts at 5.
        int xSpaceRemaining = TwentyFour.screenWidth % 16;
        int ySpaceRemaining = boardHeight - usedHeight;
        // Center grid horizontally
        offsetX = (xSpaceRemaining <= 0) ? 0 : (xSpaceRemaining >> 1);
        // Center grid vertically
        offsetY = (ySpaceRemaining <= 0) ? 0 : (ySpaceRemaining >> 1);

        // Moves the grid below the top bar, since boardHeight was measured from the bar's lower
        // edge.
        offsetY += ImageLoader.images[8].getHeight();


        // The cursor starts in the middle cell.
        cursorX = 8;
        cursorY = 8;

        // Spawn enemies at their fixed starting points with a random animation frame
        enemies = new RandomOffset[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            // Each enemy gets a fixed start and a random first animation step from 0 to 3.
            enemies[i] = new RandomOffset(this);
            enemies[i].posX = enemyStarts[i][0];
            enemies[i].posY = enemyStarts[i][1];
            enemies[i].step = (byte) (Math.abs(TwentyFour.random.nextInt()) % 4);
        }

        // Mode 200 is set here so that GameManager receives the start event once the stage is laid
        // out.
        setMode(200);
        Storage.startTimer();
    }

    /**
     * Stores the mode and reports it to GameManager as an event.
     */
    public final void setMode(int b) {
        mode = b;
        GameManager.instance.onEvent(b);
    }

    public final int getMode() {
        return mode;
    }

    /**
     * One game tick. Splash and loading come first. After that, GameManager may take the tick, and
     * result screens only wait for a key; otherwise the cursor, the enemies and the clock advance,
     * in that order.
     */
    @Override
    public final void update() {
        // Cleared at the start of every tick, including splash ticks.
        TwentyFour.pauseRequested = false;

        // While uiManager.loading is true the screen stays in splash mode and does nothing else.
        // Layout runs once, when loading reports finished.
        if (inSplash) {
            TwentyFour.uiManager.update();
            // When the loader stops, a successful load leaves splash and lays out the stage; a
            // failed load asks the application to exit.
            if (!TwentyFour.uiManager.loading) {
                if (TwentyFour.uiManager.loaded) {
                    inSplash = false;
                    setupLayout();
                } else {
                    TwentyFour.requestExit(true);
                }
            }
            return;
        }

        // When GameManager reports that it handled the tick, the game does not advance this tick.
        if (GameManager.instance.handleInput(this)) {
            return;
        }

        // 211 = won, 212 = lost
        if (mode == 211 ||
                mode == 212) {

            // A key press on a result screen releases this screen's images, starts loading the
            // menu images and switches to GameManager; until then the result stays on screen and
            // nothing moves.
            if (Input.getPressed(131088) != 0) {

                ImageLoader.releaseAll();
                TwentyFour.uiManager.startLoad(
                        GameManager.menuIds
                );

                ImageLoader.preloading = true;
                GameManager.introActive = true;
                TwentyFour.setNextScreen(GameManager.instance, false);
            }

            return;
        }

        // The cursor step runs before the enemies, so a trail cell laid this tick can already be
        // hit in the same tick.
        updateCursor();
        moveEnemies();

        updateClock();
    }

    /**
     * Passes GameManager's elapsed clock to Storage on each game tick.
     */
    private static void updateClock() {
        Storage.advanceClock(GameManager.elapsedClock);
    }

    /**
     * Moves every enemy first, then tests all of them against the trail, then bounces them off
     * walls and borders. The trail test therefore sees the moved positions before any bounce
     * correction.
     */
    private void moveEnemies() {

        for (int i = 0; i < enemies.length; i++) {
            enemies[i].step++;
            // Wraps the step to 0 when it reaches 15, which keeps the index inside the 16-entry
            // table.
            if (enemies[i].step == animFrames.length - 1) enemies[i].step = 0;

            enemies[i].posX += enemies[i].offsetX;
            enemies[i].posY += enemies[i].offsetY;
        }

        // A trail hit calls setState(2), which may clear the trail or end the stage before later
        // enemies are checked.
        for (int i = 0; i < enemies.length; i++) {
            checkEnemyHit(i);
        }

        for (int i = 0; i < enemies.length; i++) {
            bounceEnemy(i);
        }

    }

    /**
     * Per-tick step of the play state machine. State 0 grows the trail by one cell at each open
     * end; state 1 moves the cursor and runs the idle timer and cursor animation.
     */
    private void updateCursor() {
        switch (state) {
            case 0: // Extend the wall in both directions from the cursor
                // Each open end first moves one cell outward. If the new cell is blocked, the end
                // steps back and closes, so laneX and laneY finish on the last cell that became
                // trail.
                if (!leftDone) {
                    laneX--;
                }

                if (!rightDone) {
                    laneY++;
                }

                // Worked example with horizontal true and the cursor at (5, 8): the first tick
                // marks (5, 7) and (5, 9) as trail, and the next marks (5, 6) and (5, 10). Each
                // end keeps going until a wall, a claimed cell or the grid edge stops it.
                if (tryExtendLeft()) {
                    laneX++;
                    leftDone = true;
                }

                if (tryExtendRight()) {
                    laneY--;
                    rightDone = true;
                }

                // Stop at border
                if (laneY >= 16) {
                    rightDone = true;
                }

                // The lower end closes on reaching index 0, after cell 0 has already been marked,
                // because tryExtendLeft rejects only negative indices.
                if (laneX <= 0) {
                    leftDone = true;
                }

                // Both sweeps done -> move to fill
                if (leftDone && rightDone) {

                    // Both ends are closed, so each side of the new wall is tested for an enemy,
                    // and a side with none is filled as claimed. When horizontal is true the two
                    // sides are the columns with smaller and larger X than cursorX; otherwise they
                    // are the rows with smaller and larger Y than cursorY.
                    if (horizontal) {
                        if (!canReachUp()) {
                            buildUp();
                        }

                        if (!canReachDown()) {
                            buildDown();
                        }

                    } else {

                        if (!canReachLeft()) {
                            buildLeft();
                        }

                        if (!canReachRight()) {
                            buildRight();
                        }

                    }

                    // The fill runs while the trail is still PENDING, so the fill loops stop at
                    // it. setState(1) then turns the trail into wall and scores the grid, new fill
                    // included.
                    wallPlaced = true;
                    setState(1);

                    leftDone = false;
                    rightDone = false;

                }
                break;

            case 1: // Wait for input - Animate cursor
                // Handle cursor movement
                if (Input.getHeld(4) != 0) {
                    // Only one direction moves per tick, checked in a fixed order. A step that
                    // would leave the 0 to 15 range is refused, not shortened: with moveStep 3 and
                    // cursorX 2, a move toward 0 does nothing.
                    if (cursorX - moveStep >= 0) cursorX -= moveStep;
                } else if (Input.getHeld(8) != 0) {
                    if (cursorX + moveStep < 16) cursorX += moveStep;
                } else if (Input.getHeld(1) != 0) {
                    if (cursorY - moveStep >= 0) cursorY -= moveStep;
                } else if (Input.getHeld(2) != 0) {
                    if (cursorY + moveStep < 16) cursorY += moveStep;
                } else if (Input.getPressed(16) != 0) {
                    // If we press FIRE on a free cell, start extending a wall
                    if (grid[cursorX][cursorY] == EMPTY) {
                        setState(0);
                    }
                }

                // Skipped on the tick the trail starts. setState(0) has just chosen the trail axis
                // from horizontal, and flipping it now would change the axis under the running
                // trail.
                if (state != 0) {
                    if (++phaseTimer == 20) {
                        horizontal = !horizontal;
                        phaseTimer = 0;
                        pushing = false;
                        // Setting -1 lets the step below bring pushOffset to 0, so the animation
                        // restarts on its first frame.
                        pushOffset = -1;
                    }
                }

                // Ping-pong, one step per tick: 0, 1, 2, 3, 4, 3, 2, 1, 0, 1 and so on.
                pushOffset = (byte) (pushing ? pushOffset - 1 : pushOffset + 1);
                if (pushOffset == 4) pushing = true;
                else if (pushOffset == 0) pushing = false;
                break;
        } // switch state
    }


    /**
     * Enter a new state (phase of the game).
     */
    private final void setState(int s) {
        // Entering a state runs its setup once. State 0 seeds both ends at the cursor on the trail
        // axis. State 1 commits the trail, scores the grid and may end the stage as won. State 2
        // charges a life for a trail hit, then either ends the stage or drops the trail and
        // returns to state 1.
        state = s;
        switch (s) {
            case 0: // Start extending a wall from the cursor
                leftDone = false;
                rightDone = false;
                if (horizontal) {
                    // When horizontal is true the trail runs along Y, so both ends start at
                    // cursorY; otherwise they start at cursorX.
                    laneX = cursorY;
                    laneY = cursorY;
                } else {
                    laneX = cursorX;
                    laneY = cursorX;
                }

                // The cursor cell becomes the first trail cell.
                if (grid[cursorX][cursorY] == EMPTY) {
                    grid[cursorX][cursorY] = PENDING;
                }
                break;

            case 1: // Wait for input - Animate cursor
                // The commit comes before scoring so that the new wall cells count toward the
                // percentage.
                commitPending();

                // Every non-empty cell counts, walls and trail included.
                int current = claimedPercent();

                // Winning returns before the wall sound is played, so wallPlaced stays set.
                if (current >= winPercent) {
                    messageId = 124;
                    setMode(211);
                    return;
                }

                if (wallPlaced) {
                    TwentyFour.soundPlayer.play(3);
                    wallPlaced = false;
                }
                break;


            case 2: // An enemy hit the trail
                // Lives drop before the test, so a hit with lives at 1 ends the stage.
                if (--lives <= 0) {
                    messageId = 125;
                    // Copies this class's static penalty to GameManager for the lost result.
                    GameManager.penalty = penalty;
                    setMode(212);
                } else {
                    TwentyFour.soundPlayer.play(7);
                    // Only the uncommitted trail is erased; walls and claimed cells stay. The
                    // nested setState(1) then finds no trail to commit, rescores the grid and
                    // returns to cursor movement.
                    clearPending();
                    setState(1);
                }
                break;
        }
    }


    /**
     * Draws the frame in layers: background, both bars and lives; then the grid and enemies
     * clipped to the play area; then the grid border and cursor; and last the countdown plus any
     * result or menu overlay over the whole screen.
     */
    public final void render(Graphics g) {
        // Splash screen while loading
        if (inSplash) {
            TwentyFour.uiManager.render(g);
            return;
        }

        g.setColor(0x336633);


        Image spr = ImageLoader.images[28];
        // Centres the background sprite vertically within the board. Anchor 20 is Graphics.TOP |
        // Graphics.LEFT, used by every drawImage here.
        int backgroundY = offsetY + ((boardHeight - spr.getHeight()) >> 1);
        g.drawImage(spr, 0, backgroundY, 20);


        Image topBar = ImageLoader.images[8];
        int hudHeight = topBar.getHeight();
        g.drawImage(topBar, 0, 0, 20);

        Image bottomBar = ImageLoader.images[7];
        int bottomHeight = bottomBar.getHeight();
        g.drawImage(bottomBar, 0, TwentyFour.screenHeight - bottomHeight, 20);


        drawLives(g);


        // Clips out the top bar, and the bottom bar plus 10 pixels, so the grid tiles do not paint
        // over the bars.
        g.setClip(0, hudHeight, TwentyFour.screenWidth, TwentyFour.screenHeight - (bottomHeight + 10));
        drawGrid(g);

        drawEnemies(g);
        // Restores the play-area clip, because drawEnemies leaves it on the last enemy's box. The
        // border is drawn in the colour drawGrid set last, which is black.
        g.setClip(0, hudHeight, TwentyFour.screenWidth, TwentyFour.screenHeight - (bottomHeight + 10));

        // Draw Border
        g.drawRect(offsetX, offsetY, 16 * cellWidth, 16 * cellHeight);


        drawCursor(g);

        // Status bar and overlays
        g.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
        // Drawn under the full-screen clip restored just above, since drawCursor leaves its clip
        // on the cursor box.
        GameManager.paintCountdown(g, stage);
        // Show result message when won or lost
        if (mode == 211 || mode == 212) {
            GameManager.paintTitle(g, mode, messageId);
        }
        if (mode == 213) {
            GameManager.paintMenu(g);
            if (GameManager.objectiveOpen) {
                GameManager.instance.paintOverlay(g);
            }
        }

    }

    /**
     * Draw the player's cursor, animated by pushOffset.
     */
    private final void drawCursor(Graphics g) {
        g.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
        g.setColor(16711884);

        // Draw cursor
        if (state == 1) {
            // The cursor is drawn only in state 1, so it is hidden while a trail is growing.
            Image sprite;
            int x, y, w, h;


            if (horizontal) {
                sprite = ImageLoader.images[49];
                // The 7 by 22 box is centred on the cell: with cellWidth 11 and cursorX 8, x is
                // offsetX + 88 - 3 + 5 = offsetX + 90.
                x = offsetX + cursorX * cellWidth - 3 + (cellWidth >> 1);
                y = offsetY + cursorY * cellHeight - 11 + (cellHeight >> 1);

                w = 7;
                h = 22;

                // -push to left
                g.setClip(x, y, w, h);
                // The clip is a one-frame window. Shifting the sprite left by pushOffset times 7
                // shows frame pushOffset of a strip of 7-pixel-wide frames laid side by side.
                x -= (pushOffset * 7);
            } else {
                sprite = ImageLoader.images[47];

                x = offsetX + cursorX * cellWidth - 11 + (cellWidth >> 1);
                y = offsetY + cursorY * cellHeight - 3 + (cellHeight >> 1);

                w = 22;
                h = 7;

                // -push to top
                g.setClip(x, y, w, h);
                // The same frame trick, applied to a vertical strip of 7-pixel-tall frames.
                y -= (pushOffset * 7);
            }

            g.drawImage(sprite, x, y, 20);
        }
    }

    /**
     * Draws each cell according to its code at its pixel position; EMPTY draws nothing, so the
     * background shows through.
     */
    private final void drawGrid(Graphics g) {
        /************************** Grid Draw ********************************/
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {

                int x = i * cellWidth + offsetX;
                int y = j * cellHeight + offsetY;

                // Depends only on the column i, though it is recomputed for every cell.
                drawShift = (byte) (i % 2 == 0 ? 0 : 1);

                switch (grid[i][j]) {
                    case PENDING:
                        g.setColor(0xFFFFFF);
                        // A trail cell is drawn as a one-pixel white line through the cell centre
                        // along the trail axis, taken from the current horizontal flag.
                        if (horizontal) {
                            g.fillRect(x + (cellWidth >> 1), y, 1, cellHeight);
                        } else {
                            g.fillRect(x, y + (cellHeight >> 1), cellWidth, 1);
                        }
                        break;


                    case WALL_VERTICAL:
                        // Wall cells first draw edge sprites on the sides facing their neighbours,
                        // then the white centre line on top.
                        drawVerticalEdges(g, i, j, x, y);

                        g.setColor(0xFFFFFF);
                        g.fillRect(x + (cellWidth >> 1), y, 1, cellHeight);
                        break;

                    case WALL_HORIZONTAL:
                        drawHorizontalEdges(g, i, j, x, y);

                        g.setColor(0xFFFFFF);
                        g.fillRect(x, y + (cellHeight >> 1), cellWidth, 1);
                        break;


                    case VISITED:
                        g.setColor(0xFFFFFF);
                        g.fillRect(x, y, cellWidth, cellHeight);
                        break;


                    case PERMANENT:
                        // Claimed cells use tile image 76, shifted one pixel down in odd columns.
                        g.drawImage(ImageLoader.images[76], x, y + drawShift, 20);
                        break;
                    default:
                        break;
                }
            } // for each y
        } // for each x


        g.setColor(0);
        g.fillRect(0, 0, cellWidth, 1);
    }

    /**
     * Decorates a vertical wall cell at (i, j) with sprite 78 in its quarters, side by side. A
     * claimed or vertical-wall neighbour fills both quarters on its side. A horizontal-wall
     * neighbour fills only the quarters whose diagonal cell is non-empty or off the grid, and adds
     * a white half line joining the two walls.
     */
    private void drawVerticalEdges(Graphics g, int i, int j, int x, int y) {
        Image sprite = ImageLoader.images[78];

        if (i - 1 >= 0) {
            g.setColor(0x000000);

            // Quarters are placed at (x, y) and (x, y + half height) on the left, and at the same
            // y values with x + half width on the right.
            int dirtLeft = grid[i - 1][j];

            switch (dirtLeft) {
                case PERMANENT:
                case WALL_VERTICAL:
                    g.drawImage(sprite, x, y + drawShift, 20);
                    g.drawImage(sprite, x, y + (cellHeight >> 1) + drawShift, 20);
                    break;
                case WALL_HORIZONTAL:
                    /** Polish for Top & Bottom LEFT Edge Borders **/
                    if (j - 1 < 0 || grid[i - 1][j - 1] != EMPTY) {
                        g.drawImage(sprite, x, y + drawShift, 20);
                    }

                    if (j + 1 >= 16 || grid[i - 1][j + 1] != EMPTY) {
                        g.drawImage(sprite, x, y + (cellHeight >> 1) + drawShift, 20);
                    }

                    g.setColor(0xFFFFFF);
                    // The white line runs from the left edge to one pixel past the centre, meeting
                    // the horizontal wall's line at mid height.
                    g.fillRect(x, y + (cellHeight >> 1), (cellWidth >> 1) + 1, 1);
                    break;
            }


        } else {
            // Left border of the grid
            g.drawImage(sprite, x, y + drawShift, 20);
            // In column 0 both left quarters are drawn, since there is no neighbour to test; the
            // bottom-right quarter is added when the right neighbour is not empty.
            g.drawImage(sprite, x, y + (cellHeight >> 1) + drawShift, 20);

            // Neighbour to the right
            if (grid[i + 1][j] != EMPTY) {
                g.drawImage(sprite, x + (cellWidth >> 1), y + (cellHeight >> 1) + drawShift, 20);
            }
        }

        // The right side mirrors the left, using the neighbour at i + 1.
        if (i + 1 < 16) {
            g.setColor(0x000000);
            int dirtRight = grid[i + 1][j];

            switch (dirtRight) {
                case PERMANENT:
                case WALL_VERTICAL:
                    g.drawImage(sprite, x + (cellWidth >> 1), y + drawShift, 20);
                    g.drawImage(sprite, x + (cellWidth >> 1), y + (cellHeight >> 1) + drawShift, 20);
                    break;

                case WALL_HORIZONTAL:
                    // Check if any wall patch on Right border - Top & Bottom
                    if (j + 1 >= 16 || grid[i + 1][j + 1] != EMPTY) {
                        g.drawImage(sprite, x + (cellWidth >> 1), y + (cellHeight >> 1) + drawShift, 20);
                    }
                    if (j - 1 < 0 || grid[i + 1][j - 1] != EMPTY) {
                        g.drawImage(sprite, x + (cellWidth >> 1), y + drawShift, 20);
                    }

                    g.setColor(0xFFFFFF);
                    g.fillRect(x + (cellWidth >> 1), y + (cellHeight >> 1), (cellWidth >> 1) + 1, 1);
                    break;
            }


        } else {
            // In column 15 both right quarters are drawn, plus the bottom-left quarter when the
            // left neighbour is not empty.
            g.drawImage(sprite, x + (cellWidth >> 1), y + drawShift, 20);
            g.drawImage(sprite, x + (cellWidth >> 1), y + (cellHeight >> 1) + drawShift, 20);


            // Neighbour to the left
            if (grid[i - 1][j] != EMPTY) {
                g.drawImage(sprite, x, y + (cellHeight >> 1) + drawShift, 20);
            }
        }
    }

    /**
     * Mirrors drawVerticalEdges for a horizontal wall cell, testing the neighbours above (j - 1)
     * and below (j + 1). Where a vertical wall meets it, it draws vertical white half lines.
     */
    private void drawHorizontalEdges(Graphics g, int i, int j, int x, int y) {
        Image sprite = ImageLoader.images[78];

        if (j - 1 >= 0) {
            // Draw wall above block - Left & Right half Patches
            g.setColor(0x000000);

            int dirtUp = grid[i][j - 1];

            switch (dirtUp) {
                case PERMANENT:
                case WALL_HORIZONTAL:
                    g.drawImage(sprite, x, y + drawShift, 20);
                    g.drawImage(sprite, x + (cellWidth >> 1), y + drawShift, 20);
                    break;

                case WALL_VERTICAL:
                    // Upper-right neighbour
                    if (i + 1 >= 16 || grid[i + 1][j - 1] != EMPTY) {
                        g.drawImage(sprite, x + (cellWidth >> 1), y + drawShift, 20);
                    }
                    // Upper-left neighbour
                    if (i - 1 < 0 || grid[i - 1][j - 1] != EMPTY) {
                        g.drawImage(sprite, x, y + drawShift, 20);
                    }
                    g.setColor(0xFFFFFF);
                    // The vertical white line runs from the cell top to just past the centre,
                    // joining the vertical wall above.
                    g.fillRect(x + (cellWidth >> 1), y, 1, (cellHeight >> 1) + 1);
                    break;
            }
        } else {
            // In row 0 both top quarters are drawn.
            g.drawImage(sprite, x, y + drawShift, 20);
            g.drawImage(sprite, x + (cellWidth >> 1), y + drawShift, 20);

            // Neighbour below
            if (grid[i][j + 1] != EMPTY) {
                g.drawImage(sprite, x + (cellWidth >> 1), y + drawShift, 20);
            }
        }

        // Lower half
        if (j + 1 < 16) {
            g.setColor(0x000000);

            int dirtDown = grid[i][j + 1];
            switch (dirtDown) {
                case PERMANENT:
                case WALL_HORIZONTAL:
                    g.drawImage(sprite, x, y + (cellHeight >> 1) + drawShift, 20);
                    g.drawImage(sprite, x + (cellWidth >> 1), y + (cellHeight >> 1) + drawShift, 20);
                    break;

                case WALL_VERTICAL:
                    // Lower-right neighbour
                    if (i + 1 >= 16 || grid[i + 1][j + 1] != EMPTY) {
                        g.drawImage(sprite, x + (cellWidth >> 1), y + (cellHeight >> 1) + drawShift, 20);
                    }

                    // Lower-left neighbour
                    if (i - 1 < 0 || grid[i - 1][j + 1] != EMPTY) {
                        g.drawImage(sprite, x, y + (cellHeight >> 1) + drawShift, 20);
                    }

                    g.setColor(0xFFFFFF);
                    g.fillRect(x + (cellWidth >> 1), y + (cellHeight >> 1), 1, (cellHeight >> 1) + 1);
                    break;
            }

        } else {
            // In row 15 both bottom quarters are drawn.
            g.drawImage(sprite, x, y + (cellHeight >> 1) + drawShift, 20);
            g.drawImage(sprite, x + (cellWidth >> 1), y + (cellHeight >> 1) + drawShift, 20);
        }
    }

    /**
     * Each enemy gets its own 11 by 11 clip, and the sprite is raised by frame times 11 so only
     * that frame of a vertical strip shows. Step 9 maps to frame 2, so the sprite is drawn 22
     * pixels above the enemy's box.
     */
    private void drawEnemies(Graphics g) {

        Image sprite = ImageLoader.images[48];
        for (int i = 0; i < enemies.length; i++) {
            g.setClip(enemies[i].posX + offsetX, enemies[i].posY + offsetY, 11, 11);
            g.drawImage(sprite, enemies[i].posX + offsetX, enemies[i].posY - (animFrames[enemies[i].step] * 11) + offsetY, 20);
        }

    }


    /**
     * Bounce enemy i off the cell it ran into.
     */
    private final void bounceEnemy(int i) {

        // Samples the four corners of the enemy's box, (posX, posY) to (posX + 11, posY + 11) in
        // 11-pixel steps, and reacts only to the first non-empty one.
        for (int j = enemies[i].posY; j <= (enemies[i].posY + 11); j += 11) {
            for (int k = enemies[i].posX; k <= (enemies[i].posX + 11); k += 11) {

                byte cellData = cellAt(k, j);
                if (cellData != EMPTY) {

                    // The move is undone, the velocity component facing the obstacle is reversed,
                    // and the move is redone, so a bounce turns the enemy back on that axis within
                    // the same tick. Only the border and wall codes reverse a component; for any
                    // other non-empty code the undo and redo cancel.
                    enemies[i].posX -= enemies[i].offsetX;
                    enemies[i].posY -= enemies[i].offsetY;

                    switch (cellData) {

                        case WALL_VERTICAL_BORDER:
                            enemies[i].offsetX = -enemies[i].offsetX;
                            break;
                        case WALL_HORIZONTAL_BORDER:
                            enemies[i].offsetY = -enemies[i].offsetY;
                            break;
                        case WALL_VERTICAL:
                            enemies[i].offsetX = -enemies[i].offsetX;
                            break;
                        case WALL_HORIZONTAL:
                            enemies[i].offsetY = -enemies[i].offsetY;
                            break;
                        case PENDING:
                            break;
                    }

                    enemies[i].posX += enemies[i].offsetX;
                    enemies[i].posY += enemies[i].offsetY;
                    return;  // hit something!
                }
            }
        }

    }

    /**
     * Check whether enemy i touches the pending trail.
     */
    private final void checkEnemyHit(int i) {
        // hit test:
        int x, y;

        // Scans sample points over the enemy's box for a trail cell and enters state 2 on the
        // first one, so one call costs at most one life.
        int y1 = enemies[i].posY;
        int y2max = (enemies[i].posY + 11);
        // Steps by cell size, but at most 11 pixels, so both edges of the box are always sampled.
        for (y = y1; y <= y2max; y += Math.min(cellHeight, 11)) {

            int x1 = enemies[i].posX;
            int x2max = enemies[i].posX + 11;
            // With cellWidth 15 the step is 11, so x takes the values posX and posX + 11.
            for (x = x1; x <= x2max; x += Math.min(cellWidth, 11)) {
                if (cellAt(x, y) == PENDING) {
                    setState(2);
                    return;
                }
            }
        }
    }


    /**
     * Marks the cell at the lower lane end as trail and returns false. It returns true when the
     * end is off the grid or on a cell that is neither empty nor trail. Trail cells pass, so an
     * end can run over trail already laid.
     */
    private final boolean tryExtendLeft() {
        if (laneX < 0) return true; // border reached

        int y, x;
        if (horizontal) {
            y = laneX;
            x = cursorX;
        } else {
            x = laneX;
            y = cursorY;
        }

        if (grid[x][y] != EMPTY
                && grid[x][y] != PENDING) {
            return true;
        }

        grid[x][y] = PENDING;
        return false;
    }

    /**
     * The same test for the upper end, laneY, which is rejected at index 16.
     */
    private final boolean tryExtendRight() {
        if (laneY >= 16) return true; // border reached

        int y, x;

        if (horizontal) {
            y = laneY;
            x = cursorX;
        } else {
            x = laneY;
            y = cursorY;
        }

        if (grid[x][y] != EMPTY
                && grid[x][y] != PENDING) {
            return true;
        }

        grid[x][y] = PENDING;
        return false;
    }

    /**
     * Maps a point, in pixels from the grid's origin, to a cell code, or to a border code when the
     * point lies outside the grid.
     */
    private byte cellAt(final int x, final int y) {
        int tx = x / cellWidth;
        int ty = y / cellHeight;

        // Integer division truncates toward zero, so any x from -1 to -(cellWidth - 1) gives tx 0,
        // and the explicit x < 0 test is needed. X is tested first, so a point outside on both
        // axes reports the vertical border.
        if (x < 0 || tx >= 16) return WALL_VERTICAL_BORDER;
        if (y < 0 || ty >= 16) return WALL_HORIZONTAL_BORDER;

        return grid[tx][ty];
    }

    /**
     * Turns every trail cell into a wall: WALL_VERTICAL for a column trail when horizontal is
     * true, WALL_HORIZONTAL otherwise.
     */
    private void commitPending() {
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                if (grid[i][j] != PENDING) continue;
                grid[i][j] = (byte) (horizontal ? WALL_VERTICAL : WALL_HORIZONTAL);
            }
        }
    }

    /**
     * Removes the trail after an enemy touch and leaves every other cell unchanged.
     */
    private void clearPending() {
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                if (grid[i][j] != PENDING) continue;
                grid[i][j] = EMPTY;
            }
        }
    }

    /**
     * Returns the share of non-empty cells as a percentage, rounded down.
     */
    private int claimedPercent() {
        int filled = 0;

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                if (grid[i][j] != EMPTY) {
                    filled++;
                }
            }
        }

        // 218 filled cells give 21800 / 256 = 85, enough for an 85 target, while 217 give only 84.
        return (filled * 100) / totalCells;
    }

    /**
     * Undoes the VISITED marks left by a canReach scan, so the fill and the win count see the grid
     * as it was before.
     */
    private final void clearMarks() {
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                if (grid[x][y] == VISITED) {
                    grid[x][y] = EMPTY;
                }
            }
        }
    }


    /**
     * Tests whether an enemy sits on the smaller-X side of a column trail. It walks columns from
     * cursorX - 1 downward while the cell at row laneX is empty, and in each column walks rows
     * from laneX upward until a non-empty cell. Each cell is compared with every enemy's cell, and
     * the method returns true on the first match.
     */
    private boolean canReachUp() {
        int x = cursorX - 1;
        int y = laneX;

        // Example: cursorX 5 and laneX 0 scan columns 4, 3, 2 and so on, each starting from row 0,
        // stopping at the first column whose row-0 cell is not empty.
        while (x >= 0 && grid[x][laneX] == EMPTY) {
            y = laneX;

            while (y < 16 && grid[x][y] == EMPTY) {
                for (int j = 0; j < enemies.length; ++j) {

                    // An enemy's cell is taken from the top-left pixel of its box.
                    int ex = (enemies[j].posX / cellWidth);
                    int ey = (enemies[j].posY / cellHeight);

                    if (ex == x && ey == y) {
                        clearMarks();
                        return true;
                    }
                    // Scanned cells are marked VISITED, and clearMarks resets them at every
                    // return.
                    grid[x][y] = VISITED;
                }

                y++;
            }
            x--;
        }
        clearMarks();
        return false;
    }

    /**
     * The same scan for a row trail, on the side with smaller Y: rows from cursorY - 1 downward,
     * each walked in X from laneX upward.
     */
    private boolean canReachLeft() {
        int x = laneX;
        int y = cursorY - 1;

        while (y >= 0 && grid[laneX][y] == EMPTY) {
            x = laneX;

            while (x < 16 && grid[x][y] == EMPTY) {
                for (int j = 0; j < enemies.length; ++j) {

                    int ex = (enemies[j].posX / cellWidth);
                    int ey = (enemies[j].posY / cellHeight);

                    if (ex == x && ey == y) {
                        clearMarks();
                        return true;
                    }
                    grid[x][y] = VISITED;
                }
                x++;
            }
            y--;
        }
        clearMarks();
        return false;
    }

    /**
     * Row trail, side with larger Y: rows from cursorY + 1 upward, each walked in X from laneX.
     */
    private boolean canReachRight() {
        int x = laneX;
        int y = cursorY + 1;

        while (y < 16 && grid[laneX][y] == EMPTY) {
            x = laneX;

            while (x < 16 && grid[x][y] == EMPTY) {
                for (int j = 0; j < enemies.length; ++j) {

                    int ex = (enemies[j].posX / cellWidth);
                    int ey = (enemies[j].posY / cellHeight);

                    if (ex == x && ey == y) {
                        clearMarks();
                        return true;
                    }
                    grid[x][y] = VISITED;
                }
                x++;
            }
            y++;
        }
        clearMarks();
        return false;
    }

    /**
     * Column trail, side with larger X: columns from cursorX + 1 upward, each walked in Y from
     * laneX.
     */
    private boolean canReachDown() {
        int x = cursorX + 1;
        int y = laneX;

        while (x < 16 && grid[x][laneX] == EMPTY) {
            y = laneX;

            while (y < 16 && grid[x][y] == EMPTY) {
                for (int j = 0; j < enemies.length; ++j) {

                    int ex = (enemies[j].posX / cellWidth);
                    int ey = (enemies[j].posY / cellHeight);

                    if (ex == x && ey == y) {
                        clearMarks();
                        return true;
                    }
                    grid[x][y] = VISITED;
                }
                y++;
            }
            x++;
        }
        clearMarks();
        return false;
    }

    /**
     * Fills with PERMANENT the same cells that canReachUp scans. The trail is still PENDING at
     * this point, so the walks stop at it and at existing walls.
     */
    private void buildUp() {
        int x = cursorX - 1;
        int y = laneX;

        // A trail in column 0 has no cells on this side.
        if (x < 0) return;

        while (x >= 0 && grid[x][laneX] == EMPTY) {
            y = laneX;

            while (y < 16 && grid[x][y] == EMPTY) {
                grid[x][y] = PERMANENT;
                y++;
            }
            x--;
        }
    }

    /**
     * Mirror for the columns past cursorX; there is nothing to fill when the trail is in column
     * 15.
     */
    private void buildDown() {
        int x = cursorX + 1;
        int y = laneX;
        if (x >= 16) return;

        while (x < 16 && grid[x][laneX] == EMPTY) {
            y = laneX;

            while (y < 16 && grid[x][y] == EMPTY) {
                grid[x][y] = PERMANENT;
                y++;
            }
            x++;
        }
    }

    /**
     * Row version for the rows with smaller Y than cursorY, each filled in X from laneX upward.
     */
    private void buildLeft() {
        int x = laneX;
        int y = cursorY - 1;
        if (y < 0) return;

        while (y >= 0 && grid[laneX][y] == EMPTY) {
            x = laneX;

            while (x < 16 && grid[x][y] == EMPTY) {
                grid[x][y] = PERMANENT;
                x++;
            }
            y--;
        }
    }

    /**
     * Row version for the rows with larger Y than cursorY.
     */
    private void buildRight() {
        int x = laneX;
        int y = cursorY + 1;
        if (y >= 16) return;

        while (y < 16 && grid[laneX][y] == EMPTY) {
            x = laneX;

            while (x < 16 && grid[x][y] == EMPTY) {
                grid[x][y] = PERMANENT;
                x++;
            }
            y++;
        }
    }

    /**
     * Draws one icon per remaining life, 10 pixels apart, starting at x 5 and y 12: three lives
     * put icons at x 5, 15 and 25.
     */
    private void drawLives(Graphics g) {
        // Left to right

        Image sprite = ImageLoader.images[42];
        int x = 0;

        for (int i = 0; i < lives; i++, x += 10) {

            int offset = 5 + x;
            g.drawImage(sprite, offset, 12, 20);
        }
    }


}
