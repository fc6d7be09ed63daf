// Stand-in for ExoPlayer's ExoPlayer interface: written for this project, not taken from the
// library. Only its listener interface is used.
package com.google.android.exoplayer2;

public interface f_2 {

    /** The player's event listener; the activities implement it. */
    interface a {

        /** A position discontinuity. */
        void a();

        /** A playback error. */
        void a(e_2 error);

        /** The tracks changed. */
        void a(com.google.android.exoplayer2.g.m trackGroups,
                com.google.android.exoplayer2.i.g trackSelections);

        /** The playback parameters changed. */
        void a(o playbackParameters);

        /** The timeline changed. */
        void a(u timeline, Object manifest);

        /** Loading started or stopped. */
        void a(boolean isLoading);

        /** States: 1 idle, 2 buffering, 3 ready, 4 ended. */
        void a(boolean playWhenReady, int playbackState);
    }
}
