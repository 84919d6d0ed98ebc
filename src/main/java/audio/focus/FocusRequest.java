/*
 * Holds the settings of one audio focus request: gain, listener, handler, attributes and the
 * pause-when-ducked flag. The constructor picks how focus callbacks reach the handler based on
 * platform level. Below 26 it wraps the listener so callbacks are reposted to the handler's
 * looper. At 26 or above it builds a platform request that gets the caller's listener and handler
 * directly. Equality and hashing use only the five settings.
 */
package audio.focus;

import app.service.NotificationHelper;

import player.AudioAttributes;

import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Handler;

import java.util.Objects;

import util.PlayerUtil;

/**
 * Immutable focus request. When PlayerUtil.SDK_INT is 26 or more it also holds a prebuilt platform request.
 */
public final class FocusRequest {
  public final Object platformRequest;
  public final int focusGain;
  public final OnAudioFocusChangeListener listener;
  public final Handler handler;
  public final AudioAttributes attributes;
  public final boolean willPauseWhenDucked;


  public FocusRequest(
      int focusGain,
      OnAudioFocusChangeListener listener,
      Handler handler,
      AudioAttributes audioAttributes,
      boolean willPauseWhenDucked) {
    this.focusGain = focusGain;
    this.handler = handler;
    this.attributes = audioAttributes;
    this.willPauseWhenDucked = willPauseWhenDucked;
    // Below 26 the listener field holds a new HandlerFocusListener rather than the caller's
    // listener.
    if (PlayerUtil.SDK_INT < 26) {
      this.listener = new HandlerFocusListener(listener, handler);
    } else {
      this.listener = listener;
    }
    if (PlayerUtil.SDK_INT >= 26) {
      // audioAttributes must be non-null on this path, since its platform attributes are read.
      platformRequest =
          NotificationHelper.newAudioFocusRequestBuilder(
                  focusGain)
              .setAudioAttributes(audioAttributes.getPlatformAttributes())
              .setWillPauseWhenDucked(willPauseWhenDucked)
              .setOnAudioFocusChangeListener(listener, handler)
              .build();
    } else {
      platformRequest = null;
    }
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof FocusRequest)) {
      	return false;
    }
    FocusRequest other = (FocusRequest) obj;
    // platformRequest is not compared because it is built from the compared fields.
    return focusGain == other.focusGain
        && willPauseWhenDucked == other.willPauseWhenDucked
        && Objects.equals(listener, other.listener)
        && Objects.equals(handler, other.handler)
        && Objects.equals(attributes, other.attributes);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(focusGain, listener, handler, attributes, willPauseWhenDucked);
  }
}
