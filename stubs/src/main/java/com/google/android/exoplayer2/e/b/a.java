// Stand-in for ExoPlayer's MediaCodecRenderer.DecoderInitializationException: written for this
// project, not taken from the library. Nothing here throws it; the activities test for it.
package com.google.android.exoplayer2.e.b;

public class a extends Exception {

    /** The MIME type no decoder was found for. */
    public final String a;
    /** Whether a secure decoder was needed. */
    public final boolean b;
    /** The decoder's name, or null when none was found. */
    public final String c;

    public a(String mimeType, boolean secureDecoderRequired, String decoderName, Throwable cause) {
        super(cause);
        this.a = mimeType;
        this.b = secureDecoderRequired;
        this.c = decoderName;
    }
}
