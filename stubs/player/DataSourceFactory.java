// Stand-in for media3's DefaultDataSource.Factory: file and content URIs are read locally, http
// through the given HttpSourceConfig.
package player;

import android.content.Context;

public final class DataSourceFactory implements DataSource.Factory {
    public final Context context;
    public final HttpSourceConfig config;

    public DataSourceFactory(Context context, HttpSourceConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource(context, config);
    }
}
