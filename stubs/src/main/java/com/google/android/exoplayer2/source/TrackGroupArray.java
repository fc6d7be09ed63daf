// Stand-in for ExoPlayer's TrackGroupArray: written for this project, not taken from the library.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {

    /** Number of groups. */
    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(TrackGroup... groups) {
        this.groups = groups.clone();
        this.length = groups.length;
    }

    /** The group at index. */
    public TrackGroup get(int index) {
        return groups[index];
    }
}
