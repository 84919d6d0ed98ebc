// Stand-in for NextLib's NextRenderersFactory (media3 renderers with FFmpeg extension decoders).
package io.github.anilbeesetti.nextlib.media3ext.ffdecoder;

import android.content.Context;

import player.RenderersFactory;

public class NextRenderersFactory extends RenderersFactory {
    public NextRenderersFactory(Context context) {
        super(context);
    }
}
