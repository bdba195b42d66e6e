/*
 * Stand-in for JSR 120 (Wireless Messaging API): a text message, with the one member the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
