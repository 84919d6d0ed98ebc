// Stand-in for the media3 value type named here MediaCodecSelector; it carries nothing.
package player;

public final class MediaCodecSelector {
}
