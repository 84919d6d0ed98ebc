package app.playback;

import android.webkit.WebView;

import uk.co.evrelin.iptv.MainActivity;

/** Runs a script in the activity's web view on the main thread; nothing once the view is gone. */
public final class JavascriptRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String js;

    public JavascriptRunnable(MainActivity activity, String js, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.js = js;
    }

    @Override
    public final void run() {
        WebView view = this.activity.webView;
        if (view != null) view.evaluateJavascript(this.js, null);
    }
}
