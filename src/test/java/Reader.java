import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * The reader started once in this JVM by MicroEmulator, headless, and the keys of its JAD
 */
public class Reader {
    /**
     * Key codes as the JAD's key properties list them.
     */
    static final int UP = -1, DOWN = -2, SELECT = -5, CANCEL = -7, STATISTICS = 53, GOTO = 49, SEARCH = 51,
            SLIDESHOW1 = 55, SLIDESHOW2 = 56, DELAYPAGE = 52, ROTATE = 42;

    static synchronized void start() {
        // Started once per JVM and synchronized, so the test classes share one running MIDlet.
        if (MIDlet1.instance == null) {
            // The JAD comes from the system property midlet.jad.
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", System.getProperty("midlet.jad"), "MIDlet1"});
        }
        waitFor("the first page", () -> Displayable1.pageLoader != null && reading());
    }

    /** The page is shown and laid out, no key pending */
    static boolean reading() {
        return Displayable1.task == 0 && Displayable1.pendingAction == 0 && Displayable1.pageLoader.isIdle()
                && Display.getDisplay(MIDlet1.instance).getCurrent() == MIDlet1.displayScreen;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // 30 s at most; the message gives the task and step it stopped at.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", task " + Displayable1.task + "/" + Displayable1.taskStep);
            }
            hxshared.sleep(20);
        }
    }

    static void waitReading() {
        waitFor("the page", Reader::reading);
    }

    /** Press a key as the phone does, a little after the last one */
    static void press(int key) {
        // A pause before each key, so presses are not closer than a phone gives them.
        hxshared.sleep(120);
        MIDlet1.displayScreen.keyPressed(key);
    }

    /** Press a key, as a single press (not a repeat that jumps further), and wait until the page is shown */
    static void read(int key) {
        // The longer pause keeps the press from counting as a repeat.
        hxshared.sleep(500);
        press(key);
        waitFor("the key taken", () -> Displayable1.pendingAction == 0);
        // A short pause before the page is awaited.
        hxshared.sleep(100);
        waitReading();
    }

    /** Press a key in a menu and wait until the menu's worker took it */
    static void menuKey(int key) {
        press(key);
        waitFor("the menu key taken", () -> Displayable1.pendingAction == 0);
    }

    /** Open a menu of the given step (0 main, 2 options, 3 navigation...) with a key */
    static void openMenu(int key, int step) {
        press(key);
        waitFor("menu " + step, () -> Displayable1.task == 3 && Displayable1.taskStep == step && Displayable1.pendingAction == 0);
    }

    static int row() {
        return TMenu.scrollTop + TMenu.selectedRow;
    }

    /** Move the menu bar to the row and take it */
    static void take(int row) {
        // One row at a time, each move waited for.
        while (row() != row) {
            menuKey(row() < row ? DOWN : UP);
        }
        menuKey(SELECT);
    }

    /** Main menu > Options > the item of the options menu */
    static void options(int item, int step) {
        openMenu(SELECT, 0);
        take(1);
        waitFor("options", () -> Displayable1.taskStep == 2);
        take(item);
        waitFor("menu " + step, () -> Displayable1.taskStep == step);
    }

    /** Back from the menus to the page */
    static void backToReading() {
        while (Displayable1.task == 3) {
            menuKey(CANCEL);
            hxshared.sleep(100);
        }
        waitReading();
    }

    static TextBox form() {
        waitFor("the form", () -> Display.getDisplay(MIDlet1.instance).getCurrent() instanceof TextBox);
        return (TextBox) Display.getDisplay(MIDlet1.instance).getCurrent();
    }

    /** Type into the open form and answer it with OK or BACK */
    static void answer(String text, int commandType) {
        TextBox box = form();
        box.setString(text);
        MIDlet1.displayScreen.commandAction(new Command("", commandType, 1), box);
    }

    static Displayable current() {
        return Display.getDisplay(MIDlet1.instance).getCurrent();
    }

    static TPageLoader loader() {
        return Displayable1.pageLoader;
    }

    /** Pixels of the colour in the screen's rows y..y+height-1, left of x = width */
    static int pixels(int colour, int y, int width, int height) {
        int[] rgb = new int[width * height];
        Displayable1.backBuffer.getRGB(rgb, 0, width, 0, y, width, height);
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off; only exact RGB matches count.
            count += (rgb[i] & 0xFFFFFF) == colour ? 1 : 0;
        }
        return count;
    }

    /** End of the page shown */
    static int bottom() {
        return Displayable1.pageTarget;
    }

    /** Lay the page at the position out again, as a change of option does */
    static void relayout(int position) {
        waitReading();
        // Setting the same font again resets the loader as a change of option does.
        Displayable1.pageLoader.setFont(Displayable1.pageLoader.font);
        Displayable1.pageIndex = position;
        // Task and step are set before the pulse wakes the worker.
        Displayable1.task = 11;
        Displayable1.taskStep = 0;
        Displayable1.eventWakeup.pulse();
        // Gives the worker time to take task 11 before reading() is checked.
        hxshared.sleep(100);
        waitReading();
    }
}
