// Stand-in for the media3 value type named here TimelineItem; it carries nothing.
package player;

public final class TimelineItem {
}
