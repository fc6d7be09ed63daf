// Stand-in for ExoPlayer's DefaultExtractorsFactory: written for this project, not taken from the
// library. Nothing is extracted; the flags are accepted and dropped.
package com.google.android.exoplayer2.d;

public class c_2 {

    /** Sets the TS extractor flags and returns this factory. */
    public c_2 a(int flags) {
        return this;
    }
}
