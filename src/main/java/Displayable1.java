/*
 * Runs a full-screen book reader canvas. The constructor draws a splash into an off-screen buffer
 * and starts a worker thread. That thread's run loop carries out numbered tasks: init, opening a
 * book, turning forward or back, redrawing, search, menu, statistics and timed waits. Key handlers
 * on the UI thread only record a pending action or change task and taskStep, then pulse
 * eventWakeup. The loop reads task under lockTasks and hands page rendering to pageLoader, polling
 * isIdle between steps. All drawing targets backBuffer under Common.lock, paint copies it rotated
 * by currentOrientation, and the reading position, furthest page and five bookmarks persist in a
 * per-book state file.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One object is both the visible screen and the worker thread's body; nearly all state is static
 * so the menu, loader, status bar and dialog code share it without references.
 */
public class Displayable1 extends Canvas implements CommandListener,
		Runnable {
	/** Время показа стартового экрана (0 - уже показан) */
	private long timeSplash;
	/**
	 * currentFile is the open book text; stateFile holds its reading state and is also the monitor
	 * for every read or write of that file.
	 */
	public static TMyFile currentFile = null;
	public static TMyFile stateFile = null;
	/**
	 * Opened by task 6; if that open throws, it is replaced by the bundled nofile resource.
	 */
	public static String bookPath = "";
	/** Текущий индекс страницы */
	public static int pageIndex;
	/** Целевой индекс страницы */
	public static int pageTarget;
	/** Самая дальняя прочитанная страница */
	public static int lastPage;
	/** Закладки */
	public static int[] savedSlots = new int[5];
	/**
	 * Logical screen size after rotation; setOrientation swaps the device width and height for
	 * orientations 1 and 3.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Every drawing step targets this image, and paint copies it to the display; it is reallocated
	 * on each orientation change.
	 */
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static TPageLoader pageLoader = null;
	/** Текущее нажатое действие */
	public static byte pendingAction = 0;
	/** Счётчик ускорения перемотки при длинных нажатиях */
	private int nRepeat = 0;
	/** Для отсчета клавиатурных автоповторов */
	private long nRepeatTime = System.currentTimeMillis();
	/** Нажата какая-то клавиша перемотки */
	private boolean bDirty;
	/** Показывать номер страницы после прорисовки */
	private boolean bNewPage = true;

	/** Завершить рабочий поток */
	private static boolean bTerminateApp = false;
	/** Блокировка задач фонового потока */
	private static Integer lockTasks = new Integer(0);
	/** Текущая выполняемая задача */
	public static int task;
	/** Текущий шаг выполнения задачи */
	public static int taskStep;
	private int progress;
	public static boolean bMenu;
	public static boolean bStripMode;
	/** Текст для поиска */
	public static String defaultSearch;
	/** Страница для продолжения поиска */
	public static int searchPage;
	/** Время последней нажатой клавиши */
	public static long timeLastKey = System.currentTimeMillis();
	/** Время последнего шага задачи */
	public static long timeLastTask = System.currentTimeMillis();
	/**
	 * Start time of the current page turn; when the page is shown, the time since then is added to
	 * timeAutoTimer.
	 */
	private long timeStartTask;
	public static long lastIntervalTime = System.currentTimeMillis();
	/** Время возврата к перерисовке страницы после сообщения */
	public static long timePageTimer = 0L;
	/** Время следующего автоматического перелистывания */
	public static long timeAutoTimer = 0L;
	/** Скорость автоматического перелистывания (0 - выключено) */
	public static int autoStep = 0;
	public static byte autoExitMinutes;
	public static byte reminderMinutes;
	public static byte fontGap;
	public static boolean bCacheFont;
	public static byte fontStyleA;
	public static byte savedOrientation;
	/** Номер шрифта */
	public static int fontType;
	public static byte backlightMinutes;
	public static boolean bMenuFont;
	public static boolean bAudioPlayers;
	public static boolean bCornerMenu;
	public static boolean bSoundScin;
	/** Уменьшать ширину области анимации на 2 точки */
	public static boolean showScrollBar;
	/** Положение строки статуса (0 - не показывать) */
	public static byte statusMode;
	public static boolean bLeftMenu;
	public static boolean bAnimationTimer;
	/** Показывать ли строку заголовка */
	public static boolean showTitleLine;
	public static boolean bExtraOption;
	public static boolean bSpareOption;
	/** Задержки автоматического перелистывания */
	public static int[] autoDelays = new int[3];
	public static byte thickness;
	public static byte bFastDraw;
	public static byte spareByte;
	/** Цвет полоски в построчном режиме анимации */
	public static byte colorIndex;
	/** Вид анимации перелистывания (0 - нет, 1 - сдвиг, 2 - построчно) */
	public static byte stripType = 0;
	public static boolean bFileFound;
	/** Выбранный поворот экрана */
	public static byte autoOrientation = 0;
	/** Цвета текста, фона и чередующихся строк (индексы палитры) */
	public static byte foreColor;
	public static byte backColor;
	public static byte shadeColor;
	public static boolean invertColors;
	public static boolean antialias;
	/** Настройки разбивки текста */
	public static boolean joinHyphens;
	public static boolean hyphenate;
	public static boolean breakAfterSentence;
	public static boolean mergeLines;
	public static boolean collapseSpaces;
	public static boolean justify;
	public static boolean rightToLeft;
	public static boolean leftMargin;
	public static boolean exitRequested = false;
	/** Текущий поворот экрана */
	public static byte currentOrientation = 0;
	private Thread runner = null;
	/**
	 * Set once the first book has opened; dispose flushes and saves options only when it is true,
	 * and showFatalError clears it.
	 */
	private boolean bInit = false;
	/**
	 * Pixel shift already applied in the running slide animation, so each frame moves the old page
	 * only by the difference.
	 */
	private static int prevStrip;
	/**
	 * run() sleeps on this with a timeout, and code that changes task calls pulse on it right
	 * after.
	 */
	public static TEvent eventWakeup = new TEvent();
	/**
	 * True when the canvas is at least 128 pixels wide at startup; picks dialog, status bar and
	 * menu font sizes.
	 */
	public static boolean bIsWide;
	public static boolean bUnsavedOptions = false;
	/**
	 * Sampled once at startup; when true, init forces fontType to 5.
	 */
	private boolean bMmcMode;
	/** Проверить поворот экрана один раз после запуска */
	private boolean bCheckOrientation = true;

	/**
	 * Without resource strings nothing can be shown, so this fails at once into the fatal alert.
	 */
	public Displayable1() {
		try {
			if (null == Common.resourceStrings) {
				throw new Exception("Unable to load resources");
			}
			setupLayout();

			// The canvas is made current after setupLayout has started the worker thread.
			Display.getDisplay(MIDlet1.instance).setCurrent(this);
		} catch (Exception e) {
			// Any failure ends in the fatal alert, which sets task 14; run() has no case for it,
			// so the loop then does nothing.
			showFatalError(e.toString() +
					e.getMessage());
		}
	}

	/**
	 * Рисует стартовый экран, настраивает размеры и запускает рабочий поток.
	 */
	private void setupLayout() throws Exception {
		// scrollCounter is printed as the phase in fatal error text.
		Common.scrollCounter = 1;
		bMmcMode = TMyMMCFile.isAvailable();
		hxshared.gc();

		// Full-screen mode is set before getWidth and getHeight are read, so the stored sizes
		// cover the whole display.
		this.setFullScreenMode(true);

		int w = this.getWidth();
		int h = this.getHeight();
		screenWidth = w;
		screenHeight = h;
		bIsWide = w >= 128;

		backBuffer = Image.createImage(w, h);
		backGraphics = backBuffer.getGraphics();
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int nSh = f.getHeight();
		backGraphics.setFont(f);
		// nSp is the space between lines and nSemesterSp the extra gap around the title block;
		// screens 70 pixels high or less get neither so all four lines fit.
		int nSp = 2;
		int nSemesterSp = 5;
		if (h <= 70) {
			nSp = 0;
			nSemesterSp = 0;
		}

		// Centres the first two lines: for example, with h = 160, a 12-pixel font and the default
		// gaps, nY = (160 - 28) / 2 - 5 = 61 for the first baseline.
		int nY = (h - (nSh + nSp) * 2) / 2 - nSemesterSp;
		backGraphics.drawString(hxshared.getString("Title1"), w / 2, nY,
				Graphics.BASELINE | Graphics.HCENTER);
		nY += nSh + nSp;
		backGraphics.drawString(hxshared.getString("Title2"), w / 2, nY,
				Graphics.BASELINE | Graphics.HCENTER);
		// The book title and part lines sit one extra gap below the two title lines.
		nY += nSh + nSemesterSp + nSp;
		backGraphics.drawString(hxshared.getString("BookTitle"), w / 2, nY,
				Graphics.BASELINE | Graphics.HCENTER);
		backGraphics.drawString(hxshared.getString("BookPart"), w / 2, nY + (nSh + nSp),
				Graphics.BASELINE | Graphics.HCENTER);
		// A dotted inner frame inset by 2 pixels inside a solid outer frame.
		backGraphics.setStrokeStyle(Graphics.DOTTED);
		backGraphics.drawRect(2, 2, w - 5, h - 5);
		backGraphics.setStrokeStyle(Graphics.SOLID);
		backGraphics.drawRect(0, 0, w - 1, h - 1);
		this.repaint();
		this.serviceRepaints();
		// The open-book step waits until 2000 ms have passed since this moment before showing the
		// first page, then zeroes it.
		timeSplash = System.currentTimeMillis();
		hxshared.gc();

		MIDlet1.codePageManager = new TCPMan();

		if (bIsWide) {
			Common.dialogWidth = 96;
			Common.dialogBaseHeight = 12;
			TStatusBar.nHeight = 8;
		} else {
			Common.dialogWidth = 80;
			Common.dialogBaseHeight = 11;
			TStatusBar.nHeight = 7;
		}
		// Task 4 is the init case in run(); it is set before the thread starts so the first loop
		// pass picks it up.
		task = 4;
		eventWakeup.pulse();
		// The UI thread keeps top priority so key events are served while the worker renders at
		// normal priority.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		runner = new Thread(this);
		runner.start();
		runner.setPriority(Thread.NORM_PRIORITY);
	}

	/** Сохранить текущую страницу в файл состояния */
	private void savePageInformation() {
		// Does nothing until a book's state file is open.
		if (stateFile == null) {
			return;
		}
		synchronized (stateFile) {
			try {
				// Offset 1 skips the format byte written by saveAllState, so pageIndex overwrites
				// its slot; lastPage, written only when the furthest page grows, lands right after
				// it in the same layout. Write errors are ignored.
				stateFile.seek(1);
				stateFile.writeInt(pageIndex);
				if (pageIndex > lastPage) {
					lastPage = pageIndex;
					stateFile.writeInt(lastPage);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Exit quits the app; OK and Back finish the open TInputForm as accepted or cancelled.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c.getCommandType() == Command.EXIT) {
			MIDlet1.quit();
		} else if (c.getCommandType() == Command.OK) {
			TInputForm.complete(true);
		} else if (c.getCommandType() == Command.BACK) {
			TInputForm.complete(false);
		}
	}

	/**
	 * An auto-repeat counts as a fresh press and still passes the 50 ms filter.
	 */
	protected void keyRepeated(int nKeyCode) {
		keyPressed(nKeyCode);
	}

	/**
	 * Нажатие клавиши перемотки: при частых повторах шаг увеличивается.
	 */
	private void escKey() {
		// bDirty tells bTicks that a scroll key came in while a page was loading.
		bDirty = true;
		final long ms = System.currentTimeMillis();
		// Presses more than 500 ms apart reset the count; faster ones grow it by 1 + nRepeat / 5,
		// so the counts run 0, 1, 2, 3, 4, 5, 7, 9, 11, 14 and the scroll step widens.
		if (ms > nRepeatTime) {
			nRepeat = 0;
		} else {
			nRepeat += (1 + nRepeat / 5);
		}
		nRepeatTime = ms + 500;
	}

	/**
	 * Включить или выключить автоматическое перелистывание.
	 * @param nKeyTimer	Номер скорости (1..3)
	 */
	private final void startAutoPlay(final int nKeyTimer) {
		// Pressing the key for the current speed switches autoplay off; without a status bar a
		// dialog says so and the page is redrawn a second later.
		if (autoStep == nKeyTimer) {
			autoStep = 0;
			timeAutoTimer = 0L;
			if (statusMode == 0) {
				Common.showDialog(Common.resourceStrings[28]);
				timePageTimer = System.currentTimeMillis() + 1000L;
			}
		} else {
			if (autoStep != 0) {
				// Остаток времени текущей страницы в новой скорости (не используется)
				long remaining = timeAutoTimer - System.currentTimeMillis();
				if (remaining < 0L) {
					remaining = 0L;
				}
				long newDelay = autoDelays[nKeyTimer - 1] * TPageLoader.linesPerPage;
				long rescaled = newDelay - remaining * newDelay
						/ (autoDelays[autoStep - 1] * TPageLoader.linesPerPage);
				if (rescaled < 0L) {
					rescaled = 0L;
				}
			}
			// A deadline of now makes the idle branch of run() turn the page on its next pass.
			// Without a status bar the speed is shown in a dialog and the first turn waits one
			// more second.
			autoStep = nKeyTimer;
			timeAutoTimer = System.currentTimeMillis();

			if (statusMode == 0) {
				Common.showDialog(Common.resourceStrings[29] + nKeyTimer);
				timeAutoTimer += 1000L;
			}
		}
	}

	/**
	 * Событие нажатия клавиши.
	 * @param keycode   Код нажатой клавиши.
	 */
	protected void keyPressed(final int keycode) {
		int game;
		// Code -200 skips the game action lookup.
		if (keycode != -200) {
			game = MIDlet1.displayScreen.getGameAction(keycode);
		} else {
			game = 0;
		}
		// Keys within 50 ms of the previous accepted key are dropped.
		if (System.currentTimeMillis() - timeLastKey < 50L) {
			return;
		}

		timeLastKey = System.currentTimeMillis();
		Common.setBacklight(backlightMinutes > 0);

		// Любая клавиша останавливает анимированное автоперелистывание
		if (autoStep != 0 && stripType != 0) {
			autoStep = 0;
			pendingAction = 0;
			return;
		}

		// The four navigation keys are looked up with the menu flag while task 3 (menu) is active;
		// the other keys never use it.
		boolean inMenu = task == 3;
		if (hxshared.selectKey("UP", keycode, game, inMenu)) {
			pendingAction = 1;
			escKey();
		} else if (hxshared.selectKey("DOWN", keycode, game, inMenu)) {
			pendingAction = 2;
			escKey();
		} else if (hxshared.selectKey("CANCEL", keycode, game, inMenu)) {
			pendingAction = 4;
		} else if (hxshared.selectKey("SELECT", keycode, game, inMenu)) {
			pendingAction = 3;
		} else if (hxshared.selectKey("STATISTICS", keycode, game, false)) {
			pendingAction = 5;
		} else if (hxshared.selectKey("GOTO", keycode, game, false)) {
			pendingAction = 7;
		} else if (hxshared.selectKey("SPECIALACTION", keycode, game, false)
				&& task == 3) {
			pendingAction = 8;
		} else if (hxshared.selectKey("SLIDESHOW1", keycode, game, false)) {
			startAutoPlay(1);
		} else if (hxshared.selectKey("SLIDESHOW2", keycode, game, false)) {
			startAutoPlay(2);
		} else if (hxshared.selectKey("SLIDESHOW3", keycode, game, false)) {
			startAutoPlay(3);
		} else if (hxshared.selectKey("SEARCH", keycode, game, false)) {
			// Pressing search during a running search (task 13, step 1) cancels it and clears the
			// text, so the code below prompts for a new one.
			synchronized (lockTasks) {
				if (task == 13 && taskStep == 1) {
					pageLoader.cancelAndWait();
					task = 0;
					defaultSearch = "";
				}
			}

			if (task == 0) {
				if (defaultSearch.equals("")) {
					bMenu = false;
					TMenu.openNavigationMenu(true);
					pendingAction = 0;
					TInputForm.show(Common.resourceStrings[56], TextField.ANY,
							defaultSearch, (byte) 4);
				} else {
					// A repeated search starts one position past the last hit; searchPage 0 means
					// from the start.
					if (searchPage > 0) {
						searchPage++;
					}
					pageLoader.startSearch(defaultSearch, searchPage);
					task = 13;
					taskStep = 0;
					eventWakeup.pulse();
				}
			}
		} else if (hxshared.selectKey("DELAYPAGE", keycode, game, false)) {
			timeAutoTimer += 3000L; // Увеличить время ожидания
		} else if (task == 0 && hxshared.selectKey("ROTATE", keycode, game, false)) {
			// Rotation steps through 0, 1, 2, 3 and back to 0, then task 11 redraws the page at
			// the new size.
			setOrientation((byte) ((autoOrientation + 1) % 4), false);
			autoOrientation = currentOrientation;
			task = 11;
			taskStep = 0;
			eventWakeup.pulse();
		}

		// Pulsed for every key, even one that matched nothing.
		eventWakeup.pulse();
	}

	/** Нажато действие, прерывающее прорисовку (выбор, отмена, статистика) */
	private boolean validTicks() {
		// These three actions abort a page turn or a search; scroll keys are handled through
		// bDirty instead.
		return (pendingAction == 3 || pendingAction == 4 || pendingAction == 5);
	}

	/**
	 * Прервать загрузку страницы, если пользователь нажал клавишу.
	 */
	private void bTicks() {
		// Runs while the loader is busy. A new scroll key restarts the turn at step 0 in the key's
		// direction with a bigger repeat count.
		if (bDirty) {
			pageLoader.abort();
			taskStep = 0;
			bDirty = false;
			if (pendingAction == 2) {
				task = 1;
			}
			if (pendingAction == 1) {
				task = 10;
			}
			nRepeat++;
		}

		// Select, cancel or statistics abandons the turn: pageTarget becomes lastPage and the page
		// at position 0 is redrawn through task 11.
		if (validTicks()) {
			Common.showDialog(Common.resourceStrings[115]);
			pendingAction = 0;
			pageLoader.abort();
			taskStep = 0;
			task = 11;
			nRepeat = 0;
			nRepeatTime = System.currentTimeMillis();

			lastPage = pageTarget;
			pageIndex = 0;
			pageTarget = 0;
		}
	}

	/**
	 * Один раз после запуска проверить, совпадает ли размер экрана с поворотом.
	 */
	private final void landscapeActivation() {
		// Runs once, on the first idle pass, after options set autoOrientation.
		if (!bCheckOrientation) {
			return;
		}
		bCheckOrientation = false;
		boolean bNeedReOrientation = false;
		// The sizes stored at startup are compared with the live canvas height for the expected
		// orientation; a mismatch forces a rebuild even if the orientation value is unchanged.
		if ((autoOrientation == 0 || autoOrientation == 2) && screenHeight != this.getHeight()) {
			bNeedReOrientation = true;
		}
		if ((autoOrientation == 1 || autoOrientation == 3) && screenWidth != this.getHeight()) {
			bNeedReOrientation = true;
		}
		if (bNeedReOrientation) {
			setOrientation(autoOrientation, true);
			task = 11;
			taskStep = 0;
			eventWakeup.pulse();
		}
	}

	public void run() {
		while (!bTerminateApp) {
			// Polls every 100 ms on the statistics screen, every 20 ms during slide animation, 100
			// ms during line-by-line animation and 500 ms otherwise.
			if (task == 12) {
				eventWakeup.sleep(100L);
			} else if (stripType != 0 && autoStep != 0) {
				if (stripType == 1) {
					eventWakeup.sleep(20L);
				} else {
					eventWakeup.sleep(100L);
				}
			} else {
				eventWakeup.sleep(500L);
			}

			// Once the 500 ms repeat window has passed, the scroll step drops back to one page.
			if (System.currentTimeMillis() > nRepeatTime) {
				nRepeat = 0;
			}

			try {
				int l;

				// task is read under lockTasks, the same lock keyPressed and openBook hold while
				// they change it, and the rest of the pass works on this copy.
				synchronized (lockTasks) {
					l = task;
				}

				// Any task other than idle, the two turns and a redraw cancels autoplay.
				if ((l != 0) && (l != 1) && (l != 11) && (l != 10)) {
					autoStep = 0;
				}

				switch (l) {
				case 0:
					// After a timed message, the page comes back once timePageTimer passes.
					if (timePageTimer != 0L
							&& timePageTimer < System.currentTimeMillis()) {
						task = 11;
						taskStep = 0;
						eventWakeup.pulse();
						timePageTimer = 0L;
						continue;
					}

					// Autoplay deadline reached: turn forward and set the next deadline.
					if (autoStep != 0
							&& timeAutoTimer != 0L
							&& timeAutoTimer < System.currentTimeMillis()) {
						task = 1;
						taskStep = 0;
						eventWakeup.pulse();
						reSkipTimer();
						Common.setBacklight(backlightMinutes > 0);
						continue;
					}

					TStatusBar.update();
					switch (pendingAction) {
					case 1:
						reSkipTimer();
						if (pageIndex > 0) {
							task = 10;
							taskStep = 0;
							eventWakeup.pulse();
						}
						pendingAction = 0;
						break;
					case 2:
						reSkipTimer();
						task = 1;
						taskStep = 0;
						eventWakeup.pulse();
						pendingAction = 0;
						break;
					case 3:
						bMenu = false;
						TMenu.openMenu(0);
						pendingAction = 0;
						break;
					case 4:
						bMenu = false;
						TMenu.openNavigationMenu(true);
						pendingAction = 0;
						break;
					case 5:
						Common.startTime = TMyMMCFile.readStatistics();
						task = 12;
						eventWakeup.pulse();
						pendingAction = 0;
						break;
					case 7:
						TMenu.openNavigationMenu(true);
						pendingAction = 0;
						TInputForm.show(Common.resourceStrings[55], TextField.NUMERIC,
								String.valueOf(pageIndex / 128 + 1), (byte) 0);
						break;
					default:
						break;
					}

					landscapeActivation();
					Common.checkTimers();
					continue;

				// Turns and redraws leave the switch and continue in the page-turn code below.
				case 1:
				case 10:
					break;

				case 3:
					TMenu.handleKey();
					continue;

				// Init builds the menu font and sizes, loads options, creates the loader, then
				// falls through into task 6 to open the book.
				case 4: // init
					hxshared.gc();

					// Шрифт меню
					try {
						if (bIsWide) {
							TMenu.font = new TMyPngFont("resource:res/" + Common.resourceStrings[86] + ".fnt", (byte) 0,
									false, (byte) 0, false);
							// Wide screens get the larger menu font, a 39-pixel button column and
							// 7 more pixels off the menu width.
							TMenu.menuWidth = screenWidth - 38 - 7;
							TMenu.buttonWidth = 39;
						} else {
							TMenu.font = new TMyPngFont("resource:res/" + Common.resourceStrings[84] + ".fnt", (byte) 0,
									false, (byte) 0, false);
							TMenu.menuWidth = screenWidth - 38;
							TMenu.buttonWidth = 32;
						}
					} catch (Exception e) {
						throw new Exception("Unable to create menu font. Not enought heap memory ?");
					}

					// Rows that fit below the title: for example, a 208-pixel screen with a
					// 10-pixel font gives (208 - 11 - 10) / 11 = 17 rows.
					TMenu.visibleRows = (screenHeight - 11 - TMenu.font.height)
							/ (TMenu.font.height + 1);

					hxshared.gc();

					TFontManager.init(TMenu.font);
					if (Common.loadOptions()) {
					}
					if (bMmcMode) {
						fontType = 5;
					}

					hxshared.gc();
					pageLoader = new TPageLoader(screenWidth, screenHeight);
					task = 6;
					taskStep = 0;
					eventWakeup.pulse();
					// далее открытие книги
				case 6:
					// Step 0 opens the files and sets the font; step 1 waits for the loader; any
					// other step does nothing.
					switch (taskStep) {
					case 0:
						// The loading dialog is skipped while the splash is still up.
						if (timeSplash == 0L) {
							Common.showDialog(Common.resourceStrings[51]);
						}
						hxshared.gc();
						defaultSearch = "";
						Common.saveOptions(true);

						currentFile = null;
						stateFile = null;
						hxshared.gc();

						// A book that cannot be opened is replaced by the bundled nofile resource,
						// and bFileFound records the failure.
						try {
							currentFile = TMyFile.open(bookPath);
						} catch (Exception e) {
							bFileFound = false;
							bookPath = "resource:res/nofile.txt";
							currentFile = TMyFile.open(bookPath);
						}

						// The state file is chosen by the book's file name, and restoreAllVars
						// must run after it is opened.
						stateFile = TMyMMCFile.openStateFile(
								TMyFile.getName(bookPath));
						restoreAllVars();

						hxshared.gc();
						pageLoader.setFont(
								TFontManager.createFont(
										TFontManager.findFontIndex(fontType), fontStyleA, savedOrientation));
						taskStep = 1;
						break;
					case 1:
						break;
					default:
						continue;
					}

					// When the font has been set up, options are saved and task 11 draws the first
					// page.
					if (pageLoader.isIdle()) {
						Common.saveOptions(false);
						bInit = true;
						task = 11;
						taskStep = 0;
						eventWakeup.pulse();
						if (timeSplash != 0L) {
							// Дать прочесть стартовый экран
							do {
							} while (System.currentTimeMillis() - timeSplash < 2000L);
							timeSplash = 0L;
						}
						// The stored orientation is applied only after the first page has been set
						// up.
						setOrientation(autoOrientation, false);
					}
					continue;

				case 11:
					// A fallback font is reported first, and task 19 returns to task 11 after 2000
					// ms.
					if (TFontManager.usedFallback) {
						TFontManager.usedFallback = false;
						Common.showDialog(Common.resourceStrings[119]);
						timePageTimer = System.currentTimeMillis() + 2000L;
						task = 19;
						continue;
					}
					break;

				// Any key leaves the statistics screen and redraws the page.
				case 12: // статистика
					if (pendingAction != 0) {
						pendingAction = 0;
						task = 11;
						taskStep = 0;
						eventWakeup.pulse();
						continue;
					}
					Common.drawStatusScreen();
					Common.checkTimers();
					continue;

				// Step 0 shows the searching dialog; step 1 polls until the loader finishes the
				// search started by keyPressed or task 17.
				case 13: // Поиск
					timeLastTask = System.currentTimeMillis();
					switch (taskStep) {
					case 0:
						Common.showDialog(Common.resourceStrings[59]);
						taskStep = 1;
						progress = 255;
						break;
					case 1:
						break;
					default:
						continue;
					}

					if (pageLoader.isIdle()) {
						taskStep = 2;
						// A negative searchPos means nothing was found: the next search starts
						// over and the current page is redrawn.
						if (pageLoader.searchPos < 0) {
							searchPage = 0;
							Common.showDialog(Common.resourceStrings[60]);
							hxshared.sleep(1000);
							task = 11;
							taskStep = 0;
							eventWakeup.pulse();
							continue;
						}

						// A hit becomes the start of the page to redraw and the place a repeated
						// search continues from.
						searchPage = pageLoader.searchPos;
						pageIndex = pageLoader.searchPos;
						task = 11;
						taskStep = 0;
						eventWakeup.pulse();
						continue;
					}

					// Select, cancel or statistics stops the search and redraws the current page.
					synchronized (lockTasks) {
						if (task == 13 && validTicks()) {
							pageLoader.cancelAndWait();
							task = 11;
							taskStep = 0;
							eventWakeup.pulse();
							pendingAction = 0;
						}
					}
					continue;

				case 16:
					// Tasks 16 and 17 wait for a menu selection to be confirmed, then redraw the
					// page or start a search.
					if (TMenu.activateSelection()) {
						task = 11;
						taskStep = 0;
						eventWakeup.pulse();
					}
					continue;

				case 17: // Поиск
					if (TMenu.activateSelection()) {
						task = 13;
						taskStep = 0;
						eventWakeup.pulse();
						pageLoader.startSearch(defaultSearch, searchPage);
					}
					continue;

				// Tasks 18 and 20 open a system menu once timePageTimer has passed.
				case 18:
					if (timePageTimer <= System.currentTimeMillis()) {
						TMenu.openSystemMenu(4);
						pendingAction = 0;
					}
					continue;

				case 19:
					if (timePageTimer <= System.currentTimeMillis()) {
						task = 11;
					}
					continue;

				case 20:
					if (timePageTimer <= System.currentTimeMillis()) {
						TMenu.openSystemMenu(6);
						pendingAction = 0;
					}
					continue;

				// Also covers task 14, set by showFatalError, which leaves the loop idling.
				default:
					continue;
				}

				// Перелистывание страниц (задачи 1, 10, 11)
				timePageTimer = 0L;
				timeLastTask = System.currentTimeMillis();

				switch (taskStep) {
				case 0: {
					bDirty = false;
					timeStartTask = System.currentTimeMillis();
					// Step size from the repeat count: nRepeat 0 gives 0 (redraw in place), 1 to 3
					// give 128 and 4 to 6 give 256.
					int nPosition = (nRepeat + 2) / 3 * 128;

					switch (task) {
					case 10: // Вверх
						// Falls through so backward turns use the same clamping with a negative
						// step.
						nPosition = -nPosition;
					case 1: // Вниз
						pageIndex += nPosition;
						pageTarget += nPosition;

						// Both bounds are kept within 0 and the file length.
						if (pageTarget > currentFile.length) {
							pageTarget = currentFile.length;
						}

						if (pageIndex > currentFile.length) {
							pageIndex = currentFile.length;
						}

						if (pageIndex < 0) {
							pageIndex = 0;
						}

						if (pageTarget < 0) {
							pageTarget = 0;
						}

						// Rounds to the nearest multiple of 128, for example 300 becomes (364 /
						// 128) * 128 = 256.
						if (nPosition != 0) {
							// Выравнивание по 128
							pageIndex = (pageIndex + 64) / 128 * 128;
							pageTarget = (pageTarget + 64) / 128 * 128;
						}

						// During fast repeats only the page number is shown and the full redraw
						// message is skipped.
						if (nRepeat != 0) {
							Common.showDialog(Common.resourceStrings[57] + (pageIndex / 128 + 1));
							bNewPage = false;
						}
						break;
					default:
						break;
					}

					taskStep = 1;

					// A load still in progress from the previous turn is aborted so the new one
					// can start.
					if (!pageLoader.isIdle()) {
						pageLoader.abort();
					}
					break;
				}
				case 1: // ожидание
					break;
				// Step 2: the loader has rendered the page; its real top and bottom replace the
				// estimates.
				case 2:
					if (pageLoader.isIdle()) {
						pageIndex = pageLoader.pageTops[pageLoader.currentPage];
						pageTarget = pageLoader.pageBottoms[pageLoader.currentPage];
						TStatusBar.setPage(pageLoader.pageInfo[pageLoader.currentPage],
								pageLoader.pageImages[pageLoader.currentPage]);
						// With autoplay and an animation type set, the page is revealed by step 3
						// instead of being drawn at once.
						if (autoStep > 0 && stripType >= 1) {
							// Дальше страница появляется с анимацией
							taskStep = 3;
							timeAutoTimer = System.currentTimeMillis();
							prevStrip = 0;
							Common.setBacklight(backlightMinutes > 0);
							continue;
						}

						Common.drawImageAt(0, 0,
								pageLoader.pageImages[pageLoader.currentPage]);
						savePageInformation();

						// With the page shown, the loader is given one more scroll call from the
						// new bounds in the same direction before the task returns to idle.
						switch (task) {
						case 1: // Вниз
						case 11:
							pageLoader.scrollForward(pageTarget);
							break;

						case 10: // Вверх
							pageLoader.scrollBackward(pageIndex);
							break;

						default:
							break;
						}

						task = 0;
						pendingAction = 0;
						eventWakeup.pulse();
						bNewPage = true;
						// The auto-turn deadline is pushed back by the time this turn took to load
						// and draw.
						timeAutoTimer += System.currentTimeMillis() - timeStartTask;
						continue;
					}
					bTicks();
					continue;
				case 3: { // анимация перелистывания
					// Autoplay was switched off mid-animation, so the finished page is drawn at
					// once.
					if (autoStep == 0) {
						synchronized (Common.lock) {
							backGraphics.setClip(0, 0, screenWidth, screenHeight);
							backGraphics.drawImage(
									pageLoader.pageImages[pageLoader.currentPage],
									0, 0, Graphics.LEFT | Graphics.TOP);
						}
						Common.repaintAll();
						task = 0;
						taskStep = 0;
						eventWakeup.pulse();
						continue;
					}

					boolean straightStrip = false;

					// Сдвиг старой страницы вверх, новая выезжает снизу
					if (stripType == 1) {
						// Text area for the slide: the title line and status bar are taken off the
						// height, and the scroll bar takes 2 pixels of width.
						int nStatusTop = 0;
						int nStatusGreater = screenHeight;
						int nStatusLower = screenWidth;

						if (showTitleLine) {
							nStatusGreater--;
							nStatusTop++;
						}

						if (statusMode != 0) {
							nStatusGreater -= TStatusBar.nHeight;
						}

						if (statusMode == 1) {
							nStatusTop += TStatusBar.nHeight;
						}

						if (showScrollBar) {
							nStatusLower -= 2;
						}

						int elapsed = (int) (System.currentTimeMillis() - timeAutoTimer);
						int step = autoStep;
						if (step == 0) {
							continue;
						}
						// The shift grows with time: for example, a 200-pixel area, a delay of 100
						// ms and 20 lines per page give 200 * 500 / 2000 = 50 pixels after 500 ms,
						// and the whole area after 2000 ms.
						int nStatusTemp = nStatusGreater * elapsed
								/ (autoDelays[step - 1] * TPageLoader.linesPerPage);

						if (nStatusTemp < 0) {
							nStatusTemp = 0;
						}

						if (nStatusTemp > nStatusGreater) {
							nStatusTemp = nStatusGreater;
						}

						int delta = nStatusTemp - prevStrip;
						prevStrip = nStatusTemp;
						if (nStatusTemp <= 0) {
							continue;
						}

						synchronized (Common.lock) {
							backGraphics.setClip(0, nStatusTop, nStatusLower, nStatusGreater);
							// The buffer is drawn onto itself shifted up by delta pixels, moving
							// the old page up by the amount gained since the last frame.
							backGraphics.drawImage(backBuffer, 0, -delta, Graphics.LEFT | Graphics.TOP);
							int statusOffset = 0;
							if (statusMode == 1) {
								statusOffset = TStatusBar.nHeight;
							}
							// The bottom nStatusTemp rows show the matching top part of the new
							// page, which moves up as it grows.
							int clipTop = nStatusTop + nStatusGreater - nStatusTemp;
							backGraphics.setClip(0, clipTop, nStatusLower,
									nStatusTop + nStatusGreater - clipTop);
							backGraphics.drawImage(
									pageLoader.pageImages[pageLoader.currentPage],
									0, nStatusTop + nStatusGreater - nStatusTemp - statusOffset,
									Graphics.LEFT | Graphics.TOP);
						}

						Common.repaintArea(0, 0, screenWidth, screenHeight);

						// The animation ends when the shift reaches the full height.
						straightStrip = nStatusTemp == nStatusGreater;
					}

					// Построчное появление новой страницы
					if (stripType == 2) {
						int step = autoStep;
						if (step == 0) {
							continue;
						}
						// Lines revealed so far: for example, 250 ms at a 100 ms delay gives 3;
						// with a 10-pixel font and gap 2 the reveal edge is at 3 * 12 + 1 = 37
						// pixels.
						int slidf = (int) (System.currentTimeMillis()
								- timeAutoTimer)
								/ autoDelays[step - 1] + 1;

						int lTop = slidf * (pageLoader.font.height + Displayable1.fontGap) + 1;
						if (showTitleLine) {
							lTop++;
						}

						if (statusMode == 1) {
							lTop += TStatusBar.nHeight;
						}

						synchronized (Common.lock) {
							backGraphics.setClip(0, 0, screenWidth,
									lTop);
							backGraphics.drawImage(
									pageLoader.pageImages[pageLoader.currentPage],
									0, 0, Graphics.LEFT | Graphics.TOP);
							// A line in the palette colour colorIndex marks the reveal edge.
							backGraphics.setColor(hxshared.palette[colorIndex]);
							backGraphics.drawLine(0, lTop - 1, screenWidth, lTop - 1);
						}
						Common.repaintAll();
						// Ends once every line of the page has been revealed.
						straightStrip = slidf >= TPageLoader.linesPerPage;
					}

					// The whole page is drawn so no marker line or partial strip remains, then the
					// position is saved.
					if (straightStrip) {
						synchronized (Common.lock) {
							backGraphics.setClip(0, 0, screenWidth, screenHeight);
							backGraphics.drawImage(
									pageLoader.pageImages[pageLoader.currentPage],
									0, 0, Graphics.LEFT | Graphics.TOP);
						}

						task = 0;
						taskStep = 0;
						eventWakeup.pulse();
						timeAutoTimer = System.currentTimeMillis();
						savePageInformation();
						bNewPage = false;
					}
					continue;
				}
				default:
					continue;
				}

				// Шаги 0 и 1: ожидание загрузки страницы
				boolean bRepaint = bNewPage && autoStep == 0;

				// When the loader is idle the turn moves to step 2 and loading starts in the
				// requested direction; otherwise bTicks checks keys.
				if (pageLoader.isIdle()) {
					taskStep = 2;
					eventWakeup.pulse();

					boolean bDraw = false;
					switch (task) {
					case 1: // Вниз
						bDraw = pageLoader.scrollForward(pageTarget);
						break;

					case 10: // Вверх
						bDraw = pageLoader.scrollBackward(pageIndex);
						break;

					// A redraw starts again from pageIndex, so the old bottom bound is dropped.
					case 11:
						pageTarget = pageIndex;
						bDraw = pageLoader.scrollForward(pageIndex);
						break;

					default:
						break;
					}
					if (!bDraw) {
						bRepaint = false;
					}
				} else {
					bTicks();
				}

				if (bRepaint) {
					Common.showDialog(Common.resourceStrings[57]);
				}

				bNewPage = false;
			} catch (Exception e) {
				showFatalError(e.toString() + "\n" +
						e.getMessage());
			}

		}
	}

	/**
	 * Сохранить все данные книги в файл состояния.
	 */
	public static final void saveAllState() {
		// Does nothing until a state file is open.
		if (stateFile == null) {
			return;
		}

		synchronized (stateFile) {
			try {
				// Layout: format byte 50, pageIndex, lastPage, orientation byte, then the five
				// bookmarks; write errors are ignored.
				stateFile.seek(0);
				stateFile.writeByte((byte) 50); // версия формата
				stateFile.writeInt(pageIndex);
				stateFile.writeInt(lastPage);
				stateFile.writeByte(savedOrientation);
				stateFile.writeInt(savedSlots[0]);
				stateFile.writeInt(savedSlots[1]);
				stateFile.writeInt(savedSlots[2]);
				stateFile.writeInt(savedSlots[3]);
				stateFile.writeInt(savedSlots[4]);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Загрузить данные книги из файла состояния.
	 */
	private void restoreAllVars() {
		// Defaults are set first, so a missing, short or foreign file leaves zeros in every field
		// not read.
		savedSlots[0] = 0;
		savedSlots[1] = 0;
		savedSlots[2] = 0;
		savedSlots[3] = 0;
		savedSlots[4] = 0;
		pageIndex = 0;
		lastPage = 0;

		// Bundled resource books always start in orientation 0.
		if (TMyResourceFile.isResource(bookPath)) {
			savedOrientation = 0;
		}

		if (stateFile == null) {
			return;
		}

		synchronized (stateFile) {
			try {
				stateFile.seek(0);
				// Any other format byte aborts the read, and the defaults are then written back.
				if (stateFile.readByte() != 50) {
					throw new Exception();
				}

				pageIndex = stateFile.readInt();
				if (pageIndex < 0) {
					pageIndex = 0;
				}

				lastPage = stateFile.readInt();
				savedOrientation = stateFile.readByte();
				// Orientations outside 0..3 fall back to 0.
				if (savedOrientation < 0 || savedOrientation > 3) {
					savedOrientation = 0;
				}

				savedSlots[0] = stateFile.readInt();
				savedSlots[1] = stateFile.readInt();
				savedSlots[2] = stateFile.readInt();
				savedSlots[3] = stateFile.readInt();
				savedSlots[4] = stateFile.readInt();
			} catch (Exception e) {
			}
		}
		// The state is written back, giving a new or outdated file the current layout.
		saveAllState();
	}

	/**
	 * Открыть документ.
	 * @param newFile	Путь к файлу.
	 */
	public static final void openBook(final String newFile) {
		// The loader is cancelled before the files close so it stops reading them; task 6 then
		// reopens everything on the worker thread.
		Common.showDefaultDialog();

		if (currentFile != null) {
			pageLoader.cancelAndWait();
			currentFile.close();
			if (stateFile != null) {
				stateFile.close();
			}
			currentFile = null;
			stateFile = null;
		}
		bookPath = newFile;
		// Set under lockTasks so a run() pass reading task sees the new task together with step 0.
		synchronized (lockTasks) {
			task = 6;
			taskStep = 0;
			eventWakeup.pulse();
		}
	}

	/**
	 * Добавить закладку.
	 * @param nSlot	Номер закладки.
	 */
	public static final void saveSlot(final int nSlot) {
		// An index outside 0..4 throws inside the try and is ignored; the state is written either
		// way.
		try {
			savedSlots[nSlot] = pageIndex;
		} catch (final Exception e) {
		}
		saveAllState();
	}

	/** 
	 * Перейти к закладке.
	 * @param nSlot [0..4] - номер закладки.
	 */
	public static final void loadSlot(final int nSlot) {
		// nSlot must be 0..4, or the array access throws to the caller; task 11 redraws from the
		// bookmark.
		pageIndex = savedSlots[nSlot];
		task = 11;
		taskStep = 0;
		eventWakeup.pulse();
	}

	/**
	 * Перейти к самой дальней прочитанной странице.
	 */
	public static final void restoreLastPage() {
		try {
			pageIndex = lastPage;
			task = 11;
			taskStep = 0;
			eventWakeup.pulse();
		} catch (final Exception e1) {
		}
	}

	/**
	 * Вывод критической ошибки.
	 * @param s		Тело сообщения.
	 */
	private void showFatalError(final String s) {
		// Set before the text is built, so the message always reports task 14 with the current
		// taskStep; no task stops the loop.
		task = 14;
		try {
			final String text = s + ",phase:" + Common.scrollCounter + ",task:" + task + '/' + taskStep;
			final Alert a = new Alert("Fatal error", text, null,
					AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			Display.getDisplay(MIDlet1.instance).setCurrent(
					a, this);
			bInit = false;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		eventWakeup.pulse();
	}

	/**
	 * Завершение работы при выходе.
	 */
	public void dispose() {
		// Options are flushed and saved only after a book has opened.
		if (bInit) {
			TMyMMCFile.flush();
			Common.saveOptions(false);
		}

		if (runner != null) {
			// The worker thread is stopped and joined before the loader and files are released, so
			// a loop pass cannot use them after they close.
			bTerminateApp = true;
			try {
				eventWakeup.pulse();
				runner.join();
			} catch (final Exception e) {
			}
		}

		if (pageLoader != null) {
			pageLoader.cancelAndWait();
			pageLoader.stop();
			pageLoader = null;
		}

		if (currentFile != null) {
			currentFile.close();
		}
		if (stateFile != null) {
			stateFile.close();
		}

	}

	protected void paint(Graphics g) {
		try {
			// Holding Common.lock keeps the buffer from being swapped or drawn into while it is
			// rotated and copied.
			synchronized (Common.lock) {
				g.drawImage(Common.rotateImage(currentOrientation, backBuffer, backGraphics), 0, 0,
						Graphics.TOP | Graphics.LEFT);
			}
		} catch (OutOfMemoryError e) {
			// Не хватило памяти на повёрнутое изображение: вернуть обычную ориентацию
			if (currentOrientation != 0) {
				setOrientation((byte) 0, false);
				autoOrientation = 0;
			}
		}
	}

	/**
	 * Разбудить рабочий поток.
	 */
	public void wakeRenderer() {
		eventWakeup.pulse();
	}

	/**
	 * Перезапустить таймер автоперелистывания.
	 */
	private void reSkipTimer() {
		// The next deadline is a full page of reading time: for example, 100 ms per line times 20
		// lines is 2000 ms.
		if (autoStep != 0) {
			timeAutoTimer = System.currentTimeMillis()
					+ autoDelays[autoStep - 1] * TPageLoader.linesPerPage;
		}
	}

	/**
	 * Выключить автоперелистывание.
	 */
	public void stopAutoPlay() {
		autoStep = 0;
		timeAutoTimer = 0L;
	}

	public static final void setOrientation(byte ort, boolean byN95) {
		// byN95 forces a rebuild even when the orientation is unchanged, as landscapeActivation
		// needs.
		if (currentOrientation == ort && !byN95) {
			return;
		}

		synchronized (Common.lock) {
			currentOrientation = ort;
			// Odd orientations are landscape, so the logical width and height take the device
			// height and width.
			if (ort % 2 == 0) {
				screenHeight = MIDlet1.displayScreen.getHeight();
				screenWidth = MIDlet1.displayScreen.getWidth();
			} else {
				screenHeight = MIDlet1.displayScreen.getWidth();
				screenWidth = MIDlet1.displayScreen.getHeight();
			}

			// The old buffer is dropped before the new one is allocated, so both need not be in
			// memory at once.
			backBuffer = null;
			backGraphics = null;
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();

			// The menu row count and the loader's page images are rebuilt for the new logical
			// size, all while the lock is held.
			TMenu.visibleRows = (screenHeight - 11 - TMenu.font.height)
					/ (TMenu.font.height + 1);
			pageLoader.rebuildImages();
		}
	}

}
