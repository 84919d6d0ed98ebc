// Stand-in for media3's VideoRendererEventListener.
package player;

public interface VideoRendererEventListener {
}
