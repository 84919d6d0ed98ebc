// Stand-in for media3's Util: the SDK level, handler posting and the play-button rules.
package util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.service.Player;

public final class PlayerUtil {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    // Runs r at once on the handler's own thread, else posts it there.
    public static boolean postOrRun(Handler handler, Runnable r) {
        if (handler.getLooper() == Looper.myLooper()) {
            r.run();
            return true;
        }
        return handler.post(r);
    }

    // True when a play button should show: no player, not playing, idle or ended (the engine
    // never suppresses playback, so playIfSuppressed changes nothing).
    public static boolean shouldShowPlay(Player player, boolean playIfSuppressed) {
        if (player == null) return true;
        int state = player.controller.getPlaybackState();
        return !player.controller.getPlayWhenReady() || state == 1 || state == 4;
    }

    // Prepares an idle player, restarts an ended one, then plays.
    public static void handlePlay(Player player) {
        int state = player.controller.getPlaybackState();
        if (state == 1) player.controller.prepare();
        else if (state == 4) player.controller.seekTo(0);
        player.play();
    }
}
