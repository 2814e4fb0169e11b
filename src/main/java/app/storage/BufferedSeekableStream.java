package app.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * A seekable view of an input stream that can neither mark nor reset: the
 * whole stream is read into memory when the object is made, into a buffer of
 * bufferSize bytes that doubles whenever it is full.
 */
public class BufferedSeekableStream {

	private byte[] data;
	private int length;
	private int position;

	/**
	 * The stream is fully read and closed here. A buffer of 4096 grows to 8192, then 16384, for a
	 * 10000-byte stream.
	 */
	public BufferedSeekableStream(int bufferSize, InputStream in) throws IOException {

		data = new byte[bufferSize];

		int cnt;
		while ((cnt = in.read(data, length, data.length - length)) >= 0) {

			length += cnt;

			// Growing as soon as the buffer is full keeps the next read length above zero.
			if (length == data.length) {
				byte[] grown = new byte[data.length * 2];
				System.arraycopy(data, 0, grown, 0, length);
				data = grown;
			}
		}

		in.close();
	}

	public int getLength() {

		return length;
	}

	public void seek(int pos) throws IOException {

		position = pos;
	}

	public int read(byte[] b, int off, int len) throws IOException {

		// Returns -1 at or past the end. Near the end it returns fewer bytes than asked.
		if (position >= length) {
			return -1;
		}

		int cnt = Math.min(len, length - position);
		System.arraycopy(data, position, b, off, cnt);
		position += cnt;

		return cnt;
	}
}
