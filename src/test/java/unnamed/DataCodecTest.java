package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Vector;
import org.junit.Test;

/** The tagged-field codec and the RPC packet that carry every broker and lite/sync struct. */
public class DataCodecTest {

    /** A broker block header goes out and comes back through the packet framing ResponseParser reads. */
    @Test
    public void contentInfoRoundTripsThroughPacket() throws IOException {
        BrokerContentInfo info = new BrokerContentInfo();
        info.status = 5;
        info.title = "http://h/a.png";
        info.url = "HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n";
        info.count = 70000;
        info.pageIndex = 300;
        ObjectReader out = new ObjectReader();
        out.setCommand("c");
        out.setSequence(7);
        out.setService("s");
        out.writeObject("BrokerContentInfo", info);
        byte[] packet = out.toByteArray();
        assertEquals(packet.length, (packet[0] & 0xFF) << 24 | (packet[1] & 0xFF) << 16 | (packet[2] & 0xFF) << 8 | (packet[3] & 0xFF));

        // Bytes after the frame (the next block's payload) are not part of it.
        byte[] stream = new byte[packet.length + 3];
        System.arraycopy(packet, 0, stream, 0, packet.length);
        ObjectReader in = new ObjectReader();
        in.setEncoding("UTF-8");
        in.load(stream);
        BrokerContentInfo back = (BrokerContentInfo) in.readObject(new BrokerContentInfo(), "BrokerContentInfo");
        assertEquals(5, back.status);
        assertEquals(info.title, back.title);
        assertEquals(info.url, back.url);
        assertEquals(70000, back.count);
        assertEquals(300, back.pageIndex);
        assertNull(in.readObject(new BrokerContentInfo(), "other"));
    }

    /** The lite reply as SyncManager reads it: result code under "" and the struct under "stLiteRsp". */
    @Test
    public void liteReplyCarriesResultCodeAndLists() throws IOException {
        ObjectReader out = new ObjectReader();
        out.writeObject("", new Integer(0));
        out.writeObject("stLiteRsp", new RequestHandler() {
            public void onOpen(ByteBuffer b) throws IOException {
                Vector urls = new Vector();
                urls.addElement("http://127.0.0.1:8719/lite");
                b.write(urls, 34);
                b.write(new byte[] {1, 2}, 31);
                b.write("zh_CN", 99);
            }

            public String getName() {
                return "MTT.LiteRsp";
            }
        });
        ObjectReader in = new ObjectReader();
        in.load(out.toByteArray());
        assertEquals(new Integer(0), in.readObject(new Integer(-1), ""));
        LiteResponse lite = (LiteResponse) in.readObject(new LiteResponse(), "stLiteRsp");
        assertEquals("http://127.0.0.1:8719/lite", lite.urlList.elementAt(0));
        assertNull(lite.titleList);
        assertEquals(2, lite.sessionData.length);
        assertEquals("zh_CN", lite.locale);
    }

    /** Nested bookmark-sync structs keep the type that picks their branch, list elements included. */
    @Test
    public void nestedBookmarkStructsKeepTheirType() throws IOException {
        BookMarkMessage mark = new BookMarkMessage();
        mark.title = "t";
        mark.url = "http://h/";
        BookMarkMessage item = new BookMarkMessage();
        item.type = 5;
        item.item = mark;
        BookMarkMessage history = new BookMarkMessage();
        history.type = 3;
        history.changeItems.addElement(item);
        BookMarkMessage body = new BookMarkMessage();
        body.type = 2;
        body.histories.addElement(history);
        ByteBuffer out = new ByteBuffer();
        out.write(body, 0);

        BookMarkMessage back = new BookMarkMessage();
        back.type = 2;
        back = (BookMarkMessage) new ByteBuffer(out.toByteArray(), 0).readObject(back, 0, true);
        BookMarkMessage h = (BookMarkMessage) back.histories.elementAt(0);
        assertEquals(3, h.type);
        BookMarkMessage c = (BookMarkMessage) h.changeItems.elementAt(0);
        assertEquals(5, c.type);
        assertEquals("t", c.item.title);
        assertEquals("http://h/", c.item.url);
    }

    /** A required field that is absent fails the read instead of giving a default. */
    @Test(expected = IOException.class)
    public void missingRequiredFieldFails() throws IOException {
        ByteBuffer out = new ByteBuffer();
        out.write(1, 0);
        new BrokerContentInfo().onClose(new ByteBuffer(out.toByteArray(), 0));
    }
}
