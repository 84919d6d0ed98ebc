/*
 * Runs one of three jobs on the activity, picked by mode when it is built. Mode 0 posts a
 * tasks.DispatchRunnable with code 4 and this task to mainHandler. Mode 1 reports how a download
 * ended. Any other mode is a repeating 250 ms poll that snapshots the player and may send a
 * buffering-progress event. The poll shares loaded, wasPlaying and startTime with PageLoadClient
 * and PlayerEventHandler.
 */
package app.playback;

import uk.co.evrelin.iptv.MainActivity;

public final class ActivityTask implements Runnable {
    /**
     * Only 0 and 1 have their own branch; every other value runs the polling branch.
     */
    public final int mode;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                this.activity.mainHandler.post(new tasks.DispatchRunnable(4, this));
                return;
            }
            case 1: {
                activity.downloading = false;
                // A null downloadError counts as success.
                if (activity.downloadError == null) {
                    this.activity.showErrorPage("Downloaded. Follow the installer on screen; the app reopens when it is done.",
                            "#8be28b");
                } else {
                    // urlIndex moves on only after a failure; success leaves it as it was.
                    activity.urlIndex++;
                    this.activity.showErrorPage("Download failed (" + this.activity.downloadError
                            + ").<br>Check the internet connection and press <b>OK</b> to try again.", "#ff8a8a");
                }
                return;
            }
            default: {
                MainActivity.snapshotPlayer(this.activity);
                // Progress events go out only before the first ready state, while streamUrl
                // is set and loaded is true.
                if (!activity.wasPlaying && activity.streamUrl != null && activity.loaded) {
                    long now = System.currentTimeMillis();
                    // Example: startTime 10000 and now 11200 gives 1200 > 1000, so an event goes
                    // out; now 10900 gives 900 and waits for a later tick.
                    if (now - activity.startTime > 1000L) {
                        // reset flag and send progress event
                        activity.loaded = false;
                        // The clock restarts from the send time, so the next event needs another
                        // full second and loaded set true again.
                        this.activity.startTime = System.currentTimeMillis();
                        this.activity.sendNativeEvent("buffering-progress", null);
                    }
                }
                // run again
                this.activity.mainHandler.postDelayed(this, 250L);
                return;
            }
        }
    }
}
