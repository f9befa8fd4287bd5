import java.io.IOException;
import java.io.InputStream;

/**
 * A resource of the JAR: "resource:res/x" (help and notice texts) or "resource2:res/x" (the packaged book)
 */
public class TMyResourceFile extends TMyFile {
    public TMyResourceFile(String path) throws IOException {
        InputStream in = Common.openResource(path.substring(path.indexOf(':') + 1));
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b, 0, b.length)) > 0) {
            write(b, 0, n);
        }
        in.close();
        seek(0);
    }
    /**
     * Whether the path is a "resource:" text, not the packaged book
     * @param path String
     * @return boolean
     */
    public static boolean isResource(String path) {
        return path.startsWith("resource:");
    }
}
