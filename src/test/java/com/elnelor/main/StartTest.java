package com.elnelor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.elnelor.dialog.BookDialog;
import com.elnelor.fsui.AppHost;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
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
		assertTrue(host.top() instanceof StartDialog || host.top() instanceof MainSchBookDialog);

		MainSchBookDialog shelf = host.waitForTop(MainSchBookDialog.class);
		fsButton cover = AppHost.button(shelf, shelf.bookClickListener);
		assertNotNull("a book cover on the shelf", cover);
		// The shelf draws: its cover is not the background's colour.
		Bitmap screen = host.screenshot();
		assertNotEquals(screen.getPixel(2, 2), screen.getPixel(cover.bounds.center.x, cover.bounds.center.y));

		host.tap(cover);
		host.waitForTop(BookDialog.class);
	}
}
