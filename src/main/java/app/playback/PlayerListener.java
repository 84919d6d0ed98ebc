/*
 * Marks the activity as loaded once the stream delivers any bytes or a transfer ends; UiTask sets
 * loaded to false before a new stream and attaches this listener.
 */
package app.playback;

import uk.co.evrelin.iptv.MainActivity;

import player.DataSource;
import player.TransferListener;

public final class PlayerListener implements TransferListener {
    public final MainActivity activity;

    public PlayerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final void onTransferInitializing(DataSource source, boolean isNetwork) {}
    @Override public final void onBytesTransferred(DataSource source, boolean isNetwork, int bytes) { activity.loaded = true; }
    @Override public final void onTransferEnd(DataSource source, boolean isNetwork) { activity.loaded = true; }
}
