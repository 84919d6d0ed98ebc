/*
 * Clips a view to its current width and height with corners rounded at a 28-pixel radius.
 */
package app.playback;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** The view's bounds with rounded corners. */
public final class RoundedOutlineProvider extends ViewOutlineProvider {
    @Override
    public final void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 28f);
    }
}
