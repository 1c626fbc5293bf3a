package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/** Where requests go: the broker and lite servers (J4-J8, J24). */
public class Config2Test
{
    @Test
    public void serverListsDefaultToTheSettingThenFollowTheLiteServer() {
        System.setProperty("browser.server", "http://127.0.0.1:8719");
        assertEquals("http://127.0.0.1:8719/broker", Config2.getProperty("10"));
        assertEquals("http://127.0.0.1:8719/lite", Config2.getProperty("9"));
        Vector list = new Vector();
        list.addElement("http://127.0.0.1:8719/lite");
        list.addElement("http://127.0.0.1:8720/lite");
        Config2.setEntries("9", list);
        // a failed request moves to the next server; the last one leaves nothing to retry
        assertEquals(0, Config2.computeDelay("9", "http://127.0.0.1:8719/lite"));
        assertEquals("http://127.0.0.1:8720/lite", Config2.getProperty("9"));
        assertTrue(Config2.computeDelay("9", "http://127.0.0.1:8720/lite") <= 0);
        assertEquals("http://127.0.0.1:8719/broker", Config2.getProperty("10"));
    }
}
