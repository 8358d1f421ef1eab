/*
 * Runs the app under Robolectric through AppHost, whose host.server answers its requests, to check
 * the announcement after login, a refused login and a lost link. The last two tests call CFSCP and
 * StrCls directly, and replying() gives them and IniTest a one-shot loopback server that sends a
 * reply in timed pieces. Each UI test launches its own host through shelf(), and tearDown closes
 * it.
 */
package com.elnelor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elnelor.account.LoginDialog;
import com.elnelor.fsui.AppHost;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.main.GlobalCache;
import com.elnelor.main.MainSchBookDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import stub.StandInServer;

/** The server stand-in and the request queue: what goes out, what comes back, and a lost link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest
{
	/**
	 * The announcement the server sends; the first test waits for it among the shelf's texts.
	 */
	static final String ANNOUNCEMENT = "本机替身服务器在线：会员可免费注册并登录。";

	AppHost host;

	@After
	public void tearDown() throws Exception
	{
		// host stays null in tests that never launch the app.
		if (host != null)
			host.close();
	}

	MainSchBookDialog shelf() throws Exception
	{
		// waitForTop runs the app until the shelf dialog is on top and returns it.
		host = AppHost.launch();
		return host.waitForTop(MainSchBookDialog.class);
	}

	/** Opens the login dialog from the shelf and submits an account. */
	LoginDialog logIn(MainSchBookDialog shelf, String account, String password) throws Exception
	{
		// The login button is found by its listener, read from the shelf's loginClickListener
		// field; host.logIn then fills in and submits the dialog and returns it.
		host.tap(AppHost.button(shelf, (View.OnClickListener) AppHost.field(shelf, "loginClickListener")));
		return host.logIn(account, password);
	}

	@Test
	public void loginAtStartReachesTheStandInAndItsAnnouncementShowsOnTheNoticeBar() throws Exception
	{
		MainSchBookDialog shelf = shelf();
		host.waitFor("the announcement", () -> AppHost.texts(shelf).contains(ANNOUNCEMENT));
		assertEquals(1, GlobalCache.syncClient.linkState);
		// The stored AnnounceInfo value holds the announcement as its third '#'-separated field.
		assertEquals(ANNOUNCEMENT, GlobalCache.database.getSystemString("AnnounceInfo", "").split("#")[2]);
	}

	@Test
	public void aRefusedReplyReachesTheDialogThatAsked() throws Exception
	{
		MainSchBookDialog shelf = shelf();
		LoginDialog login = logIn(shelf, "nobody01", "nothing1");
		// The refusal shows as an alert while the login dialog stays on top, and no phone is
		// stored.
		assertEquals("帐号不存在或未登录", host.alertText());
		assertTrue(host.top() == login);
		assertEquals("", GlobalCache.database.account.phone);
	}

	@Test
	public void aDroppedConnectionIsCountedAndEachRequestFailsToConnect() throws Exception
	{
		MainSchBookDialog shelf = shelf();
		// Waits for the link before stopping the server, so the failures below come from the
		// dropped connection.
		host.waitFor("the link", () -> GlobalCache.syncClient.linkState == 1);
		host.server.stop();
		BaseDialog login = logIn(shelf, "reader01", "read1234");
		// Each try fails: failCount rises by one per try, linkState stays 1 for the first two and
		// turns 2 on the third; only the first two are followed by another tap on the login
		// button.
		for (int i = 1; i <= 3; i++) {
			assertEquals("连接服务器失败", host.alertText());
			assertEquals(i, GlobalCache.syncClient.failCount);
			assertEquals(i < 3 ? 1 : 2, GlobalCache.syncClient.linkState);
			if (i < 3)
				host.tap(AppHost.button(login, "登录"));
		}
		assertEquals("", GlobalCache.database.account.phone);
	}

	static final String CHECK = "Check,6.5,Phone-x,0123456789abcdef0123456789abcd,null,b,121,:0";

	/** A server on loopback that takes one request and sends these parts of its reply 200 ms apart. */
	static int replying(byte[]... parts) throws Exception
	{
		// Port 0 lets the system choose a free port on loopback with a backlog of 1; the socket
		// listens once built, so the port returned below can be connected to before the thread
		// reaches accept.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// try-with-resources closes both sockets after the last part, which the client sees as
			// end of stream; with no parts that close is the whole reply.
			try (ServerSocket s = server; Socket client = s.accept()) {
				// One read takes the request unchecked; each part then follows a 200 ms pause, so
				// the client gets the reply in pieces.
				client.getInputStream().read(new byte[65535]);
				for (byte[] part : parts) {
					Thread.sleep(200);
					client.getOutputStream().write(part);
				}
			} catch (Exception e) {
				// Errors are only printed; the client just sees a missing reply.
				e.printStackTrace();
			}
		}).start();
		return server.getLocalPort();
	}

	@Test
	public void aReplyIsReadWholeEvenInPiecesAndAMissingOrBadOneIsAFailure() throws Exception
	{
		String loopback = InetAddress.getLoopbackAddress().getHostAddress();
		// StandInServer serves files from the stubs folder on a port it chooses, read back by
		// getPort; stop sits in finally so a failed assertion leaves nothing listening.
		StandInServer server = new StandInServer(new File("stubs"), 0, 0);
		server.start();
		try {
			assertEquals("success", new String(new CFSCP().requestPayload(loopback, server.getPort(), CHECK, 5000), StandardCharsets.UTF_8));
		} finally {
			server.stop();
		}
		// The reply is cut after eight bytes into two writes 200 ms apart; sendMessage still
		// returns the joined success|1.
		byte[] head = { 0, 13, (byte) 0xFC, 0, 's', 'u', 'c', 'c' }, rest = "ess|1".getBytes(StandardCharsets.UTF_8);
		assertEquals("success|1", new CFSCP().sendMessage(loopback, replying(head, rest), CHECK, 5000));
		assertEquals("closed without a reply", "", new CFSCP().sendMessage(loopback, replying(), CHECK, 5000));
		// A reply whose third byte differs from head's is refused as empty text.
		byte[] badTag = { 0, 5, (byte) 0xFD, 0, 'x' };
		assertEquals("", new CFSCP().sendMessage(loopback, replying(badTag), CHECK, 5000));
	}

	@Test
	public void stringHelpersAndTheMessageQueue() throws Exception
	{
		assertEquals("2014-02-12 23:00:00", StrCls.formatTimestamp(Timestamp.valueOf("2014-02-12 23:00:00")));
		assertEquals("中文", StrCls.recodeIso88591ToGbk(new String("中文".getBytes("GBK"), "ISO8859_1")));
		assertEquals(new String("中文".getBytes("gb2312"), "ISO8859_1"), StrCls.recodeGb2312ToIso88591("中文"));
		// setField replaces the zero-based field 1; past the end, "a" grows empty fields, giving
		// a,,c.
		assertEquals("1.0-2.0,3.5-4.0", StrCls.setField("1.0-2.0,0.0-0.0", ",", 1, "3.5-4.0"));
		assertEquals("a,,c", StrCls.setField("a", ",", 2, "c"));
		// addMonths moves across year boundaries both ways, keeping day and time; the forward case
		// expects a month written without a leading zero.
		assertEquals("2013-12-12 23:00:00", StrCls.addMonths("2014-02-12 23:00:00", -2));
		assertEquals("2013-12-01 00:00:00", StrCls.addMonths("2014-12-01 00:00:00", -12));
		assertEquals("2015-2-12 23:00:00", StrCls.addMonths("2014-11-12 23:00:00", 3));
		assertTrue(StrCls.isEmail("li.ming@mail.example.com"));
		// A domain part without a dot is refused.
		assertFalse(StrCls.isEmail("liming@example"));

		// getQueue by the same name reaches the queue already holding the message, so one sent
		// before the reader looks is kept.
		MsgCenter center = new MsgCenter();
		center.getQueue("pay").sendMessage("PayInfo", "success|1");
		assertEquals("a message posted before the reader looks the queue up", "success|1", center.getQueue("pay").getMessage().body);
	}
}
