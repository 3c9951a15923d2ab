// Stand-in for the Wireless Messaging API (JSR 120) interfaces: only what the game calls,
// compiled with the game and run on the host's class path (MicroEmulator has no messaging API).
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
