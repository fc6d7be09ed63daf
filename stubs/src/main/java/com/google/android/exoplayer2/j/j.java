// Stand-in for ExoPlayer's DefaultAllocator: written for this project, not taken from the
// library. Nothing is allocated.
package com.google.android.exoplayer2.j;

public class j {

    public j(boolean trimOnReset, int individualAllocationSize) {
    }
}
