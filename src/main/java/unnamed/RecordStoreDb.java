/*
 * Keeps integer-keyed byte arrays in an in-memory Hashtable and persists them through MIDP RMS,
 * one table per named store, each created lazily by a synchronized static getter that calls
 * loadStore. loadStore fills the table from record 1 (an int count followed by key, length and
 * bytes triples), while save turns the table back into that layout with serialize, writes it to
 * record 1 and closes the store. Typed put and get methods encode booleans, ints, longs, chars,
 * vectors and item lists as big-endian bytes, and changes stay in memory until save or close.
 * checkVersion compares a three-byte version kept in the "rmsver" store, moves data out of older
 * stores, sets migrationPending so that loadStore reads the one-record-per-key layout, and calls
 * deleteStaleStores, which loads the kept stores and drops the rest.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** 
 * Key-value storage held in memory and persisted into a single RMS record.
 * Value types
 * boolean
 * int
 * long
 * char[]
 * byte[]
 * Vector of int, String, byte[]
 */
public final class RecordStoreDb
{
    /**
     * Name of the RMS store behind this instance, set by loadStore and used by ensureOpen and
     * reset to reopen or delete it.
     */
    private String storeName;
    /**
     * Open RMS handle, or null when closed; save, getSizeAvailable and readRecordOne close it and
     * set it to null, so most operations reopen it on demand through ensureOpen.
     */
    private RecordStore recordStore;
    private boolean loaded = false;
    /**
     * Cached per-store instances, each created on the first call of its getter and kept for the
     * life of the class.
     */
    private static RecordStoreDb db3Store;
    private static RecordStoreDb db1Store;
    private static RecordStoreDb db2Store;
    private static RecordStoreDb db4Store;
    private static RecordStoreDb db8Store;
    private static RecordStoreDb db9Store;
    /**
     * Set by checkVersion when the version stored in "rmsver" differs from the running one.
     */
    public static boolean versionChanged;
    /**
     * Set by checkVersion when the stored major version is below 24; while true, loadStore takes
     * its conversion paths, and deleteStaleStores clears it after loading the kept stores.
     */
    public static boolean migrationPending;

    /**
     * Maps Integer keys to byte[] values; every typed getter reads here and putRaw writes here.
     * After close or releaseRecords it is null, so the instance must not be used for lookups
     * afterwards.
     */
    private Hashtable records;

    public RecordStoreDb() {
        // Starts with capacity 1; the Hashtable grows as entries are added.
        records = new Hashtable(1);        
    }

    /** Get db3 store
     * @return instance
     */
    public static synchronized RecordStoreDb getDb3Store() {
        // The class lock makes creation and loading happen once even when several threads ask at
        // the same time.
        if (db3Store == null) {
            db3Store = new RecordStoreDb();
            // The result of loadStore is ignored, so if the store cannot be opened, an instance
            // with an empty table is still cached and returned.
            db3Store.loadStore("db3", true);            
        }
        return db3Store;
    }

    /** Get db1 store
     * @return instance
     */
    public static synchronized RecordStoreDb getDb1Store() {
        // Same lazy pattern as getDb3Store; db1 is also a target of the D1 migration in
        // checkVersion and is rewritten as a single record by loadStore during conversion.
        if (db1Store == null) {
            db1Store = new RecordStoreDb();
            db1Store.loadStore("db1", true);            
        }
        return db1Store;
    }

    /** Get db8 store
     * @return instance
     */
    public static synchronized RecordStoreDb getDb8Store() {
        // Same lazy pattern; while migrationPending is set, loading db8 deletes the store and
        // leaves this table empty.
        if (db8Store == null) {
            db8Store = new RecordStoreDb();
            db8Store.loadStore("db8", true);            
        }
        return db8Store;
    }

    /** Get db2 store
     * @return instance
     */
    public static synchronized RecordStoreDb getDb2Store() {
        // Same lazy pattern; db2 receives type 1 records from the D1 migration in checkVersion.
        if (db2Store == null) {
            db2Store = new RecordStoreDb();
            db2Store.loadStore("db2", true);            
        }
        return db2Store;
    }

    /** Get db4 store
     * @return instance
     */
    public static synchronized RecordStoreDb getDb4Store() {
        // Same lazy pattern; like db1, db4 is rewritten as a single record after conversion.
        if (db4Store == null) {
            db4Store = new RecordStoreDb();
            db4Store.loadStore("db4", true);            
        }
        return db4Store;
    }

    /** Get db9 store
     * @return instance
     */
    public static synchronized RecordStoreDb getDb9Store() {
        // Same lazy pattern; like db8, db9 is discarded rather than read while migrationPending is
        // set.
        if (db9Store == null) {
            db9Store = new RecordStoreDb();
            db9Store.loadStore("db9", true);            
        }
        return db9Store;
    }

    /** Loads store contents into memory
     * @param name store name
     * @param createIfMissing not used
     * @return false if the store could not be opened
     */
    private boolean loadStore(String name, boolean createIfMissing) {
        // Clearing first keeps a reload from mixing old entries with the ones read now.
        records.clear();        
        storeName = name;
        RecordEnumeration fullEnumeration = null;
        byte[] bytes;

        // Opens the handle; if that fails, the table stays empty and false is returned.
        if (!ensureOpen(true)) {
            return false;            
        }

        // Normal path: the whole table lives in record 1 as int count, then int key, int length
        // and the value bytes for each entry. Example: one entry with key 7 holding the int 5 is
        // 00000001 00000007 00000004 00000005.
        if (!migrationPending) {
            // single-record db, read first record only
            try {
                // readRecordOne closes the store and sets recordStore to null, so the closeQuietly
                // in the finally block receives null.
                bytes = readRecordOne();
                if (bytes != null) {
                    ByteArrayInputStream baos = new ByteArrayInputStream(bytes);
                    DataInputStream dis = new DataInputStream(baos);
                    int numRecords = dis.readInt();
                    while (numRecords-- > 0) {
                        int key = dis.readInt();
                        int length = dis.readInt();
                        byte[] recordData = new byte[length];
                        dis.read(recordData);
                        records.put(new Integer(key), recordData);
                    }        
                    return true;
                }
            }
            catch (Exception e) {
                // A truncated or corrupt record keeps the entries decoded so far and still reports
                // success.
                return true;            
            }
            finally {
                closeQuietly(recordStore);
            }
            return true;
        }
        else if (storeName.equals("db8") || storeName.equals("db9")) {
            // discard old store
            try {
                // During conversion the old db8 and db9 contents are not read; the store is closed
                // and deleted and the table stays empty.
                recordStore.closeRecordStore();
            }
            catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            }
            catch (RecordStoreException e) {
                e.printStackTrace();
            }
            recordStore = null;
            deleteStore(name);
            return true;
        }
        try {
            // old one-record-per-key db, read all records into memory
            recordStore = this.recordStore;
            // Legacy layout: each RMS record holds a 4-byte key followed by the value, and the RMS
            // record ID only serves to fetch it. Example: record bytes 00 00 00 02 41 42 give key
            // 2 with value {41, 42}.
            fullEnumeration = recordStore.enumerateRecords(null, null, false);
            while (fullEnumeration.hasNextElement()) {
                int recordId = fullEnumeration.nextRecordId();
                Integer key = new Integer(recordId);

                bytes = recordStore.getRecord(key.intValue());
                DataInputStream dis = MediaUtil.toDataInputStream(bytes);
                int id = dis.readInt();
                byte[] recordData = new byte[bytes.length - 4];
                System.arraycopy(bytes, 4, recordData, 0, recordData.length);
                records.put(new Integer(id), recordData);
            }        
            // After everything is in memory, the legacy store is deleted; only db1, db4 and
            // guid_db are recreated and saved in the single-record layout here, and other stores
            // keep their data only in memory until save is called.
            recordStore.closeRecordStore();
            recordStore = null;            
            deleteStore(name);
            if (storeName.equals("db1")|| storeName.equals("db4")
                || storeName.equals("guid_db")) { // rewrite these stores as a single record
                recordStore = RecordStore.openRecordStore(storeName, true);
                save();
            }
            return true;            
        }
        catch (Exception e) {
            // On any failure reset empties the table, deletes the store and reopens an empty one,
            // so partially read legacy data is dropped.
            reset();
        }
        finally {
            if (fullEnumeration != null) {
                // Releases the enumeration on every path, including after an exception.
                fullEnumeration.destroy();
            }
        }        
        return true;
    }

    /**
     * Returns true at once when a handle is held; otherwise opens through openRecordStore, which
     * may delete and recreate a store that fails to open, and reports false only when no handle
     * results.
     */
    private synchronized boolean ensureOpen(boolean create) {
        if (recordStore != null) {
            return true;
        }
        try {
            recordStore = openRecordStore(storeName, create);
        }
        catch (Exception e) {
            // ignore            
        }
        if (recordStore != null) {
            return true;
        }
        return false;
    }

    /** Saves data to the store
     * @return true if save was successful
     */
    public final synchronized boolean save() {
        // serialize yields null on OutOfMemoryError and an empty array for an empty table, and
        // writeRecord rejects both, so ok is false then; the store is closed either way so the
        // next operation reopens it.
        boolean ok = writeRecord(serialize());        
        RecordStoreDb.closeQuietly(recordStore);
        recordStore = null;
        return ok;
    }

    public final void reset() {
        // Replaces the table with an empty one of capacity 16, deletes the persisted store by name
        // and leaves a freshly created, open handle behind.
        records = new Hashtable(16);
        RecordStoreDb.closeQuietly(recordStore);
        recordStore = null;
        deleteStore(storeName);
        ensureOpen(true);
    }

    /** Looks up data in memory
     * @param key record type
     * @return true if data exists
     */
    public final boolean contains(int key) {
        // True for any stored array, including a zero-length value read back from the store.
        if (null != records.get(new Integer(key))) {
            return true;            
        }
        return false;
    }

    /** Looks up byte[] data
     * @param key record type
     * @return byte[]
     */
    public final byte[] getBytes(int key) {
        // Returns the stored array itself, so changes made by the caller alter the in-memory
        // value.
        byte[] buf = (byte[])records.get(new Integer(key));
        return buf;        
    }

    /** Looks up char[] data
     * @param key record type
     * @return char[]
     */
    public final char[] getChars(int key) {
        byte[] buf = getBytes(key);
        // Null for absent, empty or odd-length values, since each char takes two bytes.
        if (buf == null || buf.length <= 0 || (buf.length & 1) > 0) {
            return null;
        }
        char[] chars = new char[buf.length >> 1];
        for (int i = 0; i < chars.length; ++i) {
            // Big-endian pairs: bytes 00 41 00 42 decode to "AB".
            chars[i] = (char)((buf[i << 1] & 0xff) << 8 | (buf[(i << 1) + 1] & 0xff)); 
        }
        return chars;
    }

    /** Creates char[] record
     * @param key record type
     * @param data data to set
     * @return true if operation was successful
     */
    public final boolean putChars(int key, char[] data) {
        byte[] buf = null;
        if (data != null) {
            // Null data leaves buf null and an empty array gives an empty buf; putRaw rejects both
            // and returns false.
            buf = new byte[data.length << 1];
            for (int i = 0; i < data.length; ++i) {
                buf[i << 1] = (byte)((data[i] >> 8) & 0xff); 
                // High byte first, then the low byte by truncation: 'A' (0x0041) becomes 00 41.
                buf[(i << 1) + 1] = (byte)data[i];
            }
        }
        return putRaw(key, buf);
    }

    /** Looks up boolean data
     * @param key record type
     * @return boolean data
     */
    public final boolean getBoolean(int key) {
        byte[] buf = getBytes(key);
        if (buf != null && buf.length > 0) {
            // Bytes are signed, so only a first byte of 1 to 127 counts as true; an absent or
            // empty value also gives false.
            if (buf[0] > 0) {
                return true;                
            }
            return false;            
        }
        return false;        
    }

    /** Creates boolean record
     * @param key record type
     * @param val value to set
     * @return true if operation was successful
     */
    public final boolean putBoolean(int key, boolean val) {
        // Stored as a single byte, 1 or 0, which getBoolean reads back.
        byte[] rec1 = new byte[]{1};
        byte[] rec0 = new byte[]{0};
        return putRaw(key, val ? rec1 : rec0);        
    }

    /** Looks up int data
     * @param key record type
     * @return int data
     */
    public final int getInt(int key) {
        byte[] buf = getBytes(key);
        // Only an exact 4-byte value decodes; absent or other-length values give 0, so contains is
        // needed to tell a stored 0 from a missing key.
        if (buf != null && buf.length == 4) {
            return (buf[0] & 0xff) << 24 | (buf[1] & 0xff) << 16 | (buf[2] & 0xff) << 8 |  (buf[3] & 0xff);
        }
        return 0;
    }

    /** Creates int record
     * @param key record type
     * @param val value to set
     * @return true if operation was successful
     */
    public final boolean putInt(int key, int val) {
        byte[] buf = new byte[4];
        // Big-endian: 258 becomes 00 00 01 02.
        buf[0] = (byte)(val >> 24);
        buf[1] = (byte)((val >> 16) & 0xff);
        buf[2] = (byte)((val >> 8) & 0xff);
        buf[3] = (byte)val;
        return putRaw(key, buf);        
    }

    /** Looks up long data
     * @param key record type
     * @return long data
     */
    public final long getLong(int key) {
        byte[] buf = getBytes(key);
        if (buf != null && buf.length == 8) {
            // Each byte is widened with 0xFFL so its sign does not spread into the higher bits.
            return ((buf[0] & 0xFFL) << 56) | ((buf[1] & 0xFFL) << 48) | ((buf[2] & 0xFFL) << 40) | ((buf[3] & 0xFFL) << 32) 
                    | ((buf[4] & 0xFFL) << 24) | ((buf[5] & 0xFFL) << 16) | ((buf[6] & 0xFFL) << 8) | (buf[7] & 0xFFL);            
        }
        return 0L;
    }

    /** Creates long record
     * @param key record type
     * @param val value to set
     * @return true if operation was successful
     */
    public final boolean putLong(int key, long val) {
        byte[] buf = new byte[8];
        // Masking and shifting keeps one byte per slot; for slot 0 the cast to byte discards the
        // sign-extended high bits. Example: 1L << 32 sets buf[3] to 1 and every other byte to 0.
        buf[0] = (byte)((val & (0xFFl << 56L)) >> 56L);
        buf[1] = (byte)((val & (0xFFl << 48L)) >> 48L);
        buf[2] = (byte)((val & (0xFFl << 40L)) >> 40L);
        buf[3] = (byte)((val & (0xFFl << 32L)) >> 32L);
        buf[4] = (byte)((val & (0xFFl << 24L)) >> 24L);
        buf[5] = (byte)((val & (0xFFl << 16L)) >> 16L);
        buf[6] = (byte)((val & (0xFFl << 8L)) >> 8L);
        buf[7] = (byte)(val & 0xFFl);
        return putRaw(key, buf);        
    }

    /** Joins Vector of Strings with vector data already in db
     * @param key vector ID
     * @param type not used, existing data is read as Strings
     * @param values vector of Strings to add
     * @return true if data was added successfuly
     */
    public final boolean appendStrings(int key, int type, Vector values) {
        // A null or empty input returns false and leaves the stored value unchanged.
        if (values == null || values.size() == 0) {
            return false;
        }
        // Existing data is always decoded as Strings (objType 1), whatever the type argument says.
        Vector vec = getVector(key, 1);
        if (vec == null) {
            // When nothing is stored yet, the caller's Vector is serialized as is; otherwise its
            // values are appended to a fresh Vector decoded from the store, so the caller's Vector
            // is not modified.
            vec = values;
        } else {
            for (int i = 0; i < values.size(); ++i) {
                vec.addElement(values.elementAt(i));
            }
        }
        return putVector(key, vec);        
    }

    /** Saves Vector a record of ints or Strings
     * @param key record ID
     * @param v vector data
     * @return true if operation was successful
     */
    public final boolean putVector(int key, Vector v) {
        // Layout: int count, then each String as writeUTF or each Integer as writeInt with no type
        // marker, so the reader must pass the matching objType. Example: ["a"] becomes 00000001
        // 0001 61.
        if (v == null || v.size() == 0) {
            return false;
        }
        byte[] buf;        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        Object obj;
        int numObj = v.size();
        try {
            dos.writeInt(numObj);
            for (int i = 0; i < numObj; ++i) {
                obj = v.elementAt(i);
                if (obj instanceof String) {
                    dos.writeUTF((String)obj);
                } else if (obj instanceof Integer) {
                    dos.writeInt(((Integer)obj).intValue());
                }
            }
            // Closing and nulling the streams here means the cleanup block below only closes them
            // when an exception skipped this point.
            dos.close();
            dos = null;

            buf = baos.toByteArray();
            baos.close();
            baos = null;

            if (buf != null && buf.length > 0) {
                return putRaw(key, buf);                    
            }
        } catch (Exception e) {
        }
        try {
            if (dos != null) {
                dos.close();
            }
            if (baos != null) {
                baos.close();
            }
        }
        catch (Exception e) {
            // ignore
        }        
        // Reached when serializing threw or produced no bytes.
        return false;
    }

    /** Loads a vector of ints or Strings from a record
     * @param key record ID
     * @param objType the type (1 = Strings, 2 = ints)
     * @return Vector of objects
     */
    public final Vector getVector(int key, int objType) {
        byte[] buf = getBytes(key);

        // Null only when nothing is stored; a decode error returns the elements read so far.
        if (buf == null || buf.length <= 0) {
            return null;            
        }
        Vector v = null;
        DataInputStream dis = MediaUtil.toDataInputStream(buf);
        try {
            int numObj = dis.readInt();
            v = new Vector(numObj);
            for (int i = 0; i < numObj; ++i) {
                // objType 1 reads UTF strings and 2 reads ints; any other value yields an empty
                // Vector sized for numObj.
                if (objType == 1) {
                    v.addElement(dis.readUTF());
                } else if (objType == 2) {
                    v.addElement(new Integer(dis.readInt()));
                }
            }
        } catch (Exception e) {
            // ignore
        }
        try {
            if (dis != null) {
                dis.close();
            }
        }
        catch (IOException e) {
            // ignore
        }        
        return v;        
    }

    /** Saves data record
     * @param buf data to put
     * @return true if operation was successful
     */
    private synchronized boolean writeRecord(byte[] buf) {
        // Null or empty data is refused before the store is opened.
        if (buf == null || buf.length <= 0) {
            return false;            
        }
        if (!ensureOpen(true)) {
            return false;            
        }
        if (buf != null) {
            try {
                int avail = recordStore.getSizeAvailable();
                int dataSize = buf.length;
                // Requires 1024 bytes of headroom beyond the data. Example: 3000 bytes with 4000
                // available fails because 4024 is not below 4000.
                if (dataSize + 1024 < avail) {
                    // A next ID of 1 means no record was ever added, so addRecord creates record
                    // 1; in the else branch record 1 is overwritten in place.
                    if (recordStore.getNextRecordID() == 1) {
                        recordStore.addRecord(buf, 0, buf.length);
                    } else if (recordStore.getNextRecordID() == -1) {
                        recordStore.addRecord(buf, 0, buf.length);
                        recordStore.addRecord(buf, 0, buf.length);
                        recordStore.deleteRecord(-1);
                    } else {
                        recordStore.setRecord(1, buf, 0, buf.length);
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Any RMS error gives false; the handle stays open here and save closes it.
                return false;
            }
        }        
        return true;
    }

    public final boolean putBytes(int key, byte[] value) {
        // Same as putRaw, kept as a byte[]-named entry point.
        return putRaw(key, value);
    }

    /** Saves raw byte data
     * @param key record ID
     * @param value data to put
     * @return true if operation was successful
     */
    public final boolean putRaw(int key, byte[] value) {
        // Null or empty values are refused, so a key cannot be cleared this way; remove does that.
        if (value == null || value.length <= 0) {
            return false;
        }
        // Replaces any previous value, in memory only; nothing reaches RMS until save.
        records.put(new Integer(key), value);
        return true;
    }

    /** Removes record from the store
     * @param key record ID
     */
    public final synchronized void remove(int key) {
        // Changes only the in-memory table; the key disappears from RMS on the next save.
        records.remove(new Integer(key));
    }

    private synchronized void removeAll(Vector allKeys) {
        // Nothing is removed when the list is empty or the store cannot be opened, even though
        // removal itself only touches memory.
        if (allKeys.size() <= 0 || !ensureOpen(true)) {
            return;
        }
        for (Enumeration e = allKeys.elements() ; e.hasMoreElements() ; ) {
            remove(((Integer)e.nextElement()).intValue());
        }
    }

    /** Removes all keys that have bit 0x80000 set; the argument is not used
     * @param tag ignored
     */
    private void removeTaggedKeys(int tag) {
        int mask = 524288;
        // Matching keys are gathered first and removed afterwards, so the table is not changed
        // while its keys are being enumerated. Example: key 0x80001 is removed, key 0x1 is kept.
        Vector keysToRemove = new Vector(16);
        for (Enumeration e = records.keys() ; e.hasMoreElements() ; ) {
            Integer key = (Integer)e.nextElement();        
            if (0 != (key.intValue() & mask)) {
                keysToRemove.addElement(key);                            
            }                         
        }            
        removeAll(keysToRemove);
    }

    /** Gets store quota
     * @return size available
     */
    public final int getSizeAvailable() {
        // Opens the store if needed, reads its quota and always closes and clears the handle
        // afterwards; -1 when the store reports it is not open.
        int size;
        try {
            if (recordStore != null) {
                size = recordStore.getSizeAvailable();
            } else {
                ensureOpen(true);
                size = recordStore.getSizeAvailable();
            }
        }
        catch (RecordStoreNotOpenException e) {
            size = -1;
        } finally {
            RecordStoreDb.closeQuietly(recordStore);
            recordStore = null;
        }
        return size;
    }

    /** Checks whether a store exists
     * @param name store name
     * @return true if store exists
     */
    public static boolean exists(String name) {
        if (name == null) {
            return false;
        }
        // Matches names case-insensitively against all stores of the suite; listRecordStores
        // returns null when there are none.
        String[] stores = RecordStore.listRecordStores();        
        if (stores != null) {
            for (int i = 0; i < stores.length; ++i) {
                if (name.equalsIgnoreCase(stores[i])) {
                    return true;                    
                }
            }
        }
        return false;
    }

    /** Deletes a store
     * @param name store name
     * @return true if operation was successful
     */
    public static boolean deleteStore(String name) {
        // A missing store counts as success; false only when deleteRecordStore throws, for example
        // while the store is still open.
        try {
            if (exists(name)) {
                RecordStore.deleteRecordStore(name);                
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /** Closes store ignoring exceptions
     * @param rs store to close
     */
    public static void closeQuietly(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /** Opens a store
     * If unable to open, tries one more time after a deletion attempt
     * @param name Store name
     * @param create True if store should be created if missing
     * @return RecordStore instance
     */
    public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        RecordStore rs = null;        
        // A null or empty name gives null without an exception, which ensureOpen turns into false.
        if (name == null || name.length() <= 0) {
            return rs;          
        }
        try {
            // If the first open fails, the store is deleted and opened once more, so its data is
            // lost; a second failure propagates to the caller.
            rs = RecordStore.openRecordStore(name, create);
        }
        catch (RecordStoreException e) {
            closeQuietly(null);        
            deleteStore(name);
            rs = RecordStore.openRecordStore(name, create);            
        }
        return rs;
    }        

    /** Reads the first record of a store
     * @param fname store name
     * @param option not used
     * @return byte[] or null if there is no record
     */
    public static synchronized byte[] readFirstRecord(String fname, int option) {        
        // Opens with create set, so a missing store is created empty and null is returned; the
        // finally block closes the store on every path.
        RecordStore rs = null;  
        try {
            rs = openRecordStore(fname, true);
            if (rs == null || rs.getNumRecords() == 0) {
                return null;                
            }
            return rs.getRecord(1);
        }
        catch (Exception e) {
            // ignore
        }
        finally {
            closeQuietly(rs);            
        }
        return null;
    }

    /** Saves a record into a store
     * @param uni_text record data
     * @param fname store name
     * @param option not used
     * @return record id (>= 0) or -1 if failed
     */
    public static synchronized int writeFirstRecord(byte[] uni_text, String fname, int option) {
        // Compares the next record ID with the record count to see how many IDs were used beyond
        // the current records. Example: 1 record with next ID 2 gives diff 1, so record 1 is
        // overwritten and 1 is returned; 1 record with next ID 20 gives diff 19, so the store is
        // recreated and the data added as record 1.
        RecordStore rs = null;
        int id = 0;
        try {
            rs = openRecordStore(fname, true);
            int nextId = rs.getNextRecordID();            
            int diff = Math.abs(nextId - rs.getNumRecords());
            if (rs.getNumRecords() > 0 && diff <= 10) {        
                if (nextId == -1) {
                    rs.addRecord(uni_text, 0, uni_text.length);
                    rs.deleteRecord(-1);
                }
                rs.setRecord(1, uni_text, 0, uni_text.length);
                return 1;
            }
            // Recreating the store starts its record IDs at 1 again.
            if (diff > 10) {
                closeQuietly(rs);
                deleteStore(fname);
                rs = openRecordStore(fname, true);                
            }
            nextId = rs.getNextRecordID();
            if (nextId == -1) {
                rs.addRecord(uni_text, 0, uni_text.length);
                id = rs.addRecord(uni_text, 0, uni_text.length);
                rs.deleteRecord(-1);
                return id;
            } else if (nextId == 1) {
                // In a fresh store addRecord assigns ID 1.
                id = rs.addRecord(uni_text, 0, uni_text.length);
                return id;
            }
            // Reached only when the store holds no records but its next ID lies between 2 and 10.
            try {
                id = 1;
                rs.setRecord(1, uni_text, 0, uni_text.length);
                return id;
            }
            catch (RecordStoreFullException e) {
                // no space left: delete every store
                String[] stores = RecordStore.listRecordStores();
                rs.closeRecordStore();
                for (int i = 0; i < stores.length; ++i) {
                    RecordStore.deleteRecordStore(stores[i]);
                }
                return -1;
            }
        }
        catch (RecordStoreFullException e) {
            // Same cleanup for a full store reported by the earlier add or set calls.
            String[] stores = RecordStore.listRecordStores();
            try {
                rs.closeRecordStore();
                for (id = 0; id < stores.length; ++id) {
                    RecordStore.deleteRecordStore(stores[id]);
                }
                return -1;
            }
            catch (Exception e1) {
                return -1;
            }
        }
        catch (Exception e) {
            // ignore
        }
        finally {
            // Runs after every return; closing a store already closed above is absorbed by
            // closeQuietly.
            closeQuietly(rs);            
        }
        return -1;
    }
    
    public static void checkVersion() {
        // The version string must start with six digits read as three two-digit bytes, for example
        // "230105" gives {23, 1, 5}; a non-numeric pair throws NumberFormatException before the
        // try block.
        String vers = Config2.appVersion;
        RecordStore rms = null;
        byte[] newVersion = new byte[3];
        newVersion[0] = Byte.parseByte(vers.substring(0, 2));
        newVersion[1] = Byte.parseByte(vers.substring(2, 4));
        newVersion[2] = Byte.parseByte(vers.substring(4, 6));
        try {
            // "rmsver" holds one 3-byte record with the version last seen.
            rms = openRecordStore("rmsver", true);
            int numRecords = rms.getNumRecords();
            // No record means a first run or a deleted "rmsver": every other store is deleted and
            // the current version recorded.
            if (numRecords == 0) {
                deleteStaleStores(true);
                rms.addRecord(newVersion, 0, newVersion.length);
                closeQuietly(rms);
                return;
            }
            byte[] data = rms.getRecord(1);
            
            // Packs the three bytes into one int for comparison; 23.1.5 becomes 0x170105.
            int old = ((data[0] & 0xFF) << 16) + ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
            int cur = ((newVersion[0] & 0xFF) << 16) + ((newVersion[1] & 0xFF) << 8) + (newVersion[2] & 0xFF);
            if (old != cur) {
                versionChanged = true;
                // Steps are keyed on the stored first byte, so a jump over several versions runs
                // each step that applies, in order: D1, then C1, then the conversion flag.
                if (data[0] < 21) {
                    // move D1 records into db1 and db2
                    RecordStore oldStore = null;
                    try {
                        // D1 records are a type byte, an int size and size bytes, accepted only
                        // when size equals the record length minus the 5 header bytes; types 2, 5
                        // and 6 go to db1 and type 1 to db2, keyed by type, and are held in memory
                        // until those stores are saved.
                        oldStore = openRecordStore("D1", false);
                        for (RecordEnumeration e = oldStore.enumerateRecords(null, null, false); e.hasNextElement();) {
                            int id = e.nextRecordId();
                            byte[] rec = oldStore.getRecord(id);
                            if (rec != null) {
                                DataInputStream dis = MediaUtil.toDataInputStream(rec);
                                byte type = dis.readByte();
                                int size = dis.readInt();

                                if (size == rec.length - 5) {
                                    byte[] recData = new byte[size];
                                    dis.read(recData);
                                    if (type == 2 || type == 5 || type == 6) {
                                        getDb1Store().putRaw(type, recData);
                                    } else if (type == 1) {                                
                                        getDb2Store().putRaw(type, recData);
                                    }                                    
                                }
                            }
                        } 
                    } catch (Exception e) {
                        // ignore
                    }
                    closeQuietly(oldStore);
                    deleteStore("D1");
                }
                if (data[0] < 22) {
                    try { // move C1 records into db0
                        // copyStore moves every C1 record into a new store db0 and deletes C1.
                        RecordStore copied = copyStore(openRecordStore("C1", false), "C1", "db0");
                        if (copied != null) {
                            closeQuietly(copied);
                        }
                    }
                    catch (Exception e) {
                        // ignore
                    }
                }
                if (data[0] < 24) {
                    // Makes the loadStore calls started by deleteStaleStores below read the
                    // one-record-per-key layout and rewrite stores.
                    migrationPending = true;
                }
                // A change in the third version byte discards db9 and db8.
                if (data[2] != newVersion[2]) {
                    RecordStoreDb.deleteStore("db9");
                    RecordStoreDb.deleteStore("db8");                            
                }

                deleteStaleStores(false);    

                // The new version is recorded only after the migration steps ran, so a throw
                // before this point leaves the old one.
                rms.setRecord(1, newVersion, 0, newVersion.length);
            }
            closeQuietly(rms);
            return;
        }
        catch (Throwable e) {
            // Any failure clears the flag and deletes "rmsver", so the next call takes the
            // first-run path and deletes every other store.
            migrationPending = false;
            closeQuietly(rms);
            deleteStore("rmsver");
        }
    }

    private static boolean deleteStaleStores(boolean rms_was_deleted) {
        // With rms_was_deleted true every store but "rmsver" is deleted; with false, the listed
        // stores are kept and the known ones loaded through their getters, which converts them
        // while migrationPending is set.
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            storeLoop:
            for (int i = 0; i < stores.length; ++i) {
                String name = stores[i];
                if (!name.equalsIgnoreCase("rmsver") 
                        && (rms_was_deleted || !(name.equalsIgnoreCase("db1")
                            || name.equalsIgnoreCase("db2")
                            || name.equalsIgnoreCase("guid_db")
                            || name.equalsIgnoreCase("db3")
                            || name.equalsIgnoreCase("db0")
                            || name.equalsIgnoreCase("db8")
                            || name.equalsIgnoreCase("db4")
                            || name.equalsIgnoreCase("db6")
                            || name.equalsIgnoreCase("db7")
                            || name.equalsIgnoreCase("db9")
                            || name.equalsIgnoreCase("db10")))) {
                    deleteStore(name);
                } else {
                    if (name.equalsIgnoreCase("db1")) {
                        // Loading here, with the flag still set, is what converts a legacy store;
                        // stores are visited in listRecordStores order.
                        getDb1Store();                       
                    } else if (name.equalsIgnoreCase("db3")) {
                        getDb3Store();
                    } else if (name.equalsIgnoreCase("db8")) {
                        getDb8Store();                  
                    } else if (name.equalsIgnoreCase("db4")) {
                        getDb4Store();
                    } else if (name.equalsIgnoreCase("db2")) {
                        getDb2Store();                        
                    } else if (name.equalsIgnoreCase("db9")) {
                        getDb9Store();                  
                    } else if (name.equalsIgnoreCase("db10")) {
                        getDb10Store();                  
                    } else if (name.equalsIgnoreCase("db0") && migrationPending) {
                        // load cookies from db0 into memory, then delete db0
                        CookieManager cm = CookieManager.getInstance();
                        String host;
                        Object[] tuple;
                        Vector v;
                        if (cm.domainEntries == null) {
                            cm.domainEntries = new Hashtable();
                        }
                        RecordEnumeration re;
                        byte[] rec;
                        int recordId;
                        byte far;
                        try {
                            CookieManager.openRecordStore();
                            RecordStore rs = CookieManager.recordStore;
                            CookieManager.recordStore = rs;
                            // Enumerates with keepUpdated set, reading every record of the cookie
                            // store.
                            re = rs.enumerateRecords(null, null, true);
        
                            while (re.hasNextElement()) { 
                                recordId = re.nextRecordId();        
                                rec = CookieManager.recordStore.getRecord(recordId);
                                if (rec == null || rec.length <= 0) {
                                    continue;
                                }
                                DataInputStream dis = MediaUtil.toDataInputStream(rec);                
                                far = dis.readByte();
                                host = dis.readUTF();
                                if (host == null || "".equals(host)) {
                                    if (cm.domainEntries != null) {
                                        // An empty host drops all loaded domain entries, closes
                                        // and deletes db0, and moves to the next store name.
                                        cm.domainEntries.clear();
                                    }
                                    CookieManager.closeRecordStore();
                                    RecordStoreDb.deleteStore("db0");
                                    continue storeLoop;                                   
                                }            
                                if (cm.domainEntries.containsKey(host)) {
                                    tuple = (Object[])cm.domainEntries.get(host);
                                } else {
                                    tuple = CookieManager.newDomainEntry(host);
                                    cm.domainEntries.put(host, tuple);
                                }
                                int numCookies = dis.readInt();
                                v = null;
                                if (far == 1) {
                                    v = (Vector)tuple[2];
                                } else if (far == 0) {
                                    v = (Vector)tuple[1];                    
                                }
                                if (v == null) {
                                    // An unknown list selector moves straight to the next store
                                    // name, leaving the remaining records unread.
                                    continue storeLoop;                            
                                }
                                v.removeAllElements();
                                for(int i1 = 0; i1 < numCookies; ++i1) {
                                    String[] cookie = new String[6];
                                    CookieManager.readCookie(dis, cookie);
                                    if (!CookieManager.isExpired(cookie)) {
                                        v.addElement(cookie);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // Any failure drops every domain entry loaded so far.
                            cm.domainEntries.clear();
                        }
                        CookieManager.closeRecordStore();
                        RecordStoreDb.deleteStore("db0");
                    }
                }
            }
        }
        // The flag is cleared on both paths, after the kept stores were loaded.
        migrationPending = false;
        // Loads or creates db3 and removes its tagged keys in memory; they leave RMS on the next
        // save.
        RecordStoreDb.getDb3Store().removeTaggedKeys(524288);
        return true;
    }

    private static RecordStore copyStore(RecordStore rs, String oldName, String newName) {
        // Returns the input unchanged when any argument is null.
        if (rs == null || oldName == null || newName == null) {
            return rs;
        }
        try {
            // All records are read into memory before the old store is deleted, so nothing is lost
            // between deleting and rewriting.
            Vector allRecords = new Vector();
            byte[] rec;
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) { 
                int recordId = re.nextRecordId();
                rec = rs.getRecord(recordId);
                if (rec != null) {                    
                    allRecords.addElement(rec);
                }
            }
            // With no records and equal names the original handle is returned untouched; otherwise
            // the new store gets the records in enumeration order under IDs it assigns itself.
            if (allRecords.size() > 0 || !oldName.equalsIgnoreCase(newName)) {
                closeQuietly(rs);
                deleteStore(oldName);
                rs = openRecordStore(newName, true);
                for (int i = 0; i < allRecords.size(); ++i) {
                    rec = (byte[])allRecords.elementAt(i);
                    rs.addRecord(rec, 0, rec.length);
                }
            }
        }
        catch (Exception e) {
            // ignore
        }               
        // Returns the new store still open; after an exception, whichever handle rs held at that
        // point.
        return rs;
    }        

    private Vector readVectorRecords(int storeID) {
        byte[] rec;
        DataInputStream dis;
        Vector allRecords = new Vector(0);
        long lv;
        try {
            // The loop body always ends in a break, so it runs once.
            for(;;) {      
                Cipher cr = null;
                rec = getBytes(storeID);
                if (rec != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rec);
                    dis = new DataInputStream(bais);
                    // Layout: int count, then for each item an int length and the bytes, then an
                    // optional long. Example: 00000001 00000002 AB CD followed by 8 bytes decodes
                    // to one item {AB, CD}.
                    int numRecords = dis.readInt();
                    if (numRecords <= 0) {
                        break;
                    }
                    byte[] privateKey;
                    for (int i = 0; i < numRecords; ++i) { 
                        int length = dis.readInt();
                        rec = new byte[length];
                        dis.read(rec);
                        // Items under key 5 are decrypted one by one with Config2.cipherKey.
                        if (storeID == 5) {
                            // records of type 5 are stored encrypted
                            if (cr == null) {
                                cr = new Cipher();
                            }
                            privateKey = Config2.cipherKey;
                            rec = cr.process(privateKey, rec, 0);
                        }
                        allRecords.addElement(rec);
                    }
                    try {
                        // A value ending before the long yields 0, and only key 6 stores it into
                        // Config2.loginTime.
                        lv = dis.readLong();                                        
                    } catch (EOFException e) {
                        lv = 0;
                    }
                    if (storeID == 6) {
                        Config2.loginTime = lv;
                    }
                }
                break;
            }
        } catch (Exception e) {
        }
        // Items decoded before an error are still returned; an absent key gives an empty Vector.
        return allRecords;
    }

    public final Vector loadItems(byte type) {
        Vector v = new Vector();
        Vector allRecords;
        BookMarkMessage chatMsg;
        DataInputStream dis;
        // Type 3 items are one string, 5 three strings, 1 two strings, and 2 or 6 a
        // BookMarkMessage; any other type produces an empty Vector.
        if ((allRecords = this.readVectorRecords(type)).size() > 0) {
            try {
                for (int i = 0; i < allRecords.size(); i++) {
                    dis = MediaUtil.toDataInputStream((byte[]) allRecords.elementAt(i));
                    if (type == 3) {
                        v.addElement(dis.readUTF());
                    } else if (type == 5 || type == 1) {
                        String[] s1;
                        int n;
                        if (type == 5) {
                            s1 = new String[n = 3];
                        } else {
                            s1 = new String[n = 2];
                        }
                        for (int i1 = 0; i1 < n; ++i1) {
                            s1[i1] = dis.readUTF();
                        }
                        v.addElement(s1);
                    } else if (type == 2 || type == 6) {
                        chatMsg = new BookMarkMessage();
                        chatMsg.title = dis.readUTF();
                        chatMsg.url = dis.readUTF();
                        // Fields after the two strings are optional; a missing time alone gives 0,
                        // while a missing result code falls back to the defaults below, with an ID
                        // from ActiveScreen.findOrCreateId based on the messages decoded so far.
                        try {
                            chatMsg.resultCode = dis.readInt();
                            chatMsg.retryCount = dis.readInt();
                            chatMsg.priority = dis.readByte();
                            try {
                                chatMsg.modifiedTime = dis.readLong();
                            } catch (EOFException e) {
                                chatMsg.modifiedTime = 0L;
                            }
                        } catch (Exception e) {
                            // record ends after the two strings, fill in defaults
                            chatMsg.retryCount = 819087957;
                            chatMsg.priority = 1;
                            chatMsg.resultCode = ActiveScreen.findOrCreateId(chatMsg.url, chatMsg.retryCount, v);
                            chatMsg.modifiedTime = 0L;
                        }
                        v.addElement(chatMsg);
                    }
                    dis.close();
                }
            } catch (Exception e) {
            }            
        }
        return v;
    }

    /**
     * Writes the layout readVectorRecords reads; an empty or null list writes only a zero count,
     * and otherwise a trailing long follows, Config2.loginTime for key 6 and 0 for others.
     */
    private short writeVectorRecords(int storeID, Vector allRecords) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] data;
            if (allRecords == null || allRecords.size() == 0) {
                dos.writeInt(0);
            } else {
                int numRecords = allRecords.size();
                dos.writeInt(numRecords);
                for (int i = 0; i < numRecords; ++i) {
                    data = (byte[])allRecords.elementAt(i);
                    dos.writeInt(data.length);
                    dos.write(data);
                }
                if (storeID == 6) {
                    dos.writeLong(Config2.loginTime);
                } else {
                    dos.writeLong(0);
                }
            }
            
            dos.flush();
            data = baos.toByteArray();
            // Returns 0 when the value was stored in memory and 5 on failure or exception.
            if (this.putRaw(storeID, data)) {
                return 0;
            }
            return (short)5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (short)5;
    }


    /**
     * Each element is serialized in the form loadItems decodes, null strings written as "", and
     * type 5 items encrypted with mode 1, which readVectorRecords undoes with mode 0. Elements of
     * other classes become empty items.
     */
    public final short putItems(Vector v, byte type) {
        int size = v.size();
        Vector allRecords;
        try {
            Cipher cr = null;
            Vector serialized = new Vector();
            String[] nui;
            BookMarkMessage chatMsg;
            for (int i = 0; i < size; i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                byte[] buf;
                Object o = v.elementAt(i);
                if (o instanceof String) {           
                    dos.writeUTF((String)o);
                } else if (o instanceof String[]) {                
                    nui = (String[])o;
                    for (int i1 = 0; i1 < nui.length; ++i1) {
                        if (nui[i1] == null) {
                            dos.writeUTF("");
                        } else {
                            dos.writeUTF(nui[i1]);
                        }
                    }
                } else if (o instanceof BookMarkMessage) {
                    chatMsg = (BookMarkMessage)o;
                    dos.writeUTF((chatMsg.title == null) ? "" : chatMsg.title);
                    dos.writeUTF((chatMsg.url == null) ? "" : chatMsg.url);
                    dos.writeInt(chatMsg.resultCode);
                    dos.writeInt(chatMsg.retryCount);
                    dos.writeByte(chatMsg.priority);
                    dos.writeLong(chatMsg.modifiedTime);
                }
                // ByteArrayOutputStream keeps its bytes after close, so toByteArray below still
                // works.
                baos.flush();

                dos.close();
                baos.close();

                buf = baos.toByteArray();
                
                if (type == 5) {
                    // records of type 5 are stored encrypted
                    if (cr == null) {
                        cr = new Cipher();
                    }
                    byte[] privateKey = Config2.cipherKey;
                    buf = cr.process(privateKey, buf, 1);
                }   
                serialized.addElement(buf);
            }
            allRecords = serialized;
            // Stores in memory only; save must follow for the items to reach RMS.
            return this.writeVectorRecords(type, allRecords);
        } catch (Exception e) {
            e.printStackTrace();
            return (short)5;                        
        }
    }
    /** Serializes store contents for save
     * @return byte[]
     */
    private byte[] serialize() {
        // Produces the layout loadStore reads; entries follow Hashtable enumeration order, not key
        // order.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();                
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] buf;
        byte[] recordData = null;
        try {
            Enumeration e1 = records.keys();
            int recordSize = records.size();
            // An empty table writes no count, giving zero bytes that writeRecord refuses, so save
            // then returns false and record 1 keeps its previous contents.
            if (recordSize > 0) {
                dos.writeInt(recordSize);
            }
            while (e1.hasMoreElements()) {
                Object key = e1.nextElement();                
                buf = (byte[])records.get(key);
                int size = buf.length;
                dos.writeInt(((Integer)key).intValue());
                dos.writeInt(size);
                dos.write(buf);
            }
            recordData = baos.toByteArray();
        }
        catch (Exception e) {
            // ignore            
        }
        catch (OutOfMemoryError e) {
            // Returning null makes save report failure instead of writing a partial record.
            return null;
        }
        finally {
            try {
                dos.close();
                baos.close();            
            }
            catch (IOException e) {
                e.printStackTrace();
            }            
        }
        return recordData;
    }

    /** Reads the first record and closes the store
     * @return byte[] or null if there is no record
     */
    private byte[] readRecordOne() {
        byte[] bytes = null;        
        try {
            // A next ID other than 1 means a record was added at some point; if record 1 itself is
            // gone, getRecord throws and null is returned.
            if (recordStore.getNextRecordID() != 1) {
                bytes = recordStore.getRecord(1);
            }
        }
        catch (Exception e) {
            return bytes;
        }
        finally {
            // The handle is always closed and cleared here, which loadStore relies on.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                }
                catch (RecordStoreException e) {
                    e.printStackTrace();
                }
                recordStore = null;                
            }
        }
        return bytes;
    }

    /** Discards all data previously loaded
     */
    public final void releaseRecords() {
        // After this, any call that reads or writes the table throws NullPointerException until
        // the store is loaded again.
        records = null;
    }

    /** Saves contents to disk and frees resources
     */
    public final void close() {
        // Saves, then drops the table; the cached instance for db1 to db9 is still returned by its
        // getter afterwards, so only saveSnapshot also clears the cache.
        save();
        records = null;
    }

    /** Saves the given data into the db10 store and releases the store
     * @param urls data for record 1
     * @param bf Hashtable serialized into record 2
     */
    public static void saveSnapshot(byte[] urls, Hashtable bf) {
        RecordStoreDb db = RecordStoreDb.getDb10Store();
        byte[] buf;
        // urls goes under key 1; a null or empty array is refused and leaves the old value.
        boolean changed = db.putRaw(1, urls);

        if (bf == null) {
            // A null Hashtable becomes an empty array, which putRaw refuses, so key 2 keeps its
            // previous value.
            buf = new byte[]{};
        } else {
            buf = AppManager.getInstance().serialize(false, bf);
        }
        // The bitwise OR still performs the second put, and changed is true when either put stored
        // something.
        changed |= db.putRaw(2, buf);
        if (changed) {
            // Key 3 records Config2.getCharWidth whenever new data was stored.
            byte[] version = new byte[]{Config2.getCharWidth()};
            db.putRaw(3, version);
        }
        db.close();
        // Clearing the cache makes the next getDb10Store reload db10 from RMS.
        db10Store = null;
    }

    public static synchronized RecordStoreDb getDb10Store() {
        // Same lazy pattern as the other getters; saveSnapshot resets the cached instance after
        // each use.
        if (db10Store == null) {
            db10Store = new RecordStoreDb();
            db10Store.loadStore("db10", true);
        }
        return db10Store;
    }

    /**
     * Cached db10 instance, cleared by saveSnapshot after it saves.
     */
    private static RecordStoreDb db10Store;
}
