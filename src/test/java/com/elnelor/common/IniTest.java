/*
 * Checks how the ini-style readers parse small files written to a temporary folder: FileDB and
 * FileTable, CTextDB, ConfigFile and FileCls's single-value helpers. It also covers StrCls
 * splitting and the product, random-word and page loaders of BaseDB and LocalDatabase. Most tests
 * write their text through file(), load the returned path, then assert on rows, values and
 * defaults. The page test alone writes into the static BaseDB.dataDir, which it swaps and
 * restores.
 */
package com.elnelor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnelor.struct.PRODUCT_INFO;
import com.elnelor.struct.WORD_INFO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The rules of the ini readers that the data files rest on, and of StrCls's splitting. */
public class IniTest
{
	/**
	 * TemporaryFolder makes a fresh folder for each test and deletes it afterwards, so files from
	 * one test never reach another.
	 */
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
		// The BOM, the // line and the row written before Fields are all dropped, so BOOK keeps
		// just its two later rows; [Empty] never gets a Fields line, so its row is dropped too.
		db.load(file("\uFEFF[Book]\r\n// a comment\r\n0 = early|row\r\nFields = Name,Title\r\n0 = en3gdeng6a|上册\r\n1 = en3gdeng6b|下册\r\n[Empty]\r\n0 = no|fields\r\n"));
		// Looked up in upper case: table names match without regard to case.
		FileTable book = db.findTable("BOOK");
		assertEquals(2, book.rowCount());
		book.moveFirst();
		// getRowText gives the row's text after "= " unsplit, its fields still joined by '|'.
		assertEquals("en3gdeng6a|上册", book.getRowText());
		assertEquals(0, db.findTable("Empty").rowCount());
		assertNull(db.findTable("Missing"));
	}

	@Test
	public void cTextDbRowsRunFromZeroToTheFirstGap() throws Exception
	{
		CTextDB table = new CTextDB();
		// Row keys run 0, 1, 3: the missing 2 ends the table, so the loop counts two rows and row
		// 3 is never reached.
		table.openFile(file("[Word]\r\nFields = Id,Text\r\n0 = 1|apple\r\n1 = 2|pear\r\n3 = 4|plum\r\n"));
		assertTrue(table.openTable("Word"));
		int rows = 0;
		for (table.first(); !table.isEof(); table.next())
			rows++;
		assertEquals(2, rows);
		// find ignores case, so PEAR matches pear; plum sits past the gap and is not found.
		assertTrue(table.find("Text", "PEAR"));
		assertFalse(table.find("Text", "plum"));
		// getValueAt takes table, row key and zero-based field index, here Text; an absent row key
		// gives empty text.
		assertEquals("apple", table.getValueAt("Word", "0", 1));
		assertEquals("a missing row", "", table.getValueAt("Word", "2", 1));
		assertFalse("a missing table", table.openTable("Lesson"));
	}

	@Test
	public void configFileSectionsAndKeysIgnoreCaseAndAnEmptyValueGivesTheDefault() throws Exception
	{
		// The BookRoot value holds an '=' that must stay in the value, and NoticeInfo has nothing
		// after its '='.
		String path = file("[System]\r\nBookRoot = http://a/b?x=1\r\nNoticeInfo =\r\n[User]\r\nBookRoot = other\r\n");
		ConfigFile config = new ConfigFile();
		config.load(path);
		assertEquals("http://a/b?x=1", config.getString("system", "BOOKROOT", ""));
		assertEquals("none", config.getString("System", "NoticeInfo", "none"));
		// setString adds a key the file lacks; save writes it and reloading the same object reads
		// it back from disk.
		config.setString("SYSTEM", "ForceUpdateInfo", "0,u,m");
		config.save();
		config.load(path);
		assertEquals("0,u,m", config.getString("System", "ForceUpdateInfo", ""));
		// [User] keeps its own BookRoot apart from [System]'s.
		assertEquals("other", config.getString("User", "BookRoot", ""));
	}

	@Test
	public void configFileSavesCommentsAsTheyWereReachesEveryIndexAndRefusesAFolder() throws Exception
	{
		// The // line and the bare "note" line must come back unchanged from save.
		String text = "[System]\r\n// the server\r\nHost = a\r\nnote\r\n[Event]\r\nx = 1\r\ny = 2\r\n";
		String path = file(text);
		ConfigFile config = new ConfigFile();
		assertTrue(config.load(path));
		// getString(section, index) counts a section's keys from zero in file order, so 1 is y.
		assertEquals("2", config.getString("Event", 1));
		config.save();
		// A save with nothing changed rewrites the exact text, \r\n endings included.
		assertEquals(text, new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		assertFalse(config.load(dir.getRoot().getPath()));
	}

	@Test
	public void fileTableAddsRowsAsTheyReadAndFindsThemByTheirValues() throws Exception
	{
		FileDB db = new FileDB();
		// FieldEnc marks Note as the encrypted field, so the row stores StrCls.encrypt output for
		// fruit and findRow matches the decrypted value.
		db.load(file("[Word]\r\nFields = Name,Note,Memo\r\nFieldEnc = 0,1,0\r\n0 = apple|" + StrCls.encrypt("fruit", "") + "|a\r\n"));
		FileTable word = db.findTable("Word");
		assertTrue(word.findRow("Note", "fruit"));
		// setString fills the row being built; addRecord appends it, returns its index 1 and
		// leaves it current, so getString reads pear.
		word.setString("Name", "pear");
		word.setString("Note", "tree");
		assertEquals(1, word.addRecord());
		assertEquals("pear", word.getString("Name"));
		assertTrue(word.findRow("Note", "tree"));
		assertFalse("a field the new row left unset", word.findRow("Memo", "b"));
	}

	@Test
	public void fileClsWritesWholeFilesAndLeavesAMissingFolderAlone() throws Exception
	{
		String path = file("a longer text");
		// The short content replaces the whole file with no tail of the old text; readText gives
		// it back with \r\n after the last line.
		FileCls.writeBytes(path, "short".getBytes(StandardCharsets.UTF_8));
		assertEquals("short\r\n", FileCls.readText(path));
		String missing = dir.getRoot().getPath() + "/none/log.txt";
		// The folder of this path does not exist: appendLine creates nothing and writeIniValue
		// returns false.
		FileCls.appendLine(missing, "a line");
		assertFalse(FileCls.writeIniValue(missing, "System", "Key", "1"));
		assertFalse(new File(missing).exists());
	}

	@Test
	public void aPeerThatClosesWithoutAReplyIsAFailure() throws Exception
	{
		String loopback = InetAddress.getLoopbackAddress().getHostAddress();
		// replying() with no parts reads the request and closes without a reply, which sendMessage
		// reports as empty text and sendFileSmallHeader as false.
		assertEquals("", FileCls.sendMessage(loopback, ServerTest.replying(), "Ping", 2000));
		assertFalse(FileCls.sendFileSmallHeader(loopback, ServerTest.replying(), file("text"), "a.txt", 2000));
	}

	@Test
	public void productsPastThePriceListGetNoCode() throws Exception
	{
		BaseDB db = new BaseDB();
		// loadProducts returns all four rows, yet only the third gets 25 as its code; the fourth,
		// with the same 25 in its row, gets empty text.
		db.productTable.openFile(file("[Product]\r\nFields = ProductId,ServiceRight,Title,Image,URL\r\n"
				+ "0 = a|1|A|a.png|15\r\n1 = b|2|B|b.png|15\r\n2 = c|3|C|c.png|25\r\n3 = d|4|D|d.png|25\r\n"));
		List<PRODUCT_INFO> products = new ArrayList<>();
		assertEquals(4, db.loadProducts(products));
		assertEquals("25", products.get(2).productCode);
		assertEquals("", products.get(3).productCode);
	}

	@Test
	public void randomWordsAreDrawnFromLessonsOfMoreThanAThousandWords() throws Exception
	{
		LocalDatabase db = new LocalDatabase();
		db.setBookId("bk");
		// One lesson of 1200 entries, over a thousand; wordLimit and rng are set directly before
		// loadRandomWords draws five.
		db.wordLessonDb.openFile(file("[Lesson]\r\nFields = Name,Split,WordList\r\n0 = Unit 1|250|" + String.join(";", Collections.nCopies(1200, "1#0")) + "\r\n"));
		db.wordLessonDb.openTable("Lesson");
		db.wordLimit = -1;
		db.rng = new Random();
		assertEquals(5, db.loadRandomWords(new ArrayList<WORD_INFO>(), 5));
	}

	@Test
	public void fileClsIniValuesSkipABomAndKeepEqualsSignsInValues() throws Exception
	{
		// Behind the BOM, the values hold ':' and '=' that must be kept; MallName exists only in
		// [Other].
		String path = file("\uFEFF[System]\r\nDDNS1 = 127.0.0.1:2430\r\nMallUrl = https://m/?a=1\r\n[Other]\r\nMallName = x\r\n");
		// Section and key are matched without regard to case.
		assertEquals("127.0.0.1:2430", FileCls.readIniValue(path, "system", "ddns1", ""));
		assertEquals("https://m/?a=1", FileCls.readIniValue(path, "System", "MallUrl", ""));
		// A key in another section does not count, so the default comes back.
		assertEquals("def", FileCls.readIniValue(path, "System", "MallName", "def"));
		assertEquals(7, FileCls.readIniInt(path, "System", "Missing", 7));
	}

	@Test
	public void splitPaddedFillsMissingAndTrailingCellsWithEmptyText()
	{
		assertArrayEquals(new String[] { "0", "http://u", "", "" }, StrCls.splitPadded("0,http://u,,", ",", 4));
		// More pieces than count are all kept: three cells for a count of 2.
		assertArrayEquals(new String[] { "a", "b", "c" }, StrCls.splitPadded("a|b|c", "|", 2));
		assertArrayEquals(new String[] { "", "" }, StrCls.splitPadded("|", "|", 2));
		// The backslash separator is matched as plain text, giving x and y.
		assertArrayEquals(new String[] { "x", "y" }, StrCls.split("x\\y", "\\"));
	}

	@Test
	public void gotoPageOnAPageWithNoRowStaysWhereItWas() throws Exception
	{
		// dataDir is static and shared by all tests in the JVM, so it is restored in finally even
		// if an assertion fails.
		String saved = BaseDB.dataDir;
		BaseDB.dataDir = dir.getRoot().getPath() + "/";
		try {
			// openPageFiles("bk") reads bk_page.ini from dataDir, which holds pages 1 and 2.
			Files.write(new File(dir.getRoot(), "bk_page.ini").toPath(),
					"[Page]\r\nFields = Page,Image,HotList\r\n0 = 1|p01.jpg|\r\n1 = 2|p02.jpg|\r\n".getBytes(StandardCharsets.UTF_8));
			LocalDatabase db = new LocalDatabase();
			db.setBookId("bk");
			db.openPageFiles("bk");
			assertTrue(db.gotoPage(2));
			// Page 9 has no row: gotoPage returns false and currentPage and currentImage keep page
			// 2's values, the image name prefixed with the book id and '_'.
			assertFalse(db.gotoPage(9));
			assertEquals(2, db.currentPage);
			assertEquals("bk_p02.jpg", db.currentImage);
		} finally {
			BaseDB.dataDir = saved;
		}
	}
}
