// Stand-in for ExoPlayer's HttpDataSource: written for this project, not taken from the library.
package com.google.android.exoplayer2.j;

public interface q extends f {

    /** Makes HTTP data sources. */
    interface b extends f.a {
        @Override
        q createDataSource();
    }
}
