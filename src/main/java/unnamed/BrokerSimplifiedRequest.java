/*
 * Page request struct that onOpen serializes into a ByteBuffer under numeric tags. Many tags are
 * left out when their field still equals the default set in the constructor. Type selects which
 * optional groups are added: sub-blocks for type 1, device and session values for type 2. onClose
 * reads back only the type, url, header block, body and encryption mode.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BrokerSimplifiedRequest extends RequestHandler
{
    public byte type;
    public byte data[];
    public String token;
    public String model;
    public String version;
    public short width;
    public String locale;
    public short screenWidth;
    public short screenHeight;
    public byte extraFlag;
    public byte density;
    public byte hash[];
    public byte protocol;
    public short sequence;
    public String channel;
    public String campaign;
    public String charset;
    public byte encodingMode;
    public byte retryLimit;
    public short pageSize;
    public Vector entries;
    public int count;
    public int offset;
    public byte mark;
    public byte cookie[];
    public byte subType;
    public int subCount;
    public int subIndexes[];
    public byte subBlocks[][];
    public String deviceId;
    public String carrier;
    public String networkType;
    public String appVersion;
    public byte platform;
    public int sessionStart;
    public int sessionEnd;
    public int sessionCount;
    public byte tier;
    public byte pollMode;
    public byte lang;
    public String tag;
    public int requestId;
    public byte rawBytes[];
    // The page request itself: url (tag 7), the HTTP header block (8), the body (9), and 16 = 1
    // when they are encrypted.
    public String url;
    public String headers;
    public byte body[];
    public byte encryptMode;
    // Client values RequestBuilder fills that the struct has no tag for; they stay on the client.
    public String appId;
    public String deviceKey;
    public String settingValue;
    public byte clientFlag;
    public byte protocolVersion;
    public byte debugMode;
    public String region;
    public int netType;
    public int netSubtype;
    public byte useProxy;
    public byte compress;
    // An upload (type 2): the file streamed after the body.
    public int fileHandle = -1;
    public String filePath;
    public int fileSize;
    public byte streaming;
    public int totalSize;
    public byte cachedBytes[];

    /**
     * These are the values onOpen compares against when it omits tags: encodingMode 1, retryLimit
     * 3 and pageSize 50. charset starts empty, which is not utf-8, so tag 23 is written with an
     * empty string unless a charset is set.
     */
    public BrokerSimplifiedRequest()
    {
        type = 0;
        data = new byte[0];
        token = "";
        model = "";
        version = "";
        locale = "";
        hash = new byte[0];
        protocol = 0;
        channel = "";
        campaign = "";
        charset = "";
        encodingMode = 1;
        retryLimit = 3;
        pageSize = 50;
        cookie = new byte[0];
        tier = 0;
        pollMode = 1;
        lang = 0;
    }

    public final String getName()
    {
        return "MTT.BrokerSimplifiedRequest";
    }

    public final void onOpen(ByteBuffer out)
        throws IOException
    {
        // A type of 0 writes no tag 0, so the reader finds the tag absent for plain requests.
        if (type != 0)
        {
            out.write(type, 0);
        }
        out.write(data, 1);
        out.write(token, 2);
        out.write(model, 3);
        out.write(version, 4);
        out.write(width, 5);
        out.write(locale, 6);
        out.write(url, 7);
        out.write(headers, 8);
        // The body is optional, and a null body writes no tag 9.
        if (body != null)
        {
            out.write(body, 9);
        }
        // Screen size is only sent when it differs from the 240x320 default
        if (screenWidth != 240 || screenHeight != 320)
        {
            // Both dimensions are written together, so 240x480 writes tags 10 and 11 even though
            // the width is the default.
            out.write(screenWidth, 10);
            out.write(screenHeight, 11);
        }
        if (extraFlag != 0)
        {
            out.write(extraFlag, 12);
        }
        out.write(density, 13);
        out.write(hash, 14);
        out.write(protocol, 15);
        if (encryptMode != 0)
        {
            out.write(encryptMode, 16);
        }
        out.write(sequence, 20);
        out.write(channel, 21);
        out.write(campaign, 22);
        // The comparison ignores case, so a charset of UTF-8 is also omitted.
        if (!"utf-8".equalsIgnoreCase(charset))
        {
            out.write(charset, 23);
        }
        if (encodingMode != 1)
        {
            out.write(encodingMode, 24);
        }
        if (retryLimit != 3)
        {
            out.write(retryLimit, 25);
        }
        if (pageSize != 50)
        {
            out.write(pageSize, 26);
        }
        out.write(entries, 27);
        // Offset is sent only with a positive count, so a count of 0 or less omits both tags 29
        // and 30.
        if (count > 0)
        {
            out.write(count, 29);
            out.write(offset, 30);
        }
        out.write(mark, 31);
        out.write(cookie, 40);
        // Type 1 adds tags 41–44, type 2 adds tags 50–58, and any other type adds neither group.
        if (type == 1)
        {
            out.write(subType, 41);
            out.write(subCount, 42);
            out.write(subIndexes, 43);
            out.write(subBlocks, 44);
        } else
        if (type == 2)
        {
            out.write(deviceId, 50);
            out.write(carrier, 51);
            out.write(networkType, 52);
            out.write(appVersion, 53);
            // Tags 54 and 58 are always written as zero bytes, whatever the fields hold.
            out.write((byte)0, 54);
            out.write(sessionStart, 55);
            out.write(sessionEnd, 56);
            out.write(sessionCount, 57);
            out.write((byte)0, 58);
        }
        out.write(pollMode, 59);
        out.write(lang, 62);
    }

    /** The page request as the broker reads it: type, url, header block, body and their encryption. */
    public final void onClose(ByteBuffer in)
        throws IOException
    {
        // Only these five fields are assigned, so every other field keeps its constructor value
        // after a read.
        type = (byte)in.readLong(0, false);
        url = in.readString(7, false);
        headers = in.readString(8, false);
        body = (byte[])in.readBytes((byte)0, 9, false);
        encryptMode = (byte)in.readLong(16, false);
    }
}
