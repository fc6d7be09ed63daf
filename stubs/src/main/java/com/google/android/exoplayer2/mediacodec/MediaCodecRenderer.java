// Stand-in for ExoPlayer's MediaCodecRenderer: written for this project, not taken from the
// library. Only its DecoderInitializationException is named by the app.
package com.google.android.exoplayer2.mediacodec;

public class MediaCodecRenderer {

    /** Nothing here throws it; the activities test for it. */
    public static class DecoderInitializationException extends Exception {

        /** The MIME type no decoder was found for. */
        public final String mimeType;
        /** Whether a secure decoder was needed. */
        public final boolean secureDecoderRequired;
        /** The decoder's name, or null when none was found. */
        public final String decoderName;

        public DecoderInitializationException(String mimeType, boolean secureDecoderRequired,
                String decoderName, Throwable cause) {
            super(cause);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }
}
