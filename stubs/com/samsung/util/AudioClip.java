/*
 * Stand-in for the phone vendor's AudioClip device class, which no registry serves.
 * It plays nothing: it only checks that the clip resource exists, so that SoundPlayer's
 * format fallback works.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
    public AudioClip(int format, String resource) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("no clip " + resource);
        }
        in.close();
    }

    public void play(int loops, int volume) {
    }

    public void stop() {
    }
}
