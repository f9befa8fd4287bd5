import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font from a JAR resource: a PNG of 16 x 16 glyph cells, byte value = row * 16 + column,
 * black glyphs on a transparent background; the widths are measured from the pixels
 */
public class TMyPngFont extends TMyFont {

    private Image image;
    private int cellWidth;
    private int cellHeight;
    /** Width of each glyph's pixels in its cell */
    private int[] inkWidths = new int[256];
    /**
     * Load the font
     * @param name String - "resource:res/x.fnt"
     * @param fontStyle byte - 1 bold
     * @param antialias boolean - keep the grey edges of the glyphs
     * @param orientation byte - quarter turns of the glyphs, 0..3
     * @param invert boolean - white glyphs on black
     * @throws Exception when the file is missing
     */
    public TMyPngFont(String name, byte fontStyle, boolean antialias, byte orientation, boolean invert) throws Exception {
        Image file = hxshared.loadImage(name);
        fontStyleA = fontStyle;
        this.antialias = antialias;
        savedOrientation = orientation;
        invertColors = invert;
        foregroundColor = invert ? 0xFFFFFF : 0x000000;
        backgroundColor = background = invert ? 0x000000 : 0xFFFFFF;
        backgroundMode = 1;
        int w = file.getWidth();
        int h = file.getHeight();
        cellWidth = w / 16;
        cellHeight = h / 16;
        int[] rgb = new int[w * h];
        file.getRGB(rgb, 0, w, 0, 0, w, h);
        file = null;
        for (int i = 0; i < rgb.length; i++) {
            int a = rgb[i] >>> 24;
            if (!antialias) {
                a = a >= 128 ? 255 : 0;
            }
            rgb[i] = (a << 24) | foregroundColor;
        }
        int bold = fontStyle != 0 ? 1 : 0;
        int widest = 0;
        for (int c = 32; c < 256; c++) {
            inkWidths[c] = measure(rgb, w, c, 1);
            int n = measure(rgb, w, c, 128);
            if (n > 0) {
                widths[c] = n + 1 + bold;
            }
            if (inkWidths[c] > widest) {
                widest = inkWidths[c];
            }
        }
        widths[32] = widths[0xA0] = (cellHeight + 1) / 3 + bold;
        image = Image.createRGBImage(rgb, w, h, true);
        height = cellHeight;
        if ((orientation & 1) != 0) {
            for (int c = 32; c < 256; c++) {
                if (widths[c] > 0) {
                    widths[c] = cellHeight + bold;
                }
            }
            height = widest;
        }
    }
    /**
     * Whether the font's file exists
     * @param name String - "resource:res/x.fnt"
     * @return boolean
     */
    public static boolean isAvailable(String name) {
        try {
            Common.openResource(name.substring(name.indexOf(':') + 1)).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Rightmost column + 1 of a glyph's pixels whose alpha is at least minAlpha; 0 for an empty cell
     * @param rgb int[]
     * @param w int - image width
     * @param c int - byte value
     * @param minAlpha int
     * @return int
     */
    private int measure(int[] rgb, int w, int c, int minAlpha) {
        int x0 = (c & 15) * cellWidth;
        int y0 = (c >> 4) * cellHeight;
        for (int x = cellWidth - 1; x >= 0; x--) {
            for (int y = 0; y < cellHeight; y++) {
                if ((rgb[(y0 + y) * w + x0 + x] >>> 24) >= minAlpha) {
                    return x + 1;
                }
            }
        }
        return 0;
    }

    protected void drawChar(Graphics g, int x, int y, int c) {
        int w = inkWidths[c];
        if (w == 0) {
            return;
        }
        int sx = (c & 15) * cellWidth;
        int sy = (c >> 4) * cellHeight;
        int t = TRANSFORMS[savedOrientation];
        if (savedOrientation == 3) {
            // the glyph's left edge is at the bottom: align the glyphs there
            y += height - w;
        }
        g.drawRegion(image, sx, sy, w, cellHeight, t, x, y, Graphics.TOP | Graphics.LEFT);
        if (fontStyleA != 0) {
            g.drawRegion(image, sx, sy, w, cellHeight, t, x + 1, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
