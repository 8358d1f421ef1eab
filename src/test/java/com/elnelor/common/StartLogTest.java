/*
 * Checks StartLog's crash-loop flag on a log file in a temporary folder: starts without a clean
 * exit add up, and markCleanExit resets the count.
 */
package com.elnelor.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class StartLogTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void theFourthStartAfterThreeUncleanOnesIsACrashLoopAndACleanExitResetsTheCount() throws Exception
	{
		String path = new File(dir.getRoot(), "start.log").getPath();
		StartLog log = new StartLog();
		for (int i = 0; i < 3; i++) {
			log.start(path);
			assertFalse(log.crashLoopDetected);
		}
		log.start(path);
		assertTrue(log.crashLoopDetected);
		log.clear();

		log.start(path);
		log.markCleanExit();
		// After the clean exit these three starts stay one short of the four that set the flag.
		for (int i = 0; i < 3; i++)
			log.start(path);
		assertFalse("a clean exit starts the count again", log.crashLoopDetected);
	}
}
