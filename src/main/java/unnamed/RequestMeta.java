package unnamed;

/** What the broker last said about a page (BrokerTransferResponse name and message), reused on the next request. */
public class RequestMeta {

    public String charset;
    public String version;
}
