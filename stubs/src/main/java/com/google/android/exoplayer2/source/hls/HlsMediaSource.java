// Stand-in for ExoPlayer's HlsMediaSource: written for this project, not taken from the library.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import eu.ixnolix.atv.player.MediaSourceListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class HlsMediaSource extends MediaSource {

    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            MediaSourceListener eventListener) {
        super(uri, dataSourceFactory);
    }
}
