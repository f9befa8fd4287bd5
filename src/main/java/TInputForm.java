import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

/**
 * Text input of the go to page (mode 0) and search (mode 4) forms
 */
public class TInputForm {
    private static TextBox textBox;
    private static byte formMode;
    /**
     * Show the form over the open menu
     * @param title String
     * @param constraints int - TextField constraints
     * @param text String
     * @param mode byte - 0 go to page, 4 search
     */
    public static void show(String title, int constraints, String text, byte mode) {
        formMode = mode;
        // The box takes at most 100 characters.
        textBox = new TextBox(title, text, 100, constraints);
        textBox.addCommand(new Command("OK", Command.OK, 1));
        textBox.addCommand(new Command(Common.resourceStrings[4], Command.BACK, 2));
        textBox.addCommand(new Command(Common.resourceStrings[5], Command.EXIT, 3));
        textBox.setCommandListener(MIDlet1.displayScreen);
        Display.getDisplay(MIDlet1.instance).setCurrent(textBox);
    }
    /**
     * Back to the reader: with OK show the page or start the search, else stay in the menu
     * @param ok boolean
     */
    public static void complete(boolean ok) {
        // The reader screen comes back before anything is checked, so BACK, an empty entry or a
        // bad number leave the menu that was open under the form.
        Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.displayScreen);
        String text = textBox.getString();
        if (!ok || text.length() == 0) {
            return;
        }
        if (formMode == 0) {
            int page;
            try {
                // Pages are typed from 1 and lie 128 bytes apart: "5" gives page 4, pageIndex 512.
                page = Integer.parseInt(text) - 1;
            } catch (NumberFormatException e) {
                return;
            }
            // Clamped to the first and last 128-byte page: "99999" in a 39007-byte file gives
            // 38006 / 128 = 304, pageIndex 38912.
            Displayable1.pageIndex = Math.max(0, Math.min(page, (Displayable1.currentFile.length - 1) / 128)) * 128;
            Displayable1.task = 16;
        } else {
            Displayable1.defaultSearch = text;
            // The search starts from the page shown.
            Displayable1.searchPage = Displayable1.pageIndex;
            Displayable1.task = 17;
        }
        // The worker is woken only after the task and its data are set.
        Displayable1.eventWakeup.pulse();
    }
}
