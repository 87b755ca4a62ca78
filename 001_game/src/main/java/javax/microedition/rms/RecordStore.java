/*
 * Keeps each named record store in memory as a sorted map from id to bytes, and rewrites the
 * store's whole file after each add or set. openRecordStore loads or creates the file and counts
 * opens in the shared OPEN map. closeRecordStore drops the entry when that count reaches zero, and
 * only then can deleteRecordStore remove the file. Ids come from a counter saved with the records,
 * so a new id is never one already handed out.
 */
package javax.microedition.rms;

import com.talrator.game.MidpHost;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Record store kept in memory and written through to one file per store under the app's files
 * directory. All state is guarded by the class lock (game thread and timer thread both use it).
 */
public class RecordStore {
    /**
     * Holds stores currently open, by name; a second open of the same name returns the same
     * object.
     */
    private static final HashMap<String, RecordStore> OPEN = new HashMap<>();

    private final String name;
    private final File file;
    private final TreeMap<Integer, byte[]> records = new TreeMap<>();
    /**
     * nextId is the id the next addRecord hands out, starting at 1. openCount is the number of
     * opens not yet closed.
     */
    private int nextId = 1, openCount;

    private RecordStore(String name, File file) {
        this.name = name;
        this.file = file;
    }

    /**
     * A new store is saved at once so its file exists for the next open. If load throws, the store
     * is not put in OPEN.
     */
    public static synchronized RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        RecordStore rs = OPEN.get(name);
        if (rs == null) {
            rs = new RecordStore(name, fileOf(name));
            if (rs.file.exists()) rs.load();
            else if (!create) throw new RecordStoreNotFoundException(name);
            else rs.save();
            OPEN.put(name, rs);
        }
        rs.openCount++;
        return rs;
    }

    public static synchronized void deleteRecordStore(String name) throws RecordStoreException {
        // Refused while any open of the name is still outstanding.
        if (OPEN.containsKey(name)) throw new RecordStoreException("store is open: " + name);
        File f = fileOf(name);
        if (!f.exists()) throw new RecordStoreNotFoundException(name);
        if (!f.delete()) throw new RecordStoreException("cannot delete " + name);
    }

    public void closeRecordStore() throws RecordStoreException {
        synchronized (RecordStore.class) {
            checkOpen();
            // Once the count reaches 0 this object stays closed, and a later open builds a fresh
            // one from the file.
            if (--openCount == 0) OPEN.remove(name);
        }
    }

    public int getSizeAvailable() throws RecordStoreNotOpenException {
        synchronized (RecordStore.class) {
            checkOpen();
            // Reports the usable space of the file's directory, clamped to int range; for example,
            // 5 GB reads as Integer.MAX_VALUE.
            return (int) Math.min(Integer.MAX_VALUE, file.getParentFile().getUsableSpace());
        }
    }

    public int getNumRecords() throws RecordStoreNotOpenException {
        synchronized (RecordStore.class) {
            checkOpen();
            return records.size();
        }
    }

    public int addRecord(byte[] data, int off, int len) throws RecordStoreException {
        synchronized (RecordStore.class) {
            checkOpen();
            // If save throws, the new record and the advanced counter remain in memory only.
            int id = nextId++;
            // Stores a copy, so later changes to the caller's array do not reach the store.
            records.put(id, copy(data, off, len));
            save();
            return id;
        }
    }

    public void setRecord(int id, byte[] data, int off, int len) throws RecordStoreException {
        synchronized (RecordStore.class) {
            checkOpen();
            if (!records.containsKey(id)) throw new InvalidRecordIDException("no record " + id);
            records.put(id, copy(data, off, len));
            save();
        }
    }

    /** Returns a copy, or null for an empty record (MIDP). */
    public byte[] getRecord(int id) throws RecordStoreException {
        synchronized (RecordStore.class) {
            checkOpen();
            byte[] r = records.get(id);
            if (r == null) throw new InvalidRecordIDException("no record " + id);
            // A record added with len 0 is stored as an empty array and read back as null.
            return r.length == 0 ? null : r.clone();
        }
    }

    private void checkOpen() throws RecordStoreNotOpenException {
        if (openCount == 0) throw new RecordStoreNotOpenException(name);
    }

    /**
     * When len is 0 the copy is skipped, so data may then be null.
     */
    private static byte[] copy(byte[] data, int off, int len) {
        byte[] b = new byte[len];
        if (len > 0) System.arraycopy(data, off, b, 0, len);
        return b;
    }

    /** Hex-encodes the name so any store name is a safe file name. */
    private static File fileOf(String name) {
        File dir = MidpHost.get().getFilesDir();
        dir.mkdirs();
        if (!dir.isDirectory()) dir = new File(System.getProperty("java.io.tmpdir"));
        StringBuilder sb = new StringBuilder("rms_");
        // The name "ab" becomes rms_6162.rs; characters outside ASCII contribute each of their
        // UTF-8 bytes.
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) sb.append(String.format("%02x", b & 0xFF));
        return new File(dir, sb.append(".rs").toString());
    }

    // File format: nextId, count, then (id, length, bytes) per record.
    private void load() throws RecordStoreException {
        // Only called on a freshly built store, so records starts empty. A truncated file raises
        // EOFException, reported as a RecordStoreException.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            nextId = in.readInt();
            for (int n = in.readInt(); n > 0; n--) {
                int id = in.readInt();
                // Each record's length is read from the int written before its bytes.
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                records.put(id, b);
            }
        } catch (IOException e) {
            throw new RecordStoreException("cannot read " + name + ": " + e);
        }
    }

    /** Writes a temp file, then renames it over the store file. */
    private void save() throws RecordStoreException {
        // The sorted map writes ids in ascending order. On a failed write or rename the temp file
        // is deleted.
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(nextId);
            out.writeInt(records.size());
            for (Map.Entry<Integer, byte[]> e : records.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        } catch (IOException e) {
            tmp.delete();
            throw new RecordStoreException("cannot write " + name + ": " + e);
        }
        // Writing goes to the temp file, so a failure mid-write leaves the previous store file
        // untouched.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new RecordStoreException("cannot replace " + file);
        }
    }
}
