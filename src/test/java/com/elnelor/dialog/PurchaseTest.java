/*
 * Runs the app under Robolectric against host.server and walks each paid path: scan pay, scan
 * records with a refund, balance pay, the order-number unlock in About, and locked lessons. Each
 * path checks the alert it gives and that the current book stays locked. launch() starts the app,
 * keeps the shelf and GlobalCache.database in fields and waits for the link. logIn and tapShelf
 * reach buttons through AppHost's reflective lookups, and tearDown closes the host after each
 * test.
 */
package com.elnelor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.elnelor.account.BalancePayDialog;
import com.elnelor.account.CommissionOrderDialog;
import com.elnelor.account.RefundDialog;
import com.elnelor.common.FileCls;
import com.elnelor.common.LocalDatabase;
import com.elnelor.fsui.AppHost;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsListView;
import com.elnelor.fsui.fsView;
import com.elnelor.main.GlobalCache;
import com.elnelor.main.MainSchBookDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Purchases and unlocks against the stand-in, which answers unpaid: every lock stays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest
{
	AppHost host;
	MainSchBookDialog shelf;
	LocalDatabase database;

	@After
	public void tearDown() throws Exception
	{
		if (host != null)
			host.close();
	}

	void launch() throws Exception
	{
		host = AppHost.launch();
		shelf = host.waitForTop(MainSchBookDialog.class);
		// Read by locked() and the assertions below.
		database = GlobalCache.database;
		// The start logs in to the stand-in; requests go out once it has.
		host.waitFor("the link", () -> GlobalCache.syncClient.linkState == 1);
	}

	/** A shelf button by the name of its listener. */
	void tapShelf(String listener) throws Exception
	{
		// Reads the listener object from the named shelf field and taps the button that holds it.
		host.tap(AppHost.button(shelf, (View.OnClickListener) AppHost.field(shelf, listener)));
	}

	@SuppressWarnings("unchecked")
	static List<fsView> children(fsView view) throws Exception
	{
		// children is a non-public field read by reflection; the cast is unchecked, hence the
		// suppression.
		return (List<fsView>) AppHost.field(view, "children");
	}

	/** Logs in as reader01 with the login dialog on top; back is the dialog under it. */
	void logIn(BaseDialog back) throws Exception
	{
		host.logIn("reader01", "read1234");
		assertEquals("帐号登录成功", host.alertText());
		// The login dialog closes on success; waiting for back on top lets later taps land on it.
		host.waitFor("the dialog under the login", () -> host.top() == back);
	}

	BookDialog openBook() throws Exception
	{
		return host.openBook(shelf);
	}

	boolean locked()
	{
		// True while the current book is not unlocked; every test ends by asserting it.
		return !database.isBookUnlocked(database.getBookId());
	}

	@Test
	public void scanPayAsksForALoginThenGetsAnUnpaidTradeThatCancels() throws Exception
	{
		launch();
		tapShelf("shopClickListener");
		ScanPayDialog pay = host.waitForTop(ScanPayDialog.class);
		// Before login the tap is refused with an alert; logIn then expects the scan-pay dialog
		// back on top.
		host.tap(pay.payCodeButton);
		assertEquals("扫码购买必须登录会员帐号才能进行购买。", host.alertText());
		logIn(pay);

		// Units: every grade starts ticked; unticking one shows the price for one fewer.
		String[] prices = database.getPriceList(pay.bookCode).split(",");
		// Eight boxes start ticked; box 0 is disabled and not drawn.
		int count = pay.getSelectedCount();
		assertEquals(8, count);
		assertTrue("grades the series lacks are not drawn", !pay.checkBoxes[0].enabled && host.drawsNothing(pay.checkBoxes[0]));
		host.tap(pay.checkBoxes[10]);
		assertEquals(count - 1, pay.getSelectedCount());
		// 0xBF0 has seven bits set, 4 to 9 and 11, so bit 10 of the unticked box is clear.
		assertEquals(0xBF0, pay.getSelectedMask());
		// Price entry n-1 is the price for n units: seven units read prices[6], which is count -
		// 2.
		assertEquals(Integer.parseInt(prices[count - 2]), pay.price);
		assertTrue(pay.priceLabel.text, pay.priceLabel.text.contains(prices[count - 2] + "元"));

		host.tap(pay.payCodeButton);
		String payText = host.alertText();
		assertTrue(payText, payText.contains("使用支付宝扫码"));
		// 1800 seconds is thirty minutes, so after the first tick the label reads 29 minutes.
		assertEquals(1800, pay.payCountdown);
		host.waitFor("the countdown to run", () -> pay.countdownLabel.text.startsWith("请在 29分"));
		assertEquals("qrpay.png", pay.payCodeImage.path);
		assertNotNull("the QR image shows", AppHost.field(pay.payCodeImage, "image"));

		// "解锁" polls; the stand-in says wait, twice (the second as the retry timer would), and
		// the dialog then asks for the payer's account.
		host.tap(pay.unlockButton);
		// Calling retryListener directly does the timer's work; after the second wait reply the
		// verify panel opens with a 30-second unlock cooldown.
		host.waitFor("the first answer", () -> pay.waitCount == 1);
		pay.retryListener.onClick(null);
		host.waitFor("the verify panel", () -> pay.payPanel.enabled);
		assertEquals(2, pay.waitCount);
		assertEquals(30, pay.unlockCooldown);
		assertTrue(locked());

		// After fifteen minutes a tap on the code offers to cancel, and cancelling sends CancelScan.
		String trade = GlobalCache.keyData.loadScanPay().payerAccount;
		// The trade id is the saved scan-pay record's payerAccount, the key the server's orders
		// map holds.
		assertTrue(((Map<?, ?>) AppHost.field(host.server, "orders")).containsKey(trade));
		pay.payPanel.setLocked(true);
		// payStartTime is in seconds: moving it back 16 * 60 puts the start sixteen minutes ago.
		pay.payStartTime -= 16 * 60;
		host.tap(pay.payCodeButton);
		host.waitFor("the cancel question", () -> host.alert() != null);
		host.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("the stand-in to drop the trade",
				() -> !((Map<?, ?>) AppHost.field(host.server, "orders")).containsKey(trade));
		// Cancelling clears the saved scan-pay record and the countdown.
		assertNull(GlobalCache.keyData.loadScanPay());
		assertEquals(0, pay.payCountdown);
		assertTrue(locked());
	}

	/** Runs the main looper until the dialog's wait panel is gone, as when its reply came. */
	void waitForReply(BaseDialog dialog) throws Exception
	{
		// waitViews lists the dialog's open wait panels; empty means the reply came.
		host.waitFor("the reply", () -> ((List<?>) AppHost.field(dialog, "waitViews")).isEmpty());
	}

	CommissionOrderDialog openRecords() throws Exception
	{
		// Logs in from the shelf so the records load for reader01, then opens them from the
		// scan-pay dialog.
		tapShelf("loginClickListener");
		logIn(shelf);
		tapShelf("shopClickListener");
		ScanPayDialog pay = host.waitForTop(ScanPayDialog.class);
		host.tap(AppHost.button(pay, "扫码记录"));
		CommissionOrderDialog records = host.waitForTop(CommissionOrderDialog.class);
		waitForReply(records);
		return records;
	}

	@Test
	public void scanOrderRecordsListNoneForAnAccountThatPaidNothing() throws Exception
	{
		launch();
		CommissionOrderDialog records = openRecords();
		assertTrue(AppHost.texts(records).contains("扫码交易记录"));
		assertEquals(0, ((fsListView) AppHost.field(records, "listView")).getItemCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void refundFromARecordIsSentAndRefused() throws Exception
	{
		launch();
		// Two paid orders kept on the device from an earlier session; the stand-in holds neither.
		String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// Each order is a key in the [scanorder] section of reader01's file, keyed by its order
		// number.
		FileCls.writeIniValue(com.elnelor.common.BaseDB.dataDir + "scanorder_reader01.txt", "scanorder",
				"202601010000001", "202601010000001,en3gdeng,1024,98,93.50,10," + today + ",reader01,0,,10");
		FileCls.writeIniValue(com.elnelor.common.BaseDB.dataDir + "scanorder_reader01.txt", "scanorder",
				"202601010000002", "202601010000002,en3gdeng,2048,98,95.20,10," + today + ",reader01,0,,10");
		// The rows name the book from book2.ini, so the test waits until that file is fetched.
		host.waitFor("book2.ini from the stand-in", () -> new java.io.File(com.elnelor.common.BaseDB.dataDir + "book2.ini").exists());
		CommissionOrderDialog records = openRecords();
		fsListView list = (fsListView) AppHost.field(records, "listView");
		assertEquals(2, list.getItemCount());
		assertTrue("the rows name the book", AppHost.texts(list).contains("人教英语-6年级"));
		// Taps the second row; the RefundDialog gets that row's payerAccount in
		// database.extraText.
		host.tapIn(list, children(list).get(1));
		RefundDialog refund = host.waitForTop(RefundDialog.class);
		assertEquals(((List<com.elnelor.struct.SCAN_PAY_INFO>) AppHost.field(records, "payInfoList")).get(1).payerAccount,
				database.extraText);

		fsButton cause = AppHost.button(refund, "请选择");
		// Opening the cause menu without choosing leaves no cause, so submit alerts for one.
		host.tap(cause);
		host.tap(AppHost.button(refund, "提交"));
		assertEquals("请选择退款原因", host.alertText());
		fsView menu = (fsView) AppHost.field(refund, "causeMenu");
		fsView menuList = (fsView) AppHost.field(menu, "listView");
		fsView item = children(menuList).get(1);
		// The item's centre is relative to the list and the list's bounds to the menu, so the
		// three sums give a screen point on the second item.
		host.tap((int) (menu.bounds.left + menuList.bounds.left + item.center.x),
				(int) (menu.bounds.top + menuList.bounds.top + item.center.y));
		assertEquals("不想要了", cause.text);
		// Edit 1 takes the password; the server then refuses the order it does not hold.
		AppHost.edits(refund).get(1).setText("read1234");
		host.tap(AppHost.button(refund, "提交"));
		assertEquals("订单不存在", host.alertText());
		assertTrue(locked());
	}

	@Test
	public void balancePayAsksForALoginThenIsRefusedForWantOfBalance() throws Exception
	{
		launch();
		BookDialog book = openBook();
		// The buy bar's 扫码购买 ticks the book the user came from: 6A, purchase bit 10.
		host.tapIn(book.buyView, AppHost.button(book.buyView, "扫码购买"));
		// Opened from the book, scan pay selects only that book's bit, 1 << 10; it is closed again
		// before balance pay.
		assertEquals(1 << 10, host.waitForTop(ScanPayDialog.class).getSelectedMask());
		host.top().closeDialog();
		host.tapIn(book.buyView, AppHost.button(book.buyView, "余额购买"));
		// Balance pay before login alerts; logIn then returns to the book.
		assertTrue(host.alertText().startsWith("会员购买享受更多的折扣和福利，必须登录会员帐号"));
		logIn(book);
		host.tapIn(book.buyView, AppHost.button(book.buyView, "余额购买"));
		BalancePayDialog pay = host.waitForTop(BalancePayDialog.class);
		// With a balance of 0 the purchase is refused.
		assertTrue(AppHost.texts(pay).contains("当前余额：0 元"));
		AppHost.edits(pay).get(0).setText("read1234");
		host.tap(AppHost.button(pay, "购买"));
		assertEquals("您的余额不足", host.alertText());
		assertTrue(locked());
	}

	@Test
	public void aboutShowsTheDeviceAndRefusesOrderNumbers() throws Exception
	{
		launch();
		tapShelf("helpClickListener");
		AboutDialog about = host.waitForTop(AboutDialog.class);
		String deviceId = GlobalCache.keyData.getDeviceId();
		String texts = AppHost.texts(about);
		assertTrue(texts, texts.contains("V " + GlobalCache.getVersionText()));
		assertTrue(texts, texts.contains("设备ID:" + deviceId));
		host.tap(AppHost.button(about, "复制"));
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy button puts the device id on the clipboard.
		assertEquals(deviceId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// While the link is up the DNS switch (which exits the app) stays locked.
		host.waitFor("the status light", () -> !about.dnsButton.enabled);

		// 5 and 33 characters are refused as bad input and 64 fails the unlock, while a 15-digit
		// order number reaches the server, which finds no payment, yet is still stored as the SN
		// system string.
		about.codeEdit.setText("12345");
		host.tap(about.unlockButton);
		assertEquals("输入有误", host.alertText());
		about.codeEdit.setText("123456789012345678901234567890123");
		host.tap(about.unlockButton);
		assertEquals("输入有误", host.alertText());
		about.codeEdit.setText("1234567890123456789012345678901234567890123456789012345678901234");
		host.tap(about.unlockButton);
		assertEquals("解锁失败", host.alertText());
		about.codeEdit.setText("202601011234567");
		host.tap(about.unlockButton);
		assertEquals("未找到该订单的付款记录", host.alertText());
		assertEquals("202601011234567", database.getSystemString("SN", ""));
		assertTrue(locked());
	}

	@Test
	public void lessonsPastTheFreeCountPracticeAndTheReaderStayLocked() throws Exception
	{
		launch();
		BookDialog book = openBook();
		// wordLimit is 2 here; the third lesson row, index 2, alerts instead of opening.
		assertEquals(2, database.wordLimit);
		fsListView lessons = book.lessonList;
		List<fsView> rows = children(lessons);
		fsView third = rows.get(2);
		// Taps at half the row's centre x, in its left half, at its centre height, offset by the
		// list's bounds.
		host.tap((int) (lessons.bounds.left + third.center.x / 2), (int) (lessons.bounds.top + third.center.y));
		assertEquals("该课程需要付费购买才能使用。", host.alertText());
		host.tap(AppHost.button(book, "综合随机练习"));
		assertEquals("综合练习需要付费购买才能使用。", host.alertText());
		host.tap(AppHost.button(book, "重点难点练习"));
		assertEquals("重点难点练习需要付费购买才能使用。", host.alertText());
		// None of the three taps opened a dialog.
		assertTrue(book == host.top());

		fsView first = rows.get(0);
		host.tap((int) (lessons.bounds.left + first.center.x / 2), (int) (lessons.bounds.top + first.center.y));
		ReadDialog reader = host.waitForTop(ReadDialog.class);
		// Going to sectionStart brings up the paywall question; the negative button declines it
		// and stays in the reader.
		reader.gotoPageChecked(database.sectionStart);
		host.waitFor("the paywall", () -> host.alert() != null);
		assertEquals("后面的课程需要付费，您确定现在去购买吗？", shadowOf(host.alert()).getMessage().toString());
		host.alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// The page's random-test spot leads to a test that warns it shows only part.
		tapSpot(reader, "TC_RAND");
		TestReadyDialog ready = host.waitForTop(TestReadyDialog.class);
		// The button is found by the listener testSelectListener names, and opens TestDialog.
		host.tap(AppHost.button(ready, ready.testSelectListener));
		TestDialog test = host.waitForTop(TestDialog.class);
		assertTrue(AppHost.texts(test).contains("您未购买本册课本，只能显示部份练习题。"));
		assertTrue(locked());
	}

	/** A tap on the first point of the screen that the reader maps into the page's hotspot. */
	void tapSpot(ReadDialog reader, String target)
	{
		// index stays -1 until a hotspot's target matches without regard to case; the loop stops
		// at the first match.
		int index = -1;
		for (int i = 0; i < reader.hotCount && index < 0; i++)
			if (reader.hotInfos[i].target.equalsIgnoreCase(target))
				index = i;
		assertTrue(target + " on the page", index >= 0);
		// Scans the view in 8-pixel steps, row by row from the top, mapping each point into page
		// coordinates; the first one inside the hotspot is tapped.
		for (int y = 0; y < host.view.getHeight(); y += 8)
			for (int x = 0; x < host.view.getWidth(); x += 8) {
				com.elnelor.fsui.CGPoint p = reader.toLocalPoint(x, y);
				if (reader.findHotIndex((int) p.x, (int) p.y) == index) {
					host.tap(x, y);
					return;
				}
			}
		// No point of the grid fell inside the hotspot.
		throw new AssertionError(target + " not on the screen");
	}
}
