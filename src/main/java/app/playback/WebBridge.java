/*
 * Exposes native operations to a web page through JavascriptInterface methods, each either
 * answering at once with a string, boolean or number, or handing work off. Playback, view and
 * store actions are wrapped in task objects and posted to the activity's main handler, while
 * network fetches and update installs run on new background threads. Recording calls share a JSON
 * index read and written through RecordService, and the list, delete and bulk-delete calls hold
 * the RecordService class lock while they rewrite it. USB browsing starts from the volume list
 * usbDrives builds, and the USB listing and read calls check each path against that list through
 * onUsbVolume before touching the file.
 */
package app.playback;

import app.service.NotificationHelper;
import app.util.PermissionHelper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.evrelin.iptv.MainActivity;
import uk.co.evrelin.iptv.RecordService;
import uk.co.evrelin.iptv.VoiceService;

/**
 * The page-to-native bridge: the methods exposed to the web UI through a
 * JavascriptInterface. This covers playback control, picture-in-picture,
 * the app launcher, USB browsing, recordings and the store.
 */
public final class WebBridge {
    /**
     * The host activity; its handler, player fields, preferences and package manager back most
     * calls below.
     */
    public final MainActivity activity;

    /**
     * Adds a readable directory that was not listed yet to the volume list,
     * with its free and total bytes.
     */
    public static void addVolumeInfo(JSONArray out, HashSet<String> seen,
            File root) {
        try {
            // The canonical path is the dedup key, so one directory reached through two paths that
            // resolve to the same place is listed once.
            String key = root.getCanonicalPath();
            // listFiles() returning null means the directory can't be read, so unreadable mounts
            // are skipped and are not marked seen.
            if (seen.contains(key) || !root.isDirectory()
                    || root.listFiles() == null) return;
            // Marked seen before StatFs runs, so a volume whose stats fail is dropped and is not
            // retried when a later root leads to it.
            seen.add(key);
            StatFs s = new StatFs(root.getPath());
            // The entry keeps the path as found rather than the canonical one, so the page sees
            // the mount path the volume was reached under.
            out.put(new JSONObject()
                    .put("path", root.getPath())
                    .put("name", root.getName())
                    .put("free", s.getAvailableBytes())
                    .put("total", s.getTotalBytes()));
        } catch (Exception ignored) {}
    }

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    public final void postToUi(Runnable r) {
        // Returns at once; the JavaScript caller never sees the task's result or any exception it
        // throws on the main thread.
        activity.mainHandler.post(r);
    }

    @JavascriptInterface
    /** Runs the request on a background thread. */
    public void apiGet(String id, String url, String headers) {
        // Nothing is returned here; the caller's id travels with the HttpTask so the answer can be
        // delivered later under the relay kind.
        new Thread(new HttpTask(this, headers, url, id, HttpTask.KIND_RELAY)).start();
    }

    @JavascriptInterface
    /** Launchable apps: leanback launchers first, then the rest; deduped and
     *  without this app. Returns a compact JSON array of {id, name}. */
    public String apps() {
        JSONArray out = new JSONArray();
        // A package manager failure ends the scan early but still returns whatever was collected
        // so far.
        try {
            PackageManager pm = activity.getPackageManager();
            HashSet<String> seen = new HashSet<String>();
            // The leanback category is queried first, so an app with both kinds of entry lands in
            // the first group.
            String[] cats = new String[]{"android.intent.category.LEANBACK_LAUNCHER",
                                         "android.intent.category.LAUNCHER"};
            for (int c = 0; c < cats.length; c++) {
                Intent q = new Intent(Intent.ACTION_MAIN).addCategory(cats[c]);
                List<ResolveInfo> acts = pm.queryIntentActivities(q, 0);
                for (int i = 0; i < acts.size(); i++) {
                    String pkg = acts.get(i).activityInfo.packageName;
                    // seen.add both tests and records, so packages already listed under leanback
                    // are skipped in the second pass; the own-package check comes after, so this
                    // app is recorded as seen too.
                    if (!seen.add(pkg)) continue;
                    if (pkg.equals(activity.getPackageName())) continue;
                    // loadLabel yields a CharSequence, turned into a plain string for JSON.
                    out.put(new JSONObject().put("id", pkg)
                            .put("name", String.valueOf(acts.get(i).loadLabel(pm))));
                }
            }
        } catch (Exception e) {}
        return out.toString();
    }

    /** Lists the videos the media store indexed below a folder, with the
     *  subfolder each one lies in. */
    public final JSONArray listMediaFiles(String folder) {
        JSONArray out = new JSONArray();
        try {
            String[] proj = {MediaStore.Video.Media.DATA,
                             MediaStore.Video.Media.SIZE,
                             MediaStore.Video.Media.DATE_MODIFIED};
            // Per-volume names exist from API 29; earlier levels query only the single external
            // volume, so the loop runs once.
            Set<String> volumes = Build.VERSION.SDK_INT >= 29
                    ? MediaStore.getExternalVolumeNames(activity)
                    : Collections.singleton("external");
            for (String vol : volumes) {
                Cursor c = null;
                try {
                    c = activity.getContentResolver().query(
                            MediaStore.Video.Media.getContentUri(vol),
                            proj, null, null, null);
                    // The DATA column holds an absolute path; filtering by folder happens here in
                    // Java rather than in the query selection.
                    while (c != null && c.moveToNext()) {
                        String p = c.getString(0);
                        // Appending the slash keeps a sibling such as /mnt/usb2 from matching
                        // folder /mnt/usb.
                        if (p == null || !p.startsWith(folder + "/")) continue;
                        java.io.File f = new java.io.File(p);
                        // rel is the path below folder: for folder /mnt/usb and p
                        // /mnt/usb/films/a/x.mkv, rel is films/a/x.mkv, lastIndexOf gives 7 and
                        // folder becomes films/a; a file directly in folder gives -1 and an empty
                        // folder.
                        String rel = p.substring(folder.length() + 1);
                        int slash = rel.lastIndexOf('/');
                        out.put(new JSONObject()
                                .put("name", f.getName())
                                .put("path", p)
                                .put("dir", false)
                                .put("size", c.getLong(1))
                                .put("mtime", c.getLong(2) * 1000L)  // MediaStore seconds -> ms, like the fs path
                                .put("folder", slash > 0 ? rel.substring(0, slash) : ""));
                    }
                } catch (Exception e) {
                    // One unavailable volume must not hide the other.
                } finally {
                    // The cursor is closed per volume in finally, even when a row or the query
                    // throws.
                    if (c != null) c.close();
                }
            }
        } catch (Exception e) { /* MediaStore unavailable: empty list */ }
        return out;
    }

    @JavascriptInterface
    /** Settings.Secure.ANDROID_ID. Best-effort: "" rather than null when the
     *  framework refuses. */
    public String deviceId() {
        try {
            String id = android.provider.Settings.Secure.getString(
                    activity.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID is mapped to an empty string so the page always gets a string.
            return id == null ? "" : id;
        } catch (Exception e) { return ""; }
    }

    /**
     * Manufacturer + model, trimmed. Best-effort: "" rather than null when a
     * framework refuses to give the fields.
     */
    @JavascriptInterface
    public String deviceModel() {
        try {
            // trim drops the joining space when either field is empty.
            return (Build.MANUFACTURER + " " + Build.MODEL).trim();
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public void exit() {
        // Work is posted to the main thread; the call returns before it runs.
        postToUi(new UiTask(this, 6));
    }
    @JavascriptInterface
    public boolean pipSupported() { return true; }
    @JavascriptInterface
    /**
     * Collapse the window into the floating player. Returns "ok" (window
     * is now floating) or "unavailable" (no PiP feature on this box or no
     * player).
     */
    public String floatPip() {
        try {
            // Floating needs API 26 and the picture-in-picture system feature; otherwise control
            // falls through to unavailable.
            if (Build.VERSION.SDK_INT >= 26
                    && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                if (activity.player == null) return "unavailable";
                // Already floating.
                if (MainActivity.floatVisible) return "ok";
                // The flag is set on the calling thread before the UI task runs, so a stop()
                // arriving in between is already ignored and a second floatPip answers ok without
                // posting again.
                MainActivity.floatVisible = true;
                activity.runOnUiThread(new UiTask(this, 2));
                return "ok";
            }
        } catch (Exception ignored) {}
        return "unavailable";
    }

    /** Native player position, duration and state. */
    @JavascriptInterface
    public double getCurrentTime() { return activity.positionMs; }
    /**
     * Position, duration and state are read straight from activity fields without a thread switch,
     * so they reflect the last values the player side wrote.
     */
    @JavascriptInterface
    public double getDuration() { return activity.durationMs; }
    @JavascriptInterface
    public String getState() { return activity.playbackState; }
    @JavascriptInterface
    /** Runs the request on a background thread. */
    public void httpGet(String id, String url, String headers) {
        // Same background pattern as apiGet, tagged with the subtitle kind.
        new Thread(new HttpTask(this, url, headers, id, HttpTask.KIND_SUBS)).start();
    }

    @JavascriptInterface
    public void installUpdate(String url) {
        // Built from the activity rather than the bridge, with kind 0, and run on a fresh thread
        // instead of the main thread.
        new Thread(new MediaTask(activity, url, null, 0)).start();
    }

    @JavascriptInterface
    public void pipStart(String src, String ua) {
        // Same MediaTask type as installUpdate, but built from the bridge and run on the main
        // thread.
        postToUi(new MediaTask(this, src, ua, 1));
    }

    @JavascriptInterface
    public void pipStop() {
        postToUi(new UiTask(this, 0));
    }

    @JavascriptInterface
    public void recSize(String id, String url, String headers) {
        // The size result arrives later through the HttpTask under this id.
        new Thread(new HttpTask(this, url, headers, id, HttpTask.KIND_RECSIZE)).start();
    }

    @JavascriptInterface
    public boolean recSupported() { return true; }

    @JavascriptInterface
    /** Ask for storage write access — only on API 23-29. Returns true when
     *  granted or not needed; false means the request was raised now. */
    public boolean recAskStorage() {
        try {
            // Below API 23 the permission is granted at install, and above 29 the check is
            // skipped, so both answer true.
            if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT > 29) return true;
            if (PermissionHelper.checkPermission(activity)
                    == PackageManager.PERMISSION_GRANTED) return true;
            // The request is asynchronous, so false is returned now and the page learns the
            // outcome only by calling again.
            PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return false;
        } catch (Exception e) {}
        // A failing check answers true, so an exception never blocks the caller.
        return true;
    }

    @JavascriptInterface
    /** Start a background recording. Returns "" on success or a short code:
     *  nousb (not on removable storage and under 2 GB free), nospace (under
     *  300 MB free), bad request, or the error text. */
    public String recStart(String json) {
        try {
            JSONObject req = new JSONObject(json);
            String id = req.optString("id");
            String url = req.optString("url");
            // Needs a non-empty id and a url starting with http, which also admits https.
            if (id.isEmpty() || !url.startsWith("http"))
                return "bad request";
            java.io.File dir = RecordService.getRecordingsDir(activity);
            boolean removable = false;
            // removable stays false when the platform throws, which selects the stricter 2 GB
            // rule.
            try { removable = Environment.isExternalStorageRemovable(
                      RecordService.getRecordingsDir(activity)); } catch (Exception ignored) {}
            long free = RecordService.freeBytes(dir);
            // Removable storage needs 300 MB (314572800 bytes), other storage 2 GB (2147483648
            // bytes); 1 GB free on internal storage returns nousb, while the same 1 GB on a
            // removable drive passes.
            if (removable ? free < 300L * 1024 * 1024
                          : free < 2048L * 1024 * 1024) {
                return removable ? "nospace" : "nousb";
            }
            // Index entry for the new recording.
            LinkedHashMap<String, Object> extra = new LinkedHashMap<String, Object>();
            // Duration defaults to one hour, 3600000 ms, when the request omits it.
            long reqDur = req.optLong("duration", 60L * 60 * 1000);
            long now = System.currentTimeMillis();
            extra.put("title", req.optString("title"));
            extra.put("channel", req.optString("channel"));
            extra.put("chan", req.optString("chan"));
            extra.put("icon", req.optString("icon"));
            extra.put("kind", req.optString("kind", "live"));
            extra.put("file", RecordService.buildFileName(req.optString("title"), url, now));
            extra.put("started", now);
            extra.put("duration", reqDur);
            extra.put("status", "recording");
            extra.put("bytes", 0);
            // The index entry is written before the service starts, with status recording and zero
            // bytes; if the service never adds the id to activeIds, recList later marks it
            // stopped.
            RecordService.updateEntry(activity, id, extra);
            // The user agent falls back from the request's ua to the stream-specific agent, then
            // to the general one.
            Intent svc = new Intent(activity, RecordService.class)
                    .setAction("uk.co.evrelin.iptv.REC_START")
                    .putExtra("id", id).putExtra("url", url)
                    .putExtra("ua", req.optString("ua", activity.streamUserAgent != null
                              ? activity.streamUserAgent : activity.userAgent))
                    .putExtra("duration", reqDur);
            // From API 26 the start goes through NotificationHelper's foreground-service path;
            // earlier levels use a plain startService.
            if (Build.VERSION.SDK_INT >= 26) NotificationHelper.startForegroundService(activity, svc);
            else activity.startService(svc);
            return "";
        } catch (Exception e) {
            // String.valueOf turns a null message into the text null instead of throwing.
            return String.valueOf(e.getMessage());
        }
    }

    @JavascriptInterface
    public void recStop(String id) {
        try {
            // Stopping is only an intent to the service; the index is left to the service and to
            // recList.
            activity.startService(new Intent(activity, RecordService.class)
                    .setAction("uk.co.evrelin.iptv.REC_STOP").putExtra("id", id));
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    /** {items:[...], dir, free, total, used, removable, where, minStart} —
     *  "recording" entries are reconciled against the service's active set,
     *  and usage is computed from the files themselves. */
    public String recList() {
        // The class lock covers read, reconcile and write, so recDelete and recDeleteAll can't
        // interleave with this pass and lose an update.
        synchronized (RecordService.class) {
        JSONArray list = RecordService.readList(activity);
        boolean changed = false;
        for (int i = 0; i < list.length(); i++) {
            JSONObject it = list.optJSONObject(i);
            if (it == null) continue;
            java.io.File f = new java.io.File(RecordService.getRecordingsDir(activity),
                                              it.optString("file"));
            try {
                // bytes is refreshed from the file on every call; a missing file gives 0.
                it.put("bytes", f.exists() ? f.length() : 0);
                // An entry still marked recording whose id is not in the service's active set is
                // closed with status stopped and the current time as its end.
                if ("recording".equals(it.optString("status"))
                        && !RecordService.activeIds.contains(it.optString("id"))) {
                    it.put("status", "stopped");
                    it.put("ended", System.currentTimeMillis());
                    changed = true;
                }
            } catch (Exception ignored) {}
        }
        // The index is written back only when some status changed, so a plain listing leaves the
        // file alone.
        if (changed) RecordService.writeList(activity, list);
        JSONObject out = new JSONObject();
        try {
            java.io.File dir = RecordService.getRecordingsDir(activity);
            long used = 0;
            for (int i = 0; i < list.length(); i++) {
                JSONObject it = list.optJSONObject(i);
                // used sums the refreshed sizes, so it counts only files the index knows about.
                if (it != null) used += it.optLong("bytes", 0);
            }
            // total comes from tryStat and is -1 when StatFs fails; free comes from
            // RecordService.freeBytes.
            out.put("items", list).put("dir", dir.getPath())
               .put("free", RecordService.freeBytes(dir))
               .put("total", tryStat(dir, true))
               .put("used", used)
               // minStart is the free space recStart requires
               // (300 MB removable, 2 GB otherwise).
               .put("removable", tryRemovable(
                        RecordService.getRecordingsDir(activity)))
               .put("where", RecordService.storageKind)
               .put("minStart", tryRemovable(
                        RecordService.getRecordingsDir(activity))
                        ? 300L * 1024 * 1024 : 2048L * 1024 * 1024);
        } catch (Exception e) { /* best-effort shape */ }
        // If filling out throws midway, the keys already put are returned as they stand.
        return out.toString();
        } // synchronized (RecordService.class)
    }

    private static long tryStat(java.io.File dir, boolean total) {
        try {
            // -1 marks a failed stat, distinct from a real zero.
            StatFs s = new StatFs(dir.getPath());
            return total ? s.getTotalBytes() : s.getAvailableBytes();
        } catch (Exception e) { return -1; }
    }

    /** True when the path lies on one of the volumes usbDrives() lists. */
    private boolean onUsbVolume(String path) {
        if (path == null) return false;
        try {
            String p = new File(path).getCanonicalPath();
            // Volumes are re-enumerated on every call, so a drive removed since the page last
            // called usbDrives is refused.
            JSONArray vols = new JSONArray(usbDrives());
            for (int i = 0; i < vols.length(); i++) {
                JSONObject v = vols.optJSONObject(i);
                if (v == null) continue;
                String root = new File(v.optString("path")).getCanonicalPath();
                // Both sides are canonicalized, so a path with .. segments is compared by where it
                // resolves; the separator keeps /mnt/usb2 from matching root /mnt/usb.
                if (p.equals(root) || p.startsWith(root + File.separator)) return true;
            }
        } catch (Exception ignored) {}
        // Any failure, canonicalization included, answers false.
        return false;
    }

    private static boolean tryRemovable(java.io.File dir) {
        try {
            // The platform throws for a path that lies on no known storage volume; that case
            // answers false.
            return Environment.isExternalStorageRemovable(dir);
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface
    /** file:// src for a recording. */
    public String recPath(String file) {
        // file is joined to the recordings directory without any existence check.
        return "file://" + new java.io.File(RecordService.getRecordingsDir(activity),
                                            file).getPath();
    }

    @JavascriptInterface
    public boolean recDelete(String id) {
        synchronized (RecordService.class) {
        JSONArray list = RecordService.readList(activity);
        JSONArray kept = new JSONArray();
        boolean hit = false;
        for (int i = 0; i < list.length(); i++) {
            JSONObject it = list.optJSONObject(i);
            // Every entry with a matching id is removed, not just the first.
            if (it != null && id.equals(it.optString("id"))) {
                hit = true;
                // A failed delete is ignored; the entry leaves the index either way.
                try { new java.io.File(RecordService.getRecordingsDir(activity),
                                       it.optString("file")).delete(); }
                catch (Exception ignored) {}
            } else {
                kept.put(it);
            }
        }
        // The index is rewritten even when no id matched.
        RecordService.writeList(activity, kept);
        // The listener runs after the write, so it sees the updated list.
        if (RecordService.listener != null) RecordService.listener.run();
        return hit;
        } // synchronized (RecordService.class)
    }

    @JavascriptInterface
    /** Bulk clear: deletes every entry's file, KEEPS anything still
     *  recording. Returns how many were deleted. */
    public int recDeleteAll() {
        synchronized (RecordService.class) {
        JSONArray list = RecordService.readList(activity);
        JSONArray kept = new JSONArray();
        int n = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject it = list.optJSONObject(i);
            // Null slots are dropped from the index and not counted.
            if (it == null) continue;
            // Kept only when marked recording and the service still reports the id active; a stale
            // recording entry is deleted like any other.
            if ("recording".equals(it.optString("status"))
                    && RecordService.activeIds.contains(it.optString("id"))) {
                kept.put(it);
                continue;
            }
            try { new java.io.File(RecordService.getRecordingsDir(activity),
                                   it.optString("file")).delete(); }
            catch (Exception ignored) {}
            // n counts every attempted deletion, including files that were absent or failed to
            // delete.
            n++;
        }
        RecordService.writeList(activity, kept);
        if (RecordService.listener != null) RecordService.listener.run();
        return n;
        } // synchronized (RecordService.class)
    }

    @JavascriptInterface
    /** Starts an installed app, preferring its leanback entry. */
    public boolean launch(String pkg) {
        try {
            PackageManager pm = activity.getPackageManager();
            // The leanback intent is preferred, then the normal launcher intent; null from both
            // means the package can't be launched.
            Intent intent = pm.getLeanbackLaunchIntentForPackage(pkg);
            if (intent == null) intent = pm.getLaunchIntentForPackage(pkg);
            if (intent == null) return false;
            // NEW_TASK lets the app start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface
    public void open(String url) {
        // Same ViewTask type as setResize and setUserAgent, differing only in the kind number.
        postToUi(new ViewTask(this, url, 1));
    }

    @JavascriptInterface
    public void pause() {
        postToUi(new UiTask(this, 4));
    }

    @JavascriptInterface
    public void play() {
        postToUi(new UiTask(this, 3));
    }

    @JavascriptInterface
    public void prepare() {
        postToUi(new UiTask(this, 1));
    }

    @JavascriptInterface
    public void seekTo(double position) {
        // The position goes to SeekTask as the double JavaScript passed and is applied on the main
        // thread.
        postToUi(new SeekTask(this, position));
    }

    @JavascriptInterface
    public void selectAudio(int index) {
        // The index goes to TrackSelectTask unchecked and is applied on the main thread.
        postToUi(new TrackSelectTask(this, index));
    }

    @JavascriptInterface
    /** "large" turns the big buffer on; only acts when the stored setting differs. */
    public void setBuffer(String size) {
        // Any value other than large means the small buffer.
        boolean large = "large".equals(size);
        boolean current = false;
        try {
            // A failed preference read leaves current false, so a large request still goes
            // through.
            current = activity.getSharedPreferences("gv", Context.MODE_PRIVATE).getBoolean("bigbuf", false);
        } catch (Exception ignored) {}
        // An unchanged setting posts nothing.
        if (large == current) return;
        postToUi(new PlayerSettingRunnable(this, large, PlayerSettingRunnable.KIND_SETTINGS_BUFFER));
    }

    @JavascriptInterface
    public void setNativeKeys(boolean enabled) {
        // Written on the calling thread without posting to the main thread.
        activity.nativeKeysEnabled = enabled;
    }

    @JavascriptInterface
    public void setResize(String mode) {
        postToUi(new ViewTask(this, mode, 0));
    }

    @JavascriptInterface
    public void setSoftwareAudio(boolean enabled) {
        // Compared with the activity's current mode first, so an unchanged value posts nothing.
        if (enabled == activity.isSoftwareAudio()) return;
        postToUi(new PlayerSettingRunnable(this, enabled, PlayerSettingRunnable.KIND_SETTINGS_AUDIO));
    }

    @JavascriptInterface
    public void setUserAgent(String ua) {
        postToUi(new ViewTask(this, ua, 2));
    }

    @JavascriptInterface
    public boolean softwareAudio() {
        return activity.isSoftwareAudio();
    }

    @JavascriptInterface
    /** Ignored while the player floats. */
    public void stop() {
        // Pairs with floatPip: the flag it sets makes stop a no-op while the player floats.
        if (MainActivity.floatVisible) return;
        postToUi(new UiTask(this, 5));
    }

    @JavascriptInterface
    public String store() { return "sideload"; }

    @JavascriptInterface
    public void storeAck(String token, String product) {
        // UiTask's constructor is picked by argument shape: two strings here, one string in
        // storeBuy.
        postToUi(new UiTask(this, token, product));
    }

    @JavascriptInterface
    public void storeBuy(String product) {
        postToUi(new UiTask(this, product));
    }

    @JavascriptInterface
    public String storePlans() {
        // Always an empty plan list; storeReady likewise answers false.
        return new JSONArray().toString();
    }

    @JavascriptInterface
    public boolean storeReady() {
        return false;
    }

    @JavascriptInterface
    public void storeRestore() {
        postToUi(new UiTask(this, 8));
    }

    @JavascriptInterface
    public String tracks() { return activity.tracksJson; }

    @JavascriptInterface
    /** Ask for the permission needed to read USB media on this API level.
     *  Returns true when granted or not needed; false means the request was
     *  raised now. */
    public boolean usbAskStorage() {
        try {
            int sdk = Build.VERSION.SDK_INT;
            // Runtime permissions start at API 23; below it access counts as granted.
            if (sdk < 23) return true;
            String permission;
            // API 33 and up ask for media-video access, 30 to 32 for read storage, 23 to 29 for
            // write storage.
            if (sdk >= 33) {
                permission = "android.permission.READ_MEDIA_VIDEO";
            } else if (sdk >= 30) {
                permission = "android.permission.READ_EXTERNAL_STORAGE";
            } else {
                permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            }
            if (activity.checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED) return true;
            // The answer arrives later, so false tells the page a request was raised now.
            PermissionHelper.askPermissions(activity, new String[]{permission});
            return false;
        } catch (Exception e) { return true; }
    }

    @JavascriptInterface
    /** Mounted removable volumes, from the app's external dirs and the usual
     *  mount roots. Returns a JSON array of {path, name, free, total}. */
    public String usbDrives() {
        JSONArray out = new JSONArray();
        HashSet<String> seen = new HashSet<String>();
        try {
            // App-specific external dirs reveal volumes: the part before /Android/ is the volume
            // root, so /storage/XXXX/Android/data/pkg/files yields /storage/XXXX.
            for (File dir : activity.getExternalFilesDirs(null)) {
                if (dir == null) continue;
                try {
                    if (Environment.isExternalStorageRemovable(dir)
                            && "mounted".equals(Environment.getExternalStorageState(dir))) {
                        String path = dir.getPath();
                        int idx = path.indexOf("/Android/");
                        // idx > 0 requires something before /Android/.
                        if (idx > 0) addVolumeInfo(out, seen, new File(path.substring(0, idx)));
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        // The usual mount roots are scanned as well; the shared seen set keeps a volume found both
        // ways to one entry.
        String[] roots = {"/storage", "/mnt/media_rw", "/mnt/usb", "/mnt/usb_storage"};
        for (int i = 0; i < roots.length; i++) {
            try {
                File[] entries = new File(roots[i]).listFiles();
                if (entries != null) {
                    for (File entry : entries) {
                        String name = entry.getName();
                        // Skips emulated, self, sdcard0 and hidden names; any other readable entry
                        // is listed, since addVolumeInfo makes no removable check.
                        if (!name.equals("emulated") && !name.equals("self")
                                && !name.equals("sdcard0") && !name.startsWith(".")) {
                            addVolumeInfo(out, seen, entry);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        return out.toString();
    }

    @JavascriptInterface
    /** Folder listing; falls back to the media store when the folder reads
     *  empty on API 29+. Returns {error} when the folder can't be read. */
    public String usbList(String path) {
        try {
            // Paths outside every listed volume get the same unreadable error as a folder that
            // can't be read.
            if (!onUsbVolume(path)) {
                return new JSONObject().put("error", "unreadable").toString();
            }
            // listFiles returns null when the folder can't be read, which is told apart from an
            // empty folder below.
            File[] entries = new File(path).listFiles();
            JSONArray out = new JSONArray();
            if (entries != null) {
                for (File f : entries) {
                    try {
                        out.put(new JSONObject()
                                .put("name", f.getName())
                                .put("path", f.getPath())
                                .put("dir", f.isDirectory())
                                .put("size", f.isDirectory() ? 0L : f.length())
                                .put("mtime", f.lastModified()));
                    } catch (Exception ignored) {}
                }
            }
            // When direct listing yields nothing on API 29+, the media store's indexed videos are
            // tried; those rows include subfolders and carry folder, so the result is flat.
            if (out.length() == 0 && Build.VERSION.SDK_INT >= 29) {
                JSONArray indexed = listMediaFiles(path);
                if (indexed.length() > 0) return indexed.toString();
            }
            // Checked after the fallback, so an unreadable folder can still answer with indexed
            // files.
            if (entries == null) {
                return new JSONObject().put("error", "unreadable").toString();
            }
            return out.toString();
        } catch (Exception e) {
            try {
                // The error carries the exception message; if even building that fails, an empty
                // array is returned.
                return new JSONObject().put("error", String.valueOf(e.getMessage())).toString();
            } catch (Exception e1) {
                return "[]";
            }
        }
    }

    @JavascriptInterface
    /** Reads up to 1 MB from the given offset, base64 without line breaks;
     *  null on error. */
    public String usbReadB64(String path, double offset, int length) {
        RandomAccessFile file = null;
        try {
            if (!onUsbVolume(path)) return null;
            file = new RandomAccessFile(path, "r");
            // The double offset is cast to long, dropping any fraction.
            file.seek((long) offset);
            // Capped at 1048576 bytes: a length of 3000000 reads at most 1048576. A negative
            // length makes the allocation throw, which returns null.
            int max = Math.min(length, 1048576);
            byte[] buf = new byte[max];
            int total;
            int read;
            // read may return fewer bytes than asked, so the loop continues until max or end of
            // file; near the end the result is shorter.
            for (total = 0; total < max; total += read) {
                read = file.read(buf, total, max - total);
                if (read <= 0) break;
            }
            file.close();
            // Only the filled part is encoded, and NO_WRAP keeps it on one line.
            return Base64.encodeToString(buf, 0, total, Base64.NO_WRAP);
        } catch (Exception e) {
            try { if (file != null) file.close(); } catch (Exception ig) {}
            return null;
        }
    }

    @JavascriptInterface
    /** Whole file as UTF-8 text; null above 4 MB or on error. */
    public String usbReadText(String path) {
        FileInputStream in = null;
        try {
            if (!onUsbVolume(path)) return null;
            File file = new File(path);
            // 4194304 bytes is 4 MB; the check precedes the int cast, so the cast can't overflow.
            if (file.length() > 4194304L) return null;
            int size = (int) file.length();
            byte[] buf = new byte[size];
            in = new FileInputStream(file);
            int total;
            int read;
            // The loop stops early at end of file, so total can fall short of size.
            for (total = 0; total < size; total += read) {
                read = in.read(buf, total, size - total);
                if (read <= 0) break;
            }
            in.close();
            // Only the bytes actually read are decoded, so a file that shrank after length() gives
            // shorter text.
            return new String(buf, 0, total, "UTF-8");
        } catch (Exception e) {
            try { if (in != null) in.close(); } catch (Exception ig) {}
            return null;
        }
    }

    @JavascriptInterface
    public boolean usbSupported() { return true; }

    @JavascriptInterface
    public void voiceWatch(String id, String url) {
        // The id and url go straight to VoiceService on the calling thread.
        VoiceService.configure(activity, id, url);
    }
}
