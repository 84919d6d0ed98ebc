// Stand-in for media3's DataSource: reads the start of one URI, locally (with a context) or over
// HTTP with the config's user agent, timeouts and redirects, telling the config's TransferListener.
package player;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DataSource {
    public interface Factory {
        DataSource createDataSource();
    }

    public static final int MAX_READ = 1 << 20;

    public final Context context;
    public final HttpSourceConfig config;

    public DataSource(Context context, HttpSourceConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Returns up to about 1 MiB of the body, decoded as UTF-8 text, in one call, unlike media3's
     * DataSource, which is opened and then read into caller buffers.
     */
    public String read(Uri uri) throws PlaybackError {
        String scheme = uri.getScheme();
        boolean network = "http".equals(scheme) || "https".equals(scheme);
        TransferListener listener = config == null ? null : config.transferListener;
        HttpURLConnection connection = null;
        try {
            if (listener != null) listener.onTransferInitializing(this, network);
            InputStream in;
            if (network) {
                connection = openHttp(new URL(uri.toString()));
                in = connection.getInputStream();
            } else if (context != null) {
                in = context.getContentResolver().openInputStream(uri);
            } else {
                throw new IOException("unsupported scheme " + scheme);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while (out.size() < MAX_READ && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                if (listener != null) listener.onBytesTransferred(this, network, n);
            }
            in.close();
            if (listener != null) listener.onTransferEnd(this, network);
            return out.toString("UTF-8");
        } catch (FileNotFoundException e) {
            throw new PlaybackError(2005, e);
        } catch (IOException | RuntimeException e) {
            throw new PlaybackError(2001, e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Follows redirects itself, across http and https only when the config allows it.
    HttpURLConnection openHttp(URL url) throws IOException, PlaybackError {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(config.connectTimeoutMs);
            c.setReadTimeout(config.readTimeoutMs);
            if (config.userAgent != null) c.setRequestProperty("User-Agent", config.userAgent);
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < 20) {
                URL next = new URL(url, location);
                c.disconnect();
                if (!config.allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                    throw new PlaybackError(2001, new IOException("cross-protocol redirect to " + next));
                }
                url = next;
                continue;
            }
            if (code < 200 || code >= 300) {
                c.disconnect();
                throw new PlaybackError(2004, new IOException("Response code: " + code));
            }
            return c;
        }
    }
}
