/*
 * Runs one of four background jobs chosen by kind, with run dispatching to a static handler that
 * reads the task's fields. The fields are reused per kind, so each handler casts target and
 * payload to what its constructor stored. The subtitle and relay handlers follow redirects by
 * hand, read a size-capped body, and return it to the page as Base64 through a GVNative.done
 * script call. The size handler reports a byte count as a "recsize" native event. The record
 * handler removes a recording from the service and saves its end metadata.
 */
package app.playback;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import uk.co.evrelin.iptv.RecordService;

/** One queued off-thread job for the page bridge or the recording service. */
public final class HttpTask implements Runnable {
  // The four jobs: download a subtitle, relay a request with the page's
  // headers, measure a recording's size, and finish a recording.
  public static final int KIND_SUBS = 0, KIND_RELAY = 1, KIND_RECSIZE = 2,
      KIND_RECORD = 3;

  /**
   * Any kind other than 0, 1 or 2 falls to the default branch in run and is treated as
   * KIND_RECORD.
   */
  public final int kind;
  public final Object target;   // WebBridge for the first three, RecordService else
  public final String url;      // URL / relay headers as JSON / URL / end status
  public final String referer;  // referer / relay URL / user agent / end reason
  public final Object payload;  // request id / RecordingThread

  /**
   * Builds a subtitle, relay or size task; the caller supplies the kind, and reportId becomes
   * payload, the id the page reply is keyed by.
   */
  public HttpTask(WebBridge bridge, String url, String referer, String reportId,
      int kind) {
    this.kind = kind;
    target = bridge;
    this.url = url;
    this.referer = referer;
    payload = reportId;
  }
  
  /**
   * Always builds a KIND_RECORD task, storing the end status in url and the reason in referer.
   */
  public HttpTask(RecordService service, RecordingThread rec, String status,
      String why) {
    kind = KIND_RECORD;
    target = service;
    payload = rec;
    url = status;
    referer = why;
  }
  @Override
  public final void run() {
    switch (kind) {
      case KIND_SUBS:
        runSubsTask(this);
        return;
      case KIND_RELAY:
        runRelayTask(this);
        return;
      case KIND_RECSIZE:
        runRecSizeTask(this);
        return;
      default:
        runRecordTask(this);
    }
  }

static void runSubsTask(HttpTask t) {
  WebBridge b = (WebBridge) t.target;
  String result = null, err = null;
  String url = t.url, referer = t.referer;
  HttpURLConnection c = null;
  try {
    int redirects = 0;
    // Allows at most six redirects; once they are used up, result stays null and the error becomes
    // "too many redirects".
    while (redirects < 6) {
      c = (HttpURLConnection) new URL(url).openConnection();
      // Redirects are followed manually so the User-Agent and Referer are set again on every hop
      // and the hop count stays capped.
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(20000);
      c.setReadTimeout(25000);
      c.setRequestProperty("User-Agent", b.activity.userAgent);
      if (referer != null && !referer.isEmpty())
        c.setRequestProperty("Referer", referer);
      int code = c.getResponseCode();
      if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
        url = new URL(new URL(url), c.getHeaderField("Location")).toString();
        c.disconnect();
        c = null;
        redirects++;
        continue;
      }
      if (code >= 400)
        throw new Exception("the site refused the download (" + code + ")");
      InputStream in = c.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[16384];
      int n, total = 0;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
        // The 20 MiB cap (20971520 bytes) is checked after each chunk is written, so the read
        // stops on the first chunk that crosses it.
        if ((total += n) > 20 * 1024 * 1024)
          throw new Exception("the file is too big");
      }
      in.close();
      // NO_WRAP keeps the Base64 on one line, and its alphabet has no quote characters, so it fits
      // inside the single-quoted JS literal below.
      result = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
      break;
    }
    if (result == null) err = "too many redirects";
  } catch (Exception e) {
    err = "Subtitle download failed (" + e.getMessage() + ")";
  } finally {
    if (c != null)
      c.disconnect();
  }
  // Hand the bytes back to the page as Base64.
  String rid = (String) t.payload;
  // JSONObject.quote turns the id and the error into escaped JS string literals; the
  // window.GVNative guard makes the call do nothing if the page lacks that object.
  String js =
      "window.GVNative&&GVNative.done(" + JSONObject.quote(rid) + ","
          + (result == null ? "null" : "'" + result + "'") + ","
          + (err == null ? "null" : JSONObject.quote(err)) + ")";
  b.activity.runScript(js);
}

/**
 * Here t.referer is the target URL and t.url is a JSON object of request headers.
 */
static void runRelayTask(HttpTask t) {
  WebBridge b = (WebBridge) t.target;
  String respB64 = null, err = null;
  String url = t.referer, reqId = (String) t.payload;
  HttpURLConnection c = null;
  try {
    // A null or empty header string becomes "{}", so no headers are sent; malformed JSON throws,
    // and the catch turns that into an error reply.
    JSONObject rheads = new JSONObject(
        t.url == null || t.url.isEmpty() ? "{}" : t.url);
    int redirects = 0;
    while (redirects < 6) {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(20000);
      c.setReadTimeout(30000);
      // The page's headers are applied again on every redirect hop.
      Iterator<String> it = rheads.keys();
      while (it.hasNext()) {
        String k = it.next();
        c.setRequestProperty(k, rheads.optString(k, ""));
      }
      int code = c.getResponseCode();
      if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
        url = new URL(new URL(url), c.getHeaderField("Location")).toString();
        c.disconnect();
        c = null;
        redirects++;
        continue;
      }
      if (code >= 400) throw new Exception("portal replied " + code);
      InputStream in = c.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[16384];
      int n, total = 0;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
        // The relay reply is capped at 12 MiB, checked the same way as the subtitle cap.
        if ((total += n) > 12 * 1024 * 1024) throw new Exception("reply too big");
      }
      in.close();
      respB64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
      break;
    }
    if (respB64 == null) err = "too many redirects";
  } catch (Exception e) {
    err = "portal request failed (" + e.getMessage() + ")";
  } finally {
    if (c != null) c.disconnect();
  }
  // Hand the reply back to the page as Base64.
  String js =
      "window.GVNative&&GVNative.done(" + JSONObject.quote(reqId) + ","
          + (respB64 == null ? "null" : "'" + respB64 + "'") + ","
          + (err == null ? "null" : JSONObject.quote(err)) + ")";
  b.activity.runScript(js);
}
/** The size pass: a cheap request for one recording's real byte count. Tries a
 * HEAD first and a one-byte Range GET only where the HEAD gave no size.
 * Whatever connection this dies on, the value simply stays unknown (-1). */
static void runRecSizeTask(HttpTask t) {
  WebBridge b = (WebBridge) t.target;
  String id = (String) t.payload;
  long bytes = -1;
  // A second attempt runs only when the first left bytes unknown: attempt 0 sends a HEAD, and
  // attempt 1 sends a GET with Range bytes=0-0.
  for (int attempt = 0; attempt < 2 && bytes < 0; attempt++) {
    HttpURLConnection c = null;
    String url = t.url;
    try {
      int redirects = 0;
      while (redirects < 6) {
        c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        // For this kind, t.referer carries a user agent, and the activity's agent is the fallback.
        c.setRequestProperty("User-Agent", t.referer != null && !t.referer.isEmpty()
            ? t.referer : b.activity.userAgent);
        if (attempt == 0)
          c.setRequestMethod("HEAD");
        else
          c.setRequestProperty("Range", "bytes=0-0");
        int code = c.getResponseCode();
        if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
          url = new URL(new URL(url), c.getHeaderField("Location")).toString();
          c.disconnect();
          c = null;
          redirects++;
          continue;
        }
        String cr = c.getHeaderField("Content-Range");
        // "bytes 0-0/52428800" yields 52428800; a "*" total fails to parse and leaves bytes at -1.
        if (cr != null && cr.indexOf('/') > 0) {
          try {
            bytes = Long.parseLong(cr.substring(cr.indexOf('/') + 1).trim());
          } catch (Exception se) { /* '*' or junk: fall through */ }
        }
        // Content-Length is used only for the HEAD, because a ranged GET's length would be the
        // single returned byte.
        if (bytes < 0 && attempt == 0) {
          String cl = c.getHeaderField("Content-Length");
          if (cl != null) {
            try { bytes = Long.parseLong(cl.trim()); }
            catch (Exception se) { }
          }
        }
        // Any non-redirect response ends the loop, whatever its status.
        break;
      }
    } catch (Exception e) { /* leave bytes unknown */
    } finally {
      if (c != null) try { c.disconnect(); } catch (Exception ig) { }
    }
  }
  try {
    // Sends {"id":…, "bytes":-1} when no attempt found a size; JSON errors are swallowed.
    String js = new JSONObject()
        .put("id", id).put("bytes", bytes).toString();
    b.activity.sendNativeEvent("recsize", js);
  } catch (Exception e) { }
}

/** Drops a finished recording from the running lists and stores its end
 * status, time and reason. */
static void runRecordTask(HttpTask t) {
  RecordService service = (RecordService) t.target;
  RecordingThread rec = (RecordingThread) t.payload;
  service.threads.remove(rec.recordId);
  String id = rec.recordId;
  RecordService.activeIds.remove(id);
  // The LinkedHashMap keeps the keys in the order status, ended (epoch milliseconds), why, and why
  // is added only when non-null.
  LinkedHashMap meta = new LinkedHashMap<>();
  meta.put("status", t.url);
  meta.put("ended", System.currentTimeMillis());
  if (t.referer != null)
    meta.put("why", t.referer);
  try {
    RecordService.updateEntry(service, id, meta);
  } catch (UncheckedIOException unsaved) {
    // the entry stays "recording"; recList marks it stopped once it is no longer active
  }
  // Called after the removals above, so the service no longer counts this recording.
  service.stopIfIdle();
}

}
