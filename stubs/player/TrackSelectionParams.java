// Stand-in for media3's TrackSelectionParameters, its Builder and TrackSelectionOverride: at most
// one override, the group to play and the track indices in it.
package player;

import java.util.List;

public final class TrackSelectionParams {
    public final Override override;

    public TrackSelectionParams(Builder builder) {
        this.override = builder.override;
    }

    public static final class Builder {
        public Override override;

        public Builder(TrackSelectionParams from) {
            if (from != null) override = from.override;
        }

        public Builder setOverride(Override override) {
            this.override = override;
            return this;
        }
    }

    public static final class Override {
        public final TrackGroup group;
        public final List trackIndices;

        public Override(TrackGroup group, List trackIndices) {
            this.group = group;
            this.trackIndices = trackIndices;
        }
    }
}
