/*
 * Drives the reader through its jobs as a user would, pressing keys on the running MIDlet and
 * waiting until its worker has finished with each one. The tests run in name order and share one
 * reader, so each test starts from the state the previous one left. Most tests therefore end with
 * relayout(0) or backToReading to return to the top of the packaged book. Menus are told apart by
 * taskStep: 0 is the main menu, 2 the options menu, 3 navigation, and 4 to 8 the option submenus.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the reader, each as a user does it: keys pressed on the running MIDlet
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderJobsTest extends Reader {
    @BeforeClass
    public static void startReader() {
        start();
    }

    @Test
    public void j01StartShowsFirstPageOfPackagedBook() {
        assertEquals("resource2:res/book", Displayable1.bookPath);
        assertEquals(0, Displayable1.pageIndex);
        assertTrue(bottom() > 100);
        assertEquals(TFontManager.defaultFontType, loader().font.fontType);
        assertTrue(loader().font instanceof TMyPngFont);
    }

    @Test
    public void j02DownAndUpTurnPages() {
        int end = bottom();
        read(DOWN);
        // The down key starts the next page exactly at the end of the page shown.
        assertEquals(end, Displayable1.pageIndex);
        read(UP);
        assertEquals(0, Displayable1.pageIndex);
        // Up on the first page stays at 0 instead of going below the start.
        read(UP);
        assertEquals(0, Displayable1.pageIndex);
        Displayable1.pageIndex = Displayable1.currentFile.length - 20;
        relayout(Displayable1.pageIndex);
        read(DOWN);
        // From 20 characters before the end, the down key stops at the file length.
        assertEquals(Displayable1.currentFile.length, Displayable1.pageIndex);
        relayout(0);
    }

    @Test
    public void j03MainMenuOpensOptionsHelpAndTheBook() {
        openMenu(SELECT, 0);
        assertEquals(6, TMenu.items.length);
        // Row 0 of the 6 rows opens the packaged book, row 1 the options menu, and row 3 the help
        // text.
        assertEquals(Common.resourceStrings[124], TMenu.items[0]);
        take(1);
        waitFor("options", () -> Displayable1.taskStep == 2);
        // Cancel in the options menu goes back to the main menu, not to the page.
        menuKey(CANCEL);
        waitFor("main menu", () -> Displayable1.taskStep == 0);
        take(3);
        waitReading();
        assertEquals("resource:res/rmhelp.txt", Displayable1.bookPath);
        openMenu(SELECT, 0);
        take(0);
        waitFor("the book", () -> Displayable1.bookPath.equals("resource2:res/book"));
        waitReading();
        assertEquals(39007, Displayable1.currentFile.length);
    }

    @Test
    public void j04GoToPageShowsThatPage() {
        press(GOTO);
        answer("5", Command.OK);
        // Pages are counted in 128-character steps, so page 5 starts at (5 - 1) * 128 = 512.
        waitFor("page 5", () -> Displayable1.pageIndex == 512 && reading());
        press(GOTO);
        // An empty answer does not move the page; it leaves the navigation menu open with task 3.
        answer("", Command.OK);
        waitFor("the menu", () -> current() == MIDlet1.displayScreen);
        assertEquals(3, Displayable1.task);
        take(0);
        answer("99999", Command.OK);
        // Too high a page number is clamped to the last step: 39007 / 128 * 128 = 38912.
        waitFor("the last page", () -> Displayable1.pageIndex == Displayable1.currentFile.length / 128 * 128 && reading());
        press(GOTO);
        answer("1", Command.BACK);
        // Back in the form returns to the navigation menu, step 3, not to the page.
        waitFor("the navigation menu", () -> current() == MIDlet1.displayScreen && Displayable1.taskStep == 3);
        take(0);
        answer("1", Command.OK);
        waitFor("page 1", () -> Displayable1.pageIndex == 0 && reading());
    }

    @Test
    public void j05SearchFindsNextOccurrence() {
        // With no default word, the search key opens the form; a second press (353) repeats the
        // last word without asking.
        Displayable1.defaultSearch = "";
        press(SEARCH);
        answer("Buck", Command.OK);
        waitFor("Buck", () -> Displayable1.pageIndex == 196 && reading());
        press(SEARCH);
        waitFor("the next Buck", () -> Displayable1.pageIndex == 753 && reading());
        Displayable1.defaultSearch = "";
        press(SEARCH);
        answer("no such words", Command.OK);
        // A word that is not found resets searchPage to 0 and leaves the page where it was.
        waitFor("not found", () -> Displayable1.searchPage == 0 && reading());
        assertEquals(753, Displayable1.pageIndex);
        relayout(0);
    }

    @Test
    public void j06BookmarkSavedAndRestoredAfterReopening() {
        read(DOWN);
        int page = Displayable1.pageIndex;
        // Cancel opens the navigation menu, where row 2 saves the current page in bookmark slot 0.
        openMenu(CANCEL, 3);
        take(2);
        waitReading();
        assertEquals(page, Displayable1.savedSlots[0]);
        read(DOWN);
        read(DOWN);
        // lastPage records the furthest page read, so it is at least the page now shown.
        int furthest = Displayable1.lastPage;
        assertTrue(furthest >= Displayable1.pageIndex);
        relayout(0);
        // Reopening the book reads the saved slots back; the wait checks that slot 0 holds the
        // same page again.
        Displayable1.openBook("resource2:res/book");
        waitFor("the book reopened", () -> Displayable1.task == 0 && Displayable1.savedSlots[0] == page);
        waitReading();
        openMenu(CANCEL, 3);
        // A trailing "*" on the bookmark row marks a slot that holds a page.
        assertTrue(TMenu.items[2].endsWith("*"));
        while (row() != 2) {
            menuKey(DOWN);
        }
        // Cancel with the bar on the bookmark row jumps to the saved page.
        menuKey(CANCEL);
        waitFor("the bookmark", () -> Displayable1.pageIndex == page && reading());
        openMenu(CANCEL, 3);
        // Row 7 of the navigation menu goes to the furthest page read.
        take(7);
        waitFor("the last page", () -> Displayable1.pageIndex == furthest && reading());
        relayout(0);
    }

    @Test
    public void j07StatisticsScreenUntilAnyKey() {
        read(DOWN);
        int page = Displayable1.pageIndex;
        press(STATISTICS);
        // Task 12 is the statistics screen; any key then leaves it without turning the page.
        waitFor("statistics", () -> Displayable1.task == 12);
        read(DOWN);
        assertEquals(page, Displayable1.pageIndex);
        relayout(0);
    }

    @Test
    public void j08AutoPageTurning() {
        // Slot 0 is the delay per line for plain page turning; 100 ms keeps the test short.
        Displayable1.autoDelays[0] = 100;
        Displayable1.stripType = 0;
        int start = Displayable1.pageIndex;
        press(SLIDESHOW1);
        assertEquals(1, Displayable1.autoStep);
        waitFor("a page turned", () -> Displayable1.pageIndex != start);
        int first = Displayable1.pageIndex;
        long turned = System.currentTimeMillis();
        // The delay key adds 3 s to the page in progress, so with 20 lines the next turn comes at
        // least 3000 + 2000 - 300 = 4700 ms later, with 300 ms left as slack for timing.
        press(DELAYPAGE);
        waitFor("the next page", () -> Displayable1.pageIndex != first);
        // 100 ms per line x lines per page, and the 3 s of the delay key
        assertTrue(System.currentTimeMillis() - turned >= 3000 + 100 * TPageLoader.linesPerPage - 300);
        press(SLIDESHOW1);
        // A second press of the same key stops auto turning at once.
        assertEquals(0, Displayable1.autoStep);
        Displayable1.autoDelays[1] = 100;
        Displayable1.stripType = 1;
        press(SLIDESHOW2);
        waitFor("a page sliding in", () -> Displayable1.taskStep == 3);
        press(DELAYPAGE);
        // The delay key stops the sliding mode instead of delaying it.
        assertEquals(0, Displayable1.autoStep);
        // line by line, a late step past the last line still shows the page whole
        Displayable1.stripType = 2;
        press(SLIDESHOW2);
        waitFor("lines appearing", () -> Displayable1.taskStep == 3);
        // Moving the timer back by the time of lines + 2 steps makes the next step fall past the
        // last line.
        Displayable1.timeAutoTimer -= 100 * (TPageLoader.linesPerPage + 2);
        waitFor("the page shown whole", () -> Displayable1.taskStep != 3);
        press(SLIDESHOW2);
        assertEquals(0, Displayable1.autoStep);
        Displayable1.stripType = 0;
        waitReading();
        relayout(0);
    }

    @Test
    public void j09RotateTurnsTheScreen() {
        int width = Displayable1.screenWidth;
        int height = Displayable1.screenHeight;
        read(ROTATE);
        assertEquals(1, Displayable1.currentOrientation);
        // One rotation swaps the screen width and height; three more presses bring orientation
        // back to 0.
        assertEquals(height, Displayable1.screenWidth);
        assertEquals(width, Displayable1.screenHeight);
        for (int i = 0; i < 3; i++) {
            read(ROTATE);
        }
        assertEquals(0, Displayable1.currentOrientation);
        // System menu (step 6), row 5: this switches automatic orientation on, and leaving the
        // menu turns the screen to orientation 1.
        options(2, 6);
        take(5);
        assertEquals(1, Displayable1.autoOrientation);
        backToReading();
        assertEquals(1, Displayable1.currentOrientation);
        options(2, 6);
        // Entering the options menu turns the screen back to 0.
        assertEquals(0, Displayable1.currentOrientation);
        take(5);
        take(5);
        take(5);
        backToReading();
        assertEquals(0, Displayable1.currentOrientation);
    }

    @Test
    public void j10FontMenuLaysTheTextOutInTheChosenFont() {
        int lines = TPageLoader.linesPerPage;
        // Font menu (step 4): row 3 is the first font in the list, type 5, a system font, whose
        // height changes the lines per page.
        options(0, 4);
        take(3);
        backToReading();
        assertEquals(5, loader().font.fontType);
        assertTrue(loader().font instanceof TMyStdFont);
        assertNotEquals(lines, TPageLoader.linesPerPage);
        options(0, 4);
        // Row 0 switches the style, so fontStyleA goes to 1; a second press sets it back to 0.
        take(0);
        backToReading();
        assertEquals(1, loader().font.fontStyleA);
        options(0, 4);
        take(0);
        // Font rows start at 3, so the default font is on row 3 plus its index in the font list.
        take(3 + TFontManager.findFontIndex(TFontManager.defaultFontType));
        backToReading();
        assertEquals(0, loader().font.fontStyleA);
        assertEquals(TFontManager.defaultFontType, loader().font.fontType);
        assertEquals(lines, TPageLoader.linesPerPage);
    }

    @Test
    public void j11TextMenuChangesTheLayout() {
        int lines = TPageLoader.linesPerPage;
        byte gap = Displayable1.fontGap;
        // Text menu (step 5), row 5: this raises the line gap by 1, and the row's label shows the
        // new gap.
        options(1, 5);
        take(5);
        assertEquals(Common.resourceStrings[41] + (gap + 1), TMenu.items[5]);
        backToReading();
        assertTrue(TPageLoader.linesPerPage < lines);
        // The gap is set back directly and then laid out again, so the original line count
        // returns.
        Displayable1.fontGap = gap;
        relayout(0);
        assertEquals(lines, TPageLoader.linesPerPage);
    }

    @Test
    public void j12SystemMenuScrollBarAndStatusLine() {
        // the scroll bar at the top of the book, colours not inverted: a white bar, a black tick below it
        assertEquals(0xFFFFFF, pixel(Displayable1.screenWidth - 1, 2));
        assertEquals(0, pixel(Displayable1.screenWidth - 2, 6));
        // System menu, row 1: the first press sets statusMode to 0, which hides the status line,
        // so no black pixels are drawn there.
        options(2, 6);
        take(1);
        assertEquals(0, Displayable1.statusMode);
        assertEquals(Common.resourceStrings[45] + Common.resourceStrings[89], TMenu.items[1]);
        backToReading();
        assertEquals(0, statusInk());
        options(2, 6);
        take(1);
        // A second press turns the status line on again, drawing its text in black.
        take(1);
        assertEquals(Common.resourceStrings[45] + Common.resourceStrings[53], TMenu.items[1]);
        backToReading();
        assertTrue(statusInk() > 20);
        // The buffer slot before currentPage (wrapping to the last slot when currentPage is 0)
        // holds the percent read, bottom * 100 / length: a page ending at 1000 of 39007 gives 2.
        assertEquals(bottom() * 100 / Displayable1.currentFile.length, loader().pageInfo[(loader().currentPage + loader().bufferCount - 1) % loader().bufferCount]);
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Displayable1.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the value can be compared with a plain RGB colour.
        return rgb[0] & 0xFFFFFF;
    }

    /** Black pixels in the bottom status line, left of the scroll bar */
    private static int statusInk() {
        // The rows are the status bar's height at the bottom of the screen; leaving out the right
        // 5 pixels keeps the scroll bar out of the count.
        return pixels(0, Displayable1.screenHeight - TStatusBar.nHeight, Displayable1.screenWidth - 5, TStatusBar.nHeight);
    }

    @Test
    public void j13OrientationMenuTurnsTheGlyphs() {
        int end = bottom();
        // Orientation menu (step 7): row 1 turns the glyphs a quarter, and row 0 sets them back,
        // giving the same page end.
        options(3, 7);
        take(1);
        backToReading();
        // turned a quarter, each glyph is as wide as the font is high: less text on the page
        assertTrue(bottom() < end);
        options(3, 7);
        take(0);
        backToReading();
        assertEquals(end, bottom());
    }

    @Test
    public void j14TimingMenu() {
        int delay = Displayable1.autoDelays[0];
        // Timing menu (step 8): row 0 adds 100 ms to the per-line delay, and row 3 cycles the
        // strip type 0, 1, 2, 0.
        options(4, 8);
        take(0);
        assertEquals(delay + 100, Displayable1.autoDelays[0]);
        take(3);
        assertEquals(1, Displayable1.stripType);
        assertEquals(Common.resourceStrings[128] + Common.resourceStrings[130], TMenu.items[3]);
        take(3);
        take(3);
        assertEquals(0, Displayable1.stripType);
        backToReading();
    }

    @Test
    public void j15TimersMenuAndReminder() {
        openMenu(SELECT, 0);
        take(1);
        waitFor("options", () -> Displayable1.taskStep == 2);
        // Options rows 5 to 7 set the timers: backlight goes to 0, auto exit rises by 5 minutes
        // modulo 25 (20 becomes 0), and the reminder goes to 40 minutes.
        take(5);
        assertEquals(0, Displayable1.backlightMinutes);
        assertEquals(Common.resourceStrings[16] + Common.resourceStrings[89], TMenu.items[5]);
        int exit = Displayable1.autoExitMinutes;
        take(6);
        assertEquals((exit + 5) % 25, Displayable1.autoExitMinutes);
        take(7);
        assertEquals(40, Displayable1.reminderMinutes);
        backToReading();
        // With the last interval set 41 minutes back, the 40-minute reminder fires and moves
        // lastIntervalTime forward by exactly 40 minutes.
        long start = System.currentTimeMillis() - 41 * 60000L;
        Displayable1.lastIntervalTime = start;
        waitFor("the reminder", () -> Displayable1.lastIntervalTime == start + 40 * 60000L);
    }

    @Test
    public void j16OptionsKeptInOptionsDat() {
        Displayable1.justify = false;
        Displayable1.fontGap = 3;
        Displayable1.autoDelays[2] = 1700;
        // The values are saved, overwritten, and then loaded back, so the asserts show the loaded
        // ones; the final save stores values that later tests can use.
        Common.saveOptions(false);
        Displayable1.justify = true;
        Displayable1.fontGap = 0;
        Displayable1.autoDelays[2] = 100;
        Common.loadOptions();
        assertFalse(Displayable1.justify);
        assertEquals(3, Displayable1.fontGap);
        assertEquals(1700, Displayable1.autoDelays[2]);
        Displayable1.justify = true;
        Displayable1.fontGap = 1;
        Common.saveOptions(false);
        relayout(0);
    }

    @Test
    public void j18MissingResourcesGiveFatalAlert() {
        String[] strings = Common.resourceStrings;
        Common.resourceStrings = null;
        // With no resource strings, the constructor shows an alert instead of the page; task and
        // the current screen are then restored by hand.
        new Displayable1();
        assertTrue(current() instanceof Alert);
        assertTrue(((Alert) current()).getString().indexOf("Unable to load resources") >= 0);
        Common.resourceStrings = strings;
        Displayable1.task = 0;
        javax.microedition.lcdui.Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.displayScreen);
        relayout(0);
    }
}
