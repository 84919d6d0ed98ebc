/*
 * Robolectric tests of the session bridge that MainActivity creates. The first test reaches the
 * platform session's internal callback stub by reflection, as a remote controller's binder call
 * would. It checks that each transport control reaches the main player and that release
 * unregisters the bridge. The second test applies actions directly to see how they depend on
 * whether an item is loaded.
 */
package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static uk.co.evrelin.iptv.Harness.idle;
import static uk.co.evrelin.iptv.Harness.idleUntil;
import static uk.co.evrelin.iptv.Harness.url;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.service.LongAction;
import app.service.Session;
import app.service.SimpleAction;
import player.HttpSourceConfig;
import player.MediaItem;
import player.MediaSource;
import player.PlaybackEngine;
import uk.co.evrelin.iptv.Harness;
import uk.co.evrelin.iptv.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SessionBridgeTest {
    /**
     * One 60-second segment, long enough that the seeks below to 10000, 25000 and 20000 ms stay
     * inside the item.
     */
    static final String VOD = "#EXTM3U\n#EXTINF:60.0,\na.ts\n#EXT-X-ENDLIST\n";
    HttpServer server;
    MainActivity activity;
    PlaybackEngine player;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        server.createContext("/vod.m3u8", Harness.reply(200, VOD.getBytes()));
        activity = Harness.behindGate();
        player = activity.player;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    MediaSource source() {
        return new MediaSource(new MediaItem(Uri.parse(url(server, "/vod.m3u8")), null), new HttpSourceConfig());
    }

    static void call(Object stub, String method, Object... value) {
        // Each stub call gets a package name, pid and uid; a single extra value becomes a fourth
        // argument, typed long for a Long and float otherwise. For example, onSeekTo with 10000L
        // is called with (String, int, int, long).
        Object[] args = {"com.example.remote", 1, 1000, null};
        Class<?>[] types = {String.class, int.class, int.class, null};
        int n = 3;
        if (value.length == 1) {
            args[3] = value[0];
            types[3] = value[0] instanceof Long ? long.class : float.class;
            n = 4;
        }
        ReflectionHelpers.callInstanceMethod(stub.getClass(), stub, method, params(java.util.Arrays.copyOf(types, n), java.util.Arrays.copyOf(args, n)));
    }

    static ReflectionHelpers.ClassParameter<?>[] params(Class<?>[] types, Object[] args) {
        ReflectionHelpers.ClassParameter<?>[] out = new ReflectionHelpers.ClassParameter<?>[types.length];
        // Pairs each parameter type with its argument, index by index.
        for (int i = 0; i < types.length; i++) out[i] = new ReflectionHelpers.ClassParameter(types[i], args[i]);
        return out;
    }

    @Test
    public void transportControlsReachTheMainPlayer() {
        SessionBridge bridge = activity.nativeBridge;
        assertSame(bridge, SessionBridge.SESSIONS.get(bridge.impl.id));
        player.setMediaSources(Collections.singletonList(source()));
        // The system's side of the session: its binder callback, as a remote controller reaches it.
        Object controls = ReflectionHelpers.getField(bridge.impl.session, "mCbStub");

        call(controls, "onPlay");
        idleUntil(() -> player.isPlaying());
        // Seek to 10000, then fast forward adds 15000 to reach 25000, and rewind takes 5000 back
        // to 20000, matching the Player steps.
        call(controls, "onSeekTo", 10000L);
        idle();
        assertEquals(10000, player.getCurrentPositionMs());
        call(controls, "onFastForward");
        idle();
        assertEquals(25000, player.getCurrentPositionMs());
        call(controls, "onRewind");
        idle();
        assertEquals(20000, player.getCurrentPositionMs());
        call(controls, "onSetPlaybackSpeed", 1.5f);
        idle();
        assertEquals(1.5f, player.speed, 0);
        call(controls, "onPause");
        idle();
        assertFalse(player.getPlayWhenReady());

        // A second item lets onNext move to index 1, which starts at position 0.
        player.playlist.add(source());
        call(controls, "onNext");
        idleUntil(() -> player.currentIndex == 1 && player.getPlaybackState() == PlaybackEngine.STATE_READY);
        assertEquals(0, player.getCurrentPositionMs());
        call(controls, "onStop");
        idle();
        assertEquals(PlaybackEngine.STATE_IDLE, player.getPlaybackState());

        // Release must remove the SESSIONS entry and clear the platform session's callback.
        activity.releaseBridge();
        assertNull(SessionBridge.SESSIONS.get(bridge.impl.id));
        assertNull(ReflectionHelpers.getField(bridge.impl.session, "mCallback"));
    }

    @Test
    public void actionsThatDependOnTheItemAndTheKind() {
        SessionBridge bridge = activity.nativeBridge;
        Session controller = new Session("test");
        // With no item loaded, kind 0 leaves the engine IDLE; once a source is set and the current
        // item is non-null, the same action starts buffering.
        new SimpleAction(bridge.holder, 0).apply(controller);
        assertEquals(PlaybackEngine.STATE_IDLE, player.getPlaybackState());
        player.setMediaSources(Collections.singletonList(source()));
        assertNotNull(bridge.impl.player.getCurrentItem());
        new SimpleAction(bridge.holder, 0).apply(controller);
        assertEquals(PlaybackEngine.STATE_BUFFERING, player.getPlaybackState());

        // Kind 0 with this value leaves repeat mode 2 and the position at 0; kind 1 then seeks to
        // 3000 ms without changing the repeat mode.
        new LongAction(0, 4294967298L, bridge.holder).apply(controller);
        assertEquals(2, player.repeatMode);
        assertEquals(0, player.getCurrentPositionMs());
        new LongAction(1, 3000L, bridge.holder).apply(controller);
        assertEquals(3000, player.getCurrentPositionMs());
        assertTrue(player.repeatMode == 2);
    }
}
