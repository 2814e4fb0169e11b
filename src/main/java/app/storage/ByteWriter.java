/*
 * Declares a callback that accepts a count of bytes starting at an offset.
 */
package app.storage;

public interface ByteWriter {
    void writeBytes(byte[] bytes, int offset, int count);
}
