/*
 * Forwards each focus change to a wrapped listener through a handler bound to the given handler's
 * looper.
 */
package audio.focus;

import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Handler;

import util.PlayerUtil;

public final class HandlerFocusListener implements OnAudioFocusChangeListener {
    public final Handler handler;
    public final OnAudioFocusChangeListener listener;
 
    public HandlerFocusListener(OnAudioFocusChangeListener onAudioFocusChangeListener,
        Handler handler) {
      this.listener = onAudioFocusChangeListener;
      // Creates a fresh Handler on the same looper; a null handler throws here.
      this.handler = new Handler(handler.getLooper());
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
      PlayerUtil.postOrRun(
          handler,
          () -> listener.onAudioFocusChange(focusChange));
    }
}
