/*
 * Carries out one action on the host's MainActivity, chosen by kind. Kind 0 releases the mini
 * player, 1 loads streamUrl into the main player paused, 2 shrinks the web view behind a hint
 * label and opens FloatActivity, 3 and 4 set play or pause and then call snapshotPlayer, 5 clears
 * the stream and playback state, and 6 stops the player and finishes the activity. The String
 * constructors set kind 7 or 9.
 */
package app.playback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import player.DataSourceFactory;
import player.ExtractorsFactory;
import player.HttpSourceConfig;
import player.MediaItem;
import player.MediaSource;
import player.MediaSourceFactory;
import player.PlaybackEngine;

import uk.co.evrelin.iptv.FloatActivity;
import uk.co.evrelin.iptv.MainActivity;

public final class UiTask implements Runnable {
    public final int kind;
    public final WebBridge host;

    public UiTask(WebBridge host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    public UiTask(WebBridge host, String value) {
        this.kind = 7;
        this.host = host;
    }

    public UiTask(WebBridge host, String value, String value2) {
        this.kind = 9;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                host.activity.releaseMiniPlayer();
                return;
            }
            case 1: {
                MainActivity a = this.host.activity;
                // Without a URL, set through ViewTask, nothing is loaded.
                if (a.streamUrl == null) return;
                a.wasPlaying = false;
                a.loaded = false;
                // loaded goes back to false until PlayerListener sees data for this stream;
                // startTime records when loading began.
                a.startTime = System.currentTimeMillis();

                HttpSourceConfig config = new HttpSourceConfig();
                String ua = a.streamUserAgent;
                // The stream's own user agent wins when non-empty, otherwise the activity default
                // is used.
                config.userAgent = ua != null && !ua.isEmpty() ? a.streamUserAgent : a.userAgent;
                config.allowCrossProtocolRedirects = true;
                config.connectTimeoutMs = 30000;
                config.readTimeoutMs = 30000;
                // This listener is what sets loaded back to true.
                config.transferListener = new PlayerListener(a);

                ExtractorsFactory extractor = new ExtractorsFactory();
                synchronized (extractor) { extractor.tsFlags = 9; }

                MediaSourceFactory mf = new MediaSourceFactory(new DataSourceFactory(a, config), extractor);

                Uri parsedUri = Uri.parse(a.streamUrl);
                String assumedMime = null;
                String lowSrc = a.streamUrl.toLowerCase();
                // The MIME type is guessed from URL text: HLS or DASH markers, else null; e.g. a
                // URL containing "output=dash" becomes application/dash+xml.
                if (lowSrc.contains(".m3u8") || lowSrc.contains("type=m3u8") || lowSrc.contains("output=hls")) {
                    assumedMime = "application/x-mpegURL";
                } else if (lowSrc.contains(".mpd") || lowSrc.contains("type=mpd") || lowSrc.contains("output=dash")) {
                    assumedMime = "application/dash+xml";
                }

                // The old stream is stopped before the new source is set.
                a.player.stop();
                MediaItem item = new MediaItem(parsedUri, assumedMime);
                MediaSource mediaSrc = mf.createMediaSource(item);

                java.util.List<MediaSource> list = Collections.singletonList(mediaSrc);
                a.player.setMediaSources(list);

                // Prepared with playWhenReady false, so the stream loads but waits for a play
                // command (kind 3).
                a.player.setPlayWhenReady(false);
                a.player.prepare();
                // A visible float view is dismissed, with the overlay removed and FloatActivity
                // finished, before the full player is shown.
                if (MainActivity.floatVisible) {
                    MainActivity.floatVisible = false;
                    MainActivity me = MainActivity.instance;
                    if (me != null) me.removeOverlay();
                    Activity fa = FloatActivity.instance;
                    if (fa != null) fa.finish();
                }
                a.playerView.setVisibility(View.VISIBLE);
                return;
            }
            case 2: {
                MainActivity a = this.host.activity;
                // The overlay and web view changes are made only once, while overlayView is still
                // null.
                if (a.overlayView == null) {
                    a.overlayView = new TextView(a);
                    a.overlayView.setText("▶/⏸  Play/Pause = full screen");
                    a.overlayView.setTextColor(0xFFFFFFFF);
                    a.overlayView.setTextSize(12);
                    a.overlayView.setPadding(22, 10, 22, 10);
                    GradientDrawable pill = new GradientDrawable();
                    pill.setCornerRadius(40f);
                    pill.setColor(0xDD0B1226);
                    pill.setStroke(2, 0x55FFFFFF);
                    a.overlayView.setBackground(pill);
                    a.overlayView.setLetterSpacing(0.04f);
                    FrameLayout.LayoutParams olp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
                    olp.setMargins(48, 48, 0, 0);
                    ((ViewGroup) a.findViewById(android.R.id.content)).addView(a.overlayView, olp);
                    // shrink the web view towards its bottom-left corner, rounded and with a shadow
                    a.webView.setPivotX(0f);
                    // Pivot at the bottom-left corner, so scaling to 76% keeps that corner in
                    // place.
                    a.webView.setPivotY(a.webView.getHeight());
                    a.webView.setScaleX(0.76f);
                    a.webView.setScaleY(0.76f);
                    a.webView.setElevation(40f);
                    a.webView.setOutlineProvider(new RoundedOutlineProvider());
                    a.webView.setClipToOutline(true);
                    // gradient behind the web view
                    View cv = (View) a.webView.getParent();
                    // The container's background and the player's visibility are kept in fields
                    // before being replaced.
                    a.savedBackground = cv.getBackground();
                    cv.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{0xFF0A0F2C, 0xFF2B1B54}));
                    // hide the main player
                    a.savedVisibility = a.playerView.getVisibility();
                    a.playerView.setVisibility(View.GONE);
                }
                try {
                    // Launched with FLAG_ACTIVITY_NEW_TASK and no animation; if the launch throws,
                    // floatVisible is reset so the state doesn't claim a float view is shown.
                    this.host.activity.startActivity(new Intent(this.host.activity, FloatActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                } catch (Exception e) {
                    MainActivity.floatVisible = false;
                }
                return;
            }
            case 3: {
                WebBridge y = this.host;
                PlaybackEngine n = y.activity.player;
                if (n != null) n.setPlayWhenReady(true);
                // snapshotPlayer runs after the play flag changes, with or without a player.
                MainActivity.snapshotPlayer(y.activity);
                return;
            }
            case 4: {
                WebBridge y = this.host;
                PlaybackEngine n = y.activity.player;
                if (n != null) n.setPlayWhenReady(false);
                MainActivity.snapshotPlayer(y.activity);
                return;
            }
            case 5: {
                MainActivity a = this.host.activity;
                a.streamUrl = null;
                a.wasPlaying = false;
                // Stopping and clearing are skipped without a player, but the stored state is
                // reset either way to an idle, empty snapshot.
                if (a.player != null) { a.player.stop(); a.player.clearMediaItems(); }
                a.tracksJson = "[]";
                a.positionMs = 0;
                a.durationMs = 0;
                a.playbackState = "IDLE";
                return;
            }
            case 6: {
                WebBridge y = this.host;
                PlaybackEngine p = y.activity.player;
                // The player is stopped before finish so playback ends with the activity.
                if (p != null) p.stop();
                y.activity.finish();
                return;
            }
            case 7: {
                WebBridge y = this.host;
                y.activity.cache.getClass();
                return;
            }
            case 8: {
                WebBridge y = this.host;
                y.activity.cache.getClass();
                return;
            }
            default: {
                WebBridge y = this.host;
                y.activity.cache.getClass();
                return;
            }
        }
    }
}
