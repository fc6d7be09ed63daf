// Stand-in for ExoPlayer's DefaultLoadControl: written for this project, not taken from the
// library. It only carries the buffer settings the activities pass; nothing is buffered.
package com.google.android.exoplayer2;

public class c_2 {

    public c_2(com.google.android.exoplayer2.j.j allocator, int minBufferMs, int maxBufferMs,
            int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
    }
}
