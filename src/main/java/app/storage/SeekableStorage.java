/*
 * Random-access byte storage: open a named source, seek, then read or write at the current
 * position.
 */
package app.storage;

import java.io.IOException;

public interface SeekableStorage {

    public void seek(int offset) throws IOException;

    public int write(byte[] b, int offset, int length) throws IOException;

    public int read(byte[] b, int offset, int length) throws IOException;

    public int length();

    public boolean isReadOnly();

    public void open(String name);
}
