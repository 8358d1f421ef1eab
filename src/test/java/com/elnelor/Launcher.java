package com.elnelor;

import com.elnelor.fsui.AppHost;
import com.elnelor.main.MainSchBookDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs MainActivity on Robolectric's device with the server stand-in, waits for the
 * book shelf and writes the screen to a PNG. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		AppHost host = AppHost.launch();
		host.waitForTop(MainSchBookDialog.class);
		// Half a second after the shelf is on top, before idling and capturing the screen.
		Thread.sleep(500);
		host.idle();
		// target/start.png resolves against the working directory the run starts in.
		File png = host.savePng(host.screenshot(), new File("target/start.png").getAbsoluteFile());
		System.out.println("Screen: " + png);
		host.close();
	}
}
