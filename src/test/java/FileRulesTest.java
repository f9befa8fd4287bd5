/*
 * Tests, through the running reader, that in-memory files stop reading at both ends and after
 * cancel, that a missing book falls back to the notice text, that out-of-range saved options load
 * as defaults, and that text converts between Unicode and the reader's 8-bit encoding.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the files, the options file and the code page conversion
 */
public class FileRulesTest extends Reader {
    @BeforeClass
    public static void startReader() {
        start();
    }

    @Test
    public void readsForwardAndBackwardStopAtBothEndsAndOnCancel() throws Exception {
        TMyFile file = TMyFile.open("resource:res/lines.txt");
        byte[] b = new byte[2];
        // At position 0 there is no byte before, so the backward read fails.
        assertFalse(file.readBackward(b, 0));
        assertTrue(file.readForward(b, 0));
        assertEquals('w', b[0]);
        file.seek(file.length - 1);
        assertTrue(file.readForward(b, 1));
        assertEquals('\n', b[1]);
        assertFalse(file.readForward(b, 1));
        assertTrue(file.isEof());
        assertTrue(file.readBackward(b, 0));
        assertEquals(file.length - 1, file.position());
        file.seek(10);
        file.cancel();
        assertFalse(file.readForward(b, 0));
        // After cancel every read gives up until the next seek, though bytes lie on both sides of
        // position 10.
        assertFalse(file.readBackward(b, 0));
        assertEquals(0, file.read(b, 0, 2));
        file.seek(file.length - 1);
        // The seek clears the cancel, and the read of 2 bytes is cut to the 1 byte left.
        assertEquals(1, file.read(b, 0, 2));
    }

    @Test
    public void missingBookFallsBackToNotice() {
        Displayable1.openBook("resource2:res/nothing");
        waitFor("the notice", () -> Displayable1.bookPath.equals("resource:res/nofile.txt") && reading());
        Displayable1.openBook("resource2:res/book");
        waitFor("the book", () -> Displayable1.bookPath.equals("resource2:res/book") && reading());
    }

    @Test
    public void optionsOutOfRangeGetDefaults() throws Exception {
        TMyFile file = TMyMMCFile.open("options.dat");
        file.seek(0);
        file.write(new byte[] {0x3f, 99, 61, 7, 9, 3}, 0, 6);
        file.writeInt(77);
        file.seek(21);
        file.seek(31 + file.readInt());
        file.writeInt(5);
        // close writes the bytes back to the record store, where loadOptions reads them.
        file.close();
        Displayable1.invertColors = true;
        Common.loadOptions();
        assertEquals(10, Displayable1.autoExitMinutes);
        assertEquals(30, Displayable1.reminderMinutes);
        assertEquals(0, Displayable1.fontGap);
        assertEquals(0, Displayable1.savedOrientation);
        assertEquals(0, Displayable1.fontStyleA);
        assertEquals(TFontManager.defaultFontType, Displayable1.fontType);
        assertFalse(Displayable1.invertColors);
        assertEquals(100, Displayable1.autoDelays[0]);
        file = TMyMMCFile.open("options.dat");
        file.seek(0);
        file.writeByte((byte) 0x3e);
        file.close();
        Common.loadOptions();
        assertEquals(1, Displayable1.fontGap);
        assertEquals(1200, Displayable1.autoDelays[0]);
        Common.saveOptions(false);
    }

    @Test
    public void codePageConversion() {
        TCPMan cp = new TCPMan();
        // П, р and и are at offsets 0x4F, 0x70 and 0x68 of the table, so they become 0xCF, 0xF0
        // and 0xE8, and Ё becomes 0xA8. The CJK char is not in the table, so it becomes '?'.
        assertEquals("Go \u00cf\u00f0\u00e8 \u00a8?", cp.convert("Go При Ё\u4e00"));
        byte[] b = hxshared.stringToBytes("ab\u00ff");
        assertEquals("\u00ffba", cp.decode(1, false, 0, b, 0, 3, true));
        assertEquals("b\u00ff", cp.decode(1, false, 0, b, 1, 2, false));
    }
}
