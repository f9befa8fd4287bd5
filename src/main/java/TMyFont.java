import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font of the reader: text in the reader's 8-bit encoding (windows-1251), one byte a character
 */
public abstract class TMyFont {

    /** Line height in pixels */
    public int height;
    /** Code page of the glyphs; 0: the reader's own encoding */
    public int codePage;
    /** Type of the font, as TFontManager registers it */
    public int fontType;
    /** Quarter turns of every glyph, 0..3 (the Orientation menu) */
    public byte savedOrientation;
    /** 0 normal, 1 bold */
    public byte fontStyleA;
    public boolean invertColors;
    public boolean antialias;
    /** Non-zero when the font draws in the chosen colours */
    public int colorMode;
    public int foregroundColor;
    public int backgroundColor;
    /** Colour the page is filled with under this font */
    public int background;
    /** 0: glyphs are drawn transparently, so the page background may be striped */
    public int backgroundMode;
    /** Advance of each byte value in pixels; 0 for the control bytes */
    protected int[] widths = new int[256];
    /** Sprite transform of each orientation */
    protected static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270
    };
    /**
     * Width of one character
     * @param b byte
     * @return int
     */
    public int charWidth(byte b) {
        return widths[b & 0xFF];
    }
    /**
     * Width of a string whose chars are bytes 0..255
     * @param s String
     * @return int
     */
    public int stringWidth(String s) {
        int w = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            w += widths[s.charAt(i) & 0xFF];
        }
        return w;
    }
    /**
     * Width of the bytes 0..len-1
     * @param b byte[]
     * @param len int
     * @return int
     */
    public int stringWidth(byte[] b, int len) {
        int w = 0;
        for (int i = 0; i < len; i++) {
            w += widths[b[i] & 0xFF];
        }
        return w;
    }
    /**
     * Draw a string whose chars are bytes 0..255
     * @param g Graphics
     * @param x int
     * @param y int - top of the line
     * @param s String
     */
    public void drawString(Graphics g, int x, int y, String s) {
        for (int i = 0, l = s.length(); i < l; i++) {
            int c = s.charAt(i) & 0xFF;
            if (widths[c] > 0) {
                drawChar(g, x, y, c);
                x += widths[c];
            }
        }
    }
    /**
     * Draw a line of bytes
     * @param g Graphics
     * @param x int - left end of the line
     * @param y int - top of the line
     * @param b byte[]
     * @param off int
     * @param len int
     * @param reverse boolean - the bytes are stored in reverse reading order
     * @param rightToLeft boolean - the line reads from right to left
     */
    public void drawBytes(Graphics g, int x, int y, byte[] b, int off, int len, boolean reverse, boolean rightToLeft) {
        int i = off;
        int step = 1;
        if (reverse != rightToLeft) {
            i = off + len - 1;
            step = -1;
        }
        for (; len > 0; len--, i += step) {
            int c = b[i] & 0xFF;
            if (widths[c] > 0) {
                drawChar(g, x, y, c);
                x += widths[c];
            }
        }
    }
    /**
     * Draw one glyph with its top left corner at x, y
     * @param g Graphics
     * @param x int
     * @param y int
     * @param c int - byte value 32..255
     */
    protected abstract void drawChar(Graphics g, int x, int y, int c);
}
