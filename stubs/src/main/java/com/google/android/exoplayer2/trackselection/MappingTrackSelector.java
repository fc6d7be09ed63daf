// Stand-in for ExoPlayer's MappingTrackSelector: written for this project, not taken from the
// library. It holds the two types the app names: the mapped track info and the override.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public final class MappingTrackSelector {

    private MappingTrackSelector() {
    }

    /** The track groups of each renderer. */
    public static class MappedTrackInfo {

        /** Number of renderers. */
        public final int length;
        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererGroups;

        /** rendererTrackTypes: 1 audio, 2 video, 3 text, 4 metadata, one per renderer. */
        public MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererGroups) {
            this.length = rendererGroups.length;
            this.rendererTrackTypes = rendererTrackTypes.clone();
            this.rendererGroups = rendererGroups.clone();
        }

        /** The track groups of the given renderer. */
        public TrackGroupArray getTrackGroups(int renderer) {
            return rendererGroups[renderer];
        }

        /**
         * How well tracks of the given type are supported: 0 there are none, 3 they play. Nothing
         * is decoded here, so 1 (unsupported) is never given.
         */
        public int getTrackTypeRendererSupport(int trackType) {
            int support = 0;
            for (int i = 0; i < length; i++) {
                if (rendererTrackTypes[i] == trackType && rendererGroups[i].length > 0) {
                    support = 3;
                }
            }
            return support;
        }
    }

    /** A chosen track: group index and track index within that group. */
    public static class SelectionOverride {

        final TrackSelection.Factory factory;
        final int groupIndex;
        final int trackIndex;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int trackIndex) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
        }
    }
}
