// Stand-in for the media3 value type named here PlaylistMetadata; it carries nothing.
package player;

public final class PlaylistMetadata {
}
