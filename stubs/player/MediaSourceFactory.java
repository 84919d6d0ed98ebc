// Stand-in for media3's DefaultMediaSourceFactory: pairs an item with the data source factory.
package player;

public final class MediaSourceFactory {
    public final DataSource.Factory dataSourceFactory;
    public final ExtractorsFactory extractorsFactory;

    public MediaSourceFactory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    public MediaSource createMediaSource(MediaItem item) {
        return new MediaSource(item, dataSourceFactory);
    }
}
