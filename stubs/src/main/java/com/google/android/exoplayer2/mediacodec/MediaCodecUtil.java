// Stand-in for ExoPlayer's MediaCodecUtil: written for this project, not taken from the library.
// Only its DecoderQueryException is named by the app.
package com.google.android.exoplayer2.mediacodec;

public class MediaCodecUtil {

    /** Nothing here throws it; the activities test for it. */
    public static class DecoderQueryException extends Exception {

        public DecoderQueryException(Throwable cause) {
            super(cause);
        }
    }
}
