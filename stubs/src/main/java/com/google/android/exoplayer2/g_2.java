// Stand-in for ExoPlayer's ExoPlayerFactory: written for this project, not taken from the library.
package com.google.android.exoplayer2;

public final class g_2 {

    private g_2() {
    }

    public static t a(d_2 renderersFactory, com.google.android.exoplayer2.i.c trackSelector,
            c_2 loadControl) {
        return new t(trackSelector);
    }
}
