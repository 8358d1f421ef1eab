package com.elnelor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The rules of the ini readers that the data files rest on, and of StrCls's splitting. */
public class IniTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	String file(String text) throws Exception
	{
		File f = dir.newFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void fileDbTablesTakeRowsOnlyAfterTheirFields() throws Exception
	{
		FileDB db = new FileDB();
		db.load(file("\uFEFF[Book]\r\n// a comment\r\n0 = early|row\r\nFields = Name,Title\r\n0 = en3gdeng6a|上册\r\n1 = en3gdeng6b|下册\r\n[Empty]\r\n0 = no|fields\r\n"));
		FileTable book = db.findTable("BOOK");
		assertEquals(2, book.rowCount());
		book.moveFirst();
		assertEquals("en3gdeng6a|上册", book.getRowText());
		assertEquals(0, db.findTable("Empty").rowCount());
		assertNull(db.findTable("Missing"));
	}

	@Test
	public void cTextDbRowsRunFromZeroToTheFirstGap() throws Exception
	{
		CTextDB table = new CTextDB();
		table.openFile(file("[Word]\r\nFields = Id,Text\r\n0 = 1|apple\r\n1 = 2|pear\r\n3 = 4|plum\r\n"));
		assertTrue(table.openTable("Word"));
		int rows = 0;
		for (table.first(); !table.isEof(); table.next())
			rows++;
		assertEquals(2, rows);
		assertTrue(table.find("Text", "PEAR"));
		assertFalse(table.find("Text", "plum"));
		assertFalse("a missing table", table.openTable("Lesson"));
	}

	@Test
	public void configFileSectionsAndKeysIgnoreCaseAndAnEmptyValueGivesTheDefault() throws Exception
	{
		String path = file("[System]\r\nBookRoot = http://a/b?x=1\r\nNoticeInfo =\r\n[User]\r\nBookRoot = other\r\n");
		ConfigFile config = new ConfigFile();
		config.load(path);
		assertEquals("http://a/b?x=1", config.getString("system", "BOOKROOT", ""));
		assertEquals("none", config.getString("System", "NoticeInfo", "none"));
		config.setString("SYSTEM", "ForceUpdateInfo", "0,u,m");
		config.save();
		config.load(path);
		assertEquals("0,u,m", config.getString("System", "ForceUpdateInfo", ""));
		assertEquals("other", config.getString("User", "BookRoot", ""));
	}

	@Test
	public void fileClsIniValuesSkipABomAndKeepEqualsSignsInValues() throws Exception
	{
		String path = file("\uFEFF[System]\r\nDDNS1 = 127.0.0.1:2430\r\nMallUrl = https://m/?a=1\r\n[Other]\r\nMallName = x\r\n");
		assertEquals("127.0.0.1:2430", FileCls.readIniValue(path, "system", "ddns1", ""));
		assertEquals("https://m/?a=1", FileCls.readIniValue(path, "System", "MallUrl", ""));
		assertEquals("def", FileCls.readIniValue(path, "System", "MallName", "def"));
		assertEquals(7, FileCls.readIniInt(path, "System", "Missing", 7));
	}

	@Test
	public void splitPaddedFillsMissingAndTrailingCellsWithEmptyText()
	{
		assertArrayEquals(new String[] { "0", "http://u", "", "" }, StrCls.splitPadded("0,http://u,,", ",", 4));
		assertArrayEquals(new String[] { "a", "b", "c" }, StrCls.splitPadded("a|b|c", "|", 2));
		assertArrayEquals(new String[] { "", "" }, StrCls.splitPadded("|", "|", 2));
		assertArrayEquals(new String[] { "x", "y" }, StrCls.split("x\\y", "\\"));
	}

	@Test
	public void gotoPageOnAPageWithNoRowStaysWhereItWas() throws Exception
	{
		String saved = BaseDB.dataDir;
		BaseDB.dataDir = dir.getRoot().getPath() + "/";
		try {
			Files.write(new File(dir.getRoot(), "bk_page.ini").toPath(),
					"[Page]\r\nFields = Page,Image,HotList\r\n0 = 1|p01.jpg|\r\n1 = 2|p02.jpg|\r\n".getBytes(StandardCharsets.UTF_8));
			LocalDatabase db = new LocalDatabase();
			db.setBookId("bk");
			db.openPageFiles("bk");
			assertTrue(db.gotoPage(2));
			assertFalse(db.gotoPage(9));
			assertEquals(2, db.currentPage);
			assertEquals("bk_p02.jpg", db.currentImage);
		} finally {
			BaseDB.dataDir = saved;
		}
	}
}
