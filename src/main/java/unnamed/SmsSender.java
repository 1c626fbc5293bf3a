/*
 * Sends one text message to phone through the wireless messaging API, then shows a popup through
 * owner.tabManager. Caption 285 follows a completed send; caption 284 follows an empty or null
 * number or any Exception. An Error is rethrown after the connection is closed, so no popup is
 * shown.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender implements Runnable
{
    private final String phone;
    private final String text;
    private final BrowserController owner;

    SmsSender(BrowserController controller, String number, String body, BrowserController outer)
    {
        phone = number;
        text = body;
        owner = outer;
    }

    public final void run()
    {
        MessageConnection connection = null;
        boolean sent = true;
        try
        {
            if (phone != null && phone.length() > 0)
            {
                String address = (new StringBuffer()).append("sms://").append(phone).toString();
                connection = (MessageConnection)Connector.open(address);
                TextMessage message = (TextMessage)connection.newMessage("text");
                message.setAddress(address);
                message.setPayloadText(text);
                connection.send(message);
            } else
            {
                // An empty or null number counts as a failure and opens no connection.
                sent = false;
            }
            // The connection is closed on every path, and close failures are ignored so they do
            // not change the result.
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (IOException closeError) { }
        }
        catch (Exception exception)
        {
            sent = false;
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (IOException closeError) {}
        }
        catch (Error error)
        {
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (IOException closeError) { }
            // Rethrown after closing, so this path never reaches the popup below.
            throw error;
        }
        if (sent)
        {
            owner.tabManager.showPopup(Menu.getCaption(285), false);
            return;
        } else
        {
            owner.tabManager.showPopup(Menu.getCaption(284), false);
            return;
        }
    }
}
