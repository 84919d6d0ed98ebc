// Stand-in for the media3 value type named here MediaItemList; it carries nothing.
package player;

public final class MediaItemList {
}
