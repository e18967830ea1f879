package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Save file over a record store. Record i is the store's record i + 1, as RMS ids start at 1.
 * Failed reads give 0 and leave the data as it was; a failed write or add sets error.
 */
public final class SaveFile {
    public boolean error;
    private RecordStore store;

    /**
     * Without create a missing store stays closed; the file is returned either way.
     */
    public static SaveFile open(String name, boolean create) {
        SaveFile file = new SaveFile();
        try {
            file.store = RecordStore.openRecordStore(name, create);
        } catch (Exception e) {
        }
        return file;
    }

    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public boolean isOpen() { return store != null; }

    public void reopen(String name) { store = open(name, false).store; }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Appends an empty record, which becomes record i when records 0 to i - 1 exist.
     */
    public void addRecord(int i) {
        try {
            store.addRecord(null, 0, 0);
        } catch (Exception e) {
            error = true;
        }
    }

    public int readByte(int i) {
        try {
            return store.getRecord(i + 1)[0];
        } catch (Exception e) {
            return 0;
        }
    }

    public void writeByte(int i, int v) { writeRecord(i, new byte[] {(byte) v}, 0, 1); }

    /**
     * Ints are four bytes, high byte first.
     */
    public int readInt(int i) {
        try {
            byte b[] = store.getRecord(i + 1);
            return b[0] << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
        } catch (Exception e) {
            return 0;
        }
    }

    public void writeInt(int i, int v) {
        writeRecord(i, new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
    }

    public void readRecord(int i, byte data[], int offset) {
        try {
            store.getRecord(i + 1, data, offset);
        } catch (Exception e) {
        }
    }

    public void writeRecord(int i, byte data[], int offset, int length) {
        try {
            store.setRecord(i + 1, data, offset, length);
        } catch (Exception e) {
            error = true;
        }
    }
}
