package app.playback;

import B.N_2;

import O0.I_2;

import java.util.List;

import u.i0_2;
import u.n0_2;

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
        N_2 p = h.activity.player;
        if (p == null) return;
        List groups = p.C().a;
        if (this.index < 0 || this.index >= groups.size()) return;
        N_2 player = h.activity.player;
        Q.k_2 prev = (Q.k_2) player.E();
        Q.j_2 ov = new Q.j_2(prev);
        ov.h(new i0_2(((n0_2) groups.get(this.index)).b, I_2.p(0)));
        Q.k_2 parms = new Q.k_2(ov);
        player.B(parms);
    }
}
