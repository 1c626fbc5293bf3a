/*
 * Stand-in for a phone's SMS sending (JSR-120), which MicroEmulator lacks. MicroEmulator's
 * Connector opens "<protocol>://..." through the class org.microemu.cldc.<protocol>.Connection, so
 * this class makes Connector.open("sms://<number>") return a MessageConnection. send() delivers the
 * message to the console and appends it to the file named by system property "stub.sms" (default
 * "sms-outbox.txt" in the emulator's working folder); an empty or malformed number fails with an
 * IOException, as on a device.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public TextMessage newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Message();
    }

    public void send(TextMessage message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        String number = number(message.getAddress());
        String text = message.getPayloadText() == null ? "" : message.getPayloadText();
        System.out.println("SMS to " + number + ": " + text);
        OutputStream out = new FileOutputStream(System.getProperty("stub.sms", "sms-outbox.txt"), true);
        try {
            out.write(("To: " + number + "\n" + text + "\n\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void close() {
        closed = true;
    }

    /** The number of an "sms://<number>[:port]" address: an optional '+' and 1 to 20 digits. */
    private static String number(String address) throws IOException {
        String number = address == null || !address.startsWith("sms://") ? "" : address.substring(6);
        if (number.indexOf(':') >= 0) {
            number = number.substring(0, number.indexOf(':'));
        }
        int digits = number.startsWith("+") ? number.length() - 1 : number.length();
        for (int i = number.length() - digits; i < number.length(); i++) {
            if (number.charAt(i) < '0' || number.charAt(i) > '9') {
                digits = 0;
            }
        }
        if (digits < 1 || digits > 20) {
            throw new IOException("invalid SMS address: " + address);
        }
        return number;
    }

    private static class Message implements TextMessage
    {
        private String address;
        private String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
