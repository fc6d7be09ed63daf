// Stand-in for ExoPlayer's DefaultDashChunkSource: written for this project, not taken from the
// library. Only its factory is named by the app.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public class DefaultDashChunkSource {

    /** The chunk source factory; it holds the data source factory and nothing else. */
    public static class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
