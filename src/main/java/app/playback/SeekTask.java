package app.playback;

import B.N_2;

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
        N_2 p = h.activity.player;
        if (p != null) p.f0(p.Y(), (long) this.position, false);
        h.activity.positionMs = (long) this.position;
    }
}
