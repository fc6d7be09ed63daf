// Stand-in for ExoPlayer's DashMediaSource: written for this project, not taken from the library.
// The manifest is opened through the first factory; the chunk factory is not used.
package com.google.android.exoplayer2.g.b;

import android.net.Uri;
import android.os.Handler;

import eu.ixnolix.atv.player.MediaSourceListener;

public class c extends com.google.android.exoplayer2.g.h {

    public c(Uri uri, com.google.android.exoplayer2.j.f.a manifestDataSourceFactory,
            f.a chunkSourceFactory, Handler eventHandler, MediaSourceListener eventListener) {
        super(uri, manifestDataSourceFactory);
    }
}
