// Stand-in for ExoPlayer's HlsMediaSource: written for this project, not taken from the library.
package com.google.android.exoplayer2.g.c;

import android.net.Uri;
import android.os.Handler;

import eu.ixnolix.atv.player.MediaSourceListener;

public class h extends com.google.android.exoplayer2.g.h {

    public h(Uri uri, com.google.android.exoplayer2.j.f.a dataSourceFactory, Handler eventHandler,
            MediaSourceListener eventListener) {
        super(uri, dataSourceFactory);
    }
}
