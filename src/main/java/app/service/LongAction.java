/*
 * Holds a long amount and an owner object for two uses. As an Action, kind picks between setting
 * the player's mode and seeking. As a Step, it replaces the host's media items with the owner.
 */
package app.service;

import collect.Defaults;
import player.TimelineItem;

public final class LongAction implements Action, Step {

  public final Object owner;
  public final long amount;

  public LongAction(int kind, long amount, Object owner) {

    this.kind = kind;
    this.owner = owner;
    this.amount = amount;
  }

  @Override
  public void apply(Session session) {
    switch (kind) {
      case 0: {
        Holder holder = (Holder) owner;
        // The cast narrows amount to int, so only its low 32 bits reach setMode.
        holder.host.player.setMode((int) amount);
        return;
      }
      default: {
        Holder holder = (Holder) owner;
        holder.host.player.seekTo(amount);
        break;
      }
    }
  }

  @Override
  public Object handle(Host host, Session session, int ignored) {
    // Here owner must be a TimelineItem, though apply needs a Holder. It becomes a one-item list
    // that starts at index 0 and position amount.
    return host.setMediaItems(session, Defaults.listOf((TimelineItem) owner), 0,
        amount);
  }

  public final int kind;
}
