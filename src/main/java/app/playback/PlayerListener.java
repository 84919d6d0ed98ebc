package app.playback;

import uk.co.evrelin.iptv.MainActivity;

import z.B_2;

public final class PlayerListener implements B_2 {
    public final MainActivity activity;

    public PlayerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final void a(z.l source, boolean isNetwork) {}
    @Override public final void b(z.l source, boolean isNetwork, int bytes) { activity.loaded = true; }
    @Override public final void c(z.l source, boolean isNetwork) { activity.loaded = true; }
}
