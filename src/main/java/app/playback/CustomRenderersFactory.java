package app.playback;

import D.B_2;

import K.u_2;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.video.D_2;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

import java.util.ArrayList;

public final class CustomRenderersFactory extends NextRenderersFactory {
    @Override
    public final D.t_2 buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        B_2 builder = new B_2(context);
        D.d_2 audioCapabilities = D.d_2.c;
        builder.b = audioCapabilities;
        builder.d = enableFloatOutput;
        builder.e = enableAudioTrackPlaybackParams;
        return builder.a();
    }

    @Override
    public final void buildVideoRenderers(Context context, int extensionRendererMode, u_2 mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, D_2 eventListener, long allowedVideoJoiningTimeMs, ArrayList out) {
        // the extension renderer mode is always forced to 1
        super.buildVideoRenderers(context, 1, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
    }

    public CustomRenderersFactory(Context context) {
        super(context);
    }
}
