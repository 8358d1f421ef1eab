package com.elnelor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.elnelor.common.LocalDatabase;
import com.elnelor.fsui.AppHost;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsListView;
import com.elnelor.main.GlobalCache;
import com.elnelor.main.MainSchBookDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/** Reading a book from the shelf: lesson list, pages, hotspots, page turns, contents, repeat, full screen, settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest
{
	AppHost host;
	LocalDatabase db;

	@After
	public void tearDown() throws Exception
	{
		// A test that fails before launching leaves host null, so there is nothing to close.
		if (host != null)
			host.close();
	}

	MainSchBookDialog shelf() throws Exception
	{
		host = AppHost.launch();
		MainSchBookDialog shelf = host.waitForTop(MainSchBookDialog.class);
		// The database is read only once the shelf is on top, so each test sees the one its own
		// launch set up.
		db = GlobalCache.database;
		return shelf;
	}

	BookDialog openBook() throws Exception
	{
		MainSchBookDialog shelf = shelf();
		return host.openBook(shelf);
	}

	ReadDialog openLesson(int lesson) throws Exception
	{
		BookDialog book = openBook();
		tapRow(book.lessonList, 0, 0, lesson);
		return host.waitForTop(ReadDialog.class);
	}

	/** A tap on row i of a list that lies in a panel at (left, top) of the screen. */
	void tapRow(fsListView list, float left, float top, int i)
	{
		fsItemView row = list.getItem(i);
		// The tap lands 40 px in from the list's left edge, at the row's vertical centre. For a
		// panel at (0, 0), a list top of 100 and a row centre of 30, it lands at y 130.
		host.tap((int) (left + list.frame.left + 40), (int) (top + list.frame.top + row.bounds.center.y));
	}

	/** A tap on a button of a bar or panel. */
	void tapIn(fsItemView bar, fsButton button)
	{
		// The frame edges are cast to int before the button's centre is added, so both taps and
		// frames are measured from the screen's top left.
		host.tap((int) bar.frame.left + button.bounds.center.x, (int) bar.frame.top + button.bounds.center.y);
	}

	void tapHot(ReadDialog read, int i)
	{
		host.tapHot(read, read.hotInfos[i]);
	}

	/** Draws frames until the page turn is done, as the drawing thread would. */
	void finishTurn(ReadDialog read) throws InterruptedException
	{
		// Each check draws one frame. The turn only moves forward as frames are drawn, so waiting
		// without drawing would never see turning go false.
		host.waitFor("page turn", () -> { host.screenshot(); return !read.turning; });
	}

	static anAudio audio(ReadDialog read) throws Exception
	{
		// The private fields are looked up by name, so renaming audioPlayer or player breaks these
		// helpers.
		return (anAudio) AppHost.field(read, "audioPlayer");
	}

	static MediaPlayer player(ReadDialog read) throws Exception
	{
		return (MediaPlayer) AppHost.field(audio(read), "player");
	}

	/** The raw sound the hotspot's target plays. */
	int soundOf(String target)
	{
		// The sound key is the book id, an underscore, then the target. Target "u1_p2.mp3" looks
		// up "<bookId>_u1_p2.mp3".
		return anUtils.getRawId(db.getSoundFile(db.getBookId() + "_" + target));
	}

	boolean plays(ReadDialog read, String target) throws Exception
	{
		MediaPlayer player = player(read);
		// A null player means nothing was ever opened. Besides playing, the source must be this
		// package's raw resource for that target.
		return player != null && player.isPlaying()
			&& shadowOf(player).getDataSource().equals(DataSource.toDataSource("android.resource://" + host.activity.getPackageName() + "/" + soundOf(target)));
	}

	String alertMessage()
	{
		AlertDialog alert = host.alert();
		// Null when no alert is showing, so a missing alert fails the equality check instead of
		// throwing.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	void clickAlert(int which)
	{
		host.alert().getButton(which).performClick();
		// The click's handler posts its work, so the looper is run before the caller asserts on
		// the result.
		host.idle();
	}

	@Test
	public void coverOpensLessonListWithPaidLessonLockedAndAFreeLessonAtItsFirstPage() throws Exception
	{
		BookDialog book = openBook();
		// FreeLesson = 2: lessons 1-2 open, lesson 3 (page 6 on) locked behind the paywall.
		assertTrue(AppHost.texts(book).contains("Unit 3 My weekend plan"));
		assertEquals("lock.png", book.lessonIcons.get(2).path);
		assertNotEquals("lock.png", book.lessonIcons.get(1).path);
		// The paywall starts at page 6, the first page of lesson 3.
		assertEquals(6, db.sectionStart);

		tapRow(book.lessonList, 0, 0, 2);
		// A locked row asks to buy and does not open the reader.
		assertEquals("该课程需要付费购买才能使用。", alertMessage());
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.top() instanceof BookDialog);

		tapRow(book.lessonList, 0, 0, 1);
		ReadDialog read = host.waitForTop(ReadDialog.class);
		assertEquals(4, db.currentPage);
		// The page image fills the page area: its corners show the picture, not the empty screen.
		android.graphics.Bitmap screen = host.screenshot();
		// A zero pixel is empty screen. The check looks 3 px inside two opposite corners of the
		// page area.
		assertNotEquals(0, screen.getPixel((int) read.pageView.bounds.left + 3, (int) read.pageView.bounds.top + 3));
		assertNotEquals(0, screen.getPixel((int) read.pageView.bounds.right - 3, (int) read.pageView.bounds.bottom - 3));
		assertEquals(5, read.hotCount);
	}

	@Test
	public void hotspotTapPlaysItsSoundAndWordAndTestTargetsOpenTheirDialogs() throws Exception
	{
		ReadDialog read = openLesson(0);
		assertEquals(2, db.currentPage);
		tapHot(read, 1);
		assertTrue("the second sentence of page 2 plays", plays(read, "u1_p2.mp3"));
		// From its left track, number 2 of the wave file: 1.2-1.7 s.
		assertEquals(1200, player(read).getCurrentPosition());
		// 显示中文 is on: the sentence's text from the book's _txt.ini shows.
		assertEquals("它在邮局附近。", read.hotHighlight.text);

		// A page may label more hotspots than ten; a second word hotspot's menu shows its own words.
		for (int i = 0; i < 11; i++)
			read.addHotLabel("lock", 40, 180, 100, 100);
		read.showHotMenu(new CGRect(40, 500, 270, 120), 60, Arrays.asList("Unit 1", "Unit 2"), 0);
		// The second menu replaces the first, so the menu must now hold the second word list.
		read.showHotMenu(new CGRect(330, 500, 270, 120), 60, Arrays.asList("Unit 3", "Unit 4"), 2);
		assertTrue(read.hotMenu.enabled && AppHost.texts(read.hotMenu).contains("Unit 3"));

		tapHot(read, 3);
		host.waitForTop(WordDialog.class).closeDialog();
		host.idle();
		assertTrue(host.top() instanceof ReadDialog);
		tapHot(read, 4);
		host.waitForTop(TestReadyDialog.class);
	}

	@Test
	public void arrowsAndSwipesTurnThePageTheWayTheyPointAndThePaywallClosesTheReader() throws Exception
	{
		ReadDialog read = openLesson(0);
		android.graphics.Bitmap page2 = host.screenshot();
		// currentPage changes at the tap, before the turn is drawn, so finishTurn is needed before
		// the next tap.
		tapIn(read.bottomBar, read.nextButton);
		assertEquals(3, db.currentPage);
		finishTurn(read);
		assertFalse("the new page shows", page2.sameAs(host.screenshot()));
		tapIn(read.bottomBar, read.prevButton);
		assertEquals(2, db.currentPage);
		finishTurn(read);

		// A swipe to the left turns forward, one to the right back.
		long t = android.os.SystemClock.uptimeMillis();
		host.view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 600, 640, 0));
		host.view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 400, 640, 0));
		host.view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 400, 640, 0));
		assertEquals(3, db.currentPage);
		finishTurn(read);
		host.view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_DOWN, 100, 640, 0));
		host.view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 80, android.view.MotionEvent.ACTION_MOVE, 300, 640, 0));
		// The turn happens on the move itself, before the finger is lifted.
		assertEquals(2, db.currentPage);
		finishTurn(read);
		// The finger held on, a little further: still the one page.
		host.view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 90, android.view.MotionEvent.ACTION_MOVE, 320, 640, 0));
		host.view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 320, 640, 0));
		assertEquals(2, db.currentPage);
		finishTurn(read);

		// Page 5 is the last free one: turning on asks to buy, and the answer closes the reader.
		tapIn(read.bottomBar, read.nextButton);
		finishTurn(read);
		tapIn(read.bottomBar, read.nextButton);
		finishTurn(read);
		tapIn(read.bottomBar, read.nextButton);
		finishTurn(read);
		assertEquals(5, db.currentPage);
		tapIn(read.bottomBar, read.nextButton);
		// The alert can come after the tap, so the test polls for it. The page stays at 5 while
		// the question is open.
		host.waitFor("paywall", () -> "后面的课程需要付费，您确定现在去购买吗？".equals(alertMessage()));
		assertEquals(5, db.currentPage);
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		BookDialog book = host.waitForTop(BookDialog.class);
		assertTrue("the reader's polling ends with it", (Boolean) AppHost.field(read.refreshTask, "stopped"));

		// "enterbook" resumes at the last page read, also when the book is opened anew.
		assertEquals("5", book.lastPageButton.text);
		book.closeDialog();
		book = host.openBook(host.waitForTop(MainSchBookDialog.class));
		assertEquals("5", book.lastPageButton.text);
		host.tap(book.lastPageButton);
		host.waitForTop(ReadDialog.class);
		assertEquals(5, db.currentPage);
	}

	/** Lets sound and timers run until what has played (page:hotspot, "-" while silent) matches the pattern. */
	String playUntil(ReadDialog read, String pattern) throws Exception
	{
		StringBuilder played = new StringBuilder();
		String last = "";
		// The loop gives up after 20 s. The caller asserts on the returned trail, so a timeout
		// shows what did play.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && !played.toString().matches(pattern)) {
			// This advances the main looper by 50 ms of virtual time, and the sleep lets the app's
			// own threads run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			host.screenshot();
			Thread.sleep(20);
			MediaPlayer player = player(read);
			// A state reads like "2:1-" for page 2, hotspot 1, silent.
			String now = db.currentPage + ":" + read.currentIndex + (player != null && player.isPlaying() ? "" : "-");
			// Only changes are recorded, so a state that lasts still shows once.
			if (!now.equals(last))
				played.append(now).append(' ');
			last = now;
		}
		return played.toString();
	}

	@Test
	public void continuousReadingPlaysTheHotspotsInOrderAndTurnsThePageUntilPaused() throws Exception
	{
		ReadDialog read = openLesson(0);
		tapIn(read.bottomBar, read.playButton);
		assertTrue(read.playing);
		// Each sentence plays its English track, then its Chinese one (读中文 is on); the word and
		// test hotspots have no sound and are passed over.
		String played = playUntil(read, ".* 3:0 .*");
		// Each sentence shows as playing twice with a silence between. Hotspots 3 and 4 show only
		// as silent steps before page 3 starts.
		assertTrue(played, played.matches("2:0 2:0- 2:0 2:1- 2:1 2:1- 2:1 2:2- 2:2 2:2- 2:2 (2:[34]- )+.*3:0 "));
		tapIn(read.bottomBar, read.playButton);
		assertFalse(read.playing);
		assertFalse(player(read).isPlaying());
		// After the pause, two seconds of timers must neither restart play nor move past hotspot
		// 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Thread.sleep(500);
		assertEquals(0, read.currentIndex);
		assertFalse(player(read).isPlaying());
	}

	@Test
	public void contentsJumpToTheChosenLesson() throws Exception
	{
		ReadDialog read = openLesson(0);
		tapHot(read, 1);
		assertTrue(read.hotHighlight.enabled);
		tapIn(read.topBar, read.categoryButton);
		CategoryList contents = read.categoryList;
		String rows = AppHost.texts(contents);
		assertTrue(rows, rows.contains("Unit 2 Ways to go to school\n[4]"));
		// Rows: Unit 1, its parts A and B, Unit 2, ...: part B of Unit 2 is row 5.
		tapRow(contents.listView, contents.frame.left, contents.frame.top, 5);
		assertEquals(5, db.currentPage);
		assertFalse(contents.enabled);
		assertFalse("the old page's Chinese text goes", read.hotHighlight.enabled);
		// Page 5 has four hotspots, one fewer than page 4.
		assertEquals(4, read.hotCount);
		// Unit 3 is paid for: the paywall asks, and "取消" stays on the page.
		tapIn(read.topBar, read.categoryButton);
		// Row 6 is Unit 3, the first paid lesson.
		tapRow(contents.listView, contents.frame.left, contents.frame.top, 6);
		assertEquals("后面的课程需要付费，您确定现在去购买吗？", alertMessage());
		clickAlert(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(5, db.currentPage);
		assertTrue(host.top() instanceof ReadDialog);
	}

	@Test
	public void fullScreenHidesTheBarsAndRestoresThem() throws Exception
	{
		ReadDialog read = openLesson(0);
		assertTrue(read.topBar.enabled && read.bottomBar.enabled);
		float pageTop = read.pageView.bounds.top;
		tapIn(read.topBar, read.markButton);
		RepeatMarkList marks = read.repeatList;
		assertTrue(marks.enabled);
		tapIn(read.topBar, read.fullscreenButton);
		assertFalse("the open mark list goes with the switch", marks.enabled);
		assertFalse(read.topBar.enabled || read.bottomBar.enabled);
		assertTrue("the page takes the whole screen", read.pageView.bounds.top < pageTop);
		// Defaulting to 0 makes a missing key fail, so the 1 must have been written.
		assertEquals(1, db.userConfig.getInt("UserSet", "autoHideBtn", 0));
		// A tap at the top shows the bar for a while, its button restores the normal screen.
		host.tap(360, 40);
		assertTrue(read.topBar.enabled);
		tapIn(read.topBar, read.fullscreenButton);
		assertTrue(read.topBar.enabled && read.bottomBar.enabled);
		assertEquals(pageTop, read.pageView.bounds.top, 0.5);
		// Defaulting to 1 here makes a missing key fail, so the 0 must have been written.
		assertEquals(0, db.userConfig.getInt("UserSet", "autoHideBtn", 1));
	}

	@Test
	public void aRepeatRangeLoopsWithinItsBoundsIsMarkedAndTheMarkListReplaysAndDeletesIt() throws Exception
	{
		ReadDialog read = openLesson(0);
		tapIn(read.topBar, read.repeatButton);
		assertEquals("请选择起始句", read.debugLabel.text);
		tapHot(read, 1);
		assertEquals("请选择结束句", read.debugLabel.text);
		tapHot(read, 2);
		assertEquals("是否要把这段复读语句标记为重点句？", alertMessage());
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue("blue frames on the range only", !read.hotViews[0].enabled && read.hotViews[1].enabled && read.hotViews[2].enabled && !read.hotViews[3].enabled);
		// The range 1-2 repeats: back to sentence 1 after sentence 2, never sentence 0 or the next page.
		String played = playUntil(read, ".*2:2 .* 2:1 .*");
		// Every pass stays within hotspots 1 and 2 and comes back to 1. Neither 2:0 nor page 3 may
		// appear.
		assertTrue(played, played.matches("2:1 2:1- 2:1 2:2- 2:2 2:2- 2:2 (2:[12]- )?2:1 "));

		tapIn(read.topBar, read.markButton);
		RepeatMarkList marks = read.repeatList;
		assertTrue(AppHost.texts(marks).contains("Unit 1:第2页"));
		// The call returns the number of saved marks.
		assertEquals(1, db.getRepeatMarkLabels(new java.util.ArrayList<String>()));
		// Playback is paused first, so any play that follows comes from the mark row.
		tapIn(read.bottomBar, read.playButton);
		assertFalse(read.playing);
		tapRow(marks.listView, marks.frame.left, marks.frame.top, 0);
		assertTrue("the mark replays from its first sentence", read.playing && read.currentIndex == 1 && plays(read, "u1_p2.mp3"));

		tapIn(read.topBar, read.markButton);
		assertTrue(read.repeatList.enabled);
		marks = read.repeatList;
		tapIn(marks, marks.editButton);
		tapRow(marks.listView, marks.frame.left, marks.frame.top, 0);
		// The count in brackets is the number of rows selected.
		assertEquals("删除(1)", marks.deleteAllButton.text);
		tapIn(marks, marks.deleteAllButton);
		assertEquals("确认要删除选中的重点句吗？", alertMessage());
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, marks.listView.getItemCount());
		assertEquals(0, db.getRepeatMarkLabels(new java.util.ArrayList<String>()));
	}

	/** Taps choice k of the settings switch for this user.ini key. */
	void choose(SetDialog set, String key, int k)
	{
		fsItemView panel = set.readingPanel;
		for (com.elnelor.fsui.fsSwitch choice : set.readingSwitches)
			if (choice != null && key.equals(choice.getTag())) {
				// Each choice takes an equal share of the switch's width. For a width of 300 and 3
				// choices w is 100, and k = 1 is tapped 150 in.
				float w = choice.bounds.width / choice.getCount();
				host.tap((int) (panel.frame.left + choice.bounds.left + w * k + w / 2), (int) (panel.frame.top + choice.bounds.center.y));
				assertEquals(k, choice.getSelectedIndex());
				return;
			}
		throw new AssertionError("no setting " + key);
	}

	@Test
	public void settingsFromTheShelfAndTheReaderAreSavedToUserIniAndReadBackByTheReader() throws Exception
	{
		MainSchBookDialog shelf = shelf();
		host.tap(AppHost.button(shelf, (View.OnClickListener) AppHost.field(shelf, "setClickListener")));
		SetDialog set = host.waitForTop(SetDialog.class);
		String shown = AppHost.texts(set);
		for (String name : new String[] {"点读方式", "停顿时间", "播放音量", "读中文", "显示中文", "显示点读框", "休息提醒", "后台播放"})
			assertTrue(name, shown.contains(name));
		choose(set, "playSpeed", 0);
		host.tap(AppHost.button(set, "保存"));
		host.waitForTop(MainSchBookDialog.class);
		String ini = new String(java.nio.file.Files.readAllBytes(new java.io.File(host.filesDir, "user.ini").toPath()), "UTF-8");
		// Either spacing around "=" is accepted.
		assertTrue(ini, ini.contains("playSpeed=0") || ini.contains("playSpeed = 0"));

		BookDialog book = host.openBook(shelf);
		tapRow(book.lessonList, 0, 0, 0);
		ReadDialog read = host.waitForTop(ReadDialog.class);
		// Choice 0 of playSpeed shows in the reader as a volume of 0.5.
		assertEquals(0.5f, audio(read).volume, 0);
		tapHot(read, 1);
		assertEquals("the player plays at that volume", 0.5f, shadowOf(player(read)).getLeftVolume(), 0);
		// Hotspot frames are hidden until showHot is switched on.
		assertFalse(read.hotViews[0].enabled);

		tapIn(read.topBar, read.setButton);
		set = host.waitForTop(SetDialog.class);
		choose(set, "showHot", 1);
		choose(set, "readChinese", 0);
		host.tap(AppHost.button(set, "保存"));
		host.waitForTop(ReadDialog.class);
		assertTrue("the hotspot frames show", read.hotViews[0].enabled);
		assertEquals(0, read.readMode);

		// A setui.ini with nine reading items (后台播放 after them) and ten exam items.
		StringBuilder items = new StringBuilder("[ReadSet]\nFields = Name,Text,selItem,defIndex\n");
		for (int i = 0; i < 9; i++)
			items.append(i).append(" = read").append(i).append("|r").append(i).append("|no,yes|0\n");
		items.append("[ExamSet]\nFields = Name,Text,selItem,defIndex\n");
		for (int i = 0; i < 10; i++)
			items.append(i).append(" = exam").append(i).append("|e").append(i).append("|no,yes|0\n");
		// The file is read the next time the settings dialog opens, so it is written before the
		// setButton tap.
		java.nio.file.Files.write(new java.io.File(com.elnelor.common.BaseDB.dataDir + "setui.ini").toPath(), items.toString().getBytes("UTF-8"));
		tapIn(read.topBar, read.setButton);
		set = host.waitForTop(SetDialog.class);
		// Nine items fill indexes 0-8, so the background-play switch comes after them at index 9.
		assertEquals("BackPlay", set.readingSwitches[9].getTag());
		assertEquals(10, set.examCount);
	}

	@Test
	public void theBackKeyLeavesTheTrackListAndTheReaderWithTheirPollingStopped() throws Exception
	{
		ReadDialog read = openLesson(0);
		TrackDialog tracks = new TrackDialog(host.activity, read.resources, read.handler, read.normalFrame);
		read.showDialog(tracks);
		android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
		host.view.dispatchKeyDown(back.getKeyCode(), back);
		// The first back press closes only the track list.
		assertTrue(host.top() == read);
		assertTrue("its polling ends with it", (Boolean) AppHost.field(tracks.ticker, "stopped"));
		host.view.dispatchKeyDown(back.getKeyCode(), back);
		host.waitForTop(BookDialog.class);
		assertTrue((Boolean) AppHost.field(read.refreshTask, "stopped"));
	}

	@Test
	public void aNewSoundReleasesTheOldPlayerAndOneThatCannotBeOpenedIsLeftSilent() throws Exception
	{
		ReadDialog read = openLesson(0);
		tapHot(read, 1);
		MediaPlayer first = player(read);
		tapIn(read.bottomBar, read.nextButton);
		finishTurn(read);
		tapHot(read, 0);
		assertTrue(plays(read, "u1_p3.mp3"));
		// Opening a new sound ends the old player (state END).
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

		// The device cannot open a sound: it stays silent, and play reports it.
		anAudio audio = new anAudio(host.activity, null);
		// The player then throws IOException when given that source.
		ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://" + host.activity.getPackageName() + "/" + soundOf("u1_p2.mp3")), new java.io.IOException("unreadable"));
		audio.playResId(soundOf("u1_p2.mp3"));
		// The player is left unset rather than half opened.
		assertEquals(null, AppHost.field(audio, "player"));
		assertFalse(audio.play());
	}

	@Test
	public void pageOrderAndLessonLocksFollowTheBookData() throws Exception
	{
		BookDialog book = openBook();
		// Page order: 1 is the contents page and has nothing before it; 7 ends the book (Continue row).
		assertEquals(2, db.getNextPage(1));
		assertEquals(4, db.getNextPage(3));
		assertEquals(-1, db.getNextPage(7));
		assertEquals(3, db.getPrevPage(4));
		// Page 1 has no page before it, so the result is 0 or below.
		assertTrue(db.getPrevPage(1) <= 0);
		// Lessons from the free count on are locked, and the paywall starts at the first one's page.
		book.refreshLockState(1);
		assertTrue(!book.lessons.get(0).finished && book.lessons.get(1).finished && book.lessons.get(2).finished);
		assertEquals(4, db.sectionStart);
		book.refreshLockState(3);
		assertEquals(-1, db.sectionStart);
		// The count goes back to the book's own 2 for the steps that follow.
		book.refreshLockState(2);

		// Back from the first lesson page reaches the contents page, and back again leaves the reader.
		tapRow(book.lessonList, 0, 0, 0);
		ReadDialog read = host.waitForTop(ReadDialog.class);
		tapIn(read.bottomBar, read.prevButton);
		finishTurn(read);
		assertEquals(1, db.currentPage);
		// Continuous play is disabled on the contents page.
		assertFalse("no continuous play on the contents page", read.playButton.enabled);
		tapIn(read.bottomBar, read.prevButton);
		host.waitForTop(BookDialog.class);
	}
}
