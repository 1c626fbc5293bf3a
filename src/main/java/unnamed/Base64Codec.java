/*
 * Converts bytes to and from Base64 text: encode packs each group of up to three bytes into a
 * 24-bit number and emits four alphabet characters, while decode takes six bits per accepted
 * character and emits a byte whenever eight are held.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/** Standard Base64 (RFC 4648 alphabet, '=' padding); decode skips characters outside it. */
public final class Base64Codec
{
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public final String encode(byte[] data) {
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xff;
            }
            sb.append(ALPHABET.charAt(n >> 18)).append(ALPHABET.charAt((n >> 12) & 63));
            // A short last group is padded with '=': the single byte 0x4D gives n = 0x4D0000,
            // index 19 then 16, and so "TQ==".
            sb.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int n = 0, bits = 0;
        for (int i = 0; i < text.length(); i++) {
            int v = ALPHABET.indexOf(text.charAt(i));
            if (v < 0) {
                continue;
            }
            n = (n << 6) | v;
            bits += 6;
            // Fewer than eight leftover bits at the end are dropped; only the low 14 bits of n are
            // ever read, so its overflow does no harm.
            if (bits >= 8) {
                bits -= 8;
                out.write((n >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
