package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** One stored resource: a page document (kind 1) or an image (kind 2). */
public final class CacheEntry {
    public byte kind;
    public String group;
    public String key;
    public String url;
    public byte[] bytes;
    public byte etag;
    public short order;
    /** The page urls the resource was loaded for. */
    public Vector urls = new Vector(1);
    Image image;

    public CacheEntry(byte kind, String group, String key, String url, byte[] bytes) {
        this.kind = kind;
        this.group = group;
        this.key = key;
        this.url = url;
        this.bytes = bytes;
    }
}
