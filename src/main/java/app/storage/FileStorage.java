/*
 * Read-only SeekableStorage over a file. open must run first: it connects by a file URL, wraps the
 * input stream in a 4096-byte BufferedSeekableStream and takes the stream length as the limit that
 * seek checks against. read then pulls from that stream at its current position.
 */
package app.storage;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileStorage implements SeekableStorage {

	private FileConnection connection;
	private int limit;

	private BufferedSeekableStream cache;

	public FileStorage() {
		cache = null;
	}

	public void open(String name) {

		try {
			// Any failure here is rethrown as a RuntimeException that keeps only the original
			// exception's text.
			connection = (FileConnection) Connector.open("file://" + name);
			cache = new BufferedSeekableStream(4096, connection.openInputStream());

		} catch (Exception e) {

			throw new RuntimeException(e.toString());
		}

		limit = cache.getLength();
	}

	protected void seekStream(int curpos) throws IOException {

		cache.seek(curpos);
	}

	public void seek(int newpos) throws IOException {

		// Only offsets from 0 to limit minus one pass through to the stream.
		if (newpos >= 0 && newpos < limit) {
			seekStream(newpos);
		}
		else {
			throw new IOException("seek offset out of range: " + newpos + " not in [0," + limit
					+ "]");
		}
	}

	public int write(byte[] b, int offset, int length) throws IOException {

		throw new IOException("write out of range");
	}

	public int read(byte[] b, int offset, int length) throws IOException {

		// The request is clamped to the room after offset, so a 10-byte array at offset 4 takes at
		// most 6 bytes.
		int len = Math.min(b.length - offset, length);

		if (cache == null) {
			seekStream(0);
		}

		int rlen = len;

		while (len > 0) {

			int cnt = cache.read(b, offset, len);
			if (cnt < 0) {
				// At end of stream, read returns the bytes copied so far, or the stream's negative
				// result if it copied none.
				return (len == rlen) ? cnt : rlen - len;
			}

			len -= cnt;
			offset += cnt;
		}

		return rlen;
	}

	public int length() {

		return limit;
	}

	public boolean isReadOnly() {

		return true;
	}
}
