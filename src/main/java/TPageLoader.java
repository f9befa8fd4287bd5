/*
 * Lays out pages of text from Displayable1.currentFile into a small ring of off-screen images on a
 * low-priority worker thread, and can also search that file for a string. Callers request a page
 * with scrollForward (the page starting at a file position) or scrollBackward (the page ending at
 * one), or a search with startSearch. Each of these first calls cancelAndWait, then sets
 * targetPage or the search fields and changes mode through setMode, whose pulse on pageEvent wakes
 * run. run handles one request per wake-up and, when a page or search finishes or an exception
 * occurs, sets mode back to MODE_STOP, which is what cancelAndWait polls for. Finished pages are
 * recorded per slot in pageTops, pageBottoms and pageInfo so findPage can reuse them; setFont and
 * rebuildImages clear these records because the layout changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TPageLoader implements Runnable
{
	/**
	 * Idle state; cancelAndWait and isIdle treat this value as "request finished".
	 */
	public static final int MODE_STOP = 0;

	public static final int MODE_SCROLL_FORWARD = 1;

	public static final int MODE_SCROLL_BACKWARD = 2;

	public static final int MODE_SEARCH = 4;

	/**
	 * Number of usable page slots; the constructor may lower it when memory is short, while the
	 * arrays keep their length of 4.
	 */
	public int bufferCount = 4;

	/**
	 * File position of the first byte on each slot's page, or -1 for an empty slot.
	 */
	public int[] pageTops;

	/**
	 * File position where each slot's page ends, or -1 for an empty slot.
	 */
	public int[] pageBottoms;

	/** reading progress of each page in percent */
	public int[] pageInfo;

	public Image[] pageImages;

	public Graphics[] pageGraphics;

	/**
	 * Slot the worker renders into; findPage also points it at a slot that already holds the
	 * requested page.
	 */
	public int currentPage;

	/**
	 * Bytes read per search block, chosen by the constructor from total memory.
	 */
	private static int bufferSize;

	/**
	 * Search progress from 0 to 70, scaled from the file position after each block.
	 */
	public static int searchProgress;

	/**
	 * Start position of a search; when the search ends, the file position of the first match, or
	 * -1 if there was none.
	 */
	public int searchPos;

	public String searchText;

	public TMyFont font;

	public static int linesPerPage;

	/**
	 * Set by cancelAndWait and abort; the layout and search loops check it and leave early, and a
	 * page cut short this way is recorded as empty.
	 */
	private boolean stopRequested;

	private boolean exiting;

	private int mode;

	/**
	 * Requested file position: where the page starts when scrolling forward, where it ends when
	 * scrolling backward.
	 */
	public int targetPage;

	private Thread worker;

	/**
	 * Index in the line buffer of the latest place the line may be broken; wrapByChars shifts it
	 * right when it inserts a space at or before it.
	 */
	private int breakPos;

	private TEvent pageEvent;

	public TPageLoader(int width, int height)
	{
		pageTops = new int[bufferCount];
		pageBottoms = new int[bufferCount];
		pageInfo = new int[bufferCount];
		pageImages = new Image[bufferCount];
		pageGraphics = new Graphics[bufferCount];
		currentPage = 0;
		hxshared.gc();
		// smaller search buffer on devices with little memory
		bufferSize = Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 512;
		pageEvent = new TEvent();
		stopRequested = false;
		exiting = false;
		mode = MODE_STOP;
		searchPos = 0;
		searchText = null;
		for (int i = 0; i < bufferCount; i++)
		{
			pageImages[i] = Image.createImage(hxshared
					.imageWidth(width), height);
			pageGraphics[i] = pageImages[i].getGraphics();
			// keep fewer page buffers when memory runs low
			if (i >= 1 && Runtime.getRuntime().freeMemory() < 409600 + width * height * 4 * 3)
			{
				System.gc();
				// The check is repeated after System.gc(); each further slot needs 409600 bytes
				// plus width*height*12 free, e.g. 409600 + 921600 = 1331200 bytes for a 240 by 320
				// screen, and otherwise bufferCount stops at i+1 slots.
				if (Runtime.getRuntime().freeMemory() < 409600 + width * height * 4
						* 3)
				{
					bufferCount = i + 1;
					break;
				}
			}
		}
		// Every usable slot starts empty so findPage cannot match before anything is rendered.
		clearPages();
		worker = new Thread(this);
		worker.start();
		worker.setPriority(Thread.MIN_PRIORITY);
	}

	/**
	 * mode is written before the pulse so the woken worker dispatches on the new value.
	 */
	private void setMode(int mode1)
	{
		mode = mode1;
		pageEvent.pulse();
	}

	/**
	 * Only the first bufferCount slots are reset; -1 stands for "no page" in all three arrays.
	 */
	public void clearPages()
	{
		for (int i = 0; i < bufferCount; i++)
		{
			pageTops[i] = -1;
			pageBottoms[i] = -1;
			pageInfo[i] = -1;
		}
	}

	/**
	 * Example: screenHeight 320, fontGap 2, no status bar or title line, font height 14 gives
	 * (320+2+1)/16 = 20 lines per page; the status bar and title line shrink the usable height
	 * first.
	 */
	private final void updateLayout()
	{
		int screenHeight = Displayable1.screenHeight + Displayable1.fontGap + 1;
		if (Displayable1.statusMode != 0)
			screenHeight -= TStatusBar.nHeight + 1;
		if (Displayable1.showTitleLine)
			screenHeight--;
		lineHeight = font.height + Displayable1.fontGap;
		linesPerPage = screenHeight / lineHeight;
	}

	/**
	 * A null argument keeps the current font but still rebuilds the hyphenation table and layout.
	 */
	public void setFont(TMyFont f)
	{
		if (f != null)
			font = f;
		hyphenWidth = font.charWidth((byte) '-');
		for (int i = 0; i < 256; i++)
			this.charPresent[i] = false;
		byte[] p = null;
		if (font.codePage > 0)
			p = TCPMan.codePages[font.codePage - 1];
		// Marks each byte listed in resource string 98; the run loop allows a hyphenated break
		// after a marked byte. Characters from 128 up are looked up in the upper half of the
		// font's code page table, entry j standing for byte 128+j.
		for (int i = 0, l = Common.resourceStrings[98].length(); i < l; i++)
		{
			char c = Common.resourceStrings[98].charAt(i);
			if (c >= 128 && p != null)
			{
				// map the character to its byte in the font's code page
				for (int j = 0; j < 128; j++)
				{
					if ((p[j] & 0xFF) == c)
					{
						charPresent[j + 128] = true;
						break;
					}
				}
			}
			else
				charPresent[c] = true;
		}
		// Line height and cached pages both depend on the font, so the layout is recomputed and
		// every slot is emptied.
		updateLayout();
		clearPages();
	}

	public void releaseFont()
	{
		// setFont with a non-null font must be called before the next page is laid out, since run
		// measures and draws with font.
		font = null;
		hxshared.gc();
	}

	/**
	 * Returns true when a page is being rendered (already running for the same position or newly
	 * started) and false when a cached slot starting at pos was found and selected.
	 */
	public boolean scrollForward(int pos)
	{
		if (mode == MODE_SCROLL_FORWARD && targetPage == pos && !stopRequested)
			return true;
		cancelAndWait();
		// -2 disables the bottom side of the match, so only a slot whose page starts at pos
		// counts.
		if (findPage(pos, -2))
			return false;
		// Moves to the next slot in the ring, overwriting the page that was laid out longest ago.
		if (++currentPage == bufferCount)
			currentPage = 0;
		targetPage = pos;
		stopRequested = false;
		setMode(MODE_SCROLL_FORWARD);
		return true;
	}

	/**
	 * Mirror of scrollForward: matches a cached slot by its end position and steps the ring
	 * backwards.
	 */
	public boolean scrollBackward(int pos)
	{
		if (mode == MODE_SCROLL_BACKWARD && targetPage == pos && !stopRequested)
			return true;
		cancelAndWait();
		if (findPage(-2, pos))
			return false;
		if (--currentPage < 0)
			currentPage = bufferCount - 1;
		targetPage = pos;
		stopRequested = false;
		setMode(MODE_SCROLL_BACKWARD);
		return true;
	}

	/**
	 * The result appears in searchPos once isIdle returns true; searchProgress restarts at 0.
	 */
	public void startSearch(String f, int pos)
	{
		cancelAndWait();
		searchProgress = 0;
		searchPos = pos;
		searchText = f;
		stopRequested = false;
		setMode(MODE_SEARCH);
	}

	/**
	 * Cancelling the file unblocks a pending read so the worker can notice stopRequested; polling
	 * every 50 ms until mode is MODE_STOP means no request is half-finished when the caller
	 * changes shared fields. Exceptions, including interruption, end the wait silently.
	 */
	public void cancelAndWait()
	{
		stopRequested = true;
		try
		{
			if (Displayable1.currentFile != null)
				Displayable1.currentFile.cancel();
			while (mode != MODE_STOP)
			{
				Thread.sleep(50);
			}
		}
		catch (Exception caught)
		{
		}
	}

	/**
	 * Unlike cancelAndWait it returns at once, without waiting for the worker to reach MODE_STOP.
	 */
	public void abort()
	{
		stopRequested = true;
		Displayable1.currentFile.cancel();
	}

	/**
	 * Example: position 5000 in a 20000-byte file gives 25; an empty file counts as 100.
	 */
	private int progressPercent(int pos)
	{
		synchronized (Displayable1.currentFile)
		{
			if (Displayable1.currentFile.length > 0)
				return pos * 100 / Displayable1.currentFile.length;
			else
				return 100;
		}
	}

	// Justifies the line by doubling spaces; returns the number of inserted bytes.
	private int wrapByChars(byte[] pageText, int lineEnd, int pageLen, int pageWidth, int freeWidth)
	{
		int curWidth = font.stringWidth(pageText, lineEnd);
		int endPos = 0;
		// Trailing spaces are left out of the width, one space width each, so they do not take up
		// room meant for inserted gaps.
		while (lineEnd > 0 && pageText[lineEnd - 1] == ' ')
		{
			lineEnd--;
			curWidth -= freeWidth;
		}
		int tries = 0;
		int pos;
		for (pos = 0; pos < lineEnd; pos++)
		{
			if (pageText[pos] != ' ')
				break;
		}
		int minPos = pos;
		// Example: width 88, space width 4, page width 100 inserts three spaces (88 to 92, 96,
		// 100); pageLen below 95 keeps the growing line inside the 100-byte buffer.
		while (curWidth + freeWidth <= pageWidth && pageLen < 95)
		{
			while (pos < lineEnd && pageText[pos] != ' ')
				pos++;
			// A pass that reaches the line end without finding a gap counts as a try; after three,
			// as with a line without spaces, the loop gives up.
			if (pos == lineEnd)
			{
				tries++;
				if (tries == 3)
					break;
				pos = minPos;
				continue;
			}
			// pageLen - pos + 1 bytes are shifted so the byte at index pageLen, the unconsumed
			// byte after the line, moves along with the text.
			int copyLen = pageLen - pos + 1;
			if (copyLen > 0)
				System.arraycopy(pageText, pos, pageText, pos + 1, copyLen);
			lineEnd++;
			pageLen++;
			endPos++;
			if (pos <= breakPos)
				breakPos++;
			while (pos < lineEnd && pageText[pos] == ' ')
				pos++;
			if (pos >= lineEnd)
				pos = minPos;
			curWidth += freeWidth;
		}
		return endPos;
	}

	private int hyphenWidth;

	private boolean[] charPresent = new boolean[256];

	private static int lineHeight;

	/**
	 * Fills alternating stripes of backColor and shadeColor, one text line tall, starting below a
	 * top status bar; after the first stripe, the title line shifts the rest down by one pixel.
	 */
	private void drawBackground(Graphics g)
	{
		g.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
		int i = 0;
		if (Displayable1.statusMode == 1)
			i += TStatusBar.nHeight;
		for (int i2 = 0; i < Displayable1.screenHeight; i += lineHeight, i2++)
		{
			if ((i2 & 1) == 0)
				g.setColor(hxshared.palette[Displayable1.backColor]);
			else
				g.setColor(hxshared.palette[Displayable1.shadeColor]);
			g.fillRect(0, i, Displayable1.screenWidth, lineHeight + 1);
			if (i2 == 0 && Displayable1.showTitleLine)
				i++;
		}
	}

	public void run()
	{
			byte[] pageText = new byte[100];
			// hyphenation flags of the current and of the previous break position
			boolean oldHaveHyphen = false;
			boolean haveHyphen = false;
			while (!exiting)
			{
		try
		{
				// The display is notified before each wait, so it learns when the previous request
				// has finished.
				MIDlet1.displayScreen.wakeRenderer();
				pageEvent.sleep(Integer.MAX_VALUE);
				int pageLen;
				Graphics graphics;
				switch (mode)
				{
					case MODE_SEARCH:
						if (searchText == null)
							break;
						// The pattern is converted once per search so it can be compared with
						// decoded file text.
						this.searchText = MIDlet1.codePageManager.convert(searchText);
						boolean found = false;
						// The start position is clamped to the file, e.g. -5 becomes 0 and a
						// position past the end becomes length-1.
						if (searchPos < 0)
							searchPos = 0;
						if (searchPos > Displayable1.currentFile.length - 1)
							searchPos = Displayable1.currentFile.length - 1;
						Displayable1.currentFile.seek(searchPos);
						hxshared.gc();
						byte[] searchBuf = new byte[bufferSize];
						int bufPos = 0;
						int oldSearchPos = 0;
						String searchText0 = "";
						int pos;
						String searchText1 = searchText;
						int searchTextLen = searchText1.length();

						while (!Displayable1.currentFile.isEof() && !stopRequested)
						{
							if (bufPos == 0)
							{
								oldSearchPos = Displayable1.currentFile
										.position();
								bufPos = Displayable1.currentFile
										.read(searchBuf, 0, bufferSize);
								// Each block is decoded with the font's code page so that the
								// match index can be mapped back to a byte offset.
								searchText0 = MIDlet1.codePageManager.decode(1, false, font.codePage, searchBuf, 0, bufPos, false);
							}
							else
							{
								// keep the tail of the previous block so that matches across blocks are found
								oldSearchPos = Displayable1.currentFile
										.position()
										- (searchTextLen - 1);
								bufPos = Displayable1.currentFile
										.read(searchBuf, 0, bufferSize);
								searchText0 = searchText0.substring(searchText0.length() - (searchTextLen - 1), searchText0
										.length())
										+ MIDlet1.codePageManager.decode(1, false, font.codePage, searchBuf, 0, bufPos, false);
							}
							if ((pos = searchText0.indexOf(searchText1)) >= 0)
							{
								found = true;
								// Example with a 3-character pattern: the block read from 4096
								// gets oldSearchPos 4094, and a match at index 1 of the joined
								// string is reported at 4095; this counts one decoded character
								// per byte.
								this.searchPos = oldSearchPos + pos;
								break;
							}
							if (Displayable1.currentFile.length > 0)
								searchProgress = Displayable1.currentFile
										.position()
										* 70
										/ Displayable1.currentFile.length;
							else
								searchProgress = 0;
						}
						if (!found)
						{
							searchPos = -1;
						}
						// Clearing searchText and returning to MODE_STOP tells callers polling
						// isIdle that searchPos now holds the result.
						searchText = null;
						setMode(MODE_STOP);
						break;
					case MODE_SCROLL_BACKWARD:
					case MODE_SCROLL_FORWARD:
						// A target beyond the end is clamped to the file length, which produces
						// the "EOF" page when scrolling forward.
						if (targetPage >= Displayable1.currentFile.length)
							targetPage = Displayable1.currentFile.length;
						Displayable1.currentFile.seek(targetPage);
						// lineWidth is the number of bytes of the current line in pageText,
						// tempWidth its pixel width, and i the number of text rows used so far.
						int lineWidth = 0, tempWidth = 0, i = 0;
						breakPos = 0;
						int oldBreakPos = 0;

						// spaceX is the gap wrapByChars inserts when justifying.
						int spaceX = font.charWidth((byte) ' ');
						if (spaceX < 0)
							spaceX = 1;
						// leftSkip is taken from the right edge, where the scroll bar is drawn,
						// and rightSkip is the x offset of left-aligned text.
						int leftSkip = Displayable1.showScrollBar ? 3 : 0;
						int rightSkip = Displayable1.leftMargin ? 1 : 0, skipY = Displayable1.showTitleLine ? 1 : 0;

						// skipY moves text down one pixel for the title line and further for a
						// status bar at the top.
						if (Displayable1.statusMode == 1)
							skipY += TStatusBar.nHeight + 1;
						int pageWidth = Displayable1.screenWidth - leftSkip - rightSkip;

						// number of line breaks seen in a row
						int crCount = 0;
						// wordOkay marks the end of readable data, wordOkay2 a forced page end
						// (form feed or an image that does not fit); lastChar remembers an
						// accepted line break so the second byte of a CR LF pair is dropped;
						// crFlag marks a forced break after a sentence.
						boolean prevSpace = false, wordOkay2 = false, wordOkay = false, lastChar = false, crFlag = false;
						int scrollMode = mode;
						int imageLen = 64;
						int imageHeight = 24;
						Image image = null;
						boolean imageFailed = false;
						int imagePos = 0;

						// Striped rows are drawn only with background mode 0, normal colors and
						// two different row colors; otherwise the font's background fills the
						// page.
						if (font.backgroundMode == 0 && !Displayable1.invertColors && Displayable1.backColor != Displayable1.shadeColor)
							drawBackground(pageGraphics[currentPage]);
						else
							hxshared.fillBackground(pageImages[currentPage], pageGraphics[currentPage], font.background);
						pageGraphics[currentPage].setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
						if (Displayable1.currentFile.length == targetPage
								&& scrollMode == MODE_SCROLL_FORWARD)
							font.drawString(pageGraphics[currentPage], 0, skipY, "EOF");
						else
							while (i < linesPerPage && !stopRequested && !wordOkay2 && !wordOkay)
							{
								if (scrollMode == MODE_SCROLL_FORWARD)
								{
									// After a forced sentence break the next line begins with a
									// space, written before the next byte is read.
									if (crFlag)
									{
										pageText[lineWidth] = ' ';
										lineWidth++;
										crFlag = false;
										tempWidth += font.charWidth((byte) ' ');
									}
									wordOkay = !Displayable1.currentFile
											.readForward(pageText, lineWidth);
								}
								else
									wordOkay = !Displayable1.currentFile
											.readBackward(pageText, lineWidth);
								if (wordOkay)
									break;
								boolean skip = false;
								boolean accept = true;
								// A lone '\n' is treated as '\r'; a '\n' that directly follows an
								// accepted '\r' stays '\n' and is skipped below, so CR LF counts
								// as one break.
								if (pageText[lineWidth] == '\n' && !lastChar)
								{
									pageText[lineWidth] = '\r';
									accept = false;
								}
								if (Displayable1.joinHyphens && scrollMode == MODE_SCROLL_FORWARD && pageText[lineWidth] == '\r' && lineWidth >= 1 && pageText[lineWidth - 1] == '-')
								{
									// a hyphen at the end of a line joins the word with the next line
									lineWidth--;
									pageText[lineWidth] = '\n';
									lastChar = accept;
									crCount = 1;
									// Without hyphenation, the break registered at the removed
									// hyphen is discarded; with it, the join point becomes a
									// hyphen break so the '-' is drawn again if the line wraps
									// there.
									if (!Displayable1.hyphenate)
									{
										breakPos = oldBreakPos;
										haveHyphen = oldHaveHyphen;
									}
									else
									{
										oldBreakPos = breakPos;
										oldHaveHyphen = haveHyphen;
										breakPos = lineWidth;
										haveHyphen = true;
									}
								}
								if (pageText[lineWidth] == '\n'
										|| pageText[lineWidth] == 0)
									skip = true;
								else if (pageText[lineWidth] == '\f')
								{
									wordOkay2 = true;
									pageText[lineWidth] = '\r';
								}
								else if (pageText[lineWidth] == '\t')
								{
									pageText[lineWidth] = ' ';
									crCount = 0;
								}
								else if (pageText[lineWidth] == '\r')
								{
									lastChar = accept;
									// A line break after a '.' whose preceding byte is outside
									// '.'..'9' (so not after a digit) forces a new line for the
									// next sentence.
									if (Displayable1.breakAfterSentence
											&& lineWidth > 1
											&& pageText[lineWidth - 1] == '.'
											&& (pageText[lineWidth - 2] < '.' || pageText[lineWidth - 2] > '9'))
									{
										crFlag = true;
										skip = false;
									}
									else if (Displayable1.mergeLines)
									{
										// With merged lines, the first break in a row becomes a
										// space, the second stays a real break, and any further
										// ones are dropped.
										if (crCount == 0)
										{
											pageText[lineWidth] = ' ';
											crCount = 1;
										}
										else if (crCount == 1)
										{
											crCount = 2;
											if (Displayable1.breakAfterSentence)
												crFlag = true;
										}
										else
											skip = true;
									}
									else if (Displayable1.breakAfterSentence)
										crFlag = true;
								}
								else
								{
									lastChar = false;
									if (pageText[lineWidth] != ' ')
										crCount = 0;
								}
								if (Displayable1.breakAfterSentence
										&& pageText[lineWidth] == ' '
										&& lineWidth > 1
										&& pageText[lineWidth - 1] == '.'
										&& (pageText[lineWidth - 2] < '.' || pageText[lineWidth - 2] > '9'))
								{
									pageText[lineWidth] = '\r';
									crFlag = true;
									skip = false;
								}
								if (!skip)
								{
									// Spaces at the start of a line and repeated spaces are
									// dropped.
									if (Displayable1.collapseSpaces && pageText[lineWidth] == ' ')
									{
										if (lineWidth == 0)
											skip = true;
										else if (prevSpace)
											skip = true;
										else
											prevSpace = true;
									}
									else
										prevSpace = false;
								}
								// image markers: 1 opens and 2 closes a name in forward reading order
								if (pageText[lineWidth] == 1
										&& scrollMode == MODE_SCROLL_BACKWARD
										|| pageText[lineWidth] == 2
										&& scrollMode == MODE_SCROLL_FORWARD)
								{
									pageText[lineWidth] = '\n';
									skip = true;
								}
								// The opening marker for the reading direction starts the image
								// name; the name is read up to the other marker, at most 100
								// bytes, and imagePos remembers where the marker sits so the page
								// can be cut before it.
								if (pageText[lineWidth] == 1
										|| pageText[lineWidth] == 2)
								{
									if (scrollMode == MODE_SCROLL_FORWARD)
										imagePos = Displayable1.currentFile
												.position() - 1;
									else
										imagePos = Displayable1.currentFile
												.position() + 1;
									byte[] pageText2 = new byte[100];
									int j = 0;
									boolean nameClosed = false;
									while (j < pageText2.length)
									{
										boolean nameRead;
										if (scrollMode == MODE_SCROLL_FORWARD)
											nameRead = Displayable1.currentFile.readForward(
													pageText2, j);
										else
											nameRead = Displayable1.currentFile.readBackward(
													pageText2, j);
										if (!nameRead)
											break;
										if (pageText2[j] == 1
												|| pageText2[j] == 2)
										{
											nameClosed = true;
											break;
										}
										j++;
									}
									if (nameClosed)
									{
										// In backward mode the name bytes were read last to first,
										// so they are decoded reversed.
										String imageName = MIDlet1.codePageManager.decode(0, false, 0, pageText2, 0, j, scrollMode != MODE_SCROLL_FORWARD);
										try
										{
											image = hxshared.loadImage("resource:res/" + imageName);
											imageLen = image.getWidth();
											imageHeight = image.getHeight();
										}
										catch (Throwable error)
										{
											imageFailed = true;
											imageLen = 64;
											imageHeight = 24;
										}
									}
									else
									{
										imageFailed = true;
										imageLen = 64;
										imageHeight = 24;
									}
									// The marker ends the current line; the image is placed after
									// that line is drawn.
									breakPos = lineWidth;
									pageText[lineWidth] = '\r';
									skip = false;
								}
								if (!skip)
								{
									// A break is allowed between two letters when the earlier byte
									// is marked in charPresent and a hyphen would still fit on the
									// line.
									if (Displayable1.hyphenate
											&& lineWidth > 1
											&& charPresent[pageText[lineWidth - 1] & 0xff]
											&& pageText[lineWidth - 2] != ' '
											&& tempWidth < pageWidth - hyphenWidth)
									{
										oldBreakPos = breakPos;
										oldHaveHyphen = haveHyphen;
										breakPos = lineWidth;
										haveHyphen = true;
									}
									// Spaces and line breaks are break points in both directions;
									// backward, punctuation is one too, since the buffer holds the
									// text reversed.
									if (pageText[lineWidth] == ' '
											|| pageText[lineWidth] == '\r'
											|| scrollMode != MODE_SCROLL_FORWARD
											&& (pageText[lineWidth] == '.'
													|| pageText[lineWidth] == ',' || pageText[lineWidth] == '-' || pageText[lineWidth] == '?'))
									{
										oldBreakPos = breakPos;
										oldHaveHyphen = haveHyphen;
										breakPos = lineWidth;
										haveHyphen = false;
									}
									tempWidth += font.charWidth(pageText[lineWidth]);
									// The byte joins the line only if it fits the width, keeps the
									// line below the 100-byte buffer and is not a line break;
									// otherwise the line is drawn up to the last break point.
									if (lineWidth <= 95
											&& tempWidth <= pageWidth
											&& pageText[lineWidth] != '\r')
									{
										// Forward, a break is allowed right after punctuation, so
										// the mark stays on the current line.
										if (scrollMode == MODE_SCROLL_FORWARD)
											if (pageText[lineWidth] == '.'
													|| pageText[lineWidth] == ',' || pageText[lineWidth] == '-' || pageText[lineWidth] == '?')
											{
												oldBreakPos = breakPos;
												oldHaveHyphen = haveHyphen;
												breakPos = lineWidth + 1;
												haveHyphen = false;
											}
										lineWidth++;
									}
									else
									{
										int lineEnd;
										// With no break point the line is cut at the current byte.
										if (breakPos > 0)
											lineEnd = breakPos;
										else
											breakPos = lineEnd = lineWidth;
										// Right-to-left text starts at the right edge and is moved
										// left by its width.
										int x = (Displayable1.rightToLeft) ? Displayable1.screenWidth
												- leftSkip - 1
												: rightSkip;
										if (scrollMode == MODE_SCROLL_FORWARD)
										{
											int ym = i * lineHeight + skipY;
											// The byte at the break is replaced by '-' just for
											// drawing and then restored, since it starts the next
											// line.
											if (breakPos > 0 && haveHyphen)
											{
												byte temp = pageText[lineEnd];
												pageText[lineEnd] = '-';
												if (Displayable1.justify && !crFlag)
												{
													int j = wrapByChars(pageText, lineEnd + 1,
															lineWidth, pageWidth, spaceX);
													lineEnd += j;
													lineWidth += j;
												}
												if (Displayable1.rightToLeft)
													x -= font.stringWidth(pageText, lineEnd + 1);
												font.drawBytes(
														pageGraphics[currentPage],
														x, ym,
														pageText, 0, lineEnd + 1, false, Displayable1.rightToLeft);
												pageText[lineEnd] = temp;
											}
											else
											{
												if (Displayable1.justify && !crFlag)
												{
													int j = wrapByChars(pageText, lineEnd, lineWidth, pageWidth, spaceX);
													lineEnd += j;
													lineWidth += j;
												}
												if (Displayable1.rightToLeft)
													x -= font
															.stringWidth(pageText, lineEnd);
												font.drawBytes(
														pageGraphics[currentPage],
														x, ym,
														pageText, 0, lineEnd, false, Displayable1.rightToLeft);
											}
										}
										else
										{
											// Backward pages fill rows from the bottom up.
											int ym = (linesPerPage - i - 1)
													* lineHeight + skipY;
											if (breakPos > 0 && haveHyphen)
											{
												if (Displayable1.rightToLeft)
													x -= font.stringWidth(pageText, lineEnd + 1);
												font.drawBytes(
														pageGraphics[currentPage],
														x, ym,
														pageText, 0, lineEnd + 1, true, Displayable1.rightToLeft);
												// Backward, the remaining text is drawn above this
												// row, so the hyphen is written into the text
												// carried over to the next line.
												pageText[lineEnd] = '-';
											}
											else
											{
												// A single space at the break is dropped.
												if (lineEnd > 0 && pageText[lineEnd - 1] == 32)
													lineEnd--;
												if (Displayable1.rightToLeft)
													x -= font
															.stringWidth(pageText, lineEnd);
												font.drawBytes(
														pageGraphics[currentPage],
														x, ym,
														pageText, 0, lineEnd, true, Displayable1.rightToLeft);
											}
										}
										if (image != null || imageFailed)
										{
											// A line with no bytes before the image does not use a
											// row.
											if (lineWidth == 0)
												i--;
											// The image takes floor(height/lineHeight)+1 rows: a
											// 24-pixel image with 16-pixel lines uses (24+16)/16 =
											// 2 rows.
											int imageNLines = (imageHeight
													+ lineHeight - 1 + 1) / lineHeight;
											// If the image would reach the last row and the page
											// already has lines, the file is moved back to the
											// marker and the page ends, so the image starts the
											// next page.
											if (i > 0
													&& i + imageNLines >= linesPerPage)
											{
												// the image doesn't fit, it starts the next page
												Displayable1.currentFile
														.seek(imagePos);
												wordOkay2 = true;
											}
											else
											{
												// The image is centered vertically in its rows: 2
												// rows of 16 pixels and a 24-pixel image give
												// (32-24)/2 = 4.
												int imageYOffset = (imageNLines * lineHeight - imageHeight) / 2;
												int imageY;
												if (scrollMode == MODE_SCROLL_FORWARD)
													imageY = (i + 1)
															* lineHeight
															+ skipY
															+ imageYOffset;
												else
													imageY = (linesPerPage
															- i - 1 - imageNLines)
															* lineHeight
															+ skipY
															+ imageYOffset;
												pageGraphics[currentPage].setClip(0, 0,
														Displayable1.screenWidth,
														Displayable1.screenHeight);
												if (!imageFailed)
													pageGraphics[currentPage].drawImage(
														image,
														(pageWidth / 2)
																+ rightSkip,
														imageY,
														Graphics.HCENTER | Graphics.TOP);
												else
												{
													// crossed-out box in place of an image that could not be loaded
													pageGraphics[currentPage].setColor(255, 0, 0);
													// The 62 by 22 box is centered on the text area, 31
													// pixels each side of its middle.
													int left = (pageWidth / 2)
															+ rightSkip
															- 31;
													pageGraphics[currentPage].drawRect(
														left,
														imageY,
														62,
														22);
													pageGraphics[currentPage].drawLine(
														left,
														imageY,
														left + 62,
														imageY + 22);
													pageGraphics[currentPage].drawLine(
														left,
														imageY + 22,
														left + 62,
														imageY);
												}
												i += imageNLines;
												image = null;
												imageFailed = false;
											}
										}
										// The break byte itself is dropped if it is a space or
										// line break. Example: lineWidth 30 and a space at 20
										// carry bytes 21..30 to the start, so lineWidth becomes
										// 10, including the byte just read.
										if (pageText[breakPos] == ' '
												|| pageText[breakPos] == '\r')
											breakPos++;
										pageLen = lineWidth + 1 - breakPos;
										if (pageLen > 0)
											System.arraycopy(pageText, breakPos, pageText, 0, pageLen);
										lineWidth = pageLen;
										i++;
										// The width is measured again for the carried-over bytes.
										tempWidth = font.stringWidth(pageText, lineWidth);
										breakPos = 0;
										oldBreakPos = 0;
										prevSpace = false;
									}
								}
							}
						if (!stopRequested)
						{
							// When the data ran out before the page filled, the unfinished line is
							// drawn as the last line.
							if (!(i >= linesPerPage || wordOkay2))
							{
								int lineY = (scrollMode == MODE_SCROLL_FORWARD) ? i
												: (linesPerPage - i - 1);
								int leftSkip2 = (Displayable1.rightToLeft) ? Displayable1.screenWidth
										- leftSkip - font
												.stringWidth(pageText, lineWidth) - 1
										: rightSkip;
								font.drawBytes(pageGraphics[currentPage],
										leftSkip2, lineY * lineHeight + skipY, pageText, 0, lineWidth, (scrollMode != MODE_SCROLL_FORWARD), Displayable1.rightToLeft);
							}
							else
								// give back the bytes of the unfinished line
								if (scrollMode == MODE_SCROLL_FORWARD)
								{
									Displayable1.currentFile
											.seek(Displayable1.currentFile
													.position()
													- lineWidth);
								}
								else
								{
									Displayable1.currentFile
											.seek(Displayable1.currentFile
													.position()
													+ lineWidth);
								}
							// The scroll bar is two pixel columns at the right edge, drawn black
							// with a dotted white overlay, plus a solid thumb 5 pixels tall.
							if (Displayable1.showScrollBar)
							{
								// scroll bar at the right edge
								graphics = pageGraphics[currentPage];
								graphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
								int scrollH = Displayable1.screenHeight;
								if (Displayable1.statusMode != 0)
									scrollH -= TStatusBar.nHeight;
								int scrollY = (Displayable1.statusMode == 1) ? TStatusBar.nHeight
										: 0;
								graphics.setGrayScale(Common.getBlackLevel());
								graphics.drawLine(Displayable1.screenWidth - 1, scrollY, Displayable1.screenWidth - 1,
									scrollY + scrollH - 1);
								graphics.drawLine(Displayable1.screenWidth - 1 - 1,
									scrollY + 1, Displayable1.screenWidth
											- 1 - 1,
									scrollY + scrollH - 1 - 1);
								graphics.setGrayScale(Common.getWhiteLevel());
								graphics.setStrokeStyle(Graphics.DOTTED);
								graphics.drawLine(Displayable1.screenWidth - 1, scrollY, Displayable1.screenWidth - 1,
									scrollY + scrollH - 1);
								graphics.drawLine(Displayable1.screenWidth - 1 - 1,
									scrollY + 1, Displayable1.screenWidth
											- 1 - 1,
									scrollY + scrollH - 1 - 1);
								int barH = 5;
								// Example: track height 300 at 50 percent gives topY = 5 +
								// 295*50/100 - 5 = 147 below the track's top.
								int topY = barH
										+ ((scrollH - barH) * progressPercent(targetPage) / 100)
										+ scrollY - barH;

								graphics.setStrokeStyle(Graphics.SOLID);
								graphics.drawLine(Displayable1.screenWidth - 1, topY,
									Displayable1.screenWidth - 1, topY + barH);
								graphics.drawLine(Displayable1.screenWidth - 1 - 1, topY,
									Displayable1.screenWidth - 1 - 1, topY + barH);

								graphics.drawLine(Displayable1.screenWidth - 1 - 1,
									0 + scrollY, Displayable1.screenWidth,
									0 + scrollY);
								graphics.drawLine(Displayable1.screenWidth - 1 - 1,
									scrollY + scrollH - 1, Displayable1.screenWidth, scrollY
											+ scrollH - 1);

								graphics.setGrayScale(Common.getBlackLevel());
								if (topY >= 2)
									graphics.drawLine(Displayable1.screenWidth - 1 - 1,
										topY - 1, Displayable1.screenWidth,
										topY - 1);
								if (topY + barH <= scrollH - 2)
									graphics.drawLine(Displayable1.screenWidth - 1 - 1,
										topY + barH + 1,
										Displayable1.screenWidth, topY + barH
												- 1 + 1);
							}
							// The file position after layout closes the page: forward it is the
							// end, backward the start.
							if (scrollMode == MODE_SCROLL_FORWARD)
							{
								pageTops[currentPage] = targetPage;
								pageBottoms[currentPage] = Displayable1.currentFile
										.position();
							}
							else
							{
								pageBottoms[currentPage] = targetPage;
								pageTops[currentPage] = Displayable1.currentFile
										.position();
							}
							pageInfo[currentPage] = progressPercent(pageBottoms[currentPage]);
						}
						else
						{
							// A cancelled page is marked empty so findPage never returns it.
							pageTops[currentPage] = -1;
							pageBottoms[currentPage] = -1;
							pageInfo[currentPage] = -1;
						}
						if (scrollMode != MODE_SCROLL_BACKWARD
								|| pageTops[currentPage] != 0)
						{
							setMode(MODE_STOP);
						}
						else
						{
							// reached the start while scrolling back: lay out the first page forward
							setMode(MODE_SCROLL_FORWARD);
							// currentPage is not moved, so the forward pass overwrites the same
							// slot.
							targetPage = 0;
						}
						break;
					case MODE_STOP:
						break;
				}
		}
		catch (Exception e0)
		{
			// Returning to MODE_STOP lets cancelAndWait callers stop waiting after a failure.
			e0.printStackTrace();
			// the worker goes on with the next request
			setMode(MODE_STOP);
		}
			}
	}

	/**
	 * The pulse wakes the worker from its wait so it can see exiting and leave run; join waits for
	 * that.
	 */
	public void stop()
	{
		cancelAndWait();
		exiting = true;
		try
		{
			pageEvent.pulse();
			worker.join();
		}
		catch (Exception e0)
		{
		}
	}

	/**
	 * Matches a slot whose top equals tops, or whose bottom equals bottoms while its top differs
	 * from its bottom; && binds tighter than ||. On a match currentPage points to that slot.
	 */
	private boolean findPage(int tops, int bottoms)
	{
		for (byte i = 0; i < bufferCount; i++)
			if (pageTops[i] == tops
					|| pageBottoms[i] == bottoms
					&& pageTops[i] != pageBottoms[i])
			{
				currentPage = i;
				return true;
			}
		return false;
	}

	/**
	 * Steps one slot back from the slot holding the page at pos (or from currentPage if none),
	 * empties it and returns its index for a backward page.
	 */
	public int evictPage(int pos)
	{
		cancelAndWait();
		findPage(pos, -2);
		if (--currentPage < 0)
			currentPage = bufferCount - 1;
		pageTops[currentPage] = -1;
		pageBottoms[currentPage] = -1;
		pageInfo[currentPage] = -1;
		return currentPage;
	}

	public final boolean isIdle()
	{
		return mode == MODE_STOP;
	}

	/**
	 * Old images are dropped before the screen-sized ones are created, then layout and cached
	 * pages are reset because their size and contents no longer match.
	 */
	public final void rebuildImages()
	{
		cancelAndWait();

		for (int i = 0; i < bufferCount; i++)
		{
			pageImages[i] = null;
			pageGraphics[i] = null;
		}

		for (int i = 0; i < bufferCount; i++)
		{
			pageImages[i] = Image.createImage(Displayable1.screenWidth,
					Displayable1.screenHeight);
			pageGraphics[i] = pageImages[i].getGraphics();
		}

		updateLayout();
		clearPages();
	}
}
