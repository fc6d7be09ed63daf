// Stand-in for ExoPlayer's DefaultDataSourceFactory: written for this project, not taken from the
// library. file: URIs are read from disk; everything else goes to the HTTP factory.
package com.google.android.exoplayer2.j;

import android.content.Context;

import java.io.FileInputStream;

public class m implements f.a {

    private final q.b httpDataSourceFactory;

    /** The context and the bandwidth meter are accepted and not used. */
    public m(Context context, k bandwidthMeter, q.b httpDataSourceFactory) {
        this.httpDataSourceFactory = httpDataSourceFactory;
    }

    @Override
    public f createDataSource() {
        q http = httpDataSourceFactory.createDataSource();
        return uri -> "file".equals(uri.getScheme())
                ? f.readText(new FileInputStream(uri.getPath()))
                : http.read(uri);
    }
}
