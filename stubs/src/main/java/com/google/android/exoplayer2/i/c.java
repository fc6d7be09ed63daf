// Stand-in for ExoPlayer's DefaultTrackSelector: written for this project, not taken from the
// library. It keeps the mapped tracks the player hands it, and per renderer the chosen override
// and whether the renderer is disabled. Nothing acts on those choices.
package com.google.android.exoplayer2.i;

import com.google.android.exoplayer2.g.m;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class c {

    private e.a mappedTrackInfo;
    private final Map<Integer, e.b> overrides = new HashMap<>();
    private final Set<Integer> disabledRenderers = new HashSet<>();

    public c() {
    }

    /** The mapped tracks of the current source, or null before any arrived. */
    public e.a a() {
        return mappedTrackInfo;
    }

    /** Keeps the override for the renderer; groups is the list its indexes refer to. */
    public void a(int renderer, m groups, e.b override) {
        overrides.put(renderer, override);
    }

    /** Keeps whether the renderer is disabled. */
    public void b(int renderer, boolean disabled) {
        if (disabled) {
            disabledRenderers.add(renderer);
        } else {
            disabledRenderers.remove(renderer);
        }
    }

    /** Called by the player on the main thread when a source's tracks arrive. */
    public g select(e.a tracks) {
        mappedTrackInfo = tracks;
        return new g();
    }
}
