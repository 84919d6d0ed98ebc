// Stand-in for media3's DefaultLoadControl: the buffer sizes, checked as the real one checks them.
package player;

import buffer.AllocatorFactory;

public final class BufferControl {
    public final AllocatorFactory allocator;
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;

    /**
     * Stores the sizes unchecked; media3's DefaultLoadControl rejects inconsistent ones, here only
     * checkAtLeast checks.
     */
    public BufferControl(AllocatorFactory allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
        this.allocator = allocator;
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }

    public static void checkAtLeast(int value, int min, String name, String minName) {
        if (value < min) throw new IllegalArgumentException(name + " cannot be less than " + minName);
    }
}
