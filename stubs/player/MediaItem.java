// Stand-in for media3's MediaItem: the URI to play and its assumed MIME type (null to sniff).
package player;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;
    public final String mimeType;

    public MediaItem(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }
}
