/*
 * Saves a byte buffer as the only record of a named record store and creates the store if it is
 * missing. The first write adds record 1, later writes replace it, and the store is closed in
 * finally even when writing throws.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Storage {

	/**
	 * Keeps the data as the single record of the named store.
	 */
	public static final void write(String name, ByteArrayOutputStream data) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			byte[] bytes = data.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}
}
