/**
 * Code pages: the reader's 8-bit text is windows-1251, one char (0..255) a byte
 */
public class TCPMan {
    /**
     * Unicode chars of the windows-1251 bytes 0x80..0xFF
     */
    public static final String windows1251 = "ЂЃ‚ѓ„…†‡€‰Љ‹ЊЌЋЏђ‘’“”•–—\u0098™љ›њќћџ"
            + "\u00a0ЎўЈ¤Ґ¦§Ё©Є«¬\u00ad®Ї°±Ііґµ¶·ё№є»јЅѕї"
            + "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ"
            + "абвгдежзийклмнопрстуфхцчшщъыьэюя";
    /**
     * Tables of the code pages that the fonts declare (font.codePage - 1): font byte 0x80 + i to the reader's byte.
     * The shipped fonts are all in windows-1251 and declare none.
     */
    public static byte[][] codePages = new byte[0][];
    /**
     * Unicode text (application properties, typed text) to the reader's 8-bit text
     * @param s String
     * @return String
     */
    public String convert(String s) {
        char[] c = new char[s.length()];
        for (int i = 0; i < c.length; i++) {
            c[i] = s.charAt(i);
            if (c[i] >= 128) {
                int j = windows1251.indexOf(c[i]);
                c[i] = j < 0 ? '?' : (char) (128 + j);
            }
        }
        return new String(c);
    }
    /**
     * Book bytes to the reader's 8-bit text, through the font's code page table
     * @param mode int
     * @param flag boolean
     * @param codePage int - 0 for windows-1251
     * @param b byte[]
     * @param off int
     * @param len int
     * @param reverse boolean - the bytes were read backward
     * @return String
     */
    public String decode(int mode, boolean flag, int codePage, byte[] b, int off, int len, boolean reverse) {
        char[] c = new char[len];
        for (int i = 0; i < len; i++) {
            int v = b[reverse ? off + len - 1 - i : off + i] & 0xFF;
            if (codePage > 0 && v >= 128) {
                v = codePages[codePage - 1][v - 128] & 0xFF;
            }
            c[i] = (char) v;
        }
        return new String(c);
    }
}
