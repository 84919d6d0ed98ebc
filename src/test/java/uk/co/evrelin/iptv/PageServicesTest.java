/*
 * Checks the WebBridge services the page uses besides playback: HTTP relays whose results come
 * back as GVNative.done scripts, app listing and launch, device identity, USB volume browsing with
 * permission callbacks, and the store of a sideloaded build. setUp starts a loopback server with a
 * redirect, an echo and a 404 route, and each test reads either return values or the scripts the
 * page recorded.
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
import static uk.co.evrelin.iptv.Harness.url;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.playback.WebBridge;

@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {
    HttpServer server;
    MainActivity activity;
    WebBridge bridge;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        // /moved answers 302 with a relative Location, so a correct body proves the relays follow
        // the redirect to /data.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/data");
            Harness.send(exchange, 302, new byte[0]);
        });
        // The echo joins three request headers with "|", and a missing one prints as null, e.g. no
        // Referer gives "abc|Portal|null".
        server.createContext("/data", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("X-Token");
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            String referer = exchange.getRequestHeaders().getFirst("Referer");
            Harness.send(exchange, 200, (token + "|" + agent + "|" + referer).getBytes());
        });
        server.createContext("/none", Harness.reply(404, new byte[0]));
        activity = Harness.behindGate();
        bridge = new WebBridge(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * NO_WRAP keeps the encoding on one line, the form the bridge puts between single quotes in
     * GVNative.done, so expected scripts can be built exactly.
     */
    static String base64(String s) {
        return android.util.Base64.encodeToString(s.getBytes(), android.util.Base64.NO_WRAP);
    }

    @Test
    public void pageHttpRelaysWithHeadersRedirectsAndErrors() {
        // The third argument is a JSON object of request headers, and both survive the redirect;
        // r2 shows an empty string is accepted too.
        bridge.apiGet("r1", url(server, "/moved"), "{\"X-Token\":\"abc\",\"User-Agent\":\"Portal\"}");
        idleUntil(() -> page(activity).count("GVNative.done(\"r1\",'" + base64("abc|Portal|null") + "',null)") == 1);
        bridge.apiGet("r2", url(server, "/none"), "");
        // A 404 yields a null body and an error text that carries the status code as the third
        // argument.
        idleUntil(() -> page(activity).count("GVNative.done(\"r2\",null,\"portal request failed (portal replied 404)\")") == 1);

        bridge.httpGet("s1", url(server, "/moved"), "http://ref.example/");
        // httpGet sends no token, uses the activity's own user agent and sends its third argument
        // as Referer.
        String expected = base64("null|" + activity.userAgent + "|http://ref.example/");
        idleUntil(() -> page(activity).count("GVNative.done(\"s1\",'" + expected + "',null)") == 1);
        bridge.httpGet("s2", url(server, "/none"), "");
        idleUntil(() -> page(activity).count("\"s2\",null,\"Subtitle download failed (the site refused the download (404))\"") == 1);
    }

    @Test
    public void appsLaunchAndExit() throws Exception {
        ComponentName other = new ComponentName("com.other.tv", "com.other.tv.Main");
        // One foreign activity is registered with a launcher intent filter, so apps() must list
        // exactly that package.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, filter);

        JSONArray apps = new JSONArray(bridge.apps());
        assertEquals(1, apps.length());
        assertEquals("com.other.tv", apps.getJSONObject(0).getString("id"));
        assertTrue(bridge.launch("com.other.tv"));
        assertEquals("com.other.tv", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // A package that is not installed makes launch return false.
        assertFalse(bridge.launch("com.missing"));

        activity.player.play();
        bridge.exit();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, activity.player.getPlaybackState());
    }

    @Test
    public void deviceIdAndModel() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "id-42");
        assertEquals("id-42", bridge.deviceId());
        // Manufacturer and model are joined by a space and trimmed, so an empty part leaves no
        // stray space.
        assertEquals((Build.MANUFACTURER + " " + Build.MODEL).trim(), bridge.deviceModel());
    }

    @Test
    public void usbBrowsingStaysOnRemovableVolumes() throws Exception {
        File appDir = activity.getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageRemovable(appDir, true);
        ShadowEnvironment.setExternalStorageState(appDir, "mounted");
        // The volume root is the app's external files path cut before /Android/, the path
        // usbDrives must report first.
        File volume = new File(appDir.getPath().substring(0, appDir.getPath().indexOf("/Android/")));
        File movie = new File(volume, "film.srt");
        FileOutputStream out = new FileOutputStream(movie);
        out.write("subtitle text".getBytes());
        out.close();

        JSONArray drives = new JSONArray(bridge.usbDrives());
        assertEquals(volume.getPath(), drives.getJSONObject(0).getString("path"));
        String listing = bridge.usbList(volume.getPath());
        assertTrue(listing.contains("\"name\":\"film.srt\""));
        assertEquals("subtitle text", bridge.usbReadText(movie.getPath()));
        // Offset 0 and length 5 return only the first five bytes of the file, base64-encoded.
        assertEquals(base64("subti"), bridge.usbReadB64(movie.getPath(), 0, 5));

        File outside = new File(activity.getFilesDir(), "secret.txt");
        new FileOutputStream(outside).close();
        // Paths outside removable volumes are refused: the listing reports "unreadable" and both
        // reads return null.
        assertEquals("unreadable", new JSONObject(bridge.usbList(activity.getFilesDir().getPath())).getString("error"));
        assertNull(bridge.usbReadText(outside.getPath()));
        assertNull(bridge.usbReadB64(outside.getPath(), 0, 5));

        assertFalse(bridge.usbAskStorage());
        // Without the media permission usbAskStorage returns false and requests it with code 8.
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(8, new String[] {"android.permission.READ_MEDIA_VIDEO"}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Code 8 results reach the page as a usbperm event and code 7 results as a storage event,
        // each granted or denied from the result array.
        activity.onRequestPermissionsResult(7, new String[] {"x"}, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(1, page(activity).count("\"usbperm\",\"granted\""));
        assertEquals(1, page(activity).count("\"storage\",\"denied\""));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_VIDEO");
        assertTrue(bridge.usbAskStorage());
        assertTrue(bridge.recAskStorage());
    }

    @Test
    public void storeIsASideloadThatStaysUnpaid() {
        assertEquals("sideload", bridge.store());
        assertFalse(bridge.storeReady());
        assertEquals("[]", bridge.storePlans());
        bridge.storeBuy("premium");
        bridge.storeAck("token", "premium");
        bridge.storeRestore();
        idle();
        // In a sideloaded build buy, acknowledge and restore produce no page scripts and the store
        // never becomes ready.
        assertTrue(page(activity).scripts.isEmpty());
        assertFalse(bridge.storeReady());
    }
}
