// Stand-in for the media3 value type named here CueInfo; it carries nothing.
package player;

public final class CueInfo {
}
