package app.service;

import android.media.session.MediaSession;

import java.util.List;

import concurrent.Result;

/** The session's side: its id, its player and the platform session it releases. */
public final class Host {
    public final String id;
    public final Player player;
    public final MediaSession session;
    public boolean playWhenSuppressed;

    public Host(String id, Player player, MediaSession session) {
        this.id = id;
        this.player = player;
        this.session = session;
    }

    /** A controller's command on the current item: an idle player is prepared. */
    public void onCommand(Session s) {
        player.controller.prepare();
    }

    public Object handleDefault(Session s) {
        return Result.completed(new CommandResult(-6));
    }

    public Object setMediaItems(Session s, List items, int startIndex, long startPositionMs) {
        player.controller.clearMediaItems();
        player.addAll(items);
        player.controller.currentIndex = startIndex;
        player.seekTo(startPositionMs);
        return Result.completed(new CommandResult(0));
    }

    /** A controller leaves; with stop the player stops too. */
    public void close(Session s, boolean stop) {
        if (stop) player.controller.stop();
    }

    public void release() {
        session.release();
    }
}
