// Stand-in for the media3 value type named here Timeline; it carries nothing.
package player;

public final class Timeline {
}
