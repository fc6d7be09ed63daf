// Stand-in for ExoPlayer's SimpleExoPlayerView: written for this project, not taken from the
// library. An empty frame that holds a subtitle view; nothing is drawn.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {

    private final SubtitleView subtitleView;
    private SimpleExoPlayer player;
    private int resizeMode;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        subtitleView = new SubtitleView(context);
        addView(subtitleView);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    /** 0 fit, 1 fixed width, 2 fixed height, 3 fill. */
    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }
}
