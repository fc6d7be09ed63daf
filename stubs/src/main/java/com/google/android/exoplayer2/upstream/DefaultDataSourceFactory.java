// Stand-in for ExoPlayer's DefaultDataSourceFactory: written for this project, not taken from the
// library. file: URIs are read from disk; everything else goes to the HTTP factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.FileInputStream;

public class DefaultDataSourceFactory implements DataSource.Factory {

    private final HttpDataSource.Factory httpDataSourceFactory;

    /** The context and the bandwidth meter are accepted and not used. */
    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter,
            HttpDataSource.Factory httpDataSourceFactory) {
        this.httpDataSourceFactory = httpDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        HttpDataSource http = httpDataSourceFactory.createDataSource();
        return uri -> "file".equals(uri.getScheme())
                ? DataSource.readText(new FileInputStream(uri.getPath()))
                : http.read(uri);
    }
}
