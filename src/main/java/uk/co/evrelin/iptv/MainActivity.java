/*
 * Hosts a full-screen WebView app layered over a native media player, and routes remote-control
 * keys between the two. onCreate sets up the WebView and its GVAndroid bridge, then runs a
 * signature and asset check. If the check passes, it builds the player and media session and loads
 * the bundled page. If it fails, the page is replaced by an error screen, OK starts a background
 * download, and installApk hands the downloaded APK to PackageInstaller. Native code reaches the
 * page through runScript and sendNativeEvent, which post JavaScript to the main thread. The static
 * instance, foreground and floatVisible flags, along with the volatile snapshot fields, are shared
 * with other components and threads.
 */
package uk.co.evrelin.iptv;

import app.service.Dispatcher;

import player.BoundedCache;
import player.BufferControl;
import player.PlaybackEngine;
import player.PlayerBuilder;
import player.ProviderHolder;
import player.RenderersFactory;

import receiver.InstallReceiver;

import app.service.NotificationHelper;
import platform.SessionBridge;

import collect.MediaSourceInfo;

import buffer.AllocatorFactory;

import app.playback.ActivityTask;
import app.playback.AssetVerifier;
import app.playback.CustomRenderersFactory;
import app.playback.JavascriptRunnable;
import app.playback.MediaTask;
import app.playback.PageLoadClient;
import app.playback.PlayerEventHandler;
import app.playback.WebBridge;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

import util.StateChecks;

import callback.ActivityListener;

public class MainActivity extends Activity {
    // Download sources for the official build, tried in order.
    public static final String[] URLS = {
        "https://portal.example/app",
        "https://mirror.example/app"
    };

    public PlayerView playerView;
    public PlayerView secondaryPlayerView;
    public WebView webView;
    /**
     * Read by onStop and dispatchKeyEvent: while true, leaving the activity does not pause the
     * main player, and play/pause keys close FloatActivity instead of going to the page.
     */
    public static volatile boolean floatVisible;
    /**
     * Points at the latest created activity; onDestroy clears it only if it still refers to this
     * one, so a newer instance is not wiped by an older one being destroyed.
     */
    public static MainActivity instance;
    /**
     * True between onStart and onStop.
     */
    public static volatile boolean foreground = false;
    public PlaybackEngine player;
    public PlaybackEngine secondaryPlayer;
    public SessionBridge nativeBridge;
    public TextView overlayView;
    /**
     * Player view visibility and WebView parent background from before the overlay was added;
     * removeOverlay puts both back.
     */
    public int savedVisibility;
    public Drawable savedBackground;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String userAgent = "";
    public String streamUrl = null;
    public String streamUserAgent = null;
    // Player position/state copies, readable from any thread.
    public volatile long positionMs = 0L;
    public volatile long durationMs = 0L;
    public volatile String playbackState = "IDLE";
    public volatile String tracksJson = "[]";
    public volatile boolean loaded = false;
    /**
     * snapshotPlayer reports IDLE unless this is true, whatever state the player itself is in.
     */
    public boolean wasPlaying = false;
    /**
     * Gates both the forwarding of remote keys as GVNative.key calls and the GVNative.visibility
     * calls in onStart and onStop.
     */
    public boolean nativeKeysEnabled = false;
    /**
     * Set by onCreate when verification fails; dispatchKeyEvent then turns OK into a download
     * request and stops forwarding keys to the page.
     */
    public boolean integrityFailed = false;
    public BoundedCache cache = new BoundedCache(25);
    public long startTime = 0L;
    public volatile String downloadError = null;
    public InstallReceiver installReceiver;
    /**
     * Index into URLS; dispatchKeyEvent clamps it to the last entry, so an index past the end
     * reuses the final mirror.
     */
    public int urlIndex = 0;
    /**
     * One of "sig", "files" or "err" after a failed check, shown at the bottom of the error page.
     */
    public String errorCode = "";
    /**
     * Stops repeated OK presses from starting more than one download thread.
     */
    public boolean downloading = false;
    /**
     * Posted 250 ms after the page starts loading; onDestroy removes it if it has not run yet.
     */
    public final ActivityTask startupCheck = new ActivityTask(this, 2);

    // Copies the main player's position, duration and state into the volatile fields above.
    public static void snapshotPlayer(MainActivity activity) {
        PlaybackEngine current = activity.player;
        if (current != null) {
            // Negative positions are clamped to 0.
            activity.positionMs = Math.max(0L, current.getCurrentPositionMs());
            long duration = activity.player.getDurationMs();
            // An unknown (TIME_UNSET) or negative duration is stored as 0, so readers never see
            // the sentinel value.
            activity.durationMs = duration != PlaybackEngine.TIME_UNSET && duration >= 0L ? duration : 0L;
            int state = activity.player.getPlaybackState();
            // Example: wasPlaying true, state READY and play-when-ready false gives "PAUSED"; the
            // same values with state ENDED give "IDLE".
            activity.playbackState = activity.wasPlaying && state != PlaybackEngine.STATE_IDLE && state != PlaybackEngine.STATE_ENDED
                    ? (activity.player.getPlayWhenReady() ? "PLAYING" : "PAUSED")
                    : "IDLE";
        }
    }

    /**
     * Builds the main player, attaches it to playerView and binds a fresh media session to it.
     * playerView must already be looked up, because the new player is set on it straight away.
     */
    public final void createPlayer() {
        RenderersFactory renderersFactory = new CustomRenderersFactory(this);
        // The renderer mode follows the swaudio preference read by isSoftwareAudio.
        renderersFactory.setExtensionRendererMode(isSoftwareAudio() ? 2 : 1);
        renderersFactory.setEnableDecoderFallback(true);
        boolean bigBuffer = false;
        try {
            // If the preference cannot be read, the default (smaller) buffer sizes are used.
            bigBuffer = getSharedPreferences("gv", MODE_PRIVATE).getBoolean("bigbuf", false);
        } catch (Exception e) {}
        BufferControl bufferControl;
        // Big buffers keep 40 to 120 s of media, start after 6 s and resume after 12 s following a
        // rebuffer. The default is 15 to 50 s, 2.5 s and 5 s. Before building, the checkAtLeast
        // calls confirm the ordering: start thresholds are at least 0, the minimum covers both
        // thresholds, and the maximum covers the minimum.
        if (bigBuffer) {
            BufferControl.checkAtLeast(6000, 0, "bufferForPlaybackMs", "0");
            BufferControl.checkAtLeast(12000, 0, "bufferForPlaybackAfterRebufferMs", "0");
            BufferControl.checkAtLeast(40000, 6000, "minBufferMs", "bufferForPlaybackMs");
            BufferControl.checkAtLeast(40000, 12000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            BufferControl.checkAtLeast(120000, 40000, "maxBufferMs", "minBufferMs");
            AllocatorFactory allocator = new AllocatorFactory();
            bufferControl = new BufferControl(allocator, 40000, 120000, 6000, 12000);
        } else {
            BufferControl.checkAtLeast(2500, 0, "bufferForPlaybackMs", "0");
            BufferControl.checkAtLeast(5000, 0, "bufferForPlaybackAfterRebufferMs", "0");
            BufferControl.checkAtLeast(15000, 2500, "minBufferMs", "bufferForPlaybackMs");
            BufferControl.checkAtLeast(15000, 5000, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
            BufferControl.checkAtLeast(50000, 15000, "maxBufferMs", "minBufferMs");
            AllocatorFactory allocator = new AllocatorFactory();
            bufferControl = new BufferControl(allocator, 15000, 50000, 2500, 5000);
        }
        PlayerBuilder builder = new PlayerBuilder(this, new ProviderHolder(1, renderersFactory), new ProviderHolder(2, this));
        // The builder accepts configuration only while built is false; setting built right after
        // the load control means any later change fails this check.
        StateChecks.checkState(!builder.built);
        builder.loadControlSupplier = new ProviderHolder(0, bufferControl);
        StateChecks.checkState(!builder.built);
        builder.built = true;
        PlaybackEngine created = this.player = new PlaybackEngine(builder);
        playerView.setPlayer(created);
        // Drops any session bound to a previous player before a new one is created for this
        // player.
        releaseBridge();
        try {
            PlaybackEngine current = this.player;
            if (current != null) {
                BoundedCache commands = new BoundedCache(5);
                Bundle tokenExtras = new Bundle();
                Bundle sessionExtras = new Bundle();
                MediaSourceInfo none = MediaSourceInfo.NONE;
                Dispatcher callback = new Dispatcher(6, new ActivityListener(this));
                nativeBridge = new SessionBridge(this, current, none, none, none, commands, tokenExtras, sessionExtras, callback);
            }
        } catch (Exception e) {
            nativeBridge = null;
        }
        PlaybackEngine current = this.player;
        PlayerEventHandler eventHandler = new PlayerEventHandler(this, 1);
        current.listeners.add(eventHandler);
    }

    // Builds a GVNative event call and sends it to the web view. dataJson is quoted as a
    // JSON string literal, or passed as null.
    public final void sendNativeEvent(final String name, final String dataJson) {
        // Example: name "storage" and data "granted" produce
        // window.GVNative&&GVNative.event("storage","granted"). Because dataJson is quoted, the
        // page always receives a string, never a parsed object, and nothing runs if GVNative is
        // not defined yet.
        final String js = "window.GVNative&&GVNative.event(" + JSONObject.quote(name) + "," + (dataJson == null ? "null" : JSONObject.quote(dataJson)) + ")";
        mainHandler.post(new JavascriptRunnable(this, js, 0));
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Blocked app — OK starts the download of the official version.
        if (integrityFailed) {
            // Only the key-down of an OK-type key starts the download; its key-up and every other
            // key fall through to default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                 event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                 event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A)) {
                if (!downloading) {
                    downloading = true;
                    // With two URLs, a urlIndex of 5 is clamped to 1, so the second mirror is
                    // used.
                    String url = URLS[Math.min(urlIndex, URLS.length - 1)];
                    // The waiting message is shown before the thread starts, so it appears at
                    // once.
                    showErrorPage("Downloading the official version&hellip; please wait.", "#ffd166");
                    downloadError = null;
                    ActivityTask task = new ActivityTask(this, 1);
                    // The download runs on its own thread so the main thread is not blocked while
                    // the file is fetched.
                    new Thread(new MediaTask(this, url, task, 0)).start();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Play/Pause keys close FloatActivity while it is showing.
        if (floatVisible && event.getAction() == KeyEvent.ACTION_DOWN &&
            (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
             event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY ||
             event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            FloatActivity floatActivity = FloatActivity.instance;
            // returnToMain is set before finish so FloatActivity can tell this close came from the
            // key.
            if (floatActivity != null) { floatActivity.returnToMain = true; floatActivity.finish(); }
            return true;
        }
        // When native keys are enabled, remote keys are forwarded to the web app as
        // GVNative.key calls with web-style key codes.
        int webKeyCode = 0;
        // PAGE_UP and CHANNEL_UP map to the same web code, as do PAGE_DOWN and CHANNEL_DOWN;
        // unlisted keys leave webKeyCode at 0.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:               webKeyCode = 10009; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:   webKeyCode = 10252; break;
            case KeyEvent.KEYCODE_MEDIA_STOP:         webKeyCode = 413; break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:       webKeyCode = 412; break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: webKeyCode = 417; break;
            case KeyEvent.KEYCODE_PAGE_UP:            webKeyCode = 427; break;
            case KeyEvent.KEYCODE_PAGE_DOWN:          webKeyCode = 428; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:         webKeyCode = 415; break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:        webKeyCode = 19; break;
            case KeyEvent.KEYCODE_CHANNEL_UP:         webKeyCode = 427; break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:       webKeyCode = 428; break;
            case KeyEvent.KEYCODE_PROG_RED:    webKeyCode = 403; break;
            case KeyEvent.KEYCODE_PROG_GREEN:  webKeyCode = 404; break;
            case KeyEvent.KEYCODE_PROG_YELLOW: webKeyCode = 405; break;
            case KeyEvent.KEYCODE_PROG_BLUE:   webKeyCode = 406; break;
        }
        // Both key-down and key-up of a mapped key are consumed, but only key-down (including
        // auto-repeats) reaches the page, so the web app sees one call per press or repeat.
        if (webKeyCode != 0 && nativeKeysEnabled && !integrityFailed) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                runScript("window.GVNative&&GVNative.key(" + webKeyCode + ")");
            }
            return true;
        }
        // Unmapped keys, and mapped keys while native keys are off, get the default handling, such
        // as Back reaching the activity.
        return super.dispatchKeyEvent(event);
    }

    // Removes the overlay and restores the WebView and player view.
    public final void removeOverlay() {
        View overlay = overlayView;
        // Calling this with no overlay shown does nothing.
        if (overlay == null) {
            return;
        }
        ((ViewGroup) overlay.getParent()).removeView(overlayView);
        overlayView = null;
        // Scale, clipping and elevation go back to their defaults of 1, off and 0.
        webView.setScaleX(1.0F);
        webView.setScaleY(1.0F);
        webView.setClipToOutline(false);
        webView.setElevation(0.0F);
        ((View) webView.getParent()).setBackground(savedBackground);
        // Cleared after being restored so a later overlay saves a fresh background.
        savedBackground = null;
        playerView.setVisibility(savedVisibility);
    }

    public final boolean isSoftwareAudio() {
        boolean softwareAudio = false;
        try {
            // Any failure to read the preference counts as hardware audio.
            softwareAudio = getSharedPreferences("gv", MODE_PRIVATE).getBoolean("swaudio", false);
        } catch (Exception e) {}
        return softwareAudio;
    }

    public final void runScript(String js) {
        // Posting to the main handler lets callers on other threads use this, since WebView calls
        // must run on the main thread.
        mainHandler.post(new JavascriptRunnable(this, js, 1));
    }

    // Stops the mini player (secondary) only.
    public final void releaseMiniPlayer() {
        PlaybackEngine mini = this.secondaryPlayer;
        if (mini != null) {
            try {
                // Errors during release are ignored; the reference is cleared either way.
                mini.release();
            } catch (Throwable t) {}
            this.secondaryPlayer = null;
        }
        PlayerView view = this.secondaryPlayerView;
        if (view != null) {
            // The view is detached from the released player and hidden.
            view.setPlayer(null);
            this.secondaryPlayerView.setVisibility(View.GONE);
        }
    }

    public final void registerInstallReceiver() {
        // Only one receiver is registered, however many times this is called; onCreate and
        // installApk both call it.
        if (installReceiver != null) {
            return;
        }
        installReceiver = new InstallReceiver(2, this);
        IntentFilter filter = new IntentFilter("uk.co.evrelin.iptv.INSTALL_RESULT");
        // From API 33, registration goes through NotificationHelper; older versions use the plain
        // registerReceiver.
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationHelper.registerReceiver(this, installReceiver, filter);
        } else {
            registerReceiver(installReceiver, filter);
        }
    }

    public final void showErrorPage(String msg, String color) {
        // msg and color are inserted as raw HTML, which is why callers can pass markup such as <b>
        // or &hellip;.
        webView.loadDataWithBaseURL(null,
            "<html><body style='background:#0b1730;color:#eef3ff;font-family:sans-serif;"
            + "display:flex;align-items:center;justify-content:center;height:100vh;"
            + "margin:0;text-align:center'>"
            + "<div style='max-width:1400px'>"
            + "<h1 style='font-size:44px'>This copy of GV IPTV can't run</h1>"
            + "<p style='font-size:26px;color:#9fb2d6'>Its files don't match the official version (this can happen after a broken update).</p>"
            + "<p style='font-size:30px;color:" + color + ";margin:36px 0'>" + msg + "</p>"
            + "<p style='font-size:20px;color:#5d6f93'>Help: support@portal.example &middot; Code " + errorCode + "</p>"
            + "</div></body></html>",
            "text/html", "utf-8", null);
    }

    // Releases the media session bound to the main player.
    public final void releaseBridge() {
        try {
            SessionBridge bridge = this.nativeBridge;
            if (bridge != null) {
                // The session id is removed from the shared SESSIONS map under its lock before the
                // session itself is released.
                synchronized (SessionBridge.LOCK) {
                    SessionBridge.SESSIONS.remove(bridge.impl.id);
                }
                bridge.impl.release();
            }
        } catch (Exception e) {}
        // Cleared even if release throws, so the next createPlayer starts without a stale bridge.
        this.nativeBridge = null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The receiver is registered before the integrity check, so install results can still
        // arrive while the app is blocked.
        registerInstallReceiver();
        // Remove any leftover update APK from previous session
        try { new File(getCacheDir(), "update.apk").delete(); } catch (Throwable t) {}
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        playerView = findViewById(R.id.player_view);
        // instance is set before the integrity check runs, so it is set in the blocked state too.
        instance = this;
        secondaryPlayerView = findViewById(R.id.secondary_player_view);
        webView = findViewById(R.id.webview);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        // Captures the WebView's default user agent before any page loads.
        userAgent = ws.getUserAgentString();
        // Remote WebView debugging is switched on only when the app is built as debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // A transparent WebView lets the player view behind it show through.
        webView.setBackgroundColor(0x00000000);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new PageLoadClient(this));
        webView.addJavascriptInterface(new WebBridge(this), "GVAndroid");

        // Notified whenever the recordings list is written
        RecordService.listener = new ActivityTask(this, 0);
        cache = new BoundedCache(25);

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        // Verify the signature and asset files before loading anything
        String integrityError = null;
        try {
            // Asset hashes are checked only after the signature passes; any exception from either
            // check is recorded as "err".
            if (!AssetVerifier.verifySignature(this))          integrityError = "sig";
            else if (!AssetVerifier.verifyAssetHashes(this))   integrityError = "files";
        } catch (Throwable t) { integrityError = "err"; }
        if (integrityError != null) {
            integrityFailed = true;
            errorCode = integrityError;
            // The bridge and JavaScript are removed before the error page loads, so the page has
            // no native access in the blocked state.
            webView.removeJavascriptInterface("GVAndroid");
            webView.getSettings().setJavaScriptEnabled(false);
            webView.setBackgroundColor(0xFF000000);
            showErrorPage("Press <b>OK</b> on the remote to download and reinstall the official GV IPTV from portal.example.<br>It takes about a minute and keeps your playlists and settings.", "#eef3ff");
            // Returning here skips createPlayer, so player stays null while the app is blocked.
            return;
        }

        // Create the player only after the integrity check passes
        createPlayer();

        // Clears the WebView cache before the bundled page loads.
        webView.clearCache(true);

        webView.loadUrl("file:///android_asset/www/index.html");

        mainHandler.postDelayed(startupCheck, 250L);
    }

    @Override
    public final void onDestroy() {
        if (instance == this) instance = null;
        // Removes startupCheck and any queued scripts or events so none run against a destroyed
        // WebView.
        mainHandler.removeCallbacksAndMessages(null);
        // The session is released before the player it is bound to.
        if (player != null) { releaseBridge(); player.release(); player = null; }
        releaseMiniPlayer();
        if (webView != null) { webView.destroy(); webView = null; }
        try { cache.getClass(); } catch (Exception e) {}
        // Unregister failures, for example when registration never happened, are ignored.
        try { if (installReceiver != null) unregisterReceiver(installReceiver); } catch (Exception e) {}
        super.onDestroy();
    }

    // Installs the downloaded APK through a PackageInstaller session; the result arrives
    // as an INSTALL_RESULT broadcast.
    public static void installApk(MainActivity activity, File apkFile) {
        PackageInstaller.Session session = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            activity.registerInstallReceiver();
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // A full-install session; its id also serves as the request code of the result
            // PendingIntent.
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            session = installer.openSession(sessionId);
            in = new FileInputStream(apkFile);
            // The stream is opened with the file's length so the installer knows how many bytes to
            // expect.
            out = session.openWrite("gviptv", 0, apkFile.length());
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) > 0) out.write(buffer, 0, c);
            // fsync flushes the written APK to disk before the session is committed.
            session.fsync(out);
            out.close(); in.close();
            Intent intent = new Intent("uk.co.evrelin.iptv.INSTALL_RESULT").setPackage(activity.getPackageName());
            // From API 31 the PendingIntent must be mutable so the installer can add its status
            // extras to the broadcast.
            PendingIntent pi = PendingIntent.getBroadcast(activity, sessionId, intent,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            session.commit(pi.getIntentSender());
            session.close();
        } catch (Exception e) {
            try { if (out != null) out.close(); } catch (Exception ig) {}
            try { if (in != null) in.close(); } catch (Exception ig) {}
            try { if (session != null) session.abandon(); } catch (Exception ig) {}
            // On any failure the streams are closed, the session is abandoned and the page gets an
            // update-error event; a null message is sent as the text "null".
            activity.sendNativeEvent("update-error", String.valueOf(e.getMessage()));
        }
    }
    static final int STORAGE_PERMISSION_REQUEST = 7;
    static final int USB_PERMISSION_REQUEST = 8;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // An empty grantResults, as when the request is cancelled, is reported as "denied".
            sendNativeEvent("storage",
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied");
        }
        if (requestCode == USB_PERMISSION_REQUEST) {
            sendNativeEvent("usbperm",
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied");
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        foreground = true;
        // Tells the page it is visible again; the argument is the same flag that onStop sets to
        // true.
        if (nativeKeysEnabled) webView.evaluateJavascript("window.GVNative&&GVNative.visibility(false)", null);
    }

    @Override
    public final void onStop() {
        super.onStop();
        foreground = false;
        // Tell the web app it's backgrounded before pausing the player.
        if (nativeKeysEnabled) webView.evaluateJavascript("window.GVNative&&GVNative.visibility(true)", null);
        // The main player keeps playing while the floating view is shown, and is paused otherwise.
        if (player != null && !floatVisible) player.pause();
        // The mini player is always released when the activity stops.
        releaseMiniPlayer();
    }
}
