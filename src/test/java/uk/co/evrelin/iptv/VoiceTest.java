/*
 * Tests the voice-command path. WebBridge.voiceWatch saves a code in the gv_voice preferences and
 * starts VoiceService, which posts a poll carrying that code to /api/voice on a local server. For
 * a fresh command it brings MainActivity forward. The server's reply is swapped through an
 * AtomicReference and each request body is kept for checks. An empty code stops the service.
 */
package uk.co.evrelin.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.evrelin.iptv.Harness.idleUntil;
import static uk.co.evrelin.iptv.Harness.url;

import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import app.playback.WebBridge;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    HttpServer server;
    /**
     * Body the fake /api/voice answers with; {} holds no command.
     */
    final AtomicReference<String> reply = new AtomicReference<>("{}");
    /**
     * Last request body the server received, decoded as UTF-8.
     */
    final AtomicReference<String> posted = new AtomicReference<>();
    MainActivity activity;
    ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        server.createContext("/api/voice", exchange -> {
            posted.set(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            Harness.send(exchange, 200, reply.get().getBytes("UTF-8"));
        });
        activity = Harness.behindGate();
        app = shadowOf(activity.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * All three must be set on the intent that brings MainActivity forward; the tests mask with
     * them, so other flags don't matter.
     */
    static final int FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;

    @Test
    public void aFreshCommandBringsTheAppForward() throws Exception {
        // Stores the code in the gv_voice preferences and asks for VoiceService to start.
        new WebBridge(activity).voiceWatch("code1", url(server, ""));
        SharedPreferences prefs = activity.getSharedPreferences("gv_voice", 0);
        assertEquals("code1", prefs.getString("code", null));
        Intent start = app.getNextStartedService();
        assertEquals(VoiceService.class.getName(), start.getComponent().getClassName());

        app.clearNextStartedActivities();
        // A command stamped 100000 and seen at 130000 is 30000 apart, which the test expects to
        // count as fresh.
        reply.set("{\"s\":{\"key\":\"play\",\"at\":100000},\"now\":130000}");
        ServiceController<VoiceService> controller = Robolectric.buildService(VoiceService.class, start).create().startCommand(0, 1);
        idleUntil(() -> app.peekNextStartedActivity() != null);
        Intent forward = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(FLAGS, forward.getFlags() & FLAGS);
        // The service's poll posts the code as d with act set to poll.
        assertEquals("{\"d\":\"code1\",\"act\":\"poll\"}", posted.get());

        // Destroying the service must end its worker thread within five seconds.
        Thread worker = controller.get().worker;
        controller.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());

        // An empty code stops the service.
        new WebBridge(activity).voiceWatch("", url(server, ""));
        assertEquals(VoiceService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void staleRepeatedOrUnknownCommandsStartNothing() throws Exception {
        VoiceService service = Robolectric.buildService(VoiceService.class).get();
        String base = url(server, "");
        // A goto stamped 1000 before now is fresh, so one activity start.
        reply.set("{\"s\":{\"key\":\"goto\",\"at\":5000},\"now\":6000}");
        service.pollVoiceCommands("c", base);
        assertEquals(FLAGS, app.getNextStartedActivity().getFlags() & FLAGS);
        // The same reply again: repeating the command already acted on must start nothing.
        service.pollVoiceCommands("c", base);
        // A play stamped 64000 before now is stale.
        reply.set("{\"s\":{\"key\":\"play\",\"at\":6000},\"now\":70000}");
        service.pollVoiceCommands("c", base);
        // A volume stamped at now is fresh, yet expected to start nothing.
        reply.set("{\"s\":{\"key\":\"volume\",\"at\":80000},\"now\":80000}");
        service.pollVoiceCommands("c", base);
        // Null means none of the last three polls started an activity; the first start was already
        // taken off above.
        assertNull(app.getNextStartedActivity());
    }
}
