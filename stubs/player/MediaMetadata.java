// Stand-in for the media3 value type named here MediaMetadata; it carries nothing.
package player;

public final class MediaMetadata {
}
