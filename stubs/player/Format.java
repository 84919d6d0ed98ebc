// Stand-in for media3's Format: only the language of a track.
package player;

public final class Format {
    public final String language;

    public Format(String language) {
        this.language = language;
    }
}
