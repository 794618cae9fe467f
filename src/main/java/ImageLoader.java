/*
 * Keeps a shared cache of up to 80 images indexed by id and fills it for a requested id list,
 * skipping ids that are already cached. After startLoad, update either loads one id per call while
 * the static preloading flag is set, or loads the whole list in one call otherwise; render draws a
 * progress bar from loadIndex only while preloading. Each image comes from its own resource path,
 * falling back to an offset table in a packed archive. On the first failure during a load the
 * whole cache is dropped and the next update tries again; a second failure ends the load with
 * loaded false.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader implements GameScreen {

    /**
     * Slot i holds image id i and null means not loaded, so every id passed in must lie in 0..79.
     */
    public static Image[] images = new Image[80];
    /**
     * Position in ids of the next id to load in step mode; render also reads it as progress.
     */
    public int loadIndex;
    public boolean loading = false;
    public boolean loaded = false;
    public int[] ids = null;
    /**
     * Allows one retry per startLoad; update clears it on the first failure.
     */
    public boolean retryAllowed = true;
    /**
     * Static, so it is shared with every instance and other code can set it; it selects
     * one-id-per-update loading and enables render.
     */
    public static boolean preloading = false;

    /**
     * Always selects step mode, so a list given here loads one id per update; until this is called
     * update returns at once.
     */
    public final void startLoad(final int[] idList) {
        this.retryAllowed = true;
        this.ids = idList;
        this.loaded = false;
        preloading = true;
        this.loadIndex = 0;
        this.loading = true;
    }

    /**
     * An empty list counts as loaded.
     */
    public static boolean isLoaded(final int[] idList) {
        for (int i = 0; i < idList.length; ++i) {
            if (images[idList[i]] == null) {
                return false;
            }
        }
        return true;
    }

    public static void release(final int[] idList) {
        for (int i = 0; i < idList.length; ++i) {
            images[idList[i]] = null;
        }
        System.gc();
    }

    public static void releaseAll() {
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
        System.gc();
    }

    public final void update() {
        // Every call flags Input to be cleared, even before any list has been set.
        Input.needsClear = true;
        if (this.ids == null) {
            return;
        }
        if (this.loading) {
            try {
                if (preloading) {
                    // Already cached ids are skipped but still use one update, so a list of 10 ids
                    // always finishes on the tenth call.
                    if (this.loadIndex < this.ids.length && images[this.ids[this.loadIndex]] == null) {
                        images[this.ids[this.loadIndex]] = loadImage(this.ids[this.loadIndex]);
                    }
                    ++this.loadIndex;
                    if (this.loadIndex >= this.ids.length) {
                        this.loading = false;
                        this.loaded = true;
                        preloading = false;
                    }
                } else {
                    // Without preloading the whole list loads within this single call.
                    for (int i = 0; i < this.ids.length; ++i) {
                        if (images[this.ids[i]] == null) {
                            images[this.ids[i]] = loadImage(this.ids[i]);
                        }
                    }
                    this.loading = false;
                    this.loaded = true;
                }
            } catch (Exception e) {
                // First failure: every cached image is dropped and loading stays true, so the next
                // update repeats the same step; a second failure stops with loaded false.
                if (this.retryAllowed) {
                    releaseAll();
                    System.gc();
                    this.retryAllowed = false;
                    return;
                }
                this.loading = false;
                this.loaded = false;
            }
        }
    }

    public final void render(final Graphics graphics) {
        if (!(preloading)) {
            return;
        }
        // The bar is 100 px wide, centred horizontally, 8 px above the bottom edge.
        int y = TwentyFour.screenHeight - 8;
        int x = (TwentyFour.screenWidth - 100) >> 1;
        // Percent done, e.g. 3 of 10 ids gives 30 pixels of bar; an empty list is done.
        int progress = this.ids.length == 0 ? 100 : 100 * this.loadIndex / this.ids.length;
        graphics.setColor(1867511);
        graphics.drawRect(x - 2, y, 103, 6);
        // Each column is drawn in its own colour, each channel rising with x and clamped at 255.
        for (int x1 = x; x1 < x + progress; ++x1) {
            graphics.setColor(Math.min(15 + x1, 255), Math.min(21 + x1, 255), Math.min(100 + x1, 255));
            graphics.drawLine(x1, y + 2, x1, y + 4);
        }
    }

    public final void setMode(final int mode) {
    }

    public final int getMode() {
        return 0;
    }

    /**
     * Returns null when both the resource path and the archive fail.
     */
    static Image loadImage(final int id) {
        try {
            return Image.createImage(ImagePaths.paths[id]);
        } catch (Exception e) {
            // Fallback: read the image from the packed archive /img.bin
            byte[] byteArray = new byte[4096];
            int len = 0;
            InputStream inputStream = null;
            try {
                inputStream = TwentyFour.midlet.getClass().getResourceAsStream("/img.bin");
                // The archive starts with a 4-byte value, then one 4-byte entry per id; this skips
                // to the entry for id.
                int remaining = 4 + id * 4;
                // Skipping is done by reading into a 4 KB scratch buffer, since the stream is read
                // sequentially.
                while (remaining > 0) {
                    int chunk = remaining < byteArray.length ? remaining : byteArray.length;
                    int res = inputStream.read(byteArray, 0, chunk);
                    remaining -= res;
                }
                // Big-endian 32-bit offset, assembled byte by byte.
                int offset = (inputStream.read() & 0xFF) << 24;
                offset |= (inputStream.read() & 0xFF) << 16;
                offset |= (inputStream.read() & 0xFF) << 8;
                offset |= inputStream.read() & 0xFF;
                // The offset is skipped from the current position, just past this id's entry, not
                // from the start of the archive.
                remaining = offset;
                while (remaining > 0) {
                    int chunk = remaining < byteArray.length ? remaining : byteArray.length;
                    int res = inputStream.read(byteArray, 0, chunk);
                    remaining -= res;
                }
                // At that position a big-endian 32-bit length precedes the image bytes.
                int length = (inputStream.read() & 0xFF) << 24;
                length |= (inputStream.read() & 0xFF) << 16;
                length |= (inputStream.read() & 0xFF) << 8;
                length |= inputStream.read() & 0xFF;
                byte[] data = new byte[length];

                // A single read may return fewer bytes, so reading repeats until the buffer is
                // full or a read yields nothing.
                for (int cnt = 1; len < data.length && cnt > 0; len += cnt) {
                    cnt = inputStream.read(data, len, data.length - len);
                }

                inputStream.close();
                System.gc();
                return Image.createImage(data, 0, data.length);
            } catch (Exception ex) {
                ex.printStackTrace();
                System.gc();
                return null;
            }
        }
    }
}
