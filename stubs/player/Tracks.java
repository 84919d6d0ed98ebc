// Stand-in for media3's Tracks: the current track groups.
package player;

import java.util.List;

public final class Tracks {
    public final List<TrackInfo> groups;

    public Tracks(List<TrackInfo> groups) {
        this.groups = groups;
    }
}
