/*
 * Records one stream to a file on its own thread, choosing an HLS playlist loop or a plain
 * progressive download by looking at the source URL. Both paths append bytes to outputFile and
 * keep the shared counters bytesWritten and lastProgressTime up to date. They poll shouldStop()
 * between reads, segments and waits, so a stop request, the duration cap or a low-space flag ends
 * them at the next check. Retry rules decide between rethrowing (nothing written yet) and marking
 * the stop reason "lost". run() then turns the outcome into a status and message for the service's
 * handler.
 */
package app.playback;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.evrelin.iptv.RecordService;

/**
 * Downloads an HLS or progressive source into a file in the recordings
 * directory until it is stopped, the duration cap is reached or the stream
 * ends. The final status and an optional message are posted back through the
 * service's handler.
 *
 * Status strings:
 *   "done"    - finished without a stop request.
 *   "stopped" - stopped (by request, the duration cap, "nospace" or "lost");
 *               the stop reason or error is passed as the message.
 *   "failed"  - an error occurred before any byte was written.
 */
public final class RecordingThread extends Thread {

    public final RecordService service;
    public final String recordId;
    public final String sourceUrl;
    public final String userAgent;
    /**
     * After the constructor clamp this always lies between 60000 and 21600000.
     */
    public final long maxDuration; // ms, > 0
    /**
     * Set when the object is built, not when run() starts, so time spent before start() also
     * counts toward maxDuration.
     */
    public final long startTime = System.currentTimeMillis();

    /**
     * Volatile so that a stop set from another thread is seen by the read and poll loops, which
     * check it through shouldStop().
     */
    public volatile boolean stopRequested = false;
    /**
     * "stopped" means a plain stop; any other value, such as "nospace" or "lost", is reported by
     * run() as the message.
     */
    public volatile String stopReason = null;

    public long bytesWritten = 0;
    /**
     * Feeds the 60-second no-progress rule in both retry paths; it starts at construction time, so
     * that window counts from creation until the first byte arrives.
     */
    public long lastProgressTime = System.currentTimeMillis();
    /**
     * Starts at 0, so the first flushAndCheckSpace call always passes the 5-second throttle.
     */
    public long lastFlushTime = 0;
    public File outputFile;

    public RecordingThread(RecordService service, String recordId, String sourceUrl,
                           String userAgent, long maxDurationMs) {
        this.service = service;
        this.recordId = recordId;
        this.sourceUrl = sourceUrl;
        this.userAgent = userAgent == null || userAgent.isEmpty() ? "Sample Player" : userAgent;
        // Clamp to between one minute and six hours.
        this.maxDuration = Math.min(Math.max(maxDurationMs, 60000L), 21600000L);
    }

    @Override
    public final void run() {
        // Stays "stopped" for a stop reason and for an error after some bytes were written; only
        // the branches below change it.
        String status = "stopped";
        String errorMsg = null;
        try {
            // Prefer the file name stored for this recording, else derive it from the id.
            JSONArray arr = RecordService.readList(service);
            String fileName = null;
            // There is no break, so if several entries share the id, the last one's file name
            // wins. optString with a null fallback leaves fileName null when "file" is absent.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && recordId.equals(o.optString("id"))) {
                    fileName = o.optString("file", null);
                }
            }
            if (fileName == null) fileName = recordId + ".ts";
            File dir = RecordService.getRecordingsDir(service);
            outputFile = new File(dir, fileName);

            String lower = sourceUrl.toLowerCase();
            // This is a plain substring test on the lowercased URL, so a query such as
            // "?type=m3u8" also selects the HLS path.
            boolean isHls = lower.contains(".m3u8") || lower.contains("type=m3u8") || lower.contains("output=hls");

            if (isHls) recordHls();
            else recordProgressive();

            if (stopRequested && stopReason != null && !"stopped".equals(stopReason)) {
                errorMsg = stopReason; // nospace / lost
            } else if (stopRequested) {
                status = "stopped";
            } else {
                status = "done";
            }
        } catch (Throwable t) {
            // A stop that came in through an exception, for example "lost" set just before a
            // rethrow, keeps status "stopped" and reports the reason rather than the exception
            // text.
            if (stopRequested) {
                errorMsg = stopReason;
            } else {
                // Only an error before any byte was written counts as "failed". A later error
                // stays "stopped", with the exception class and message as the message.
                if (bytesWritten <= 0) {
                    status = "failed";
                }
                errorMsg = t.getClass().getSimpleName()
                        + (t.getMessage() != null ? ": " + t.getMessage() : "");
            }
        }

        // Hand the final state back through the service's handler; a failure to post is ignored.
        try {
            service.handler.post(new HttpTask(service, this, status, errorMsg));
        } catch (Throwable ignored) {
        }
    }

    /** Reads from the supplied stream until EOF or a stop condition. */
    public final boolean pipeStream(InputStream input, FileOutputStream output) throws IOException {
        byte[] buffer = new byte[65536]; // 64KB read buffer
        // The check comes before each read, so a stop takes effect after at most one more blocking
        // read, which is bounded by the 30-second read timeout.
        while (!shouldStop()) {
            int len = input.read(buffer);
            if (len < 0) {
                return false; // EOF
            }
            // A zero-length read writes nothing and just loops back to the stop check.
            if (len > 0) {
                output.write(buffer, 0, len);
                bytesWritten += len;
                lastProgressTime = System.currentTimeMillis();
                flushAndCheckSpace(output);
            }
        }
        return true; // stop condition met
    }

    /** Drains a full HTTP stream into the output without early exit, for HLS
     *  segments (init map + media segments) that must be written completely. */
    public final void drainStream(InputStream input, FileOutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        int len;
        // The loop ends on the first read that returns 0 or -1. The segment itself ignores stop
        // requests, which are only seen between segments.
        while ((len = input.read(buffer)) > 0) {
            output.write(buffer, 0, len);
            bytesWritten += len;
            lastProgressTime = System.currentTimeMillis();
        }
        // Periodic flush and free-space check after each segment.
        flushAndCheckSpace(output);
    }

    public final boolean shouldStop() {
        if (stopRequested) return true;
        // The elapsed time is measured from startTime. With a 60000 ms cap, a check at 60000 ms or
        // later returns true.
        if ((System.currentTimeMillis() - startTime) >= maxDuration) return true;
        return false;
    }

    /** Opens an HTTP connection with the recorder's User-Agent. Follows 3xx
     *  Location headers itself and throws on any non-2xx response. */
    public final HttpURLConnection openConnection(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(30000);
        // Built-in redirects are enabled as well. The manual branch below handles any 3xx that
        // still reaches this code and resolves a relative Location against the current URL.
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.connect();
        int code = conn.getResponseCode();
        if (code >= 300 && code < 400) {
            String loc = conn.getHeaderField("Location");
            if (loc != null) {
                String next = new URL(new URL(url), loc).toString();
                conn.disconnect();
                // Each hop opens a fresh connection with the same timeouts and User-Agent.
                return openConnection(next);
            }
        }
        // A 3xx without a Location header also ends up here and is thrown as "HTTP 3xx".
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("HTTP " + code);
        }
        return conn;
    }

    /** At most every 5 s: syncs the file, reports progress and stops when free space runs low. */
    public final void flushAndCheckSpace(FileOutputStream output) {
        long now = System.currentTimeMillis();
        // With lastFlushTime at 10000, a call at 14000 returns at once and a call at 15001 does
        // the work.
        if (now - lastFlushTime <= 5000) return;
        lastFlushTime = now;
        try {
            output.flush();
            // sync() pushes the written bytes to storage, so a file cut short by a crash still
            // holds data up to the last sync.
            output.getFD().sync();
        } catch (Exception ignored) {
        }
        LinkedHashMap<String, Object> ed = new LinkedHashMap<>();
        ed.put("bytes", bytesWritten);
        // Like sync errors, a failed progress write is ignored: recList reads sizes from the files.
        try {
            RecordService.updateEntry(service, recordId, ed);
        } catch (UncheckedIOException ignored) {
        }

        long free = RecordService.freeBytes(outputFile.getParentFile());
        long threshold = 1073741824L; // 1 GiB, 300 MiB on removable storage
        try {
            if (Environment.isExternalStorageRemovable(outputFile.getParentFile())) {
                threshold = 314572800L;
            }
        } catch (Exception ignored) {
        }
        if (free < threshold) {
            stopReason = "nospace";
            // Setting the flag here makes the caller's next shouldStop() return true, and run()
            // then reports "nospace" as the message.
            stopRequested = true;
        }
    }

    public final void recordProgressive() throws Exception {
        // The file is opened for append, so each reconnect adds to the same file instead of
        // truncating it.
        FileOutputStream fos = new FileOutputStream(outputFile, true);
        try {
            int retry = 0;
            while (!shouldStop()) {
                HttpURLConnection conn = null;
                try {
                    conn = openConnection(sourceUrl);
                    // getContentLengthLong returns -1 when the length is unknown.
                    boolean hasContentLength = conn.getContentLengthLong() > 0;
                    boolean stopped = pipeStream(conn.getInputStream(), fos);
                    if (shouldStop()) break;
                    // EOF without a declared length is taken as a dropped live stream: retry is
                    // reset and the loop reconnects after 1.5 s.
                    if (!stopped && hasContentLength) {
                        // EOF after a declared Content-Length: the download is complete.
                        break;
                    }
                    retry = 0;
                } catch (Exception e) {
                    // Returning here still runs both finally blocks, which disconnect and close
                    // the file.
                    if (shouldStop()) return;
                    retry++;
                    // Errors in a row are counted, with retry reset after each pass that reaches
                    // EOF without stopping. The 21st consecutive error, or 60 s with no new bytes,
                    // ends the loop.
                    if (retry > 20
                            || (System.currentTimeMillis() - lastProgressTime) > 60000L) {
                        if (bytesWritten == 0) {
                            throw e; // nothing recorded yet: surfaces as "failed"
                        }
                        stopReason = "lost";
                        stopRequested = true;
                        return;
                    }
                    Thread.sleep(3000L);
                } finally {
                    if (conn != null) conn.disconnect();
                }
                if (!shouldStop()) Thread.sleep(1500);
            }
        } finally {
            fos.close();
        }
    }

    public final void recordHls() throws Exception {
        String currentUrl = sourceUrl;
        String content = fetchText(currentUrl);

        // A master playlist lists variants. The chosen variant's media playlist replaces content
        // and currentUrl for the rest of the method.
        if (content.contains("#EXT-X-STREAM-INF")) {
            long bestBw = -1;
            String bestVariant = null;
            String[] lines = content.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (!line.startsWith("#EXT-X-STREAM-INF")) continue;
                long bw = 0;
                Matcher bm = Pattern.compile("BANDWIDTH=(\\d+)").matcher(line);
                // A variant with no BANDWIDTH counts as 0. Because the test is >=, ties go to the
                // later variant: with 800000 and 2500000, the 2500000 one is picked.
                if (bm.find()) bw = Long.parseLong(bm.group(1));
                // The first non-empty, non-tag line after the tag is taken as that variant's URI.
                for (int j = i + 1; j < lines.length; j++) {
                    String nxt = lines[j].trim();
                    if (nxt.isEmpty() || nxt.startsWith("#")) continue;
                    if (bw >= bestBw) {
                        bestBw = bw;
                        bestVariant = nxt;
                    }
                    break;
                }
            }
            if (bestVariant == null) throw new Exception("no variant");
            currentUrl = new URL(new URL(currentUrl), bestVariant).toString();
            content = fetchText(currentUrl);
        }

        java.util.Set<String> downloadedSegments = new HashSet<String>();
        long targetDuration = 6000;
        boolean firstPoll = true;
        FileOutputStream fos = null;
        int pollFailures = 0;

        try {
            while (!shouldStop()) {
                // The first pass reuses the playlist already fetched above; later passes refetch
                // it.
                if (!firstPoll) {
                    try {
                        content = fetchText(currentUrl);
                        pollFailures = 0;
                    } catch (Exception pe) {
                        pollFailures++;
                        // This counter is shared with segment download failures below, and a
                        // successful fetch or segment resets it.
                        if (pollFailures > 10
                                || (System.currentTimeMillis() - lastProgressTime) > 60000L) {
                            if (bytesWritten == 0) throw pe;
                            stopReason = "lost";
                            stopRequested = true;
                            break;
                        }
                        Thread.sleep(3000L);
                        continue;
                    }
                }
                firstPoll = false;

                String[] lines = content.split("\n");
                String initUrl = null;
                java.util.List<String> segList = new ArrayList<String>();
                boolean endList = false;

                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                        try {
                            // The tag prefix is 22 characters long; a value of "6" gives 6000 ms,
                            // and an unparsable value keeps the previous target.
                            targetDuration = (long) (Double.parseDouble(line.substring(22).trim()) * 1000);
                        } catch (Exception ignored) {
                        }
                    } else if (line.startsWith("#EXT-X-MAP:")) {
                        Matcher mm = Pattern.compile("URI=\"([^\"]+)\"").matcher(line);
                        if (mm.find()) initUrl = mm.group(1);
                    } else if (line.equals("#EXT-X-ENDLIST")) {
                        endList = true;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        segList.add(line);
                    }
                }

                // The file is opened once, on the first parsed playlist, so any .mp4 rename and
                // the init segment happen before any media segment is written.
                if (fos == null) {
                    String firstSegment = segList.isEmpty() ? "" : segList.get(0).toLowerCase();
                    // Removes a query string before the extension test: "seg1.m4s?token=x" becomes
                    // "seg1.m4s".
                    firstSegment = firstSegment.replaceAll("\\?.*$", "");
                    if ((initUrl != null || firstSegment.endsWith(".m4s") || firstSegment.endsWith(".mp4"))
                            && outputFile.getName().endsWith(".ts")) {
                        outputFile = new File(outputFile.getParentFile(),
                                outputFile.getName().replaceAll("\\.ts$", ".mp4"));
                        LinkedHashMap<String, Object> ed = new LinkedHashMap<>();
                        ed.put("file", outputFile.getName());
                        // The stored entry is updated with the new name so that it matches the
                        // file actually written.
                        RecordService.updateEntry(service, recordId, ed);
                    }
                    fos = new FileOutputStream(outputFile, true);

                    if (initUrl != null) {
                        String fullInitUrl = new URL(new URL(currentUrl), initUrl).toString();
                        HttpURLConnection ic = openConnection(fullInitUrl);
                        try {
                            drainStream(ic.getInputStream(), fos);
                        } finally {
                            ic.disconnect();
                        }
                    }
                }

                // On the first pass of a live playlist with more than three
                // segments, start with the last three instead of the oldest.
                int from = 0;
                // With ten live segments listed, from becomes 7 and only indexes 7, 8 and 9 are
                // fetched. An ENDLIST playlist is taken from its first segment.
                if (downloadedSegments.isEmpty() && segList.size() > 3 && !endList) {
                    from = segList.size() - 3;
                }

                segLoop:
                for (int i = from; i < segList.size(); i++) {
                    if (shouldStop()) break;
                    String segUrl = segList.get(i);
                    // Segments are tracked by their raw playlist line, so the same URI in a later
                    // poll is skipped.
                    if (downloadedSegments.contains(segUrl)) continue;

                    String fullSegUrl = new URL(new URL(currentUrl), segUrl).toString();
                    HttpURLConnection sc = null;
                    boolean segOk = false;
                    try {
                        sc = openConnection(fullSegUrl);
                        drainStream(sc.getInputStream(), fos);
                        segOk = true;
                        downloadedSegments.add(segUrl);
                        pollFailures = 0;
                    } catch (Exception se) {
                        // A failed segment is not added to the set, so it is tried again on the
                        // next poll if the playlist still lists it.
                        pollFailures++;
                    } finally {
                        if (sc != null) sc.disconnect();
                    }
                    // Unlike a failed playlist poll, this path never rethrows, even when nothing
                    // has been written.
                    if (!segOk && pollFailures > 10) {
                        // Too many consecutive failures: stop as "lost".
                        stopReason = "lost";
                        stopRequested = true;
                        break segLoop;
                    }
                }
                // Resetting the set to the current playlist keeps memory bounded while still
                // skipping segments that are still listed.
                if (downloadedSegments.size() > 2000) {
                    java.util.List<String> cur = new ArrayList<String>(segList);
                    downloadedSegments.clear();
                    downloadedSegments.addAll(cur);
                }
                if (endList) break;
                long waited = 0;
                // Half the target duration, kept between 1.5 s and 10 s: 6000 gives 3000, 30000
                // gives 10000 and 2000 gives 1500.
                long wait = Math.max(1500, Math.min(targetDuration / 2, 10000));
                // Sleeping in 250 ms steps lets a stop request end the wait within a quarter
                // second.
                while (waited < wait) {
                    if (shouldStop()) break;
                    Thread.sleep(250);
                    waited += 250;
                }
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /** Fetches a text resource as UTF-8, reading at most about 4 MiB. */
    public final String fetchText(String url) throws Exception {
        HttpURLConnection conn = openConnection(url);
        try {
            InputStream is = conn.getInputStream();
            ByteStream bos = new ByteStream();
            byte[] buf = new byte[16384];
            int r;
            while ((r = is.read(buf)) > 0) {
                bos.write(buf, 0, r);
                // The check runs after each chunk of up to 16 KiB, so the text can be a little
                // over 4 MiB. A larger playlist is cut at that point.
                if (bos.size() > 4 * 1024 * 1024) break;
            }
            return bos.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
