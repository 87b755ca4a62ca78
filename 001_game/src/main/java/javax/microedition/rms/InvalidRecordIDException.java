/*
 * Raised by setRecord and getRecord for an id the store does not hold.
 */
package javax.microedition.rms;

public class InvalidRecordIDException extends RecordStoreException {
    public InvalidRecordIDException() {}

    public InvalidRecordIDException(String s) { super(s); }
}
