// Stand-in for media3's ExoPlayer.Builder: the context and suppliers the engine is built from.
package player;

import android.content.Context;

public final class PlayerBuilder {
    public final Context context;
    public final ProviderHolder renderersFactory;
    public final ProviderHolder mediaSourceFactory;
    public ProviderHolder loadControlSupplier;
    public boolean built;

    public PlayerBuilder(Context context, ProviderHolder renderersFactory, ProviderHolder mediaSourceFactory) {
        this.context = context;
        this.renderersFactory = renderersFactory;
        this.mediaSourceFactory = mediaSourceFactory;
    }
}
