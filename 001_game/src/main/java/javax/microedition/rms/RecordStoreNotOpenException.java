/*
 * Raised by instance methods once every open of the store has been closed.
 */
package javax.microedition.rms;

public class RecordStoreNotOpenException extends RecordStoreException {
    public RecordStoreNotOpenException() {}

    public RecordStoreNotOpenException(String s) { super(s); }
}
