import javax.microedition.rms.RecordStore;

/**
 * A writable file kept in the phone's record store (MIDP RMS); written back on close
 */
public class TMyMMCFile extends TMyFile {
    private RecordStore store;
    private TMyMMCFile(String name) throws Exception {
        store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() > 0) {
            byte[] b = store.getRecord(1);
            if (b != null) {
                write(b, 0, b.length);
            }
        }
        seek(0);
    }
    /**
     * Open or create the file
     * @param name String
     * @throws Exception
     * @return TMyFile
     */
    public static TMyFile open(String name) throws Exception {
        return new TMyMMCFile(name);
    }
    /**
     * Open the state file of a book (page, last page, orientation, bookmarks)
     * @param bookName String
     * @return TMyFile - null if the record store can't be opened
     */
    public static TMyFile openStateFile(String bookName) {
        try {
            return open("state." + bookName);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Whether a memory card (JSR-75 file system) is available
     * @return boolean
     */
    public static boolean isAvailable() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }
    /**
     * Write the open state file back to the record store
     */
    public static void flush() {
        if (Displayable1.stateFile != null) {
            ((TMyMMCFile) Displayable1.stateFile).save();
        }
    }
    /**
     * @return long - time the options were last saved
     */
    public static long readStatistics() {
        try {
            RecordStore rs = RecordStore.openRecordStore("options.dat", true);
            long time = rs.getLastModified();
            rs.closeRecordStore();
            return time;
        } catch (Exception e) {
            return 0L;
        }
    }
    private void save() {
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
        } catch (Exception e) {
        }
    }
    public void close() {
        save();
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
