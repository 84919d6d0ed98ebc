// Stand-in for media3's Tracks.Group: one track group and its length.
package player;

public final class TrackInfo {
    public final TrackGroup trackGroup;
    public final int length;

    public TrackInfo(TrackGroup trackGroup) {
        this.trackGroup = trackGroup;
        this.length = trackGroup.formats.length;
    }
}
