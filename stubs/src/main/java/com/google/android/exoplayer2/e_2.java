// Stand-in for ExoPlayer's ExoPlaybackException: written for this project, not taken from the
// library. a_4 is the type: 0 the source failed, 1 a renderer failed.
package com.google.android.exoplayer2;

import java.io.IOException;

public class e_2 extends Exception {

    public final int a_4;

    public e_2(int type, Exception cause) {
        super(cause);
        this.a_4 = type;
    }

    /** The source's IOException when a_4 is 0, otherwise null. */
    public IOException a() {
        return a_4 == 0 ? (IOException) getCause() : null;
    }

    /** The renderer's exception when a_4 is 1, otherwise null. */
    public Exception b() {
        return a_4 == 1 ? (Exception) getCause() : null;
    }
}
