/*
 * Exercises recording through the WebBridge and RecordService: recStart validates the request,
 * checks the volume and free space, adds an entry to the recordings list and starts the service;
 * the service downloads a progressive file or an HLS playlist and sets the entry's status to done,
 * stopped or failed. Tests take the started intent from the application shadow, run it through a
 * real service instance and poll the list until the status changes.
 */
package uk.co.evrelin.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.evrelin.iptv.Harness.idle;
import static uk.co.evrelin.iptv.Harness.idleUntil;
import static uk.co.evrelin.iptv.Harness.page;
import static uk.co.evrelin.iptv.Harness.reply;
import static uk.co.evrelin.iptv.Harness.url;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.playback.WebBridge;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Only high.m3u8 is served, so a recording that finishes proves the 900000-bandwidth variant
     * was chosen over low.m3u8.
     */
    static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900000\nhigh.m3u8\n";
    /**
     * Two segments and ENDLIST make this a finite playlist whose output is the init bytes followed
     * by each segment in order.
     */
    static final String HIGH = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:2,\nseg1.m4s\n#EXTINF:2,\nseg2.m4s\n#EXT-X-ENDLIST\n";

    HttpServer server;
    MainActivity activity;
    WebBridge bridge;
    File dir;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        server.createContext("/film.mp4", reply(200, new byte[5000]));
        server.createContext("/master.m3u8", reply(200, MASTER.getBytes()));
        server.createContext("/high.m3u8", reply(200, HIGH.getBytes()));
        server.createContext("/init.mp4", reply(200, "INIT".getBytes()));
        server.createContext("/seg1.m4s", reply(200, "ONE".getBytes()));
        server.createContext("/seg2.m4s", reply(200, "TWO".getBytes()));
        server.createContext("/none.m3u8", reply(404, new byte[0]));
        // Streams 200 chunks of 1 KiB 50 ms apart, about ten seconds, so a stop arrives
        // mid-stream; the write error when the reader leaves ends the handler.
        server.createContext("/live.ts", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException gone) {
                // the recorder stopped reading
            }
        });
        server.createContext("/big.ts", exchange -> {
            // 3L << 30 declares 3 GiB, beyond int range, yet only 5000 bytes are written before
            // closing.
            exchange.sendResponseHeaders(200, 3L << 30);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.close();
        });
        // A Content-Length header with no body, so recSize must take the size from the header
        // alone.
        server.createContext("/sized", exchange -> {
            exchange.getResponseHeaders().set("Content-length", "12345");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // Without Range the reply is an empty 200; with Range it is a one-byte 206 whose
        // Content-Range gives the total of 777.
        server.createContext("/ranged", exchange -> {
            if (exchange.getRequestHeaders().getFirst("Range") == null) {
                exchange.sendResponseHeaders(200, 0);
            } else {
                exchange.getResponseHeaders().set("Content-Range", "bytes 0-0/777");
                exchange.sendResponseHeaders(206, 1);
                exchange.getResponseBody().write(0);
            }
            exchange.close();
        });
        activity = Harness.behindGate();
        bridge = new WebBridge(activity);
        // The recordings directory is cached statically, so it is cleared to be resolved again for
        // this test's activity.
        RecordService.cachedDir = null;
        dir = RecordService.getRecordingsDir(activity);
        // These block counts let the space check pass; the smaller counts used later make it fail.
        ShadowStatFs.registerStats(dir, 3000000, 2700000, 2700000);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // activeIds is static and would otherwise carry recording ids into the next test.
        RecordService.activeIds.clear();
    }

    static JSONObject entry(MainActivity activity, String id) {
        JSONArray list = RecordService.readList(activity);
        for (int i = 0; i < list.length(); i++) {
            if (id.equals(list.optJSONObject(i).optString("id"))) return list.optJSONObject(i);
        }
        return null;
    }

    String start(String id, String path) {
        // The title equals the id, the channel is One and the duration is 600000 ms, all of which
        // are asserted on the entry and the service intent.
        return bridge.recStart("{\"id\":\"" + id + "\",\"url\":\"" + url(server, path) + "\",\"title\":\"" + id + "\",\"channel\":\"One\",\"duration\":600000}");
    }

    RecordService run(Intent intent) {
        return Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1).get();
    }

    String status(String id) {
        return entry(activity, id).optString("status");
    }

    @Test
    public void recStartChecksTheRequestAndTheFreeSpace() throws Exception {
        assertEquals("bad request", bridge.recStart("{\"id\":\"\",\"url\":\"http://x/\"}"));
        assertEquals("bad request", bridge.recStart("{\"id\":\"a\",\"url\":\"ftp://x/\"}"));
        // A short volume that is not removable gives nousb, and the same volume marked removable
        // gives nospace; with enough space the non-removable volume is accepted below.
        ShadowStatFs.registerStats(dir, 3000000, 50000, 50000);
        assertEquals("nousb", start("a", "/film.mp4"));
        ShadowEnvironment.setExternalStorageRemovable(dir, true);
        assertEquals("nospace", start("a", "/film.mp4"));
        ShadowStatFs.registerStats(dir, 3000000, 2700000, 2700000);

        assertEquals("", start("a", "/film.mp4"));
        JSONObject entry = entry(activity, "a");
        assertEquals("a", entry.getString("title"));
        assertEquals("One", entry.getString("channel"));
        assertEquals("recording", entry.getString("status"));
        // The file name begins with the title and a middle dot and ends in .mp4 for this source.
        assertTrue(entry.getString("file").startsWith("a \u00b7 ") && entry.getString("file").endsWith(".mp4"));
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("uk.co.evrelin.iptv.REC_START", service.getAction());
        assertEquals("a", service.getStringExtra("id"));
        assertEquals(activity.userAgent, service.getStringExtra("ua"));
        assertEquals(600000L, service.getLongExtra("duration", 0));
        idle();
        assertTrue(page(activity).count("\"recordings\"") > 0);
    }

    @Test
    public void progressiveAndHlsSourcesAreRecorded() throws Exception {
        assertEquals("", start("prog", "/film.mp4"));
        RecordService service = run(shadowOf(activity.getApplication()).getNextStartedService());
        idleUntil(() -> "done".equals(status("prog")));
        assertEquals(5000, new File(dir, entry(activity, "prog").getString("file")).length());
        assertFalse(RecordService.activeIds.contains("prog"));
        // Once its only recording ends, the service drops the id from activeIds and stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // a declared length over 2 GiB still ends the download once the body ends
        assertEquals("", start("big", "/big.ts"));
        run(shadowOf(activity.getApplication()).getNextStartedService());
        idleUntil(() -> "done".equals(status("big")));
        assertEquals(5000, new File(dir, entry(activity, "big").getString("file")).length());

        // an entry stored without a file name records into <id>.ts
        RecordService.updateEntry(activity, "bare", new LinkedHashMap<>());
        run(new Intent(activity, RecordService.class).setAction("uk.co.evrelin.iptv.REC_START")
                .putExtra("id", "bare").putExtra("url", url(server, "/film.mp4")));
        idleUntil(() -> "done".equals(status("bare")));
        assertEquals(5000, new File(dir, "bare.ts").length());

        assertEquals("", start("hls", "/master.m3u8"));
        run(shadowOf(activity.getApplication()).getNextStartedService());
        idleUntil(() -> "done".equals(status("hls")));
        String file = entry(activity, "hls").getString("file");
        assertTrue(file.endsWith(".mp4"));
        // The HLS recording is one .mp4 file joining the init section and both segments.
        assertEquals("INITONETWO", new String(Files.readAllBytes(new File(dir, file).toPath())));
    }

    @Test
    public void aStopEndsStoppedAndASourceThatFailsEndsFailed() throws Exception {
        assertEquals("", start("live", "/live.ts"));
        Intent startIntent = shadowOf(activity.getApplication()).getNextStartedService();
        RecordService service = run(startIntent);
        // Waiting for bytes on disk ensures the recorder is mid-stream before the stop is sent.
        idleUntil(() -> new File(dir, entry(activity, "live").optString("file")).length() > 0);
        bridge.recStop("live");
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("uk.co.evrelin.iptv.REC_STOP", stop.getAction());
        // The stop intent goes to the running instance with start id 2, like a second start of the
        // same service.
        service.onStartCommand(stop, 0, 2);
        idleUntil(() -> "stopped".equals(status("live")));

        assertEquals("", start("bad", "/none.m3u8"));
        run(shadowOf(activity.getApplication()).getNextStartedService());
        idleUntil(() -> "failed".equals(status("bad")));
        // The 404 on the playlist ends the entry as failed, with the error text stored under why.
        assertEquals("Exception: HTTP 404", entry(activity, "bad").getString("why"));
    }

    @Test
    public void aListThatCannotBeWrittenOrReadIsReportedAndKept() throws Exception {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("file", "old.ts");
        RecordService.updateEntry(activity, "old", fields);
        File list = new File(dir, "recordings.json"), tmp = new File(dir, "recordings.json.tmp"), kept = new File(dir, "kept");
        // A directory at the temp file's path makes the list write fail, so recStart returns an
        // error.
        assertTrue(tmp.mkdir());
        assertFalse(start("a", "/film.mp4").isEmpty());
        assertTrue(tmp.delete());
        // Replacing the list with a directory makes the read fail too.
        assertTrue(list.renameTo(kept) && list.mkdir());
        assertFalse(start("b", "/film.mp4").isEmpty());
        // Neither failed start queued a service intent.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(list.delete() && kept.renameTo(list));
        assertEquals(1, RecordService.readList(activity).length());
        // With the list restored, old is still the only entry, so the failed starts changed
        // nothing.
        assertEquals("old", RecordService.readList(activity).getJSONObject(0).getString("id"));
    }

    @Test
    public void listPathDeleteAndSize() throws Exception {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("file", "old.ts");
        fields.put("status", "recording");
        RecordService.updateEntry(activity, "old", fields);
        fields.put("file", "now.ts");
        RecordService.updateEntry(activity, "now", fields);
        RecordService.activeIds.add("now");
        Files.write(new File(dir, "old.ts").toPath(), new byte[300]);
        Files.write(new File(dir, "now.ts").toPath(), new byte[20]);
        fields.put("file", "done.ts");
        fields.put("status", "done");
        RecordService.updateEntry(activity, "done", fields);

        JSONObject list = new JSONObject(bridge.recList());
        // old says recording but its id is not in activeIds, so recList reports it as stopped,
        // with its file size.
        assertEquals("stopped", list.getJSONArray("items").getJSONObject(0).getString("status"));
        assertEquals(300, list.getJSONArray("items").getJSONObject(0).getLong("bytes"));
        // used sums file sizes: 300 for old.ts plus 20 for now.ts, while done.ts does not exist
        // and adds nothing.
        assertEquals(320, list.getLong("used"));
        assertEquals(dir.getPath(), list.getString("dir"));
        // The directory is not marked removable here, so where is box; minStart is 2 GiB in bytes.
        assertEquals("box", list.getString("where"));
        assertEquals(2048L * 1024 * 1024, list.getLong("minStart"));
        assertEquals("file://" + new File(dir, "old.ts").getPath(), bridge.recPath("old.ts"));

        assertTrue(bridge.recDelete("old"));
        assertFalse(new File(dir, "old.ts").exists());
        // Deleting all removes one entry and leaves one, and the active recording's file stays in
        // place.
        assertEquals(1, bridge.recDeleteAll());
        assertEquals(1, RecordService.readList(activity).length());
        assertTrue(new File(dir, "now.ts").exists());

        bridge.recSize("s1", url(server, "/sized"), "");
        bridge.recSize("s2", url(server, "/ranged"), "");
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        // Closing the socket frees a port that refuses connections, so this size probe fails.
        bridge.recSize("s3", "http://127.0.0.1:" + closed.getLocalPort() + "/x", "");
        idleUntil(() -> page(activity).count("recsize") == 3);
        // The result JSON is embedded as a string in the script, so its quotes appear
        // backslash-escaped; the unreachable source reports -1.
        assertEquals(1, page(activity).count("{\\\"id\\\":\\\"s1\\\",\\\"bytes\\\":12345}"));
        assertEquals(1, page(activity).count("{\\\"id\\\":\\\"s2\\\",\\\"bytes\\\":777}"));
        assertEquals(1, page(activity).count("{\\\"id\\\":\\\"s3\\\",\\\"bytes\\\":-1}"));
    }
}
