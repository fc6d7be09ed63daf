// Stand-in for ExoPlayer's DefaultTrackSelector: written for this project, not taken from the
// library. It keeps the mapped tracks the player hands it, and per renderer the chosen override
// and whether the renderer is disabled. Nothing acts on those choices.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector {

    private MappingTrackSelector.MappedTrackInfo mappedTrackInfo;
    private final Map<Integer, MappingTrackSelector.SelectionOverride> overrides = new HashMap<>();
    private final Set<Integer> disabledRenderers = new HashSet<>();

    public DefaultTrackSelector() {
    }

    /** The mapped tracks of the current source, or null before any arrived. */
    public MappingTrackSelector.MappedTrackInfo getCurrentMappedTrackInfo() {
        return mappedTrackInfo;
    }

    /** Keeps the override for the renderer; groups is the list its indexes refer to. */
    public void setSelectionOverride(int renderer, TrackGroupArray groups,
            MappingTrackSelector.SelectionOverride override) {
        overrides.put(renderer, override);
    }

    /** Keeps whether the renderer is disabled. */
    public void setRendererDisabled(int renderer, boolean disabled) {
        if (disabled) {
            disabledRenderers.add(renderer);
        } else {
            disabledRenderers.remove(renderer);
        }
    }

    /** Called by the player on the main thread when a source's tracks arrive. */
    public TrackSelectionArray select(MappingTrackSelector.MappedTrackInfo tracks) {
        mappedTrackInfo = tracks;
        return new TrackSelectionArray();
    }
}
