package eu.ixnolix.atv.player;

/**
 * The listener type the media sources take for their load events.
 */
public interface MediaSourceListener {
}
