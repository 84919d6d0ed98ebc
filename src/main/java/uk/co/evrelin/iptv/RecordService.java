/*
 * Runs live-stream recordings as a foreground service, with one RecordingThread per recording id,
 * and keeps their metadata in a JSON list file next to the recordings. REC_START shows the ongoing
 * notification, enters the foreground and starts a thread unless that id is already tracked;
 * REC_STOP flags and interrupts the matching thread. The static helpers choose the storage folder
 * (cached for 20 s), name recording files, and read, merge and rewrite the list. They synchronize
 * on the class, so list updates from different threads happen one at a time, and each update runs
 * listener.
 */
package uk.co.evrelin.iptv;

import compat.ForegroundCompat;

import app.service.NotificationHelper;

import app.playback.ActivityTask;
import app.playback.RecordingThread;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordService extends Service {
    static final String ACTION_START = "uk.co.evrelin.iptv.REC_START";
    static final String ACTION_STOP = "uk.co.evrelin.iptv.REC_STOP";
    static final String LIST_FILE = "recordings.json";

    // "usb", "usb-app" or "box", depending on where recordings are stored.
    public static volatile String storageKind = "";
    /**
     * Cache for getRecordingsDir: the last resolved folder and the time it was resolved.
     */
    public static File cachedDir;
    public static long cachedAt;
    /**
     * Run after every updateEntry write; MainActivity sets it in onCreate.
     */
    public static volatile ActivityTask listener;
    /**
     * Ids of recordings that have been started; added when each thread starts.
     */
    public static final Set activeIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Running recording threads keyed by id; a second REC_START for a tracked id is ignored.
     */
    public final LinkedHashMap<String, Thread> threads = new LinkedHashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Returns the recordings folder, resolved again at most every 20 seconds.
    public static synchronized File getRecordingsDir(Context context) {
        // The cache is also bypassed when the folder no longer exists, for example after removable
        // storage is unmounted.
        if (cachedDir != null && System.currentTimeMillis() - cachedAt < 20000L && cachedDir.exists()) {
            return cachedDir;
        }
        File dir = cachedDir = resolveRecordingsDir(context);
        cachedAt = System.currentTimeMillis();
        return dir;
    }

    public static String buildFileName(String title, String url, long time) {
        // Path-unsafe and control characters become spaces and runs of whitespace collapse.
        // Example: "News: 10/11" becomes "News 10 11". A title that ends up empty falls back to
        // "Recording".
        String name = (title == null ? "" : title).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        if (name.length() > 80) {
            name = name.substring(0, 80).trim();
        }
        if (name.isEmpty()) {
            name = "Recording";
        }
        String extension = "ts";
        try {
            // Query and fragment are stripped before the extension test. Example: a path ending in
            // "movie.MP4?x=1" yields "mp4"; any other ending, or a null url (which throws here),
            // keeps "ts".
            String path = url.replaceAll("[?#].*$", "").toLowerCase();
            Matcher matcher = Pattern.compile("\\.(mkv|mp4|avi|mov|m4v|webm)$").matcher(path);
            if (matcher.find()) {
                extension = matcher.group(1);
            }
        } catch (Exception e) {}
        // The name, a middle dot and the time in yyyy-MM-dd HH-mm; the time uses a hyphen because
        // a colon is one of the characters stripped from names.
        return name + " \u00b7 " + new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.UK).format(new Date(time)) + "." + extension;
    }

    public static long freeBytes(File file) {
        try {
            return new StatFs(file.getPath()).getAvailableBytes();
        } catch (Exception e) {
            // -1 signals that free space could not be read.
            return -1L;
        }
    }

    public static File resolveRecordingsDir(Context context) {
        boolean writable = false;
        File base = null;
        try {
            // Scans the app-specific folder on each storage volume; unmounted or failing volumes
            // are skipped.
            File[] dirs = context.getExternalFilesDirs(null);
            long bestScore = -1L;
            for (File dir : dirs) {
                if (dir == null) continue;
                try {
                    if ("mounted".equals(Environment.getExternalStorageState(dir))) {
                        boolean removable = Environment.isExternalStorageRemovable(dir);
                        long available = new StatFs(dir.getPath()).getAvailableBytes();
                        // Removable storage with more than 1 GiB free is preferred over built-in storage
                        long score = available + (removable && available > 1073741824L ? 4611686018427387903L : 0L);
                        if (score > bestScore) {
                            base = dir;
                            bestScore = score;
                        }
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        if (base == null) {
            // Falls back to the primary external app folder, then to internal app storage.
            base = context.getExternalFilesDir(null);
        }
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "GV IPTV Recordings");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Move recordings out of the older Movies subfolder
        try {
            File legacy = new File(new File(base, Environment.DIRECTORY_MOVIES), "GV IPTV Recordings");
            if (legacy.isDirectory()) {
                File[] files = legacy.listFiles();
                // A file whose name already exists in the new folder stays where it is and does
                // not clear allMoved.
                boolean allMoved = true;
                if (files != null) {
                    for (File file : files) {
                        File target = new File(dir, file.getName());
                        if (!target.exists() && !file.renameTo(target)) {
                            allMoved = false;
                        }
                    }
                }
                if (allMoved) {
                    legacy.delete();
                    new File(base, Environment.DIRECTORY_MOVIES).delete();
                }
            }
        } catch (Exception e) {}
        // On removable storage, use a folder at the volume root if it is writable
        try {
            if (Environment.isExternalStorageRemovable(dir)) {
                String path = dir.getPath();
                // Example: /storage/X/Android/data/pkg/files/GV IPTV Recordings gives the root
                // folder /storage/X/GV IPTV Recordings.
                int index = path.indexOf("/Android/");
                if (index > 0) {
                    File root = new File(path.substring(0, index), "GV IPTV Recordings");
                    if (!root.exists()) {
                        root.mkdirs();
                    }
                    File probe = new File(root, ".write-test");
                    try {
                        FileOutputStream out = new FileOutputStream(probe);
                        out.write(1);
                        out.close();
                        // The root counts as writable only if a test file can be both written and
                        // deleted.
                        writable = probe.delete();
                    } catch (Exception e) {}
                    if (writable) {
                        storageKind = "usb";
                        return root;
                    }
                }
                // The volume is removable but its root is not writable, so the app folder is used.
                storageKind = "usb-app";
            } else {
                storageKind = "box";
            }
        } catch (Exception e) {}
        // If anything above throws, storageKind keeps its previous value.
        return dir;
    }

    public static synchronized JSONArray readList(Context context) {
        FileInputStream in = null;
        try {
            File file = new File(getRecordingsDir(context), LIST_FILE);
            if (!file.exists()) {
                return new JSONArray();
            }
            // The read loop stops when the buffer is full or the stream ends, so only the bytes
            // actually read are parsed.
            int size = (int) file.length();
            byte[] data = new byte[size];
            in = new FileInputStream(file);
            int total;
            int read;
            for (total = 0; total < size; total += read) {
                read = in.read(data, total, size - total);
                if (read <= 0) {
                    break;
                }
            }
            in.close();
            return new JSONArray(new String(data, 0, total, "UTF-8"));
        } catch (IOException e) {
            try { if (in != null) in.close(); } catch (IOException ig) {}
            // A list that exists but can't be read is reported, not taken as empty and written over.
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            // Malformed JSON, and other non-I/O errors, yield an empty list.
            return new JSONArray();
        }
    }

    // Merges the given fields into the entry with this id, creating it if needed.
    public static synchronized void updateEntry(Context context, String id, LinkedHashMap fields) {
        // A read, modify and write under the class lock, so two updates cannot interleave.
        JSONArray list = readList(context);
        JSONObject entry = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject candidate = list.optJSONObject(i);
            // The first object whose id matches wins; entries that are not objects are skipped.
            if (candidate != null && id.equals(candidate.optString("id"))) {
                entry = candidate;
                break;
            }
        }
        if (entry == null) {
            entry = new JSONObject();
            try {
                entry.put("id", id);
                // A new entry starts with only its id and is appended to the end of the list.
                list.put(entry);
            } catch (Exception e) {}
        }
        for (Object item : fields.entrySet()) {
            Map.Entry field = (Map.Entry) item;
            try {
                // Given fields overwrite existing keys; with org.json a null value removes the
                // key.
                entry.put((String) field.getKey(), field.getValue());
            } catch (Exception e) {}
        }
        writeList(context, list);
        ActivityTask current = listener;
        if (current != null) {
            // The listener runs on the caller's thread while the class lock is still held.
            current.run();
        }
    }

    public static synchronized void writeList(Context context, JSONArray list) {
        FileOutputStream out = null;
        try {
            File file = new File(getRecordingsDir(context), LIST_FILE);
            // The list is written to a sibling temp file first and then renamed onto
            // recordings.json.
            File tmp = new File(getRecordingsDir(context), "recordings.json.tmp");
            out = new FileOutputStream(tmp);
            out.write(list.toString().getBytes("UTF-8"));
            out.close();
            tmp.renameTo(file);
        } catch (IOException e) {
            try { if (out != null) out.close(); } catch (IOException ig) {}
            // I/O failures reach the caller as UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            handleIntent(intent);
        } catch (Throwable t) {
            // If handling fails, the service stops only when no recording thread is tracked.
            if (threads.isEmpty()) stopIfIdle();
        }
        // Not sticky: the system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    public final void handleIntent(Intent intent) {
        // A null intent stops the service if nothing is recording.
        if (intent == null) { stopIfIdle(); return; }
        String action = intent.getAction();

        if (ACTION_START.equals(action)) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // From API 26 the recording channel is created once, only when it is missing.
                if (Build.VERSION.SDK_INT >= 26 && nm != null && NotificationHelper.getRecordingChannel(nm) == null) {
                    NotificationHelper.prepareRecordingChannel();
                    nm.createNotificationChannel(NotificationHelper.createRecordingChannel());
                }
                Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? NotificationHelper.recordingNotification(this) : new Notification.Builder(this);
                Notification n = nb.setContentTitle("GV IPTV")
                    .setContentText("Recording live TV")
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .setOngoing(true).build();
                if (Build.VERSION.SDK_INT >= 29) {
                    ForegroundCompat.startForeground(this, n);
                } else {
                    startForeground(1, n);
                }
            } catch (Exception e) {}

            String id = intent.getStringExtra("id");
            // A missing id starts nothing, and a duplicate id is ignored.
            if (id != null && !threads.containsKey(id)) {
                String url = intent.getStringExtra("url");
                String ua = intent.getStringExtra("ua");
                // Defaults to 3,600,000 ms, one hour, when no duration extra is given.
                long durationMs = intent.getLongExtra("duration", 3_600_000);

                Thread t = new RecordingThread(this, id, url, ua, durationMs);
                threads.put(id, t);
                activeIds.add(id);
                t.start();
            }
        } else if (ACTION_STOP.equals(action)) {
            String id = intent.getStringExtra("id");
            RecordingThread t = id == null ? null : (RecordingThread) threads.get(id);
            // stopReason is set before the flag and the interrupt; unknown ids are ignored.
            if (t != null) { t.stopReason = "stopped"; t.stopRequested = true; t.interrupt(); }
        }
    }

    public final void stopIfIdle() {
        if (threads.isEmpty()) {
            // Removes the notification along with leaving the foreground, and only when no thread
            // is tracked.
            try { stopForeground(true); } catch (Exception e) {}
            stopSelf();
        }
    }
}
