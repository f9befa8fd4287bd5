import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Status line of the page: page number, reading progress and clock, at the top or the bottom
 */
public class TStatusBar {
    /**
     * Height of the status line
     */
    public static int nHeight;
    private static TMyFont font;
    private static int percent;
    private static int minute = -1;
    /**
     * Draw the status line on the page image
     * @param progress int - reading progress of the page in percent
     * @param pageImage Image
     */
    public static void setPage(int progress, Image pageImage) throws Exception {
        percent = progress;
        if (Displayable1.statusMode != 0) {
            draw(pageImage.getGraphics());
        }
    }
    /**
     * Redraw the status line on the screen when the clock's minute changed
     */
    public static void update() throws Exception {
        if (Displayable1.statusMode != 0 && minute != Calendar.getInstance().get(Calendar.MINUTE)) {
            synchronized (Common.lock) {
                draw(Displayable1.backGraphics);
            }
            Common.repaintArea(0, top(), Displayable1.screenWidth, nHeight);
        }
    }
    /**
     * Status line item of the System menu
     * @return String
     */
    public static String getModeLabel() {
        if (Displayable1.statusMode == 0) {
            return Common.resourceStrings[45] + Common.resourceStrings[89];
        }
        return Common.resourceStrings[45] + Common.resourceStrings[51 + Displayable1.statusMode];
    }
    private static int top() {
        return Displayable1.statusMode == 1 ? 0 : Displayable1.screenHeight - nHeight;
    }
    private static void draw(Graphics g) throws Exception {
        if (font == null) {
            font = new TMyPngFont("resource:res/" + Common.resourceStrings[84] + ".fnt", (byte) 0, false, (byte) 0, false);
        }
        Calendar calendar = Calendar.getInstance();
        minute = calendar.get(Calendar.MINUTE);
        String clock = calendar.get(Calendar.HOUR_OF_DAY) + Common.resourceStrings[11] + (minute < 10 ? "0" : "") + minute;
        String progress = percent + "%";
        int y = top();
        g.setClip(0, y, Displayable1.screenWidth, nHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, y, Displayable1.screenWidth, nHeight);
        font.drawString(g, 1, y, String.valueOf(Displayable1.pageIndex / 128 + 1));
        font.drawString(g, (Displayable1.screenWidth - font.stringWidth(progress)) / 2, y, progress);
        font.drawString(g, Displayable1.screenWidth - 1 - font.stringWidth(clock), y, clock);
    }
}
