/*
 * Checks the page layout on texts whose lengths are known, so each expected page end can be worked
 * out from the character count of one line of that text. Each test opens its text with open, which
 * waits until the book is loaded and idle and then lays out the first page. After each test the
 * three layout flags go back to true. After the class, the packaged book is reopened so that later
 * test classes start from it.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of TPageLoader's layout, on small texts of known shape: lines.txt ("word\n" x 300),
 * sentences.txt ("Go on. " x 300), words.txt ("internationalization " x 150),
 * hyphens.txt ("hyph-\nenated\n" x 60, "hyph-\r\nenated\r\n" x 60, "ab-\n\n" x 60),
 * picture.txt (a picture not in the JAR, "After the picture." ending at 53, "word\n" x 40)
 */
public class LayoutRulesTest extends Reader {
    @BeforeClass
    public static void startReader() {
        start();
    }

    @After
    public void defaults() {
        Displayable1.mergeLines = true;
        Displayable1.breakAfterSentence = true;
        Displayable1.hyphenate = true;
    }

    @AfterClass
    public static void reopenBook() {
        open("resource2:res/book");
    }

    static void open(String path) {
        Displayable1.openBook(path);
        // Waiting only for bookPath is not enough, because the book is loaded while task is not 0.
        waitFor(path, () -> Displayable1.bookPath.equals(path) && Displayable1.task == 0);
        relayout(0);
    }

    @Test
    public void lineBreaksKeptOrMerged() {
        open("resource:res/lines.txt");
        int lines = TPageLoader.linesPerPage;
        // With merging on, the short "word" lines run together, so a page holds well over twice
        // the characters of one word per screen line.
        assertTrue(bottom() > 2 * lines * 5);
        Displayable1.mergeLines = false;
        relayout(0);
        // Each "word\n" is 5 characters on a line of its own, so with 20 lines a page ends at 100.
        assertEquals(lines * 5, bottom());
    }

    @Test
    public void newLineAfterEachSentence() {
        open("resource:res/sentences.txt");
        // Each "Go on. " is 7 characters and starts a new line, so the page ends at linesPerPage *
        // 7.
        assertEquals(TPageLoader.linesPerPage * 7, bottom());
        Displayable1.breakAfterSentence = false;
        relayout(0);
        assertTrue(bottom() > 2 * TPageLoader.linesPerPage * 7);
    }

    @Test
    public void hyphenationFitsMoreOnAPage() {
        open("resource:res/words.txt");
        int hyphenated = bottom();
        Displayable1.hyphenate = false;
        relayout(0);
        // Breaking the 20-letter word at line ends fills lines that would otherwise be left short,
        // so the hyphenated page reaches further.
        assertTrue(hyphenated > bottom());
    }

    @Test
    public void backwardPageEndsWhereTheNextStartsAndStopsAtTheStart() {
        // This is set before open so that the first layout already keeps the line breaks.
        Displayable1.mergeLines = false;
        open("resource:res/lines.txt");
        int lines = TPageLoader.linesPerPage;
        relayout(500);
        read(UP);
        assertEquals(500, bottom());
        // 500 is a line boundary (100 lines of 5), so a full backward page starts no later than
        // 500 - (lines - 1) * 5.
        assertTrue(Displayable1.pageIndex <= 500 - (lines - 1) * 5);
        relayout(40);
        read(UP);
        // From 40 there are fewer than a page of lines before, so the backward layout stops at 0
        // and lays a full page forward from there.
        assertEquals(0, Displayable1.pageIndex);
        assertEquals(lines * 5, bottom());
    }

    @Test
    public void formFeedEndsThePage() {
        open("resource2:res/book");
        relayout(20667 - 30);
        // Laid out from 30 characters before 20667, the page ends at 20668 instead of filling the
        // screen, and the next page starts exactly there.
        assertEquals(20668, bottom());
        read(DOWN);
        assertEquals(20668, Displayable1.pageIndex);
    }

    @Test
    public void hyphenAtLineEndJoinsTheWord() {
        Displayable1.mergeLines = false;
        open("resource:res/hyphens.txt");
        int lines = TPageLoader.linesPerPage;
        // Each "hyph-\nenated\n" pair is 13 characters and fills one screen line, because the
        // hyphen at the line end joins the word.
        assertEquals(lines * 13, bottom());
        // 60 * 13 = 780 is where the CRLF pairs begin, each 15 characters long.
        relayout(60 * 13);
        // the page ends at the CR of its last line
        assertEquals(60 * 13 + lines * 15 - 1, bottom());
        Displayable1.mergeLines = true;
        // 60 * 28 = 1680 is where the "ab-\n\n" part begins, at 780 + 60 * 15, and each
        // 5-character entry takes one line.
        relayout(60 * 28);
        assertEquals(60 * 28 + lines * 5, bottom());
    }

    @Test
    public void missingPictureIsCrossedOutAndTheLayoutGoesOn() {
        open("resource:res/picture.txt");
        // The page goes past offset 53, where the text after the picture ends, so the layout did
        // not stop at the missing picture.
        assertTrue(bottom() > 53);
        // More than 100 pure red pixels on the whole screen are the cross drawn over the picture.
        assertTrue(pixels(0xFF0000, 0, Displayable1.screenWidth, Displayable1.screenHeight) > 100);
    }
}
