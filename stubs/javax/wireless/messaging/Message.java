/*
 * Stand-in for JSR 120 (Wireless Messaging API): a message that a MessageConnection sends.
 */
package javax.wireless.messaging;

public interface Message {
}
