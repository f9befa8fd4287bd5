/*
 * Ends the reader of this JVM: pausing stops auto page turning, and resuming clears paused. Main
 * menu row 5 then exits, leaving pageLoader null. The gap of 2, set just before exiting, is read
 * back from options.dat at offset 3.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pause and exit: ends the reader of this JVM, so it runs after the other tests
 */
public class StopTest extends Reader {
    @BeforeClass
    public static void startReader() {
        start();
    }

    @Test
    public void pauseStopsAutoPageTurningAndExitSavesAndEnds() throws Exception {
        press(SLIDESHOW1);
        assertEquals(1, Displayable1.autoStep);
        MIDlet1.instance.pauseApp();
        assertEquals(0, Displayable1.autoStep);
        MIDlet1.instance.startApp();
        assertFalse(MIDlet1.instance.paused);
        waitReading();
        Displayable1.fontGap = 2;
        openMenu(SELECT, 0);
        take(5);
        waitFor("the end", () -> MIDlet1.instance == null);
        assertNull(Displayable1.pageLoader);
        Displayable1.fontGap = 0;
        // The file is read after the reader has ended, so the value found there is the one written
        // when it exited.
        TMyFile options = TMyMMCFile.open("options.dat");
        options.seek(3);
        assertEquals(2, options.readByte());
    }
}
