/*
 * Holds one response decoded from a tagged binary stream. onClose fills the fields from a
 * ByteBuffer by numeric tag, and onOpen writes them back under the same tags in the same ascending
 * order. Scalars come from readLong and are narrowed to int or byte, strings come from readString
 * and raw bytes from readBytes. Lists and maps come from readVector and readTable, each given a
 * freshly built sample. getName supplies the message's name string.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class LiteResponse extends RequestHandler {
   /**
    * Byte-array fields start as empty arrays rather than null, except tokenData.
    */
   public byte[] sessionData = new byte[0];
   public byte[] extraData = new byte[0];
   public int statusCode;
   /**
    * List fields stay null until onClose replaces them with what readVector returns.
    */
   public Vector urlList = null;
   public Vector titleList = null;
   public byte[] cookieData = new byte[0];
   public byte[] digestData = new byte[0];
   public byte[] keyData = new byte[0];
   public int version;
   public String nextUrl;
   public byte[] tokenData;
   public int timeoutSeconds;
   private Vector infoList;
   public Vector itemList;
   public Vector menuList;
   private Vector bookmarkList;
   private Vector historyList;
   private Vector favoriteList;
   public int flagBits;
   public Vector tabList = null;
   public int cacheSize;
   public byte[] thumbnailData = new byte[0];
   public int ttl;
   public int maxLength;
   public byte compressType;
   public String region;
   public byte protocolFlag;
   public Hashtable headerMap;
   public int pageCount;
   public int pageIndex;
   public int totalSize;
   public Vector settingList;
   private Vector ruleList;
   public int maxRows;
   public Hashtable extraMap;
   public int resultFlags;
   public String hostName;
   public String redirectUrl;
   public String locale;

   public final void onClose(ByteBuffer input) throws IOException {
      // Tag 0 is read and its value dropped; onOpen writes 0 under it.
      input.readLong(0, false);
      this.sessionData = (byte[])input.readBytes((byte)0, 31, false);
      this.extraData = (byte[])input.readBytes((byte)0, 32, false);
      // The cast truncates the long to an int, keeping only its low 32 bits.
      this.statusCode = (int)input.readLong(33, false);
      // Each vector is built with one empty-string element and passed to readVector. The vector
      // that comes back, not the one built here, becomes the field.
      this.urlList = new Vector();
      this.urlList.addElement("");
      this.urlList = (Vector)input.readVector(this.urlList, 34, false);
      this.titleList = new Vector();
      this.titleList.addElement("");
      this.titleList = (Vector)input.readVector(this.titleList, 35, false);
      this.cookieData = (byte[])input.readBytes((byte)0, 36, false);
      this.digestData = (byte[])input.readBytes((byte)0, 37, false);
      this.keyData = (byte[])input.readBytes((byte)0, 38, false);
      // version opens the block of tags from 50; tags 39 to 49 are not read.
      this.version = (int)input.readLong(50, false);
      this.redirectUrl = input.readString(51, false);
      this.nextUrl = input.readString(52, false);
      // Tags 53, 80 and 82 are consumed but not stored, and onOpen does not write them.
      input.readString(53, false);
      input.readLong(80, false);
      this.hostName = input.readString(81, false);
      input.readString(82, false);
      this.tokenData = (byte[])input.readBytes((byte)0, 83, false);
      this.timeoutSeconds = (int)input.readLong(85, false);
      this.infoList = new Vector();
      this.infoList.addElement("");
      this.infoList = (Vector)input.readVector(this.infoList, 86, false);
      this.itemList = new Vector();
      this.itemList.addElement("");
      this.itemList = (Vector)input.readVector(this.itemList, 87, false);
      this.menuList = new Vector();
      this.menuList.addElement("");
      this.menuList = (Vector)input.readVector(this.menuList, 88, false);
      this.bookmarkList = new Vector();
      this.bookmarkList.addElement("");
      this.bookmarkList = (Vector)input.readVector(this.bookmarkList, 89, false);
      this.historyList = new Vector();
      this.historyList.addElement("");
      this.historyList = (Vector)input.readVector(this.historyList, 90, false);
      this.favoriteList = new Vector();
      // favoriteList alone gets an Integer as its sample element instead of an empty string.
      this.favoriteList.addElement(new Integer(0));
      this.favoriteList = (Vector)input.readVector(this.favoriteList, 91, false);
      this.flagBits = (int)input.readLong(92, false);
      this.tabList = new Vector();
      this.tabList.addElement("");
      this.tabList = (Vector)input.readVector(this.tabList, 93, false);
      this.cacheSize = (int)input.readLong(94, false);
      this.thumbnailData = (byte[])input.readBytes((byte)0, 95, false);
      this.ttl = (int)input.readLong(96, false);
      this.maxLength = (int)input.readLong(97, false);
      // Narrowed through int to byte, so only the low 8 bits survive: a value of 200 becomes -56.
      this.compressType = (byte)((int)input.readLong(98, false));
      this.locale = input.readString(99, false);
      this.region = input.readString(100, false);
      // Same narrowing as compressType.
      this.protocolFlag = (byte)((int)input.readLong(101, false));
      // The sample entry pairs an Integer key with a one-element vector holding an empty string;
      // the map that readTable returns replaces this one.
      this.headerMap = new Hashtable();
      Vector sample;
      (sample = new Vector(1)).addElement("");
      this.headerMap.put(new Integer(0), sample);
      this.headerMap = input.readTable(this.headerMap, 102, false);
      // Paging values come from tags 103 to 105; tags 106 to 110 and 114 are not read.
      this.pageCount = (int)input.readLong(103, false);
      this.pageIndex = (int)input.readLong(104, false);
      this.totalSize = (int)input.readLong(105, false);
      this.settingList = new Vector();
      this.settingList.addElement("");
      this.settingList = (Vector)input.readVector(this.settingList, 111, false);
      this.ruleList = new Vector();
      this.ruleList.addElement("");
      this.ruleList = (Vector)input.readVector(this.ruleList, 112, false);
      this.maxRows = (int)input.readLong(113, false);
      // Here the sample value is an empty byte array under an Integer key.
      this.extraMap = new Hashtable();
      byte[] emptyBytes = new byte[0];
      this.extraMap.put(new Integer(0), emptyBytes);
      this.extraMap = input.readTable(this.extraMap, 115, false);
      this.resultFlags = (int)input.readLong(116, false);
   }

   /**
    * Constant name of this message type.
    */
   public final String getName() {
      return "MTT.LiteRsp";
   }

   /** Writes the fields under the tags onClose reads them from (the lite server's side). */
   public final void onOpen(ByteBuffer out) throws IOException {
      // Tag 0 always carries 0, whatever onClose read under it.
      out.write(0, 0);
      out.write(this.sessionData, 31);
      out.write(this.extraData, 32);
      out.write(this.statusCode, 33);
      out.write(this.urlList, 34);
      out.write(this.titleList, 35);
      out.write(this.cookieData, 36);
      out.write(this.digestData, 37);
      out.write(this.keyData, 38);
      out.write(this.version, 50);
      out.write(this.redirectUrl, 51);
      out.write(this.nextUrl, 52);
      out.write(this.hostName, 81);
      out.write(this.tokenData, 83);
      out.write(this.timeoutSeconds, 85);
      out.write(this.infoList, 86);
      out.write(this.itemList, 87);
      out.write(this.menuList, 88);
      out.write(this.bookmarkList, 89);
      out.write(this.historyList, 90);
      out.write(this.favoriteList, 91);
      out.write(this.flagBits, 92);
      out.write(this.tabList, 93);
      out.write(this.cacheSize, 94);
      out.write(this.thumbnailData, 95);
      out.write(this.ttl, 96);
      out.write(this.maxLength, 97);
      out.write(this.compressType, 98);
      out.write(this.locale, 99);
      out.write(this.region, 100);
      out.write(this.protocolFlag, 101);
      // The two maps go through writeTable; every other field goes through the write overload that
      // matches its type.
      out.writeTable(this.headerMap, 102);
      out.write(this.pageCount, 103);
      out.write(this.pageIndex, 104);
      out.write(this.totalSize, 105);
      out.write(this.settingList, 111);
      out.write(this.ruleList, 112);
      out.write(this.maxRows, 113);
      out.writeTable(this.extraMap, 115);
      out.write(this.resultFlags, 116);
   }
}
