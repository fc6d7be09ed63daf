// Stand-in for ExoPlayer's DefaultAllocator: written for this project, not taken from the
// library. Nothing is allocated.
package com.google.android.exoplayer2.upstream;

public class DefaultAllocator {

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
