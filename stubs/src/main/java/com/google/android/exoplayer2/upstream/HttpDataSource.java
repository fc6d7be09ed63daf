// Stand-in for ExoPlayer's HttpDataSource: written for this project, not taken from the library.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    /** Makes HTTP data sources. */
    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}
