// Stand-in for media3's AudioAttributes: gives the platform attributes (media usage by default).
package player;

import android.media.AudioAttributes;

public final class AudioAttributes2 {
    public final int usage;
    public final int contentType;

    public AudioAttributes2(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public AudioAttributes getPlatformAttributes() {
        return new AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build();
    }
}
