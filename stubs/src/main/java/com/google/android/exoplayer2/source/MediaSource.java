// Stand-in for ExoPlayer's MediaSource: written for this project, not taken from the library.
// A source is a URI and the data source factory the player opens it through.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;
import com.google.android.exoplayer2.upstream.DataSource;

public abstract class MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Opens the URI through a new data source and returns the body as text. Blocks. */
    public String load() throws IOException {
        return dataSourceFactory.createDataSource().read(uri);
    }
}
