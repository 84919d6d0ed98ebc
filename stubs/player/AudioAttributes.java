// Stand-in for media3's AudioAttributes: usage and content type, and the platform attributes they give.
package player;

public final class AudioAttributes {
    /**
     * Only usage and content type; media3's also holds flags and capture policy.
     */
    public final int usage;
    public final int contentType;

    public AudioAttributes(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioAttributes && ((AudioAttributes) o).usage == usage
                && ((AudioAttributes) o).contentType == contentType;
    }

    @Override
    public int hashCode() {
        return 31 * usage + contentType;
    }

    public android.media.AudioAttributes getPlatformAttributes() {
        return new android.media.AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build();
    }
}
