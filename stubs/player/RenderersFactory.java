// Stand-in for media3's DefaultRenderersFactory: keeps the extension and fallback settings and
// names the renderers it would build.
package player;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

public class RenderersFactory {
    public final Context context;
    public int extensionRendererMode;
    public boolean enableDecoderFallback;

    public RenderersFactory(Context context) {
        this.context = context;
    }

    public RenderersFactory setExtensionRendererMode(int mode) {
        extensionRendererMode = mode;
        return this;
    }

    public RenderersFactory setEnableDecoderFallback(boolean enabled) {
        enableDecoderFallback = enabled;
        return this;
    }

    public AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        return new AudioSink.Builder(context).build();
    }

    /**
     * Adds one text line rather than a video renderer as DefaultRenderersFactory does, ignoring
     * every argument but the mode.
     */
    public void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList out) {
        out.add("video renderer, extension mode " + extensionRendererMode);
    }
}
