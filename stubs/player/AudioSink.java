// Stand-in for media3's AudioSink and DefaultAudioSink.Builder: holds the sink's settings; plays nothing.
package player;

import android.content.Context;

public final class AudioSink {
    public final AudioCapabilities audioCapabilities;
    public final boolean enableFloatOutput;
    public final boolean enableAudioTrackPlaybackParams;

    AudioSink(Builder builder) {
        audioCapabilities = builder.audioCapabilities;
        enableFloatOutput = builder.enableFloatOutput;
        enableAudioTrackPlaybackParams = builder.enableAudioTrackPlaybackParams;
    }

    public static final class Builder {
        public final Context context;
        public AudioCapabilities audioCapabilities = AudioCapabilities.DEFAULT;
        public boolean enableFloatOutput;
        public boolean enableAudioTrackPlaybackParams;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Builds a settings holder; media3's builder returns a DefaultAudioSink writing to an
         * AudioTrack.
         */
        public AudioSink build() {
            return new AudioSink(this);
        }
    }
}
