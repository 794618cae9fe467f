/*
 * Runs a cryptogram puzzle. The constructor turns a font string into a plaintext phrase
 * (sourceWord), builds a one-to-one letter substitution of it (answerWord) and a player view
 * (maskedWord) with its letters blanked, then pre-solves a difficulty-dependent number of letters.
 * On each frame, update either drives asset loading, waits for a key after the puzzle ends, or
 * routes keys to cursor movement and letter cycling, and then ticks a countdown that ends the game
 * after timeLimit seconds. letterUsed and cellCovered are shared by hinting, letter cycling and
 * rendering, and setMode relays every mode code to GameManager.instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Cryptogram mini-game screen.
// Picks a phrase from Input.textFont, replaces every letter with a substitute and
// lets the player assign letters to the scrambled cells one by one.
// Difficulty controls the number of letters pre-revealed as hints.
public final class PuzzleScreen implements GameScreen {
    /**
     * Image ids that must be loaded before play; render reads ImageLoader.images at 21, 8, 7, 46
     * and 45, which are all in this list.
     */
    public int[] unlockIds = new int[]{8, 7, 42, 21, 46, 40, 45, 69};
    /**
     * String-table indices of the candidate phrases; one is picked at random unless
     * forcedWordIndex is set.
     */
    public final int[] wordIndices = new int[]{90, 91, 92, 93, 94, 95, 96, 97, 99};

    /**
     * Absolute row number (rows of ten cells) shown in the top visible row; the window shows this
     * row and the two after it.
     */
    public int pageIndex = 0;
    /**
     * Absolute number of the last ten-cell row, for example 0 for 1 to 10 cells and 2 for 21 to 30
     * cells.
     */
    public int lastPageIndex;
    public static int difficulty = 0;
    /**
     * Seconds allowed, compared against minutes*60+seconds in updateTimer.
     */
    public static int timeLimit = 300;
    public int wordLength;
    /**
     * Column within a row, kept in 0..9.
     */
    public int cursorCol = 0;
    /**
     * Visible row 0..2; the navigation code keeps cursorPage == pageIndex + cursorRow.
     */
    public int cursorRow = 0;
    /**
     * Absolute row of the cursor, used by cursorIndex.
     */
    public int cursorPage = 0;
    public static final int gridX  = TwentyFour.screenWidth  - 20 + 5;
    public static final int gridY  = TwentyFour.screenHeight - 66;
    public static final int boxX   = (TwentyFour.screenWidth - 148) / 2;
    /**
     * Rows are spaced 14 plus a fifth of the free height; for example, with gridY 142 the gap is
     * 20, giving row1Y 53, row2Y 87 and row3Y 121.
     */
    public static final int row1Y  = 33 + (gridY - 42) / 5;
    public static final int row2Y  = row1Y  + 14 + (gridY - 42) / 5;
    public static final int row3Y  = row2Y  + 14 + (gridY - 42) / 5;
    /**
     * Y of the down arrow, 16 pixels above the bottom of the box painted at y 28 with height
     * gridY.
     */
    public static final int arrowY = 33 + gridY - 8 - 8;
    public boolean inIntro = true;
    /**
     * The player's view: a letter the player placed or a hint, '_' for an empty letter cell, and
     * spaces and punctuation copied as is.
     */
    public String maskedWord;
    /**
     * The cipher text, with the same length and non-letters as sourceWord; it is shown under each
     * cell.
     */
    public String answerWord;
    public String sourceWord;
    public byte[] textBuffer;
    /**
     * Indexed by plaintext letter minus 'A'; 1 while that letter is placed anywhere in maskedWord
     * (as a hint or by the player), so cycling never offers it twice.
     */
    public byte[] letterUsed;
    /**
     * 1 for a cell the player may edit, 0 for a hint cell; it is never set back to 1.
     */
    public byte[] cellCovered;
    public boolean selectMode = false;
    /**
     * With the row offsets added, drawCursor's outer rectangle top lands at row1Y-2, row2Y-2 and
     * row3Y-2 for visible rows 0, 1 and 2.
     */
    public static final int cursorRowOffsetA   = row3Y - row1Y - 28 - 2;
    public static final int cursorRowOffsetB   = row2Y - row1Y - 14 - 1;
    /**
     * Plus the 10 added in drawCursor, the outer cursor starts at boxX-1+col*15, one pixel left of
     * the cell at boxX+col*15.
     */
    public static final int cursorBoxX         = boxX - 10 - 1;
    public static final int cursorBoxOffsetX   = cursorBoxX + 1;
    public static final int cursorBoxOffsetY   = row1Y - 33 - 2;
    public static final int cursorInnerOffsetY = cursorBoxOffsetY + 1;
    /**
     * Plus 10, the 11-pixel underline starts 2 pixels into its 15-pixel cell, which leaves 2
     * pixels on each side.
     */
    public static final int underlineOffsetX   = (boxX - 10) + 2;
    public static final int row1UnderlineY     = row1Y - 33 + 11;
    public static final int row2UnderlineY     = row2Y - 33 + 11;
    public static final int row3UnderlineY     = row3Y - 33 + 11;
    public static final int letterBaseX        = boxX - 10;
    public static final int row1LetterY        = row1Y - 33;
    public static final int row2LetterY        = row2Y - 33;
    public static final int row3LetterY        = row3Y - 33;
    /**
     * Cipher letters sit 15 pixels below the player's letters of the same row.
     */
    public static final int row1HintY          = row1LetterY + 15;
    public static final int row2HintY          = row2LetterY + 15;
    public static final int row3HintY          = row3LetterY + 15;
    public int messageId;
    /**
     * Shared mode code: 200 while playing, 211 solved, 212 out of time; render also treats 213 as
     * a menu state.
     */
    public static int screenState;
    /**
     * -1 selects a random phrase from wordIndices; any other value is used directly as a string
     * index.
     */
    public static int forcedWordIndex = -1;
    /**
     * Frames left before a held key repeats again.
     */
    public int repeatDelay = 0;
    /**
     * Next repeat delay; it shrinks by one per repeat while the key is held.
     */
    public int repeatRate  = 4;

    // Loads required assets, picks a phrase, scrambles it, and reveals
    // difficulty-controlled hint letters before entering play state.
    public PuzzleScreen() {
        // When the images are not all loaded yet, everything is released and a fresh load is
        // started; update stays in the intro until it finishes.
        if (!ImageLoader.isLoaded(unlockIds)) {
            ImageLoader.releaseAll();
            TwentyFour.uiManager.startLoad(unlockIds);
        }
        cursorCol = 0;
        cursorRow = 0;
        cursorPage = 0;
        pageIndex  = 0;
        textBuffer = new byte[2000];
        int wordIdx;
        if (forcedWordIndex == -1) {
            // The remainder is taken before Math.abs, so the result stays within 0..length-1 even
            // for Integer.MIN_VALUE.
            wordIdx = wordIndices[Math.abs(TwentyFour.random.nextInt() % wordIndices.length)];
        } else {
            wordIdx = forcedWordIndex;
        }
        short masterBlock = Input.textFont.stringOffsets[wordIdx];
        // Lays the chosen string out as glyph indices into textBuffer; reverseCharMap below turns
        // them back into characters.
        Input.textFont.wrapLine(masterBlock, 0, 2000, textBuffer, Input.textFont.stringData);
        int len = 2000;
        StringBuffer word = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            // Every buffer byte is mapped, and only 'A'..'Z', space, apostrophe, '?' and '.' are
            // kept, so anything else in the 2000 bytes is dropped.
            char ch = (char) Input.textFont.reverseCharMap[textBuffer[i]];
            if (isUpperCaseLetter(ch) || ch == ' ' || isPunctuation(ch))
                word.append(ch);
        }
        sourceWord = word.toString();
        maskedWord = sourceWord;
        answerWord = sourceWord;
        wordLength = maskedWord.length();
        // Integer division: 25 cells give (25-1)/10 = 2, so rows 0 to 2.
        lastPageIndex = (wordLength - 1) / 10;
        // Must run while answerWord still equals sourceWord, because scrambleAnswer matches cells
        // by comparing the two.
        scrambleAnswer();
        for (int i = 0; i < wordLength; i++) {
            char ch = maskedWord.charAt(i);
            if (ch != ' ' && ch != '_' && ch != '\'' && ch != '?' && ch != '.')
                maskedWord = maskedWord.replace(ch, '_');
        }
        letterUsed = new byte[26];
        for (int i = 0; i < 26; i++)
            letterUsed[i] = 0;
        cellCovered = new byte[wordLength];
        for (int i = 0; i < wordLength; i++)
            cellCovered[i] = 1;
        // Hint count by difficulty: 1 gives 0, 4 gives 3, 2 gives 5, 3 gives 7, and any other
        // value gives 6.
        int hints = 6;
        if (difficulty == 1) hints = 0;
        if (difficulty == 2) hints = 5;
        if (difficulty == 4) hints = 3;
        if (difficulty == 3) hints = 7;
        for (int i = 0; i < hints; i++) {
            int letter;
            do {
                letter = Math.abs(TwentyFour.random.nextInt() % answerWord.length());
            } while (sourceWord.charAt(letter) - 65 < 0);
            char ch = answerWord.charAt(letter);
            char sc = sourceWord.charAt(letter);
            int idx = sc - 65;
            // A plaintext letter that is already revealed is skipped and the loop count is undone,
            // so each hint reveals a different letter together with all its cells.
            if (letterUsed[idx] != 1) {
                // Passes the cipher letter to find and the plaintext letter to show, which
                // uncovers every cell of that letter.
                revealLetter(ch, sourceWord.charAt(letter));
                if (idx >= 0 && idx < letterUsed.length) {
                    letterUsed[idx] = 1;
                } else {
                    System.out.println(new StringBuffer()
                            .append("UsedCharIdx is out of bounds = ")
                            .append(idx).toString());
                }
            } else {
                i -= 1;
            }
        }
        // Starts the clock that updateTimer advances; it keeps running during the intro, because
        // update calls updateTimer in that branch too.
        Storage.startTimer();
        setMode(200);
    }

    // Stores the screen state and forwards it to GameManager.instance
    // when one is set.
    public final void setMode(int i) {
        screenState = i;
        if (GameManager.instance != null)
            GameManager.instance.onEvent(i);
    }

    // Returns the current screen state code.
    public final int getMode() {
        return screenState;
    }

    // Per-frame entry point: advances either the intro splash or gameplay,
    // then ticks the countdown timer.
    public final void update() {
        // Cleared on every frame that reaches this screen.
        TwentyFour.pauseRequested = false;
        if (inIntro) {
            TwentyFour.uiManager.update();
            if (!TwentyFour.uiManager.loading) {
                if (TwentyFour.uiManager.loaded) {
                    inIntro = false;
                    ImageLoader.preloading = false;
                    TwentyFour.needsRedraw = true;
                } else {
                    // Loading ended without success, so the game is asked to exit.
                    TwentyFour.requestExit(true);
                }
            }
        } else {
            if (GameManager.instance != null
                    && GameManager.instance.handleInput(this)) {
                return;
            }
            int screenSt = getMode();
            // After a win or a time-out, only key mask 131088 is awaited. Returning here also
            // stops updateTimer, so the clock freezes and state 212 cannot be set again.
            if (screenSt == 211 || screenSt == 212) {
                if (Input.getPressed(131088) != 0) {
                    ImageLoader.releaseAll();
                    // Swaps the puzzle images for the menu images before handing control back to
                    // GameManager.instance.
                    TwentyFour.uiManager.startLoad(GameManager.menuIds);
                    ImageLoader.preloading = true;
                    GameManager.introActive = true;
                    TwentyFour.setNextScreen(GameManager.instance, false);
                }
                return;
            }
            handleInput();
        }
        updateTimer();
    }

    // Advances the shared clock, re-renders the countdown text into the
    // scratch buffer, and switches to the time-out state once the limit is
    // exceeded.
    private void updateTimer() {
        Storage.advanceClock(GameManager.elapsedClock);
        // elapsedClock[1] is minutes and elapsedClock[2] seconds; for example 4:30 gives 270
        // elapsed, leaving 30 of a 300 limit.
        int elapsed = GameManager.elapsedClock[1] * 60 + GameManager.elapsedClock[2];
        // The check uses strictly greater, so with timeLimit 300 the game ends at 5:01, and 5:00
        // still shows 0:00 remaining.
        if (elapsed > timeLimit) {
            messageId = 112;
            GameManager.penalty = 2;
            setMode(212);
        } else {
            // Remaining time split into minutes and seconds, for example 270 elapsed gives 0:30,
            // written into Storage.scratchBuffer.
            Input.menuFont.formatMinutesSeconds(
                    (timeLimit - elapsed) / 60,
                    (timeLimit - elapsed) % 60,
                    Storage.scratchBuffer, 0);
        }
    }

    // In select mode keys 1 and 2 cycle the letter placed in the cursor cell,
    // repeating faster while held; otherwise keys 1, 2, 4 and 8 move the
    // cursor. Key 16 toggles select mode and checks for a solved puzzle.
    private void handleInput() {
        boolean goDown = false;
        boolean goUp = false;
        if (selectMode) {
            // Letter cycling works only on editable cells, so a hint cell cannot be changed.
            if (cellCovered[cursorIndex()] == 1) {
                if (Input.getPressed(1) != 0) {
                    // A fresh press resets the auto-repeat. Traced while held: it fires again
                    // after 4 frames, then 4, 3, 2, 1, and then on every frame once repeatRate
                    // reaches 0.
                    repeatRate = 4;
                    repeatDelay = repeatRate;
                    goDown = true;
                } else if (Input.getHeld(1) != 0 && repeatDelay <= 0) {
                    goDown = true;
                    repeatDelay = repeatRate;
                    if (repeatRate > 0) {
                        repeatRate -= 1;
                    }
                } else if (Input.getPressed(2) != 0) {
                    repeatRate = 4;
                    repeatDelay = repeatRate;
                    goUp = true;
                } else if (Input.getHeld(2) != 0 && repeatDelay <= 0) {
                    goUp = true;
                    repeatDelay = repeatRate;
                    if (repeatRate > 0) {
                        repeatRate -= 1;
                    }
                }

                // Counted down on every frame of select mode on an editable cell, whether a key
                // fired or not.
                if (repeatDelay > 0) {
                    repeatDelay -= 1;
                }

                if (goUp) {
                    TwentyFour.needsRedraw = true;
                    int cur = maskedWord.charAt(cursorIndex());
                    if (cur != 95) {
                        char next = nextFreeLetterUp(cur - 65);
                        // Matching on the cipher letter writes the new guess into every cell with
                        // the same plaintext letter, which keeps the substitution consistent.
                        replaceLetter(answerWord.charAt(cursorIndex()), next);
                        letterUsed[cur - 65] = 0;
                    } else {
                        // An empty cell starts the upward scan at 'A'; past 'Z' the scan yields
                        // '_', so the cycle goes ..., Y, Z, empty, A, ...
                        char next = nextFreeLetterUp(0);
                        replaceLetter(answerWord.charAt(cursorIndex()), next);
                    }
                } else if (goDown) {
                    TwentyFour.needsRedraw = true;
                    int cur = maskedWord.charAt(cursorIndex());
                    if (cur != 95) {
                        char next = nextFreeLetterDown(cur - 65);
                        replaceLetter(answerWord.charAt(cursorIndex()), next);
                        letterUsed[cur - 65] = 0;
                    } else {
                        // An empty cell starts the downward scan at 'Z', so key 1 cycles in the
                        // reverse order of key 2.
                        char next = nextFreeLetterDown(25);
                        replaceLetter(answerWord.charAt(cursorIndex()), next);
                    }
                }
            }
        } else {
            if (Input.getPressed(8) != 0) {
                TwentyFour.needsRedraw = true;
                // Moving right needs a following cell in the word and room in the ten-column row
                // (cursorCol at most 8).
                if (cursorIndex() < wordLength - 1 && 9 > cursorCol) {
                    if (cursorIndex() + 1 < wordLength - 1
                            && !isUpperCaseLetter(answerWord.charAt(cursorIndex() + 1))) {
                        // Step over the non-letter when a letter follows it, else stay put
                        int previousCol = cursorCol;
                        cursorCol += 1;
                        if (isUpperCaseLetter(answerWord.charAt(cursorIndex() + 1))
                                && cursorCol + 1 < 10) {
                            // For example, in "A B" with the cursor on A (column 0), the space at
                            // column 1 is skipped and the cursor lands on B at column 2.
                            cursorCol = cursorCol + 1;
                        } else {
                            cursorCol = previousCol;
                        }
                    } else if (isUpperCaseLetter(answerWord.charAt(cursorIndex() + 1))) {
                        cursorCol += 1;
                    }
                }
            }

            if (Input.getPressed(4) != 0) {
                TwentyFour.needsRedraw = true;
                if (cursorCol > 0) {
                    // Step over the non-letter when a letter precedes it, else stay put
                    int previousCol = cursorCol;
                    // The extra step is taken only when the cell to the left is not a letter and
                    // is not column 0; if the landing cell is still not a letter, the cursor
                    // returns to previousCol.
                    if (cursorCol - 1 > 0
                            && !isUpperCaseLetter(answerWord.charAt(cursorIndex() - 1))) {
                        cursorCol -= 1;
                    }
                    cursorCol -= 1;
                    if (!isUpperCaseLetter(answerWord.charAt(cursorIndex()))) {
                        cursorCol = previousCol;
                    }
                }
            }

            if (Input.getPressed(2) != 0) {
                TwentyFour.needsRedraw = true;
                // Below visible row 2 the cursor moves within the window; on row 2 the window
                // scrolls instead.
                if (cursorRow < 2) {
                    if (cursorPage < lastPageIndex) {
                        // Moves straight down when the cell ten places ahead exists and is a
                        // letter; cursorPage and cursorRow move together to keep cursorPage ==
                        // pageIndex + cursorRow.
                        if (cursorIndex() + 10 < wordLength
                                && isUpperCaseLetter(answerWord.charAt(cursorIndex() + 10))) {
                            cursorRow += 1;
                            cursorPage += 1;
                        } else {
                            // Move to the nearest letter in the row below
                            boolean found = false;
                            // Searches outward by i for a letter in the next row, trying right
                            // before left; a row below with no letter leaves the cursor where it is.
                            for (int i = 1; !found && i < 10; i += 1) {
                                if (cursorCol + i < 10
                                        && cursorIndex() + 10 + i < wordLength
                                        && isUpperCaseLetter(answerWord.charAt(cursorIndex() + 10 + i))) {
                                    cursorCol += i;
                                    found = true;
                                } else if (cursorCol - i >= 0 && cursorIndex() + 10 - i < wordLength
                                        && isUpperCaseLetter(answerWord.charAt(cursorIndex() + 10 - i))) {
                                    cursorCol -= i;
                                    found = true;
                                }
                            }
                            if (found) {
                                cursorRow += 1;
                                cursorPage += 1;
                            }
                        }
                    }
                } else if (lastPageIndex >= pageIndex + 3) {
                    pageIndex += 1;
                    cursorRow -= 1;
                }
            }

            if (Input.getPressed(1) != 0) {
                TwentyFour.needsRedraw = true;
                if (cursorRow > 0) {
                    if (cursorIndex() - 10 >= 0
                            && isUpperCaseLetter(answerWord.charAt(cursorIndex() - 10))) {
                        cursorRow -= 1;
                        cursorPage -= 1;
                    } else {
                        // Move to the nearest letter in the row above
                        boolean found = false;
                        // Unlike the downward search, this loop has no bound; it stops at the
                        // first letter found, trying right before left at each distance i.
                        for (int i = 1; !found; i += 1) {
                            if (cursorCol + i < 10
                                    && cursorIndex() - 10 + i >= 0
                                    && isUpperCaseLetter(answerWord.charAt(cursorIndex() - 10 + i))) {
                                cursorCol += i;
                                found = true;
                            } else if (cursorCol - i >= 0
                                    && isUpperCaseLetter(answerWord.charAt(cursorIndex() - 10 - i))) {
                                cursorCol -= i;
                                found = true;
                            }
                        }
                        cursorRow -= 1;
                        cursorPage -= 1;
                    }
                } else if (pageIndex > 0) {
                    pageIndex -= 1;
                    cursorRow += 1;
                }
            }
        }

        if (Input.getPressed(16) != 0) {
            TwentyFour.needsRedraw = true;
            // Select mode can be toggled only on an editable cell. The solved check runs when
            // leaving select mode, and on a win the toggle sound is not played.
            if (cellCovered[cursorIndex()] == 1) {
                selectMode = !selectMode;
                if (!selectMode && isSolved()) {
                    messageId = 119;
                    setMode(211);
                    return;
                }
                TwentyFour.soundPlayer.play(11);
            }
        }
    }

    // Returns the next unused letter ('A'..'Z') scanning upward from start.
    // Returns '_' when no unused letter is left above start.
    private char nextFreeLetterUp(int start) {
        // The scan includes start itself and marks the letter it returns as used; the caller frees
        // the letter being replaced.
        int idx = start;
        boolean found = false;
        char ch = ' ';
        while (!found) {
            if (letterUsed[idx] == 0) {
                ch = (char) (65 + idx);
                letterUsed[idx] = 1;
                found = true;
            }
            idx++;
            if (idx >= 26 && !found) {
                ch = 95;
                found = true;
            }
        }
        return ch;
    }

    // Returns the next unused letter scanning downward from start. Returns
    // '_' when no unused letter is left below start.
    private char nextFreeLetterDown(int start) {
        // Mirror of nextFreeLetterUp: it includes start, steps toward 'A', and marks the letter it
        // returns as used.
        int idx = start;
        boolean found = false;
        char ch = ' ';
        while (!found) {
            if (letterUsed[idx] == 0) {
                ch = (char) (65 + idx);
                letterUsed[idx] = 1;
                found = true;
            }
            idx--;
            if (idx < 0 && !found) {
                ch = 95;
                found = true;
            }
        }
        return ch;
    }

    // Writes 'what' into maskedWord at every cell whose scrambled letter in
    // answerWord is 'find'.
    private void replaceLetter(char find, char what) {
        // Hint cells are never touched here, because revealLetter uncovered every cell sharing
        // their cipher letter and cycling only runs on covered cells.
        StringBuffer buf = new StringBuffer(maskedWord);
        for (int i = 0; i < wordLength; i++) {
            if (answerWord.charAt(i) == find) {
                buf.setCharAt(i, what);
            }
        }
        maskedWord = buf.toString();
    }

    // Reveals a letter permanently (clears its covered flag) and updates
    // maskedWord, used for hint cells at puzzle start.
    private void revealLetter(char find, char what) {
        StringBuffer buf = new StringBuffer(maskedWord);
        for (int i = 0; i < wordLength; i++) {
            if (answerWord.charAt(i) == find) {
                buf.setCharAt(i, what);
                cellCovered[i] = 0;
            }
        }
        maskedWord = buf.toString();
    }

    // ---- Rendering ----------------------------------------------------------

    // Draws the intro splash, or the puzzle background, row window, cell
    // letters, underline placeholders, cursor, and pagination arrows.
    public final void render(Graphics g) {
        if (inIntro) {
            TwentyFour.uiManager.render(g);
        } else {
            Image bg = null;
            // The static backdrop, box and grid are redrawn only when needsRedraw is set; the
            // score bar and the end or menu overlays are painted on every frame.
            if (TwentyFour.needsRedraw) {
                bg = ImageLoader.images[21];
                // Anchor 20 is Graphics.TOP|Graphics.LEFT, so each position is the image's
                // top-left corner.
                g.drawImage(bg, 0, 21, 20);
                bg = ImageLoader.images[8];
                g.drawImage(bg, 0, 0, 20);
                bg = ImageLoader.images[7];
                g.drawImage(bg, 0, TwentyFour.screenHeight - bg.getHeight(), 20);
                GameManager.paintCountdown(g, difficulty);
            }
            GameManager.paintScoreBar(g);
            if (TwentyFour.needsRedraw) {
                GameManager.paintBox(g, 10, 28,
                        PuzzleScreen.gridX, PuzzleScreen.gridY);
                g.setColor(10066380);
                g.drawRect(PuzzleScreen.boxX, PuzzleScreen.row1Y, 148, 14);
                // A visible row gets its frame only when it holds at least one cell; for example,
                // 12 cells at pageIndex 0 give two framed rows.
                if (pageIndex * 10 + 10 < wordLength) {
                    g.drawRect(PuzzleScreen.boxX, PuzzleScreen.row2Y, 148, 14);
                }
                if (pageIndex * 10 + 20 < wordLength) {
                    g.drawRect(PuzzleScreen.boxX, row3Y, 148, 14);
                }
                drawHintRows(g);
                drawMaskedRows(g);
                drawCursor(g);
                // The up arrow shows when rows exist above the window, and the down arrow shows
                // when at least one row exists below its three rows.
                if (pageIndex > 0) {
                    bg = ImageLoader.images[46];
                    g.drawImage(bg, (TwentyFour.screenWidth >> 1) - 4, 33, 20);
                }
                if (pageIndex + 3 <= lastPageIndex) {
                    bg = ImageLoader.images[45];
                    g.drawImage(bg, (TwentyFour.screenWidth >> 1) - 4, PuzzleScreen.arrowY, 20);
                }
            }
            int screenSt = getMode();
            if (screenSt == 211 || screenSt == 212) {
                GameManager.paintTitle(g, screenSt, messageId);
            } else if (screenSt == 213) {
                GameManager.paintMenu(g);
                if (GameManager.objectiveOpen) {
                    GameManager.instance.paintOverlay(g);
                }
            }
        }
    }

    // Draws the cell cursor as two nested rectangles, red in select mode and
    // green otherwise, offset for the cursor's visible row.
    private void drawCursor(Graphics g) {
        int rowOffset = 0;
        if (cursorRow == 2) {
            rowOffset = cursorRowOffsetA;
        } else if (cursorRow == 1) {
            rowOffset = cursorRowOffsetB;
        }
        if (selectMode) {
            g.setColor(10027008);
        } else {
            g.setColor(39168);
        }
        // The inner 15x15 rectangle sits one pixel inside the outer 17x17 one, which gives a
        // double outline around the cell at boxX+col*15.
        g.drawRect(10 + cursorCol * 15 + cursorBoxOffsetX,
                33 + cursorRow * 15 + rowOffset + cursorInnerOffsetY,
                15, 15);
        g.drawRect(10 + cursorCol * 15 + cursorBoxX,
                33 + cursorRow * 15 + rowOffset + cursorBoxOffsetY,
                17, 17);
    }

    // Draws the scrambled letters of answerWord below each of the three
    // visible rows.
    private void drawHintRows(Graphics g) {
        // Each of the three loops draws one visible row from answerWord, starting at absolute
        // index pageIndex*10, +10 and +20, and stops early at the end of the word.
        int offset = pageIndex * 10;
        for (int i = 0; i < 10; i++) {
            if (wordLength <= offset + i) break;
            String letter = answerWord.substring(offset + i, offset + i + 1);
            int measured = Input.textFont.measureString(letter);
            // Centers the glyph in its 15-pixel cell; for example, a width of 7 gives an offset of
            // (15-7)>>1 = 4.
            int xOffset = (15 - measured) >> 1;
            Input.textFont.drawText(g, letterBaseX + 10 + i * 15 + xOffset,
                    33 + row1HintY, letter);
        }
        for (int i = 0; i < 10; i++) {
            if (wordLength <= offset + i + 10) break;
            String letter = answerWord.substring(offset + i + 10, offset + i + 1 + 10);
            int measured = Input.textFont.measureString(letter);
            int xOffset = (15 - measured) >> 1;
            Input.textFont.drawText(g, letterBaseX + 10 + i * 15 + xOffset,
                    33 + row2HintY, letter);
        }
        for (int i = 0; i < 10; i++) {
            if (wordLength <= offset + i + 20) break;
            String letter = answerWord.substring(offset + i + 20, offset + i + 1 + 20);
            int measured = Input.textFont.measureString(letter);
            int xOffset = (15 - measured) >> 1;
            Input.textFont.drawText(g, letterBaseX + 10 + i * 15 + xOffset,
                    33 + row3HintY, letter);
        }
    }

    // Draws the player's letters for all three visible rows: underlines for
    // empty cells and a grey fill behind hint letters.
    private void drawMaskedRows(Graphics g) {
        int offset = pageIndex * 10;
        for (int i = 0; i < 10; i++) {
            if (wordLength <= offset + i) break;
            String letter = maskedWord.substring(offset + i, offset + i + 1);
            // An empty letter cell gets only an underline. Spaces and punctuation are not '_', so
            // they are drawn as text without a fill, because they stay covered.
            if (letter.compareTo("_") == 0) {
                g.setColor(7434609);
                g.fillRect(10 + i * 15 + underlineOffsetX,
                        33 + row1UnderlineY, 11, 2);
            } else {
                // Hint cells (cellCovered 0) get a filled cell background drawn before the letter.
                if (cellCovered[offset + i] == 0) {
                    g.setColor(10066380);
                    g.fillRect(letterBaseX + 10 + i * 15,
                            33 + row1LetterY, 15, 15);
                }
                int measured = Input.textFont.measureString(letter);
                int xOffset = (15 - measured) >> 1;
                Input.textFont.drawText(g, letterBaseX + 10 + i * 15 + xOffset,
                        33 + row1LetterY, letter);
            }
        }
        for (int i = 0; i < 10; i++) {
            if (wordLength <= offset + i + 10) break;
            String letter = maskedWord.substring(offset + 10 + i, offset + 10 + i + 1);
            if (letter.compareTo("_") == 0) {
                g.setColor(7434609);
                g.fillRect(10 + i * 15 + underlineOffsetX,
                        33 + row2UnderlineY, 11, 2);
            } else {
                if (cellCovered[offset + 10 + i] == 0) {
                    g.setColor(10066380);
                    g.fillRect(letterBaseX + 10 + i * 15,
                            33 + row2LetterY, 15, 15);
                }
                int measured = Input.textFont.measureString(letter);
                int xOffset = (15 - measured) >> 1;
                Input.textFont.drawText(g, letterBaseX + 10 + i * 15 + xOffset,
                        33 + row2LetterY, letter);
            }
        }
        for (int i = 0; i < 10; i++) {
            if (wordLength <= offset + i + 20) break;
            String letter = maskedWord.substring(offset + 20 + i, offset + 20 + i + 1);
            if (letter.compareTo("_") == 0) {
                g.setColor(7434609);
                g.fillRect(10 + i * 15 + underlineOffsetX,
                        33 + row3UnderlineY, 11, 2);
            } else {
                if (cellCovered[offset + 20 + i] == 0) {
                    g.setColor(10066380);
                    g.fillRect(letterBaseX + 10 + i * 15,
                            33 + row3LetterY, 15, 15);
                }
                int measured = Input.textFont.measureString(letter);
                int xOffset = (15 - measured) >> 1;
                Input.textFont.drawText(g, letterBaseX + 10 + i * 15 + xOffset,
                        33 + row3LetterY, letter);
            }
        }
    }

    // Builds a random substitution alphabet: every letter in sourceWord is
    // mapped to a distinct random letter so all occurrences of the same
    // plaintext letter share one substitute.
    private void scrambleAnswer() {
        byte[] alphaUsed = new byte[26];
        byte[] cellUsed = new byte[wordLength];
        for (int i = 0; i < wordLength; i++)
            cellUsed[i] = 0;
        for (int i = 0; i < 26; i++)
            alphaUsed[i] = 0;
        for (int i = 0; i < wordLength; i++) {
            if (cellUsed[i] != 0) continue;
            // Spaces and punctuation keep their own characters in answerWord.
            if (sourceWord.charAt(i) == ' ') continue;
            if (isPunctuation(sourceWord.charAt(i))) continue;
            boolean found;
            char sub = 95;
            int letter;
            // Redraws until the start differs from the plaintext letter; the forward probe below
            // can still move onto it when later letters are taken.
            do {
                letter = Math.abs(TwentyFour.random.nextInt()) % 26;
            } while (sourceWord.charAt(i) == (char) (65 + letter));
            found = false;
            // Linear probe with wrap-around to the first unused cipher letter; a phrase has at
            // most 26 distinct letters, so a free letter is always found.
            while (!found) {
                if (alphaUsed[letter] == 0) {
                    sub = (char) (65 + letter);
                    alphaUsed[letter] = 1;
                    found = true;
                }
                letter++;
                if (letter >= 26) letter = 0;
            }
            StringBuffer buf = new StringBuffer(answerWord);
            for (int j = 0; j < wordLength; j++) {
                // Unprocessed cells still hold their plaintext letter in answerWord, so this finds
                // every occurrence. The cellUsed guard keeps cells already substituted from being
                // rewritten when their cipher letter equals this plaintext letter; for example, in
                // "AB" with A→B, cell 0 keeps its B while processing B.
                if (answerWord.charAt(j) == sourceWord.charAt(i)) {
                    if (cellUsed[j] == 0) {
                        buf.setCharAt(j, sub);
                    }
                    cellUsed[j] = 1;
                }
            }
            answerWord = buf.toString();
        }
    }

    // Returns true when maskedWord exactly matches sourceWord (all cells revealed).
    private boolean isSolved() {
        for (int i = 0; i < wordLength; i++) {
            // Spaces and punctuation are identical in both strings from the start, so only letter
            // cells can differ.
            if (sourceWord.charAt(i) == maskedWord.charAt(i))
                continue;
            return false;
        }
        return true;
    }

    // Returns the flat index of the cursor within the word string.
    private int cursorIndex() {
        // For example, cursorPage 2 and cursorCol 3 give index 23.
        return cursorPage * 10 + cursorCol;
    }

    private static boolean isUpperCaseLetter(char c) {
        // Only ASCII 'A'..'Z'; the constructor keeps no lowercase letters in the phrase.
        if (c >= 'A' && c <= 'Z')
            return true;
        else
            return false;
    }

    private static boolean isPunctuation(char c) {
        // The only punctuation the constructor keeps; scrambleAnswer leaves these characters
        // unchanged, and masking leaves them visible.
        if (c == '\'' || c == '?' || c == '.')
            return true;
        else
            return false;
    }
}
