// Stand-in for ExoPlayer's Format: written for this project, not taken from the library.
// Unknown numbers are -1.
package com.google.android.exoplayer2;

public class j_2 {

    /** Sample MIME type, e.g. "audio/mp4a-latm". */
    public final String f;
    /** Width in pixels. */
    public final int j;
    /** Height in pixels. */
    public final int k;
    /** Channel count. */
    public final int r;
    /** Language, or null. */
    public final String y;

    public j_2(String sampleMimeType, String language, int channelCount, int width, int height) {
        this.f = sampleMimeType;
        this.y = language;
        this.r = channelCount;
        this.j = width;
        this.k = height;
    }
}
