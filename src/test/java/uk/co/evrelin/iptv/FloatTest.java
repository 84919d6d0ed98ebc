/*
 * Drives the WebBridge against a MainActivity already past the gate and checks three page-facing
 * features: a muted corner mini player fed by a loopback HTTP server, handing the main player to
 * FloatActivity in picture-in-picture and back, and forwarding remote keys to the page as scripts.
 * The tests share the server, activity and bridge that setUp builds, and tearDown clears the
 * static float flag.
 */
package uk.co.evrelin.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.evrelin.iptv.Harness.idle;
import static uk.co.evrelin.iptv.Harness.idleUntil;
import static uk.co.evrelin.iptv.Harness.page;
import static uk.co.evrelin.iptv.Harness.url;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.playback.WebBridge;

@RunWith(RobolectricTestRunner.class)
public class FloatTest {
    HttpServer server;
    /**
     * The /mini.ts handler fills this with the User-Agent of the last request, so a test can see
     * which agent the mini player sent.
     */
    final AtomicReference<String> agent = new AtomicReference<>();
    MainActivity activity;
    WebBridge bridge;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        // The stream is 1024 zero bytes, while /broken.ts answers 500 with no body so the player
        // must fail.
        server.createContext("/mini.ts", Harness.keepAgent(agent, new byte[1024]));
        server.createContext("/broken.ts", Harness.reply(500, new byte[0]));
        activity = Harness.behindGate();
        activity.integrityFailed = false; // keys as they are handled once the gate has passed
        bridge = new WebBridge(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // floatVisible is static, so without this reset a test that left the float open would leak
        // it into the next test's activity.
        MainActivity.floatVisible = false;
    }

    @Test
    public void miniPlayerPlaysMutedTopRightAndStops() {
        bridge.pipStart(url(server, "/mini.ts"), "MiniAgent");
        idle();
        assertEquals(View.VISIBLE, activity.secondaryPlayerView.getVisibility());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity.secondaryPlayerView.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.END, lp.gravity);
        // The mini view's width is 26% of the screen width, truncated to int; a 320-pixel display
        // gives 83.2, so 83.
        assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.26f), lp.width);
        assertEquals(0f, activity.secondaryPlayer.volume, 0);
        assertSame(activity.secondaryPlayer, activity.secondaryPlayerView.getPlayer());
        // Playback starts asynchronously, so the looper is pumped until isPlaying holds instead of
        // being asserted once.
        idleUntil(() -> activity.secondaryPlayer.isPlaying());
        assertEquals("MiniAgent", agent.get());

        bridge.pipStop();
        idle();
        // Stopping drops the mini player reference, so the next pipStart has to build a fresh
        // player.
        assertNull(activity.secondaryPlayer);
        assertEquals(View.GONE, activity.secondaryPlayerView.getVisibility());

        activity.tracksJson = "[{}]";
        bridge.pipStart(url(server, "/broken.ts"), "");
        // The failure reaches the page only through the single-quoted pip callback; the checks
        // below show it leaves the main track list alone and emits no double-quoted error event.
        idleUntil(() -> page(activity).count("GV_onPip('error')") == 1);
        assertEquals("[{}]", activity.tracksJson);
        assertEquals(0, page(activity).count("\"error\""));
    }

    @Test
    public void floatingPlayerShrinksThePageAndPlayPauseReturns() {
        // Without the picture-in-picture system feature the bridge refuses; the feature is
        // switched on in the package manager shadow before the second call.
        assertEquals("unavailable", bridge.floatPip());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        activity.player.play();
        assertEquals("ok", bridge.floatPip());
        idle();
        assertTrue(MainActivity.floatVisible);
        assertNotNull(activity.overlayView);
        // While floating, the page is scaled to 76% height and clipped, and the full-size player
        // view is hidden because the player is shown by FloatActivity.
        assertEquals(0.76f, activity.webView.getScaleY(), 0.001f);
        assertTrue(activity.webView.getClipToOutline());
        assertEquals(View.GONE, activity.playerView.getVisibility());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FloatActivity.class.getName(), started.getComponent().getClassName());

        // The float is built from the intent MainActivity started, and it must publish itself as
        // the static instance and attach the very same player object.
        ActivityController<FloatActivity> floating = Robolectric.buildActivity(FloatActivity.class, started).setup();
        assertSame(floating.get(), FloatActivity.instance);
        assertSame(activity.player, floating.get().playerView.getPlayer());
        assertTrue(floating.get().isInPictureInPictureMode());

        // Play/pause while floating is consumed and sets returnToMain, which finishes
        // FloatActivity; its destroy then restores the main layout and playback.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(floating.get().returnToMain);
        assertTrue(floating.get().isFinishing());
        floating.pause().stop().destroy();
        assertFalse(MainActivity.floatVisible);
        assertNull(FloatActivity.instance);
        assertNull(activity.overlayView);
        assertEquals(1f, activity.webView.getScaleY(), 0);
        assertEquals(View.VISIBLE, activity.playerView.getVisibility());
        assertSame(activity.player, activity.playerView.getPlayer());
        assertTrue(activity.player.getPlayWhenReady());
        Intent back = shadowOf(floating.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void remoteKeysReachThePageWhileNativeKeysAreOn() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        idle();
        // With native keys off, back stays with normal handling and no key script reaches the
        // page.
        assertEquals(0, page(activity).count("GVNative.key("));

        bridge.setNativeKeys(true);
        assertTrue(activity.dispatchKeyEvent(back));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        idle();
        assertEquals(1, page(activity).count("GVNative.key(10009)"));
        assertEquals(1, page(activity).count("GVNative.key(10252)"));
        assertEquals(1, page(activity).count("GVNative.key(403)"));
        // Five events go in but only three key scripts come out, each code once, so two of the
        // events must add nothing to the page.
        assertEquals(3, page(activity).count("GVNative.key("));

        bridge.setNativeKeys(false);
        activity.dispatchKeyEvent(back);
        idle();
        // Once native keys are off again, forwarding stops and the count stays at three.
        assertEquals(3, page(activity).count("GVNative.key("));
    }
}
