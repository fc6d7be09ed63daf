// Stand-in for ExoPlayer's SsMediaSource (SmoothStreaming): written for this project, not taken
// from the library. The manifest is opened through the first factory; the chunk factory is not
// used.
package com.google.android.exoplayer2.g.d;

import android.net.Uri;
import android.os.Handler;

import eu.ixnolix.atv.player.MediaSourceListener;

public class d extends com.google.android.exoplayer2.g.h {

    public d(Uri uri, com.google.android.exoplayer2.j.f.a manifestDataSourceFactory,
            a_2.a chunkSourceFactory, Handler eventHandler, MediaSourceListener eventListener) {
        super(uri, manifestDataSourceFactory);
    }
}
