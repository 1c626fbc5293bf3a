/*
 * Stateless URL helpers built in layers. getProtocolType sorts the scheme and lets normalizeUrl,
 * resolveUrl and isValidUrl pass tel:, sms: and similar addresses through untouched. splitDomain
 * is the single parser of the authority, and getHost and isValidUrl rely on it. resolveUrl first
 * normalizes its base and then rebuilds the path segment by segment. The encode and decode helpers
 * share utf8 for the byte conversion, and the class holds no state.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Static URL helpers: scheme kind, host, normalizing, resolving against a base, percent
 * encoding and decoding, and the domain splitting the cookie store uses.
 */
public final class Dispatcher
{
    private Dispatcher() {
    }

    /** 1 http, 2 tel/wtai, 5 https, 6 sms, 9 internal (tencent://, vendor://), 0 other. */
    public static int getProtocolType(String url) {
        if (url == null) {
            return 0;
        }
        String u = url.trim().toLowerCase();
        if (u.startsWith("http://")) {
            return 1;
        }
        if (u.startsWith("https://")) {
            return 5;
        }
        if (u.startsWith("tel:") || u.startsWith("wtai:")) {
            return 2;
        }
        if (u.startsWith("sms:") || u.startsWith("smsto:")) {
            return 6;
        }
        if (u.startsWith("tencent://") || u.startsWith("vendor://")) {
            return 9;
        }
        return 0;
    }

    /** {host[:port], host, path}, or null when url has no host. */
    public static String[] splitDomain(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        // Without "://", parsing starts at index 0, so a bare "example.com/x" still yields host
        // "example.com".
        start = start < 0 ? 0 : start + 3;
        int end = url.length();
        for (int i = start; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        String authority = url.substring(start, end);
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        if (authority.length() == 0) {
            return null;
        }
        int colon = authority.indexOf(':');
        String host = colon < 0 ? authority : authority.substring(0, colon);
        // The path is "/" when the authority is followed by '?', '#' or nothing.
        String path = end < url.length() && url.charAt(end) == '/' ? url.substring(end) : "/";
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        int h = path.indexOf('#');
        if (h >= 0) {
            path = path.substring(0, h);
        }
        return new String[]{authority.toLowerCase(), host.toLowerCase(), path};
    }

    /** Host of url in lower case, "" when there is none. */
    public static String getHost(String url) {
        String[] parts = splitDomain(url);
        return parts == null ? "" : parts[1];
    }

    /** The url without its query and fragment. */
    public static String extractPath(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        if (q >= 0) {
            end = q;
        }
        // Ends at whichever of '?' or '#' comes first, so "a#b?c" gives "a".
        if (h >= 0 && h < end) {
            end = h;
        }
        return url.substring(0, end);
    }

    public static boolean isIpAddress(String host) {
        if (host == null || host.length() == 0) {
            return false;
        }
        int dots = 0;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == '.') {
                dots++;
            } else if (c < '0' || c > '9') {
                return false;
            }
        }
        // Only the dot count and the digits are checked, not the value of each part.
        return dots == 3;
    }

    /**
     * Both list and each of its entries must be non-null.
     */
    public static boolean contains(String[] list, String s) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(s)) {
                return true;
            }
        }
        return false;
    }

    /** True when domain is a top-level domain or a two-part public suffix such as "co.uk". */
    public static boolean isPublicSuffix(String domain) {
        String d = domain.startsWith(".") ? domain.substring(1).toLowerCase() : domain.toLowerCase();
        int dot = d.indexOf('.');
        if (dot < 0) {
            return true;
        }
        String[] generic = {"com", "edu", "gov", "info", "net", "org", "co", "ac"};
        // The suffix after the first dot must be two characters. For "co.uk", dot is 2 and the
        // length is 5, and 5 - 2 == 3, so the call returns true. "example.com" is false because
        // "example" is not in the list.
        return d.indexOf('.', dot + 1) < 0 && contains(generic, d.substring(0, dot)) && d.length() - dot == 3;
    }

    /**
     * The url with scheme (prefix, e.g. "http://", when it has none) and host in lower case and
     * without its fragment; the form used to load and to compare addresses.
     */
    public static String normalizeUrl(String url, String prefix) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        int h = url.indexOf('#');
        if (h >= 0) {
            url = url.substring(0, h);
        }
        int s = url.indexOf("://");
        if (s < 0) {
            // Schemes without "://" (tel:, sms:, wtai:) are returned as they are, with no prefix
            // added.
            if (getProtocolType(url) != 0) {
                return url;
            }
            url = prefix + url;
            s = url.indexOf("://");
        }
        // The host ends at the first '/' or '?' after the scheme, whichever comes first; only that
        // head is lower-cased, so path case is kept.
        int end = url.indexOf('/', s + 3);
        int q = url.indexOf('?', s + 3);
        if (end < 0 || q >= 0 && q < end) {
            end = q;
        }
        if (end < 0) {
            return url.substring(0, s + 3).toLowerCase() + url.substring(s + 3).toLowerCase() + "/";
        }
        return url.substring(0, end).toLowerCase() + url.substring(end);
    }

    /** Resolves url against the address base, as a browser follows a link. */
    public static String resolveUrl(String url, String base) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        // Absolute addresses, scheme-only addresses and a missing base leave url unchanged.
        if (url.indexOf("://") > 0 || getProtocolType(url) != 0 || base == null || base.length() == 0) {
            return url;
        }
        // The base is normalized first so that its fragment is gone and its host is lower case
        // before it is split into origin and path.
        base = normalizeUrl(base, "http://");
        int s = base.indexOf("://") + 3;
        int pathStart = base.indexOf('/', s);
        int qs = base.indexOf('?', s);
        if (qs >= 0 && (pathStart < 0 || qs < pathStart)) {
            pathStart = qs;
        }
        String origin = pathStart < 0 ? base : base.substring(0, pathStart);
        // A base with no path, or with a query straight after the host, resolves as if its path
        // were "/".
        String basePath = pathStart < 0 || base.charAt(pathStart) == '?' ? "/" : extractPath(base.substring(pathStart));
        if (url.startsWith("//")) {
            return base.substring(0, s - 2) + url;
        }
        if (url.length() == 0) {
            return base;
        }
        if (url.charAt(0) == '#') {
            // A fragment-only link gives the base with its query but without any fragment, since
            // normalizeUrl already removed it.
            return extractPath(base) + (base.indexOf('?') >= 0 ? base.substring(base.indexOf('?')) : "");
        }
        if (url.charAt(0) == '?') {
            return origin + basePath + url;
        }
        String path;
        if (url.charAt(0) == '/') {
            path = url;
        } else {
            // A relative path replaces the last segment of the base path: base path
            // "/dir/sub/page.html" with "../img/a.png" gives "/dir/sub/../img/a.png".
            path = basePath.substring(0, basePath.lastIndexOf('/') + 1) + url;
        }
        int q = path.indexOf('?');
        String query = "";
        if (q >= 0) {
            // The query is set aside so that dots in it are not treated as path segments.
            query = path.substring(q);
            path = path.substring(0, q);
        }
        // remove "." and ".." segments
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < path.length()) {
            int next = path.indexOf('/', i + 1);
            String seg = next < 0 ? path.substring(i) : path.substring(i, next);
            // Each "/.." cuts the output back to its previous '/'. Tracing "/dir/sub/../img/a.png"
            // gives "/dir", then "/dir/sub", then "/dir", then "/dir/img", then "/dir/img/a.png".
            // A ".." at the end keeps a trailing "/".
            if (seg.equals("/..")) {
                int cut = out.toString().lastIndexOf('/');
                out.setLength(cut < 0 ? 0 : cut);
                if (next < 0) {
                    out.append('/');
                }
            } else if (seg.equals("/.")) {
                if (next < 0) {
                    out.append('/');
                }
            } else {
                out.append(seg);
            }
            i = next < 0 ? path.length() : next;
        }
        // If every segment was removed, for example "/..", the path becomes "/".
        if (out.length() == 0) {
            out.append('/');
        }
        return origin + out.toString() + query;
    }

    /** The url with spaces and non-ASCII characters percent-encoded (UTF-8 when utf8). */
    public static String absoluteUrl(String url, boolean utf8) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Only control characters, space and characters at 127 and above are escaped. An
            // existing '%' and reserved characters such as '/' and '?' stay as they are, so "a b"
            // becomes "a%20b".
            if (c > ' ' && c < 127) {
                sb.append(c);
            } else {
                sb.append(encodeUrl(String.valueOf(c), utf8));
            }
        }
        return sb.toString();
    }

    /** Percent-encodes s as a query value (UTF-8 when utf8, else one byte a character). */
    public static String encodeUrl(String s, boolean utf8) {
        if (s == null) {
            return "";
        }
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            // Without utf8 each char is cut to its low 8 bits, so characters above 255 lose their
            // high byte.
            b[i] = (byte) s.charAt(i);
        }
        if (utf8) {
            b = utf8(s);
        }
        StringBuffer sb = new StringBuffer(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            // The unreserved set is letters, digits and "-_.*~"; every other byte, including
            // space, becomes %XX. With utf8, "é" gives bytes C3 A9 and so "%C3%A9".
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '-' || c == '_' || c == '.' || c == '*' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform default charset when UTF-8 is not available.
            return s.getBytes();
        }
    }

    /** Decodes %XX escapes and '+' (UTF-8 when utf8, else one byte a character). */
    public static String decodeText(String s, boolean utf8) {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' counts as an escape only when two hex digits follow; otherwise it is copied as
            // a literal. For example "a%20b+c" decodes to "a b c".
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else if (c < 128 || !utf8) {
                out.write(c);
            } else {
                // With utf8, non-ASCII characters are written as their UTF-8 bytes so they survive
                // the single UTF-8 decode of the whole buffer alongside escaped bytes.
                byte[] b = utf8(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        byte[] b = out.toByteArray();
        if (utf8) {
            try {
                return new String(b, "UTF-8");
            } catch (Exception e) {
            }
        }
        // Without utf8, or when UTF-8 decoding throws, each byte is mapped to the char with the
        // same value (0 to 255).
        char[] chars = new char[b.length];
        for (int i = 0; i < b.length; i++) {
            chars[i] = (char) (b[i] & 0xff);
        }
        return new String(chars);
    }

    /** True when text reads as an address (has a scheme, or a dotted host without spaces). */
    public static boolean isValidUrl(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        if (t.length() == 0 || t.indexOf(' ') >= 0) {
            return false;
        }
        if (t.indexOf("://") > 0 || getProtocolType(t) != 0) {
            // For addresses that have a scheme, http and https need a non-empty host, and any
            // other scheme is accepted as it is.
            return getProtocolType(t) != 1 && getProtocolType(t) != 5 || getHost(t).length() > 0;
        }
        String host = getHost(t);
        int dot = host.lastIndexOf('.');
        // The last dot must have text on both sides: "foo.bar" passes, while "foo." and "bar" fail
        // unless the host is "localhost".
        if (dot <= 0 || dot == host.length() - 1) {
            return host.equals("localhost");
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            // The host is already lower case from splitDomain and any port is cut off, so only
            // letters, digits, '-' and '.' remain to check.
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    /** Key under which a location entry is compared and stored: trimmed, lower case. */
    public static String normalizeKey(String key) {
        return key == null ? "" : key.trim().toLowerCase();
    }
}
