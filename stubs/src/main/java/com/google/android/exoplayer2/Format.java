// Stand-in for ExoPlayer's Format: written for this project, not taken from the library.
// Unknown numbers are -1.
package com.google.android.exoplayer2;

public class Format {

    /** Sample MIME type, e.g. "audio/mp4a-latm". */
    public final String sampleMimeType;
    /** Width in pixels. */
    public final int width;
    /** Height in pixels. */
    public final int height;
    /** Channel count. */
    public final int channelCount;
    /** Language, or null. */
    public final String language;

    public Format(String sampleMimeType, String language, int channelCount, int width, int height) {
        this.sampleMimeType = sampleMimeType;
        this.language = language;
        this.channelCount = channelCount;
        this.width = width;
        this.height = height;
    }
}
