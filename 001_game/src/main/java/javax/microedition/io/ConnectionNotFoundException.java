/*
 * IOException subtype offering a no-message and a message constructor.
 */
package javax.microedition.io;

public class ConnectionNotFoundException extends java.io.IOException {
    public ConnectionNotFoundException() {}

    public ConnectionNotFoundException(String s) { super(s); }
}
