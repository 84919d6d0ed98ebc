// Stand-in for media3's PlayerView: a FrameLayout that holds the player it shows and its resize mode.
// It renders no video.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import player.PlaybackEngine;

public final class PlayerView extends FrameLayout {
    public PlaybackEngine player;
    public int resizeMode;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(PlaybackEngine player) {
        this.player = player;
    }

    public PlaybackEngine getPlayer() {
        return player;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }
}
