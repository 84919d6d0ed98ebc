/*
 * Seeks the main player to position, truncated to whole milliseconds, and stores that value in
 * positionMs even when no player exists.
 */
package app.playback;

import player.PlaybackEngine;

public final class SeekTask implements Runnable {
    public final WebBridge host;
    public final double position;

    public SeekTask(WebBridge host, double position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public final void run() {
        WebBridge h = this.host;
        PlaybackEngine p = h.activity.player;
        if (p != null) p.seekTo((long) this.position);
        h.activity.positionMs = (long) this.position;
    }
}
