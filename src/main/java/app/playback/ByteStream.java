/*
 * Declares a byte-array output stream that adds nothing to its base class.
 */
package app.playback;

public final class ByteStream extends java.io.ByteArrayOutputStream {
}
