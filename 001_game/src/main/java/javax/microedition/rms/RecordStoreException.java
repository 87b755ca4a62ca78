/*
 * Base checked exception for record store failures; the other store exceptions extend it.
 */
package javax.microedition.rms;

public class RecordStoreException extends Exception {
    public RecordStoreException() {}

    public RecordStoreException(String s) { super(s); }
}
