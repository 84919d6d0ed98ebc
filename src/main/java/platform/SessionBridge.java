/*
 * Receives platform media-session transport controls and turns them into app.service actions on
 * the main player. The constructor opens a MediaSession, wraps the engine in a Player and a Host,
 * and registers the bridge in SESSIONS. Only then does it set this object as the callback on the
 * main looper and activate the session. Most callbacks first build a Session from the calling
 * controller's package name. Stop and skip-to-next go through a Dispatcher on the Player instead,
 * and custom actions go to the supplied Step.
 */
package platform;

import android.content.Context;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import app.service.Dispatcher;
import app.service.Holder;
import app.service.Host;
import app.service.LongAction;
import app.service.Player;
import app.service.ScaleAction;
import app.service.Session;
import app.service.SimpleAction;
import app.service.Step;

import collect.MediaSourceInfo;

import player.BoundedCache;
import player.PlaybackEngine;

/**
 * The app's media session over the main player. It registers itself in SESSIONS, opens a platform
 * MediaSession and carries each transport control out through the app.service actions.
 */
public final class SessionBridge extends MediaSession.Callback {
    public static final Object LOCK = new Object();
    /**
     * Keyed by Host id, with access under LOCK. The constructor always passes an empty id, so a
     * new bridge replaces the previous entry.
     */
    public static final HashMap<String, SessionBridge> SESSIONS = new HashMap<>();

    public final Host impl;
    public final Holder holder;
    public final Step callback;

    public SessionBridge(Context context, PlaybackEngine player, MediaSourceInfo activity, MediaSourceInfo buttons,
            MediaSourceInfo commands, BoundedCache commandCache, Bundle tokenExtras, Bundle sessionExtras, Step callback) {
        MediaSession session = new MediaSession(context, "gv");
        session.setExtras(sessionExtras);
        this.impl = new Host("", new Player(context, player), session);
        this.holder = new Holder(impl);
        this.callback = callback;
        synchronized (LOCK) {
            SESSIONS.put(impl.id, this);
        }
        session.setCallback(this, new Handler(Looper.getMainLooper()));
        session.setActive(true);
    }

    final Session controller() {
        // getCurrentControllerInfo is only valid while a MediaSession.Callback method is running,
        // so this is called from inside each callback.
        return new Session(impl.session.getCurrentControllerInfo().getPackageName());
    }

    @Override
    public void onPlay() {
        new SimpleAction(holder, 7).apply(controller());
    }

    @Override
    public void onPause() {
        new SimpleAction(holder, 9).apply(controller());
    }

    @Override
    public void onStop() {
        new Dispatcher(7).accept(impl.player);
    }

    @Override
    public void onFastForward() {
        new SimpleAction(holder, 3).apply(controller());
    }

    @Override
    public void onRewind() {
        new SimpleAction(holder, 1).apply(controller());
    }

    @Override
    public void onSkipToNext() {
        new Dispatcher(23).accept(impl.player);
    }

    @Override
    public void onSeekTo(long positionMs) {
        new LongAction(1, positionMs, holder).apply(controller());
    }

    @Override
    public void onSetPlaybackSpeed(float speed) {
        new ScaleAction(holder, speed).apply(controller());
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        // The action name and extras are not passed on; the Step gets the host, the controller and
        // token 0.
        callback.handle(impl, controller(), 0);
    }
}
