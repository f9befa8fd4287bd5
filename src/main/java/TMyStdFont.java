import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A MIDP system font, drawn in the chosen colours
 */
public class TMyStdFont extends TMyFont {

    private Font font;
    /** Glyph images of a turned font, made when first drawn */
    private Image[] glyphs;
    /**
     * @param style int - Font.STYLE_*
     * @param size int - Font.SIZE_*
     * @param type int - font type
     * @param fontStyle byte - 1 bold
     * @param antialias boolean
     * @param orientation byte - quarter turns of the glyphs, 0..3
     * @param invert boolean - swap the colours
     * @param foreColor int - palette index of the text
     * @param backColor int - palette index of the background
     */
    public TMyStdFont(int style, int size, int type, byte fontStyle, boolean antialias, byte orientation, boolean invert, int foreColor, int backColor) {
        font = Font.getFont(Font.FACE_SYSTEM, style | (fontStyle != 0 ? Font.STYLE_BOLD : 0), size);
        fontType = type;
        fontStyleA = fontStyle;
        this.antialias = antialias;
        savedOrientation = orientation;
        invertColors = invert;
        foregroundColor = hxshared.palette[invert ? backColor : foreColor];
        backgroundColor = hxshared.palette[invert ? foreColor : backColor];
        background = backgroundColor;
        colorMode = 1;
        height = font.getHeight();
        int widest = 0;
        for (int c = 32; c < 256; c++) {
            widths[c] = font.charWidth(toChar(c));
            if (widths[c] > widest) {
                widest = widths[c];
            }
        }
        if (orientation != 0) {
            glyphs = new Image[256];
        }
        if ((orientation & 1) != 0) {
            for (int c = 32; c < 256; c++) {
                if (widths[c] > 0) {
                    widths[c] = height;
                }
            }
            height = widest;
        }
    }
    /**
     * Unicode char of a byte of the reader's encoding
     * @param c int - 0..255
     * @return char
     */
    private static char toChar(int c) {
        return c < 128 ? (char) c : TCPMan.windows1251.charAt(c - 128);
    }

    protected void drawChar(Graphics g, int x, int y, int c) {
        if (glyphs == null) {
            g.setFont(font);
            g.setColor(foregroundColor);
            g.drawChar(toChar(c), x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Image image = glyphs[c];
        if (image == null) {
            image = Image.createImage(font.charWidth(toChar(c)), font.getHeight());
            Graphics ig = image.getGraphics();
            ig.setColor(backgroundColor);
            ig.fillRect(0, 0, image.getWidth(), image.getHeight());
            ig.setFont(font);
            ig.setColor(foregroundColor);
            ig.drawChar(toChar(c), 0, 0, Graphics.TOP | Graphics.LEFT);
            glyphs[c] = image;
        }
        if (savedOrientation == 3) {
            // the glyph's left edge is at the bottom: align the glyphs there
            y += height - image.getWidth();
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[savedOrientation], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
