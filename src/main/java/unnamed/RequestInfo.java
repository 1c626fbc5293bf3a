/*
 * Plain holder for one request's referrer, target, headers, body and file details; priority and
 * mode start at -1 instead of 0.
 */
package unnamed;

public final class RequestInfo
{
    public String referrer;
    public String url;
    public byte priority;
    public byte mode;
    public String host;
    public String path;
    public boolean secure;
    public Header item;
    public Options body;
    public byte[] bytes;
    public String title;
    public String fileName;

    public RequestInfo()
    {
        priority = -1;
        mode = -1;
    }
}
