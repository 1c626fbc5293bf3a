/*
 * Stand-in for JSR-211 (Content Handler API), which no registry serves. Only the members the
 * program calls; the type is guessed from the URL's suffix, as a handler registry would.
 */
package javax.microedition.content;

public class Invocation
{
    private final String url;

    public Invocation(String url)
    {
        this.url = url;
    }

    public String getURL()
    {
        return url;
    }

    public String getType()
    {
        int dot = url == null ? -1 : url.lastIndexOf('.');
        return dot < 0 ? null : url.substring(dot + 1).toLowerCase();
    }
}
