/*
 * Carries one of three small player jobs selected by kind, with run dispatching to a static
 * handler. The two settings jobs save a boolean in the private "gv" preferences under "swaudio" or
 * "bigbuf", drop the current stream, release the bridge and the player, build a new player with
 * createPlayer, and reset tracks, position, duration and state to IDLE. The layout constructor
 * fixes the kind to KIND_CROP_AUDIO, and that handler only clears flag.
 */
package app.playback;

import android.content.Context;

import androidx.media3.ui.AspectRatioFrameLayout;

public final class PlayerSettingRunnable implements Runnable {
  // The three tasks run on the main thread: persist the audio toggle, persist
  // the buffer-size toggle (both of which release the player and reset the
  // playback state), and clear the flag for the layout.
  public static final int KIND_SETTINGS_AUDIO = 0, KIND_SETTINGS_BUFFER = 1,
      KIND_CROP_AUDIO = 2;

  public final int kind;
  public final Object target;
  /**
   * Not final because runCropAudio resets it.
   */
  public boolean flag;

  /**
   * Used for the two settings kinds; any other kind reaches runCropAudio.
   */
  public PlayerSettingRunnable(WebBridge bridge, boolean flag, int kind) {
    this.kind = kind;
    target = bridge;
    this.flag = flag;
  }
  /**
   * flag keeps its default of false.
   */
  public PlayerSettingRunnable(AspectRatioFrameLayout content) {
    kind = KIND_CROP_AUDIO;
    target = content;
  }
  @Override
  public final void run() {
    switch (kind) {
      case KIND_SETTINGS_AUDIO:
        runSettingsAudio(this);
        return;
      case KIND_SETTINGS_BUFFER:
        runSettingsBuffer(this);
        return;
      default:
        runCropAudio(this);
    }
  }

static void runSettingsAudio(PlayerSettingRunnable t) {
  WebBridge b = (WebBridge) t.target;
  boolean on = t.flag;
  try {
    // apply saves asynchronously; a failure is swallowed so the player reset below still runs.
    b.activity.getSharedPreferences("gv", Context.MODE_PRIVATE).edit()
        .putBoolean("swaudio", on).apply();
  } catch (Exception e) { }
  // Clearing these first means the rebuilt player starts with no stream and is not marked as
  // playing.
  b.activity.streamUrl = null;
  b.activity.wasPlaying = false;
  if (b.activity.player != null) {
    // The bridge is released before the player, and the field is nulled so no released player
    // stays referenced.
    b.activity.releaseBridge();
    b.activity.player.release();
    b.activity.player = null;
  }
  b.activity.createPlayer();
  // Reset after createPlayer to an empty track list "[]", position 0, duration 0 and state "IDLE".
  b.activity.tracksJson = "[]";
  b.activity.positionMs = 0;
  b.activity.durationMs = 0;
  b.activity.playbackState = "IDLE";

}
/** Persist the buffer toggle, release the player and reset the playback
* state. */
static void runSettingsBuffer(PlayerSettingRunnable t) {
  WebBridge b = (WebBridge) t.target;
  boolean big = t.flag;
  try {
    b.activity.getSharedPreferences("gv", Context.MODE_PRIVATE).edit()
        .putBoolean("bigbuf", big).apply();
  } catch (Exception e) { }
  // Same reset sequence as the audio toggle, after saving "bigbuf".
  b.activity.streamUrl = null;
  b.activity.wasPlaying = false;
  if (b.activity.player != null) {
    b.activity.releaseBridge();
    b.activity.player.release();
    b.activity.player = null;
  }
  b.activity.createPlayer();
  b.activity.tracksJson = "[]";
  b.activity.positionMs = 0;
  b.activity.durationMs = 0;
  b.activity.playbackState = "IDLE";

}

static void runCropAudio(PlayerSettingRunnable t) {
  t.flag = false;
  int mode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
}
}
