// Stand-in for the Wireless Messaging API (JSR 120) interfaces: only what the game calls,
// compiled with the game. A phone that has the API supplies the real interface instead.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
