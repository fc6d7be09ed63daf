// Stand-in for ExoPlayer's DefaultHttpDataSourceFactory: written for this project, not taken from
// the library. Its sources fetch with HttpURLConnection and send the given user agent.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

    /**
     * ExoPlayer's source defaults both timeouts to 8000 ms, unlike these.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;

    private final String userAgent;

    /** The bandwidth meter is accepted and not used. */
    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return this::fetch;
    }

    private String fetch(Uri uri) throws IOException {
        URLConnection opened = new URL(uri.toString()).openConnection();
        if (!(opened instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) opened;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int status = connection.getResponseCode();
            // ExoPlayer throws for any code outside 200 to 299; here only 400 and up fail.
            if (status >= 400) {
                throw new IOException("HTTP status " + status + " for " + uri);
            }
            return DataSource.readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
