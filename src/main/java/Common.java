/*
 * Holds the reader's shared static state and helpers. The constructor reads application properties
 * and loads the indexed resource strings, which most text-producing methods here index into, so it
 * must run before them. Drawing helpers paint into Displayable1's back buffer while holding lock,
 * then call repaintArea or repaintAll. Those map the logical rectangle through the current
 * orientation and force a synchronous repaint. Options are written by saveOptions and read back by
 * loadOptions in one fixed field order, and checkTimers drives auto-exit, reminder and backlight
 * behaviour from timestamps kept in Displayable1.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class contain some common txt reader variables and function
 */
public class Common {
    //...................................................................................................................
    // variables:
    //...................................................................................................................
    /**
     * Width of various system dialogs
     */
    public static int dialogWidth;
    /**
     * Base height of various system dialogs
     */
    public static int dialogBaseHeight;
    public static String[] cachedStrings = new String[40];
    public static boolean appendFlag = false;
    /**
     * Array of resource strings
     */
    public static String[] resourceStrings;
    /**
     * Whether display support color
     */
    public static boolean colorDisplay;
    /**
     * List of supported by txt reader file extensions
     */
    public static String[] extensions = new String[4];
    public static boolean ignoreCrash;
    //...................................................................................................................
    public static Integer lock = new Integer(0);
    /**
     * Variable indicate special rotation logic. Without the ALTERNATIVEROTATION property it is defined by SystemProperty com.siemens.OSVersion
     */
    private static boolean alternativeRotation = false;
    /**
     * Buffer for rotate operations. It used only if alternativeRotation variable is false
     */
    public static int[] rgbBuffer = null;
    /**
     * Buffer for rotate operations. It used only if alternativeRotation variable is false
     */
    public static int[] rgbTempBuffer = null;
    //...................................................................................................................
    public static int scrollCounter = 0;
    public static long startTime;
    /**
     * Built once by MIDlet1.startApp. It needs MIDlet1.instance already set because it queries the
     * Display for color support, and it fills resourceStrings, which suffixName, currentTimeText,
     * showDialog and the status screen index into.
     */
    Common() {
        extensions[0] = ".txt";
        extensions[1] = ".pdb";
        extensions[2] = ".prc";
        extensions[3] = ".zip";
        colorDisplay = Display.getDisplay(MIDlet1.instance).isColor();
        String s = hxshared.getProperty("IGNORECRASH");
        // ignoreCrash is true only when the IGNORECRASH property is exactly "1" after trimming; an
        // absent property leaves it false.
        ignoreCrash = (s != null) && (s.trim().equals("1"));

        // An explicit ALTERNATIVEROTATION property overrides detection: "1" selects the
        // line-by-line rotation path, and any other value selects the buffer path.
        s = hxshared.getProperty("ALTERNATIVEROTATION");
        if (s != null) {
            alternativeRotation = s.trim().equals("1");
        }
        else {
            // If the property is not present - determine rotation mode by SystemProperty
            alternativeRotation = System.getProperty("com.siemens.OSVersion") == null;
        }
        // A failed load is caught so construction still finishes; resourceStrings is then null,
        // and every method here that indexes it depends on a successful load.
        try {
            loadStrings();
        } catch (Exception ee) {
            resourceStrings = null;
        }
    }
    /**
     * Rotate an image by the given number of quarter turns (0..3)
     * @param rotation int
     * @param image Image
     * @param graphics Graphics
     * @return Image
     */
    public static Image rotateImage(int rotation, Image image, Graphics graphics) {
        // Quarter turn 0 returns the same Image object, not a copy; callers must pass a value from
        // 0 to 3.
        if (rotation == 0) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        try {
            long totalMemory = Runtime.getRuntime().totalMemory();
            // Fast rotation through RGB buffers when enough memory is available
            if (totalMemory > 600000L && !alternativeRotation && width * height * 4 * 4 < totalMemory) {
                // Buffers are kept between calls and reused when the pixel count matches.
                // Otherwise the old pair is dropped and gc requested before allocating, so the old
                // and new arrays need not be alive together.
                if (rgbBuffer == null || rgbBuffer.length != width * height) {
                    rgbBuffer = null;
                    rgbTempBuffer = null;
                    System.gc();
                    rgbBuffer = new int[width * height];
                    rgbTempBuffer = new int[width * height];
                }
                image.getRGB(rgbBuffer, 0, width, 0, 0, width, height);
                int pos = 0;
                // Half turn: copying the row-major pixels backwards reverses both axes, so output
                // index k takes source index width*height-1-k and the image keeps its width and
                // height.
                if (rotation == 2) {
                    for (int i = width * height - 1; i >= 0; i--) {
                        rgbTempBuffer[pos] = rgbBuffer[i];
                        pos++;
                    }
                }
                else {
                    for (int row = 0; row < height; row++) {
                        int target;
                        int step;
                        // Clockwise quarter turn: source pixel (col,row) lands at x=height-1-row,
                        // y=col of a height-wide image, so each source row becomes a column
                        // written top to bottom in steps of height. For width 2 and height 3,
                        // pixel (0,0) goes to index 2, the top-right corner.
                        if (rotation == 1) {
                            target = height - 1 - row;
                            step = height;
                        }
                        else {
                            target = row + (width - 1) * height;
                            step = -height;
                        }
                        for (int col = 0; col < width; col++) {
                            rgbTempBuffer[target] = rgbBuffer[pos];
                            pos++;
                            target += step;
                        }
                    }
                }
                if (rotation == 2) {
                    return Image.createRGBImage(rgbTempBuffer, width, height, false);
                }
                // Quarter turns swap the dimensions, so the result is height wide and width high.
                return Image.createRGBImage(rgbTempBuffer, height, width, false);
            }
        } catch (OutOfMemoryError | Exception e) {
            // Any failure, including running out of memory, switches this and all later calls to
            // the line path for the rest of the run. Both buffers are dropped so their memory can
            // be reclaimed.
            alternativeRotation = true;
            rgbBuffer = null;
            rgbTempBuffer = null;
        }
        // Line by line rotation
        int[] line = new int[width];
        Image rotated;
        if (rotation % 2 == 0) {
            rotated = Image.createImage(width, height);
        }
        else {
            rotated = Image.createImage(height, width);
        }
        Graphics g = rotated.getGraphics();
        for (int row = 0; row < height; row++) {
            // Rows are taken bottom-up for turns 1 and 2 and top-down for turn 3. Combined with
            // the reversal for turns 2 and 3, this gives the same mapping as the buffer path; for
            // example, turn 3 puts source pixel (width-1-i,row) at (row,i).
            if (rotation != 1 && rotation != 2) {
                image.getRGB(line, 0, width, 0, row, width, 1);
            }
            else {
                image.getRGB(line, 0, width, 0, height - 1 - row, width, 1);
            }
            if (rotation == 2 || rotation == 3) {
                int half = width / 2;
                for (int i = 0; i < half; i++) {
                    int swap = line[i];
                    line[i] = line[width - 1 - i];
                    line[width - 1 - i] = swap;
                }
            }
            if (rotation == 2) {
                g.drawRGB(line, 0, width, 0, row, width, 1, false);
            }
            else {
                // A scan length of 1, a width of 1 and a height of width make drawRGB paint the
                // row array down a single column.
                g.drawRGB(line, 0, 1, row, 0, 1, width, false);
            }
        }
        return rotated;
    }
    /**
     * Append a resource suffix selected by the flag
     * @param text String suffixed
     * @param file boolean
     * @return String
     */
    public static String suffixName(String text, boolean file) {
        // Requires resourceStrings to be loaded; the flag only chooses which of two stored
        // suffixes, entry 9 or entry 10, is appended.
        if (file) {
            return text + resourceStrings[9];
        }
        return text + resourceStrings[10];
    }
    /**
     * Change backlight mode
     * @param bGLNew boolean
     */
    public static void setBacklight(boolean bGLNew) {
        TLightController.getInstance().setLight(MIDlet1.instance, bGLNew);
    }
    /**
     * Return current time as string from resource strings
     * @return String
     */
    public static String currentTimeText() {
        // Hours are not padded, while minutes and seconds get a leading zero below 10; the parts
        // are joined by separator entry 11. For 9:05:30 the result is "9", separator, "05",
        // separator, "30".
        Calendar calendar = Calendar.getInstance();
        int seconds = calendar.get(Calendar.SECOND);
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if ((minute < 10) && (seconds < 10)) {
            return hour + resourceStrings[11] + "0" + minute + resourceStrings[11] + "0" + seconds;
        }
        if (minute < 10) {
            return hour + resourceStrings[11] + "0" + minute + resourceStrings[11] + seconds;
        }
        if (seconds < 10) {
            return hour + resourceStrings[11] + minute + resourceStrings[11] + "0" + seconds;
        }
        return hour + resourceStrings[11] + minute + resourceStrings[11] + seconds;
    }
    /**
     * Open application inner resource as InputStream
     * @param sFileName String
     * @throws IOException
     * @return InputStream
     */
    public final static InputStream openResource(String sFileName) throws IOException {
        InputStream r = null;
        try {
            // Lookup through the MIDlet's class comes first. A null result is turned into an
            // exception, so both a missing resource and a failed lookup fall back to a resource:
            // URL through Connector, whose IOException reaches the caller.
            r = MIDlet1.instance.getClass().getResourceAsStream(sFileName);
            if (r == null) {
                throw new Exception();
            }
        } catch (Exception e0) {
            r = Connector.openInputStream("resource:" + sFileName);
        }
        return r;
    }
    /**
     * Load resource strings to the resourceStrings array from external resource file stored in the JAR
     * @throws Exception
     */
    public final static void loadStrings() throws Exception {
        int i;
        hxshared.gc();
        // The resource is read as exactly 133 records, each a one-byte length followed by that
        // many bytes, decoded by hxshared.bytesToString; the 100-byte buffer means each length
        // must lie between 0 and 100.
        resourceStrings = new String[133];
        InputStream in = openResource("res/rm.dat");
        byte b[] = new byte[100];
        for (i = 0; i < resourceStrings.length; i++) {
            in.read(b, 0, 1);
            byte j = b[0];
            in.read(b, 0, j);
            resourceStrings[i] = hxshared.bytesToString(b, 0, j);
        }
        in.close();
    }
    /**
     * Show simple dialog with message 'text'. This function is thread safe.
     * @param text String
     */
    public final static void showDialog(String text) {
        int w;
        int h;
        int x;
        int y;
        synchronized (lock) {
            w = dialogWidth;
            h = dialogBaseHeight;
            int lines = hxshared.countLines(text);
            // A single-line message keeps dialogBaseHeight; more lines size the box to 5 plus one
            // font height per line, so three lines with a 12-pixel font give 41.
            if (lines > 1) {
                h = 5 + lines * TMenu.font.height;
            }
            // The box is centered in logical screen coordinates; repaintArea later converts them
            // for the current orientation.
            x = (Displayable1.screenWidth - w) / 2;
            y = (Displayable1.screenHeight - h) / 2;
            Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            Displayable1.backGraphics.setGrayScale(255);
            // Fill and border use w-1 and h-1 so the outline ends inside the w by h area that is
            // repainted.
            Displayable1.backGraphics.fillRect(x, y, w - 1, h - 1);
            Displayable1.backGraphics.setGrayScale(0);
            for (int i = 0; i < lines; i++) {
                String line = hxshared.getLine(text, i);
                // Each line is centered horizontally and placed 3 pixels below the box top plus
                // one font height per preceding line.
                TMenu.font.drawString(Displayable1.backGraphics, x + (w - TMenu.font.stringWidth(line)) / 2, y + 3 + i * TMenu.font.height, line);
            }
            Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            Displayable1.backGraphics.drawRect(x, y, w - 1, h - 1);
        }
        // Called after leaving the lock, so the synchronous repaint does not hold it.
        repaintArea(x, y, w, h);
    }
    /**
     * Show default dialog box
     */
    public final static void showDefaultDialog() {
        showDialog(resourceStrings[30]);
    }
    /**
     * Search end position in text, to fit the available width, and advance the scrolling state
     * @param text String
     * @param index int - text length
     * @param width int - viewport's width
     * @return int - end position in the string, or -1 if the text fits and is not scrolled
     */
    public final static int fitTextIndex(String text, int index, int width) {
        // Scrolling state lives in TMenu.scrollCounter and TMenu.scrollTimer, shared by every
        // caller. The caller passes text already cut at scrollCounter plus the uncut length, so i
        // starts at the cut text's length (uncut length 30 and counter 5 give 25) and shrinks
        // until the prefix fits width. reset stays true only when the whole remaining tail fits.
        boolean reset = true;
        int i = index - TMenu.scrollCounter;
        while (TMenu.font.stringWidth(text.substring(0, i)) > width) {
            i--;
            reset = false;
        }
        // Text that fits while no scrolling is under way returns -1, meaning no cut is needed.
        if ((reset) && (TMenu.scrollCounter == 0)) {
            return -1;
        }
        long time = System.currentTimeMillis();
        // State changes only after the timer expires. While the text is still cut, the counter
        // advances one character every 300 ms; once the tail fits, the counter returns to 0 and
        // the start of the text is held for 2000 ms.
        if (TMenu.scrollTimer < time) {
            if (reset) {
                TMenu.scrollCounter = 0;
                TMenu.scrollTimer = time + 2000;
            }
            else {
                TMenu.scrollCounter++;
                TMenu.scrollTimer = time + 300;
            }
        }
        return i;
    }
    //---------------------------------------------------------------------------------------------------------------------
    /**
     * Draw status screen of txt reader engine
     */
    public static void drawStatusScreen() {
        hxshared.fillBackground(Displayable1.backBuffer, Displayable1.backGraphics, 0);
        Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
        Displayable1.backGraphics.setGrayScale(255);
        for (int j = 0; j < Displayable1.screenHeight + 10; j += 10) {
            for (int i = -10; i < Displayable1.screenWidth; i += 2) {
                Displayable1.backGraphics.drawLine(i, j, i + 10, j + 10);
            }
        }
        Displayable1.backGraphics.setGrayScale(255);
        Displayable1.backGraphics.fillRect(3, 3, Displayable1.screenWidth - 6, Displayable1.screenHeight - 6);
        Displayable1.backGraphics.setGrayScale(0);
        Displayable1.backGraphics.drawRect(3, 3, Displayable1.screenWidth - 7, Displayable1.screenHeight - 7);
        String caption = resourceStrings[66] + currentTimeText();
        TMenu.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - TMenu.font.stringWidth(caption)) / 2, 5, caption);
        // The caption band is inverted across the full inner width, one font height plus 2 pixels
        // tall.
        hxshared.invertRect(4, 4, Displayable1.screenWidth - 8, TMenu.font.height + 2, Displayable1.backBuffer, Displayable1.backGraphics);
        int step = 14;
        // The five-line block is centered assuming a 74-pixel body at 14-pixel spacing; if that
        // would start above the top, it uses 37 pixels at spacing 7. For a 176-pixel-high screen,
        // y is (176-4-74-2-11)/2 = 42, then 51 after the 9-pixel offset.
        int y = (Displayable1.screenHeight - 4 - 74 - 2 - 11) / 2;
        if (y < 0) {
            step = 7;
            y = (Displayable1.screenHeight - 4 - 37 - 2 - 11) / 2;
        }
        y += 9;
        String line1 = resourceStrings[67];
        TMenu.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - TMenu.font.stringWidth(line1)) / 2 + 1, y, line1);
        y += step;
        int width = Displayable1.screenWidth - 6 - 5;
        // Title and part pass through the code page manager before measuring, so the width check
        // uses the converted text.
        String line2 = MIDlet1.codePageManager.convert(hxshared.getString("BookTitle") + ", " + hxshared.getString("BookPart"));
        int line2Width = TMenu.font.stringWidth(line2);
        if (line2Width <= width) {
            TMenu.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - line2Width) / 2 + 1, y, line2);
        }
        else {
            // Scroll the text which does not fit the width
            int length = line2.length();
            // Wraps the counter to 0 when it exceeds this text's length, keeping the substring
            // start within bounds.
            if (TMenu.scrollCounter > length - 1) {
                TMenu.scrollCounter = 0;
            }
            String line2Cut = line2.substring(TMenu.scrollCounter, length);
            int i = fitTextIndex(line2Cut, length, width);
            if (i != -1) {
                TMenu.font.drawString(Displayable1.backGraphics, 6, y, line2Cut.substring(0, i));
            }
        }
        y += step;
        ++y;
        // Positions are counted in units of 128, so pageIndex 256 in a file of length 1000 shows
        // "3/8".
        String line3 = resourceStrings[68] + ((Displayable1.pageIndex / 128) + 1) + "/" + (1 + (Displayable1.currentFile.length / 128));
        TMenu.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - TMenu.font.stringWidth(line3)) / 2, y, line3);
        y += step;
        long readerPerformance;
        if (Displayable1.currentFile.length > 0) {
            // Progress is kept in hundredths of a percent, counts the current 128-unit page as
            // read, and is capped at 10000. In the same example, 10000*384/1000 = 3840 is shown as
            // 38, separator entry 91, then "40%"; an empty file shows the full 10000 without
            // dividing by zero.
            readerPerformance = (10000L * (Displayable1.pageIndex + 128)) / Displayable1.currentFile.length;
            if (readerPerformance > 10000) {
                readerPerformance = 10000;
            }
        }
        else {
            readerPerformance = 10000;
        }
        line3 = resourceStrings[90] + (readerPerformance / 100) + resourceStrings[91] + ((readerPerformance % 100) / 10) + (readerPerformance % 10) + "%";
        TMenu.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - TMenu.font.stringWidth(line3)) / 2, y, line3);
        y += step;
        ++y;
        // Size rounds up to whole kilobytes, so a length of 1025 shows 2Kb.
        line3 = resourceStrings[69] + ((Displayable1.currentFile.length + 1023) / 1024) + "Kb";
        TMenu.font.drawString(Displayable1.backGraphics, (Displayable1.screenWidth - TMenu.font.stringWidth(line3)) / 2, y, line3);
        y += step;
        repaintAll();
    }
    /**
     * Returns white color level
     * @return int
     */
    public final static int getWhiteLevel() {
        // Both levels swap under invertColors, so drawing code can ask for white or black without
        // checking the inversion itself.
        return Displayable1.invertColors ? 0 : 255;
    }
    /**
     * Returns black color level
     * @return int
     */
    public final static int getBlackLevel() {
        return Displayable1.invertColors ? 255 : 0;
    }
    /**
     * Check running timers: exit timer, interval reminder timer, and backlight timer
     */
    public final static void checkTimers() {
        // The deadline is computed from timeLastTask before the paused reset below, so that reset
        // affects only later calls.
        long time = System.currentTimeMillis();
        long timer = Displayable1.timeLastTask + Displayable1.autoExitMinutes * 1000 * 60;
        // While paused, the idle clock is moved to the current time on each call, so pause time
        // stops accumulating toward the idle deadlines.
        if (MIDlet1.instance.paused) {
            Displayable1.timeLastTask = time;
        }
        if (Displayable1.autoExitMinutes > 0) {
            // Past the deadline, a warning dialog is redrawn on every call. Ten seconds later,
            // termination is scheduled on the display thread and the idle clock is restarted, so
            // it is not scheduled again on the next call.
            if (timer < time) {
                showDialog(resourceStrings[62]);
            }
            if (timer + 10000L < time) {
                MIDlet1.scheduleRun();
                Displayable1.timeLastTask = System.currentTimeMillis();
            }
        }
        timer = Displayable1.reminderMinutes * 60 * 1000;
        // A reminder interval of zero disables reminders. The last reminder time advances by
        // exactly one interval rather than jumping to now, so after a long gap successive calls
        // fire once per missed interval.
        if ((Displayable1.lastIntervalTime + timer < time) && (Displayable1.reminderMinutes != 0)) {
            Displayable1.lastIntervalTime += timer;
            showDialog(resourceStrings[63]);
        }
        // The backlight is switched off only when autoStep is 0 and idle time exceeds
        // backlightMinutes; nothing in this method switches it back on.
        if ((Displayable1.autoStep == 0) && (time > Displayable1.timeLastTask + Displayable1.backlightMinutes * 1000 * 60)) {
            setBacklight(false);
        }
    }
    //---------------------------------------------------------------------------------------------------------------------
    /**
     * Repaint a screen area
     * @param x int
     * @param y int
     * @param width int
     * @param height int
     */
    public final static void repaintArea(int x, int y, int width, int height) {
        // Coordinates arrive in the logical, rotated frame, where screenWidth and screenHeight are
        // the logical sizes, and are mapped to the canvas. Orientation 2 on a 176x208 logical
        // screen turns (10,20,30,40) into (136,148,30,40), and quarter-turn orientations swap
        // width and height. Any other orientation value repaints nothing but still services
        // pending repaints.
        switch (Displayable1.currentOrientation) {
            case 0:
                MIDlet1.displayScreen.
                        repaint(x, y, width, height);
                break;
            case 1:
                MIDlet1.displayScreen.
                        repaint(Displayable1.screenHeight - y - height, x, height, width);
                break;
            case 2:
                MIDlet1.displayScreen.
                        repaint(Displayable1.screenWidth - x - width,
                                Displayable1.screenHeight - y - height, width, height);
                break;
            case 3:
                MIDlet1.displayScreen.
                        repaint(y, Displayable1.screenWidth - x - width, height, width);
                break;
        }
        // serviceRepaints returns only after pending paints have run, so the back buffer is on
        // screen when this call returns.
        MIDlet1.displayScreen.serviceRepaints();
    }
    /**
     * Repaint the whole screen
     */
    public final static void repaintAll() {
        MIDlet1.displayScreen.repaint();
        MIDlet1.displayScreen.serviceRepaints();
    }

    /**
     * Return text for the current skin.
     * @return String
     */
    public static String getSkinName() {
        // Types 0 and 1 have their own name entries and any other value uses entry 131, each
        // appended to the common prefix entry 128.
        switch (Displayable1.stripType) {
            case 0:
                return resourceStrings[128] + resourceStrings[129];
            case 1:
                return resourceStrings[128] + resourceStrings[130];
        }
        return resourceStrings[128] + resourceStrings[131];
    }
    /**
     * Save program options. The deleteStatus flag is stored as the last value
     * @param deleteStatus boolean
     */
    public static void saveOptions(boolean deleteStatus) {
        try {
            // Field order and widths must match loadOptions exactly. The leading marker byte is
            // what loadOptions checks first; fontType and each auto delay are ints, the book path
            // is an int length plus bytes, and deleteStatus comes last. Any exception during open
            // or writing is swallowed, so the caller gets no sign of a failed save.
            TMyFile file = TMyMMCFile.open("options.dat");
            file.writeByte((byte) 0x003f);
            file.writeByte(Displayable1.autoExitMinutes);
            file.writeByte(Displayable1.reminderMinutes);
            file.writeByte(Displayable1.fontGap);
            file.writeByte(Displayable1.savedOrientation);
            file.writeByte(Displayable1.fontStyleA);
            file.writeInt(Displayable1.fontType);
            file.writeByte(Displayable1.foreColor);
            file.writeByte(Displayable1.colorIndex);
            file.writeByte(Displayable1.backColor);
            file.writeByte(Displayable1.shadeColor);
            file.writeByte(Displayable1.backlightMinutes);
            file.writeBoolean(Displayable1.joinHyphens);
            file.writeBoolean(Displayable1.hyphenate);
            file.writeBoolean(Displayable1.breakAfterSentence);
            file.writeBoolean(Displayable1.mergeLines);
            file.writeBoolean(Displayable1.showScrollBar);
            file.writeByte(Displayable1.statusMode);
            int l = Displayable1.bookPath.length();
            file.writeInt(l);
            file.write(hxshared.stringToBytes(Displayable1.bookPath), 0, l);
            file.writeBoolean(Displayable1.invertColors);
            file.writeBoolean(Displayable1.antialias);
            file.writeBoolean(Displayable1.leftMargin);
            file.writeBoolean(Displayable1.showTitleLine);
            file.writeBoolean(Displayable1.collapseSpaces);
            file.writeBoolean(Displayable1.justify);
            for (int i = 0; i < 3; i++) {
                file.writeInt(Displayable1.autoDelays[i]);
            }
            file.writeByte(Displayable1.stripType);
            file.writeBoolean(Displayable1.rightToLeft);
            file.writeByte(Displayable1.autoOrientation);
            file.writeBoolean(deleteStatus);
            file.close();
            return;
        }
        catch (Exception e) {
        }
    }
    /**
     * Load program options. Returns the flag stored as the last value.
     * @return boolean
     */
    public static boolean loadOptions() {
        // Defaults are assigned before reading, so a missing, foreign or truncated file still
        // leaves these options set, while fields read before a failure keep their file values.
        // stripType and autoOrientation get no default here.
        Displayable1.autoExitMinutes = 10;
        Displayable1.reminderMinutes = 30;
        Displayable1.collapseSpaces = true;
        Displayable1.fontType = TFontManager.defaultFontType;
        Displayable1.foreColor = 0;
        Displayable1.colorIndex = 0;
        Displayable1.backColor = 1;
        Displayable1.shadeColor = 1;
        // On devices reporting under 300000 bytes of total memory, the default becomes type 5, the
        // small plain standard font registered by TFontManager.init.
        if (Runtime.getRuntime().totalMemory() < 300000) {
            Displayable1.fontType = 5;
        }
        Displayable1.fontGap = 1;
        Displayable1.savedOrientation = 0;
        Displayable1.fontStyleA = 0;
        Displayable1.backlightMinutes = 5;
        Displayable1.joinHyphens = true;
        Displayable1.hyphenate = true;
        Displayable1.breakAfterSentence = true;
        Displayable1.mergeLines = true;
        Displayable1.showScrollBar = true;
        Displayable1.statusMode = 2;
        Displayable1.invertColors = false;
        Displayable1.antialias = false;
        Displayable1.leftMargin = true;
        Displayable1.showTitleLine = false;
        Displayable1.justify = true;
        Displayable1.rightToLeft = false;
        Displayable1.autoDelays[0] = 1200;
        Displayable1.autoDelays[1] = 900;
        Displayable1.autoDelays[2] = 600;
        Displayable1.bookPath = "resource2:res/book";

        boolean deleteStatus = false;
        TMyFile file = null;
        try {
            file = TMyMMCFile.open("options.dat");
            // A file that does not start with the marker byte is closed and rejected through the
            // catch below, keeping all defaults.
            if (file.readByte() != 0x003f) {
                file.close();
                throw new Exception();
            }
            Displayable1.autoExitMinutes = file.readByte();
            // Byte fields are range-checked one by one and replaced individually when out of
            // range; an auto-exit of 25 minutes becomes 10. Colors, backlight minutes and status
            // mode are taken unchecked.
            if ((Displayable1.autoExitMinutes < 0) || (Displayable1.autoExitMinutes > 20))
                Displayable1.autoExitMinutes = 10;
            Displayable1.reminderMinutes = file.readByte();
            if ((Displayable1.reminderMinutes < 0) || (Displayable1.reminderMinutes > 60))
                Displayable1.reminderMinutes = 30;
            Displayable1.fontGap = file.readByte();
            if ((Displayable1.fontGap < -2) || (Displayable1.fontGap > 3))
                Displayable1.fontGap = 0;
            Displayable1.savedOrientation = file.readByte();
            if ((Displayable1.savedOrientation < 0) || (Displayable1.savedOrientation > 3))
                Displayable1.savedOrientation = 0;
            Displayable1.fontStyleA = file.readByte();
            if ((Displayable1.fontStyleA < 0) || (Displayable1.fontStyleA > 1))
                Displayable1.fontStyleA = 0;
            Displayable1.fontType = file.readInt();
            // Depends on fonts registered by TFontManager.init; a type that is not registered
            // reverts to the default font type.
            if (TFontManager.findFontIndex(Displayable1.fontType) == -1) {
                Displayable1.fontType = TFontManager.defaultFontType;
                Displayable1.invertColors = false;
            }
            Displayable1.foreColor = file.readByte();
            Displayable1.colorIndex = file.readByte();
            Displayable1.backColor = file.readByte();
            Displayable1.shadeColor = file.readByte();
            Displayable1.backlightMinutes = file.readByte();
            Displayable1.joinHyphens = file.readBoolean();
            Displayable1.hyphenate = file.readBoolean();
            Displayable1.breakAfterSentence = file.readBoolean();
            Displayable1.mergeLines = file.readBoolean();
            Displayable1.showScrollBar = file.readBoolean();
            Displayable1.statusMode = file.readByte();
            // The stored book path is skipped
            int l = file.readInt();
            if ((l > 0) && (l < 255)) {
                byte[] b = new byte[l];
                file.read(b, 0, l);
            }
            Displayable1.invertColors = file.readBoolean();
            Displayable1.antialias = file.readBoolean();
            Displayable1.leftMargin = file.readBoolean();
            Displayable1.showTitleLine = file.readBoolean();
            Displayable1.collapseSpaces = file.readBoolean();
            Displayable1.justify = file.readBoolean();
            for (int i = 0; i < 3; i++) {
                Displayable1.autoDelays[i] = file.readInt();
                // Each of the three auto delays below 100 is raised to 100.
                if (Displayable1.autoDelays[i] < 100)
                    Displayable1.autoDelays[i] = 100;
            }
            Displayable1.stripType = file.readByte();
            Displayable1.rightToLeft = file.readBoolean();
            Displayable1.autoOrientation = file.readByte();
            deleteStatus = file.readBoolean();
            file.close();
        }
        catch (Exception e) {
            // a shorter file, written by an older version, is closed too
            if (file != null)
                file.close();
        }
        // Reading always restarts at page 0 whatever the file held, and the backlight is switched
        // on only when a backlight timeout is set. The result is true only when the file was read
        // through its last flag and that flag was set.
        Displayable1.pageIndex = 0;
        Displayable1.lastPage = 0;
        setBacklight(Displayable1.backlightMinutes > 0);
        return deleteStatus;
    }

    /**
     * Draw specified image at the specified position
     * @param ix int x
     * @param iy int y
     * @param im Image
     */
    public final static void drawImageAt(int ix, int iy, Image im) {
        // Draws under the lock with the clip reset to the whole screen, anchored at the image's
        // top-left corner, then repaints exactly the image's rectangle after releasing the lock.
        synchronized (lock) {
            Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            Displayable1.backGraphics.drawImage(im, ix, iy, Graphics.LEFT | Graphics.TOP);
        }
        repaintArea(ix, iy, im.getWidth(), im.getHeight());
    }

}
