// Stand-in for media3's DefaultHttpDataSource.Factory: the HTTP settings of the sources it makes.
package player;

public final class HttpSourceConfig implements DataSource.Factory {
    public String userAgent;
    public boolean allowCrossProtocolRedirects;
    public int connectTimeoutMs = 8000;
    public int readTimeoutMs = 8000;
    public TransferListener transferListener;

    @Override
    public DataSource createDataSource() {
        return new DataSource(null, this);
    }
}
