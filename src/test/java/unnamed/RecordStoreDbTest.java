/*
 * Checks that RecordStoreDb stores outlive a restart: values are saved, the cached static instance
 * is cleared by reflection so the next getter must rebuild it from RMS, and what comes back must
 * match what was put.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreDbTest
{
    @BeforeClass
    public static void boot() {
        // Starts the emulator once for the class, before any record store is opened.
        Emu.start();
    }

    /** Drops the loaded instance, as a restart does, so the next getter reads RMS again. */
    private static void forget(String field) throws Exception {
        Field f = RecordStoreDb.class.getDeclaredField(field);
        f.setAccessible(true);
        // A null receiver is enough because the field is static.
        f.set(null, null);
    }

    @Test
    public void settingSurvivesRestart() throws Exception {
        RecordStoreDb db3 = RecordStoreDb.getDb3Store();
        db3.putInt(65541, 6);
        db3.putChars(524310, "home".toCharArray());
        assertTrue(db3.save());
        forget("db3Store");
        RecordStoreDb again = RecordStoreDb.getDb3Store();
        // A new instance proves the values below were read from RMS, not from memory.
        assertTrue(again != db3);
        assertEquals(6, again.getInt(65541));
        assertEquals("home", new String(again.getChars(524310)));
        RecordStore rs = RecordStore.openRecordStore("db3", false);
        // The whole store is kept in a single record.
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    /** Smart accounts (db1 items of type 5) are stored encrypted and read back intact (J17). */
    @Test
    public void accountPasswordStoredEncrypted() throws Exception {
        Vector accounts = new Vector();
        accounts.addElement(new String[]{"http://mail.browser.example/login", "alice", "s3cret-pass"});
        RecordStoreDb db1 = RecordStoreDb.getDb1Store();
        assertEquals(0, db1.putItems(accounts, (byte) 5));
        assertTrue(db1.save());
        RecordStore rs = RecordStore.openRecordStore("db1", false);
        // ISO-8859-1 maps each byte to one char, so the plain-text search below sees the raw
        // record bytes exactly.
        String raw = new String(rs.getRecord(1), "ISO-8859-1");
        rs.closeRecordStore();
        assertTrue(raw.indexOf("s3cret-pass") < 0 && raw.indexOf("alice") < 0);
        forget("db1Store");
        Vector back = RecordStoreDb.getDb1Store().loadItems((byte) 5);
        assertEquals(1, back.size());
        assertArrayEquals((String[]) accounts.elementAt(0), (String[]) back.elementAt(0));
    }
}
