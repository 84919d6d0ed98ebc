/*
 * Runs one of two jobs chosen by kind, reading owner, url and callback differently for each. Kind
 * 0 downloads an update APK from url into the cache directory, following redirects by hand,
 * reports progress through sendNativeEvent, installs it and then posts the ActivityTask callback
 * on the main handler; here owner must be a MainActivity. Any other kind treats owner as a
 * WebBridge and callback as an optional user agent string, and starts a muted mini player for url
 * in the top-right corner of the screen.
 */
package app.playback;

import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import buffer.AllocatorFactory;
import player.BufferControl;
import player.ExtractorsFactory;
import player.HttpSourceConfig;
import player.MediaItem;
import player.MediaSource;
import player.MediaSourceFactory;
import player.PlaybackEngine;
import player.PlayerBuilder;
import player.ProviderHolder;
import util.StateChecks;

import uk.co.evrelin.iptv.MainActivity;

public final class MediaTask implements Runnable {
    /**
     * 0 selects the APK download; any other value selects the mini player.
     */
    public final int kind;
    public final Object owner;
    public final String url;
    /**
     * An ActivityTask for kind 0, a user agent String otherwise; null is allowed in both cases.
     */
    public final Object callback;

    public MediaTask(Object owner, String url, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                HttpURLConnection conn = null;
                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    File out = new File(((MainActivity) this.owner).getCacheDir(), "update.apk");
                    String current = this.url;
                    // redirects are followed by hand, at most 6 times
                    int redirects = 0;
                    while (redirects < 6) {
                        URL target = new URL(current);
                        conn = (HttpURLConnection) target.openConnection();
                        conn.setInstanceFollowRedirects(false);
                        conn.setConnectTimeout(30000);
                        conn.setReadTimeout(60000);
                        conn.setRequestProperty("User-Agent", ((MainActivity) this.owner).userAgent);
                        int code = conn.getResponseCode();
                        // Only a 3xx answer with a Location header counts as a redirect; any other
                        // status ends the loop, and an error status then surfaces as an exception
                        // from getInputStream that goes to the catch block.
                        if (code < 300 || code >= 400) break;
                        String location = conn.getHeaderField("Location");
                        if (location == null) break;
                        // Location may be relative, so it is resolved against the URL just
                        // requested; a bare path keeps that request's scheme and host.
                        current = new URL(target, location).toString();
                        conn.disconnect();
                        redirects++;
                    }
                    in = conn.getInputStream();
                    long total = -1L;
                    // getContentLength gives -1 when the length is unknown, which makes later
                    // progress reports "-1".
                    try { total = conn.getContentLength(); } catch (Throwable ignored) {}
                    fos = new FileOutputStream(out);
                    byte[] buffer = new byte[65536];
                    long read = 0;
                    int len;
                    long lastTs = 0;
                    ((MainActivity) this.owner).sendNativeEvent("update-progress", "0");
                    while ((len = in.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                        read += len;
                        long now = System.currentTimeMillis();
                        // Progress events are limited to one per 400 ms; since lastTs starts at 0
                        // the first chunk always reports.
                        if (now - lastTs > 400) {
                            lastTs = now;
                            // Percent is computed in long so large files don't overflow, e.g.
                            // 3,000,000 of 12,000,000 bytes gives 25; with no known length the
                            // value is "-1".
                            String p = total > 0 ? String.valueOf((int)(read * 100 / total)) : "-1";
                            ((MainActivity) this.owner).sendNativeEvent("update-progress", p);
                        }
                    }
                    // Streams are closed before the install so the file is complete on disk when
                    // installApk is handed it.
                    fos.close();
                    in.close();
                    conn.disconnect();
                    ((MainActivity) this.owner).sendNativeEvent("update-progress", "100");

                    MainActivity.installApk((MainActivity) this.owner, out);

                    // The callback is posted on both success and failure; downloadError is only
                    // written on failure.
                    ActivityTask done = (ActivityTask) this.callback;
                    if (done != null) {
                        ((MainActivity) this.owner).mainHandler.post(done);
                    }
                } catch (Exception e) {
                    if (conn != null) { try { conn.disconnect(); } catch (Exception ig) {} }
                    if (fos != null) { try { fos.close(); } catch (Exception ig) {} }
                    if (in != null) { try { in.close(); } catch (Exception ig) {} }
                    ((MainActivity) this.owner).downloadError = String.valueOf(e.getMessage());
                    ActivityTask done = (ActivityTask) this.callback;
                    // Without a callback the error goes straight to the page as an update-error
                    // event.
                    if (done != null) {
                        ((MainActivity) this.owner).mainHandler.post(done);
                    } else {
                        ((MainActivity) this.owner).sendNativeEvent("update-error", ((MainActivity) this.owner).downloadError);
                    }
                }
                return;
            }
            default: {
                MainActivity a = ((WebBridge) this.owner).activity;
                String src = this.url;
                // Releases any previous mini player before building a new one.
                a.releaseMiniPlayer();
                try {
                    DisplayMetrics dm = a.getResources().getDisplayMetrics();
                    // The box is 26% of screen width at 16:9, e.g. 1920 px wide gives w = 499 and
                    // h = 499*9/16 = 280; the margin is 28 dp converted to pixels.
                    int w = (int) (dm.widthPixels * 0.26f);
                    int h = w * 9 / 16;
                    int margin = (int) (28 * dm.density);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.END);
                    lp.setMargins(0, margin, margin, 0);
                    a.secondaryPlayerView.setLayoutParams(lp);

                    HttpSourceConfig factoryConfig = new HttpSourceConfig();
                    String ua = (String) this.callback;
                    // An empty or missing user agent falls back to the activity's default.
                    if (ua == null || ua.isEmpty()) ua = a.userAgent;
                    factoryConfig.userAgent = ua;
                    factoryConfig.allowCrossProtocolRedirects = true;
                    factoryConfig.connectTimeoutMs = 20000;
                    factoryConfig.readTimeoutMs = 20000;
                    ExtractorsFactory extractor = new ExtractorsFactory();
                    synchronized (extractor) { extractor.tsFlags = 9; }

                    MediaSourceFactory mf = new MediaSourceFactory(factoryConfig, extractor);

                    Uri parsedUri = Uri.parse(src);
                    String assumedMime = null;
                    String lowSrc = src.toLowerCase();
                    // HLS is guessed from the URL text only; other URLs get a null MIME type.
                    if (lowSrc.contains(".m3u8") || lowSrc.contains("type=m3u8") || lowSrc.contains("output=hls")) {
                        assumedMime = "application/x-mpegURL";
                    }

                    // small buffers for the mini player
                    int minBufMs = 5000;
                    int maxBufMs = 20000;
                    int playbackBufferMs = 1500;
                    int rebufferMs = 3000;
                    // These checks keep the playback and rebuffer thresholds at or above 0 and at
                    // or below minBufMs, and minBufMs at or below maxBufMs; 1500, 3000, 5000 and
                    // 20000 satisfy all five.
                    BufferControl.checkAtLeast(playbackBufferMs, 0, "bufferForPlaybackMs", "0");
                    BufferControl.checkAtLeast(rebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
                    BufferControl.checkAtLeast(minBufMs, playbackBufferMs, "minBufferMs", "bufferForPlaybackMs");
                    BufferControl.checkAtLeast(minBufMs, rebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
                    BufferControl.checkAtLeast(maxBufMs, minBufMs, "maxBufferMs", "minBufferMs");
                    AllocatorFactory allocFactory = new AllocatorFactory();
                    BufferControl loadControl = new BufferControl(allocFactory, minBufMs, maxBufMs, playbackBufferMs, rebufferMs);
                    PlayerBuilder builder = new PlayerBuilder(a, new ProviderHolder(a, 1), new ProviderHolder(a, 2));
                    // The builder is used once: it is checked unbuilt before each change and
                    // marked built before the engine is created from it.
                    StateChecks.checkState(!builder.built);
                    builder.loadControlSupplier = new ProviderHolder(0, loadControl);
                    StateChecks.checkState(!builder.built);
                    builder.built = true;
                    a.secondaryPlayer = new PlaybackEngine(builder);
                    // Volume 0 keeps the mini player silent.
                    a.secondaryPlayer.setVolume(0.0F);
                    a.secondaryPlayer.listeners.add(new PlayerEventHandler(a, 0));
                    a.secondaryPlayerView.setPlayer(a.secondaryPlayer);
                    a.secondaryPlayerView.setVisibility(View.VISIBLE);

                    MediaItem item = new MediaItem(parsedUri, assumedMime);
                    MediaSource mediaSrc = mf.createMediaSource(item);

                    java.util.List<MediaSource> list = Collections.singletonList(mediaSrc);
                    a.secondaryPlayer.setMediaSources(list);

                    // Playback starts as soon as prepare has loaded enough, unlike the main
                    // player, which UiTask prepares paused.
                    a.secondaryPlayer.setPlayWhenReady(true);
                    a.secondaryPlayer.prepare();
                    return;
                } catch (Throwable t) {}
                // Any failure while building drops the half-made mini player and tells the page
                // through GV_onPip with 'error'.
                a.releaseMiniPlayer();
                a.runScript("window.GV_onPip&&GV_onPip('error')");
                return;
            }
        }
    }
}
