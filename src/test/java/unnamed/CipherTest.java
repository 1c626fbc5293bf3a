/*
 * Checks that Cipher.process with mode 1 and the same key turns plaintexts of 0 to 17 bytes into
 * whole 8-byte blocks that mode 0 turns back into the original, and that mode 0 rejects input that
 * is not a whole number of blocks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

/** The cipher the broker, the lite/sync exchange and stored passwords share (J17, J24, J25). */
public class CipherTest
{
    @Test
    public void roundTripAcrossBlockBoundaries() {
        byte[] key = "mb3.lite.key.003".getBytes();
        for (int n = 0; n <= 17; n++) {
            byte[] plain = new byte[n];
            for (int i = 0; i < n; i++) {
                plain[i] = (byte) (i * 37);
            }
            byte[] enc = new Cipher().process(key, plain, 1);
            assertEquals(0, enc.length % 8);
            // Padding always adds at least one byte: 7 bytes give 8, 8 give 16, 0 give 8.
            assertEquals((n / 8 + 1) * 8, enc.length);
            // For non-empty input the leading bytes must differ from the plaintext.
            assertFalse(n > 0 && Arrays.equals(Arrays.copyOf(enc, n), plain));
            assertArrayEquals(plain, new Cipher().process(key, enc, 0));
        }
        // Five bytes are not a multiple of 8, so decryption returns null.
        assertNull(new Cipher().process(key, new byte[5], 0));
    }
}
