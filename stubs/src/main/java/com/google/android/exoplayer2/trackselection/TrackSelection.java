// Stand-in for ExoPlayer's TrackSelection: written for this project, not taken from the library.
// Only its factory type is named by the app.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    /** A track selection factory, given with each override. */
    interface Factory {
    }
}
