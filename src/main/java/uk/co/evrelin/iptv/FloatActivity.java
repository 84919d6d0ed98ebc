package uk.co.evrelin.iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Rational;

import androidx.media3.ui.PlayerView;

import app.service.NotificationHelper;

/**
 * The floating player: shows the main player in its own view in picture-in-picture. When it ends,
 * the main activity gets its player and full-size web view back, and comes to the front after a
 * Play/Pause (returnToMain).
 */
public class FloatActivity extends Activity {
    public static volatile FloatActivity instance;
    public boolean returnToMain;
    public PlayerView playerView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        playerView = new PlayerView(this);
        setContentView(playerView);
        MainActivity main = MainActivity.instance;
        if (main != null && main.player != null) {
            main.playerView.setPlayer(null);
            playerView.setPlayer(main.player);
        }
        NotificationHelper.enterPictureInPictureMode(this,
                NotificationHelper.newPictureInPictureParamsBuilder().setAspectRatio(new Rational(16, 9)).build());
    }

    @Override
    public final void onDestroy() {
        if (instance == this) instance = null;
        MainActivity.floatVisible = false;
        playerView.setPlayer(null);
        MainActivity main = MainActivity.instance;
        if (main != null) {
            main.removeOverlay();
            main.playerView.setPlayer(main.player);
            if (returnToMain) {
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        }
        super.onDestroy();
    }
}
