package unnamed;

public final class RequestInfo
{
    public String requestId;
    public String url;
    public byte docType;
    public byte fontSize;
    public String charset;
    public String pageKey;
    public boolean complete;
    public Header document;
    public Options pageInfo;
    public byte[] bytes;
    public String title;
    public String fileName;

    /**
     * docType and fontSize start at -1, so a value that was never assigned differs from 0.
     */
    public RequestInfo()
    {
        docType = -1;
        fontSize = -1;
    }
}
