/*
 * Carries one getLite request as 37 tagged fields, numbered 0 through 36 in the order they are
 * declared. onOpen writes each field to the ByteBuffer under its tag, and onClose reads the same
 * tags back into the same fields. The two methods must therefore keep one tag per field in step:
 * changing a tag in only one of them pairs the wrong values on decoding. getName gives the request
 * name the buffer is tagged with.
 */
package unnamed;

import java.io.IOException;

/**
 * The getLite request (MTT.LiteReq): what the client asks for (type, a bit mask: 1 key and
 * cookies, 2 ping, 4 server config, 8 start logo, 32 usage parameters, 64 item list) and what it
 * tells about itself. SyncManager fills it, encodes it with writeTo and encrypts the bytes; the
 * lite server decodes them with onClose.
 */
public final class SyncRequest extends RequestHandler
{
    public int type;
    public String deviceId;
    public String userAgent;
    public String platform;
    public String model;
    public String channel;
    public String clientVersion;
    public String vendor;
    public String carrier;
    public int mcc;
    public int mnc;
    public byte[] encryptedKey;
    public byte cipherType;
    public byte[] cookie;
    public byte[] digest;
    public byte[] key;
    public String locale;
    public String region;
    /**
     * Starts as the empty string, unlike the other string fields, which stay null until set.
     */
    public String params = "";
    public int level;
    public byte mode;
    public byte lineWidth;
    public String sessionId;
    public int screenWidth;
    public int screenHeight;
    public byte charWidth;
    public String clientId;
    public byte stateCode;
    public int protocolVersion;
    public int encoding;
    public int campaignFlag;
    public int cacheSize;
    public int hotlistTimeout;
    public int totalSize;
    public byte[] features;
    public int pageIndex;
    public int configCode;

    /**
     * The fixed request name, MTT.LiteReq.
     */
    public final String getName()
    {
        return "MTT.LiteReq";
    }

    /**
     * Writes the fields in ascending tag order 0 to 36, each with the overload of write that
     * matches its Java type (int, byte, String or byte[]).
     */
    public final void onOpen(ByteBuffer out) throws IOException
    {
        out.write(type, 0);
        out.write(deviceId, 1);
        out.write(userAgent, 2);
        out.write(platform, 3);
        out.write(model, 4);
        out.write(channel, 5);
        out.write(clientVersion, 6);
        out.write(vendor, 7);
        out.write(carrier, 8);
        out.write(mcc, 9);
        out.write(mnc, 10);
        out.write(encryptedKey, 11);
        out.write(cipherType, 12);
        out.write(cookie, 13);
        out.write(digest, 14);
        out.write(key, 15);
        out.write(locale, 16);
        out.write(region, 17);
        out.write(params, 18);
        out.write(level, 19);
        out.write(mode, 20);
        out.write(lineWidth, 21);
        out.write(sessionId, 22);
        out.write(screenWidth, 23);
        out.write(screenHeight, 24);
        out.write(charWidth, 25);
        out.write(clientId, 26);
        out.write(stateCode, 27);
        out.write(protocolVersion, 28);
        out.write(encoding, 29);
        out.write(campaignFlag, 30);
        out.write(cacheSize, 31);
        out.write(hotlistTimeout, 32);
        out.write(totalSize, 33);
        out.write(features, 34);
        out.write(pageIndex, 35);
        out.write(configCode, 36);
    }

    /**
     * Mirrors onOpen tag for tag; numbers arrive as long and are narrowed by a cast, so a value
     * beyond the int or byte range wraps rather than failing.
     */
    public final void onClose(ByteBuffer in) throws IOException
    {
        // Tag 0 is the only read made with the flag set to true; every other tag passes false.
        type = (int) in.readLong(0, true);
        deviceId = in.readString(1, false);
        userAgent = in.readString(2, false);
        platform = in.readString(3, false);
        model = in.readString(4, false);
        channel = in.readString(5, false);
        clientVersion = in.readString(6, false);
        vendor = in.readString(7, false);
        carrier = in.readString(8, false);
        mcc = (int) in.readLong(9, false);
        mnc = (int) in.readLong(10, false);
        // readBytes returns an Object, hence the cast to byte[]; tags 13, 14, 15 and 34 are read
        // the same way.
        encryptedKey = (byte[]) in.readBytes((byte) 0, 11, false);
        cipherType = (byte) in.readLong(12, false);
        cookie = (byte[]) in.readBytes((byte) 0, 13, false);
        digest = (byte[]) in.readBytes((byte) 0, 14, false);
        key = (byte[]) in.readBytes((byte) 0, 15, false);
        locale = in.readString(16, false);
        region = in.readString(17, false);
        params = in.readString(18, false);
        level = (int) in.readLong(19, false);
        mode = (byte) in.readLong(20, false);
        lineWidth = (byte) in.readLong(21, false);
        sessionId = in.readString(22, false);
        screenWidth = (int) in.readLong(23, false);
        screenHeight = (int) in.readLong(24, false);
        charWidth = (byte) in.readLong(25, false);
        clientId = in.readString(26, false);
        stateCode = (byte) in.readLong(27, false);
        protocolVersion = (int) in.readLong(28, false);
        encoding = (int) in.readLong(29, false);
        campaignFlag = (int) in.readLong(30, false);
        cacheSize = (int) in.readLong(31, false);
        hotlistTimeout = (int) in.readLong(32, false);
        totalSize = (int) in.readLong(33, false);
        features = (byte[]) in.readBytes((byte) 0, 34, false);
        pageIndex = (int) in.readLong(35, false);
        configCode = (int) in.readLong(36, false);
    }
}
