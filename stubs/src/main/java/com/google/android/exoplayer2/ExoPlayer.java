// Stand-in for ExoPlayer's ExoPlayer interface: written for this project, not taken from the
// library. Only its listener interface is used.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface ExoPlayer {

    /** The player's event listener; the activities implement it. */
    interface EventListener {

        /** A position discontinuity. */
        void onPositionDiscontinuity();

        /** A playback error. */
        void onPlayerError(ExoPlaybackException error);

        /** The tracks changed. */
        void onTracksChanged(TrackGroupArray trackGroups,
                TrackSelectionArray trackSelections);

        /** The playback parameters changed. */
        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

        /** The timeline changed. */
        void onTimelineChanged(Timeline timeline, Object manifest);

        /** Loading started or stopped. */
        void onLoadingChanged(boolean isLoading);

        /** States: 1 idle, 2 buffering, 3 ready, 4 ended. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }
}
