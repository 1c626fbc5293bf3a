/*
 * Stand-in for JSR-211 (Content Handler API), which no registry serves: the plain stand-in of
 * another application. Only the members the program calls. invoke reports the URL and type it
 * was asked to open instead of starting a real content handler.
 */
package javax.microedition.content;

import java.io.IOException;

public class Registry
{
    private final String owner;

    private Registry(String owner)
    {
        this.owner = owner;
    }

    public static Registry getRegistry(String classname)
    {
        return new Registry(classname);
    }

    public boolean invoke(Invocation invocation) throws IOException
    {
        if (invocation.getURL() == null || invocation.getURL().length() == 0)
        {
            throw new IllegalArgumentException("no URL to open");
        }
        System.out.println("content handler stand-in: " + owner + " opens " + invocation.getURL()
                + " type " + invocation.getType());
        return false;
    }
}
