/*
 * Tests the app's self-update path against a local HTTP server from Harness that serves fake APK
 * bytes at /app and a 404 at /gone. One test drives it through key presses on the blocked screen,
 * the other through WebBridge.installUpdate as the page would. Both count committed
 * PackageInstaller sessions, then feed install results back as the INSTALL_RESULT broadcast.
 * MainActivity.URLS is a static array the tests overwrite, so each test instance keeps a copy and
 * writes it back afterwards.
 */
package uk.co.evrelin.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.evrelin.iptv.Harness.idleUntil;
import static uk.co.evrelin.iptv.Harness.page;
import static uk.co.evrelin.iptv.Harness.reply;
import static uk.co.evrelin.iptv.Harness.url;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.playback.WebBridge;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Fake payload; the download test only checks that these exact bytes land in the cached
     * update.apk.
     */
    static final byte[] APK = "not really an apk, but bytes".getBytes();
    /**
     * Snapshot of the static URL list taken when the test instance is built, before setUp or a
     * test changes it.
     */
    final String[] urls = MainActivity.URLS.clone();
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        server.createContext("/app", reply(200, APK));
        server.createContext("/gone", reply(404, new byte[0]));
    }

    @After
    public void tearDown() {
        // Writes the saved URLs back into the same static array, so edits made by one test don't
        // leak into later ones.
        System.arraycopy(urls, 0, MainActivity.URLS, 0, urls.length);
        server.stop(0);
    }

    /**
     * HTML the activity last gave its WebView through loadDataWithBaseURL; throws
     * NullPointerException if it never loaded any.
     */
    String screen(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
    }

    /** Counts the install sessions committed to PackageInstaller. */
    AtomicInteger committed(MainActivity activity) {
        // Only sessions that finish with success are counted; the callback is posted to the main
        // looper, so the count rises only while that looper runs.
        AtomicInteger count = new AtomicInteger();
        activity.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean active) { }
            @Override public void onProgressChanged(int id, float progress) { }
            @Override public void onFinished(int id, boolean success) { if (success) count.incrementAndGet(); }
        }, new Handler(Looper.getMainLooper()));
        return count;
    }

    @Test
    public void okOnTheBlockedScreenDownloadsAndInstallsTheOfficialBuild() throws Exception {
        // The first URL answers 404 and the second serves the bytes, so the first attempt must
        // fail and the retry must use the next URL.
        MainActivity.URLS[0] = url(server, "/gone");
        MainActivity.URLS[1] = url(server, "/app");
        MainActivity activity = Harness.launched();
        AtomicInteger committed = committed(activity);
        KeyEvent ok = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);

        assertTrue(activity.dispatchKeyEvent(ok));
        assertTrue(screen(activity).contains("Downloading"));
        // ENTER arrives while the first download may still be running; the test only needs the key
        // to be consumed.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        idleUntil(() -> !activity.downloading);
        assertTrue(screen(activity).contains("Download failed ("));
        // After the failed attempt the activity has moved on to the second URL, and nothing was
        // installed.
        assertEquals(1, activity.urlIndex);
        assertEquals(0, committed.get());

        // BUTTON_A also acts as OK here and retries with URLS[1], which succeeds.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        idleUntil(() -> !activity.downloading);
        assertTrue(screen(activity).contains("Downloaded."));
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath()));
        // The page was told of full progress, passed as the string 100.
        assertTrue(page(activity).count("GVNative.event(\"update-progress\",\"100\")") > 0);
        idleUntil(() -> committed.get() == 1);

        // Imitates the system's reply to the committed session with a failure; the message must
        // reach the page once as update-error and also show on screen.
        activity.sendBroadcast(new Intent("uk.co.evrelin.iptv.INSTALL_RESULT").setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "bad apk"));
        idleUntil(() -> page(activity).count("\"update-error\",\"bad apk\"") == 1);
        assertTrue(screen(activity).contains("Install failed (bad apk)"));
    }

    @Test
    public void installUpdateFromThePage() throws Exception {
        MainActivity activity = Harness.behindGate();
        WebBridge bridge = new WebBridge(activity);
        AtomicInteger committed = committed(activity);
        bridge.installUpdate(url(server, "/app"));
        idleUntil(() -> committed.get() == 1);
        // Exactly one zero-progress event, and the page-driven path never loads a screen of its
        // own into the WebView.
        assertEquals(1, page(activity).count("\"update-progress\",\"0\""));
        assertNull(shadowOf(activity.webView).getLastLoadDataWithBaseURL());

        // A 404 reports one update-error to the page.
        bridge.installUpdate(url(server, "/gone"));
        idleUntil(() -> page(activity).count("update-error") == 1);

        // When the installer needs the user, the activity must start the confirm intent carried in
        // EXTRA_INTENT, with FLAG_ACTIVITY_NEW_TASK set.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        activity.sendBroadcast(new Intent("uk.co.evrelin.iptv.INSTALL_RESULT").setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Harness.idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
