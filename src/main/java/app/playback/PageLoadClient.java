/*
 * Sets the activity's loaded flag each time the WebView finishes a page, which lets ActivityTask
 * send progress events, and keeps only file: URLs inside the WebView.
 */
package app.playback;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import uk.co.evrelin.iptv.MainActivity;

public final class PageLoadClient extends WebViewClient {
    public final MainActivity activity;

    public PageLoadClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.activity.loaded = true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading any URL that does not start with file:.
        return !url.startsWith("file:");
    }
}
