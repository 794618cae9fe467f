/*
 * A timed matching puzzle screen. After its images load, resetGame builds codeLength grids of cell
 * values. The player then alternately picks a row on the left and an entry on the right, and each
 * pair must match both the next target shown in the header and the row's own match. update reads
 * pressed keys, moves the cursor, judges a finished pair on the following frame and advances the
 * clock. A wrong pair or running past maxTime seconds ends in mode 212, and filling every slot
 * ends in mode 211; in both, a closing gauge animates and a confirm press hands over to
 * GameManager.
 */
import javax.microedition.lcdui.Graphics;

public final class CodeBreakerScreen implements GameScreen {
    /**
     * Time limit in seconds, used by updateClock and by the warning render shows in the last ten
     * seconds.
     */
    public static int maxTime = 60;
    /**
     * Sets codeLength in resetGame: level 3 gives 3, levels 2 and 4 give 4, and any other value
     * gives 5.
     */
    public static int level = 0;
    /**
     * A permutation of 0 to codeLength-1. Each grid is drawn with the row offsets of its slot in
     * this array.
     */
    public byte[] codeOrder;
    /**
     * Target order: entry k is the right-hand entry that the k-th finished pair must pick. The
     * header shows these targets.
     */
    public byte[] shuffledOrder;
    /**
     * One grid of cell values per index, loaded through Storage.loadLevel. It is indexed as
     * [grid][row][column], with five rows and five columns.
     */
    public byte[][][] grids;
    /**
     * For each index, the last column whose fifth cell holds a hit value, or 0 if there is none.
     */
    public byte[] rowMatch;
    /**
     * Left-hand rows already chosen.
     */
    public boolean[] guessChecked;
    /**
     * Right-hand entries already used; filledCount counts them.
     */
    public boolean[] answerMarked;
    public static int originX;
    public static int originY;
    public static int boardX;
    public static int boardY;
    public static int codeLength = 5;
    public static int shakeTimer = 0;
    public static int shakeFrame = 0;
    public static int cursorRow = 0;
    /**
     * True while the player picks a left-hand row, false while picking the right-hand entry.
     */
    public static boolean selectingCode = true;
    public static int filledCount = 0;
    public static int codeRow = 0;
    public static int guessRow = 0;
    public static int wobble;
    public static int gaugeX = 0;
    public static int gaugeY = 0;
    /**
     * Set when a right-hand entry is confirmed. The pair is judged at the start of the next
     * update.
     */
    public boolean pendingCheck;
    public boolean showingIntro = true;
    /**
     * Per-slot stagger added to the position where a row is drawn.
     */
    public final byte[] rowOffsetsY = new byte[]{-6, -3, 0, 3, 6};
    public final byte[] rowOffsetsX = new byte[]{0, 3, 6, 9, 12};
    public static int screenState;
    /**
     * Images that must be in ImageLoader before play starts.
     */
    public final int[] imageIds = new int[]{21, 7, 9, 8, 10, 63, 27, 60, 52, 65, 61, 62, 66, 69, 40, 45};
    public final int[][] gridLevelIds = new int[][]{{30, 31, 32, 33, 34}, {35, 36, 37, 38, 39}, {40, 41, 42, 43, 44}, {45, 46, 47, 48, 49}, {50, 51, 52, 53, 54}};
    public int resultCode;

    /**
     * Loading only starts here. update advances it each frame while showingIntro is true.
     */
    public CodeBreakerScreen() {
        if (!ImageLoader.isLoaded(this.imageIds)) {
            ImageLoader.releaseAll();
            TwentyFour.uiManager.startLoad(this.imageIds);
            ImageLoader.preloading = true;
        }
    }

    /**
     * Must run after the images have loaded, because it reads the size of image 27 to centre the
     * board.
     */
    private void resetGame() {
        cursorRow = 0;
        filledCount = 0;
        this.pendingCheck = false;
        codeRow = -1;
        guessRow = -1;
        gaugeX = 0;
        gaugeY = 0;
        selectingCode = true;
        wobble = 25;
        Storage.startTimer();
        // Example: level 2 gives 4 and level 3 gives 3.
        codeLength = level == 1 ? 5 : (level == 2 ? 4 : (level == 4 ? 4 : (level == 3 ? 3 : 5)));
        this.codeOrder = CodeBreakerScreen.shuffle(codeLength);
        this.shuffledOrder = CodeBreakerScreen.shuffle(codeLength);
        // A third permutation picks which of the five level ids of row pegIndex is loaded. Its
        // values stay below codeLength, so they stay inside the five-entry rows of gridLevelIds.
        byte[] loadOrder = CodeBreakerScreen.shuffle(codeLength);
        this.grids = new byte[codeLength][][];
        int pegIndex = 0;
        while (pegIndex < codeLength) {
            this.grids[pegIndex] = Storage.loadLevel(this.gridLevelIds[pegIndex][loadOrder[pegIndex]]);
            ++pegIndex;
        }
        this.rowMatch = new byte[codeLength];
        // rowMatch is derived from grids, so this call must come after the loading loop.
        this.assignRowMatches();
        this.guessChecked = new boolean[codeLength];
        this.answerMarked = new boolean[codeLength];
        this.clearFlags();
        this.setMode(200);
        // Subtraction binds before the shift, so this centres the board. A 160-wide image on the
        // 176-wide screen gives originX 8.
        originX = TwentyFour.screenWidth - ImageLoader.images[27].getWidth() >> 1;
        originY = TwentyFour.screenHeight - ImageLoader.images[27].getHeight() >> 1;
        boardX = originX + 25;
        boardY = originY + 15;
    }

    /**
     * Every mode change is also passed to GameManager.onEvent. resetGame sets 200, and 211 and 212
     * end the game.
     */
    public final void setMode(int n) {
        screenState = n;
        GameManager.instance.onEvent(n);
    }

    public final int getMode() {
        return screenState;
    }

    public final void update() {
        int n;
        // Makes paint clear the screen on every frame of this screen.
        Input.needsClear = true;
        TwentyFour.pauseRequested = false;
        if (this.showingIntro) {
            TwentyFour.uiManager.update();
            // While loading is still running, nothing else happens. A finished load that failed
            // exits the application.
            if (!TwentyFour.uiManager.loading) {
                if (TwentyFour.uiManager.loaded) {
                    this.resetGame();
                    this.showingIntro = false;
                } else {
                    TwentyFour.requestExit(true);
                }
            }
            return;
        }
        // A true result means GameManager took this frame's input, so no game logic runs.
        if (GameManager.instance.handleInput(this)) {
            return;
        }
        if (screenState == 211 || screenState == 212) {
            if (CodeBreakerScreen.advanceGauge()) {
                // 131088 is 0x20010: either the confirm bit 0x10 or the soft-key bit 0x20000. It
                // is only polled once the gauge has closed.
                if (Input.getPressed(131088) != 0) {
                    ImageLoader.releaseAll();
                    TwentyFour.uiManager.startLoad(GameManager.menuIds);
                    ImageLoader.preloading = true;
                    GameManager.introActive = true;
                    TwentyFour.setNextScreen(GameManager.instance, false);
                }
            }
            return;
        }
        // shakeFrame cycles from 0 to 3, and shakeTimer drops each time it wraps back to 0. The
        // value 2 set on a confirm therefore lasts 8 frames.
        if (shakeTimer > 0) {
            shakeFrame = shakeFrame < 3 ? ++shakeFrame : 0;
            if (shakeFrame == 0) {
                --shakeTimer;
            }
        }
        if (this.pendingCheck) {
            // The entry must equal the next target in shuffledOrder and also the chosen left row's
            // rowMatch. filledCount has already been increased, hence the -1. Either mismatch ends
            // the game with penalty 2 and result 123.
            if (guessRow != this.shuffledOrder[filledCount - 1]) {
                TwentyFour.soundPlayer.play(6);
                GameManager.penalty = 2;
                this.setMode(212);
                this.resultCode = 123;
            } else if (this.rowMatch[codeRow] != guessRow) {
                TwentyFour.soundPlayer.play(6);
                GameManager.penalty = 2;
                this.setMode(212);
                this.resultCode = 123;
            } else if (filledCount == codeLength) {
                TwentyFour.soundPlayer.play(4);
                this.setMode(211);
                GameManager.stageWon = true;
                this.resultCode = 122;
            } else {
                TwentyFour.soundPlayer.play(8);
            }
            this.pendingCheck = false;
        } else {
            // The cursor moves over left rows or right entries, depending on the phase.
            boolean[] taken = selectingCode ? this.guessChecked : this.answerMarked;
            int cursor = cursorRow;
            // Bit 1 steps back and bit 2 steps forward. Each loop stops only on an untaken entry.
            if (Input.getPressed(1) != 0) {
                // step backwards, wrapping, past rows already taken
                while (taken[cursor = (cursor == 0 ? codeLength : cursor) - 1]) {
                }
                cursorRow = cursor;
            } else if (Input.getPressed(2) != 0) {
                // step forwards, wrapping, past rows already taken
                while (taken[cursor = cursor == codeLength - 1 ? 0 : cursor + 1]) {
                }
                cursorRow = cursor;
            } else if (!selectingCode && Input.getPressed(4) != 0) {
                cursorRow = codeRow;
                this.guessChecked[codeRow] = false;
                selectingCode = true;
            } else if (Input.getPressed(16) != 0) {
                if (selectingCode) {
                    codeRow = cursorRow;
                    this.guessChecked[cursorRow] = true;
                } else {
                    guessRow = cursorRow;
                    this.answerMarked[cursorRow] = true;
                    ++filledCount;
                    shakeTimer = 2;
                    shakeFrame = 0;
                }
                // pendingCheck is set before the phase flips, so only a confirm in the answer
                // phase queues a check.
                this.pendingCheck = !selectingCode;
                selectingCode = !selectingCode;
                // Puts the cursor on the first untaken entry of the new phase's array, scanning
                // forward from 0 for at most codeLength steps. Example: with codeLength 4 and
                // taken flags {T, T, F, F}, n stops at 2.
                n = 0;
                if ((taken = selectingCode ? this.guessChecked : this.answerMarked)[0]) {
                    for (int i = 0; i < codeLength && taken[n = n == codeLength - 1 ? 0 : ++n]; ++i) {
                    }
                }
                cursorRow = n;
            }
        }
        // Not reached in modes 211 and 212, so the clock stops once the game has ended.
        this.updateClock();
    }

    public final void render(Graphics graphics) {
        if (this.showingIntro) {
            TwentyFour.uiManager.render(graphics);
        } else {
            graphics.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
            GameManager.paintBackground(graphics);
            // Anchor 20 is TOP|LEFT, and every drawImage here uses it.
            graphics.drawImage(ImageLoader.images[27], originX, originY, 20);
            this.drawCodePegs(graphics);
            drawRowMarks(graphics);
            this.drawCursor(graphics);
            GameManager.paintCountdown(graphics, level);
            if (screenState == 212) {
                CodeBreakerScreen.drawGauge(graphics);
            }
            GameManager.paintScoreBar(graphics);
            this.drawHeader(graphics);
            // Elapsed seconds come from the minutes and seconds in elapsedClock. The red lines
            // appear in the last ten seconds of maxTime.
            int n = GameManager.elapsedClock[1] * 60 + GameManager.elapsedClock[2];
            if (maxTime - n <= 10) {
                CodeBreakerScreen.drawGrid(graphics);
            }
            // End modes add the title overlay, and mode 213 adds GameManager's menu.
            if (screenState == 211 || screenState == 212) {
                GameManager.paintTitle(graphics, screenState, this.resultCode);
            }
            if (screenState == 213) {
                GameManager.paintMenu(graphics);
                if (GameManager.objectiveOpen) {
                    GameManager.instance.paintOverlay(graphics);
                }
            }
        }
    }

    private final void drawCodePegs(Graphics graphics) {
        int pegRow;
        int pegCol;
        // Image 60 holds six bands of height slotHeight. Image 63 holds three bands of height h,
        // and shakeFrame picks one of them for the row equal to codeRow.
        int w = ImageLoader.images[60].getWidth();
        int slotHeight = ImageLoader.images[60].getHeight() / 6;
        int h = ImageLoader.images[63].getHeight() / 3;
        int slotOffset = h * shakeFrame;
        int baseX = boardX - w + 105;
        int starCol = 0;
        // Every grid is drawn over the same 5 by 5 layout of 16-pixel cells, shifted by the
        // offsets of its codeOrder slot. The grids therefore overlap with a small stagger.
        while (starCol < 5) {
            for (pegRow = 0; pegRow < 5; ++pegRow) {
                pegCol = 0;
                while (pegCol < codeLength) {
                    // Clipping to one 16-wide cell and shifting image 63 left by 16*(value-1)
                    // shows its value-th 16-pixel column. The grid placed for codeRow is also
                    // raised by h*shakeFrame.
                    graphics.setClip(boardX + 16 * starCol + this.rowOffsetsX[this.codeOrder[pegCol]], boardY + 16 * pegRow + this.rowOffsetsY[this.codeOrder[pegCol]], 16, h);
                    graphics.drawImage(ImageLoader.images[63], boardX + 16 * starCol - 16 * (this.grids[this.codeOrder[pegCol]][pegRow][starCol] - 1) + this.rowOffsetsX[this.codeOrder[pegCol]], boardY + 16 * pegRow + this.rowOffsetsY[this.codeOrder[pegCol]] - (this.codeOrder[pegCol] == codeRow ? slotOffset : 0), 20);
                    // In the last column, a hit value also draws a copy at boardX+80 and a band of
                    // image 60. The band is drawn full width once answerMarked[pegRow] is set, and
                    // otherwise only its rightmost 4 pixels show. Raising the image by
                    // pegRow*slotHeight picks band pegRow.
                    if (starCol == 4 && CodeBreakerScreen.isHitValue(this.grids[this.codeOrder[pegCol]][pegRow][starCol])) {
                        int markY = boardY + 16 * pegRow + this.rowOffsetsY[this.codeOrder[pegCol]] + 8 - (slotHeight >> 1) - 1;
                        graphics.setClip(boardX + 79, boardY + 16 * pegRow + this.rowOffsetsY[this.codeOrder[pegCol]], 16, h);
                        graphics.drawImage(ImageLoader.images[63], boardX + 80 + this.rowOffsetsX[this.codeOrder[pegCol]], boardY + 16 * pegRow + this.rowOffsetsY[this.codeOrder[pegCol]] - (this.codeOrder[pegCol] == codeRow ? slotOffset : 0), 20);
                        int markWidth = this.answerMarked[pegRow] ? w : 4;
                        graphics.setClip(this.answerMarked[pegRow] ? baseX : baseX + (w - 4), markY, markWidth, slotHeight);
                        graphics.drawImage(ImageLoader.images[60], baseX, markY - pegRow * slotHeight, 20);
                    }
                    ++pegCol;
                }
                // Once per row, during the first column pass, the strip of width
                // rowOffsetsX[pegRow] at the board's left edge is drawn from image 63.
                if (starCol != 0 || pegRow >= codeLength) continue;
                graphics.setClip(boardX, boardY + 16 * pegRow + this.rowOffsetsY[pegRow], this.rowOffsetsX[pegRow], h);
                graphics.drawImage(ImageLoader.images[63], boardX, boardY + 16 * pegRow + this.rowOffsetsY[pegRow] - (pegRow == codeRow ? slotOffset : 0), 20);
            }
            ++starCol;
        }
        graphics.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
    }

    private final void drawHeader(Graphics graphics) {
        int n = ImageLoader.images[65].getWidth();
        int h = ImageLoader.images[65].getHeight();
        int step = ImageLoader.images[61].getWidth() / 6;
        int pegHeight = ImageLoader.images[61].getHeight();
        int markW = ImageLoader.images[66].getWidth();
        int markH = ImageLoader.images[66].getHeight();
        graphics.setClip(1, 22, n, h);
        graphics.drawImage(ImageLoader.images[65], 1, 22, 20);
        int i = 0;
        while (i < codeLength) {
            int pegX;
            // Image 61 has six frames of width step. Filled slots show frame 0, and the others
            // show frame shuffledOrder[i]+1, their target.
            int shift = i < filledCount ? 0 : step * (this.shuffledOrder[i] + 1);
            // Slots are 14 px apart, starting at x 17.
            graphics.setClip(pegX = 17 + 14 * i, 34, step, pegHeight);
            graphics.drawImage(ImageLoader.images[61], pegX - shift, 34, 20);
            // The next slot to fill carries image 66. It shows only on even seconds, so it blinks.
            if (i == filledCount && (GameManager.elapsedClock[2] & 1) == 0) {
                graphics.setClip(pegX - 2, 32, markW, markH);
                graphics.drawImage(ImageLoader.images[66], pegX - 2, 32, 20);
            }
            ++i;
        }
        graphics.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
    }

    /**
     * In the answer phase, the row offset comes from the left row whose rowMatch equals cursorRow,
     * while the 16-px step still uses cursorRow.
     */
    private final void drawCursor(Graphics graphics) {
        int x = selectingCode ? 18 : 135;
        int curW = ImageLoader.images[52].getWidth();
        int curH = ImageLoader.images[52].getHeight();
        int y = selectingCode ? boardY + 16 * cursorRow + this.rowOffsetsY[cursorRow] + 8 : CodeBreakerScreen.boardY + 16 * cursorRow + this.rowOffsetsY[this.findRowFor(cursorRow)] + 8;
        graphics.setClip(x, y, curW, curH);
        graphics.drawImage(ImageLoader.images[52], x, y, 20);
        graphics.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
    }

    private final void drawRowMarks(Graphics graphics) {
        int w = ImageLoader.images[60].getWidth();
        int slotHeight = ImageLoader.images[60].getHeight() / 6;
        int markSize = ImageLoader.images[62].getHeight();
        // Centres a band of height slotHeight on a 16-pixel row that starts at boardY, less 1
        // pixel.
        int baseY = boardY + 8 - (slotHeight >> 1) - 1;
        int baseX = boardX - w;
        int i = 0;
        while (i < codeLength) {
            int clipWidth;
            int indicator = markSize * this.rowMatch[i];
            clipWidth = this.guessChecked[i] ? w : 4;
            graphics.setClip(baseX, baseY + i * 16 + this.rowOffsetsY[i], clipWidth, slotHeight);
            // Every row uses band 5 of image 60. It is drawn in full once the row is chosen, and
            // as a 4-pixel sliver before that.
            graphics.drawImage(ImageLoader.images[60], baseX, baseY + i * 16 + this.rowOffsetsY[i] - 5 * slotHeight, 20);
            // When the chosen row's matching entry is also used, image 62 shows frame rowMatch[i],
            // picked by shifting the image left by markSize per step.
            if (this.guessChecked[i] && this.answerMarked[this.rowMatch[i]]) {
                graphics.setClip(baseX - 8, baseY + i * 16 + this.rowOffsetsY[i] - 5, markSize, markSize);
                graphics.drawImage(ImageLoader.images[62], baseX - 8 - indicator, baseY + (i + 1) * 16 + this.rowOffsetsY[i] - 5 * slotHeight - 5, 20);
            }
            ++i;
        }
        graphics.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
    }

    /**
     * Draws red horizontal lines every 2 pixels from y 51 to 147, across x 7 to 167. They appear
     * only on odd seconds, so they flash.
     */
    private static void drawGrid(Graphics graphics) {
        if ((GameManager.elapsedClock[2] & 1) == 1) {
            graphics.setColor(0xFF0000);
            int n = 51;
            while (n < 149) {
                graphics.drawLine(7, n, 167, n);
                n += 2;
            }
        }
    }

    /**
     * Black bars grow in from all four edges of the same 160 by 98 area: gaugeX from the sides,
     * gaugeY from the top and bottom.
     */
    private static void drawGauge(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(7, 51, gaugeX, 98);
        graphics.fillRect(7, 51, 160, gaugeY);
        graphics.fillRect(167 - gaugeX, 51, gaugeX, 98);
        graphics.fillRect(7, 149 - gaugeY, 160, gaugeY);
    }

    /**
     * Builds the sequence 0 to size-1 and swaps each position with a random one, so the result is
     * always a permutation. nextInt() % size lies between -(size-1) and size-1, and the sign flip
     * maps it into 0 to size-1. With size 3, a draw of -7 gives -1, which becomes index 1.
     */
    private static byte[] shuffle(int size) {
        byte[] arr = new byte[size];
        int i = 0;
        while (i < size) {
            arr[i] = (byte)i;
            ++i;
        }
        i = 0;
        while (i < size) {
            byte tmp = arr[i];
            byte swap = (byte)(TwentyFour.random.nextInt() % size);
            if (swap < 0) {
                swap = (byte)(swap * -1);
            }
            arr[i] = arr[swap];
            arr[swap] = tmp;
            ++i;
        }
        return arr;
    }

    /**
     * Later columns overwrite earlier ones, so the last hit in index order wins. A row with no hit
     * keeps the 0 from the freshly allocated array.
     */
    private void assignRowMatches() {
        int row = 0;
        while (row < codeLength) {
            int col = 0;
            while (col < codeLength) {
                if (CodeBreakerScreen.isHitValue(this.grids[row][col][4])) {
                    this.rowMatch[row] = (byte)col;
                }
                ++col;
            }
            ++row;
        }
    }

    /**
     * Returns the first row whose rowMatch equals value, or -1 when none does.
     */
    private int findRowFor(int value) {
        int i = 0;
        while (i < codeLength) {
            if (this.rowMatch[i] == value) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Cell values 1, 3 and 4 count as hits, both for rowMatch and for the extra marks in
     * drawCodePegs.
     */
    private static boolean isHitValue(int value) {
        if (value == 1 || value == 3 || value == 4) {
            return true;
        }
        return false;
    }

    private void clearFlags() {
        int i = 0;
        while (i < codeLength) {
            this.guessChecked[i] = false;
            this.answerMarked[i] = false;
            ++i;
        }
    }

    /**
     * Each call widens gaugeX by wobble, and gaugeY too while it stays below 49, then shrinks
     * wobble by 5 down to a floor of 1. Starting from wobble 25, gaugeX goes 25, 45, 60, 70, 75,
     * then 76 to 79, and gaugeY goes 25, 45. true is returned once gaugeX plus wobble reaches 80.
     */
    private static boolean advanceGauge() {
        if (gaugeX + wobble < 80) {
            gaugeX += wobble;
            if (gaugeY + wobble < 49) {
                gaugeY += wobble;
            }
            wobble -= 5;
            if (wobble <= 0) {
                wobble = 1;
            }
            return false;
        }
        return true;
    }

    /**
     * Advances the shared clock. If more than maxTime seconds have passed, the game ends in mode
     * 212 with result 112 and penalty 2. Otherwise the remaining time is formatted as minutes and
     * seconds into Storage.scratchBuffer; 45 of 60 seconds elapsed gives 0 and 15.
     */
    private final void updateClock() {
        Storage.advanceClock(GameManager.elapsedClock);
        int elapsed = GameManager.elapsedClock[1] * 60 + GameManager.elapsedClock[2];
        if (elapsed > maxTime) {
            this.resultCode = 112;
            GameManager.penalty = 2;
            this.setMode(212);
        } else {
            Input.menuFont.formatMinutesSeconds((maxTime - elapsed) / 60, (maxTime - elapsed) % 60, Storage.scratchBuffer, 0);
        }
    }
}
