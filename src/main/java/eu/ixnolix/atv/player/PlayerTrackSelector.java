package eu.ixnolix.atv.player;

/**
 * The track selector the players are created with; it keeps the chosen track overrides.
 */
public class PlayerTrackSelector extends com.google.android.exoplayer2.i.c {
}
