// Stand-in for ExoPlayer's TrackGroup: written for this project, not taken from the library.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public class TrackGroup {

    /** Number of tracks. */
    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats.clone();
        this.length = formats.length;
    }

    /** The format of track index. */
    public Format getFormat(int index) {
        return formats[index];
    }
}
