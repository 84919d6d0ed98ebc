/*
 * Keeps a device code and server base URL in the "gv_voice" preferences and runs a foreground
 * service that polls that server. A daemon worker reads the preferences on every pass, so
 * configure can change them while the service is running. Each poll posts the code to /api/voice.
 * A new, recent alert with a known key brings MainActivity to the front. The running flag ends the
 * loop, and lastAlertAt keeps one alert from firing twice.
 */
package uk.co.evrelin.iptv;

import compat.ForegroundCompat;

import app.service.NotificationHelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceService extends Service {
    /**
     * Volatile because onDestroy writes it on the main thread while the worker reads it. It also
     * stops a second worker from starting on repeated start commands.
     */
    public volatile boolean running = false;
    public Thread worker;
    /**
     * The "at" value of the newest alert consumed so far, written only in pollVoiceCommands.
     * Because it starts at 0, alerts with no "at" (read as 0) are never handled.
     */
    public long lastAlertAt = 0;

    /**
     * Null values are stored as empty strings. A non-empty code starts the service, and an empty
     * or null code stops it. Start and stop failures are swallowed, but the preferences are
     * already saved.
     */
    public static void configure(Context c, String deviceCode, String url) {
        SharedPreferences p = c.getSharedPreferences("gv_voice", MODE_PRIVATE);
        p.edit().putString("code", deviceCode == null ? "" : deviceCode)
                .putString("base", url == null ? "" : url).apply();
        Intent i = new Intent(c, VoiceService.class);
        try {
            if (deviceCode != null && !deviceCode.isEmpty()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationHelper.startForegroundCompat(c, i);
                } else {
                    c.startService(i);
                }
            } else {
                c.stopService(i);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The voice channel is created only when it does not already exist.
            if (Build.VERSION.SDK_INT >= 26 && nm != null
                    && NotificationHelper.getVoiceChannel(nm) == null) {
                NotificationHelper.prepareVoiceChannel();
                nm.createNotificationChannel(NotificationHelper.createVoiceChannel());
            }
            Notification.Builder n = Build.VERSION.SDK_INT >= 26
                    ? NotificationHelper.voiceNotification(this)
                    : new Notification.Builder(this);
            n.setContentTitle("GV IPTV").setContentText("Listening for Alexa")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now).setOngoing(true);
            // Any failure to go foreground is swallowed, so the worker below still starts.
            if (Build.VERSION.SDK_INT >= 29) {
                ForegroundCompat.startForeground(this, n.build());
            } else {
                startForeground(2, n.build());
            }
        } catch (Throwable ignored) {}
        // Repeated start commands reuse the existing worker instead of spawning another one.
        if (!running) {
            running = true;
            worker = new Thread(
                    new Runnable() {
                        public void run() {
                            while (running) {
                                try {
                                    SharedPreferences p = getSharedPreferences("gv_voice", MODE_PRIVATE);
                                    String code = p.getString("code", "");
                                    String base = p.getString("base", "");
                                    // Until both values are set, the worker waits 5 s and skips
                                    // the normal 2.5 s pause.
                                    if (code == null || code.isEmpty() || base == null || base.isEmpty()) {
                                        Thread.sleep(5000);
                                        continue;
                                    }
                                    pollVoiceCommands(code, base);
                                } catch (InterruptedException ie) {
                                    // Restores the interrupt status. onDestroy clears running
                                    // before interrupting, so the loop then ends at its while
                                    // check.
                                    Thread.currentThread().interrupt();
                                } catch (Throwable ignored) {}
                                try {
                                    Thread.sleep(2500);
                                } catch (InterruptedException ie) {
                                    Thread.currentThread().interrupt();
                                }
                            }
                        }
                    },
                    "gv-voice");
            worker.setDaemon(true);
            worker.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The new
        // instance starts with running false, so it launches a new worker.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // The flag is cleared before the interrupt so that the woken thread sees false.
        running = false;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public final void pollVoiceCommands(String deviceCode, String base) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(base.concat("/api/voice")).openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 GVIPTV");
            OutputStream os = conn.getOutputStream();
            os.write(new JSONObject().put("d", deviceCode).put("act", "poll").toString().getBytes("UTF-8"));
            os.close();
            if (conn.getResponseCode() != 200) {
                return;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            InputStream is = conn.getInputStream();
            // Reads until read returns 0 or -1, so the body can exceed the 4096-byte buffer.
            for (int n; (n = is.read(b)) > 0; ) {
                bo.write(b, 0, n);
            }
            JSONObject resp = new JSONObject(bo.toString("UTF-8"));
            JSONObject s = resp.optJSONObject("s");
            if (s == null) {
                return;
            }
            long at = s.optLong("at", 0);
            long serverNow = resp.optLong("now", 0);
            // Only alerts with an "at" strictly greater than the last one are handled. The value
            // is stored before the age check, so a stale alert is consumed and never rechecked.
            if (at <= lastAlertAt) {
                return;
            }
            lastAlertAt = at;
            String key = s.optString("key");
            // Both values come from the server, so the device clock plays no part. For example,
            // at=1000000 and now=1070000 give 70000, which exceeds 60000, so the alert is ignored.
            // If "now" is absent it reads as 0, the difference is negative, and the alert always
            // passes.
            if (serverNow - at > 60000) {
                return;
            }
            // Other keys are consumed without action. The intent carries no key or extras; it only
            // brings MainActivity forward.
            if ("play".equals(key) || "goto".equals(key) || "showfav".equals(key)
                    || "continue".equals(key) || "recent".equals(key)) {
                // NEW_TASK is required to start an activity from a Service context. SINGLE_TOP and
                // REORDER_TO_FRONT reuse an existing instance instead of stacking a new one.
                Intent ui = new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(ui);
            }
        } finally {
            // Runs on every exit path, including the early returns and thrown exceptions.
            conn.disconnect();
        }
    }

}
