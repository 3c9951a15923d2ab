// Stand-in for the Wireless Messaging API (JSR 120) interfaces: only what the game calls,
// compiled with the game and run on the host's class path (MicroEmulator has no messaging API).
package javax.wireless.messaging;

public interface Message {
}
