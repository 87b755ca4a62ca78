/*
 * Subtype of RecordStoreException for a store out of space.
 */
package javax.microedition.rms;

public class RecordStoreFullException extends RecordStoreException {
    public RecordStoreFullException() {}

    public RecordStoreFullException(String s) { super(s); }
}
