/*
 * Applies one string setting, chosen by kind: the player's resize mode, the stream URL, or the
 * stream user agent.
 */
package app.playback;

import androidx.media3.ui.AspectRatioFrameLayout;

public final class ViewTask implements Runnable {
    public final int kind;
    public final WebBridge host;
    public final String value;

    public ViewTask(WebBridge host, String value, int kind) {
        this.kind = kind;
        this.host = host;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                WebBridge h = this.host;
                // Only "fill" and "zoom" are recognised; anything else, including null, gives FIT.
                h.activity.playerView.setResizeMode("fill".equals(this.value) ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                        : "zoom".equals(this.value) ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
                return;
            }
            case 1: {
                WebBridge h = this.host;
                h.activity.streamUrl = this.value;
                // Setting a URL clears its user agent, so kind 2 must run after kind 1 for the two
                // to pair.
                h.activity.streamUserAgent = null;
                return;
            }
            default: {
                WebBridge h = this.host;
                h.activity.streamUserAgent = this.value;
                return;
            }
        }
    }
}
