// Stand-in for ExoPlayer's Util: written for this project, not taken from the library.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public final class Util {

    private Util() {
    }

    /** The user agent the player sends by default. */
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + "/stand-in (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    /** The content type of the URI's path: see inferContentType(String). */
    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        return path == null ? 3 : inferContentType(path);
    }

    /** 0 DASH (.mpd), 1 SmoothStreaming (.ism, .ism/Manifest), 2 HLS (.m3u8), 3 other. */
    public static int inferContentType(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return 0;
        }
        if (name.endsWith(".ism") || name.endsWith(".ism/manifest")) {
            return 1;
        }
        if (name.endsWith(".m3u8")) {
            return 2;
        }
        return 3;
    }
}
