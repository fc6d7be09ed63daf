// Stand-in for ExoPlayer's ExoPlayer interface: written for this project, not taken from the
// library. Only its playback states and its listener interface are used.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface ExoPlayer {

    /** The playback states reported to the listener. */
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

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

        /** playbackState is one of the STATE_ constants. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }
}
