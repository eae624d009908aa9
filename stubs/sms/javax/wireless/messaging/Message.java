/*
 * Stand-in for the phone's Wireless Messaging API (JSR-120), which no registry serves and the
 * emulator lacks: only the types and members the browser calls.
 */
package javax.wireless.messaging;

public interface Message {
}
