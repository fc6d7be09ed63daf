// Stand-in for ExoPlayer's MediaCodecUtil.DecoderQueryException: written for this project, not
// taken from the library. Nothing here throws it; the activities test for it.
package com.google.android.exoplayer2.e.d;

public class b extends Exception {

    public b(Throwable cause) {
        super(cause);
    }
}
