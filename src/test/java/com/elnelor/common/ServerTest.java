package com.elnelor.common;

import static org.junit.Assert.assertEquals;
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

/** The server stand-in and the request queue: what goes out, what comes back, and a lost link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest
{
	static final String ANNOUNCEMENT = "本机替身服务器在线：会员可免费注册并登录。";

	AppHost host;

	@After
	public void tearDown() throws Exception
	{
		if (host != null)
			host.close();
	}

	MainSchBookDialog shelf() throws Exception
	{
		host = AppHost.launch();
		return host.waitForTop(MainSchBookDialog.class);
	}

	/** Opens the login dialog from the shelf and submits an account. */
	LoginDialog logIn(MainSchBookDialog shelf, String account, String password) throws Exception
	{
		host.tap(AppHost.button(shelf, (View.OnClickListener) AppHost.field(shelf, "loginClickListener")));
		return host.logIn(account, password);
	}

	@Test
	public void loginAtStartReachesTheStandInAndItsAnnouncementShowsOnTheNoticeBar() throws Exception
	{
		MainSchBookDialog shelf = shelf();
		host.waitFor("the announcement", () -> AppHost.texts(shelf).contains(ANNOUNCEMENT));
		assertEquals(1, GlobalCache.syncClient.linkState);
		assertEquals(ANNOUNCEMENT, GlobalCache.database.getSystemString("AnnounceInfo", "").split("#")[2]);
	}

	@Test
	public void aRefusedReplyReachesTheDialogThatAsked() throws Exception
	{
		MainSchBookDialog shelf = shelf();
		LoginDialog login = logIn(shelf, "nobody01", "nothing1");
		assertEquals("帐号不存在或未登录", host.alertText());
		assertTrue(host.top() == login);
		assertEquals("", GlobalCache.database.account.phone);
	}

	@Test
	public void aDroppedConnectionIsCountedAndEachRequestFailsToConnect() throws Exception
	{
		MainSchBookDialog shelf = shelf();
		host.waitFor("the link", () -> GlobalCache.syncClient.linkState == 1);
		host.server.stop();
		BaseDialog login = logIn(shelf, "reader01", "read1234");
		for (int i = 1; i <= 3; i++) {
			assertEquals("连接服务器失败", host.alertText());
			assertEquals(i, GlobalCache.syncClient.failCount);
			assertEquals(i < 3 ? 1 : 2, GlobalCache.syncClient.linkState);
			if (i < 3)
				host.tap(AppHost.button(login, "登录"));
		}
		assertEquals("", GlobalCache.database.account.phone);
	}
}
