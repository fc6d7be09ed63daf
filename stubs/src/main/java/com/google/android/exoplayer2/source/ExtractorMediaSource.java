// Stand-in for ExoPlayer's ExtractorMediaSource (progressive streams): written for this project,
// not taken from the library.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import eu.ixnolix.atv.player.MediaSourceListener;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public class ExtractorMediaSource extends MediaSource {

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
            MediaSourceListener eventListener) {
        super(uri, dataSourceFactory);
    }
}
