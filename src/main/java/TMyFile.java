import java.io.IOException;

/**
 * A book or data file with random access, held in memory
 */
public class TMyFile {
    /**
     * File length in bytes
     */
    public int length = 0;
    protected byte[] data = new byte[0];
    private int pos = 0;
    /**
     * Set by cancel: reads give up until the next seek
     */
    private boolean cancelled = false;
    /**
     * Open a file: "resource:res/x" and "resource2:res/x" are resources of the JAR
     * @param path String
     * @throws Exception
     * @return TMyFile
     */
    public static TMyFile open(String path) throws Exception {
        if (!path.startsWith("resource")) {
            throw new IOException(path);
        }
        return new TMyResourceFile(path);
    }
    /**
     * File name without its folder
     * @param path String
     * @return String
     */
    public static String getName(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
    }
    public void seek(int position) {
        pos = position;
        cancelled = false;
    }
    public int position() {
        return pos;
    }
    public boolean isEof() {
        return cancelled || pos >= length;
    }
    /**
     * Make a running read give up
     */
    public void cancel() {
        cancelled = true;
    }
    public void close() {
    }
    /**
     * @return int - number of bytes read
     */
    public int read(byte[] b, int off, int len) {
        if (isEof()) {
            return 0;
        }
        len = Math.min(len, length - pos);
        System.arraycopy(data, pos, b, off, len);
        pos += len;
        return len;
    }
    /**
     * Read one byte into b[i], moving forward
     * @return boolean - false at the end
     */
    public boolean readForward(byte[] b, int i) {
        if (isEof()) {
            return false;
        }
        b[i] = data[pos++];
        return true;
    }
    /**
     * Read the byte before the position into b[i], moving backward
     * @return boolean - false at the start
     */
    public boolean readBackward(byte[] b, int i) {
        if (cancelled || pos <= 0) {
            return false;
        }
        b[i] = data[--pos];
        return true;
    }
    public byte readByte() throws IOException {
        if (pos >= length) {
            throw new IOException("EOF");
        }
        return data[pos++];
    }
    public int readInt() throws IOException {
        return (readByte() << 24) | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 8) | (readByte() & 0xFF);
    }
    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }
    public void write(byte[] b, int off, int len) {
        if (pos + len > data.length) {
            byte[] grown = new byte[pos + len + 64];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        System.arraycopy(b, off, data, pos, len);
        pos += len;
        length = Math.max(length, pos);
    }
    public void writeByte(byte b) {
        write(new byte[] {b}, 0, 1);
    }
    public void writeInt(int v) {
        write(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
    }
    public void writeBoolean(boolean b) {
        writeByte((byte) (b ? 1 : 0));
    }
}
