/*
 * Stand-in servers for the broker and lite/sync services, which cannot be had here. One HTTP
 * server on 127.0.0.1 (port: system property stub.port, default 8719) carries both; the program
 * is pointed at it by its browser.server setting. /broker and /brokers: the broker (Broker.java),
 * which fetches the pages of .example hosts from the folder or server named by stub.origin.
 * /lite: the lite/sync server (Lite.java).
 */
package stub;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class StubServer
{
    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        Broker broker = new Broker();
        server.createContext("/broker", broker);
        server.createContext("/brokers", broker);
        server.createContext("/lite", new Lite());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(System.getProperty("stub.port", "8719"));
        start(port);
        System.out.println("stand-in servers on 127.0.0.1:" + port);
    }
}
