// Stand-in for ExoPlayer's DefaultRenderersFactory: written for this project, not taken from the
// library. No renderers are built; the player reports four fixed renderer slots.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    /** The activities pass null for the DRM session manager, which is not used here. */
    public DefaultRenderersFactory(Context context, Object drmSessionManager,
            int extensionRendererMode) {
    }
}
