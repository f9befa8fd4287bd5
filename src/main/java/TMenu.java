/*
 * Draws and drives the reader's full-screen list menus (main, options, navigation, text, system,
 * font, orientation and timing), which all share one set of static fields: items, scrollTop,
 * selectedRow and the menu id kept in Displayable1.taskStep. Each open method builds its row
 * strings from resource strings and current settings. setupMenu then stops page loading, sets task
 * 3 and the menu id, and drawTitle plus drawItems paint onto Displayable1.backGraphics. The panel
 * frame is painted by drawMenuFrame into a page image borrowed from the page loader, and submenus
 * reuse that image until activateSelection drops it. handleKey consumes
 * Displayable1.pendingAction: 1 and 2 move the selection with wrap-around, 3 and 5 act on the
 * selected row according to the menu id, 4 goes back, and the action is then cleared.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class TMenu
{
    /**
     * Page image taken over by loadBackBuffer to hold the drawn menu frame; drawTitle copies it to
     * the back buffer, and activateSelection sets it and menuGraphics to null when the menus
     * close.
     */
    private static Image menuImage;
    private static Graphics menuGraphics;
    /**
     * Row indices of the options menu, set by openOptionsMenu. When no backlight control is
     * available the light row is 127, a value none of the eight rows of that menu reaches, so
     * handleKey never matches it.
     */
    public static byte lightItemIndex;
    public static byte autoExitItemIndex;
    public static byte reminderItemIndex;
    public static byte backItemIndex;
    /**
     * Row count of the options menu: 9 with the light row and 8 without. It is used as the length
     * of the row array.
     */
    public static byte optionsItemCount;
    // Glyph codes of the menu font
    public static final byte[] upArrow = { -122 };
    public static final byte[] downArrow = { -121 };
    /**
     * Glyph appended to resource string 46 to label the left-margin toggle in the system menu,
     * just as downArrow labels the title-line toggle there.
     */
    private static final byte[] sideGlyph = { -120 };
    private static final byte[] spareGlyph = { -119 };
    /**
     * Pixel width of the framed list panel; rows, highlight, scroll arrows and color samples are
     * laid out against it, while the two buttons sit against the right edge of the screen.
     */
    public static int menuWidth;
    /**
     * Number of list rows that fit in the panel; selectedRow is kept between 0 and visibleRows -
     * 1.
     */
    public static int visibleRows;
    public static long scrollTimer = 0x0L;
    /**
     * Index in items of the row shown at the top; the selected item is items[scrollTop +
     * selectedRow].
     */
    public static int scrollTop;
    /**
     * Selected row on screen, counted from the top visible row, not from the start of items.
     */
    public static int selectedRow;
    /**
     * Width of the two buttons drawn right of the panel; drawTitle centers their captions on this
     * width.
     */
    public static int buttonWidth;
    /**
     * Row index of Back in the system menu: 10 on color displays and 6 otherwise. The row array is
     * one longer than this value.
     */
    private static byte systemBackIndex;
    public static byte defaultMode = 4;
    /**
     * Row strings of the menu now shown. Each open method replaces them through setupMenu, and
     * setItem changes one in place.
     */
    public static String[] items;
    /**
     * Font for all menu text; its height sets the row pitch of height + 1 pixels and the size of
     * the buttons.
     */
    public static TMyFont font;
    /**
     * Time in milliseconds when the denial notice shown by drawItems expires, or 0 when none is
     * pending; handleKey redraws the list once this time has passed.
     */
    private static long deniedUntil = 0x0L;
    private static boolean keyPressed;
    /**
     * Row index of Back in the font menu. It equals fontCount + 3, because three fixed rows
     * precede the font names.
     */
    private static int footerIndex;
    public static int scrollCounter = 0;
    public static String label = "";
    
    /**
     * Asks the page loader for the slot index evictPage gives for the current page and takes that
     * slot's image and Graphics as the menu's drawing surface. The frame is therefore drawn into
     * one of the loader's page slots instead of a newly created image.
     */
    private static final void loadBackBuffer() {
        final int evictPage = Displayable1.pageLoader.evictPage(Displayable1.pageIndex);
        TMenu.menuImage = Displayable1.pageLoader.pageImages[evictPage];
        TMenu.menuGraphics = Displayable1.pageLoader.pageGraphics[evictPage];
    }
    
    /**
     * Paints the static frame into menuImage. It resets the orientation to 0, clears the page
     * timer and fills the background, then draws white diagonal hatching, a white panel menuWidth
     * wide with a black border and a shadow along its right and bottom edges, and the two empty
     * buttons.
     */
    private static final void drawMenuFrame() {
        Displayable1.setOrientation((byte)0, false);
        Displayable1.timePageTimer = 0L;
        loadBackBuffer();
        TMenu.menuGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
        hxshared.fillBackground(TMenu.menuImage, TMenu.menuGraphics, 0);
        TMenu.menuGraphics.setGrayScale(255);
        // Rows of hatching every 10 pixels, each made of 10-pixel diagonal strokes every 2 pixels.
        // Starting j at -10 lets strokes that begin left of the screen still cover its left edge,
        // and the extra 10 in the outer bound covers the bottom.
        for (int i = 0; i < Displayable1.screenHeight + 10; i += 10) {
            for (int j = -10; j < Displayable1.screenWidth; j += 2) {
                TMenu.menuGraphics.drawLine(j, i, j + 10, i + 10);
            }
        }
        TMenu.menuGraphics.setGrayScale(255);
        // White panel body from x = 2 to menuWidth. The black lines that follow form its border
        // and the double-width shadow on the right and bottom.
        TMenu.menuGraphics.fillRect(2, 4, TMenu.menuWidth - 2, Displayable1.screenHeight - 6);
        TMenu.menuGraphics.fillRect(2, 2, TMenu.menuWidth - 3, 2);
        TMenu.menuGraphics.setGrayScale(0);
        TMenu.menuGraphics.drawLine(2, 2, TMenu.menuWidth - 2, 2);
        TMenu.menuGraphics.drawLine(2, 2, 2, Displayable1.screenHeight - 3);
        TMenu.menuGraphics.drawLine(2, Displayable1.screenHeight - 3, TMenu.menuWidth - 5, Displayable1.screenHeight - 3);
        TMenu.menuGraphics.drawLine(TMenu.menuWidth - 2, 2, TMenu.menuWidth - 2, Displayable1.screenHeight - 6);
        TMenu.menuGraphics.drawLine(3, Displayable1.screenHeight - 2, TMenu.menuWidth - 2, Displayable1.screenHeight - 2);
        TMenu.menuGraphics.drawLine(TMenu.menuWidth - 6, Displayable1.screenHeight - 2, TMenu.menuWidth - 2, Displayable1.screenHeight - 6);
        TMenu.menuGraphics.drawLine(TMenu.menuWidth - 7, Displayable1.screenHeight - 2, TMenu.menuWidth - 3, Displayable1.screenHeight - 6);
        TMenu.menuGraphics.drawLine(TMenu.menuWidth - 1, 4, TMenu.menuWidth + 1, 4);
        TMenu.menuGraphics.drawLine(TMenu.menuWidth - 1, 5, TMenu.menuWidth + 1, 5);
        TMenu.menuGraphics.drawLine(TMenu.menuWidth, 4, TMenu.menuWidth, Displayable1.screenHeight - 5);
        TMenu.menuGraphics.drawLine(TMenu.menuWidth + 1, 4, TMenu.menuWidth + 1, Displayable1.screenHeight - 5);
        TMenu.menuGraphics.drawLine(TMenu.menuWidth - 2, Displayable1.screenHeight - 2, TMenu.menuWidth + 1, Displayable1.screenHeight - 5);
        TMenu.menuGraphics.drawLine(TMenu.menuWidth - 3, Displayable1.screenHeight - 2, TMenu.menuWidth, Displayable1.screenHeight - 5);
        TMenu.menuGraphics.drawLine(TMenu.menuWidth - 4, Displayable1.screenHeight - 2, TMenu.menuWidth - 1, Displayable1.screenHeight - 5);
        // The two buttons are stacked above the bottom edge. With a font height of 12 on a
        // 208-pixel screen they start at y = 169 and y = 187; each spans height + 4 pixels
        // including its shadow line, so the 18-pixel step keeps them apart.
        drawButton(TMenu.menuGraphics, Displayable1.screenHeight - 15 - TMenu.font.height * 2);
        drawButton(TMenu.menuGraphics, Displayable1.screenHeight - 9 - TMenu.font.height);
    }
    
    /**
     * Copies the frame image to the back buffer, draws the captions s and s2 on the two buttons,
     * writes the title str at the top left and inverts the title strip, so menuImage must already
     * hold a frame. It runs under Common.lock, the same lock drawItems and highlightSelection
     * take.
     */
    private static final void drawTitle(final String str, final String s, final String s2) {
        synchronized (Common.lock) {
            Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            Displayable1.backGraphics.drawImage(TMenu.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            final int n = Displayable1.screenHeight - 15 - TMenu.font.height * 2;
            final int n2 = Displayable1.screenHeight - 9 - TMenu.font.height;
            // Centers each caption on its button with x = screenWidth - 2 - buttonWidth / 2 -
            // textWidth / 2. On a 176-pixel screen with buttonWidth 40, a 20-pixel caption starts
            // at x = 144; y is the button top plus 2, matching drawMenuFrame.
            TMenu.font.drawString(Displayable1.backGraphics, Displayable1.screenWidth - 2 - TMenu.buttonWidth / 2 - TMenu.font.stringWidth(s) / 2, n + 2, s);
            TMenu.font.drawString(Displayable1.backGraphics, Displayable1.screenWidth - 2 - TMenu.buttonWidth / 2 - TMenu.font.stringWidth(s2) / 2, n2 + 2, s2);
            TMenu.font.drawString(Displayable1.backGraphics, 4, 4, str);
            // Inverts a strip one font height plus 2 tall across the panel, so the title shows
            // reversed.
            hxshared.invertRect(3, 3, TMenu.menuWidth - 5, TMenu.font.height + 2, Displayable1.backBuffer, Displayable1.backGraphics);
        }
    }
    
    /**
     * Clears the list area of the panel, draws the rows from scrollTop on, adds the scroll arrows,
     * highlights the selected row and repaints. If an exit was requested, it also shows the denial
     * notice for three seconds. This is the full redraw used after any change to scrollTop, the
     * items or the colors.
     */
    public static final void drawItems() {
        synchronized (Common.lock) {
            Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            Displayable1.backGraphics.setGrayScale(255);
            Displayable1.backGraphics.fillRect(4, 12, TMenu.menuWidth - 7, Displayable1.screenHeight - 18 + 1);
            Displayable1.backGraphics.fillRect(4, Displayable1.screenHeight - 5, TMenu.menuWidth - 8, 1);
            Displayable1.backGraphics.fillRect(4, Displayable1.screenHeight - 4, TMenu.menuWidth - 9, 1);
            // Row i is drawn at y = 8 + height + i * (height + 1); with height 12, rows start at
            // 20, 33, 46 and so on. The loop stops at visibleRows or at the last item, whichever
            // comes first.
            for (int i = 0; i < TMenu.visibleRows && i + TMenu.scrollTop < TMenu.items.length; ++i) {
                TMenu.font.drawString(Displayable1.backGraphics, 6, 8 + TMenu.font.height + i * (TMenu.font.height + 1), TMenu.items[i + TMenu.scrollTop]);
            }
            // Shows the up arrow on the first row whenever items lie above scrollTop. The down
            // arrow goes on the last visible row when items lie below it.
            if (TMenu.scrollTop > 0) {
                TMenu.font.drawBytes(Displayable1.backGraphics, TMenu.menuWidth - 10, 8 + TMenu.font.height, upArrow, 0, 1, false, false);
            }
            if (TMenu.scrollTop + TMenu.visibleRows < TMenu.items.length) {
                TMenu.font.drawBytes(Displayable1.backGraphics, TMenu.menuWidth - 10, 8 + TMenu.font.height + (TMenu.font.height + 1) * (TMenu.visibleRows - 1), downArrow, 0, 1, false, false);
            }
        }
        // The list area was just repainted, so a single highlight call marks the selected row; the
        // same call also draws the color samples.
        highlightSelection();
        Common.repaintAll();
        if (Displayable1.exitRequested) {
            Displayable1.exitRequested = false;
            // Once this time has passed, handleKey clears deniedUntil and redraws the list.
            TMenu.deniedUntil = System.currentTimeMillis() + 3000L;
            Common.showDialog("ACCESS DENIED");
        }
    }
    
    /**
     * Moves the highlight within the visible rows without redrawing the list: highlightSelection
     * runs once on the old row and once on the new one. The repaint covers three rows starting one
     * row above the new selection, which includes the old row whether it was just above or just
     * below. With height 12 and selectedRow 3, it spans y = 45 to 84.
     */
    public static final void select(final int v) {
        highlightSelection();
        TMenu.selectedRow = v;
        highlightSelection();
        Common.repaintArea(4, 7 + TMenu.font.height + (TMenu.font.height + 1) * (TMenu.selectedRow - 1), TMenu.menuWidth - 7, (TMenu.font.height + 1) * 3);
    }
    
    /**
     * Common setup for every open method. It waits for the page loader to stop, switches
     * Displayable1 to task 3 with taskStep holding the menu id, and splits item index i into a
     * top-of-list offset and a screen row. With visibleRows 6 and i = 8, the loop ends with
     * selectedRow 5 and scrollTop 3, so item 8 sits on the bottom row.
     */
    private static final void setupMenu(final int taskState, final String[] h, final int i) {
        Displayable1.pageLoader.cancelAndWait();
        Displayable1.task = 3;
        Displayable1.taskStep = taskState;
        TMenu.items = h;
        TMenu.selectedRow = i;
        TMenu.scrollTop = 0;
        // Scroll until the selected item is among the visible rows
        while (TMenu.selectedRow >= TMenu.visibleRows) {
            --TMenu.selectedRow;
            ++TMenu.scrollTop;
        }
    }
    
    /**
     * Replaces one row's text, by its index in items, and redraws the whole list through
     * drawItems.
     */
    public static final void setItem(final int index, final String s) {
        highlightSelection();
        TMenu.items[index] = s;
        drawItems();
    }
    
    // Resource string 118 marks with 'n' the options shown inverted
    private static final boolean flagValue(final boolean b, final int index) {
        // Example: a true setting with 'n' at its index is shown as false, while any other
        // character leaves the value unchanged. Callers use indices 0 to 9, so the string needs at
        // least ten characters.
        return b ^ Common.resourceStrings[118].charAt(index) == 'n';
    }
    
    /**
     * Opens the main menu with item index selected: it stops page loading, enters task 3, pulses
     * Displayable1.eventWakeup, draws a fresh frame and lists six rows. Callers pass 1 when
     * returning from the options menu and 2 when returning from the navigation menu, so the row
     * that led there is selected.
     */
    public static final void openMenu(final int index) {
        Displayable1.pageLoader.cancelAndWait();
        Displayable1.task = 3;
        Displayable1.eventWakeup.pulse();
        Common.showDefaultDialog();
        // Six rows, from resource strings 124 and 1 to 5. Their order must match the row cases of
        // the main-menu branch in handleKey.
        final String[] h = new String[6];
        h[0] = Common.resourceStrings[124];
        h[1] = Common.resourceStrings[1];
        h[2] = Common.resourceStrings[2];
        h[3] = Common.resourceStrings[3];
        h[4] = Common.resourceStrings[4];
        h[5] = Common.resourceStrings[5];
        setupMenu(0, h, index);
        drawMenuFrame();
        drawTitle(Common.resourceStrings[6], Common.resourceStrings[7], Common.resourceStrings[8]);
        drawItems();
    }
    
    /**
     * Builds the options menu, id 2. The first five rows open the font, text, system, orientation
     * and timing submenus; the backlight, auto-exit and reminder values and Back follow. n is the
     * row to select, and each submenu passes its own row when it returns here.
     */
    public static final void openOptionsMenu(final int n) {
        Common.showDefaultDialog();
        // With backlight control, the light row takes index 5 and the rest follow it. Without it,
        // each later row moves up by one and the light row is not built.
        if (TLightController.getInstance().isAvailable()) {
            TMenu.lightItemIndex = 5;
            TMenu.autoExitItemIndex = 6;
            TMenu.reminderItemIndex = 7;
            TMenu.backItemIndex = 8;
            TMenu.optionsItemCount = 9;
        }
        else {
            TMenu.lightItemIndex = 127;
            TMenu.autoExitItemIndex = 5;
            TMenu.reminderItemIndex = 6;
            TMenu.backItemIndex = 7;
            TMenu.optionsItemCount = 8;
        }
        final String[] h = new String[TMenu.optionsItemCount];
        h[0] = Common.resourceStrings[12];
        h[1] = Common.resourceStrings[13];
        h[2] = Common.resourceStrings[15];
        h[3] = Common.resourceStrings[14];
        h[4] = Common.resourceStrings[83];
        if (TLightController.getInstance().isAvailable()) {
            // A value of 0 is shown with resource string 89 instead of the number; the two
            // settings below use the same rule.
            if (Displayable1.backlightMinutes != 0) {
                h[TMenu.lightItemIndex] = Common.resourceStrings[16] + Displayable1.backlightMinutes;
            }
            else {
                h[TMenu.lightItemIndex] = Common.resourceStrings[16] + Common.resourceStrings[89];
            }
        }
        if (Displayable1.autoExitMinutes != 0) {
            h[TMenu.autoExitItemIndex] = Common.resourceStrings[17] + Displayable1.autoExitMinutes;
        }
        else {
            h[TMenu.autoExitItemIndex] = Common.resourceStrings[17] + Common.resourceStrings[89];
        }
        if (Displayable1.reminderMinutes != 0) {
            h[TMenu.reminderItemIndex] = Common.resourceStrings[18] + Displayable1.reminderMinutes;
        }
        else {
            h[TMenu.reminderItemIndex] = Common.resourceStrings[18] + Common.resourceStrings[89];
        }
        h[TMenu.backItemIndex] = Common.resourceStrings[4];
        setupMenu(2, h, n);
        drawTitle(Common.resourceStrings[26], Common.resourceStrings[7], Common.resourceStrings[8]);
        drawItems();
    }
    
    /**
     * Builds the timing menu, id 8. Three rows show autoDelays[0] to autoDelays[2], numbered 1 to
     * 3, then come the text from Common.getSkinName and Back; n selects the row.
     */
    public static final void openTimingMenu(final int n) {
        Common.showDefaultDialog();
        final String[] h = new String[5];
        for (int i = 0; i < 3; ++i) {
            h[i] = Common.resourceStrings[80] + (i + 1) + Common.resourceStrings[81] + Displayable1.autoDelays[i];
        }
        h[3] = Common.getSkinName();
        h[4] = Common.resourceStrings[4];
        setupMenu(8, h, n);
        drawTitle(Common.resourceStrings[82], Common.resourceStrings[7], Common.resourceStrings[8]);
        drawItems();
    }
    
    /**
     * Opens the navigation menu, id 3. When b is true it is entered directly, so it performs the
     * page-loader stop, task switch and frame drawing itself. bMenu is set to !b, so goBack and
     * refreshMenu return to the main menu only when this menu was reached from there.
     */
    public static final void openNavigationMenu(final boolean b) {
        if (b) {
            Displayable1.pageLoader.cancelAndWait();
            Displayable1.task = 3;
            Displayable1.eventWakeup.pulse();
            drawMenuFrame();
        }
        Common.showDefaultDialog();
        Displayable1.bMenu = !b;
        // Nine rows: search targets at rows 0 and 1, five slots, a restore row at 7 and Back at 8.
        // handleKey uses these numbers for both activation and the back key.
        final String[] h = new String[9];
        h[0] = Common.resourceStrings[19];
        h[1] = Common.resourceStrings[20];
        for (int i = 0; i < 5; ++i) {
            final int n = i + 1;
            // Slots 0 to 4 occupy rows 2 to 6 and are labeled 1 to 5. A nonzero savedSlots entry
            // adds a trailing "*"; for example, a saved slot 2 gives resource 21 followed by "3*"
            // on row 4.
            if (Displayable1.savedSlots[i] != 0) {
                h[i + 2] = Common.resourceStrings[21] + n + "*";
            }
            else {
                h[i + 2] = Common.resourceStrings[21] + n;
            }
        }
        h[7] = Common.resourceStrings[22];
        h[8] = Common.resourceStrings[4];
        setupMenu(3, h, 0);
        drawTitle(Common.resourceStrings[23], Common.resourceStrings[24], Common.resourceStrings[25]);
        drawItems();
    }
    
    /**
     * Builds the text menu, id 5, with selection starting at row 0. It holds six toggles passed
     * through flagValue with positions 2 to 7 of resource string 118, the fontGap number, a
     * right-to-left toggle shown without that inversion, and Back.
     */
    public static final void openTextMenu() {
        Common.showDefaultDialog();
        final String[] h = new String[9];
        h[0] = Common.suffixName(Common.resourceStrings[36], flagValue(Displayable1.joinHyphens, 2));
        h[1] = Common.suffixName(Common.resourceStrings[37], flagValue(Displayable1.hyphenate, 3));
        h[2] = Common.suffixName(Common.resourceStrings[38], flagValue(Displayable1.breakAfterSentence, 4));
        h[3] = Common.suffixName(Common.resourceStrings[39], flagValue(Displayable1.mergeLines, 5));
        h[4] = Common.suffixName(Common.resourceStrings[40], flagValue(Displayable1.collapseSpaces, 6));
        h[5] = Common.resourceStrings[41] + Displayable1.fontGap;
        h[6] = Common.suffixName(Common.resourceStrings[42], flagValue(Displayable1.justify, 7));
        h[7] = Common.suffixName("RIGH2LEFT:", Displayable1.rightToLeft);
        h[8] = Common.resourceStrings[4];
        setupMenu(5, h, 0);
        drawTitle(Common.resourceStrings[43], Common.resourceStrings[7], Common.resourceStrings[8]);
        drawItems();
    }
    
    /**
     * Builds the system menu, id 6. It holds rows for showScrollBar, the status mode label,
     * leftMargin, showTitleLine, invertColors and autoOrientation, then four color rows on color
     * displays, then Back; n selects the row.
     */
    public static final void openSystemMenu(final int n) {
        Common.showDefaultDialog();
        // systemBackIndex fixes both the array size and the Back row, giving 11 rows on color
        // displays and 7 otherwise. handleKey relies on it to tell what row 6 is.
        if (Common.colorDisplay) {
            TMenu.systemBackIndex = 10;
        }
        else {
            TMenu.systemBackIndex = 6;
        }
        final String[] h = new String[TMenu.systemBackIndex + 1];
        h[0] = Common.suffixName(Common.resourceStrings[44], flagValue(Displayable1.showScrollBar, 8));
        h[1] = TStatusBar.getModeLabel();
        h[2] = Common.suffixName(Common.resourceStrings[46] + hxshared.bytesToString(sideGlyph, 0, 1), Displayable1.leftMargin);
        h[3] = Common.suffixName(Common.resourceStrings[46] + hxshared.bytesToString(downArrow, 0, 1), Displayable1.showTitleLine);
        h[4] = Common.suffixName(Common.resourceStrings[47], flagValue(Displayable1.invertColors, 9));
        // Shows the rotation in degrees; autoOrientation cycles 0 to 3, so the label reads 0, 90,
        // 180 or 270.
        h[5] = Common.resourceStrings[125] + Displayable1.autoOrientation * 90;
        if (Common.colorDisplay) {
            h[6] = Common.resourceStrings[121];
            h[7] = Common.resourceStrings[122];
            h[8] = Common.resourceStrings[126];
            h[9] = Common.resourceStrings[132];
        }
        h[TMenu.systemBackIndex] = Common.resourceStrings[4];
        setupMenu(6, h, n);
        drawTitle(Common.resourceStrings[48], Common.resourceStrings[7], Common.resourceStrings[8]);
        drawItems();
    }
    
    /**
     * Builds the font menu, id 4. It holds the fontStyleA and antialias toggles (flag positions 0
     * and 1, antialias passed negated), a separator row, one row per font, and Back at
     * footerIndex. The row whose fontTypes entry equals the current fontType is preselected, or
     * row 0 when none matches.
     */
    public static final void openFontMenu() {
        Common.showDefaultDialog();
        // Three fixed rows plus one per font plus Back.
        final String[] h = new String[TFontManager.fontCount + 1 + 3];
        h[0] = Common.suffixName(Common.resourceStrings[99], flagValue(Displayable1.fontStyleA != 0, 0));
        h[1] = Common.suffixName(Common.resourceStrings[108], flagValue(!Displayable1.antialias, 1));
        h[2] = "-----------";
        int n = 0;
        for (int i = 0; i < TFontManager.fontCount; ++i) {
            // The shown name is the part after the last backslash and before the first dot. For
            // fonts\big.fnt that gives big, and a name with neither character keeps its whole
            // text.
            int index = TFontManager.fontNames[i].indexOf(".", 0);
            if (index < 0) {
                index = TFontManager.fontNames[i].length();
            }
            int n2 = TFontManager.fontNames[i].lastIndexOf('\\');
            if (n2 < 0) {
                n2 = 0;
            }
            else {
                ++n2;
            }
            h[i + 3] = TFontManager.fontNames[i].substring(n2, index);
            if (TFontManager.fontTypes[i] == Displayable1.fontType) {
                n = i + 3;
            }
        }
        h[TFontManager.fontCount + 3] = Common.resourceStrings[4];
        TMenu.footerIndex = TFontManager.fontCount + 3;
        setupMenu(4, h, n);
        drawTitle(Common.resourceStrings[49], Common.resourceStrings[7], Common.resourceStrings[8]);
        drawItems();
    }
    
    /**
     * Builds the orientation menu, id 7, with four orientation rows and Back. The savedOrientation
     * row is preselected, so that value must be a valid row; handleKey only ever stores 0 to 3
     * there.
     */
    public static final void openOrientationMenu() {
        Common.showDefaultDialog();
        final String[] h = new String[5];
        h[0] = Common.resourceStrings[94];
        h[1] = Common.resourceStrings[95];
        h[2] = Common.resourceStrings[96];
        h[3] = Common.resourceStrings[97];
        h[4] = Common.resourceStrings[4];
        setupMenu(7, h, Displayable1.savedOrientation);
        drawTitle(Common.resourceStrings[27], Common.resourceStrings[7], Common.resourceStrings[8]);
        drawItems();
    }
    
    /**
     * Leaves the menus. It restores the automatic orientation, drops the frame image, rebuilds the
     * page font when any of its settings differ from the current options, applies the font and
     * saves state when options changed, and then calls Common.saveOptions. It returns false when
     * no book is open, after calling openBook with an empty name, so callers resume reading only
     * on true.
     */
    public static final boolean activateSelection() {
        Displayable1.setOrientation(Displayable1.autoOrientation, false);
        Common.showDefaultDialog();
        TMenu.menuImage = null;
        TMenu.menuGraphics = null;
        int backgroundColor;
        int foregroundColor;
        // With inverted colors, the palette entries for foreground and background are swapped, so
        // the pair compared below is the swapped one.
        if (Displayable1.invertColors) {
            backgroundColor = hxshared.palette[Displayable1.foreColor];
            foregroundColor = hxshared.palette[Displayable1.backColor];
        }
        else {
            foregroundColor = hxshared.palette[Displayable1.foreColor];
            backgroundColor = hxshared.palette[Displayable1.backColor];
        }
        TMyFont font = null;
        // Reload the font only when its settings changed
        if (Displayable1.fontType != Displayable1.pageLoader.font.fontType || Displayable1.pageLoader.font.savedOrientation != Displayable1.savedOrientation || Displayable1.pageLoader.font.fontStyleA != Displayable1.fontStyleA || Displayable1.pageLoader.font.invertColors != Displayable1.invertColors || Displayable1.pageLoader.font.antialias != Displayable1.antialias || (Displayable1.pageLoader.font.colorMode != 0 && (Displayable1.pageLoader.font.foregroundColor != foregroundColor || Displayable1.pageLoader.font.backgroundColor != backgroundColor))) {
            Common.showDialog(Common.resourceStrings[50]);
            Displayable1.pageLoader.releaseFont();
            font = TFontManager.createFont(TFontManager.findFontIndex(Displayable1.fontType), Displayable1.fontStyleA, Displayable1.savedOrientation);
            Displayable1.bUnsavedOptions = true;
        }
        // font stays null when only other options changed. Any exception from setFont is ignored,
        // and saveAllState still runs.
        if (Displayable1.bUnsavedOptions) {
            try {
                Displayable1.pageLoader.setFont(font);
            }
            catch (final Exception ex) {}
            Displayable1.saveAllState();
        }
        Common.saveOptions(false);
        if (Displayable1.currentFile == null) {
            Displayable1.openBook("");
            return false;
        }
        return true;
    }
    
    /**
     * Back from a menu. When bMenu is set, it returns to the main menu with its navigation row
     * selected. Otherwise it leaves the menus and, if a book is open, sets task 11 with step 0 and
     * pulses eventWakeup.
     */
    public static final void goBack() {
        if (Displayable1.bMenu) {
            openMenu(2);
        }
        else if (activateSelection()) {
            Displayable1.setOrientation(Displayable1.autoOrientation, false);
            Displayable1.task = 11;
            Displayable1.taskStep = 0;
            Displayable1.eventWakeup.pulse();
        }
    }
    
    /**
     * Like goBack, except that when bMenu is set it stays in task 3 and only asks the display
     * screen to repaint, instead of rebuilding the main menu.
     */
    public static final void refreshMenu() {
        if (Displayable1.bMenu) {
            Displayable1.task = 3;
            MIDlet1.displayScreen.repaint();
        }
        else if (activateSelection()) {
            Displayable1.task = 11;
            Displayable1.taskStep = 0;
            Displayable1.eventWakeup.pulse();
        }
    }
    
    /**
     * Draws one empty button whose top edge is at y = n, anchored to the right screen edge: a
     * white fill, a black outline buttonWidth - 2 wide and height + 2 tall, and shadow lines below
     * and to the right. With screenWidth 176 and buttonWidth 40, the outline runs from x = 134 to
     * 172.
     */
    public static final void drawButton(final Graphics graphics, final int n) {
        graphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
        graphics.setGrayScale(255);
        graphics.fillRect(Displayable1.screenWidth - 1 - TMenu.buttonWidth, n + 1, TMenu.buttonWidth - 3, TMenu.font.height + 1);
        graphics.setGrayScale(0);
        graphics.drawRect(Displayable1.screenWidth - 2 - TMenu.buttonWidth, n, TMenu.buttonWidth - 2, TMenu.font.height + 2);
        graphics.drawLine(Displayable1.screenWidth - 1 - TMenu.buttonWidth, n + 3 + TMenu.font.height, Displayable1.screenWidth - 6, n + 3 + TMenu.font.height);
        graphics.drawLine(Displayable1.screenWidth - 3, n, Displayable1.screenWidth - 3, n + TMenu.font.height);
        graphics.drawLine(Displayable1.screenWidth - 5, n + 1 + TMenu.font.height, Displayable1.screenWidth - 5, n + 1 + TMenu.font.height);
    }
    
    // Draws the color samples beside the color items of the system menu
    private static final void drawColorSwatches() {
        // Only the system menu on a color display has these rows, at item indices 6 to 9, for
        // foreColor, backColor, shadeColor and colorIndex.
        if (!Common.colorDisplay || Displayable1.taskStep != 6) {
            return;
        }
        for (int i = 0; i < TMenu.visibleRows && i + TMenu.scrollTop < TMenu.items.length; ++i) {
            boolean b = false;
            if (i + TMenu.scrollTop == 6) {
                Displayable1.backGraphics.setColor(hxshared.palette[Displayable1.foreColor]);
                b = true;
            }
            if (i + TMenu.scrollTop == 7) {
                Displayable1.backGraphics.setColor(hxshared.palette[Displayable1.backColor]);
                b = true;
            }
            if (i + TMenu.scrollTop == 8) {
                Displayable1.backGraphics.setColor(hxshared.palette[Displayable1.shadeColor]);
                b = true;
            }
            if (i + TMenu.scrollTop == 9) {
                Displayable1.backGraphics.setColor(hxshared.palette[Displayable1.colorIndex]);
                b = true;
            }
            if (b) {
                Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
                // The square is height + 1 pixels wide and ends 5 pixels short of menuWidth. Its
                // top sits one pixel above the row's text line, and a black outline one pixel
                // larger surrounds it.
                final int n = TMenu.menuWidth - TMenu.font.height - 6;
                final int n2 = 8 + TMenu.font.height + i * (TMenu.font.height + 1) - 1;
                Displayable1.backGraphics.fillRect(n, n2, TMenu.font.height + 1, TMenu.font.height + 1);
                Displayable1.backGraphics.setGrayScale(0);
                Displayable1.backGraphics.drawRect(n - 1, n2 - 1, TMenu.font.height + 2, TMenu.font.height + 2);
            }
        }
    }
    
    /**
     * Inverts the selected row band, which starts one pixel above the row's text and is height + 1
     * tall. select relies on a second call on the same row restoring it. On the last visible row
     * it also sets one black pixel near the panel's bottom-right corner. The color samples are
     * drawn after the inversion, so they show their palette colors.
     */
    public static final void highlightSelection() {
        synchronized (Common.lock) {
            hxshared.invertRect(4, 7 + TMenu.font.height + (TMenu.font.height + 1) * TMenu.selectedRow, TMenu.menuWidth - 7, TMenu.font.height + 1, Displayable1.backBuffer, Displayable1.backGraphics);
            if (TMenu.selectedRow == TMenu.visibleRows - 1) {
                Displayable1.backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
                Displayable1.backGraphics.setGrayScale(0);
                Displayable1.backGraphics.drawLine(TMenu.menuWidth - 4, Displayable1.screenHeight - 5, TMenu.menuWidth - 4, Displayable1.screenHeight - 5);
            }
        }
        drawColorSwatches();
    }
    
    /**
     * Accepts only font types 5 to 8. Otherwise it shows resource string 123, sets a two-second
     * page timer and switches to task 20, and the caller makes no color change.
     */
    private static final boolean isColorFont() {
        if (Displayable1.fontType >= 5 && Displayable1.fontType <= 8) {
            return true;
        }
        Common.showDialog(Common.resourceStrings[123]);
        Displayable1.timePageTimer = System.currentTimeMillis() + 2000L;
        Displayable1.task = 20;
        return false;
    }
    
    /**
     * Runs one menu step for Displayable1.pendingAction: 1 moves up, 2 moves down, 3 and 5
     * activate the selected item of the menu named by taskStep, and 4 goes back.
     */
    public static final void handleKey() {
        // Redraws the list once, after the three-second denial period set in drawItems has run
        // out.
        if (TMenu.deniedUntil != 0L && TMenu.deniedUntil < System.currentTimeMillis()) {
            TMenu.deniedUntil = 0L;
            drawItems();
        }
        switch (Displayable1.pendingAction) {
            case 1: {
                if (TMenu.selectedRow > 0) {
                    select(TMenu.selectedRow - 1);
                    break;
                }
                // At the top row with items above, the list pages up so the previous item lands on
                // the bottom row. With visibleRows 6, scrollTop 8 and selectedRow 0, the loop ends
                // at scrollTop 2 and selectedRow 5, which is item 7. Near the start it stops at
                // scrollTop 0.
                if (TMenu.scrollTop > 0) {
                    --TMenu.scrollTop;
                    for (int n = 0; n < TMenu.visibleRows - 1 && TMenu.scrollTop > 0; --TMenu.scrollTop, ++TMenu.selectedRow, ++n) {}
                    drawItems();
                    break;
                }
                // At the first item, the selection wraps to the last one. With 9 items and 6 rows
                // this gives scrollTop 3 and selectedRow 5; with 4 items it gives scrollTop 0 and
                // selectedRow 3.
                TMenu.scrollTop = TMenu.items.length - TMenu.visibleRows;
                if (TMenu.scrollTop < 0) {
                    TMenu.scrollTop = 0;
                }
                TMenu.selectedRow = TMenu.visibleRows - 1;
                if (TMenu.selectedRow > TMenu.items.length - 1) {
                    TMenu.selectedRow = TMenu.items.length - 1;
                }
                drawItems();
                break;
            }
            case 2: {
                // Inside the page, the selection moves down one row unless it is on the last item,
                // which can happen when the list is shorter than the page. In that case it wraps
                // to the top.
                if (TMenu.selectedRow < TMenu.visibleRows - 1) {
                    if (TMenu.selectedRow + TMenu.scrollTop < TMenu.items.length - 1) {
                        select(TMenu.selectedRow + 1);
                        break;
                    }
                    TMenu.scrollTop = 0;
                    TMenu.selectedRow = 0;
                    drawItems();
                    break;
                }
                else if (TMenu.scrollTop + TMenu.selectedRow < TMenu.items.length - 1) {
                    ++TMenu.scrollTop;
                    for (int n2 = 0; n2 < TMenu.visibleRows - 1 && TMenu.scrollTop < TMenu.items.length - TMenu.visibleRows; ++TMenu.scrollTop, --TMenu.selectedRow, ++n2) {}
                    drawItems();
                    break;
                }
                else {
                    TMenu.scrollTop = 0;
                    TMenu.selectedRow = 0;
                    drawItems();
                    break;
                }
            }
            // Activation. taskStep holds the id given to setupMenu: 0 main, 2 options, 3
            // navigation, 4 font, 5 text, 6 system, 7 orientation, 8 timing.
            case 5:
            case 3: {
                switch (Displayable1.taskStep) {
                    case 0: {
                        switch (TMenu.scrollTop + TMenu.selectedRow) {
                            case 0: {
                                // Main menu rows: 0 and 3 open built-in resources as books, 1
                                // opens the options menu, 2 opens the navigation menu from within
                                // the main menu, 4 leaves the menus, and 5 calls
                                // MIDlet1.scheduleRun.
                                Displayable1.openBook("resource2:res/book");
                                break;
                            }
                            case 1: {
                                openOptionsMenu(0);
                                break;
                            }
                            case 2: {
                                openNavigationMenu(false);
                                break;
                            }
                            case 3: {
                                // The resource file is opened with rightToLeft cleared, after the
                                // menus have been left.
                                activateSelection();
                                Displayable1.rightToLeft = false;
                                Displayable1.openBook("resource:res/rmhelp.txt");
                                break;
                            }
                            case 4: {
                                if (activateSelection()) {
                                    Displayable1.task = 11;
                                    Displayable1.taskStep = 0;
                                    Displayable1.eventWakeup.pulse();
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                MIDlet1.scheduleRun();
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // item is the row held as a byte, so it can be compared with the byte row
                        // indices set by openOptionsMenu.
                        final byte item = (byte)(TMenu.scrollTop + TMenu.selectedRow);
                        switch (TMenu.scrollTop + TMenu.selectedRow) {
                            case 0: {
                                openFontMenu();
                                break;
                            }
                            case 1: {
                                openTextMenu();
                                break;
                            }
                            case 2: {
                                openSystemMenu(0);
                                break;
                            }
                            case 3: {
                                openOrientationMenu();
                                break;
                            }
                            case 4: {
                                openTimingMenu(0);
                                break;
                            }
                            default: {
                                if (item == TMenu.lightItemIndex) {
                                    // Backlight minutes cycle 0 to 5, and Common.setBacklight
                                    // receives true for any nonzero value.
                                    ++Displayable1.backlightMinutes;
                                    if (Displayable1.backlightMinutes > 5) {
                                        Displayable1.backlightMinutes = 0;
                                    }
                                    if (TLightController.getInstance().isAvailable()) {
                                        if (Displayable1.backlightMinutes != 0) {
                                            setItem(TMenu.lightItemIndex, Common.resourceStrings[16] + Displayable1.backlightMinutes);
                                        }
                                        else {
                                            setItem(TMenu.lightItemIndex, Common.resourceStrings[16] + Common.resourceStrings[89]);
                                        }
                                    }
                                    Common.setBacklight(Displayable1.backlightMinutes > 0);
                                    break;
                                }
                                if (item == TMenu.autoExitItemIndex) {
                                    // Auto-exit cycles 0, 5, 10, 15, 20 and back to 0, and a value
                                    // of 0 is labeled with resource 89.
                                    Displayable1.autoExitMinutes += 5;
                                    if (Displayable1.autoExitMinutes > 20) {
                                        Displayable1.autoExitMinutes = 0;
                                    }
                                    if (Displayable1.autoExitMinutes != 0) {
                                        setItem(TMenu.autoExitItemIndex, Common.resourceStrings[17] + Displayable1.autoExitMinutes);
                                        break;
                                    }
                                    setItem(TMenu.autoExitItemIndex, Common.resourceStrings[17] + Common.resourceStrings[89]);
                                    break;
                                }
                                if (item == TMenu.reminderItemIndex) {
                                    // The reminder's interval start is reset to now; the value
                                    // then cycles 0, 10, 20 up to 60 and back to 0.
                                    Displayable1.lastIntervalTime = System.currentTimeMillis();
                                    Displayable1.reminderMinutes += 10;
                                    if (Displayable1.reminderMinutes > 60) {
                                        Displayable1.reminderMinutes = 0;
                                    }
                                    if (Displayable1.reminderMinutes != 0) {
                                        setItem(TMenu.reminderItemIndex, Common.resourceStrings[18] + Displayable1.reminderMinutes);
                                        break;
                                    }
                                    setItem(TMenu.reminderItemIndex, Common.resourceStrings[18] + Common.resourceStrings[89]);
                                    break;
                                }
                                // Back returns to the main menu with the options row selected.
                                if (item == TMenu.backItemIndex) {
                                    openMenu(1);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (TMenu.scrollTop + TMenu.selectedRow) {
                            case 0: {
                                // Row 0 asks for a number prefilled with pageTarget / 128 + 1, for
                                // example 4 when pageTarget is 384. Row 1 asks for text prefilled
                                // with defaultSearch.
                                TInputForm.show(Common.resourceStrings[55], TextField.NUMERIC, String.valueOf(Displayable1.pageTarget / 128 + 1), (byte)0);
                                break;
                            }
                            case 1: {
                                TInputForm.show(Common.resourceStrings[56], TextField.ANY, Displayable1.defaultSearch, (byte)4);
                                break;
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6: {
                                // Rows 2 to 6 store into slots 0 to 4 and then leave the menus;
                                // the back key on the same rows loads the slot instead.
                                Displayable1.saveSlot(TMenu.scrollTop + TMenu.selectedRow - 2);
                                if (activateSelection()) {
                                    Displayable1.task = 11;
                                    Displayable1.taskStep = 0;
                                    Displayable1.eventWakeup.pulse();
                                    break;
                                }
                                break;
                            }
                            case 7: {
                                Displayable1.restoreLastPage();
                                break;
                            }
                            case 8: {
                                openMenu(2);
                                break;
                            }
                        }
                        break;
                    }
                    case 7: {
                        // Rows 0 to 3 become savedOrientation and mark options unsaved, and a
                        // changed orientation makes activateSelection rebuild the font. Back
                        // changes nothing, and either way the options menu reopens on row 3.
                        if (TMenu.scrollTop + TMenu.selectedRow < 4) {
                            Displayable1.savedOrientation = (byte)(TMenu.scrollTop + TMenu.selectedRow);
                            Displayable1.bUnsavedOptions = true;
                        }
                        openOptionsMenu(3);
                        break;
                    }
                    case 6: {
                        final byte item = (byte)(TMenu.scrollTop + TMenu.selectedRow);
                        switch (TMenu.scrollTop + TMenu.selectedRow) {
                            case 0: {
                                Displayable1.showScrollBar = !Displayable1.showScrollBar;
                                setItem(0, Common.suffixName(Common.resourceStrings[44], flagValue(Displayable1.showScrollBar, 8)));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 1: {
                                ++Displayable1.statusMode;
                                if (Displayable1.statusMode > 2) {
                                    Displayable1.statusMode = 0;
                                }
                                setItem(1, TStatusBar.getModeLabel());
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 2: {
                                Displayable1.leftMargin = !Displayable1.leftMargin;
                                setItem(2, Common.suffixName(Common.resourceStrings[46] + hxshared.bytesToString(sideGlyph, 0, 1), Displayable1.leftMargin));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 3: {
                                Displayable1.showTitleLine = !Displayable1.showTitleLine;
                                setItem(3, Common.suffixName(Common.resourceStrings[46] + hxshared.bytesToString(downArrow, 0, 1), Displayable1.showTitleLine));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 4: {
                                // Inverted colors are toggled only when the current font's
                                // fontLoaded entry is true. Otherwise resource 120 is shown for
                                // two seconds under task 18.
                                if (!TFontManager.fontLoaded[TFontManager.findFontIndex(Displayable1.fontType)]) {
                                    Common.showDialog(Common.resourceStrings[120]);
                                    Displayable1.timePageTimer = System.currentTimeMillis() + 2000L;
                                    Displayable1.task = 18;
                                }
                                else {
                                    Displayable1.invertColors = !Displayable1.invertColors;
                                    setItem(4, Common.suffixName(Common.resourceStrings[47], flagValue(Displayable1.invertColors, 9)));
                                    Displayable1.bUnsavedOptions = true;
                                }
                                break;
                            }
                            case 5: {
                                // Rotation cycles 0 to 3 and, unlike the other rows here, does not
                                // set bUnsavedOptions.
                                Displayable1.autoOrientation = (byte)((Displayable1.autoOrientation + 1) % 4);
                                setItem(5, Common.resourceStrings[125] + Displayable1.autoOrientation * 90);
                                break;
                            }
                            case 6: {
                                // On monochrome displays row 6 is Back, so the systemBackIndex
                                // test sends it on to the Back check below instead of changing a
                                // color.
                                if (6 != TMenu.systemBackIndex && isColorFont()) {
                                    ++Displayable1.foreColor;
                                    if (Displayable1.foreColor >= 16) {
                                        Displayable1.foreColor = 0;
                                    }
                                    drawItems();
                                    break;
                                }
                                break;
                            }
                            case 7: {
                                if (isColorFont()) {
                                    ++Displayable1.backColor;
                                    if (Displayable1.backColor >= 16) {
                                        Displayable1.backColor = 0;
                                    }
                                    // Changing the background also sets the shade color to the
                                    // same value.
                                    Displayable1.shadeColor = Displayable1.backColor;
                                    drawItems();
                                    break;
                                }
                                break;
                            }
                            case 8: {
                                if (isColorFont()) {
                                    // Shade changes only while colors are not inverted, and the
                                    // page loader's pages are then cleared. With inverted colors,
                                    // resource 127 is shown for two seconds under task 20.
                                    if (!Displayable1.invertColors) {
                                        ++Displayable1.shadeColor;
                                        if (Displayable1.shadeColor >= 16) {
                                            Displayable1.shadeColor = 0;
                                        }
                                        drawItems();
                                        Displayable1.pageLoader.clearPages();
                                    }
                                    else {
                                        Common.showDialog(Common.resourceStrings[127]);
                                        Displayable1.timePageTimer = System.currentTimeMillis() + 2000L;
                                        Displayable1.task = 20;
                                    }
                                    break;
                                }
                                break;
                            }
                            case 9: {
                                // colorIndex cycles through 16 palette entries without the
                                // color-font check that the other three color rows make.
                                ++Displayable1.colorIndex;
                                if (Displayable1.colorIndex >= 16) {
                                    Displayable1.colorIndex = 0;
                                }
                                drawItems();
                                break;
                            }
                        }
                        // Back is tested after the switch because its row depends on the display:
                        // 6 on monochrome, 10 on color.
                        if (item == TMenu.systemBackIndex) {
                            openOptionsMenu(2);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        switch (TMenu.scrollTop + TMenu.selectedRow) {
                            case 0: {
                                Displayable1.joinHyphens = !Displayable1.joinHyphens;
                                setItem(0, Common.suffixName(Common.resourceStrings[36], flagValue(Displayable1.joinHyphens, 2)));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 1: {
                                Displayable1.hyphenate = !Displayable1.hyphenate;
                                setItem(1, Common.suffixName(Common.resourceStrings[37], flagValue(Displayable1.hyphenate, 3)));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 2: {
                                Displayable1.breakAfterSentence = !Displayable1.breakAfterSentence;
                                setItem(2, Common.suffixName(Common.resourceStrings[38], flagValue(Displayable1.breakAfterSentence, 4)));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 3: {
                                Displayable1.mergeLines = !Displayable1.mergeLines;
                                setItem(3, Common.suffixName(Common.resourceStrings[39], flagValue(Displayable1.mergeLines, 5)));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 4: {
                                Displayable1.collapseSpaces = !Displayable1.collapseSpaces;
                                setItem(4, Common.suffixName(Common.resourceStrings[40], flagValue(Displayable1.collapseSpaces, 6)));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 5: {
                                // The gap cycles -2, -1, 0, 1, 2, 3 and then back to -2.
                                ++Displayable1.fontGap;
                                if (Displayable1.fontGap > 3) {
                                    Displayable1.fontGap = -2;
                                }
                                setItem(5, Common.resourceStrings[41] + Displayable1.fontGap);
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 6: {
                                Displayable1.justify = !Displayable1.justify;
                                setItem(6, Common.suffixName(Common.resourceStrings[42], flagValue(Displayable1.justify, 7)));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 7: {
                                Displayable1.rightToLeft = !Displayable1.rightToLeft;
                                setItem(7, Common.suffixName("RIGH2LEFT:", Displayable1.rightToLeft));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 8: {
                                openOptionsMenu(1);
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (TMenu.scrollTop + TMenu.selectedRow) {
                            case 0: {
                                // fontStyleA is treated as on or off: any nonzero value becomes 0,
                                // and 0 becomes 1.
                                if (Displayable1.fontStyleA != 0) {
                                    Displayable1.fontStyleA = 0;
                                }
                                else {
                                    Displayable1.fontStyleA = 1;
                                }
                                setItem(0, Common.suffixName(Common.resourceStrings[99], flagValue(Displayable1.fontStyleA != 0, 0)));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 1: {
                                Displayable1.antialias = !Displayable1.antialias;
                                setItem(1, Common.suffixName(Common.resourceStrings[108], flagValue(!Displayable1.antialias, 1)));
                                Displayable1.bUnsavedOptions = true;
                                break;
                            }
                            case 2: {
                                break;
                            }
                            default: {
                                // Rows from 3 up are fonts, and the item index minus 3 indexes
                                // fontTypes. The chosen font keeps inverted colors only if its
                                // fontLoaded entry is true, and then the options menu reopens on
                                // the font row.
                                if (TMenu.scrollTop + TMenu.selectedRow == TMenu.footerIndex) {
                                    openOptionsMenu(0);
                                    break;
                                }
                                Displayable1.fontType = TFontManager.fontTypes[TMenu.scrollTop + TMenu.selectedRow - 3];
                                Displayable1.invertColors &= TFontManager.fontLoaded[TMenu.scrollTop + TMenu.selectedRow - 3];
                                openOptionsMenu(0);
                                break;
                            }
                        }
                        break;
                    }
                    case 8: {
                        final int index = TMenu.scrollTop + TMenu.selectedRow;
                        // Delays step by 100 between 100 and 2000 and wrap to 100, for example
                        // 1900, 2000, 100. Row 3 cycles stripType 0 to 2 and relabels the row, and
                        // Back returns to options row 4.
                        if (index < 3) {
                            Displayable1.autoDelays[index] += 100;
                            if (Displayable1.autoDelays[index] > 2000) {
                                Displayable1.autoDelays[index] = 100;
                            }
                            setItem(index, Common.resourceStrings[80] + (index + 1) + Common.resourceStrings[81] + Displayable1.autoDelays[index]);
                            break;
                        }
                        if (index == 3) {
                            ++Displayable1.stripType;
                            if (Displayable1.stripType > 2) {
                                Displayable1.stripType = 0;
                            }
                            setItem(3, Common.getSkinName());
                            break;
                        }
                        openOptionsMenu(4);
                        break;
                    }
                }
                break;
            }
            // Back key. From the main menu it leaves the menus when a book is open. From a submenu
            // it reopens the options menu on that submenu's row, and from the options menu it
            // returns to the main menu.
            case 4: {
                switch (Displayable1.taskStep) {
                    case 0: {
                        if (activateSelection()) {
                            Displayable1.task = 11;
                            Displayable1.taskStep = 0;
                            Displayable1.eventWakeup.pulse();
                            break;
                        }
                        break;
                    }
                    case 4: {
                        openOptionsMenu(0);
                        break;
                    }
                    case 5: {
                        openOptionsMenu(1);
                        break;
                    }
                    case 6: {
                        openOptionsMenu(2);
                        break;
                    }
                    case 7: {
                        openOptionsMenu(3);
                        break;
                    }
                    case 8: {
                        openOptionsMenu(4);
                        break;
                    }
                    case 2: {
                        openMenu(1);
                        break;
                    }
                    case 3: {
                        if (TMenu.keyPressed) {
                            goBack();
                            break;
                        }
                        // On slot rows 2 to 6 the back key leaves the menus and loads that slot;
                        // on row 7 it restores the last page. activateSelection runs first, and
                        // neither action happens when no book is open. Other rows go back as
                        // goBack decides.
                        if (TMenu.scrollTop + TMenu.selectedRow >= 2 && TMenu.scrollTop + TMenu.selectedRow <= 6) {
                            if (activateSelection()) {
                                Displayable1.loadSlot(TMenu.scrollTop + TMenu.selectedRow - 2);
                                break;
                            }
                            break;
                        }
                        else if (TMenu.scrollTop + TMenu.selectedRow == 7) {
                            if (activateSelection()) {
                                Displayable1.restoreLastPage();
                                break;
                            }
                            break;
                        }
                        else {
                            goBack();
                            break;
                        }
                    }
                }
                break;
            }
        }
        // The action is cleared after handling so it is not processed again, and
        // Common.checkTimers then runs on each call.
        Displayable1.pendingAction = 0;
        Common.checkTimers();
    }
}
