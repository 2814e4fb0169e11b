/*
 * Writable SeekableStorage kept in an RMS RecordStore. open fills an empty store from a bundled
 * resource in 10240-byte records with IDs from 1. It then adds a final 4-byte record that holds
 * the total length. read and write turn the shared position into a record ID and an offset inside
 * that record. Data moves one record at a time through getRecord, which keeps a single record
 * cached in recordBuffer, and setRecord, which writes straight to the store.
 */
package app.storage;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreFile implements SeekableStorage {

	private RecordStore store;

	/**
	 * Byte count loaded from the resource or read back from the length record; it is set only in
	 * open.
	 */
	private int totalLength;
	private int position;

	/**
	 * ID of the record held in recordBuffer; 0 until the first fetch, since IDs start at 1.
	 */
	private int currentRecord;
	private byte[] recordBuffer;
	
	private boolean dirty;

	public void seek(int seekPos) {

		// Any value is taken; the position is not checked against totalLength.
		position = seekPos;
	}

	public int write(byte[] b, int offset, int length) {

		final int inLength = length;
		
		try {

			// Record IDs start at 1.
			int rec = (position / 10240) + 1;
			// Position 25000, for example, maps to record 3 at offset 4520.
			int recOffset = position % 10240;

			// Copy first chunk.
			byte[] recBytes = getRecord(rec);
			// The first chunk may start mid-record, so the stored record is fetched and only part
			// of it is replaced.
			int l = Math.min(10240 - recOffset, length);
			System.arraycopy(b, offset, recBytes, recOffset, l);
			setRecord(rec, recBytes);
			rec++;

			// Update offsets.
			offset += l;
			length -= l;
			position += l;

			// The loop stops at exactly 10240 remaining, so a last full record goes through the
			// fetch-and-merge step below.
			while (length > 10240) {

				// avoid having to fetch the record first if we're filling it 
				// completely.
				recBytes = new byte[10240];
				System.arraycopy(b, offset, recBytes, 0, 10240);
				setRecord(rec, recBytes);

				rec++;

				offset += 10240;
				length -= 10240;
				position += 10240;
			}

			recBytes = getRecord(rec);
			System.arraycopy(b, offset, recBytes, 0, length);
			setRecord(rec, recBytes);

			position += length;
			length -= length;

		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();

		} catch (Throwable t) {
		}

		// length drops only after each chunk is stored, so this counts the completed chunks.
		return inLength - length;
	}

	public int read(byte[] b, int offset, int length) {

		final int inLength = length;
		
		try {

			// Record IDs start at 1.
			int rec = (position / 10240) + 1;
			int recOffset = position % 10240;

			// Copy first chunk.
			byte[] recBytes = getRecord(rec);
			// Position 10000 with length 300 copies 240 bytes here, then 60 bytes from the start
			// of record 2.
			int l = Math.min(10240 - recOffset, length);
			System.arraycopy(recBytes, recOffset, b, offset, l);
			rec++;

			// Update offsets.
			offset += l;
			length -= l;
			position += l;

			while (length > 10240) {

				recBytes = getRecord(rec);
				System.arraycopy(recBytes, 0, b, offset, 10240);

				rec++;

				offset += 10240;
				length -= 10240;
				position += 10240;
			}

			// The guard skips a fetch when the request ended exactly on a record boundary.
			if (length > 0) {
				recBytes = getRecord(rec);
				System.arraycopy(recBytes, 0, b, offset, length);
				
				position += length;
				length -= length;
			}

		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();

		} catch (Throwable t) {
		}

		return inLength - length;
	}

	private byte[] getRecord(int recNo) throws RecordStoreException {

		// A repeat fetch returns the same array, so callers that edit it are editing the cache.
		if (recNo == currentRecord) {
			
			return recordBuffer;
		}

		// The cached record is written back before it is replaced.
		if(dirty) {
			
			System.err.println("Setting Record " + currentRecord);
			store.setRecord(currentRecord, recordBuffer, 0, recordBuffer.length);
		}
		
		recordBuffer = store.getRecord(recNo);
		currentRecord = recNo;

		return recordBuffer;
	}

	private void setRecord(int recNo, byte[] record) throws RecordStoreException {

		// The new array replaces the cache only when it is the cached record; the store gets the
		// write in every case.
		if (recNo == currentRecord) {

			recordBuffer = record;
			dirty = true;
		}

		System.err.println("Setting Record " + recNo);
		store.setRecord(recNo, record, 0, record.length);
	}

	public int length() {

		return totalLength;
	}

	public boolean isReadOnly() {

		return false;
	}

	public void open(String bundle) {

		try {

			// Open Input stream.
			InputStream in = this.getClass().getResourceAsStream("/" + bundle);
			System.err.println("Found Disk Input Stream..." + bundle);

			// Open the record store, creating it if needed.
			store = RecordStore.openRecordStore(bundle, true);

			int numRecords = store.getNumRecords();

			if (numRecords > 0) {

				System.err.print("Existing Record Store Found...");

				// Read the length record.
				byte[] recBytes = store.getRecord(numRecords);

				// Only the last record is checked; a length record must be exactly 4 bytes.
				if (recBytes.length == 4) {

					// Little-endian: byte 0 is the lowest byte.
					totalLength = (0xFF & recBytes[0]) | ((0xFF & recBytes[1]) << 8)
							| ((0xFF & recBytes[2]) << 16) | ((0xFF & recBytes[3]) << 24);

					// Ceiling division, so 25000 bytes need 3 data records, and a valid store then
					// holds 4 records.
					int requiredRecords = (totalLength / 10240) + ((totalLength % 10240 == 0) ? 0 : 1);

					if (numRecords == requiredRecords + 1) {
						System.err.println("valid");
						return;
					}
					else {
						System.err.println("requiredRecords = " + (requiredRecords + 1) 
								+ ", actualRecords = " + numRecords);
					}
				}

				System.err.println("corrupt");

				// Record store is corrupt.
				store.closeRecordStore();
				// A store whose layout does not match is deleted and rebuilt empty before the
				// resource is loaded again.
				RecordStore.deleteRecordStore(bundle);
				store = RecordStore.openRecordStore(bundle, true);
			}
			System.err.print("Created New Record Store");

			totalLength = 0;

			while (true) {

				byte[] recBuf = new byte[10240];

				int recPos = 0;

				// The inner loop reads until the record is full, because one read call may return
				// fewer bytes.
				while (recPos < 10240) {

					int len = in.read(recBuf, recPos, recBuf.length - recPos);

					if (len < 0) {
						// A partial last record is still stored at the full 10240 bytes, so the
						// unread tail stays zero; an empty resource adds no data record.
						if (recPos != 0) {
							store.addRecord(recBuf, 0, recBuf.length);
						}

						byte[] lenBuf = new byte[4];
						lenBuf[0] = (byte) totalLength;
						lenBuf[1] = (byte) (totalLength >>> 8);
						lenBuf[2] = (byte) (totalLength >>> 16);
						lenBuf[3] = (byte) (totalLength >>> 24);

						// The length record goes last, which is why open looks for it at ID
						// numRecords.
						store.addRecord(lenBuf, 0, lenBuf.length);

						System.err.println(totalLength + " bytes in " + 10240 + " byte chunks");

						return;
					}

					recPos += len;
					totalLength += len;
				}

				System.err.print(".");

				store.addRecord(recBuf, 0, recBuf.length);
			}

		} catch (Throwable t) {
			// The caught Throwable is thrown again unchanged.
			throw rethrowUnchecked(t);
		}
	}

	// Rethrows the throwable as is, without wrapping it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is unchecked, so a checked exception leaves without being declared. The
		// RuntimeException return type lets callers write throw in front of the call.
		throw (T) thrown;
	}
}
