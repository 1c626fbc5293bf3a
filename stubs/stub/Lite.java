/*
 * Stand-in for the lite/sync server the browser asks for its configuration and syncs bookmarks
 * with (it cannot be had here). At /lite (server list "9"): "getLite" (the SyncRequest in "cb",
 * encrypted with the project's Cipher) is answered with a LiteResponse whose server lists point at
 * these stand-ins and whose start page, hot words and update notice come from the files in the
 * folder stub.data (default stubs/lite): start.html, hotwords.txt, update.properties;
 * "syncBookMark" keeps each account's bookmarks (by its msid token), applies the client's changes
 * and returns the changes since the client's revision. Through the broker it also serves the
 * sign-in page of bookmarks.browser.example, whose form sets the msid cookie, and answers the
 * homepage channel request "SPush" with "SPRsp" cards from channels.txt.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.jsoup.Jsoup;

import unnamed.AdsRequest;
import unnamed.BookMarkMessage;
import unnamed.Cipher;
import unnamed.Config2;
import unnamed.LiteResponse;
import unnamed.ObjectReader;
import unnamed.ResponseData;
import unnamed.SyncRequest;

public class Lite implements HttpHandler {

    /** One account's bookmarks, the revision at which each id last changed, and removed ones. */
    public static class Account {
        long revision = 1;
        public final Map<Integer, BookMarkMessage> marks = new LinkedHashMap<>();
        final Map<Integer, BookMarkMessage> removed = new HashMap<>();
        final Map<Integer, Long> changed = new HashMap<>();
    }

    public static final Map<String, Account> accounts = new HashMap<>();

    static File data(String name) {
        return new File(System.getProperty("stub.data", "stubs/lite"), name);
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            ObjectReader in = new ObjectReader();
            in.load(Broker.readAll(ex.getRequestBody()));
            ObjectReader out = new ObjectReader();
            byte[] cb = (byte[]) in.readObject(new byte[0], "cb");
            if (cb != null) {
                SyncRequest req = new SyncRequest();
                req.onClose(new unnamed.ByteBuffer(new Cipher().process(Config2.requestCipherKey, cb, 0), 0));
                out.writeObject("", new Integer(0));
                out.writeObject("stLiteRsp", lite(req, "http://" + ex.getRequestHeaders().getFirst("Host")));
            } else {
                BookMarkMessage req = new BookMarkMessage();
                req.type = 1;
                try {
                    req = (BookMarkMessage) in.readObject(req, "req");
                } catch (IOException noAccount) {
                    req = null;
                }
                String msid = req == null ? null : req.profileRequest.requestKey;
                if (msid == null || msid.length() == 0) {
                    out.writeObject("", new Integer(1));
                } else {
                    out.writeObject("", new Integer(0));
                    out.writeObject("rsp", sync(msid, (BookMarkMessage) req.syncBody.histories.elementAt(0)));
                }
            }
            Broker.send(ex, 200, out.toByteArray());
        } catch (Exception e) {
            Broker.send(ex, 500, new byte[0]);
        }
    }

    /** The reply to getLite for the request's type bits, with the servers under base. */
    static LiteResponse lite(SyncRequest req, String base) throws IOException {
        LiteResponse r = new LiteResponse();
        if ((req.type & 1) != 0) {
            r.statusCode = (int) (System.currentTimeMillis() / 1000);
            r.urlList = vector(base + "/lite");
            r.titleList = vector(base + "/broker");
            r.cookieData = req.cookie;
            r.digestData = req.digest;
            r.keyData = req.key;
        }
        if ((req.type & 4) != 0) {
            File start = data("start.html");
            r.tokenData = new PageEncoder(src -> null).encode(Jsoup.parse(start, "UTF-8", "http://portal.browser.example/"));
            r.hostName = "start-" + java.util.Arrays.hashCode(r.tokenData); // a new version whenever the page or its layout changes
            r.resultFlags = -1;
            Vector words = vector("Hot words"); // entry 0 is the list's heading, not laid out
            for (String w : Files.readAllLines(data("hotwords.txt").toPath(), StandardCharsets.UTF_8)) {
                if (w.trim().length() > 0 && !w.startsWith("#")) {
                    words.addElement(w.trim());
                }
            }
            r.headerMap = new Hashtable();
            r.headerMap.put(new Integer(0), words);
            r.pageCount = 1;
            r.settingList = words; // the item list a start page already shown gets its words from
        }
        if ((req.type & 2) != 0) {
            Properties update = new Properties();
            try (FileInputStream f = new FileInputStream(data("update.properties"))) {
                update.load(new java.io.InputStreamReader(f, StandardCharsets.UTF_8));
            }
            r.version = Integer.parseInt(update.getProperty("version", "0"));
            r.redirectUrl = update.getProperty("url");
            r.nextUrl = update.getProperty("message");
        }
        return r;
    }

    static Vector vector(Object o) {
        Vector v = new Vector();
        v.addElement(o);
        return v;
    }

    /**
     * Applies the client's changes (ops 0 add, 1 edit, 2 delete; 3 unchanged) to the account and
     * answers a BmSyncBody with the changes since the client's revision (not those it just sent)
     * and the account's revision.
     */
    static synchronized BookMarkMessage sync(String msid, BookMarkMessage his) {
        Account a = accounts.computeIfAbsent(msid, k -> new Account());
        long since = his.changeTime;
        long now = a.revision + 1;
        boolean any = false;
        for (int i = 0; his.changeItems != null && i < his.changeItems.size(); i++) {
            BookMarkMessage c = (BookMarkMessage) his.changeItems.elementAt(i);
            Integer id = new Integer(c.item.resultCode);
            if (c.operation == 0 || c.operation == 1) {
                a.marks.put(id, c.item);
                a.removed.remove(id);
            } else if (c.operation == 2 && a.marks.containsKey(id)) {
                a.removed.put(id, a.marks.remove(id));
            } else {
                continue;
            }
            a.changed.put(id, new Long(now));
            any = true;
        }
        if (any) {
            a.revision = now;
        }
        BookMarkMessage back = new BookMarkMessage();
        back.type = 3;
        back.changeVersion = 1;
        back.changeTime = a.revision;
        for (Map.Entry<Integer, Long> e : a.changed.entrySet()) {
            long at = e.getValue().longValue();
            if (at > since && !(any && at == now)) {
                BookMarkMessage c = new BookMarkMessage();
                c.type = 5;
                c.operation = a.marks.containsKey(e.getKey()) ? 0 : 2;
                c.item = c.operation == 0 ? a.marks.get(e.getKey()) : a.removed.get(e.getKey());
                back.changeItems.addElement(c);
            }
        }
        BookMarkMessage body = new BookMarkMessage();
        body.type = 2;
        body.histories.addElement(back);
        return body;
    }

    /**
     * The sign-in stand-in (bookmarks.browser.example, fetched through the broker): a form asking
     * for a user name; posting it sets the msid cookie (the account token, a QCookie, as the client
     * reads it) for .browser.example.
     */
    static Broker.Reply signIn(String url, String method, String[] lines, byte[] body) {
        Broker.Reply r = new Broker.Reply();
        r.status = 200;
        r.url = url;
        r.type = "text/html; charset=UTF-8";
        String user = null;
        if ("POST".equals(method) && body != null) {
            for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (kv.startsWith("user=")) {
                    try {
                        user = URLDecoder.decode(kv.substring(5), "UTF-8").trim();
                    } catch (Exception e) {
                    }
                }
            }
        }
        for (String line : lines) {
            int at = line.indexOf("msid=u-");
            if (user == null && line.startsWith("QCookie:") && at > 0) {
                user = line.substring(at + 7).split(";")[0].trim();
            }
        }
        String page;
        if (user != null && user.length() > 0) {
            r.cookies.add("Set-QCookie: msid=u-" + user + "; Expires=Fri, 31 Dec 2038 23:59:59 GMT; Domain=.browser.example; Path=/");
            // Action 6 is the program's "start bookmark sync" link (PageController.buildRequest).
            page = "<p>Signed in as " + user + ".</p><p><a href=\"http://bookmarks.browser.example/sync/index?KmttWap_Act=6\">"
                    + "Sync bookmarks now</a></p>";
        } else {
            page = "<form action=\"" + url + "\" method=\"post\"><p>User name:</p><input type=\"text\" name=\"user\">"
                    + "<input type=\"submit\" value=\"Sign in\"></form>";
        }
        r.body = ("<html><head><title>Bookmark sync</title></head><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /**
     * The SPRsp reply to an SPush channel request: for each channel asked for (the poll's codes, or
     * channel x of each start-page slot's MTT.AdsReq), a homepage card (a type 51 node with channel
     * 218, group 219 and content 160 "0", as tall as its lines) followed by its lines from
     * channels.txt ("channel|text|url") as links. Null when the packet is not an SPush.
     */
    static byte[] push(ObjectReader in) throws IOException {
        AdsRequest req = (AdsRequest) in.readObject(new AdsRequest(), "SPush");
        if (req == null) {
            return null;
        }
        List<String> lines = Files.readAllLines(data("channels.txt").toPath(), StandardCharsets.UTF_8);
        List<String> codes = new java.util.ArrayList<>();
        for (short code : req.sizes) {
            codes.add(String.valueOf(code));
        }
        if (req.tags != null && req.tags.size() > 0) {
            codes.clear();
            for (Object slot : req.tags) {
                codes.add(String.valueOf(new unnamed.ByteBuffer((byte[]) slot, 0).readLong(0, false)));
            }
        }
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int y = 0;
        for (String code : codes) {
            List<String[]> cards = new java.util.ArrayList<>();
            for (String line : lines) {
                String[] f = line.split("\\|");
                if (f.length == 3 && f[0].trim().equals(code)) {
                    cards.add(f);
                }
            }
            ByteArrayOutputStream card = new ByteArrayOutputStream();
            PageEncoder.str(card, 160, "0");
            PageEncoder.str(card, 218, code);
            PageEncoder.str(card, 219, code);
            record(records, 51, y, 18 * cards.size(), card);
            for (String[] f : cards) {
                ByteArrayOutputStream a = new ByteArrayOutputStream();
                PageEncoder.b1(a, 12, 2);
                PageEncoder.str(a, 110, f[2].trim());
                PageEncoder.str(a, 155, f[1].trim());
                record(records, 3, y, 18, a);
                y += 18;
            }
            y += 18;
        }
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        doc.write("TQBL".getBytes(StandardCharsets.US_ASCII));
        doc.write(0);
        doc.write(1);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        PageEncoder.varint(head, 0);
        PageEncoder.varint(head, 0);
        PageEncoder.varint(head, PageEncoder.WIDTH);
        PageEncoder.varint(head, y);
        PageEncoder.str(head, 155, "channels");
        PageEncoder.tag(doc, 33);
        PageEncoder.bytes(doc, head.toByteArray());
        records.writeTo(doc);
        ResponseData rsp = new ResponseData();
        rsp.parts = vector(doc.toByteArray());
        rsp.table = new Hashtable();
        ObjectReader out = new ObjectReader();
        out.setCommand("SPRsp");
        out.setService("SPRsp");
        out.writeObject("SPRsp", rsp);
        return out.toByteArray();
    }

    static void record(ByteArrayOutputStream records, int type, int y, int height, ByteArrayOutputStream attrs) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        PageEncoder.varint(body, PageEncoder.MARGIN);
        PageEncoder.varint(body, y);
        PageEncoder.varint(body, PageEncoder.WIDTH - 2 * PageEncoder.MARGIN);
        PageEncoder.varint(body, height);
        attrs.writeTo(body);
        PageEncoder.tag(records, type);
        PageEncoder.bytes(records, body.toByteArray());
    }
}
