/*
 * Drives the account screens through the running app: each test launches it with AppHost, waits
 * for the MainSchBookDialog shelf, then taps buttons, types into fsEdit boxes and reads the alert
 * each step raises. The results are checked against GlobalCache.database.account and against the
 * requests the server object logged. The helpers share the host and shelf fields, so start (or
 * openRecovery, which calls it) must run before any other helper. The tests rely on accounts the
 * server already holds, reader01 and tutor01, and on reader01 being registered under tutor01's
 * referral code.
 */
package com.elnelor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elnelor.common.BaseDB;
import com.elnelor.common.FileCls;
import com.elnelor.common.LocalDatabase;
import com.elnelor.dialog.BookDialog;
import com.elnelor.dialog.ScanPayDialog;
import com.elnelor.fsui.AppHost;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsListView;
import com.elnelor.fsui.fsMsgView;
import com.elnelor.fsui.fsView;
import com.elnelor.main.GlobalCache;
import com.elnelor.main.MainSchBookDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.StandInServer;

/** The account jobs, reached with taps from the shelf's "会员登录" button, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest
{
	/**
	 * Assigned by start and replaced by the relaunch in levelChangeIsAnnouncedAtTheNextStart; it
	 * stays null if a test throws before launching.
	 */
	AppHost host;
	/**
	 * The top dialog found by start; a relaunch does not refresh it, so after one the test uses
	 * host.top() instead.
	 */
	MainSchBookDialog shelf;

	/**
	 * Runs after every test, pass or fail; the null check covers a test that threw before start
	 * assigned host.
	 */
	@After
	public void tearDown() throws Exception
	{
		if (host != null)
			host.close();
	}

	/**
	 * Must be the first call of a test, since every helper below dereferences host and shelf.
	 */
	void start() throws Exception
	{
		host = AppHost.launch();
		shelf = host.waitForTop(MainSchBookDialog.class);
	}

	/**
	 * Looks the button up by its text within parent, taps it and returns the text of the alert the
	 * tap raised.
	 */
	String tapForAlert(fsView parent, String button) throws Exception
	{
		host.tap(AppHost.button(parent, button));
		return host.alertText();
	}

	/**
	 * Works only while no account is logged in, because only then is the shelf's button labelled
	 * 会员登录.
	 */
	LoginDialog openLogin() throws Exception
	{
		host.tap(AppHost.button(shelf, "会员登录"));
		return host.waitForTop(LoginDialog.class);
	}

	/**
	 * Types through the on-screen keyboard rather than calling setText, so the key taps themselves
	 * are exercised. The getText check proves that every key reached the account box, and the
	 * final wait needs the shelf on top, which is where a successful login returns.
	 */
	void login(String name, String password) throws Exception
	{
		LoginDialog dialog = openLogin();
		type(dialog.accountEdit, name);
		type(dialog.passwordEdit, password);
		assertEquals(name, dialog.accountEdit.getText());
		assertEquals("帐号登录成功", tapForAlert(dialog, "登录"));
		host.waitForTop(MainSchBookDialog.class);
	}

	/** Taps the box, then each key of the text on the app's keyboard, switching its mode for a key that isn't showing. */
	void type(fsEdit box, String text)
	{
		// Tapping the box first makes it the target of the shared GlobalCache.keyBoard.
		host.tap(box);
		fsKeyBoard keyBoard = GlobalCache.keyBoard;
		for (char c : text.toCharArray()) {
			fsButton key;
			// Taps 切换 until the key labelled c is showing; the number of attempts is not limited,
			// so c must exist in one of the keyboard's modes.
			while ((key = AppHost.button(keyBoard, String.valueOf(c))) == null)
				host.tapIn(keyBoard, AppHost.button(keyBoard, "切换"));
			// tapIn is used because the keys are placed within the keyboard, not in screen pixels.
			host.tapIn(keyBoard, key);
		}
	}

	AccountDialog openAccount() throws Exception
	{
		// Keeps the current record object so the wait detects the re-login's reply by identity:
		// the reply installs a new object even when its fields are unchanged.
		Object stored = GlobalCache.database.account;
		host.tap(AppHost.button(shelf, "会员中心"));
		AccountDialog dialog = host.waitForTop(AccountDialog.class);
		// the re-login's reply replaces the stored record
		host.waitFor("the re-login", () -> GlobalCache.database.account != stored);
		return dialog;
	}

	/** A tap on row i of a list (rows are placed within the list). */
	void tapRow(fsListView list, int i)
	{
		// Rows are placed relative to the list, hence tapIn rather than tap.
		host.tapIn(list, list.getItem(i));
	}

	/** The stand-in's last request of the command, once it came. */
	String requestOf(String command) throws Exception
	{
		// Reads the server's private requests list by reflection; each entry's toString begins
		// with the command name and a comma.
		java.util.List<?> requests = (java.util.List<?>) AppHost.field(host.server, "requests");
		// A one-element array, so that the lambda can store the match in it.
		String[] last = new String[1];
		// Polls until a matching request exists; each pass scans the whole list, so last[0] ends
		// up holding the newest match, and the iteration holds the server's monitor.
		host.waitFor(command, () -> {
			synchronized (host.server) {
				for (Object request : requests)
					if (request.toString().startsWith(command + ","))
						last[0] = request.toString();
			}
			return last[0] != null;
		});
		return last[0];
	}

	/** Types into a password panel and taps its "确定" (the panel's controls are placed within it). */
	void confirmPanel(fsMsgView panel, String typed) throws Exception
	{
		((fsEdit) AppHost.field(panel, "inputEdit")).setText(typed);
		// The text is set directly rather than typed, because only the confirm path of the panel
		// is under test; its controls are placed within the panel, hence tapIn.
		host.tapIn(panel, AppHost.button(panel, "确定"));
	}

	@Test
	public void loginInputChecksRefuseBadInput() throws Exception
	{
		// The local checks run in a fixed order: an empty account fails the 4-character minimum
		// first, and "reader01" with an empty password stops at 密码错误 before any request is sent.
		// "wrong123" passes every local check, so that refusal comes from the server.
		start();
		LoginDialog dialog = openLogin();
		assertEquals("帐号最少4个字符", tapForAlert(dialog, "登录"));
		dialog.accountEdit.setText("reader01");
		assertEquals("密码错误", tapForAlert(dialog, "登录"));
		dialog.passwordEdit.setText("密码密码");
		assertEquals("密码存在非法字符", tapForAlert(dialog, "登录"));
		dialog.passwordEdit.setText("wrong123");
		assertEquals("the stand-in refuses a wrong password", "密码错误", tapForAlert(dialog, "登录"));
		// The record keeps the account name in phone, as loginStoresTheAccountForTheNextStart
		// shows, so an empty phone means no login was saved.
		assertEquals("", GlobalCache.database.account.phone);
		// password recovery needs an account name first
		dialog.accountEdit.setText("");
		assertEquals("请输入会员帐号或手机号", tapForAlert(dialog, "找回密码"));
		dialog.accountEdit.setText("abc");
		assertEquals("您输入的会员帐号或手机号有误", tapForAlert(dialog, "找回密码"));
		dialog.accountEdit.setText("nobody99");
		assertEquals("帐号不存在", tapForAlert(dialog, "找回密码"));
	}

	@Test
	public void loginStoresTheAccountForTheNextStart() throws Exception
	{
		start();
		login("reader01", "read1234");
		assertNotNull("the button becomes the account centre", AppHost.button(shelf, "会员中心"));
		// what the next start reads back
		LocalDatabase next = new LocalDatabase();
		// A fresh LocalDatabase, opened with the same arguments the app uses, reads the saved file
		// back. It stores the account name in phone, the password in email, the nickname in
		// province and the referrer's code in zipCode.
		next.openAccount(GlobalCache.serverUrl, GlobalCache.keyData.bundleId, GlobalCache.keyData.deviceId,
				GlobalCache.keyData.deviceId, GlobalCache.tempDir + "," + GlobalCache.downloadDir, GlobalCache.userToken,
				GlobalCache.versionName, null);
		assertEquals("reader01", next.account.phone);
		assertEquals("read1234", next.account.email);
		assertEquals("小读者", next.account.province);
		assertEquals("100002", next.account.zipCode);
	}

	@Test
	public void registerInputChecksRefuseBadInput() throws Exception
	{
		// Each message appears only once every earlier field passes. Email and QQ are optional and
		// are reset to empty after their checks. The referrer "12" fails the local format check,
		// while "999999" passes it and is refused by the server, which leaves the register dialog
		// on top.
		start();
		host.tap(AppHost.button(openLogin(), "注册会员"));
		RegisterDialog r = host.waitForTop(RegisterDialog.class);
		assertEquals("帐号最少4个字符", tapForAlert(r, "注册"));
		r.accountEdit.setText("new user");
		assertEquals("帐号存在非法字符", tapForAlert(r, "注册"));
		r.accountEdit.setText("newuser1");
		assertEquals("密码最少4个字符", tapForAlert(r, "注册"));
		r.passwordEdit.setText("密码密码");
		assertEquals("密码存在非法字符", tapForAlert(r, "注册"));
		r.passwordEdit.setText("new12345");
		assertEquals("密码与确认确密码不相同", tapForAlert(r, "注册"));
		r.confirmPasswordEdit.setText("new12345");
		assertEquals("请填写手机号码", tapForAlert(r, "注册"));
		r.phoneEdit.setText("1390000000x");
		assertEquals("手机号码存在非法字符", tapForAlert(r, "注册"));
		r.phoneEdit.setText("139000");
		assertEquals("非法手机号码", tapForAlert(r, "注册"));
		r.phoneEdit.setText("13900000009");
		r.emailEdit.setText("new@mail");
		assertEquals("Email格式不正确", tapForAlert(r, "注册"));
		r.emailEdit.setText("");
		r.qqEdit.setText("12a");
		assertEquals("QQ号码存在非法字符", tapForAlert(r, "注册"));
		r.qqEdit.setText("");
		r.referrerEdit.setText("12");
		assertEquals("推荐人代码错误", tapForAlert(r, "注册"));
		r.referrerEdit.setText("999999");
		assertEquals("the stand-in knows no such referrer", "推荐人代码不存在", tapForAlert(r, "注册"));
		assertTrue(host.top() == r);
	}

	@Test
	public void registeredAccountLogsIn() throws Exception
	{
		start();
		LoginDialog login = openLogin();
		host.tap(AppHost.button(login, "注册会员"));
		RegisterDialog r = host.waitForTop(RegisterDialog.class);
		r.accountEdit.setText("newuser1");
		r.passwordEdit.setText("new12345");
		r.confirmPasswordEdit.setText("new12345");
		r.phoneEdit.setText("13900000009");
		r.emailEdit.setText("new@mail.com");
		r.referrerEdit.setText("100002");
		assertEquals("帐号注册成功", tapForAlert(r, "注册"));
		// A successful registration returns to the login dialog; its back button, found by its
		// listener, goes back to the shelf, so that login() can open a fresh login dialog.
		host.waitForTop(LoginDialog.class);
		host.tap(AppHost.button(login, login.backHomeClickListener));
		// The new account logs in and carries referrer 100002 in zipCode.
		login("newuser1", "new12345");
		assertEquals("100002", GlobalCache.database.account.zipCode);
	}

	/** From the shelf's login box, 找回密码 for reader01. */
	GetPassDialog openRecovery() throws Exception
	{
		// Calls start itself, so the tests that use it don't.
		start();
		LoginDialog login = openLogin();
		login.accountEdit.setText("reader01");
		host.tap(AppHost.button(login, "找回密码"));
		return host.waitForTop(GetPassDialog.class);
	}

	@Test
	public void recoveredPasswordLogsIn() throws Exception
	{
		GetPassDialog g = openRecovery();
		// The recovery dialog is prefilled with the account name that was typed in the login box.
		assertEquals("reader01", g.editFields[0].getText());
		// This phone number is the one the server checks for reader01;
		// recoverInputChecksRefuseBadInput uses a different one to get a refusal.
		g.editFields[1].setText("13800000001");
		g.newPasswordEdit.setText("newpass1");
		g.confirmPasswordEdit.setText("newpass1");
		assertEquals("重设密码成功", tapForAlert(g, "提交"));
		LoginDialog login = host.waitForTop(LoginDialog.class);
		login.passwordEdit.setText("newpass1");
		assertEquals("帐号登录成功", tapForAlert(login, "登录"));
		assertEquals("reader01", GlobalCache.database.account.phone);
	}

	@Test
	public void recoverInputChecksRefuseBadInput() throws Exception
	{
		GetPassDialog g = openRecovery();
		assertEquals("请填写手机号码", tapForAlert(g, "提交"));
		// This number passes the local phone check; only after the password checks pass does the
		// server refuse it, with 验证信息不正确.
		g.editFields[1].setText("13800000009");
		assertEquals("新密码最少4个字符", tapForAlert(g, "提交"));
		g.newPasswordEdit.setText("密码密码");
		assertEquals("新密码存在非法字符", tapForAlert(g, "提交"));
		g.newPasswordEdit.setText("newpass1");
		assertEquals("新密码与确认确密码不相同", tapForAlert(g, "提交"));
		g.confirmPasswordEdit.setText("newpass1");
		assertEquals("the stand-in checks the phone", "验证信息不正确", tapForAlert(g, "提交"));
	}

	@Test
	public void accountCentreShowsTheRecordAndLinksToTheEditPage() throws Exception
	{
		start();
		login("tutor01", "tutor1234");
		AccountDialog a = openAccount();
		String texts = AppHost.texts(a);
		for (String shown : new String[] { "帐号：\ntutor01\n", "昵称：\n推荐老师\n", "积分：\n0\n", "已绑定设备：\n0 部\n",
				"我的推荐码:100002\n", "余额:0元\n" })
			assertTrue(shown + " in " + texts, texts.contains(shown));
		// the nickname row asks for the password before it opens the edit page
		tapRow(a.itemListView, 1);
		// A wrong password yields only the alert; row 1 is tapped again, and with the right
		// password the link opens, its token being the record's city field.
		confirmPanel(a.passwordDialog, "wrong123");
		assertEquals("密码错误", host.alertText());
		tapRow(a.itemListView, 1);
		confirmPanel(a.passwordDialog, "tutor1234");
		// the page's address is mainconfig's [Recommend] AccountModify
		assertEquals("https://member.example/user/accountmodify.php?accountname=tutor01&token=" + GlobalCache.database.account.city, host.openedLink());
	}

	@Test
	public void failedReloginClearsTheAccount() throws Exception
	{
		start();
		login("reader01", "read1234");
		// the password was changed elsewhere since this device stored it
		GlobalCache.database.account.email = "oldpass1";
		host.tap(AppHost.button(shelf, "会员中心"));
		host.waitForTop(AccountDialog.class);
		assertEquals("密码错误", host.alertText());
		host.waitForTop(MainSchBookDialog.class);
		assertEquals("", GlobalCache.database.account.phone);
		assertEquals("", GlobalCache.database.getUserString("accountInfo", ""));
		assertNotNull(AppHost.button(shelf, "会员登录"));
	}

	@Test
	public void unbindingADeviceNeedsPoints() throws Exception
	{
		start();
		// another tablet of this account was bound before
		java.lang.reflect.Method answer = StandInServer.class.getDeclaredMethod("answer", String.class);
		answer.setAccessible(true);
		answer.invoke(host.server, "AccountBindDevice,6.5,Pad-X,0123456789abcdef0123456789abcd,null,app,121,:reader01|read1234|Pad-X");
		login("reader01", "read1234");
		AccountDialog a = openAccount();
		assertTrue(AppHost.texts(a).contains("1 部"));
		// entered again, as when a dialog above it closes: an ordinary account has no referral labels
		a.onEnter();
		// Row 4 is device unbinding; it costs 20 points, and the alert shows the account has too
		// few.
		tapRow(a.itemListView, 4);
		assertEquals("解绑设备需要扣除20积分,您的积分不足无法解绑。", host.alertText());
	}

	@Test
	public void logoutClearsTheAccountAndItsRights() throws Exception
	{
		start();
		login("reader01", "read1234");
		AccountDialog a = openAccount();
		host.tap(AppHost.button(a, "退出登录"));
		assertEquals("确定要退出当前帐号吗？", host.alertText());
		host.waitForTop(MainSchBookDialog.class);
		assertEquals("", GlobalCache.database.account.phone);
		assertEquals("", GlobalCache.database.getUserString("accountInfo", ""));
		// Logging out also resets the service right to 0.
		assertEquals(0, GlobalCache.keyData.getServiceRight());
		assertNotNull(AppHost.button(shelf, "会员登录"));
	}

	@Test
	public void levelShowsTheReferralAccountsLevel() throws Exception
	{
		start();
		login("tutor01", "tutor1234");
		host.tap(AppHost.button(openAccount(), "会员等级"));
		LevelDialog level = host.waitForTop(LevelDialog.class);
		String texts = AppHost.texts(level);
		assertTrue(texts, texts.contains("普通会员") && texts.contains("成长值：0") && texts.contains("下一等级:黄金会员"));
		// Its pictures are decoded sampled down; what is no picture gives none.
		assertNull(anUtils.decodeSampledResource(anUtils.getRawId("word.ini"), 100, 100));
	}

	@Test
	public void referralIncomeOfNothingSaysSoAndCustomersList() throws Exception
	{
		start();
		login("tutor01", "tutor1234");
		host.tap(AppHost.button(openAccount(), "推荐收益"));
		RecommendDialog r = host.waitForTop(RecommendDialog.class);
		// reader01 registered with tutor01's code
		host.waitFor("the income reply", () -> "1 人".equals(r.customerLabel.text));
		assertEquals("0 元", r.totalIncomeLabel.text);
		// Row 6 reports that there is no income yet, and row 3 opens the customer list, which
		// shows reader01's phone number.
		tapRow(r.listView, 6);
		assertEquals("您目前还没有推荐收益", host.alertText());
		tapRow(r.listView, 3);
		CustomerDialog c = host.waitForTop(CustomerDialog.class);
		host.waitFor("the customer list", () -> AppHost.texts(c).contains("13800000001"));
	}

	@Test
	public void withdrawIsRefusedWithoutBalanceAndRecordsOpen() throws Exception
	{
		start();
		login("tutor01", "tutor1234");
		host.tap(AppHost.button(openAccount(), "提现"));
		TransAlipayDialog t = host.waitForTop(TransAlipayDialog.class);
		assertTrue(AppHost.texts(t).contains("当前余额:0元"));
		// The payout account field is prefilled with a masked account and name.
		assertEquals("tut***com(王**)", t.accountEdit.getText());
		assertEquals("请输入提现金额", tapForAlert(t, "提现"));
		t.amountEdit.setText("abc");
		assertEquals("请输入正确提现金额", tapForAlert(t, "提现"));
		t.amountEdit.setText("50");
		assertEquals("您的余额不足", tapForAlert(t, "提现"));
		// under 100 the fee's 2 元 stay in the balance, whatever the remark
		GlobalCache.database.account.realName = "50";
		t.amountEdit.setText("49");
		t.remarkEdit.setText("refund");
		assertEquals("您提现金额不足100元,需要收取2元手续费，请在余额中保留至少2元。", tapForAlert(t, "提现"));
		host.tap(AppHost.button(t, "提现记录"));
		AccountTransDialog records = host.waitForTop(AccountTransDialog.class);
		assertTrue(AppHost.texts(records).contains("帐户余额交易记录"));
	}

	@Test
	public void levelChangeIsAnnouncedAtTheNextStart() throws Exception
	{
		start();
		login("reader01", "read1234");
		// the stored record still says gold (level 1); the server's Login reply says 0
		GlobalCache.database.account.level = 1;
		GlobalCache.database.saveAccountInfo();
		host.close();
		host = AppHost.launch();
		// The splash builds the shelf on its timer's thread, which sends Login; the reply goes to
		// the top dialog, so the main looper runs once the shelf is up, as on a device, where the
		// reply comes later than here.
		long end = System.currentTimeMillis() + 10000;
		while (!(host.top() instanceof MainSchBookDialog) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// The shelf shows 会员中心 because the account saved before the relaunch was read back.
		assertNotNull("the stored account's button", AppHost.button(host.top(), "会员中心"));
		assertEquals("您的会员级别被降至普通会员。", host.alertText());
		host.waitForTop(AccountDialog.class);
	}

	@Test
	public void accountEditSendsTheChangeAndKeepsTheLogin() throws Exception
	{
		start();
		login("reader01", "read1234");
		// nothing opens the edit page in the app (the centre opens the web page), so the test does
		AccountModifyDialog m = new AccountModifyDialog(host.activity, shelf.resources, shelf.handler, shelf.frame);
		// showDialog pushes the dialog above the shelf on the surface's stack and calls its
		// onEnter, which fills the fields from the record.
		shelf.showDialog(m);
		assertEquals("小读者", m.nicknameEdit.getText());
		assertEquals("", m.emailEdit.getText());
		m.nicknameEdit.setText("读者二");
		m.phoneEdit.setText("13800000001");
		assertEquals("帐号信息修改成功", tapForAlert(m, "提交"));
		host.waitForTop(MainSchBookDialog.class);
		// After the submit, province holds the new nickname, while the login fields phone and
		// email are unchanged.
		assertEquals("读者二", GlobalCache.database.account.province);
		assertEquals("100001", GlobalCache.database.account.nickname);
		assertEquals("reader01", GlobalCache.database.account.phone);
		assertEquals("read1234", GlobalCache.database.account.email);
	}

	@Test
	public void purchaseRecordsAskForWhatCameSinceTheNewestKept() throws Exception
	{
		start();
		login("reader01", "read1234");
		// a scan order and a balance purchase kept on the device from an earlier session
		FileCls.writeIniValue(BaseDB.dataDir + "scanorder_reader01.txt", "scanorder", "202501020000001",
				"202501020000001,en3gdeng,1024,98,93.50,10,2025-01-02 03:04:05,reader01,0,,10");
		FileCls.writeIniValue(BaseDB.dataDir + "account_buy_reader01.txt", "buy", "1001", "1001,余额购买,98,0,2025-01-03 04:05:06,6a,1");
		// The shop button has no text, so it is found through the shelf's private listener.
		host.tap(AppHost.button(shelf, (View.OnClickListener) AppHost.field(shelf, "shopClickListener")));
		host.tap(AppHost.button(host.waitForTop(ScanPayDialog.class), "扫码记录"));
		host.waitForTop(CommissionOrderDialog.class);
		String request = requestOf("TransOrder");
		// The TransOrder request ends with the time of the newest kept scan order, so the server
		// sends only the orders that came after it.
		assertTrue(request, request.endsWith("|scanorder|all|2025-01-02 03:04:05"));
		// Two closes, one for the records dialog and one for ScanPayDialog, bring the shelf back
		// to the top before a book is opened.
		host.top().closeDialog();
		host.top().closeDialog();

		BookDialog book = host.openBook(shelf);
		fsView buyView = (fsView) AppHost.field(book, "buyView");
		// The buy view's buttons are placed within it, hence tapIn.
		host.tapIn(buyView, AppHost.button(buyView, "余额购买"));
		host.tap(AppHost.button(host.waitForTop(BalancePayDialog.class), "购买记录"));
		host.waitForTop(AccountTransDialog.class);
		request = requestOf("AccountTrans");
		// Likewise, AccountTrans asks only for purchases after the newest kept one.
		assertTrue(request, request.endsWith(":buy|2025-01-03 04:05:06"));
	}
}
