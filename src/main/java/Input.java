/*
 * A full-screen canvas that turns key events into a bitmask the game polls, and runs the frame
 * loop on its own thread. keyPressed ORs bits into keyState on the event thread. updateKeys then
 * works out which bits are newly pressed, and it empties the state once any key is released. run
 * loads options, fonts and text, then ticks and repaints the midlet each frame and sleeps so a
 * frame lasts about frameDelay milliseconds. showNotify and hideNotify share lock with the loop,
 * so a hide request is handled on the game thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Input extends Canvas implements Runnable {
    /**
     * Game-action codes from the device, checked in keyPressed after the fixed digit cases.
     * Arguments 1, 6, 2, 5 and 8 are the MIDP UP, DOWN, LEFT, RIGHT and FIRE actions.
     */
    public final int keyUp = getKeyCode(1);
    public final int keyDown = getKeyCode(6);
    public final int keyLeft = getKeyCode(2);
    public final int keyRight = getKeyCode(5);
    public final int keyFire = getKeyCode(8);
    /**
     * Bitmask of keys down, built by keyPressed. prevKeyState is the snapshot taken at the last
     * updateKeys, and pressedKeys holds the bits that went from clear to set at that call.
     */
    public static int keyState;
    public static int prevKeyState;
    public static int pressedKeys;
    public static BitmapFont menuFont;
    public static BitmapFont textFont;
    public static BitmapFont numberFont;
    /**
     * String ids for the two soft-key labels, where -1 means no label. drawSoftKeys skips a side
     * that holds -1.
     */
    public static int leftLabel = -1;
    public static int rightLabel = -1;
    public static boolean softKeysSwapped;
    public static volatile boolean released = false;
    public TwentyFour midlet;
    public Thread thread;
    /**
     * Makes the next paint fill the screen with black before rendering. paint resets it after one
     * use.
     */
    public static boolean needsClear = true;
    /**
     * Target length of one frame in run, in milliseconds.
     */
    public static int frameDelay = 66;
    public static boolean paused = false;
    public static long pauseUntil;
    public Object lock;
    public boolean hidePending;
 
    public Input() {
        getKeyCode(9);
        getKeyCode(10);
        getKeyCode(11);
        getKeyCode(12);
        // The screen size is fixed at 176 by 220 rather than read from the canvas. screenHeight is
        // used as the height in every clip and fill.
        this.setFullScreenMode(true);
        TwentyFour.screenWidth = 176;
        TwentyFour.screenHeight = 220;
    }

    private static void initFonts() {
        menuFont = new BitmapFont(4, "/menu24.font", "/menu24.def");
        textFont = new BitmapFont(5, "/text24.font", "/text24.def");
        numberFont = new BitmapFont(53, "/numbers.font", "/numbers.def");
    }

    public static final void updateKeys() {
        int current;
        // keys that went down since the previous frame
        pressedKeys = ((current = keyState) ^ prevKeyState) & current;
        // The snapshot is taken after pressedKeys, so the next call compares against this frame.
        // Example: prev 0 and keyState 0x201 give pressedKeys 0x201; if nothing changes, the next
        // call gives 0.
        prevKeyState = current;
        // A release of any key empties the whole state, but only after this frame's snapshot. So a
        // tap shorter than one frame still registers once.
        if (released) {
            released = false;
            keyState = 0;
        }
        // Bits 0x40000 and 0x20000 come only from the two negative key codes. They are cleared
        // every frame, so they count for one update even while the key stays held.
        keyState &= 0xfffbffff;
        keyState &= 0xfffdffff;
    }

    /**
     * Reads the snapshot from the last updateKeys, not the live keyState.
     */
    public static final int getHeld(int mask) {
        return prevKeyState & mask;
    }

    public static final int getPressed(int mask) {
        return pressedKeys & mask;
    }

    /**
     * The cases use the MIDP key codes: '0' to '9' are 48 to 57, '*' is 42 and '#' is 35. Digits
     * 2, 8, 4, 6 and 5 also set the low bits 0x1, 0x2, 0x4, 0x8 and 0x10, which the game actions
     * set too, so either key style gives the same direction or confirm bit.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case 42:
                keyState |= 0x20;
                return;
            case 48:
                keyState |= 0x40;
                return;
            case 35:
                keyState |= 0x80;
                return;
            case 49:
                keyState |= 0x100;
                return;
            case 50:
                keyState |= 0x201;
                return;
            case 51:
                keyState |= 0x400;
                return;
            case 52:
                keyState |= 0x804;
                return;
            case 53:
                keyState |= 0x1010;
                return;
            case 54:
                keyState |= 0x2008;
                return;
            case 55:
                keyState |= 0x4000;
                return;
            case 56:
                keyState |= 0x8002;
                return;
            case 57:
                keyState |= 0x10000;
                return;
            // Codes -7 and -6 are not MIDP constants. softKeysSwapped exchanges which of 0x20000
            // and 0x40000 each of them sets.
            case -7:
                keyState |= softKeysSwapped ? 0x20000 : 0x40000;
                return;
            case -6:
                keyState |= softKeysSwapped ? 0x40000 : 0x20000;
                return;
        }
        // Reached only for codes that no case handled. Each game action adds a high bit of its own
        // on top of the shared low bit.
        if (keyCode == this.keyUp) {
            keyState |= 0x100001;
        } else if (keyCode == this.keyDown) {
            keyState |= 0x200002;
        } else if (keyCode == this.keyLeft) {
            keyState |= 0x400004;
        } else if (keyCode == this.keyRight) {
            keyState |= 0x800008;
        } else if (keyCode == this.keyFire) {
            keyState |= 0x10000010;
        }
    }

    /**
     * A release is only flagged here. updateKeys clears keyState at the next frame, so releasing
     * one of several held keys drops them all.
     */
    public final void keyReleased(int keyCode) {
        released = true;
    }

    public static void clearKeys() {
        keyState = 0;
    }

    /**
     * Side 0 or 1 names a label position as the game logic sees it. When softKeysSwapped is set,
     * the id goes to the other slot; any other side value is ignored.
     */
    public static void setSoftKeyLabel(int labelId, int side) {
        if (!softKeysSwapped && side == 0 || softKeysSwapped && side == 1) {
            leftLabel = labelId;
        } else if (!softKeysSwapped && side == 1 || softKeysSwapped && side == 0) {
            rightLabel = labelId;
        }
    }

    /**
     * Labels sit on the bottom row. The left label starts 2 px from the left edge, the right label
     * ends 2 px from the right edge, and both tops are at the height minus rowHeight plus 1.
     */
    public static void drawSoftKeys(Graphics graphics) {
        if (leftLabel != -1) {
            menuFont.drawStringById(graphics, 2,
                    TwentyFour.screenHeight - Input.menuFont.rowHeight + 1, leftLabel);
        }
        if (rightLabel != -1) {
            menuFont.drawStringById(graphics,
                    TwentyFour.screenWidth - menuFont.measureStringById(rightLabel) - 2,
                    TwentyFour.screenHeight - Input.menuFont.rowHeight + 1,
                    rightLabel);
        }
    }

    public static void clearSoftKeyLabels() {
        leftLabel = -1;
        rightLabel = -1;
    }

    /**
     * Reverses the mapping in setSoftKeyLabel, so a side gets back the id set for it whatever
     * softKeysSwapped is. Any other side returns -1.
     */
    public static int getSoftKeyLabel(int side) {
        if (!softKeysSwapped && side == 0 || softKeysSwapped && side == 1) {
            return leftLabel;
        }
        if (!softKeysSwapped && side == 1 || softKeysSwapped && side == 0) {
            return rightLabel;
        }
        return -1;
    }

    public final synchronized void paint(Graphics graphics) {
        if (needsClear) {
            graphics.setColor(0);
            graphics.setClip(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
            graphics.fillRect(0, 0, TwentyFour.screenWidth, TwentyFour.screenHeight);
            needsClear = false;
        }
        this.midlet.render(graphics);
    }

    /**
     * Locks lock as well as this, so the redraw flags and the key reset cannot interleave with the
     * stop check in run.
     */
    public final synchronized void showNotify() {
        synchronized (this.lock) {
            TwentyFour.needsRedraw = true;
            needsClear = true;
            clearKeys();
        }
    }

    /**
     * The timer is paused and the clip stopped at once. hidePending makes the game thread call
     * handleInput for the current screen on its next frame.
     */
    public final synchronized void hideNotify() {
        synchronized (this.lock) {
            Storage.pauseTimer();
            TwentyFour.pauseRequested = true;
            TwentyFour.needsRedraw = true;
            this.hidePending = true;
            TwentyFour.soundPlayer.stopClip();
        }
    }

    /**
     * One repaint is put on screen before options, fonts and text are loaded on this thread.
     */
    public final void run() {
        long startTime;
        this.repaint();
        this.serviceRepaints();
        Storage.loadOptions();
        initFonts();
        Storage.loadText();
        // The loop ends once stop sets thread to null, after the frame in progress finishes.
        while (this.thread != null) {
            if (isPaused()) {
                Thread.yield();
                continue;
            }
            synchronized (this.lock) {
                if (this.hidePending) {
                    GameManager.instance.handleInput(TwentyFour.currentScreen);
                    this.hidePending = false;
                }
            }
            startTime = System.currentTimeMillis();
            this.midlet.tick();
            this.repaint();
            this.serviceRepaints();
            // pauseUntil is compared with this frame's start time, so paused clears on the first
            // frame that starts after it.
            if (paused && startTime > pauseUntil) {
                paused = false;
            }
            long endTime = System.currentTimeMillis();
            long elapsed = endTime - startTime;
            // The sleep fills the rest of frameDelay but never drops below 10 ms. A 20 ms frame
            // sleeps 46 ms; an 80 ms frame sleeps 10 ms.
            int sleepTime = (int) (frameDelay - elapsed);
            if ((sleepTime = Math.max(10, sleepTime)) > 0) {
                try {
                    Thread.sleep(sleepTime);
                }
                catch (Exception exception) {
                }
            }
            Thread.yield();
        }
    }

    private static boolean isPaused() {
        return false;
    }

    public final void stop() {
        this.clearThread();
        System.gc();
    }

    private synchronized void clearThread() {
        this.thread = null;
    }

    /**
     * Starts at most one loop thread. Calling again while it runs does nothing.
     */
    public final synchronized void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * lock must exist before showNotify, hideNotify or run uses it. softKeysSwapped is true
     * whenever the SOFTKEY_SWAP application property is present, whatever its value.
     */
    public Input(TwentyFour midlet) {
        this();
        this.lock = new Object();
        this.hidePending = false;
        this.midlet = midlet;
        softKeysSwapped = midlet.getAppProperty("SOFTKEY_SWAP") != null;
    }
}
