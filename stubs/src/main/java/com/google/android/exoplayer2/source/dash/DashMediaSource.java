// Stand-in for ExoPlayer's DashMediaSource: written for this project, not taken from the library.
// The manifest is opened through the first factory; the chunk factory is not used.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import eu.ixnolix.atv.player.MediaSourceListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class DashMediaSource extends MediaSource {

    public DashMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory,
            DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
            MediaSourceListener eventListener) {
        super(uri, manifestDataSourceFactory);
    }
}
