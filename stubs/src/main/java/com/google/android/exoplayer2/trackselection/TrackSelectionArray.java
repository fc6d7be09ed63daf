// Stand-in for ExoPlayer's TrackSelectionArray: written for this project, not taken from the
// library. Nothing is decoded, so it selects nothing; it is only handed to the listener.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {

    TrackSelectionArray() {
    }
}
