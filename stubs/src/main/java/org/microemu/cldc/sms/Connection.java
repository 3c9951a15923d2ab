// Stand-in for an SMS gateway: MicroEmulator has none, and its Connector opens "sms://<number>"
// through this class. It answers unpaid: every send fails, so no paid feature is bought, unless a
// test's own call to accept(n) lets the next n messages through. Each accepted message is kept in
// sent as "number text". It runs on the host's class path, beside the messaging interfaces.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    private static int accepted;

    public static final Vector sent = new Vector();

    public static void accept(int count) {
        accepted = count;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        final String number = name.substring(name.indexOf("//") + 2);
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new Text();
            }

            public void send(Message msg) throws IOException {
                if (accepted <= 0) {
                    throw new IOException("no SMS gateway: message not sent");
                }
                accepted--;
                sent.addElement(number + " " + ((Text) msg).text);
            }

            public void close() {
            }
        };
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
