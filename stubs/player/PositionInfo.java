// Stand-in for the media3 value type named here PositionInfo; it carries nothing.
package player;

public final class PositionInfo {
}
