/*
 * Encrypts or decrypts a byte array in one call. The key is folded into four big-endian words,
 * then each 8-byte block is chained with the previous ciphertext block (zero for the first) and
 * run through 32 loop passes, each updating both halves. Encryption pads before chaining;
 * decryption strips the padding after chaining back.
 */
package unnamed;

/**
 * The one symmetric cipher of the client and its servers: XTEA (64 rounds) on 8-byte blocks in
 * CBC mode with a zero IV and PKCS#5 padding, under a 16-byte key (shorter keys repeat).
 * process(key, data, 1) encrypts; process(key, data, 0) decrypts and gives null for data that is
 * not a whole padded ciphertext.
 */
public final class Cipher
{
    private static final int DELTA = 0x9E3779B9;

    public final byte[] process(byte[] key, byte[] data, int mode) {
        if (key == null || key.length == 0 || data == null) {
            return null;
        }
        int[] k = new int[4];
        for (int i = 0; i < 16; i++) {
            // Key bytes are read cyclically: a 5-byte key fills the 16 positions with bytes 0-4,
            // 0-4, 0-4, then 0.
            k[i >> 2] = (k[i >> 2] << 8) | (key[i % key.length] & 0xff);
        }
        int[] v = new int[2];
        int prev0 = 0, prev1 = 0;
        if (mode == 1) {
            // Padding is always 1 to 8 bytes, each holding the count: 13 bytes get three bytes of
            // 3, and 16 bytes get a whole extra block of 8s, so decryption can always read the
            // count from the last byte.
            int pad = 8 - data.length % 8;
            byte[] out = new byte[data.length + pad];
            System.arraycopy(data, 0, out, 0, data.length);
            for (int i = data.length; i < out.length; i++) {
                out[i] = (byte) pad;
            }
            for (int off = 0; off < out.length; off += 8) {
                v[0] = get(out, off) ^ prev0;
                v[1] = get(out, off + 4) ^ prev1;
                int sum = 0;
                for (int r = 0; r < 32; r++) {
                    v[0] += (((v[1] << 4) ^ (v[1] >>> 5)) + v[1]) ^ (sum + k[sum & 3]);
                    sum += DELTA;
                    v[1] += (((v[0] << 4) ^ (v[0] >>> 5)) + v[0]) ^ (sum + k[(sum >>> 11) & 3]);
                }
                put(out, off, prev0 = v[0]);
                put(out, off + 4, prev1 = v[1]);
            }
            return out;
        }
        if (data.length == 0 || data.length % 8 != 0) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += 8) {
            int c0 = get(data, off), c1 = get(data, off + 4);
            v[0] = c0;
            v[1] = c1;
            // DELTA * 32 wraps modulo 2^32 to the sum the encryption loop ends with, so the rounds
            // run in reverse order.
            int sum = DELTA * 32;
            for (int r = 0; r < 32; r++) {
                v[1] -= (((v[0] << 4) ^ (v[0] >>> 5)) + v[0]) ^ (sum + k[(sum >>> 11) & 3]);
                sum -= DELTA;
                v[0] -= (((v[1] << 4) ^ (v[1] >>> 5)) + v[1]) ^ (sum + k[sum & 3]);
            }
            put(out, off, v[0] ^ prev0);
            put(out, off + 4, v[1] ^ prev1);
            // The ciphertext words saved before deciphering become the chain value for the next
            // block.
            prev0 = c0;
            prev1 = c1;
        }
        int pad = out[out.length - 1];
        // A last byte outside 1 to 8 cannot come from the padding written above, and gives null.
        if (pad < 1 || pad > 8) {
            return null;
        }
        byte[] plain = new byte[out.length - pad];
        System.arraycopy(out, 0, plain, 0, plain.length);
        return plain;
    }

    private static int get(byte[] b, int off) {
        return (b[off] << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static void put(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
