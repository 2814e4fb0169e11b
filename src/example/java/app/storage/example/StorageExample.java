/*
 * Shows SeekableStorage in a MIDlet. It opens a device file through FileStorage, prints its length
 * and the bytes at its midpoint, then tries a one-byte write and reports a refusal. It then opens
 * a bundle through RecordStoreFile, writes four bytes at its midpoint and reads them back. An
 * IOException outside the inner try skips the remaining steps and prints a stack trace.
 */
package app.storage.example;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import app.storage.FileStorage;
import app.storage.RecordStoreFile;
import app.storage.SeekableStorage;

/**
 * An example MIDlet: reads the middle of a file of the device's file system
 * (system property example.file, e.g. /root1/data.bin) and writes to the
 * middle of a bundled resource (system property example.bundle).
 */
public class StorageExample extends MIDlet {

	protected void startApp() {

		try {
			SeekableStorage file = new FileStorage();
			file.open(System.getProperty("example.file"));
			System.out.println("file length: " + file.length());
			print(file, file.length() / 2);

			try {
				// The write has its own try so that a refused write is reported and the bundle
				// steps still run.
				file.write(new byte[1], 0, 1);
			} catch (IOException e) {
				System.out.println("file write refused: " + e.getMessage());
			}

			SeekableStorage bundle = new RecordStoreFile();
			bundle.open(System.getProperty("example.bundle"));
			System.out.println("bundle length: " + bundle.length());

			// Integer division rounds down, e.g. a length of 25000 gives position 12500.
			int pos = bundle.length() / 2;
			bundle.seek(pos);
			bundle.write(new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE }, 0, 4);
			System.out.println("bundle wrote CAFEBABE at " + pos);
			// print seeks to pos itself, so the dump starts where the four bytes were written,
			// wherever the write left the position.
			print(bundle, pos);

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Sits outside the try, so the MIDlet ends even after an IOException.
		notifyDestroyed();
	}

	private static void print(SeekableStorage storage, int pos) throws IOException {

		// Reads at most 16 bytes and fewer near the end, e.g. length 25000 and pos 24990 give 10.
		byte[] b = new byte[Math.min(16, storage.length() - pos)];
		storage.seek(pos);
		storage.read(b, 0, b.length);

		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// OR-ing in 0x100 always yields three hex digits, so substring(1) keeps two with any
			// leading zero, e.g. byte 0x0A gives "10a" and then "0a".
			hex.append(Integer.toHexString(0x100 | (b[i] & 0xFF)).substring(1));
		}
		System.out.println("bytes at " + pos + ": " + hex);
	}

	protected void pauseApp() {

	}

	protected void destroyApp(boolean unconditional) {

	}
}
