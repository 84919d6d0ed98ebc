// Stand-in for the suppliers media3's ExoPlayer.Builder takes: kind 0 a given load control, kind 1
// the renderers factory, kind 2 the media source factory's context.
package player;

import android.content.Context;

public final class ProviderHolder {
    public final int kind;
    public final Object value;

    public ProviderHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    // Made from the context: kind 1 builds a default renderers factory.
    public ProviderHolder(Context context, int kind) {
        this(kind, kind == 1 ? new RenderersFactory(context) : context);
    }
}
