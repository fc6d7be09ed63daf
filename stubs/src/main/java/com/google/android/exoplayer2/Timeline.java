// Stand-in for ExoPlayer's Timeline: written for this project, not taken from the library.
// It only names the type in the listener.
package com.google.android.exoplayer2;

public class Timeline {
}
