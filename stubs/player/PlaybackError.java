// Stand-in for media3's PlaybackException: an error code and its cause.
package player;

public final class PlaybackError extends Exception {
    public final int errorCode;

    public PlaybackError(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }
}
