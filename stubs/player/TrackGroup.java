// Stand-in for media3's TrackGroup: a track type (1 audio) and its formats.
package player;

public final class TrackGroup {
    public final int type;
    public final Format[] formats;

    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = formats;
    }
}
