// Stand-in for an optional media-session value; NONE means absent.
package collect;

public final class MediaSourceInfo {
    public static final MediaSourceInfo NONE = new MediaSourceInfo();
}
