/*
 * Checks the static URL helpers of Dispatcher by fixed input and output pairs: resolving links
 * against a page address, telling schemes apart, normalizing typed addresses, rejecting text that
 * is no address, and percent-encoding and decoding. Each assertion calls one helper directly, so
 * no emulator or network is involved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The URL rules following a link (J6) and choosing the encrypted broker path rest on. */
public class DispatcherTest
{
    @Test
    public void linksResolveAgainstThePageAddress() {
        // The base mixes a capitalized host with a query and a fragment; the expected results show
        // the host lowercased and both the base's query and fragment dropped from resolved links.
        String base = "http://Site.browser.example/news/list.php?page=2#top";
        assertEquals("http://site.browser.example/news/item.php?id=7", Dispatcher.resolveUrl("item.php?id=7", base));
        // "../" climbs from the /news/ folder to the root, giving /img/a.png.
        assertEquals("http://site.browser.example/img/a.png", Dispatcher.resolveUrl("../img/a.png", base));
        assertEquals("http://site.browser.example/about", Dispatcher.resolveUrl("/about", base));
        // A query-only link keeps the base path list.php and replaces only page=2 with page=3.
        assertEquals("http://site.browser.example/news/list.php?page=3", Dispatcher.resolveUrl("?page=3", base));
        // A protocol-relative link takes only the scheme, http, from the base.
        assertEquals("http://cdn.browser.example/x.js", Dispatcher.resolveUrl("//cdn.browser.example/x.js", base));
        assertEquals("https://other.example/", Dispatcher.resolveUrl("https://other.example/", base));
        // A base with no path resolves "./" to the root "/".
        assertEquals("http://site.browser.example/", Dispatcher.resolveUrl("./", "http://site.browser.example"));
        assertEquals("http://site.browser.example/a.html", Dispatcher.resolveUrl("a.html", "http://site.browser.example?from=x"));
    }

    @Test
    public void schemeKindAndTypedAddresses() {
        // The scheme is matched case-insensitively, so "HTTP" gives the same kind as "http".
        assertEquals(1, Dispatcher.getProtocolType("HTTP://a.example/"));
        assertEquals(5, Dispatcher.getProtocolType("https://a.example/"));
        assertEquals(2, Dispatcher.getProtocolType("tel:123"));
        // The given prefix is added, the host is lowercased, the path and query keep their case
        // and the fragment is cut.
        assertEquals("http://www.browser.example/Path?q=A", Dispatcher.normalizeUrl("WWW.Browser.example/Path?q=A#f", "http://"));
        assertEquals(true, Dispatcher.isValidUrl("www.browser.example"));
        // Text with a space or a bare word with no dot is not taken as an address.
        assertEquals(false, Dispatcher.isValidUrl("hello world"));
        assertEquals(false, Dispatcher.isValidUrl("weather"));
        // The space becomes %20 and the one CJK character becomes its three UTF-8 bytes as
        // escapes; decodeText reverses exactly this.
        assertEquals("a%20b%E4%B8%AD", Dispatcher.encodeUrl("a b\u4e2d", true));
        assertEquals("a b\u4e2d", Dispatcher.decodeText("a%20b%E4%B8%AD", true));
    }
}
