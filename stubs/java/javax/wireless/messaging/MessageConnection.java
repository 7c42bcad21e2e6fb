/*
 * Stand-in for the JSR 120 Wireless Messaging API, which no registry serves:
 * only the members the game calls. MicroEmulator has no sms: protocol, so
 * every message is refused.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

/**
 * Lacks BINARY_MESSAGE, receive, setMessageListener and numberOfSegments, which the JSR 120
 * interface declares.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
