// Stand-in for ExoPlayer's TrackGroup: written for this project, not taken from the library.
package com.google.android.exoplayer2.g;

import com.google.android.exoplayer2.j_2;

public class l {

    /** Number of tracks. */
    public final int a_4;
    private final j_2[] formats;

    public l(j_2... formats) {
        this.formats = formats.clone();
        this.a_4 = formats.length;
    }

    /** The format of track index. */
    public j_2 a(int index) {
        return formats[index];
    }
}
