// Stand-in for media3's ExoPlayer: a plain engine that decodes and renders nothing. prepare() opens
// the current source through its data source on a worker thread and then, on the main looper,
// reports READY with the tracks and duration it read (HLS audio renditions, the EXTINF sum of an
// ended playlist), or the error and IDLE. The position follows the clock while ready and playing,
// and reaching a known duration ends playback. Listeners are told of every change.
package player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaybackEngine {
    public static final int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;
    public static final long TIME_UNSET = -9223372036854775807L;
    static final Pattern LANGUAGE = Pattern.compile("LANGUAGE=\"([^\"]*)\"");

    public final PlayerBuilder builder;
    public final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<Object> playlist = new ArrayList<>();
    public final ArrayList<Object> videoRenderers = new ArrayList<>();
    public final AudioSink audioSink;
    public int currentIndex;
    public int state = STATE_IDLE;
    public boolean playWhenReady;
    public boolean released;
    public float volume = 1f;
    public float speed = 1f;
    public int repeatMode;
    public long durationMs = TIME_UNSET;
    public Tracks tracks = new Tracks(Collections.<TrackInfo>emptyList());
    public TrackSelectionParams trackSelectionParameters = new TrackSelectionParams(new TrackSelectionParams.Builder(null));
    long basePositionMs;
    long baseTimeMs;
    int generation;
    final Runnable endCheck = this::checkEnded;

    public PlaybackEngine(PlayerBuilder builder) {
        this.builder = builder;
        RenderersFactory renderers = (RenderersFactory) builder.renderersFactory.value;
        renderers.buildVideoRenderers(builder.context, renderers.extensionRendererMode, new MediaCodecSelector(),
                renderers.enableDecoderFallback, handler, null, 5000L, videoRenderers);
        audioSink = renderers.buildAudioSink(builder.context, false, false);
    }

    /**
     * Ignores playback suppression, which media3's isPlaying also requires to be none.
     */
    public boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    public long getCurrentPositionMs() {
        long position = basePositionMs;
        if (isPlaying()) position += (long) ((SystemClock.uptimeMillis() - baseTimeMs) * speed);
        return durationMs == TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public Tracks getCurrentTracks() {
        return tracks;
    }

    public TrackSelectionParams getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    public void setTrackSelectionParameters(TrackSelectionParams parameters) {
        trackSelectionParameters = parameters;
        for (PlayerListener l : listeners) l.onTrackSelectionParametersChanged(parameters);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        update(state, playWhenReady);
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    /**
     * Stored as given; media3's ExoPlayer clamps the volume to between 0 and 1.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        for (PlayerListener l : listeners) l.onVolumeChanged(volume);
    }

    public void setRepeatMode(int mode) {
        repeatMode = mode;
        for (PlayerListener l : listeners) l.onRepeatModeChanged(mode);
    }

    public void setPlaybackSpeed(float speed) {
        rebase();
        this.speed = speed;
        update(state, playWhenReady);
    }

    /**
     * Goes straight from ENDED to READY with no BUFFERING step, unlike media3; the position is not
     * clamped to the duration here, only when it is read.
     */
    public void seekTo(long positionMs) {
        basePositionMs = Math.max(0L, positionMs);
        baseTimeMs = SystemClock.uptimeMillis();
        update(state == STATE_ENDED ? STATE_READY : state, playWhenReady);
    }

    /**
     * Moving on passes through IDLE and BUFFERING and reloads the source; media3's ExoPlayer stays
     * prepared and reports no IDLE for a seek.
     */
    public void seekToNext() {
        if (currentIndex + 1 >= playlist.size()) return;
        currentIndex++;
        stop();
        seekTo(0);
        prepare();
    }

    /**
     * prepare() only starts from IDLE, and clearing a prepared engine leaves it ENDED, so after
     * new sources the caller must stop() before prepare(); media3's ExoPlayer reloads new sources
     * without that.
     */
    public void setMediaSources(List<?> sources) {
        clearMediaItems();
        playlist.addAll(sources);
    }

    public void clearMediaItems() {
        generation++;
        playlist.clear();
        currentIndex = 0;
        basePositionMs = 0;
        durationMs = TIME_UNSET;
        tracks = new Tracks(Collections.<TrackInfo>emptyList());
        for (PlayerListener l : listeners) l.onTracksChanged(tracks);
        update(state == STATE_IDLE ? STATE_IDLE : STATE_ENDED, playWhenReady);
    }

    public void stop() {
        generation++;
        update(STATE_IDLE, playWhenReady);
    }

    public void release() {
        generation++;
        released = true;
        handler.removeCallbacks(endCheck);
        listeners.clear();
    }

    public void prepare() {
        if (released || state != STATE_IDLE || currentIndex >= playlist.size()) return;
        final MediaSource source = (MediaSource) playlist.get(currentIndex);
        final int opened = ++generation;
        update(STATE_BUFFERING, playWhenReady);
        new Thread(() -> {
            String content = null;
            PlaybackError error = null;
            try {
                content = source.open();
            } catch (PlaybackError e) {
                error = e;
            }
            final String text = content;
            final PlaybackError failure = error;
            handler.post(() -> finishPrepare(opened, text, failure));
        }, "engine-load").start();
    }

    void finishPrepare(int opened, String content, PlaybackError error) {
        if (released || opened != generation) return;
        List<TrackInfo> groups = new ArrayList<>();
        double seconds = 0;
        boolean ended = false;
        if (error == null && content.startsWith("#EXTM3U")) {
            try {
                for (String line : content.split("\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO")) {
                        Matcher m = LANGUAGE.matcher(line);
                        groups.add(new TrackInfo(new TrackGroup(1, new Format(m.find() ? m.group(1) : null))));
                    } else if (line.startsWith("#EXTINF:")) {
                        seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                    } else if (line.equals("#EXT-X-ENDLIST")) {
                        ended = true;
                    }
                }
            } catch (NumberFormatException e) {
                error = new PlaybackError(3002, e); // malformed playlist
            }
        }
        if (error != null) {
            for (PlayerListener l : listeners) l.onPlayerErrorChanged(error);
            for (PlayerListener l : listeners) l.onPlayerError(error);
            update(STATE_IDLE, playWhenReady);
            return;
        }
        durationMs = ended ? (long) (seconds * 1000) : TIME_UNSET;
        tracks = new Tracks(groups);
        for (PlayerListener l : listeners) l.onTracksChanged(tracks);
        update(STATE_READY, playWhenReady);
    }

    void rebase() {
        basePositionMs = getCurrentPositionMs();
        baseTimeMs = SystemClock.uptimeMillis();
    }

    // Applies a new state and play flag, schedules the end and tells the listeners what changed.
    void update(int newState, boolean newPlayWhenReady) {
        rebase();
        boolean wasPlaying = isPlaying();
        int oldState = state;
        boolean oldPlayWhenReady = playWhenReady;
        state = newState;
        playWhenReady = newPlayWhenReady;
        handler.removeCallbacks(endCheck);
        if (isPlaying() && durationMs != TIME_UNSET) {
            handler.postDelayed(endCheck, (long) Math.ceil(Math.max(0, durationMs - basePositionMs) / speed));
        }
        for (PlayerListener l : listeners) {
            if (oldPlayWhenReady != playWhenReady) l.onPlayWhenReadyChanged(1, playWhenReady);
            if (oldState != state) l.onPlaybackStateChanged(state);
            if (wasPlaying != isPlaying()) {
                l.onIsPlayingChanged(isPlaying());
                l.onKeepScreenOn(isPlaying());
            }
        }
    }

    void checkEnded() {
        if (isPlaying() && getCurrentPositionMs() >= durationMs) update(STATE_ENDED, playWhenReady);
    }
}
