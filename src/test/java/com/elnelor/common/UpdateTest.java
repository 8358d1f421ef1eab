/*
 * Checks how HttpUpdate reads its list file from a local folder: loadFileList parses path|size
 * lines, and computeUpdateSize compares each listed size with the local file's and sums the
 * pending ones.
 */
package com.elnelor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** root.ini's entries as HttpUpdate reads them: which listed files it fetches. */
public class UpdateTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	void write(String name, String text) throws Exception
	{
		Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void listedFilesWhoseSizeDiffersArePendingAndTheListEndsAtASection() throws Exception
	{
		// The // line is skipped and [Old] ends the list, so d.txt is never loaded and three
		// entries remain.
		write("root.ini", "// path|size\r\n/books/a.ini|5\r\n/b.txt|9\r\n/c.mp3|100\r\n[Old]\r\n/d.txt|1\r\n");
		write("a.ini", "12345");
		write("b.txt", "old");
		// 95 NUL characters write as 95 UTF-8 bytes against a listed 100: within a tenth, so not
		// pending.
		write("c.mp3", new String(new char[95]));
		HttpUpdate update = new HttpUpdate("http://unused", dir.getRoot().getPath() + "/", "/root.ini");
		assertEquals(3, update.loadFileList());
		// remotePath keeps only the folder part of /books/a.ini.
		assertEquals("/books/", update.fileList.get(0).remotePath);
		// Only b.txt (3 bytes, listed 9) is pending, so the total is its listed 9 and pendingCount
		// is 1.
		assertEquals(9, update.computeUpdateSize());
		assertEquals(1, update.pendingCount);
		assertFalse(update.fileList.get(0).needsUpdate);
		assertTrue(update.fileList.get(1).needsUpdate);
		assertFalse("a media file at nine tenths of its size counts as whole", update.fileList.get(2).needsUpdate);
	}
}
