package app.playback;

import B.N_2;

import O0.c0_2;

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

import u.A_2;
import u.B_2;
import u.C_2;
import u.G_2;
import u.J_2;
import u.v_2;
import u.x_2;
import u.y_2;
import u.z_2;

import uk.co.evrelin.iptv.MainActivity;

public final class MediaTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final String url;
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
                        if (code < 300 || code >= 400) break;
                        String location = conn.getHeaderField("Location");
                        if (location == null) break;
                        current = new URL(target, location).toString();
                        conn.disconnect();
                        redirects++;
                    }
                    InputStream in = conn.getInputStream();
                    long total = -1L;
                    try { total = conn.getContentLength(); } catch (Throwable ignored) {}
                    FileOutputStream fos = new FileOutputStream(out);
                    byte[] buffer = new byte[65536];
                    long read = 0;
                    int len;
                    long lastTs = 0;
                    ((MainActivity) this.owner).sendNativeEvent("update-progress", "0");
                    while ((len = in.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                        read += len;
                        long now = System.currentTimeMillis();
                        if (now - lastTs > 400) {
                            lastTs = now;
                            String p = total > 0 ? String.valueOf((int)(read * 100 / total)) : "-1";
                            ((MainActivity) this.owner).sendNativeEvent("update-progress", p);
                        }
                    }
                    fos.close();
                    in.close();
                    conn.disconnect();
                    ((MainActivity) this.owner).sendNativeEvent("update-progress", "100");

                    MainActivity.installApk((MainActivity) this.owner, out);

                    RecordListener j = (RecordListener) this.callback;
                    if (j != null) {
                        ((MainActivity) this.owner).mainHandler.post(j);
                    }
                } catch (Exception e) {
                    if (conn != null) { try { conn.disconnect(); } catch (Exception ig) {} }
                    ((MainActivity) this.owner).downloadError = String.valueOf(e.getMessage());
                    RecordListener j = (RecordListener) this.callback;
                    if (j != null) {
                        ((MainActivity) this.owner).mainHandler.post(j);
                    } else {
                        ((MainActivity) this.owner).sendNativeEvent("update-error", ((MainActivity) this.owner).downloadError);
                    }
                }
                return;
            }
            default: {
                MainActivity a = ((WebBridge) this.owner).activity;
                String src = this.url;
                a.releaseMiniPlayer();
                try {
                    DisplayMetrics dm = a.getResources().getDisplayMetrics();
                    int w = (int) (dm.widthPixels * 0.26f);
                    int h = w * 9 / 16;
                    int margin = (int) (28 * dm.density);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.END);
                    lp.setMargins(0, margin, margin, 0);
                    a.secondaryPlayerView.setLayoutParams(lp);

                    z.n_2 factoryConfig = new z.n_2();
                    String ua = (String) this.callback;
                    if (ua == null || ua.isEmpty()) ua = a.userAgent;
                    factoryConfig.c = ua;
                    factoryConfig.f = true;
                    factoryConfig.d = 20000;
                    factoryConfig.e = 20000;
                    U.m_2 extractor = new U.m_2();
                    synchronized (extractor) { extractor.h = 9; }

                    N.r_2 mf = new N.r_2(factoryConfig, extractor);

                    v_2 builder = new v_2();
                    y_2 provider = new y_2();
                    List emptyKeys = Collections.emptyList();
                    c0_2 dummyConfig = c0_2.l;
                    F.t_2 dummyBuilder = new F.t_2();
                    C_2 dummyTagsBuilder = C_2.d;

                    Uri parsedUri = Uri.parse(src);
                    String assumedMime = null;
                    String lowSrc = src.toLowerCase();
                    if (lowSrc.contains(".m3u8") || lowSrc.contains("type=m3u8") || lowSrc.contains("output=hls")) {
                        assumedMime = "application/x-mpegURL";
                    }

                    // small buffers for the mini player
                    int minBufMs = 5000;
                    int maxBufMs = 20000;
                    int playbackBufferMs = 1500;
                    int rebufferMs = 3000;
                    B.l.a(playbackBufferMs, 0, "bufferForPlaybackMs", "0");
                    B.l.a(rebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
                    B.l.a(minBufMs, playbackBufferMs, "minBufferMs", "bufferForPlaybackMs");
                    B.l.a(minBufMs, rebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
                    B.l.a(maxBufMs, minBufMs, "maxBufferMs", "minBufferMs");
                    R.e_2 allocFactory = new R.e_2();
                    B.l loadControl = new B.l(allocFactory, minBufMs, maxBufMs, playbackBufferMs, rebufferMs);
                    B.v_2 builder2 = new B.v_2(a, new B.e_2(a, 1), new B.e_2(a, 2));
                    x.b_2.g(!builder2.v);
                    builder2.f = new B.s_2(0, loadControl);
                    x.b_2.g(!builder2.v);
                    builder2.v = true;
                    a.secondaryPlayer = new N_2(builder2);
                    a.secondaryPlayer.M0(0.0F);
                    a.secondaryPlayer.m.a(new PlayerEventHandler(a, 0));
                    a.secondaryPlayerView.setPlayer(a.secondaryPlayer);
                    a.secondaryPlayerView.setVisibility(View.VISIBLE);

                    N_2 p = a.secondaryPlayer;
                    boolean valid = provider.b == null || provider.a != null;
                    x.b_2.g(valid);
                    B_2 mi = null;
                    if (parsedUri != null) {
                        mi = new B_2(parsedUri, assumedMime, provider.a != null ? new z_2(provider) : null, null, emptyKeys, null, dummyConfig, -9223372036854775807L);
                    }
                    G_2 item = new G_2("", new x_2(builder), mi, new A_2(dummyBuilder), J_2.K, dummyTagsBuilder);
                    N.a_2 mediaSrc = mf.d(item);

                    p.T0();
                    java.util.List<N.a_2> list = Collections.singletonList(mediaSrc);
                    p.T0();
                    p.T0();
                    p.I0(list, -1, -9223372036854775807L, true);

                    a.secondaryPlayer.K0(true);
                    a.secondaryPlayer.a();
                    return;
                } catch (Throwable t) {}
                a.releaseMiniPlayer();
                a.runScript("window.GV_onPip&&GV_onPip('error')");
                return;
            }
        }
    }
}
