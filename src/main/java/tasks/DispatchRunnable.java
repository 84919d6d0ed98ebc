package tasks;

import app.playback.ActivityTask;

/** Kind 4 tells the page of the target ActivityTask's activity that the recordings list changed. */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4: {
                ((ActivityTask) this.target).activity.sendNativeEvent("recordings", null);
                return;
            }
            default:
                return;
        }
    }
}
