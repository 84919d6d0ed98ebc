// Stand-in for media3's AudioCapabilities; DEFAULT is plain stereo PCM.
package player;

public final class AudioCapabilities {
    public static final AudioCapabilities DEFAULT = new AudioCapabilities();
}
