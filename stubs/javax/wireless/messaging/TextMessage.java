/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves. Only the members the
 * program calls (SmsSender).
 */
package javax.wireless.messaging;

public interface TextMessage
{
    void setAddress(String address);

    String getAddress();

    void setPayloadText(String text);

    String getPayloadText();
}
