/*
 * Robolectric tests that drive MainActivity, started behind the gate, through a WebBridge as the
 * page would, against a local HTTP server. The server offers a raw stream that records the
 * User-Agent it receives, an HLS master with two audio renditions, a short VOD playlist and a 404.
 * The tests check how stored preferences shape the built player, the startup poll, the events sent
 * to the page, and audio track listing and selection. They also check which setting changes
 * rebuild the player. Each test gets a fresh server and activity, and the server is stopped
 * afterwards.
 */
package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.evrelin.iptv.Harness.behindGate;
import static uk.co.evrelin.iptv.Harness.idle;
import static uk.co.evrelin.iptv.Harness.idleUntil;
import static uk.co.evrelin.iptv.Harness.page;
import static uk.co.evrelin.iptv.Harness.reply;
import static uk.co.evrelin.iptv.Harness.url;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.SessionBridge;
import player.BufferControl;
import player.PlaybackEngine;
import player.RenderersFactory;
import uk.co.evrelin.iptv.Harness;
import uk.co.evrelin.iptv.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Two audio renditions in one group; the track test expects the second one's undetermined
     * language to be reported as an empty string.
     */
    static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Other\",LANGUAGE=\"und\",URI=\"und.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"aud\"\nvideo.m3u8\n";
    /**
     * Segments of 1.0 and 0.5 seconds make a 1500 ms item, which the playback test waits for
     * before seeking near its end.
     */
    static final String VOD = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\na.ts\n#EXTINF:0.5,\nb.ts\n#EXT-X-ENDLIST\n";

    HttpServer server;
    /**
     * Holds the User-Agent header last seen on /live.ts, so a test can compare it with what the
     * page set.
     */
    final AtomicReference<String> agent = new AtomicReference<>();
    MainActivity activity;
    WebBridge bridge;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        server.createContext("/live.ts", Harness.keepAgent(agent, new byte[4096]));
        server.createContext("/master.m3u8", reply(200, MASTER.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/vod.m3u8", reply(200, VOD.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/missing.ts", reply(404, new byte[0]));
        activity = behindGate();
        bridge = new WebBridge(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The user agent is set after open and before prepare so the request carries it; a null leaves
     * the activity's default in place.
     */
    void load(String path, String userAgent) {
        bridge.open(url(server, path));
        if (userAgent != null) bridge.setUserAgent(userAgent);
        bridge.prepare();
        idle();
    }

    @Test
    public void startBehindTheGateBuildsThePlayerAndPolls() {
        // Preferences are committed before createPlayer so the builder reads them: bigbuf gives a
        // 40000 ms minimum buffer and swaudio gives extension renderer mode 2.
        activity.getSharedPreferences("gv", 0).edit().putBoolean("bigbuf", true).putBoolean("swaudio", true).commit();
        activity.createPlayer();
        assertEquals(40000, ((BufferControl) activity.player.builder.loadControlSupplier.value).minBufferMs);
        assertEquals(2, ((RenderersFactory) activity.player.builder.renderersFactory.value).extensionRendererMode);
        assertSame(activity.nativeBridge, SessionBridge.SESSIONS.get(activity.nativeBridge.impl.id));

        // Startup state is faked: a start two seconds back and a loaded page make the first poll
        // after 250 ms send one buffering-progress. A second 300 ms window must send none, since
        // the poll resets loaded.
        activity.mainHandler.postDelayed(activity.startupCheck, 250L);
        activity.streamUrl = "http://127.0.0.1/none";
        activity.startTime = System.currentTimeMillis() - 2000;
        activity.loaded = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, page(activity).count("buffering-progress"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("sent once, loaded reset", 1, page(activity).count("buffering-progress"));

        // Forcing READY with play-when-ready lets the position advance on the idled main looper;
        // after 1000 ms the state reads PLAYING and at least 1000 ms have passed.
        activity.player.setPlaybackSpeed(2f);
        activity.wasPlaying = true;
        activity.player.state = PlaybackEngine.STATE_READY;
        activity.player.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("PLAYING", activity.playbackState);
        assertTrue(activity.positionMs >= 1000);
    }

    @Test
    public void playbackFromThePageReportsPreparedEndedAndStop() {
        load("/live.ts", "TestAgent/1");
        idleUntil(() -> page(activity).count("\"prepared\"") == 1);
        assertEquals("TestAgent/1", agent.get());
        bridge.play();
        idle();
        assertEquals("PLAYING", bridge.getState());
        bridge.pause();
        idle();
        assertEquals("PAUSED", bridge.getState());
        // Stopping and preparing again must bring exactly one buffering-done.
        activity.player.stop();
        activity.player.prepare();
        idleUntil(() -> page(activity).count("buffering-done") == 1);

        load("/live.ts", null);
        idleUntil(() -> agent.get().equals(activity.userAgent));

        load("/vod.m3u8", null);
        idleUntil(() -> activity.durationMs == 1500);
        // Seeking to 1000 of 1500 ms leaves 500 ms, so 600 ms of idle time reaches the end and
        // sends one ended event.
        bridge.seekTo(1000);
        bridge.play();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, page(activity).count("\"ended\""));

        // Stop clears everything the page reads: state IDLE, zero duration and time, an empty
        // track list and no stream URL.
        bridge.stop();
        idle();
        assertEquals("IDLE", bridge.getState());
        assertEquals(0.0, bridge.getDuration(), 0);
        assertEquals(0.0, bridge.getCurrentTime(), 0);
        assertEquals("[]", bridge.tracks());
        assertNull(activity.streamUrl);
    }

    @Test
    public void aBadHttpStatusSendsOneError() {
        load("/missing.ts", null);
        idleUntil(() -> page(activity).count("\"error\"") == 1);
        // The extra idle makes sure no second error follows the first for the same 404.
        idle();
        assertEquals(1, page(activity).count("\"error\""));
        assertTrue(page(activity).count("io bad http status (") == 1);
        assertEquals(PlaybackEngine.STATE_IDLE, activity.player.getPlaybackState());
    }

    @Test
    public void audioTracksAreListedAndSelected() throws Exception {
        load("/master.m3u8", null);
        idleUntil(() -> !"[]".equals(bridge.tracks()));
        JSONArray tracks = new JSONArray(bridge.tracks());
        assertEquals(2, tracks.length());
        assertEquals(1, tracks.getJSONObject(1).getInt("index"));
        assertEquals("AUDIO", tracks.getJSONObject(1).getString("type"));
        assertEquals("en", new JSONObject(tracks.getJSONObject(0).getString("extra_info")).getString("language"));
        assertEquals("", new JSONObject(tracks.getJSONObject(1).getString("extra_info")).getString("language"));

        // Index 1 selects the second audio group as an override; index 2 is past the two tracks
        // and must leave the same parameters object in place.
        bridge.selectAudio(1);
        idle();
        assertSame(activity.player.getCurrentTracks().groups.get(1).trackGroup,
                activity.player.getTrackSelectionParameters().override.group);
        Object selected = activity.player.getTrackSelectionParameters();
        bridge.selectAudio(2);
        idle();
        assertSame(selected, activity.player.getTrackSelectionParameters());
    }

    @Test
    public void settingsAreStoredAndRebuildThePlayer() {
        PlaybackEngine first = activity.player;
        activity.playbackState = "PLAYING";
        // A changed buffer setting is stored, releases the old engine, builds a new one, resets
        // the state to IDLE and registers the new session bridge.
        bridge.setBuffer("large");
        idle();
        assertTrue(activity.getSharedPreferences("gv", 0).getBoolean("bigbuf", false));
        assertNotSame(first, activity.player);
        assertTrue(first.released);
        assertEquals("IDLE", activity.playbackState);
        assertEquals(40000, ((BufferControl) activity.player.builder.loadControlSupplier.value).minBufferMs);
        assertSame(activity.nativeBridge, SessionBridge.SESSIONS.get(activity.nativeBridge.impl.id));

        PlaybackEngine second = activity.player;
        // Setting the same value again must not rebuild, so the engine instance stays the same.
        bridge.setBuffer("large");
        idle();
        assertSame(second, activity.player);

        bridge.setSoftwareAudio(true);
        idle();
        assertTrue(bridge.softwareAudio());
        assertNotSame(second, activity.player);
        assertEquals(2, ((RenderersFactory) activity.player.builder.renderersFactory.value).extensionRendererMode);

        // Resize names map to PlayerView modes: fill 3, zoom 4, fit 0.
        bridge.setResize("fill");
        idle();
        assertEquals(3, activity.playerView.resizeMode);
        bridge.setResize("zoom");
        idle();
        assertEquals(4, activity.playerView.resizeMode);
        bridge.setResize("fit");
        idle();
        assertEquals(0, activity.playerView.resizeMode);
    }
}
