// Stand-in for ExoPlayer's AdaptiveTrackSelection: written for this project, not taken from the
// library. Only its factory is named by the app.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class AdaptiveTrackSelection {

    /** The bandwidth meter is accepted and not used. */
    public static class Factory implements TrackSelection.Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
