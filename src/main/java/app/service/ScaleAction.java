/*
 * Sets the holder's player to a stored playback speed each time the action is applied; the session
 * is not used.
 */
package app.service;

public final class ScaleAction implements Action {

  public final Holder owner;
  public final float value;

  public ScaleAction(Holder owner, float value) {
    this.owner = owner;
    this.value = value;
  }

  @Override
  public final void apply(Session session) {
    owner.host.player.setSpeed(value);
  }
}
