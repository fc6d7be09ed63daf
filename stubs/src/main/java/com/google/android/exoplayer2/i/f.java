// Stand-in for ExoPlayer's TrackSelection: written for this project, not taken from the library.
// Only its factory type is named by the app.
package com.google.android.exoplayer2.i;

public interface f {

    /** A track selection factory, given with each override. */
    interface a {
    }
}
