/*
 * Adapts session commands to the wrapped PlaybackEngine. Playback, seeking, speed, repeat and
 * playlist calls go to the engine, while volume goes through the system AudioManager on the music
 * stream. Host reaches the engine through the controller field directly for clearing, preparing
 * and stopping.
 */
package app.service;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import java.util.List;

import player.PlaybackEngine;
import util.StateChecks;

/** The session's player: each command carried out on the wrapped PlaybackEngine (the controller). */
public final class Player {
    public final PlaybackEngine controller;
    public final AudioManager audio;

    public Player(Context context, PlaybackEngine controller) {
        this.controller = controller;
        this.audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void play() {
        controller.setPlayWhenReady(true);
    }

    public void pause() {
        controller.setPlayWhenReady(false);
    }

    public void toggle() {
        // Reads the current play-when-ready flag and sets its opposite, so two toggles return to
        // the starting state.
        controller.setPlayWhenReady(!controller.getPlayWhenReady());
    }

    public void seekForward() {
        controller.seekTo(controller.getCurrentPositionMs() + 15000L);
    }

    public void seekBack() {
        // Clamped at zero: from 3000 ms a 5000 ms step back lands on 0, not -2000. Forward steps
        // add 15000 ms with no clamp, so 10000 becomes 25000.
        controller.seekTo(Math.max(0L, controller.getCurrentPositionMs() - 5000L));
    }

    public void seekTo(long positionMs) {
        controller.seekTo(positionMs);
    }

    public void setSpeed(float speed) {
        controller.setPlaybackSpeed(speed);
    }

    /** Repeat mode: 0 off, 1 one, 2 all. */
    public void setMode(int mode) {
        controller.setRepeatMode(mode);
    }

    public void volumeUp() {
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
    }

    public void volumeDown() {
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
    }

    public void mute() {
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
    }

    /** Back to the start of the current item. */
    public void reset() {
        controller.seekTo(0L);
    }

    public void next() {
        controller.seekToNext();
    }

    /** Commands come on the player's own thread. */
    public void ensureReady() {
        StateChecks.checkState(Looper.myLooper() == controller.handler.getLooper());
    }

    public Object getCurrentItem() {
        // An index at or past the end, such as 0 on an empty playlist, gives null instead of
        // reading the list.
        return controller.currentIndex < controller.playlist.size() ? controller.playlist.get(controller.currentIndex) : null;
    }

    public boolean isCommandAvailable(int command) {
        // The command number is not consulted: every command reads as available until the engine
        // is released.
        return !controller.released;
    }

    public void addAll(List items) {
        // Appends without clearing; Host.setMediaItems clears the engine's items first so the list
        // is replaced.
        controller.playlist.addAll(items);
    }
}
