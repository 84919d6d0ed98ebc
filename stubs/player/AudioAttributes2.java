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

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioAttributes2 && ((AudioAttributes2) o).usage == usage
                && ((AudioAttributes2) o).contentType == contentType;
    }

    @Override
    public int hashCode() {
        return 31 * usage + contentType;
    }

    public AudioAttributes getPlatformAttributes() {
        return new AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build();
    }
}
