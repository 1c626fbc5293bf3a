/*
 * Encodes and decodes a family of tagged message structures through one class, with the type field
 * choosing the layout. onOpen writes each field of the chosen layout to a ByteBuffer under a
 * numeric tag, and onClose reads the same tags back in the same order. Nested messages and list
 * elements are themselves BookMarkMessage instances whose type is set just before each write or
 * read. A sync request (type 1) carries a profile request (type 4) and a sync body (type 2), the
 * body carries history records (type 3), and each history carries change items (type 5) that wrap
 * a bookmark record. Any type without its own branch falls through to the bookmark layout.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BookMarkMessage extends RequestHandler {
   // Selects which message structure this instance encodes and decodes.
   public byte type = 0;
   public int resultCode;
   public String title;
   public String url;
   public int retryCount;
   public byte priority;
   private byte flag;
   private int order;
   public long modifiedTime;
   private int revision;
   /**
    * Used only when type is 1; onOpen dereferences both without a null check, so both must be set
    * before a type-1 message is written.
    */
   public BookMarkMessage profileRequest;
   public BookMarkMessage syncBody;
   /**
    * Elements are type-3 messages; onClose replaces this vector with a fresh one seeded by a
    * type-3 sample before reading.
    */
   public Vector histories = new Vector();
   public int changeVersion = 1;
   public Vector changeItems = new Vector();
   public long changeTime;
   private long changeFrom = 0L;
   public long changeTo = 0L;
   /**
    * Used only when type is 4; like the type-1 children, both must be non-null before writing.
    */
   public BookMarkMessage userBase;
   public BookMarkMessage extraInfo;
   public String requestKey = "";
   public byte requestFlag = 1;
   private String requestExtra = "";
   public BookMarkMessage item;
   public int operation = 0;
   private int extraId = 0;
   private String extraValue = "";
   public String userId = "";
   public byte[] userGuid = new byte[0];
   public String userAgent = "";
   public String clientVersion = "";
   public String channel = "";
   public String language = "";
   public String deviceModel = "";
   public int networkType = 1;
   public boolean enabled = true;
   public String sessionId = "";
   public String deviceId = "";
   public String subscriberId = "";
   private int protocolVersion = 200;
   public short screenWidth;
   public short screenHeight;
   private String referrer = "";
   private String buildTag = "";
   // Client values SyncManager fills in the user block that the struct has no tag for.
   public String platform, imei, vendor, carrier, extension;
   public short mcc, mnc;

   /** List elements keep the sample's type, which picks the struct they are read as. */
   public final RequestHandler newInstance() {
      BookMarkMessage m = new BookMarkMessage();
      m.type = this.type;
      return m;
   }

   public final String getName() {
      // Any type without its own branch, such as 0 or 6, yields the bookmark name, so a type-6
      // message reports the same name as a bookmark record.
      return this.type == 1 ? "MTT.BmSyncReq" : (this.type == 2 ? "MTT.BmSyncBody" : (this.type == 3 ? "MTT.BmChangeHis" : (this.type == 4 ? "MTT.ProfileBaseReq" : (this.type == 5 ? "MTT.BmChangeItem" : (this.type == 7 ? "MTT.UserBase" : (this.type == 100 ? "int32" : "MTT.BookMark"))))));
   }

   public final void onOpen(ByteBuffer out) throws IOException {
      if (this.type == 1) {
         // Writing forces the child's type, so whatever type the caller left on it is replaced
         // with the layout this tag expects.
         this.profileRequest.type = 4;
         out.write(this.profileRequest, 0);
         this.syncBody.type = 2;
         out.write(this.syncBody, 1);
      } else if (this.type == 2) {
         out.write(this.histories, 0);
      } else if (this.type == 3) {
         out.write(this.changeVersion, 0);
         // A null list is left out entirely rather than written empty, and the three long fields
         // after it are still written.
         if (this.changeItems != null) {
            out.write(this.changeItems, 1);
         }

         out.write(this.changeTime, 2);
         out.write(this.changeFrom, 3);
         out.write(this.changeTo, 4);
      } else if (this.type == 4) {
         this.userBase.type = 7;
         out.write(this.userBase, 0);
         this.extraInfo.type = 6;
         out.write(this.extraInfo, 1);
         out.write(this.requestKey, 2);
         out.write(this.requestFlag, 3);
         out.write(this.requestExtra, 4);
      } else if (this.type == 5) {
         out.write(this.item, 0);
         out.write(this.operation, 1);
      } else if (this.type == 6) {
         out.write(this.extraId, 0);
         out.write(this.extraValue, 1);
      } else if (this.type == 7) {
         out.write(this.userId, 0);
         out.write(this.userGuid, 1);
         out.write(this.userAgent, 2);
         out.write(this.clientVersion, 3);
         out.write(this.channel, 4);
         out.write(this.language, 5);
         // Null values among these string fields are skipped, so their tags are absent from the
         // output; tags 0 to 5 have no such guard.
         if (this.deviceModel != null) {
            out.write(this.deviceModel, 6);
         }

         out.write(this.networkType, 7);
         out.write(this.enabled, 8);
         if (this.sessionId != null) {
            out.write(this.sessionId, 9);
         }

         if (this.deviceId != null) {
            out.write(this.deviceId, 10);
         }

         if (this.subscriberId != null) {
            out.write(this.subscriberId, 11);
         }

         out.write(this.protocolVersion, 12);
         out.write(this.screenWidth, 13);
         out.write(this.screenHeight, 14);
         if (this.referrer != null) {
            out.write(this.referrer, 15);
         }

         if (this.buildTag != null) {
            out.write(this.buildTag, 16);
         }
      } else {
         out.write(this.resultCode, 0);
         out.write(this.title, 1);
         // A null url is sent as an empty string, so a reader always finds tag 2; title has no
         // such substitute.
         out.write(this.url == null ? "" : this.url, 2);
         out.write(this.retryCount, 3);
         out.write(this.priority, 4);
         out.write(this.flag, 5);
         out.write(this.order, 6);
         out.write(this.modifiedTime, 7);
         out.write(this.revision, 8);
      }

   }

   /**
    * Each branch builds fresh children of the right type before reading, so any children the
    * instance held before are discarded rather than filled in.
    */
   public final void onClose(ByteBuffer in) throws IOException {
      if (this.type == 1) {
         this.profileRequest = new BookMarkMessage();
         this.profileRequest.type = 4;
         // The instance returned by readObject replaces the preset one, whose type only told the
         // read which layout to expect.
         this.profileRequest = (BookMarkMessage)in.readObject(this.profileRequest, 0, true);
         this.syncBody = new BookMarkMessage();
         this.syncBody.type = 2;
         this.syncBody = (BookMarkMessage)in.readObject(this.syncBody, 1, false);
      } else if (this.type == 2) {
         this.histories = new Vector();
         BookMarkMessage history;
         (history = new BookMarkMessage()).type = 3;
         this.histories.addElement(history);
         this.histories = in.readVector(this.histories, 0, false);
      } else if (this.type == 3) {
         // Tag values arrive as long and are narrowed by cast, so a value outside the int range
         // keeps only its low 32 bits.
         this.changeVersion = (int)in.readLong(0, false);
         this.changeItems = new Vector();
         BookMarkMessage item;
         (item = new BookMarkMessage()).type = 5;
         this.changeItems.addElement(item);
         this.changeItems = in.readVector(this.changeItems, 1, false);
         this.changeTime = in.readLong(2, false);
         this.changeFrom = in.readLong(3, false);
         this.changeTo = in.readLong(4, false);
      } else if (this.type == 4) {
         this.userBase = new BookMarkMessage();
         this.userBase.type = 7;
         this.userBase = (BookMarkMessage)in.readObject(this.userBase, 0, false);
         this.extraInfo = new BookMarkMessage();
         this.extraInfo.type = 6;
         this.extraInfo = (BookMarkMessage)in.readObject(this.extraInfo, 1, false);
         this.requestKey = in.readString(2, false);
         this.requestFlag = (byte)((int)in.readLong(3, false));
         this.requestExtra = in.readString(4, false);
      } else if (this.type == 5) {
         // The child keeps the default type 0, so it is decoded with the bookmark layout in the
         // final branch.
         this.item = new BookMarkMessage();
         this.item = (BookMarkMessage)in.readObject(this.item, 0, false);
         this.operation = (int)in.readLong(1, false);
      } else if (this.type == 6) {
         // Only these two reads, the type-1 profile request and the first three bookmark fields
         // pass true as the last argument; every other read passes false.
         this.extraId = (int)in.readLong(0, true);
         this.extraValue = in.readString(1, true);
      } else if (this.type == 7) {
         this.userId = in.readString(0, false);
         this.userGuid = (byte[])in.readBytes((byte)0, 1, false);
         this.userAgent = in.readString(2, false);
         this.clientVersion = in.readString(3, false);
         this.channel = in.readString(4, false);
         this.language = in.readString(5, false);
         this.deviceModel = in.readString(6, false);
         this.networkType = (int)in.readLong(7, false);
         // Any non-zero value decodes as true, while onOpen writes the boolean itself under tag 8.
         this.enabled = in.readLong(8, false) != 0;
         this.sessionId = in.readString(9, false);
         this.deviceId = in.readString(10, false);
         this.subscriberId = in.readString(11, false);
         this.protocolVersion = (int)in.readLong(12, false);
         // Width and height are narrowed to 16 bits, so a stored 70000 would come back as 4464.
         this.screenWidth = (short)in.readLong(13, false);
         this.screenHeight = (short)in.readLong(14, false);
         this.referrer = in.readString(15, false);
         this.buildTag = in.readString(16, false);
      } else {
         this.resultCode = (int)in.readLong(0, true);
         this.title = in.readString(1, true);
         this.url = in.readString(2, true);
         this.retryCount = (int)in.readLong(3, false);
         this.priority = (byte)((int)in.readLong(4, false));
         this.flag = (byte)((int)in.readLong(5, false));
         this.order = (int)in.readLong(6, false);
         this.modifiedTime = in.readLong(7, false);
         this.revision = (int)in.readLong(8, false);
      }

   }
}
