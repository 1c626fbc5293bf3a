/*
 * Decompresses a deflate stream on demand. The first read consumes any gzip or zlib header, then
 * read alternates between parsing block headers and emitting bytes from stored or Huffman-coded
 * blocks. readByte pulls input through inBuf, and bits feeds it least-significant bit first into
 * bitBuf. Every output byte also goes into a 32 KiB circular window so that length/distance
 * matches can copy earlier output. A match in progress is kept in copyLen/copyDist, so it can span
 * two calls to read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a deflate-compressed reply (RFC 1951), unwrapping a gzip (RFC 1952) or zlib (RFC 1950)
 * header when there is one. CLDC has no java.util.zip, so the inflater is written out here.
 */
public final class InflaterStream extends InputStream {
    /**
     * These are the deflate length tables for symbols 257 to 285. For example, symbol 266 is index
     * 9, which gives base 13 plus 1 extra bit, so the length is 13 or 14.
     */
    private static final int[] LEN_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LEN_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    /**
     * Distance code 4 gives base 5 plus 1 extra bit, so the distance is 5 or 6. The largest code,
     * 29, reaches 24577 plus 13 bits, which is 32768.
     */
    private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
    /**
     * This is the order in which a dynamic block header lists the 3-bit lengths of the code-length
     * alphabet.
     */
    private static final int[] CL_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    private final InputStream in;
    private final byte[] inBuf;
    private int inPos, inLen;
    private int bitBuf, bitCount;
    /**
     * The window is 32768 bytes, the largest deflate distance. Because that is a power of two, &
     * 32767 wraps positions around the ring.
     */
    private final byte[] window = new byte[32768];
    private int winPos;
    /** Bytes of the current match still to copy, and its distance. */
    private int copyLen, copyDist;
    /** 0 block header, 1 stored block, 2 compressed block, 3 end. */
    private int state;
    private boolean lastBlock;
    private int storedLeft;
    private short[] litCount, litSymbol, distCount, distSymbol;
    private long bytesOut;
    private boolean headerDone;
    private final boolean detectHeader;

    /** mode 1 expects a gzip or zlib header when detect is set; without, the data is raw deflate. */
    public InflaterStream(InputStream in, int bufferSize, int mode, boolean detect) {
        this.in = in;
        this.inBuf = new byte[bufferSize > 0 ? bufferSize : 1024];
        // Header detection happens only when mode is 1 and detect is set. Otherwise the first byte
        // is parsed as a block header.
        this.detectHeader = detect && mode == 1;
    }

    public final long getBytesOut() {
        return bytesOut;
    }

    private int readByte() throws IOException {
        // If the input ends in the middle of a stream, this throws instead of returning -1, so a
        // cut-off reply fails loudly.
        if (inPos >= inLen) {
            inLen = in.read(inBuf, 0, inBuf.length);
            inPos = 0;
            if (inLen <= 0) {
                inLen = 0;
                throw new IOException("inflate: unexpected end");
            }
        }
        return inBuf[inPos++] & 0xff;
    }

    private int bits(int n) throws IOException {
        // n is at most 13, so bitBuf holds no more than 20 bits here and fits in an int.
        while (bitCount < n) {
            bitBuf |= readByte() << bitCount;
            bitCount += 8;
        }
        int v = bitBuf & ((1 << n) - 1);
        bitBuf >>>= n;
        bitCount -= n;
        return v;
    }

    private void readHeader() throws IOException {
        headerDone = true;
        if (!detectHeader) {
            return;
        }
        int b0 = readByte();
        int b1 = readByte();
        if (b0 == 0x1f && b1 == 0x8b) {
            // These are the gzip method byte and flags, followed by mtime, xfl and os. The flags
            // select FEXTRA (4), FNAME (8), FCOMMENT (16) and FHCRC (2).
            readByte();
            int flags = readByte();
            for (int i = 0; i < 6; i++) {
                readByte();
            }
            if ((flags & 4) != 0) {
                int xlen = readByte() | readByte() << 8;
                while (xlen-- > 0) {
                    readByte();
                }
            }
            if ((flags & 8) != 0) {
                while (readByte() != 0) {
                }
            }
            if ((flags & 16) != 0) {
                while (readByte() != 0) {
                }
            }
            if ((flags & 2) != 0) {
                readByte();
                readByte();
            }
        } else if ((b0 & 0x0f) == 8 && ((b0 << 8) | b1) % 31 == 0) {
            // zlib: the two header bytes are all
        } else {
            // raw deflate: give the two bytes back
            bitBuf = b0;
            bitCount = 8;
            inPos -= 1;
            if (inPos < 0) {
                throw new IOException("inflate: bad header");
            }
        }
    }

    /** Builds canonical Huffman decoding tables from code lengths. */
    private static void build(int[] lengths, int off, int n, short[] count, short[] symbol) {
        // The table counts codes of each length and places symbols sorted by length, then by
        // symbol number. For example, lengths {2,1,3,3} give count[1..3] = 1,1,2 and symbol =
        // {1,0,2,3}. Length 0 marks an unused symbol.
        for (int i = 0; i < 16; i++) {
            count[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            count[lengths[off + i]]++;
        }
        short[] offs = new short[16];
        for (int i = 1; i < 15; i++) {
            offs[i + 1] = (short) (offs[i] + count[i]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[off + i] != 0) {
                symbol[offs[lengths[off + i]]++] = (short) i;
            }
        }
    }

    /**
     * Bits are added one at a time, first bit highest, and first tracks the first canonical code
     * of the current length. With the table above, reading bits 1 then 0 means len 1 fails (1-1 is
     * not below 0), and len 2 gives code 2, which is below first 2 + 1, so it returns symbol[1] =
     * 0.
     */
    private int decode(short[] count, short[] symbol) throws IOException {
        int code = 0, first = 0, index = 0;
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            int c = count[len];
            if (code - c < first) {
                return symbol[index + (code - first)];
            }
            index += c;
            first += c;
            first <<= 1;
            code <<= 1;
        }
        throw new IOException("inflate: bad code");
    }

    private void blockHeader() throws IOException {
        lastBlock = bits(1) == 1;
        int type = bits(2);
        if (type == 0) {
            // A stored block drops the leftover bits to reach a byte boundary. The two bytes after
            // LEN hold its complement and are skipped.
            bitBuf = 0;
            bitCount = 0;
            int len = readByte() | readByte() << 8;
            readByte();
            readByte();
            storedLeft = len;
            state = 1;
            return;
        }
        // Fresh tables are built for every block. lengths holds the literal lengths followed
        // directly by the distance lengths.
        litCount = new short[16];
        litSymbol = new short[288];
        distCount = new short[16];
        distSymbol = new short[30];
        int[] lengths = new int[320];
        int nlen, ndist;
        if (type == 1) {
            nlen = 288;
            ndist = 30;
            for (int i = 0; i < 288; i++) {
                // These are the fixed Huffman lengths: literals 0–143 use 8 bits, 144–255 use 9,
                // 256–279 use 7 and 280–287 use 8. Every distance uses 5 bits.
                lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
            }
            for (int i = 0; i < 30; i++) {
                lengths[288 + i] = 5;
            }
            build(lengths, 0, 288, litCount, litSymbol);
            build(lengths, 288, 30, distCount, distSymbol);
        } else if (type == 2) {
            nlen = bits(5) + 257;
            ndist = bits(5) + 1;
            int ncode = bits(4) + 4;
            int[] cl = new int[19];
            for (int i = 0; i < ncode; i++) {
                cl[CL_ORDER[i]] = bits(3);
            }
            short[] cc = new short[16];
            short[] cs = new short[19];
            build(cl, 0, 19, cc, cs);
            int i = 0;
            while (i < nlen + ndist) {
                int sym = decode(cc, cs);
                // Symbols 0–15 are lengths. Symbol 16 repeats the previous length 3–6 times, 17
                // writes 3–10 zeros and 18 writes 11–138 zeros.
                if (sym < 16) {
                    lengths[i++] = sym;
                } else {
                    int rep, val = 0;
                    if (sym == 16) {
                        if (i == 0) {
                            throw new IOException("inflate: bad repeat");
                        }
                        val = lengths[i - 1];
                        rep = 3 + bits(2);
                    } else if (sym == 17) {
                        rep = 3 + bits(3);
                    } else {
                        rep = 11 + bits(7);
                    }
                    while (rep-- > 0) {
                        lengths[i++] = val;
                    }
                }
            }
            build(lengths, 0, nlen, litCount, litSymbol);
            build(lengths, nlen, ndist, distCount, distSymbol);
        } else {
            throw new IOException("inflate: bad block");
        }
        state = 2;
    }

    private void put(int b) {
        window[winPos] = (byte) b;
        winPos = (winPos + 1) & 32767;
        bytesOut++;
    }

    public final int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (!headerDone) {
            readHeader();
        }
        int n = 0;
        while (n < len) {
            // A pending match is copied first, one byte at a time. Because each byte is put before
            // the next one is read, overlaps work: distance 1 with length 5 repeats the last byte
            // five times.
            if (copyLen > 0) {
                int v = window[(winPos - copyDist) & 32767] & 0xff;
                put(v);
                b[off + n++] = (byte) v;
                copyLen--;
            } else if (state == 3) {
                break;
            } else if (state == 0) {
                blockHeader();
            } else if (state == 1) {
                if (storedLeft == 0) {
                    // Once a stored block is used up, the stream either ends or goes on to the
                    // next block header.
                    state = lastBlock ? 3 : 0;
                    continue;
                }
                int v = readByte();
                put(v);
                b[off + n++] = (byte) v;
                storedLeft--;
            } else {
                int sym = decode(litCount, litSymbol);
                if (sym < 256) {
                    put(sym);
                    b[off + n++] = (byte) sym;
                } else if (sym == 256) {
                    // Symbol 256 ends the block, and nothing is written for it.
                    state = lastBlock ? 3 : 0;
                } else {
                    sym -= 257;
                    if (sym >= 29) {
                        throw new IOException("inflate: bad length");
                    }
                    copyLen = LEN_BASE[sym] + bits(LEN_EXTRA[sym]);
                    int d = decode(distCount, distSymbol);
                    copyDist = DIST_BASE[d] + bits(DIST_EXTRA[d]);
                }
            }
        }
        // -1 is returned only when the stream has ended and this call produced nothing. A short
        // final read returns its count first.
        return n == 0 && state == 3 ? -1 : n;
    }

    public final void close() throws IOException {
        in.close();
    }
}
