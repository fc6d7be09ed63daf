// Stand-in for ExoPlayer's AdaptiveTrackSelection.Factory: written for this project, not taken
// from the library. The bandwidth meter is accepted and not used.
package com.google.android.exoplayer2.i.a;

public class a_2 implements com.google.android.exoplayer2.i.f.a {

    public a_2(com.google.android.exoplayer2.j.k bandwidthMeter) {
    }
}
