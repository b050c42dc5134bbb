/*
 * Keeps string key-value pairs in a named RMS record store, with each record holding the text
 * storeName:key:value and a Hashtable cache mirroring them. open loads every record into the cache
 * once. Reads come only from the cache, while add and put write the store and the cache together.
 * close releases both, after which lookups find nothing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {
	private RecordStore store;
	private String storeName;
	private Hashtable cache;

	public RecordStorage() {
		cache = new Hashtable();
	}
	private boolean opened = false;
	
	/** 
	 * open the store, creating it if needed, and load its records
	 */
	public final void open (String storeName) throws RecordStoreFullException,
			RecordStoreNotFoundException, RecordStoreException {
		// A second open is ignored, even with a different name, until close resets opened.
		if(opened) return; 
		this.storeName = storeName;
		
		// open record store
		store = RecordStore.openRecordStore(this.storeName, true);
		opened = true;
		cache = new Hashtable();
		// enumerate the records in the record store
		RecordEnumeration re = store.enumerateRecords(null, null, true);
		// read data
		while (re.hasNextElement()) {
			int id = re.nextRecordId();
			String record = new String(store.getRecord(id));
			parseRecord(record);
		}
		re.destroy();
	}

	/** 
	 * parse a record item
	 */									
	private final String parseRecord(String record)
			throws RecordStoreNotFoundException {
		// The key lies between the first and second colons, and the value is everything after the
		// second, so a value may itself contain colons. A record that starts with a colon or has
		// no second colon raises an exception, which also ends open.
		int id1 = record.indexOf(":");
		int id2 = record.indexOf(":", id1 + 1);
		if (id1 > 0 && id2 > id1) {
			String key = record.substring(id1 + 1, id2);
			String value = record.substring(id2 + 1, record.length());
			cache.put(key, value);
			return key;
		} else {
			throw new RecordStoreNotFoundException("Error record item:"
					+ record.getClass());
		}
	}

	/**
	 * give a new, empty store its first record
	 */
	public final void initRecord(String value) throws RecordStoreException {
		// Adds one record keyed by the store name itself, and only when the cache holds no pair.
		if (cache.isEmpty()) add(storeName, value);
	}

	/**
	 * close the record store
	 */
	public final void close() {
		if(opened==false)return;
		try {
			store.closeRecordStore();
			store = null;
			opened = false;
			if (cache != null) cache.clear();
			cache = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  add an item to store 
	 */
	public final void add(String key, String value)
			throws RecordStoreNotOpenException, RecordStoreFullException,
			RecordStoreException {		
		String record = this.storeName + ":" + key + ":" + value; // format
																	// record
		store.addRecord(record.getBytes(), 0, record.getBytes().length);
		cache.put(key, value);
	}

	/**
	 *  put an item to store 
	 */
	public final void put(String key, String value)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreFullException, RecordStoreException {
		// For a known key, the first record whose parsed key matches is rewritten in place. The
		// cache is updated first, so it changes even if no record matches. An unknown key becomes
		// a new record.
		if (cache.containsKey(key)) {
			cache.put(key, value);
			// enumerate the records in the record store
			RecordEnumeration re = store.enumerateRecords(null, null, true);
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				String record = new String(store.getRecord(id));
				record = parseKey(record);
				if (key.equals(record)) {
					String buffer = storeName + ":" + key + ":" + value; // format
					byte bb[] = buffer.getBytes();
					store.setRecord(id, bb, 0, bb.length);
					break;
				}
			}
			re.destroy();
		} else {
			add(key, value);
		}
	}

	/** 
	 * get the value of an key
	 */
	public final String get(String key) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {
		// After close the cache is null, so the lookup throws, the exception is caught and null is
		// returned.
		try {
			return (String) cache.get(key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Falls back to defaultValue when the key is missing or its value is not a valid integer; for
	 * example, "12" gives 12 but "x" gives the default.
	 */
	public final int getInt(String key,int defaultValue){
		int ret = defaultValue;
		try{
			String s= (String) cache.get(key);
			if(s == null){
				ret = defaultValue;
			}else{
				ret = Integer.parseInt((String) cache.get(key));
			}

		}catch(Exception ex){
		}
		return ret;
	}
	
	private final String parseKey(String record)
			throws RecordStoreNotFoundException {
		int id1 = record.indexOf(":");
		int id2 = record.indexOf(":", id1 + 1);
		if (id1 > 0 && id2 > id1) {
			String key = record.substring(id1 + 1, id2);
			return key;
		} else {
			throw new RecordStoreNotFoundException("Error record item:"
					+ record.getClass());
		}
	}
	
	public final byte[] getBytes2(String key) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {
		String str = get(key);
		byte[] temp=null;
		if( str != null ) temp = str.getBytes();
		return temp;
	}
}
