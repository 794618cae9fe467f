/*
 * Runs one timed round: a 28-slot sequence of row numbers scrolls right, and the player presses a
 * key when slot 14, the slot inside the frame, holds row 0. A press on a zero adds a hit and a
 * press on anything else removes one; reaching lives hits wins (state 211), and passing timeLimit
 * seconds loses (state 212). Construction makes sure its images are in the ImageLoader cache, and
 * update waits for that load before play starts. The static state changes only through setMode,
 * which also notifies GameManager; render draws the board, path, markers, frame and hit bars from
 * the same sequence and flags arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen implements GameScreen {

    public static int level = 0;
    public int lives = 8;
    public static int timeLimit = 180;
    public static int penalty = 2;
    public int hits = 0;
    public static int[] sequence;
    public byte[] flags;
    public boolean tick = false;
    public boolean ascending = false;
    public int frames = 0;
    public int wait = 0;
    public boolean scored = false;
    public boolean shifted;
    public int code;
    public static int state = 200;
    /**
     * Screen y of each row number 0..9 that a slot can hold.
     */
    public final int[] rowY = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55};
    public boolean introActive = true;
    /**
     * Indices into ImageLoader.images that render uses; all must be loaded before play.
     */
    public static final int[] imageIds = new int[]{21, 7, 9, 8, 10, 64, 40, 69, 45, 46};

    public PlayScreen() {
        if (!ImageLoader.isLoaded(PlayScreen.imageIds)) {
            ImageLoader.releaseAll();
            TwentyFour.uiManager.startLoad(PlayScreen.imageIds);
        }

        // Moves the rows onto the board, so rows 0..9 sit at y 40..85; the board's white area
        // spans y 30..90.
        for (int i = 0; i < this.rowY.length; ++i)
            this.rowY[i] += 30;

        this.reset();
    }

    public final int getMode() {
        return state;
    }

    private void reset() {

        // Lives by level: 1 gives 1, 2 gives 7, 3 gives 3, 4 gives 5, any other level 8.
        if (level == 1) {
            lives = 1;
        } else if (level == 2) {
            lives = 7;
        } else if (level == 4) {
            lives = 5;
        } else if (level == 3) {
            lives = 3;
        } else {
            this.lives = 8;
        }

        this.setMode(200);
        // All slots start at row 9 with no flags.
        sequence = new int[28];
        flags = new byte[28];
        for (int i = 0; i < 28; ++i) {
            sequence[i] = 9;
        }

        Storage.startTimer();
    }

    public final void setMode(final int nextState) {
        state = nextState;
        GameManager.instance.onEvent(nextState);
    }

    public final void update() {
        TwentyFour.pauseRequested = false;
        if (this.introActive) {
            TwentyFour.uiManager.update();
            // Once the loader stops, a successful load starts play and a failed one requests exit.
            if (!TwentyFour.uiManager.loading) {
                if (TwentyFour.uiManager.loaded) {
                    hits = 0;
                    this.introActive = false;
                } else
                    TwentyFour.requestExit(true);
            }
        } else if (!(GameManager.instance.handleInput(this))) {
            // After a win or loss only the key check runs; it queues the menu images and hands
            // control to GameManager.
            if (state == 211 || state == 212) {
                if (Input.getPressed(131088) != 0) {
                    ImageLoader.releaseAll();
                    TwentyFour.uiManager.startLoad(GameManager.menuIds);
                    ImageLoader.preloading = true;
                    GameManager.introActive = true;
                    TwentyFour.setNextScreen(GameManager.instance, false);
                }
            } else {

                // tick alternates, so the sequence advances on every second update.
                tick = !(tick);
                if (tick) {
                    this.advance();
                }
                // Presses count only in state 200; state 214 then ignores further presses until
                // wait reaches 15.
                if (state == 200 && Input.getPressed(16) != 0) {
                    setMode(214);
                    // A zero in the judged slot scores and adds one hit; any other value removes
                    // one hit.
                    if (sequence[14] == 0) {
                        scored = true;
                        flags[14] = 1;
                        ++hits;
                        // The game is won once hits reach lives, so with 5 lives the fifth hit wins
                        // it.
                        if (hits >= lives) {
                            code = 117;
                            setMode(211);
                        } else
                            TwentyFour.soundPlayer.play(5);

                    } else {
                        scored = false;
                        flags[14] = 2;

                        // Hits never go below zero.
                        if (hits > 0) {
                            TwentyFour.soundPlayer.play(3);
                            --hits;
                        }
                    }
                }

                if (state == 214) {
                    ++wait;
                    if (wait >= 15) {
                        wait = 0;
                        setMode(200);
                    }
                }
                // The non-ascending phase lasts 40 updates and the ascending phase 20; with one
                // new value every fourth update, an ascending phase yields 5 values from rows
                // 0..4.
                ++frames;
                if ((!(ascending)) ? frames >= 40 : frames >= 20) {
                    ascending = !(ascending);
                    frames = 0;
                }

                this.checkClock();
            }
        }
    }

    private void checkClock() {
        Storage.advanceClock(GameManager.elapsedClock);
        final int elapsed;

        // Elapsed seconds come from the minutes and seconds fields, e.g. 3:01 gives 181, which
        // exceeds the default 180 and loses; exactly 180 still plays.
        if ((elapsed = GameManager.elapsedClock[1] * 60 + GameManager.elapsedClock[2]) > timeLimit) {
            code = 112;
            GameManager.penalty = penalty;
            setMode(212);
            return;
        }
        // Formats the time left, e.g. 75 s elapsed leaves 105, shown as 1 minute 45 seconds.
        Input.menuFont.formatMinutesSeconds((timeLimit - elapsed) / 60, (timeLimit - elapsed) % 60, Storage.scratchBuffer, 0);
    }

    public final void render(final Graphics graphics) {
        if (this.introActive) {
            TwentyFour.uiManager.render(graphics);
            return;
        }

        // The spare height is split into quarters with a minimum of 6, e.g. screen 320 with 40 px
        // top and bottom images leaves 112, so the gap is 28.
        final int topH = ImageLoader.images[8].getHeight();
        final int bottomH = ImageLoader.images[7].getHeight();
        final int gap = Math.max((TwentyFour.screenHeight - topH - bottomH - 15 - 68 - 45) / 4, 6);
        int y = topH;
        int barY = y;
        y += 68 + gap * 2;
        int bottomY = y;
        y += 15 + gap;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(ImageLoader.images[21], 0, barY, 20);
        graphics.drawImage(ImageLoader.images[8], 0, 0, 20);
        graphics.drawImage(ImageLoader.images[7], 0, TwentyFour.screenHeight - bottomH, 20);
        final Image image = ImageLoader.images[64];
        final int sideGap;
        // Splits the spare width into three equal gaps, e.g. width 240 and a 64 px image give 29:
        // the 88 px panel at x 29 and the image at x 146.
        graphics.drawImage(image, (sideGap = (TwentyFour.screenWidth - image.getWidth() - 88) / 3) * 2 + 88, y, 20);
        graphics.setColor(0);
        graphics.fillRect(0, bottomY, TwentyFour.screenWidth, 15);
        drawBoard(graphics);
        drawPath(graphics);
        drawMarkers(graphics);
        drawFrame(graphics);
        graphics.setColor(9476784);
        // The panel border extends 2 px to the left and 4 px above the 88 by 45 panel.
        graphics.fillRect(sideGap - 2, y - 4, 92, 53);
        graphics.setColor(0);
        graphics.fillRect(sideGap, y, 88, 45);
        GameManager.paintScoreBar(graphics);
        drawBars(graphics, sideGap, y);

        GameManager.paintCountdown(graphics, level);

        if (state == 211 || state == 212) {
            GameManager.paintTitle(graphics, state, this.code);
        } else if (state == 213) {
            GameManager.paintMenu(graphics);
            if (GameManager.objectiveOpen)
                GameManager.instance.paintOverlay(graphics);

        }
    }

    private void drawFrame(final Graphics graphics) {
        // During play the frame uses the board's line colour; in state 214 it shows one colour for
        // a scoring press and another for a miss.
        graphics.setColor((state == 200) ? 44783 : ((this.scored) ? 3140907 : 10027008));
        graphics.fillRect(81, 30, 14, 2);
        graphics.fillRect(81, 88, 14, 2);
        graphics.fillRect(81, 30, 2, 60);
        graphics.fillRect(93, 30, 2, 60);
    }

    private static void drawBoard(final Graphics graphics) {
        int itr2 = 3;
        graphics.setColor(9476784);
        graphics.fillRect(18, 26, 140, 68);
        graphics.setColor(16777215);
        graphics.fillRect(20, 30, 136, 60);
        int itr;
        graphics.setColor(15659769);
        // 14 faint vertical lines, 10 px apart from x 23.
        for (itr = 0; itr < 14; ++itr) {
            graphics.fillRect(20 + itr2, 30, 1, 60);
            itr2 += 10;
        }

        itr2 = 10;
        graphics.setColor(44783);
        // Only the first of the five horizontal lines, at y 40, keeps the first colour; the colour
        // set inside the loop also paints the three highlighted columns below.
        for (itr = 0; itr < 5; ++itr) {
            graphics.fillRect(20, 30 + itr2, 136, 2);
            itr2 += 10;
            graphics.setColor(11714781);
        }
        graphics.fillRect(83, 30, 10, 60);
        graphics.fillRect(23, 30, 10, 60);
        graphics.fillRect(143, 30, 10, 60);
        graphics.setColor(10027008);
        graphics.fillRect(87, 30, 1, 5);
        graphics.fillRect(87, 85, 1, 5);
    }

    private void drawPath(final Graphics graphics) {
        int itr = 20;
        graphics.setColor(10027008);
        // Slot i sits at x 20 + 5*i; each segment joins slot i to slot i+1, drawn twice one pixel
        // apart to make a 2 px line.
        for (int itr2 = 0; itr2 < 27; ++itr2) {
            graphics.drawLine(itr, this.rowY[this.sequence[itr2]], itr + 5, this.rowY[this.sequence[itr2 + 1]]);
            graphics.drawLine(itr, this.rowY[this.sequence[itr2]] - 1, itr + 5, this.rowY[this.sequence[itr2 + 1]] - 1);
            itr += 5;
        }
    }

    private void drawMarkers(final Graphics graphics) {
        int itr = 20;
        for (int itr2 = 0; itr2 < 27; ++itr2) {
            // Flag 1 marks a scoring slot, flag 2 a wrong one; flags scroll with their slots.
            if (this.flags[itr2] == 1) {
                graphics.setColor(3140907);
                // The 5 by 5 square is centred on the slot's point.
                graphics.drawRect(itr - 2, this.rowY[this.sequence[itr2]] - 2, 5, 5);
            } else if (this.flags[itr2] == 2) {
                graphics.setColor(3355443);
                graphics.drawRect(itr - 2, this.rowY[this.sequence[itr2]] - 2, 5, 5);
            }
            itr += 5;
        }
    }

    private void drawBars(final Graphics graphics, final int left, int top) {
        // Bars are 3 px wide with 3 px gaps, so 8 lives take 45 px and start 21 px into the 88 px
        // panel.
        int offset = (88 - 3 * (this.lives * 2 - 1)) / 2;
        top = top + 17;
        int itr = left + offset;
        for (int itr2 = 0; itr2 < this.hits; ++itr2) {
            // Hit bars change colour every two hits; hits from the eighth on share one colour.
            graphics.setColor((itr2 < 2) ? 16776960 : ((itr2 < 4) ? 14483250 : ((itr2 < 6) ? 10092339 : ((itr2 < 8) ? 3140907 : 6081323))));
            graphics.fillRect(itr, top, 3, 10);
            itr += 6;
        }
        graphics.setColor(3355443);
        // The remaining lives up to the total are drawn in a single colour after the hits.
        for (int itr2 = this.hits; itr2 < this.lives; ++itr2) {
            graphics.fillRect(itr, top, 3, 10);
            itr += 6;
        }
    }

    private void advance() {
        // The loop shifts every slot one place right and drops slot 27; slot 0 then alternates
        // between row 9 and a new random row, 0..4 while ascending and 5..9 otherwise.
        this.shifted = !(this.shifted);
        for (int i = 27; i > 0; --i) {
            this.sequence[i] = this.sequence[i - 1];
            this.flags[i] = this.flags[i - 1];
        }
        if (this.shifted) {
            this.sequence[0] = 9;
        } else {
            this.sequence[0] = (this.ascending) ? (Math.abs(TwentyFour.random.nextInt()) % 5) : (Math.abs(TwentyFour.random.nextInt()) % 5 + 5);
            this.flags[0] = 0;
        }
    }

}
