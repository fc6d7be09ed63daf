// Stand-in for ExoPlayer's DefaultSsChunkSource: written for this project, not taken from the
// library. Only its factory is named by the app.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public class DefaultSsChunkSource {

    /** The chunk source factory; it holds the data source factory and nothing else. */
    public static class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
