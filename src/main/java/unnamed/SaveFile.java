package unnamed;

/**
 * Save file over a record store (skeleton; written under issue 3).
 */
public final class SaveFile {
    public boolean error;

    public static SaveFile open(String name, boolean create) { return new SaveFile(); }
    public static void delete(String name) { }
    public boolean isOpen() { return false; }
    public void reopen(String name) { }
    public void close() { }
    public void addRecord(int i) { }
    public int readByte(int i) { return 0; }
    public void writeByte(int i, int v) { }
    public int readInt(int i) { return 0; }
    public void writeInt(int i, int v) { }
    public void readRecord(int i, byte[] data, int offset) { }
    public void writeRecord(int i, byte[] data, int offset, int length) { }
}
