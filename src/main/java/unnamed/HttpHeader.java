package unnamed;

/** A name and value pair of a page's meta headers or links. */
public class HttpHeader {

    public String name;
    public String value;
}
