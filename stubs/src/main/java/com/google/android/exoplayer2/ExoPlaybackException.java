// Stand-in for ExoPlayer's ExoPlaybackException: written for this project, not taken from the
// library. type is: 0 the source failed, 1 a renderer failed.
package com.google.android.exoplayer2;

import java.io.IOException;

public class ExoPlaybackException extends Exception {

    public final int type;

    public ExoPlaybackException(int type, Exception cause) {
        super(cause);
        this.type = type;
    }

    /** The source's IOException when type is 0, otherwise null. */
    public IOException getSourceException() {
        return type == 0 ? (IOException) getCause() : null;
    }

    /** The renderer's exception when type is 1, otherwise null. */
    public Exception getRendererException() {
        return type == 1 ? (Exception) getCause() : null;
    }
}
