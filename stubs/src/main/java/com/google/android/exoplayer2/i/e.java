// Stand-in for ExoPlayer's MappingTrackSelector: written for this project, not taken from the
// library. It holds the two types the app names: the mapped track info and the override.
package com.google.android.exoplayer2.i;

import com.google.android.exoplayer2.g.m;

public final class e {

    private e() {
    }

    /** The track groups of each renderer. */
    public static class a {

        /** Number of renderers. */
        public final int a;
        private final int[] rendererTrackTypes;
        private final m[] rendererGroups;

        /** rendererTrackTypes: 1 audio, 2 video, 3 text, 4 metadata, one per renderer. */
        public a(int[] rendererTrackTypes, m[] rendererGroups) {
            this.a = rendererGroups.length;
            this.rendererTrackTypes = rendererTrackTypes.clone();
            this.rendererGroups = rendererGroups.clone();
        }

        /** The track groups of the given renderer. */
        public m a(int renderer) {
            return rendererGroups[renderer];
        }

        /**
         * How well tracks of the given type are supported: 0 there are none, 3 they play. Nothing
         * is decoded here, so 1 (unsupported) is never given.
         */
        public int c(int trackType) {
            int support = 0;
            for (int i = 0; i < a; i++) {
                if (rendererTrackTypes[i] == trackType && rendererGroups[i].b > 0) {
                    support = 3;
                }
            }
            return support;
        }
    }

    /** A chosen track: group index and track index within that group. */
    public static class b {

        final f.a factory;
        final int groupIndex;
        final int trackIndex;

        public b(f.a factory, int groupIndex, int trackIndex) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
        }
    }
}
