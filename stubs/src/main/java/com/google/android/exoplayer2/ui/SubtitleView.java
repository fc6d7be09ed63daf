// Stand-in for ExoPlayer's SubtitleView: written for this project, not taken from the library.
// Nothing is decoded, so there are never cues to draw.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

import java.util.List;

public class SubtitleView extends View {

    public SubtitleView(Context context) {
        super(context);
    }

    /** Sets the cues to show; the app only clears them with null. */
    public void setCues(List<?> cues) {
    }
}
