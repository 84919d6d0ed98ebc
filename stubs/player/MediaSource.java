// Stand-in for media3's MediaSource: an item and the data source factory that opens it.
package player;

public final class MediaSource {
    public final MediaItem item;
    public final DataSource.Factory dataSourceFactory;

    public MediaSource(MediaItem item, DataSource.Factory dataSourceFactory) {
        this.item = item;
        this.dataSourceFactory = dataSourceFactory;
    }

    // Reads the start of the source (at most 1 MiB) as text.
    public String open() throws PlaybackError {
        return dataSourceFactory.createDataSource().read(item.uri);
    }
}
