/*
 * Dispatcher is one class whose int kind, fixed at construction, picks what each of its four
 * interface methods does. One instance can therefore serve as a state callback, a command handler,
 * a list sink, or a consumer of a Player or DispatchRunnable. A kind that throws in handle can
 * still be valid in accept; for example, kind 19 throws ClassCastException in handle but runs a
 * DispatchRunnable in accept. Callers must pair each instance with the method its kind is meant
 * for.
 */
package app.service;

import android.os.RemoteException;

import java.util.List;

import concurrent.Result;
import tasks.DispatchRunnable;
import util.Listener;

public final class Dispatcher implements ServiceCallback, Step, Listener, Task {

    /**
     * Kinds 0 and 1 drop the state change. Every other kind passes state unchanged to
     * cb.onChanged, so Dispatcher(5) notifies while Dispatcher(0) stays silent.
     */
    @Override
    public void dispatch(Callback cb, int state) throws RemoteException {
        switch (kind) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            default: {
                cb.onChanged(state);
                break;
            }
        }
    }

    /**
     * Kinds 3, 4, 12, 19, 21, 24 and 26 throw ClassCastException, and kind 9 defers to the host's
     * default handling. Every other kind, including 15, sends the session to host.onCommand and
     * returns an already completed Result holding CommandResult(-6).
     */
    @Override
    public Object handle(Host host, Session s, int token) {
        switch (kind) {
            case 3: {
                throw new ClassCastException();
            }
            case 4: {
                throw new ClassCastException();
            }
            case 9: {
                return host.handleDefault(s);
            }
            case 12: {
                throw new ClassCastException();
            }
            case 15: {
                host.onCommand(s);
                return Result.completed(new CommandResult(-6));
            }
            case 19: {
                throw new ClassCastException();
            }
            case 21: {
                throw new ClassCastException();
            }
            case 24: {
                throw new ClassCastException();
            }
            case 26: {
                throw new ClassCastException();
            }
            default: {
                host.onCommand(s);
                return Result.completed(new CommandResult(-6));
            }
        }
    }

    /**
     * Both branches add all of sinks to the player, so the outcome depends neither on kind (16 or
     * otherwise) nor on session.
     */
    @Override
    public void deliverList(Player player, Session session, List sinks) {
        switch (kind) {
            case 16: {
                player.addAll(sinks);
                break;
            }
            default: {
                player.addAll(sinks);
                break;
            }
        }
    }

    @Override
    public void accept(Object o) {
        // The listed kinds expect o to be a Player and the default expects a DispatchRunnable; any
        // other object fails with ClassCastException.
        switch (kind) {
            case 5: {
                Player p = (Player) o;
                p.play();
                return;
            }
            case 6: {
                Player p = (Player) o;
                p.pause();
                return;
            }
            // Kinds 7 and 17 both make the player ready before stopping its controller. Kind 25
            // also makes it ready but releases the controller instead.
            case 7: {
                Player p = (Player) o;
                p.ensureReady();
                p.controller.stop();
                return;
            }
            case 8: {
                Player p = (Player) o;
                p.seekForward();
                return;
            }
            case 10: {
                Player p = (Player) o;
                p.seekBack();
                return;
            }
            case 11: {
                Player p = (Player) o;
                p.volumeUp();
                return;
            }
            case 13: {
                Player p = (Player) o;
                p.volumeDown();
                return;
            }
            case 14: {
                Player p = (Player) o;
                p.mute();
                return;
            }
            case 17: {
                Player p = (Player) o;
                p.ensureReady();
                p.controller.stop();
                return;
            }
            case 20: {
                Player p = (Player) o;
                p.toggle();
                return;
            }
            case 22: {
                Player p = (Player) o;
                p.reset();
                return;
            }
            case 23: {
                Player p = (Player) o;
                p.next();
                return;
            }
            case 25: {
                Player p = (Player) o;
                p.ensureReady();
                p.controller.release();
                return;
            }
            // Any kind not listed above, such as 0 or 9, runs o as a DispatchRunnable.
            default: {
                DispatchRunnable r = (DispatchRunnable) o;
                r.run();
                return;
            }
        }
    }

    /** Selects which action each method performs. */
    public final int kind;

    /**
     * kind is final, so an instance's behaviour never changes after construction.
     */
    public Dispatcher(int kind) {
        this.kind = kind;
    }

    public Dispatcher(String name, int arg1, int arg2, StringActionRunnable set, int kind) {
        this.kind = kind;
    }

    public Dispatcher(int kind, Object target) {
        this.kind = kind;
    }

    public Dispatcher(Object ignored, Object arg2, int kind) {
        this.kind = kind;
    }
}
