// Stand-in for ExoPlayer's ExtractorMediaSource (progressive streams): written for this project,
// not taken from the library.
package com.google.android.exoplayer2.g;

import android.net.Uri;
import android.os.Handler;

import eu.ixnolix.atv.player.MediaSourceListener;

public class f extends h {

    public f(Uri uri, com.google.android.exoplayer2.j.f.a dataSourceFactory,
            com.google.android.exoplayer2.d.c_2 extractorsFactory, Handler eventHandler,
            MediaSourceListener eventListener) {
        super(uri, dataSourceFactory);
    }
}
