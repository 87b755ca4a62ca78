/*
 * Raised for opening without create, or deleting, a store with no file.
 */
package javax.microedition.rms;

public class RecordStoreNotFoundException extends RecordStoreException {
    public RecordStoreNotFoundException() {}

    public RecordStoreNotFoundException(String s) { super(s); }
}
