package com.elnelor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.elnelor.dialog.BookDialog;
import com.elnelor.en3gdeng6.MainActivity;
import com.elnelor.fsui.AppHost;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	/**
	 * Left null by the permission test, which builds MainActivity without AppHost, so tearDown
	 * skips close for it.
	 */
	AppHost host;

	@After
	public void tearDown() throws Exception
	{
		if (host != null)
			host.close();
	}

	@Test
	public void splashGivesWayToShelfAndACoverOpensTheBook() throws Exception
	{
		host = AppHost.launch();
		// The surface's size is the screen size that the dialogs lay out by.
		assertEquals(host.view.getWidth(), anUtils.screenWidth, 0);
		// Because launch runs the looper idle, the splash may already have handed over to the
		// shelf by now.
		assertTrue(host.top() instanceof StartDialog || host.top() instanceof MainSchBookDialog);

		MainSchBookDialog shelf = host.waitForTop(MainSchBookDialog.class);
		fsButton cover = AppHost.button(shelf, shelf.bookClickListener);
		assertNotNull("a book cover on the shelf", cover);
		// The shelf draws: its cover is not the background's colour.
		Bitmap screen = host.screenshot();
		// The pixel at (2, 2) stands for the background.
		assertNotEquals(screen.getPixel(2, 2), screen.getPixel(cover.bounds.center.x, cover.bounds.center.y));

		host.tap(cover);
		host.waitForTop(BookDialog.class);
	}

	@Test
	public void aMissingPermissionIsToldAndAKeyAfterTheAlertIsDismissedDoesNoHarm() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// An empty requestedPermissions makes the app find no network permission when it starts.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("没有网络权限，请进入设置打开应用网络权限", shadowOf(alert).getMessage().toString());
		alert.cancel();
		// A key press after the alert has been cancelled must not throw; the test has no assertion
		// of its own here.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
	}
}
