// Stand-in for ExoPlayer's DataSource: written for this project, not taken from the library.
// A data source here reads a whole resource as text, which is all the player looks at.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public interface DataSource {

    /** A live stream never ends, so reading stops after this many bytes. */
    int MAX_BYTES = 1024 * 1024;

    /** Opens uri and returns its body as UTF-8 text. Blocks. */
    String read(Uri uri) throws IOException;

    /** Reads in up to MAX_BYTES as UTF-8 text and closes it. */
    static String readText(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while (out.size() < MAX_BYTES && (count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Makes data sources. */
    interface Factory {
        DataSource createDataSource();
    }
}
