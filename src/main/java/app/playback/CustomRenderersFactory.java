/*
 * Supplies the player's renderers by extending NextRenderersFactory: audio goes through a sink
 * built here with fixed default capabilities, and video renderers come from the parent with the
 * caller's extension renderer mode overridden.
 */
package app.playback;

import android.content.Context;
import android.os.Handler;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

import java.util.ArrayList;

import player.AudioCapabilities;
import player.AudioSink;
import player.MediaCodecSelector;
import player.VideoRendererEventListener;

public final class CustomRenderersFactory extends NextRenderersFactory {
    @Override
    public final AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        AudioSink.Builder builder = new AudioSink.Builder(context);
        // Capabilities are always AudioCapabilities.DEFAULT whatever the context; only the two
        // flags come from the caller.
        builder.audioCapabilities = AudioCapabilities.DEFAULT;
        builder.enableFloatOutput = enableFloatOutput;
        builder.enableAudioTrackPlaybackParams = enableAudioTrackPlaybackParams;
        return builder.build();
    }

    @Override
    public final void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList out) {
        // the extension renderer mode is always forced to 1
        super.buildVideoRenderers(context, 1, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
    }

    /**
     * Only forwards the context; all renderer choices come from the two overrides above.
     */
    public CustomRenderersFactory(Context context) {
        super(context);
    }
}
