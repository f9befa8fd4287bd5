import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers of the txt reader: memory, application properties, keys, strings and drawing
 */
public class hxshared {
    /**
     * The 16 colours of the colour options (RGB), 0 black, 1 white
     */
    public static int[] palette = {
        0x000000, 0xFFFFFF, 0x808080, 0xC0C0C0, 0x800000, 0xFF0000, 0x808000, 0xFFFF00,
        0x008000, 0x00FF00, 0x008080, 0x00FFFF, 0x000080, 0x0000FF, 0x800080, 0xFF00FF
    };
    /**
     * Free unused memory
     */
    public static void gc() {
        System.gc();
    }
    /**
     * Application property from the JAD or the manifest
     * @param name String
     * @return String - the value, or null if it is not set
     */
    public static String getProperty(String name) {
        return MIDlet1.instance.getAppProperty(name);
    }
    /**
     * Application property, or an empty string if it is not set
     * @param name String
     * @return String
     */
    public static String getString(String name) {
        String s = getProperty(name);
        return s == null ? "" : s;
    }
    /**
     * Whether the key belongs to the action: one of the key codes listed (comma-separated) in the
     * property of the action, or in a menu the game action UP, DOWN or FIRE for UP, DOWN or SELECT
     * @param action String
     * @param keyCode int
     * @param gameAction int
     * @param inMenu boolean
     * @return boolean
     */
    public static boolean selectKey(String action, int keyCode, int gameAction, boolean inMenu) {
        // Game action 0 means the key has none; game actions count only in menus.
        if (inMenu && gameAction != 0
                && ((action.equals("UP") && gameAction == Canvas.UP)
                || (action.equals("DOWN") && gameAction == Canvas.DOWN)
                || (action.equals("SELECT") && gameAction == Canvas.FIRE))) {
            return true;
        }
        // A property that is not set gives "", so the loop is skipped and the key matches nothing.
        String keys = getString(action);
        int start = 0;
        while (start < keys.length()) {
            // A list such as "-1, 50" is read as -1 and 50; spaces around entries are trimmed.
            int end = keys.indexOf(',', start);
            if (end < 0) {
                end = keys.length();
            }
            try {
                if (Integer.parseInt(keys.substring(start, end).trim()) == keyCode) {
                    return true;
                }
            } catch (NumberFormatException e) {
            }
            // Entries that are not numbers, including empty ones between two commas, are skipped.
            start = end + 1;
        }
        return false;
    }
    /**
     * Bytes to a string of one char (0..255) a byte
     * @param b byte[]
     * @param off int
     * @param len int
     * @return String
     */
    public static String bytesToString(byte[] b, int off, int len) {
        char[] c = new char[len];
        for (int i = 0; i < len; i++) {
            // The mask keeps bytes 0x80..0xFF as chars 128..255 instead of sign-extended chars.
            c[i] = (char) (b[off + i] & 0xFF);
        }
        return new String(c);
    }
    /**
     * A string of chars 0..255 to its bytes
     * @param s String
     * @return byte[]
     */
    public static byte[] stringToBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            // Only the low 8 bits are kept, so chars above 255 lose their high byte; chars 0..255
            // round-trip with bytesToString.
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }
    /**
     * Number of lines of the text, split on '\n'
     * @param s String
     * @return int
     */
    public static int countLines(String s) {
        // Lines are one more than the '\n' count: "" gives 1 and "a\nb\n" gives 3, the last one
        // empty.
        int n = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            n++;
        }
        return n;
    }
    /**
     * Line of the text, split on '\n'
     * @param s String
     * @param index int
     * @return String
     */
    public static String getLine(String s, int index) {
        int start = 0;
        // index must be below countLines(s).
        for (int i = 0; i < index; i++) {
            start = s.indexOf('\n', start) + 1;
        }
        int end = s.indexOf('\n', start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }
    /**
     * Sleep the current thread
     * @param ms long
     */
    public static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early and is ignored.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
    /**
     * Fill the whole image with the colour
     * @param image Image
     * @param graphics Graphics of the image
     * @param color int RGB
     */
    public static void fillBackground(Image image, Graphics graphics, int color) {
        // The clip is reset first, so a clip left by earlier drawing cannot limit the fill.
        graphics.setClip(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(color);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    }
    /**
     * Invert the pixels of an area of the image
     * @param x int
     * @param y int
     * @param width int
     * @param height int
     * @param image Image
     * @param graphics Graphics of the image
     */
    public static void invertRect(int x, int y, int width, int height, Image image, Graphics graphics) {
        // The area must lie inside the image.
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length; i++) {
            // XOR with 0xFFFFFF flips the RGB bits and keeps alpha: black and white swap.
            rgb[i] ^= 0xFFFFFF;
        }
        graphics.setClip(0, 0, image.getWidth(), image.getHeight());
        // The full clip is needed for the whole area to be drawn back.
        graphics.drawRGB(rgb, 0, width, x, y, width, height, false);
    }
    /**
     * Load an image from the JAR
     * @param path String - "resource:res/name.png"
     * @return Image
     * @throws java.io.IOException
     */
    public static Image loadImage(String path) throws java.io.IOException {
        // Everything up to the first ':' is dropped; a path without ':' is used whole.
        java.io.InputStream in = Common.openResource(path.substring(path.indexOf(':') + 1));
        try {
            return Image.createImage(in);
        } finally {
            // The stream is closed even when decoding fails.
            in.close();
        }
    }
    /**
     * Width of the page images for the screen width
     * @param width int
     * @return int
     */
    public static int imageWidth(int width) {
        return width;
    }
}
