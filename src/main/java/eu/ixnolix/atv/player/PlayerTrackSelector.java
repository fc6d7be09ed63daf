package eu.ixnolix.atv.player;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * The track selector the players are created with; it keeps the chosen track overrides.
 */
public class PlayerTrackSelector extends DefaultTrackSelector {
}
