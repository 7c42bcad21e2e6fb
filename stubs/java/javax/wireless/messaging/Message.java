/*
 * Stand-in for the JSR 120 Wireless Messaging API, which no registry serves:
 * only the members the game calls. MicroEmulator has no sms: protocol, so
 * every message is refused.
 */
package javax.wireless.messaging;

/**
 * Declares no members, unlike the JSR 120 Message, which has getAddress, setAddress and
 * getTimestamp.
 */
public interface Message {
}
