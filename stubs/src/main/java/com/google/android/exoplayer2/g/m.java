// Stand-in for ExoPlayer's TrackGroupArray: written for this project, not taken from the library.
package com.google.android.exoplayer2.g;

public class m {

    /** Number of groups. */
    public final int b;
    private final l[] groups;

    public m(l... groups) {
        this.groups = groups.clone();
        this.b = groups.length;
    }

    /** The group at index. */
    public l a(int index) {
        return groups[index];
    }
}
