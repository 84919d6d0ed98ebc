// Stand-in for media3's DefaultExtractorsFactory: keeps the TS extractor flags.
package player;

public final class ExtractorsFactory {
    public int tsFlags;
}
