// Stand-in for ExoPlayer's BehindLiveWindowException: written for this project, not taken from
// the library. Nothing here throws it; the activities look for it in an error's causes.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public class BehindLiveWindowException extends IOException {

    public BehindLiveWindowException() {
    }
}
