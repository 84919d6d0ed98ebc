// Stand-in for media3's DefaultAllocator (buffer memory for the load control); it allocates nothing.
package buffer;

public final class AllocatorFactory {
}
