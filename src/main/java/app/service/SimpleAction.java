/*
 * Maps a kind fixed at construction to one player or host command, which runs on the holder's
 * player when apply is called. The constructor that takes an ItemUpdate always selects kind 0.
 */
package app.service;

import concurrent.Result;
import items.ItemUpdate;
import util.PlayerUtil;

public final class SimpleAction implements Action {



  public SimpleAction(Holder owner, ItemUpdate update) {
    this.owner = owner;
    this.kind = 0;
  }

  public SimpleAction(Holder owner, int kind) {
    this.owner = owner;

    this.kind = kind;

  }

  @Override
  public final void apply(Session session) {
    switch (kind) {
      case 0: {
          Holder holder = owner;
          Host host = holder.host;
        Player player = holder.host.player;
        // Kind 0 acts only when the player has a current item; it then passes the session to
        // host.onCommand.
        if (player.getCurrentItem() != null) {
          host.onCommand(session);
          Result.completed(new CommandResult(-6));
        }
        return;
      }
      case 1: {
        owner.host.player.seekBack();
        return;
      }
      case 2: {
        owner.host.player.volumeUp();
        return;
      }
      case 3: {
        owner.host.player.seekForward();
        return;
      }
      case 4: {
        owner.host.player.volumeDown();
        return;
      }
      case 5: {
        owner.host.player.reset();
        return;
      }
      case 6: {
        owner.host.player.toggle();
        return;
      }
      case 7: {
        Holder holder = owner;
        Player player = holder.host.player;
        // shouldShowPlay decides using the player and the host's playWhenSuppressed flag. When it
        // returns false, play runs only if the player is non-null and reports command 1 as
        // available.
        if (PlayerUtil.shouldShowPlay(player, holder.host.playWhenSuppressed)) {
          PlayerUtil.handlePlay(player);
        }  else if (player != null && player.isCommandAvailable(1)) {
          player.play();
        }
        return;
      }
      case 8: {
        owner.host.player.mute();
        return;
      }
      case 9: {
        owner.host.player.pause();
        return;
      }
      case 10: {
        owner.host.close(session, true);
        return;
      }
      // Kinds outside 0 to 10 play directly under the same null and command-1 check, but without
      // kind 7's shouldShowPlay step.
      default:{
        Holder holder = owner;
        Player player = holder.host.player;
        if (player != null && player.isCommandAvailable(1)) {
          player.play();
        }
        return;
      }
    }
  }
  public final Holder owner;

  public final int kind;
}
