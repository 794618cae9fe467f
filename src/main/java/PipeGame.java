/*
 * Runs a timed puzzle on a byte grid where coloured flows start at tiles 9 to 12, turn through
 * movable pieces 1 to 4, and must leave the board through the matching target 5 to 8. Unlike
 * FlipGame, the constructor only starts the image load. update builds the board once loading ends,
 * then moves a selector or, while pushing, slides the selected tile into an empty neighbour.
 * Winning spans both methods: each play tick of update sets allConnected and clears drawn. render
 * then traces every flow through drawPipes, which clears allConnected on any broken flow, and sets
 * drawn. The next update turns a surviving true into mode 211, while running past timeLimit sets
 * 212.
 */
import javax.microedition.lcdui.Graphics;

public final class PipeGame implements GameScreen {
    /**
     * Mode shared with GameManager: 200 in play, 211 solved, 212 out of time, and 213 with
     * GameManager's menu painted on top.
     */
    public static int screen = 200;
    public static int level = 0;
    public static int timeLimit = 60;
    public static int forcedBoard = -1;
    public boolean introPending = true;
    /**
     * render reads ImageLoader.images[7], [8], [25] and [26], and all four ids are listed here.
     */
    public final int[] imageIds = new int[] {21,7,9,8,10,25,26,40,69,45,46};
    /**
     * Level ids for Storage.loadLevel; initBoard picks from hardBoardIds on levels 1 and 4, and
     * from easyBoardIds otherwise.
     */
    public final int[] easyBoardIds = new int[] { 55, 57, 58, 60, 61 };
    public final int[] hardBoardIds = new int[] { 56, 59, 62, 63, 64 };
    /**
     * Indexed board[row][col]; 0 is an empty cell that movePlayer can slide a tile into, and
     * render draws no tile for it.
     */
    public byte[][] board;
    /**
     * Selector cell, centred by initBoard; while pushing, it moves together with the tile under
     * it.
     */
    public static int playerX;
    public static int playerY;
    /**
     * True while the tile under the selector is picked up; direction keys then go to movePlayer
     * instead of moving the selector alone.
     */
    public static boolean pushing;
    /**
     * Flow stroke thickness in pixels; adding animStep and flipping its sign at each end swings it
     * 1, 2, 3, 2, 1.
     */
    public int animPhase = 1;
    public int animStep = 1;
    public boolean allConnected = false;
    public boolean drawn = false;
    /**
     * Passed to GameManager.paintTitle: 114 when solved, 112 on a time-out.
     */
    public int messageId;

    public PipeGame() {
        // A load starts only when some images are missing; the board is first built in update once
        // loading ends.
        if (!ImageLoader.isLoaded(imageIds)) {
            ImageLoader.releaseAll();
            TwentyFour.uiManager.startLoad(imageIds);
        }
    }

    private void initBoard() {
        int hard;
        // Levels 1 and 4 pick a hard board and every other level an easy one; the middle branch
        // gives the same 0 as the final one.
        if (level == 1) {
            hard = 1;
        } else if (level == 2 || level == 3) {
            hard = 0;
        } else {
            hard = level == 4 ? 1 : 0;
        }
        int[] pool = hard == 1 ? hardBoardIds : easyBoardIds;
        // Math.abs keeps the index in range for negative draws: -8 % 5 = -3 gives index 3.
        int boardId = pool[Math.abs(TwentyFour.random.nextInt() % pool.length)];
        Storage.startTimer();
        // forcedBoard replaces the pick, but the draw from TwentyFour.random still happens.
        if (forcedBoard != -1) {
            boardId = forcedBoard;
        }
        board = Storage.loadLevel(boardId);
        // Any tile still held from a previous board is dropped, and the selector starts mid-board:
        // a 7-column board puts it at column 7 >> 1 = 3.
        pushing = false;
        playerX = board[0].length >> 1;
        playerY = board.length >> 1;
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
        // Same load handshake as FlipGame: a successful load builds the board and starts play, and
        // a failed one asks the app to exit.
        if (introPending) {
            TwentyFour.uiManager.update();
            if (!TwentyFour.uiManager.loading) {
                if (TwentyFour.uiManager.loaded) {
                    initBoard();
                    introPending = false;
                } else {
                    TwentyFour.requestExit(true);
                }
            }
        } else if (!GameManager.instance.handleInput(this)) {
            if (screen == 211 || screen == 212) {
                // Flows keep pulsing on the result screens.
                animPhase += animStep;
                if (animPhase <= 1 || animPhase >= 3) {
                    animStep = -animStep;
                }
                // There is no pause counter here; the key returns to GameManager on the first tick
                // it is seen.
                if (Input.getPressed(131088) != 0) {
                    ImageLoader.releaseAll();
                    TwentyFour.uiManager.startLoad(GameManager.menuIds);
                    ImageLoader.preloading = true;
                    GameManager.introActive = true;
                    TwentyFour.setNextScreen(GameManager.instance, false);
                }
            } else if (allConnected && drawn) {
                messageId = 114;
                setMode(211);
            } else {
                // A time-out only changes the mode; the keys below are still handled in the same
                // tick.
                this.updateClock();
                if (Input.getPressed(4) != 0) {
                    // While pushing, the tile and selector move together and stay put if the
                    // target cell is off the board or not 0; otherwise the selector alone moves,
                    // clamped to the board.
                    if (pushing) {
                        this.movePlayer(-1, 0);
                    } else if (playerX > 0) {
                        --playerX;
                    }
                }
                if (Input.getPressed(8) != 0) {
                    if (pushing) {
                        this.movePlayer(1, 0);
                    } else if (playerX < board[0].length - 1) {
                        ++playerX;
                    }
                }
                if (Input.getPressed(1) != 0) {
                    if (pushing) {
                        this.movePlayer(0, -1);
                    } else if (playerY > 0) {
                        --playerY;
                    }
                }
                if (Input.getPressed(2) != 0) {
                    if (pushing) {
                        this.movePlayer(0, 1);
                    } else if (playerY < board.length - 1) {
                        ++playerY;
                    }
                }
                if (Input.getPressed(16) != 0) {
                    // Fire drops a held tile anywhere, but it picks up only tiles 1 to 4, so
                    // sources, targets and other tiles are never moved.
                    if (pushing) {
                        TwentyFour.soundPlayer.play(11);
                        pushing = false;
                    } else {
                        byte tile = board[playerY][playerX];
                        switch (tile) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                TwentyFour.soundPlayer.play(12);
                                pushing = true;
                                break;
                        }
                    }
                }
                // Flow thickness advances once per play tick.
                animPhase += animStep;
                if (animPhase <= 1 || animPhase >= 3) {
                    animStep = -animStep;
                }
                // allConnected is set here and cleared by drawPipes when a flow stops early; if a
                // full paint (drawn) ends with it still true, the next update declares the win.
                allConnected = true;
                drawn = false;
            }
        }
    }

    private final void updateClock() {
        // Same clock rule as FlipGame, but with no pause counter, so render shows the result title
        // at once.
        Storage.advanceClock(GameManager.elapsedClock);
        int elapsed = GameManager.elapsedClock[1] * 60 + GameManager.elapsedClock[2];
        if (elapsed > timeLimit) {
            messageId = 112;
            GameManager.penalty = 2;
            setMode(212);
        } else {
            // Remaining time is split for display: limit 90 with 15 elapsed leaves 75, shown as 1
            // minute 15 seconds.
            Input.menuFont.formatMinutesSeconds((timeLimit - elapsed) / 60, (timeLimit - elapsed) % 60, Storage.scratchBuffer, 0);
        }
    }

    public final void render(Graphics g) {
        if (introPending) {
            TwentyFour.uiManager.render(g);
            return;
        }
        GameManager.paintBackground(g);
        // offsetY is the height of images[8] and offsetX that height plus the height of images[7];
        // both place the grid vertically, and both variables are reused as sprite offsets below.
        int offsetY = ImageLoader.images[8].getHeight();
        int offsetX = ImageLoader.images[7].getHeight() + offsetY;
        // startX halves the width left after 16 pixels per board.length; startY adds offsetY to
        // half the height left after both image heights and 16 pixels per board[0].length plus
        // one.
        int startX = (TwentyFour.screenWidth - 16 * board.length) / 2;
        int startY = offsetY + (TwentyFour.screenHeight - offsetX - 16 * (board[0].length + 1)) / 2;
        int x = startX;
        int y = startY;
        // The frame has one more row and column than the board, and each 16-pixel piece is cut
        // from images[26]: frame row 0 on the first row, 32 on the last and 16 between, and
        // likewise for columns, so (0,0) takes the top-left corner piece.
        for (int row = 0; row <= board.length; ++row) {
            for (int col = 0; col <= board[0].length; ++col) {
                int dx = 16;
                int dy = 16;
                if (row == 0) {
                    dy = 0;
                } else if (row == board.length) {
                    dy = 32;
                }
                if (col == 0) {
                    dx = 0;
                } else if (col == board[0].length) {
                    dx = 32;
                }
                g.setClip(x, y, 16, 16);
                g.drawImage(ImageLoader.images[26], x - dx, y - dy, 20);
                g.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
                x += 16;
            }
            y += 16;
            x = startX;
        }
        // Clip for the flows; drawPipes replaces it with its own clip before each segment.
        g.setClip(startX + 8 + 4 + 3, startY + 8 + 4 + 2, board[0].length * 16 - 8 - 1, board.length * 16 - 8 - 1);
        for (int row = 0; row < board.length; ++row) {
            for (int col = 0; col < board[0].length; ++col) {
                // Only tiles 9 to 12 start a trace, and flows are drawn before the tiles so the
                // tile sprites land on top of them.
                switch (board[row][col]) {
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        this.drawPipes(g, row, col, startX, startY);
                }
            }
        }
        // Marks that every flow was traced on this paint, so the next update can trust
        // allConnected.
        this.drawn = true;
        g.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
        // Tiles sit 7 pixels in from the frame origin, on a 16-pixel grid.
        int drawY = startY + 8 - 1;
        int drawX = startX + 8 - 1;
        for (int row = 0; row < board.length; ++row) {
            for (int col = 0; col < board[0].length; ++col) {
                offsetX = 0;
                offsetY = 0;
                // Each value picks a 16-pixel frame in images[25]: pieces 1 to 4 use column 0 with
                // rows 0, 16, 32 and 48; targets use column (value-3)*16, so 5 is at 32 and 8 at
                // 80; sources share column 16; and 13 and 14 use column 96.
                switch (board[row][col]) {
                    case 2:
                        offsetY = 16;
                        break;
                    case 3:
                        offsetY = 32;
                        break;
                    case 4:
                        offsetY = 48;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        offsetX = (board[row][col] - 3) * 16;
                        // For targets and sources the frame row follows the board edge: 16 on the
                        // last row, 32 in the first column, 48 in the last column, and 0
                        // otherwise.
                        if (row == board.length - 1) {
                            offsetY = 16;
                        } else if (col == 0) {
                            offsetY = 32;
                        } else if (col == board[0].length - 1) {
                            offsetY = 48;
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        offsetX = 16;
                        if (row == board.length - 1) {
                            offsetY = 16;
                        } else if (col == 0) {
                            offsetY = 32;
                        } else if (col == board[0].length - 1) {
                            offsetY = 48;
                        }
                        break;
                    case 13:
                        offsetX = 96;
                        break;
                    case 14:
                        offsetX = 96;
                        offsetY = 16;
                }
                // Value 0 draws no tile, leaving the frame visible.
                if (board[row][col] != 0) {
                    g.setClip(drawX, drawY, 16, 16);
                    g.drawImage(ImageLoader.images[25], drawX - offsetX, drawY - offsetY, 20);
                    g.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
                }
                drawX += 16;
            }
            drawY += 16;
            drawX = startX + 8 - 1;
        }
        // Eight thin rectangles form a bracket at each corner of the selector cell; while pushing
        // they switch colour and move 2 pixels inward.
        drawX = startX + 8 - 1 + playerX * 16;
        drawY = startY + 8 - 1 + playerY * 16;
        g.setColor(pushing ? 16711680 : 16777215);
        int offset = pushing ? 2 : 0;
        int len = 4;
        int thick = 2;
        g.drawRect(drawX - 4 + offset, drawY - 4 + offset, thick - 1, len + 2);
        g.drawRect(drawX - 4 + offset, drawY - 4 + offset, len + 2, thick - 1);
        g.drawRect(drawX + 16 - (len - 1) - offset, drawY - 4 + offset, len, thick - 1);
        g.drawRect(drawX + 16 + thick - offset, drawY - 4 + offset, thick - 1, len + 2);
        g.drawRect(drawX - 4 + offset, drawY + 16 - (len - 1) - offset, thick - 1, len);
        g.drawRect(drawX - 4 + offset, drawY + 16 + thick - offset, len + 2, thick - 1);
        g.drawRect(drawX + 16 - (len - 1) - offset, drawY + 16 + thick - offset, len, thick - 1);
        g.drawRect(drawX + 16 + thick - offset, drawY + 16 - (len - 1) - offset, thick - 1, len + 2);
        GameManager.paintScoreBar(g);
        GameManager.paintCountdown(g, level);
        // The result title shows at once here, and mode 213 paints the menu and, when
        // objectiveOpen is set, the objective overlay.
        if (screen == 211 || screen == 212) {
            GameManager.paintTitle(g, screen, messageId);
        } else if (screen == 213) {
            GameManager.paintMenu(g);
            if (GameManager.objectiveOpen) {
                GameManager.instance.paintOverlay(g);
            }
        }
    }

    // Traces the flow from a source tile through the board, drawing it as it goes.
    private final void drawPipes(Graphics g, int startRow, int startCol, int offsetX, int offsetY) {
        // dx and dy choose the stroke for the current cell: dx a horizontal bar, dy a vertical
        // one, and both for piece 4.
        int dx = 0;
        int dy = 0;
        int dir = 0;
        // The starting heading indexes directionOffsets: a source on row 0 heads down (1), one in
        // column 0 heads right (2), one in the last column heads left (3), and one anywhere else
        // heads up (0).
        if (startRow == 0) {
            dir = 1;
        } else if (startCol == 0) {
            dir = 2;
        } else if (startCol == board[0].length - 1) {
            dir = 3;
        }

        int row = startRow;
        int col = startCol;

        byte sourceTile = board[row][col];
        // The flow colour is set once per source.
        switch (sourceTile) {
            case 9:
                g.setColor(16766751);
                break;
            case 10:
                g.setColor(16734239);
                break;
            case 11:
                g.setColor(3776741);
                break;
            case 12:
                g.setColor(9606837);
        }
        int startX = offsetX + 8 + 4 + 2;
        int startY = offsetY + 8 + 4 + 2;
        boolean done = false;

        // Each pass handles one cell: pick its stroke and new heading, draw, test for the matching
        // exit or a stop, then step one cell along dir; leaving the board ends the loop.
        while (col >= 0 && row >= 0 && col < board[0].length && row < board.length) {
            dx = 0;
            dy = 0;
            switch (board[row][col]) {
                // Piece 1 turns a flow heading right (2) downward and one heading up (0) to the
                // left, drawing a vertical stroke either way; headings down or left stop here,
                // with a horizontal stroke only for left.
                case 1:
                    if (dir == 2) {
                        dy = 1;
                        dir = 1;
                    } else if (dir == 0) {
                        dy = 1;
                        dir = 3;
                    } else {
                        if (dir == 3) {
                            dx = 1;
                        }
                        done = true;
                    }
                    break;
                // Piece 2 turns right (2) to up (0) and down (1) to left (3) without drawing in
                // this cell; other headings stop after one stroke.
                case 2:
                    if (dir == 2) {
                        dir = 0;
                    } else if (dir == 1) {
                        dir = 3;
                    } else {
                        if (dir == 3) {
                            dx = 1;
                        } else {
                            dy = 1;
                        }
                        done = true;
                    }
                    break;
                // Piece 3 turns left (3) to up (0) and down (1) to right (2) with a horizontal
                // stroke; a flow heading right or up stops here.
                case 3:
                    if (dir == 3) {
                        dx = 1;
                        dir = 0;
                    } else if (dir == 1) {
                        dx = 1;
                        dir = 2;
                    } else {
                        if (dir == 0) {
                            dy = 1;
                        }
                        done = true;
                    }
                    break;
                // Piece 4 draws both strokes as it turns up (0) to right (2) and left (3) to down
                // (1); other headings stop with no stroke.
                case 4:
                    if (dir == 0) {
                        dx = 1;
                        dy = 1;
                        dir = 2;
                    } else if (dir == 3) {
                        dx = 1;
                        dy = 1;
                        dir = 1;
                    } else {
                        done = true;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    // A target lets the flow go on only when it lies on the edge the flow is
                    // heading out through, such as row 0 while heading up; anywhere else the flow
                    // stops. A vertical stroke is drawn only when heading up, and a horizontal one
                    // only when heading left.
                    if ((row != 0 || dir != 0) && (row != board.length - 1 || dir != 1) && (col != 0 || dir != 3)
                            && (col != board[0].length - 1 || dir != 2)) {
                        done = true;
                    }
                    if (dir == 3) {
                        dx = 1;
                    } else if (dir == 0) {
                        dy = 1;
                    }
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    // A source cell is passed only on the edge the flow enters from, which holds
                    // for the starting cell; meeting another source mid-path stops the flow.
                    if ((row != 0 || dir != 1) && (row != board.length - 1 || dir != 0) && (col != 0 || dir != 2)
                            && (col != board[0].length - 1 || dir != 3)) {
                        done = true;
                    }
                    if (dir == 2 || dir == 3) {
                        dx = 1;
                    } else {
                        dy = 1;
                    }
                    break;
                // 13 always ends the flow, after one stroke for the headings left or up.
                case 13:
                    if (dir == 3) {
                        dx = 1;
                    } else if (dir == 0) {
                        dy = 1;
                    }
                    done = true;
                    break;
                // Empty and other cells pass the flow straight on, with a stroke along the
                // heading.
                default:
                    if (dir == 2 || dir == 3) {
                        dx = 1;
                    } else {
                        dy = 1;
                    }
            }

            // Each segment is clipped to a rectangle starting at the frame origin, ending 35
            // pixels short of the screen's right edge and 45 short of its bottom.
            g.setClip(offsetX, offsetY, TwentyFour.screenWidth - (offsetX + 35), TwentyFour.screenHeight - (offsetY + 45));
            if (dx != 0) {
                // Bars are animPhase pixels thick and start (animPhase >> 1) - 1 pixels before the
                // grid line: phase 1 sits 1 pixel lower, while phases 2 and 3 start on the line.
                g.fillRect(startX + col * 16, startY + row * 16 - (animPhase >> 1) + 1, 16, animPhase);
            }
            if (dy != 0) {
                g.fillRect(startX + col * 16 - (animPhase >> 1) + 1, startY + row * 16, animPhase, 16);
            }
            boolean atTarget = false;
            switch (board[row][col]) {
                // Each target 5 to 8 matches one source 9 to 12; a flow that reaches its matching
                // target while heading off the board returns without clearing allConnected, so this
                // flow does not stop the win.
                case 5:
                    if (sourceTile == 9) {
                        atTarget = true;
                    }
                    break;
                case 6:
                    if (sourceTile == 10) {
                        atTarget = true;
                    }
                    break;
                case 7:
                    if (sourceTile == 11) {
                        atTarget = true;
                    }
                    break;
                case 8:
                    if (sourceTile == 12) {
                        atTarget = true;
                    }
            }
            if (atTarget && (row == 0 && dir == 0 || row == board.length - 1 && dir == 1
                    || col == 0 && dir == 3 || col == board[0].length - 1 && dir == 2)) return;

            // Any other stop clears allConnected, so a board with one broken flow cannot be solved.
            if (done) {
                allConnected = false;
                return;
            }
            // dir picks a pair in directionOffsets: heading right (2) reads indices 4 and 5,
            // giving column +1 and row 0.
            col += directionOffsets[dir << 1];
            row += directionOffsets[(dir << 1) + 1];
        }
        // Reached when a flow walks off the board anywhere other than through its matching target,
        // for example through a target of another colour, which neither matches nor stops the
        // flow.
        allConnected = false;
    }

    /**
     * Slides the tile under the selector one cell and keeps the selector on it, but only into an
     * on-board cell holding 0; otherwise nothing changes and the key press has no effect.
     */
    private void movePlayer(int dx, int dy) {
        int nx = playerX + dx;
        int ny = playerY + dy;
        if (nx >= 0 && ny >= 0 && nx < board[0].length && ny < board.length && board[ny][nx] == 0) {
            // The tile is copied before its old cell is emptied, so these two writes must stay in
            // this order.
            board[ny][nx] = board[playerY][playerX];
            board[playerY][playerX] = 0;
            playerX = nx;
            playerY = ny;
        }
    }

    // Column and row steps per direction: up, down, right, left.
    public static final int[] directionOffsets = new int[] { 0, -1, 0, 1, 1, 0, -1, 0 };
}
