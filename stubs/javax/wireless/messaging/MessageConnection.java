/*
 * Stand-in for JSR 120 (Wireless Messaging API), which no registry serves: only the members the
 * game calls. The emulator has no SMS service, so opening an sms:// connection fails there.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
