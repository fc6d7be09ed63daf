package eu.ixnolix.atv.common;

/**
 * One row of the track list: the name shown and the id "type-group-track" the player is given.
 */
public class TrackItem {

    private final String name;
    private final String id;

    public TrackItem(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
