/*
 * Keeps a font registry in parallel arrays: fontNames, fontTypes and fontLoaded share an index,
 * and fontCount bounds the filled part. init must run first; it fills four system fonts and up to
 * five PNG fonts named by application properties. createFont builds a font from a registry index,
 * while findFontIndex maps a stored type back to its index, which loadOptions uses to validate
 * saved settings.
 */
import javax.microedition.lcdui.Font;

public class TFontManager {

    public static String[] fontNames = new String[20];
    public static int[] fontTypes = new int[20];
    public static boolean[] fontLoaded = new boolean[20];
    public static int fontCount;
    public static int defaultFontType;
    public static boolean usedFallback;
    private static TMyFont fallbackFont;
    /**
     * Register the standard fonts and the PNG fonts listed in the application properties
     * @param fallback TMyFont
     */
    public static void init(TMyFont fallback) {
        fallbackFont = fallback;
        int h8 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        int h0 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        int h16 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        hxshared.gc();
        // Each standard entry is named after its system font height minus 2, so a 12-pixel small
        // font becomes "Std 10"; types 5 to 8 identify these entries.
        fontNames[0] = new String("Std " + (h8 - 2));
        fontTypes[0] = 5;
        fontLoaded[0] = true;
        fontNames[1] = new String("Std " + (h8 - 2) + "(Bold)");
        fontTypes[1] = 6;
        fontLoaded[1] = true;
        fontNames[2] = new String("Std " + (h0 - 2));
        fontTypes[2] = 7;
        fontLoaded[2] = true;
        fontNames[3] = new String("Std " + (h16 - 2));
        fontTypes[3] = 8;
        fontLoaded[3] = true;
        fontCount = 4;
        defaultFontType = 5;
        // Properties font1 to font5 are read in order, and the first missing one ends the scan, so
        // a gap hides later fonts. Each font found takes index 4+i and type i, and the default
        // becomes the last one found; with font1 and font2 present, fontCount is 6 and
        // defaultFontType is 1. fontLoaded records whether the .fnt resource is available, but the
        // entry is registered either way.
        for (int i = 0; i <= 4; i++) {
            String s = hxshared.getProperty("font" + (i + 1));
            if (s == null) {
                break;
            }
            fontNames[4 + i] = new String(s);
            fontTypes[4 + i] = i;
            defaultFontType = i;
            fontLoaded[4 + i] = TMyPngFont.isAvailable(
                    "resource:res/" + fontNames[4 + i] + ".fnt");
            fontCount++;
        }
    }
    /**
     * Create the font registered at the given index; falls back to a standard font on failure
     * @param index int
     * @param style byte
     * @param orientation byte
     * @return TMyFont
     */
    public static TMyFont createFont(int index, byte style, byte orientation) {
        // Takes a registry index, not a font type. usedFallback is cleared first and set only when
        // a PNG font fails to load and the small plain standard font replaces it.
        usedFallback = false;
        try {
            TMyFont font = null;
            switch (fontTypes[index]) {
                case 5:
                    font = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, style, Displayable1.antialias, orientation, Displayable1.invertColors, Displayable1.foreColor, Displayable1.backColor);
                    break;
                case 6:
                    font = new TMyStdFont(Font.STYLE_BOLD, Font.SIZE_SMALL, 6, style, Displayable1.antialias, orientation, Displayable1.invertColors, Displayable1.foreColor, Displayable1.backColor);
                    break;
                case 7:
                    font = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 7, style, Displayable1.antialias, orientation, Displayable1.invertColors, Displayable1.foreColor, Displayable1.backColor);
                    break;
                case 8:
                    font = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_LARGE, 8, style, Displayable1.antialias, orientation, Displayable1.invertColors, Displayable1.foreColor, Displayable1.backColor);
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    try {
                        // Property fonts load from the res folder by name, and fontType is set so
                        // the font reports its registry type.
                        font = new TMyPngFont("resource:res/" + fontNames[index] + ".fnt", style, Displayable1.antialias, orientation, Displayable1.invertColors);
                        font.fontType = fontTypes[index];
                    } catch (Exception e) {
                        usedFallback = true;
                        font = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, style, Displayable1.antialias, orientation, Displayable1.invertColors, Displayable1.foreColor, Displayable1.backColor);
                    }
                    break;
                default:
                    // Any other type treats the stored name itself as the font path.
                    try {
                        font = new TMyPngFont(fontNames[index], style, Displayable1.antialias, orientation, Displayable1.invertColors);
                    } catch (Exception e) {
                        usedFallback = true;
                        font = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 5, style, Displayable1.antialias, orientation, Displayable1.invertColors, Displayable1.foreColor, Displayable1.backColor);
                    }
                    break;
            }
            return font;
        } catch (Exception ee) {
            return fallbackFont;
        }
    }
    /**
     * Find the index of the registered font with the given type
     * @param fontType int
     * @return int - index, or -1 if not found
     */
    public static int findFontIndex(int fontType) {
        // Scans only the registered entries and returns the first match; before init runs,
        // fontCount is 0, so every type gives -1.
        for (int i = 0; i < fontCount; i++) {
            if (fontTypes[i] == fontType) {
                return i;
            }
        }
        return -1;
    }
}
