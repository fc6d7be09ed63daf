// Stand-in for ExoPlayer's DefaultSsChunkSource: written for this project, not taken from the
// library. Only its factory is named by the app.
package com.google.android.exoplayer2.g.d;

public class a_2 {

    /** The chunk source factory; it holds the data source factory and nothing else. */
    public static class a {

        public a(com.google.android.exoplayer2.j.f.a dataSourceFactory) {
        }
    }
}
