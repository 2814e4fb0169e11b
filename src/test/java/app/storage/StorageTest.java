/*
 * Tests FileStorage and RecordStoreFile against one 25000-byte pattern under the MicroEmulator
 * runtime. Before each test, a new emulator gets an in-memory record store manager and a file
 * system rooted at a temporary folder. The open helper writes the pattern to disk and opens it by
 * name: FileStorage paths are resolved under that root and bundles under the test classes folder.
 * The tests check lengths, reads after seeks, clipped reads at the end, and refused file writes.
 * They also check that bundle writes are seen after reopening and that a record store with an
 * extra record yields the original content.
 */
package app.storage;

import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.cldc.file.FileSystem;
import org.microemu.util.MemoryRecordStoreManager;

public class StorageTest {

	@Rule
	public TemporaryFolder fsRoot = new TemporaryFolder();

	private final byte[] content = new byte[25000];

	@Before
	public void startEmulator() {

		Common emulator = new Common(null);
		MIDletBridge.setMicroEmulator(emulator);
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		Hashtable params = new Hashtable();
		params.put("fsRoot", fsRoot.getRoot().getPath());
		// Maps emulator paths such as /root1/a.bin under the temporary folder, where open writes
		// the matching file.
		new FileSystem().registerImplementation(params);

		for (int i = 0; i < content.length; i++) {
			// Adding i / 251 shifts the sequence every 251 bytes, so that i * 7 alone doesn't
			// repeat every 256 bytes. For example, byte 256 is (1792 + 1) & 0xFF = 1, while byte 0
			// is 0, so a read at a wrong offset shows up.
			content[i] = (byte) (i * 7 + i / 251);
		}
	}

	private static byte[] read(SeekableStorage storage, int pos, int count) throws IOException {

		byte[] b = new byte[count];
		storage.seek(pos);
		// Asserting the count makes a short read fail the test instead of leaving trailing zeros
		// in b.
		assertEquals(count, storage.read(b, 0, count));
		return b;
	}

	// Writes the content as the file name in folder, then opens it by that name.
	private SeekableStorage open(SeekableStorage storage, File folder, String name) throws Exception {

		File file = new File(folder, name);
		// Creates /root1 for file paths; a bare bundle name needs no new directory.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		storage.open(name);
		return storage;
	}

	// RecordStoreFile.open reads the bundle from the test classes folder.
	private SeekableStorage openBundle(String name) throws Exception {

		// getResource("/") resolves to the root of the test classes on the class path.
		return open(new RecordStoreFile(), new File(StorageTest.class.getResource("/").toURI()), name);
	}

	@Test
	public void fileStorageReadsAfterForwardAndBackwardSeeks() throws Exception {

		SeekableStorage storage = open(new FileStorage(), fsRoot.getRoot(), "/root1/a.bin");

		assertEquals(25000, storage.length());
		assertArrayEquals(copyOfRange(content, 16000, 19000), read(storage, 16000, 3000));
		// Reading at 100 after 16000 checks a backward seek following a forward one.
		assertArrayEquals(copyOfRange(content, 100, 5100), read(storage, 100, 5000));

		storage.seek(24990);
		// Only 10 bytes remain from 24990 to 25000, so the read is clipped to 10 instead of 100.
		assertEquals(10, storage.read(new byte[100], 0, 100));
	}

	@Test
	public void fileStorageRefusesWriteAndSeekToLength() throws Exception {

		SeekableStorage storage = open(new FileStorage(), fsRoot.getRoot(), "/root1/a.bin");

		try {
			storage.write(new byte[1], 0, 1);
			fail("write accepted");
		} catch (IOException expected) {
		}
		try {
			// Position 25000 is one past the last byte, and seeking there is expected to throw.
			storage.seek(storage.length());
			fail("seek to length accepted");
		} catch (IOException expected) {
		}
		try {
			new FileStorage().open("/root1/missing.bin");
			fail("missing file opened");
		} catch (RuntimeException e) {
			// Any RuntimeException passes except a NullPointerException.
			assertFalse(e.toString(), e instanceof NullPointerException);
		}
	}

	@Test
	public void recordStoreFileReadsAcrossRecords() throws Exception {

		SeekableStorage storage = openBundle("across.bin");

		assertEquals(25000, storage.length());
		assertArrayEquals(copyOfRange(content, 10000, 21000), read(storage, 10000, 11000));
	}

	@Test
	public void recordStoreFileWriteAcrossRecordsReturnsFullLength() throws Exception {

		SeekableStorage storage = openBundle("write.bin");
		byte[] w = copyOfRange(content, 3000, 3500);

		storage.seek(10000);
		// The write must report all 500 bytes even across a record boundary.
		assertEquals(500, storage.write(w, 0, 500));
		assertArrayEquals(w, read(storage, 10000, 500));
	}

	@Test
	public void recordStoreFileReopenSeesStoredWrite() throws Exception {

		SeekableStorage first = openBundle("reopen.bin");
		first.seek(20);
		first.write(new byte[] { 1, 2, 3 }, 0, 3);
		read(first, 21000, 10);
		first.seek(10238);
		first.write(new byte[] { 4, 5, 6, 7 }, 0, 4);

		// A second RecordStoreFile on the same name must see both writes, so they have to outlast
		// the first object.
		SeekableStorage second = openBundle("reopen.bin");
		assertEquals(25000, second.length());
		assertArrayEquals(new byte[] { 1, 2, 3 }, read(second, 20, 3));
		assertArrayEquals(new byte[] { 4, 5, 6, 7 }, read(second, 10238, 4));
	}

	@Test
	public void recordStoreFileRebuildsStoreWithWrongRecordCount() throws Exception {

		SeekableStorage first = openBundle("corrupt.bin");
		first.write(new byte[100], 0, 100);
		read(first, 21000, 10);

		RecordStore store = RecordStore.openRecordStore("corrupt.bin", false);
		// Adds a four-byte record so the store's record count no longer matches what
		// RecordStoreFile left.
		store.addRecord(new byte[4], 0, 4);
		store.closeRecordStore();

		SeekableStorage rebuilt = openBundle("corrupt.bin");
		assertEquals(25000, rebuilt.length());
		// Reading the original bytes instead of the 100 zeros written by first shows the store was
		// rebuilt from the bundle.
		assertArrayEquals(copyOfRange(content, 0, 100), read(rebuilt, 0, 100));
	}
}
