package com.elnelor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.elnelor.common.StartLog;
import com.elnelor.dialog.SuggestDialog;
import com.elnelor.fsui.AppHost;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import stub.StandInServer;

/** The shelf's jobs besides the books: suggestion, notice, links, book-file update, forced update, crash-loop log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfTest
{
	/**
	 * Set only by a test's launch; it stays null if a test fails before launching, which is why
	 * tearDown checks it.
	 */
	AppHost host;

	@After
	public void tearDown() throws Exception
	{
		if (host != null)
			host.close();
	}

	/**
	 * mkdirs lets write() run before launch, when the folder may not exist yet; it is the same
	 * folder that launch hands to writeSettings.
	 */
	static File filesDir()
	{
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		dir.mkdirs();
		return dir;
	}

	/**
	 * Replaces the whole file with UTF-8 text and no BOM; tests call it before launch so that the
	 * app reads it as it starts.
	 */
	static void write(String name, String text) throws Exception
	{
		Files.write(new File(filesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A missing file reads as "", so a contains() check fails rather than throwing.
	 */
	static String read(File file) throws Exception
	{
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * Only String fields such as announce and forceUpdate can be set this way; answer is
	 * synchronized and reads them when the next request comes in.
	 */
	static void set(StandInServer server, String field, String value)
	{
		try {
			Field f = StandInServer.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(server, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void suggestionIsStoredShownAndSyncedToTheStandIn() throws Exception
	{
		host = AppHost.launch();
		MainSchBookDialog shelf = host.waitForTop(MainSchBookDialog.class);
		host.tap(AppHost.button(shelf, shelf.suggestClickListener));
		SuggestDialog box = host.waitForTop(SuggestDialog.class);
		fsButton submit = AppHost.button(box, "提交");

		// The edit is still empty here, so this tap must not report success.
		host.tap(submit);
		assertFalse("an empty text does nothing", AppHost.texts(box).contains("留言成功"));

		AppHost.edits(box).get(0).setText("请增加听写功能");
		host.tap(submit);
		assertTrue(AppHost.texts(box).contains("留言成功"));
		assertTrue(read(new File(host.filesDir, "Suggest.ini")).contains("请增加听写功能"));
		// After reporting success the box closes by itself, leaving the shelf on top.
		host.waitFor("the box to close", () -> host.top() == shelf);

		// The map is keyed "table\recId" and holds each synced row, so its toString contains the
		// row's text.
		@SuppressWarnings("unchecked")
		Map<String, String> records = (Map<String, String>) AppHost.field(host.server, "records");
		host.waitFor("the record at the stand-in", () -> records.toString().contains("请增加听写功能"));
		// Accepted: the local table has nothing more to send.
		host.waitFor("the record to be done locally", () -> GlobalCache.database.getRecord("Suggest").equals(""));
	}

	@Test
	public void unbindCodeAsksTheStandInAndTellsItsRefusal() throws Exception
	{
		host = AppHost.launch();
		MainSchBookDialog shelf = host.waitForTop(MainSchBookDialog.class);
		host.tap(AppHost.button(shelf, shelf.suggestClickListener));
		SuggestDialog box = host.waitForTop(SuggestDialog.class);
		// The text is six zeros, which the app does not treat as a suggestion; the test expects it
		// to send Register instead.
		AppHost.edits(box).get(0).setText("000000");
		host.tap(AppHost.button(box, "提交"));
		// The stand-in refuses Register, so the device is not unbound and nothing exits.
		host.waitFor("the reply", () -> host.alert() != null);
		assertTrue(shadowOf(host.alert()).getMessage().toString().contains("操作失败"));
		assertFalse(read(new File(host.filesDir, "Suggest.ini")).contains("000000"));
	}

	@Test
	public void noticeBarOpensTheAnnouncementsLinkAndThePopupCloses() throws Exception
	{
		// A notice popup saved by an earlier Login.
		write("sysconfig.ini", "[System]\r\nNoticeInfo = 0,400,200,10,暑期课程已上线\r\n");
		// writeSettings adds BookRoot to sysconfig.ini but keeps the NoticeInfo line written
		// above.
		host = AppHost.launch();
		MainSchBookDialog shelf = host.waitForTop(MainSchBookDialog.class);
		assertTrue(shelf.noticeEdit.enabled);
		assertEquals("暑期课程已上线", shelf.noticeEdit.getText());
		host.tap(shelf.noticeCloseButton);
		// Closing the popup disables all three of its parts.
		assertFalse(shelf.noticeEdit.enabled || shelf.noticeImage.enabled || shelf.noticeCloseButton.enabled);

		// The next Login brings an announcement with a link.
		set(host.server, "announce", "FFF3C0#5A3A00#新学期活动#https://notice.example/term");
		// Sends a fresh Login, whose reply carries the announce field just set; that field is
		// split on '#', with the bar's text third and its link fourth.
		GlobalCache.syncClient.sendLogin();
		host.waitFor("the announcement on the bar", () -> "新学期活动".equals(shelf.noticeLabel.text) && shelf.noticeButton.enabled);
		host.tap(shelf.noticeButton);
		assertEquals("https://notice.example/term", host.openedLink());
	}

	@Test
	public void moreBooksAndMallOpenTheirLinks() throws Exception
	{
		write("mainconfig.txt", "[System]\r\nMallName = 商城\r\nMallUrl = https://mall.example/\r\n");
		host = AppHost.launch();
		MainSchBookDialog shelf = host.waitForTop(MainSchBookDialog.class);
		// The subject link is built on the web address from the Login reply, so the test waits for
		// it before tapping.
		host.waitFor("the Login reply's web address", () -> !GlobalCache.syncClient.webUrl.equals(""));

		// The mall button takes its text from MallName in mainconfig.txt.
		host.tap(AppHost.button(shelf, "商城"));
		assertEquals("https://mall.example/", host.openedLink());

		host.tap(AppHost.button(shelf, shelf.subjectClickListener));
		AlertDialog confirm = host.alert();
		assertEquals("确定要去下载吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The stand-in has no download for this subject: the server's query page for it opens.
		assertEquals("http://127.0.0.1:" + host.server.getHttpPort() + "/user/queryapp.php?termtype=android&subject=enfrp6",
				host.openedLink());
	}

	@Test
	public void bookFilesListedInRootIniAreFetched() throws Exception
	{
		host = AppHost.launch();
		host.waitForTop(MainSchBookDialog.class);
		File local = new File(host.filesDir, "mainconfig.txt");
		// An IOException while the file is only partly written counts as not yet fetched.
		host.waitFor("mainconfig.txt from the book folder", () -> {
			try {
				return read(local).contains("Served with [System] DDNS1/DDNS2");
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(new File(host.filesDir, "root.ini").isFile());
		// A raw resource bundled with the app reports a size above zero.
		assertTrue("a sound the app holds counts as had", anUtils.getRawSize("hit_mallet.mp3") > 0);
	}

	@Test
	public void forcedUpdateFromLoginShowsTheUpdateDialogWhoseButtonOpensTheLink() throws Exception
	{
		// Three comma-separated parts: a flag, the link to open and the message to show.
		String info = "0,https://update.example/app.apk,请更新到新版本";
		// Saved by the last start's Login; this start's Login still sends it.
		write("sysconfig.ini", "[System]\r\nForceUpdateInfo = " + info + "\r\n");
		host = AppHost.launch(server -> set(server, "forceUpdate", info));
		host.waitForTop(MainSchBookDialog.class);
		host.waitFor("the update dialog", () -> host.alert() != null);
		AlertDialog update = host.alert();
		assertEquals("请更新到新版本", shadowOf(update).getMessage().toString());
		// Its negative button is GONE, so the user cannot cancel the update.
		assertEquals("a forced update can't be cancelled", View.GONE, update.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("https://update.example/app.apk", host.openedLink());
		assertEquals(info, GlobalCache.database.getSystemString("ForceUpdateInfo", ""));
	}

	@Test
	public void threeUncleanStartsShowTheLastStartLogAndClearIt() throws Exception
	{
		File log = new File(filesDir(), "start.log");
		StartLog earlier = new StartLog();
		// Three starts that each log a line and never end cleanly, which is what three crashed
		// starts leave behind.
		for (int i = 0; i < 3; i++) {
			earlier.start(log.getPath());
			earlier.writeLog("start " + i);
		}
		host = AppHost.launch();
		BaseDialog screen = host.waitForTop(MainSchBookDialog.class);
		assertTrue(AppHost.texts(screen).contains("由于APP启动连续三次闪退"));
		// The pixel at x=2 halfway down the screen lies on the log screen's white background.
		assertEquals("black text stands on white", android.graphics.Color.WHITE, host.screenshot().getPixel(2, host.view.getHeight() / 2));
		assertTrue(AppHost.edits(screen).get(0).getText().contains("start 2"));
		// Once shown, the log file is deleted.
		assertFalse(log.exists());
	}
}
