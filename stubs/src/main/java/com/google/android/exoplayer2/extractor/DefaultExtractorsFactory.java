// Stand-in for ExoPlayer's DefaultExtractorsFactory: written for this project, not taken from the
// library. Nothing is extracted; the flags are accepted and dropped.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {

    /** Sets the TS extractor flags and returns this factory. */
    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        return this;
    }
}
