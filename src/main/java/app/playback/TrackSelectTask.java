/*
 * Selects a track group of the main player by its index in the current tracks, keeping every other
 * selection parameter.
 */
package app.playback;

import collect.Defaults;

import java.util.List;

import player.PlaybackEngine;
import player.TrackInfo;
import player.TrackSelectionParams;

public final class TrackSelectTask implements Runnable {
    public final WebBridge host;
    public final int index;

    public TrackSelectTask(WebBridge host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public final void run() {
        WebBridge h = this.host;
        PlaybackEngine p = h.activity.player;
        if (p == null) return;
        List groups = p.getCurrentTracks().groups;
        // Out-of-range indexes, including negatives, are ignored rather than thrown.
        if (this.index < 0 || this.index >= groups.size()) return;
        TrackSelectionParams prev = p.getTrackSelectionParameters();
        TrackSelectionParams.Builder ov = new TrackSelectionParams.Builder(prev);
        // The override picks track 0 of the chosen group; the new parameters are built on top of
        // the current ones.
        ov.setOverride(new TrackSelectionParams.Override(((TrackInfo) groups.get(this.index)).trackGroup, Defaults.listOf(0)));
        TrackSelectionParams parms = new TrackSelectionParams(ov);
        p.setTrackSelectionParameters(parms);
    }
}
