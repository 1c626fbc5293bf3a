/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves. Only the members the
 * program calls (SmsSender).
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    TextMessage newMessage(String type);

    void send(TextMessage message) throws IOException;
}
