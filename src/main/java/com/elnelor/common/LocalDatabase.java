/*
 * Keeps a reader app's per-user and per-book data on disk and in memory, on top of BaseDB's
 * directory and config helpers. openAccount loads user.ini, the user settings and the stored
 * account record. openBook loads the book's table file and lesson table at once, then starts a
 * BookLoadTask thread that opens the page, wave, text, word and word-test tables and the repeat
 * marks, setting dataLoaded only when all of them are open. Page turning, hot spots and wave
 * tracks read those tables together with mainDb's Continue and Dir tables. Quizzes draw words from
 * the lesson and word tables and record marks and errors in the word-test table. The class also
 * parses payment and transaction files and computes member discounts and prices.
 */
package com.elnelor.common;

import com.elnelor.fsui.anUtils;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.ACCOUNT_TRANS_INFO;
import com.elnelor.struct.ACCOUNT_USER;
import com.elnelor.struct.BOOK_INFO;
import com.elnelor.struct.FLOAT_POINT;
import com.elnelor.struct.HOT_INFO;
import com.elnelor.struct.INT_POINT;
import com.elnelor.struct.KEY_VAL;
import com.elnelor.struct.KEY_VALUE;
import com.elnelor.struct.LESSON_INFO;
import com.elnelor.struct.PART_INFO;
import com.elnelor.struct.QUEST_INFO;
import com.elnelor.struct.REPEAT_MARK;
import com.elnelor.struct.SCAN_PAY_INFO;
import com.elnelor.struct.SETUI_INFO;
import com.elnelor.struct.TRACK_INFO;
import com.elnelor.struct.UI_INFO;
import com.elnelor.struct.USERSET_INFO;
import com.elnelor.struct.WORD_INFO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class LocalDatabase extends BaseDB
{
	/**
	 * The book's "_book.ini", loaded by openBook; its Lesson, Part, Continue and Dir tables drive
	 * the lesson lists and page navigation.
	 */
	FileDB mainDb = new FileDB();
	/**
	 * pageDb holds the Page table (Image and HotList per page); waveDb holds waveinfo rows with a
	 * TrackList per wave file. Both are opened by the load thread or by openPageFiles.
	 */
	CTextDB pageDb = new CTextDB();
	CTextDB waveDb = new CTextDB();
	/**
	 * Per-page hot spot labels: section "Page<n>", keyed by the hot spot's position in that page's
	 * HotList.
	 */
	ConfigFile textConfig = new ConfigFile();
	/**
	 * Per-word notes in section WordExt, stored encrypted. The load thread reads this file only on
	 * the non-updating path.
	 */
	ConfigFile wordExtConfig = new ConfigFile();
	/**
	 * Lesson table: each row has a Name, a Split value and a WordList of ';'-separated
	 * "x#wordIndex" items, where the part after '#' is a row of wordDb.
	 */
	CTextDB wordLessonDb = new CTextDB();
	/**
	 * Word table with the columns english, chinese, waveFile, enPos, chPos, enList, chList and
	 * chFill, read by loadWord.
	 */
	CTextDB wordDb = new CTextDB();
	CTextDB wordWaveDb = new CTextDB();
	/**
	 * Per-book WordTest table with the columns word, index, mark and error; the load thread
	 * creates it on a book's first use.
	 */
	CTextDB wordTestDb = new CTextDB();
	ConfigFile repeatConfig = new ConfigFile();
	/**
	 * In-memory copy of the RepeatMark section; addRepeatMark keeps it ordered by startPage, then
	 * startIndex.
	 */
	List<REPEAT_MARK> repeatMarks = new ArrayList<>();
	/**
	 * Loaded from the book's "_book.ini" by each call to loadUiInfo.
	 */
	ConfigFile uiConfig = new ConfigFile();
	public ConfigFile userConfig = new ConfigFile();
	public ACCOUNT_USER account = new ACCOUNT_USER();
	public int examDepth = 0;
	public USERSET_INFO userSettings = new USERSET_INFO();
	public UI_INFO uiInfo = new UI_INFO();
	DebugCls debugLog = new DebugCls("");
	/**
	 * Written by the loader thread and read by others, hence volatile. It is false from openBook
	 * until BookLoadTask finishes, and it stays false if the task throws.
	 */
	public volatile boolean dataLoaded;
	/**
	 * Mirrors userSettings.clickMode after loadUserSettings; setClickMode changes only this copy.
	 */
	int clickMode;
	String bookId;
	String bookTitle;
	String userConfigFile;
	/**
	 * Cycles through 0 to 2 and picks the key DDNS1 to DDNS3 in getDdnsHost.
	 */
	int ddnsIndex;
	public int currentPage;
	public int sectionStart;
	/**
	 * For books that are not Chinese, loadRandomWords stops at this lesson row; a negative value
	 * means no limit.
	 */
	public int wordLimit;
	/**
	 * Lesson row used by getLessonName, getLessonSplit and the modeAll quiz. The load thread
	 * resets it to 0, and findLessonByName moves it.
	 */
	public int currentWordIndex;
	public String currentImage;
	public String resetPassFields;
	/**
	 * Selects the word source in the question builders: modeAll, modeMarked, or random words for
	 * any other value.
	 */
	public int quizMode;
	public int quizLevel;
	public static String bookIniName = "book2.ini";
	/**
	 * Field positions within a '|' line of bookIniName, passed as the column argument of
	 * getBookColumn.
	 */
	public static int labelColumn = 2;
	public static int valueColumn = 6;
	public static int priceColumn = 7;
	public static int pageColumn = 8;
	public static int hintColumn = 9;
	public static int scoreColumn = 10;
	public static int tagColumn = 11;
	public static int noteColumn = 12;
	public static int extraColumn = 13;
	public static int modeAll = 0;
	public static int modeNone = 1;
	public static int modeMarked = 2;
	/**
	 * Question types. They are also the bit positions in a word's errorBits that pickQuestionType
	 * scans.
	 */
	public static int typeListenPick = 0;
	public static int typeListenWrite = 1;
	public static int typeChinesePick = 2;
	public static int typeEnglishPick = 3;
	public static int typeSpellWrite = 4;

	/**
	 * Type given to every question unless quizMode is modeMarked, in which case each word's error
	 * bits choose the type.
	 */
	public int defaultQuestionType;
	public String bookVersion;
	public String bookCode;
	public String extraText;
	public String payCategory;
	public String scanType;
	public int pendingFlag;
	/**
	 * Created, seeded with the current time, only by buildEnglishQuestions and
	 * buildChineseQuestions; randomInt needs one of them to have run first.
	 */
	Random rng;

	class BookLoadTask implements Runnable 
	{
		public BookLoadTask() {
		
		}
		/**
		 * Runs on the thread started by openBook, so every table opened here may still be closed
		 * while the UI thread is already using the object.
		 */
		public void run() {
			try {
				// While updating, the word, word-wave and text files prefer the downloaded ".down"
				// copy and fall back to the installed file; the page and wave files are tried only
				// as ".down". wordExtConfig is not loaded on this path.
				if (GlobalCache.isUpdating) {
					pageDb.openFile(dataDir + bookId + "_pageinfo.txt.down");
					waveDb.openFile(dataDir + bookId + "_waveinfo.txt.down");
					if (wordDb.openFile(dataDir + "wordinfo.txt.down") == false) 
						wordDb.openFile(dataDir + "word.ini");
					if (wordWaveDb.openFile(dataDir + "word_waveinfo.txt.down") == false) 
						wordWaveDb.openFile(dataDir + "word_waveinfo.ini");
					if (textConfig.load(dataDir + bookId + "_txtinfo.txt.down") == false) 
						textConfig.load(dataDir + bookId + "_txt.ini");
				} else {
					pageDb.openFile(dataDir + bookId + "_page.ini");
					waveDb.openFile(dataDir + bookId + "_wave.ini");
					textConfig.load(dataDir + bookId + "_txt.ini");
					wordDb.openFile(dataDir + "word.ini");
					wordWaveDb.openFile(dataDir + "word_wave.ini");
					wordExtConfig.load(dataDir + "wordextenc.ini");
				}
				// The Page table is not opened here; gotoPage and the hot spot methods open "Page"
				// on each call.
				waveDb.openTable("waveinfo");
				// Reset so that lesson lookups for the newly opened book start from its first
				// lesson row.
				currentWordIndex = 0;
				wordDb.openTable("Word");
				wordWaveDb.openTable("waveinfo");
				wordTestDb.openFile(dataDir + bookId + "_wordtest.ini");
				// On a book's first use there is no WordTest table. It is created with its four
				// columns and opened again, so that find and appendRecord work.
				if (wordTestDb.openTable("WordTest") == false) {
					wordTestDb.createTable("WordTest", "word,index,mark,error", "");
					wordTestDb.openTable("WordTest");
				}
				loadRepeatMarks(dataDir + bookId + "_repeatmark.ini");
				// Set last, only after every table is open; an exception anywhere above skips it.
				dataLoaded = true;
			}catch (Exception e) {
				// Errors are printed and swallowed, so dataLoaded stays false and callers that
				// wait on it keep waiting.
				e.printStackTrace();
			}
		}
	};

	public void openAccount(String appDir, String appId, String userId, String token, String phone, 
			String password, String verifyCode, BaseClient client)
	{
		// The app directory and credentials go to BaseDB's initialize. bookCode drops appId's last
		// character, for example "en3a" becomes "en3", so appId must not be empty.
		initialize(appDir, appId, userId, token, phone, password, verifyCode, 1, client);
		ddnsIndex = 0;
		bookCode = appId.substring(0, appId.length() - 1);
		userConfigFile = appDir + "user.ini";
		// userConfig must be loaded before loadUserSettings, which reads its [UserSet] keys.
		userConfig.load(userConfigFile);
		loadUserSettings();
		loadAccountInfo();
		// Starts the idle clock that isIdleTimeout measures.
		resetActivityTime();
	}

	/**
	 * Reads the pipe-separated record written by saveAccountInfo. It is padded to 30 fields, so a
	 * short or empty record still gives empty strings and zeros instead of an index error. Field
	 * 0 repeats the phone (the record's key) and is skipped. The positions must stay in step with
	 * saveAccountInfo.
	 */
	void loadAccountInfo()
	{
		String info = getUserString("accountInfo", "");
		String[] fields = StrCls.splitPadded(info, "|", 30);
		account.phone = fields[1];
		account.province = fields[2];
		account.email = fields[3];
		account.sessionKey = fields[4];
		account.deviceId = fields[5];
		account.createTime = fields[6];
		account.level = StrCls.parseInt(fields[7]);
		account.gender = StrCls.parseInt(fields[8]);
		account.avatar = fields[9];
		account.idCard = fields[10];
		account.token = fields[11];
		account.birthday = fields[12];
		account.realName = fields[13];
		account.nickname = fields[14];
		account.zipCode = fields[15];
		account.score = StrCls.parseInt(fields[16]);
		account.loginCount = StrCls.parseInt(fields[17]);
		account.vipLevel = StrCls.parseInt(fields[18]);
		account.address = fields[19];
		account.remark = fields[20];
		account.city = fields[21];
		account.bindCode = fields[22];
		// Switches to the per-email account file only when a record was stored; otherwise
		// accountConfigFile keeps its earlier value.
		if (StrCls.isEmpty(info) == false)
			accountConfigFile = "account_" + account.email + ".ini";
	}

	/**
	 * Writes nothing while phone is empty. It writes exactly 23 fields (0 to 22) in the order
	 * loadAccountInfo reads them. Field 0 repeats the phone.
	 */
	public void saveAccountInfo()
	{
		if (StrCls.isEmpty(account.phone) == false) {
			// The split of a blank string only provides a 30-slot array; every slot that is joined
			// below is overwritten first.
			String[] fields = StrCls.splitPadded("  ", "|", 30);
			fields[0] = account.phone;
			fields[1] = account.phone;
			fields[2] = account.province;
			fields[3] = account.email;
			fields[4] = account.sessionKey;
			fields[5] = account.deviceId;
			fields[6] = account.createTime;
			fields[7] = StrCls.intToString(account.level);
			fields[8] = StrCls.intToString(account.gender);
			fields[9] = account.avatar;
			fields[10] = account.idCard;
			fields[11] = account.token;
			fields[12] = account.birthday;
			fields[13] = account.realName;
			fields[14] = account.nickname;
			fields[15] = account.zipCode;
			fields[16] = StrCls.intToString(account.score);
			fields[17] = StrCls.intToString(account.loginCount);
			fields[18] = StrCls.intToString(account.vipLevel);
			fields[19] = account.address;
			fields[20] = account.remark;
			fields[21] = account.city;
			fields[22] = account.bindCode;
			String info = StrCls.join(fields, "|", 23);
			setUserString("accountInfo", info);
			// The file name follows the email, so an empty email gives "account_.ini".
			accountConfigFile = "account_" + account.email + ".ini";
		}
	}

	public void setAccount(ACCOUNT_USER value)
	{
		// Keeps the caller's object rather than a copy, so later changes the caller makes reach
		// account without being saved.
		account = value;
		saveAccountInfo();
	}

	/**
	 * Resets every account field and the stored record, and points accountConfigFile back at the
	 * shared "account_config.ini". realName (the balance) is reset to "0", not to an empty string.
	 */
	public void clearAccountInfo()
	{
		account.phone = "";
		account.province = "";
		account.email = "";
		account.sessionKey = "";
		account.deviceId = "";
		account.createTime = "";
		account.level = 0;
		account.gender = 0;
		account.avatar = "";
		account.idCard = "";
		account.token = "";
		account.birthday = "";
		account.realName = "0";
		account.nickname = "";
		account.zipCode = "";
		account.score = 0;
		account.loginCount = 0;
		account.vipLevel = 0;
		account.address = "";
		account.remark = "";
		account.city = "";
		account.bindCode = "";
		setUserString("accountInfo", "");
		accountConfigFile = "account_config.ini";
	}

	public boolean isInReviewPeriod()
	{
		// Times are seconds since the epoch. When no reviewTime is stored, the release date itself
		// is the cutoff, so the period ends once the clock passes it.
		int startTime = (int)(StrCls.parseDate(GlobalCache.releaseDate).getTime() / 1000);
		int stopTime = getSystemInt("reviewTime", startTime);
		// The crash-loop screen starts no client: the device's clock stands in for the server's.
		int curTime = client == null ? (int)(System.currentTimeMillis() / 1000) : ((SyncClient)client).getServerTime();
		return curTime < stopTime;
	}

	/**
	 * True during review, or when more books are hidden: the main dialogs then leave out the
	 * more-books list.
	 */
	public boolean isGuestMode()
	{
		return isInReviewPeriod() || !GlobalCache.showMoreBooks;
	}

	public String getDdnsHost()
	{
		// ddnsIndex 0 to 2 maps to the keys DDNS1 to DDNS3; a missing key falls back to the fixed
		// host name.
		String key = String.format("DDNS%d", ddnsIndex + 1);
		return getSystemString(key, "ddns.example");
	}

	public void nextDdnsIndex()
	{
		// Rotates 0, 1, 2, 0, so a caller can try each configured host in turn.
		ddnsIndex = (ddnsIndex + 1) % 3;
	}

	public String getTextConfig(String type, String def)
	{
		// Returns the whole section named by type from textconfig.txt, or def when the section is
		// missing or empty.
		String value = FileCls.readIniSection(dataDir + "textconfig.txt", type);
		if (StrCls.isEmpty(value) == false)
			return value;
		return def;
	}

	public String getAppId()
	{
		// Read from the AppInfo section of main_book.ini on each call, with no caching; a missing
		// key gives an empty string.
		return FileCls.readIniValue(dataDir + "main_book.ini", "AppInfo", "AppId", "");
	}

	public String getCoAppId()
	{
		return FileCls.readIniValue(dataDir + "main_book.ini", "AppInfo", "coAppId", "");
	}

	public String getBundleId()
	{
		return FileCls.readIniValue(dataDir + "main_book.ini", "AppInfo", "BundId", "");
	}

	public String getBookId()
	{
		return bookId;
	}

	public void setBookId(String value)
	{
		this.bookId = value;
	}

	public void setBookTitle(String value)
	{
		bookTitle = value;
	}

	public String getBookTitle()
	{
		return bookTitle;
	}

	public boolean isBookUnlocked(String bookId)
	{
		// False when the id is missing from main_book.ini's current bookType table, or when
		// keyData grants no service right for the book's tag.
		BOOK_INFO book = new BOOK_INFO();
		if (fillBookInfo(bookId, book) == false)
			return false;
		if (GlobalCache.keyData.checkServiceRight(book.tag) == false)
			return false;
		return true;
	}

	public String stripBookSuffix(String bookId)
	{
		String code;
		// Ids containing "peppa" lose one trailing character and all others lose two; for example
		// "en3ab" becomes "en3". Shorter ids throw.
		if (StrCls.contains(bookId, "peppa"))
			code = bookId.substring(0, bookId.length() - 1);
		else
			code = bookId.substring(0, bookId.length() - 2); 
		return code;
	}

	public int countBits(int value)
	{
		// Tests each of the 32 bit positions, for example 11 (binary 1011) gives 3.
		int count = 0;
		for (int i = 0; i < 32; i++) {
			if (StrCls.testBit(value, i))
				count++;
		}
		return count;
	}

	public String getBookColumn(String code, int column)
	{
		String[] fields;
		List<String> lines = new ArrayList<>();
		// Scans the book list for the first line whose field 3 equals code and returns that line's
		// field column; no match gives an empty string.
		int count = FileCls.readLines(dataDir + bookIniName, lines);
		for (int i = 0; i < count; i++) {
			fields = StrCls.splitPadded(lines.get(i), "|", 20);
			if (fields[3].equals(code)) {
				if (column <= fields.length && fields.length >= 0)
					return fields[column];
				return "";
			}
		}
		return "";
	}

	public String getBookShortName(String bookId)
	{
		String name = getBookColumn(bookId, labelColumn);
		// The label column may hold "short,long"; only the text before the first comma is
		// returned, or the whole text if it has no comma.
		String[] fields = StrCls.splitPadded(name, ",", 2);
		return fields[0];
	}

	public int collectUnitNames(String bookId, int units, List<String> lines)
	{
		int count;
		String text;
		String[] fields;

		// Ids with one of the six subject prefixes get grade names built from the bits in units;
		// for example units 5 (bits 0 and 2) gives "1年级上册" and "2年级上册".
		if (bookId.indexOf("en") == 0 || bookId.indexOf("ch") == 0
				|| bookId.indexOf("ma") == 0 || bookId.indexOf("me") == 0
				|| bookId.indexOf("mc") == 0 || bookId.indexOf("mm") == 0) {
			text = formatGradeNames(units);
			count = StrCls.splitInto(text, ",", lines);
		} else {
			count = 0;
			List<String> list = new ArrayList<>();
			// Other ids use their own unit list, copied from the app's raw resources the first
			// time. Names are appended to lines, which is not cleared.
			if (FileCls.fileExists(dataDir + bookId + ".ini") == false) 
				anUtils.writeRawToFile(bookId + ".ini", dataDir + bookId + ".ini");
			int total = FileCls.readLines(dataDir + bookId + ".ini", list);
			for (int i = 0; i < total; i++) {
				text = list.get(i).trim();
				// Blank or one-character lines and "//" comment lines are skipped.
				if (text.length() < 2)
					continue;
				if (text.length() >= 2 && text.charAt(0) == '/' && text.charAt(1) == '/') 
					continue;
				fields = StrCls.splitPadded(text, "|", 10);
				// Field 6 is the unit's bit position; field 2, the name, is kept when that bit is
				// set in units.
				int order = StrCls.parseInt(fields[6]);
				boolean flag = StrCls.testBit(units, order);
				if (flag) {
					lines.add(fields[2]);
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * 根据键搜索映射表中对应的值。
	 */
	public int findIntByKey(String key, String list)
	{
		String[] items;
		String[] fields;
		int value = 0;
		// The list has the form "key,value;key,value", for example "a,1;b,2" with key "b" gives 2;
		// a key that is not found gives 0.
		items = StrCls.splitPadded(list, ";", 100);
		for (int i = 0; i < items.length; i++) {
			fields = StrCls.splitPadded(items[i], ",", 2);
			if (fields[0].equals(key)) {
				value = StrCls.parseInt(fields[1]);
				break;
			}
		}
		return value;
	}

	/**
	 * The lesson table is opened here, synchronously, so lesson names can be looked up at once;
	 * while GlobalCache.isUpdating is set, from the downloaded ".down" file first.
	 * dataLoaded is cleared before the loader thread starts, so callers can wait for the remaining
	 * tables. The method always returns true.
	 */
	public boolean openBook(String bookId)
	{
		this.bookId = bookId;
		mainDb.load(dataDir + bookId + "_book.ini");
		// The condition short-circuits: when not updating, the ".down" file is never tried; when
		// updating and it fails to open, the installed file is used.
		if (GlobalCache.isUpdating == false || wordLessonDb.openFile(dataDir + bookId + "_wordlessoninfo.txt.down") == false)
			wordLessonDb.openFile(dataDir + bookId + "_wordlessoninfo.ini");
		wordLessonDb.openTable("Lesson");
		// Cleared before the thread starts, because the thread sets it to true; clearing it
		// afterwards could wipe out a finished load.
		dataLoaded = false;
		BookLoadTask task = new BookLoadTask();
		new Thread(task).start();
		return true;
	}

	public void openPageFiles(String bookId)
	{
		// Reopens the installed page and wave files for the given id without changing bookId or
		// opening any table.
		pageDb.openFile(dataDir + bookId + "_page.ini");
		waveDb.openFile(dataDir + bookId + "_wave.ini");
	}

	public void onBookClosed()
	{

	}

	INT_POINT parsePoint(String value)
	{
		INT_POINT point = new INT_POINT();
		// "x,y" becomes a point; the padded split supplies an empty y when the comma is missing.
		String[] fields = StrCls.splitPadded(value, ",", 2);
		point.x = StrCls.parseInt(fields[0]);
		point.y = StrCls.parseInt(fields[1]);
		return point;
	}

	String getUiValue(String device, String key, String def)
	{
		// A value with ';' holds per-device variants: ipad takes part 0, iphone5 part 1, any other
		// device part 2. For example "10;20;30" on "iphone5" gives "20"; a single value serves
		// every device.
		String value = uiConfig.getString("UIInfo", key, def);
		String[] values = StrCls.split(value, ";");
		if (values.length != 1) {
			if (device.equals("ipad"))
				value = values[0];
			else if (device.equals("iphone5"))
				value = values[1];
			else
				value = values[2];
		}
		return value;
	}

	int getUiInt(String device, String key, int def)
	{
		// The int default is turned into text so that it goes through the same device selection as
		// stored values.
		String value = getUiValue(device, key, Integer.toString(def));
		return StrCls.parseInt(value);
	}

	INT_POINT getUiPoint(String device, String key)
	{
		String value = getUiValue(device, key, "0,0");
		return parsePoint(value);
	}

	public void loadUiInfo(String device)
	{
		// uiConfig is reloaded from the current book's file on each call, so bookId must already
		// be set.
		uiConfig.load(dataDir + bookId + "_book.ini");
		uiInfo.imageWidth = getUiInt(device, "ImgWidth", 640);
		uiInfo.imageHeight = getUiInt(device, "ImgHeight", 930);
		uiInfo.background = getUiValue(device, "TableBackImg", "");
		uiInfo.tableStyle = getUiInt(device, "TableStyle", 0);
		uiInfo.position = getUiPoint(device, "TablePos");
		uiInfo.tableWidth = getUiInt(device, "TableWidth", 550);
		uiInfo.tableHeight = getUiInt(device, "TableHeight", 550);
		uiInfo.bookImage = getUiValue(device, "BookImage", "");
		uiInfo.size = getUiPoint(device, "YouLePos");
		uiInfo.bookVersionPos = getUiPoint(device, "BookVerPos");
		uiInfo.hint = getUiValue(device, "BookVerStyle", "center");
		uiInfo.text = getUiValue(device, "BookVerText", "");
		uiInfo.icon = getUiValue(device, "FreeLesson", "");
		uiInfo.randomPracticeButtonPos = getUiPoint(device, "TestBtnPos1");
		uiInfo.keyPracticeButtonPos = getUiPoint(device, "TestBtnPos2");
		uiInfo.testButtonWidth = getUiInt(device, "TestBtnWidth", 240);
		uiInfo.testButtonHeight = getUiInt(device, "TestBtnHeight", 90);
		uiInfo.wordButtonPos = getUiPoint(device, "WordBtnPos");
		// A WordVer of 0 hides the word button; any other value, including the default 1, shows
		// it.
		if (getUiInt(device, "WordVer", 1) == 0)
			uiInfo.visible = false;
		else
			uiInfo.visible = true;
		uiInfo.center = getUiPoint(device, "ActivityBtnPos");
		uiInfo.testCategoryText = getUiValue(device, "testCategoryText", "单元练习|综合随机练习|重点难点练习");
		uiInfo.testTypeText = getUiValue(device, 
				"testTypeText", "听发音，选单词|听发音，写单词|听或看单词，选中文|听或看中文，选单词|听或看中文，写单词");
		uiInfo.pageNumConfig = getUiValue(device, "PageNumConfig", "");
		uiInfo.hotOffsetY = getUiInt(device, "hotdy", 1);
		uiInfo.showHotImage = getUiInt(device, "showHotImage", 0);
	}

	public List<SETUI_INFO> getSetupItems(String name)
	{
		// One entry per row of the named table in setui.ini; the list is empty when that table is
		// missing.
		List<SETUI_INFO> list = new ArrayList<>();
		SETUI_INFO group;
		FileDB db = new FileDB();
		db.load(dataDir + "setui.ini");
		FileTable table = db.findTable(name);
		if (table != null) {
			table.moveFirst();
			while (table.isEnd() == false) {
				group = new SETUI_INFO();
				group.settingKey = table.getString("Name");
				group.label = table.getString("Text");
				group.choiceLabels = table.getString("selItem");
				group.defaultIndex = table.getInt("defIndex");
				list.add(group);
				table.next();
			}
		}
		return list;
	}

	boolean hasReadChineseSetting()
	{
		// True only when setui.ini has a ReadSet table with a row whose Name is readChinese.
		boolean found;
		FileDB db = new FileDB();
		db.load(dataDir + "setui.ini");
		FileTable table = db.findTable("ReadSet");
		if (table == null) {
			found = false;
		} else {
			table.moveFirst();
			found = table.findRow("Name", "readChinese");
		}
		return found;
	}

	/**
	 * Copies the [UserSet] keys into userSettings.
	 */
	public void loadUserSettings()
	{
		userSettings.clickMode = userConfig.getInt("UserSet", "clickMode", 0);
		userSettings.playInterval = userConfig.getInt("UserSet", "playInterval", 0);
		// playVolume is filled from the "playSpeed" key.
		userSettings.playVolume = userConfig.getInt("UserSet", "playSpeed", 2);
		// readChinese is forced to 0 when setui.ini offers no readChinese option, whatever value
		// is stored.
		if (hasReadChineseSetting() == true)
			userSettings.readChinese = userConfig.getInt("UserSet", "readChinese", 1);
		else
			userSettings.readChinese = 0;
		userSettings.showHot = userConfig.getInt("UserSet", "showHot", 0);
		userSettings.showChinese = userConfig.getInt("UserSet", "showChinese", 1);
		userSettings.autoHideBars = userConfig.getInt("UserSet", "autoHideBtn", 0);
		userSettings.restReminder = userConfig.getInt("UserSet", "restReminder", 0);
		// The stored value is a step of ten above 20: examCount 2 gives 40, and the default 0
		// gives 20.
		userSettings.questionCount = userConfig.getInt("UserSet", "examCount", 0) * 10 + 20;
		userSettings.autoNext = userConfig.getInt("UserSet", "autoNext", 1);
		userSettings.showAnswer = userConfig.getInt("UserSet", "showAnswer", 1);
		// Copied so that getClickMode reflects the stored setting until setClickMode changes it.
		clickMode = userSettings.clickMode;
	}

	public boolean fillBookInfo(String bookId, BOOK_INFO info)
	{
		// Opens main_book.ini afresh on each call. When the id is not found, info is left
		// untouched and false is returned.
		boolean found = false;
		CTextDB db = new CTextDB();
		db.openFile(dataDir + "main_book.ini");
		db.openTable(GlobalCache.bookType);
		if (db.find("bookId", bookId)) {
			info.bookId = db.getField("bookId");
			info.tag = db.getInt("tag");
			info.author = db.getField("appId");
			info.title = db.getField("Title");
			info.coverImage = bookId + "_book.jpg";
			info.publisher = bookId + "_icon.png";
			info.enterPage = db.getInt("enterPage");
			found = true;
		}
		return found;
	}

	public int loadBookList(String type, List<BOOK_INFO> books)
	{
		books.clear();
		// Same field mapping as fillBookInfo, but read from mainDb's table named by type; books is
		// cleared first.
		FileTable table = mainDb.findTable(type);
		table.moveFirst();
		while (table.isEnd() == false) {
			BOOK_INFO book = new BOOK_INFO();
			book.bookId = table.getString("bookId");
			book.tag = table.getInt("tag");
			book.author = table.getString("appId");
			book.title = table.getString("Title");
			book.coverImage = book.bookId + "_book.jpg";
			book.publisher = book.bookId + "_icon.png";
			book.enterPage = table.getInt("enterPage");
			books.add(book);
			table.next();
		}
		return books.size();
	}

	public int loadLessons(List<LESSON_INFO> lessons)
	{
		lessons.clear();
		FileTable table = mainDb.findTable("Lesson");
		table.moveFirst();
		while (table.isEnd() == false) {
			LESSON_INFO lesson = new LESSON_INFO();
			lesson.unitNo = table.getInt("unit");
			lesson.title = table.getString("Title");
			lesson.lessonName = table.getString("Subject");
			// An empty image stays empty; any other image is prefixed with the book id, for
			// example "u1.png" becomes "en3a_u1.png".
			if (table.getString("image").equals(""))
				lesson.imageName = "";
			else
				lesson.imageName = bookId + "_" + table.getString("image");
			lesson.startPage = table.getInt("startPage");
			// findLessonByName also moves currentWordIndex to the matching lesson row, so after
			// this loop it points to the last lesson that was found by title.
			lesson.locked = findLessonByName(lesson.title);
			lessons.add(lesson);
			table.next();
		}
		// Parts are filled in a second pass over the collected lessons, each scanning the whole
		// Part table.
		for (int i = 0; i < lessons.size(); i++)
			loadParts(lessons.get(i).unitNo, lessons.get(i).parts);
		return lessons.size();
	}

	int loadParts(int lessonNo, List<PART_INFO> parts)
	{
		// lessonNo 0 takes every part. Returns -1 when the book has no Part table, otherwise the
		// number added; part image names get no book prefix.
		parts.clear();
		int count = 0;
		FileTable table = mainDb.findTable("Part");
		if (table != null) {
			table.moveFirst();
			while (table.isEnd() == false) {
				int pageIndex = table.getInt("unit");
				if ((lessonNo == 0) || (pageIndex == lessonNo)) {
					PART_INFO part = new PART_INFO();
					part.partName = table.getString("Part");
					part.title = table.getString("Title");
					part.imageName = table.getString("image");
					part.startPage = table.getInt("startPage");
					parts.add(part);
					count++;
				}
				table.next();
			}
			return count;
		}
		return -1;
	}

	public String getLessonName()
	{
		// Reopens the Lesson table and seeks to currentWordIndex on each call.
		wordLessonDb.openTable("Lesson");
		wordLessonDb.seek(currentWordIndex);
		return (wordLessonDb.getField("Name"));
	}

	public int getLessonSplit()
	{
		wordLessonDb.openTable("Lesson");
		wordLessonDb.seek(currentWordIndex);
		// A Split field that is missing or not a number gives 250.
		return StrCls.parseIntOr(wordLessonDb.getField("Split"), 250);
	}

	public int getClickMode()
	{
		return clickMode;
	}

	public void setClickMode(int value)
	{
		clickMode = value;
	}

	/**
	 * 翻到本书的某页
	 * 
	 * @param page 页码
	 * @return 成功返回true, 否责返回false
	 */
	public boolean gotoPage(int page)
	{
		pageDb.openTable("Page");
		boolean found = pageDb.find("Page",  StrCls.intToString(page)); 
		if ( found == false )
			return false;
		// currentPage and currentImage change only when the page exists, and the page is then
		// stored under the LastPage section keyed by the book id.
		currentPage = page;
		currentImage = bookId + "_" + pageDb.getField("Image"); 
		setConfigInt("LastPage", bookId, page);
		return true;
	}

	public String getPageImage(int page)
	{
		pageDb.openTable("Page");

		String image;
		// Looks up the image without changing currentPage.
		boolean found = pageDb.find("Page", StrCls.intToString(page));
		if (found == false)
			return "";
		image = bookId + "_" + pageDb.getField("Image");
		// When showSplash is set, the name is replaced by its encrypted form, keyed with its own
		// byte sum, and wrapped as "img…jpg".
		if (GlobalCache.showSplash) {
			int wordSum = StrCls.byteSum(image);
			image = StrCls.encrypt(image, image, wordSum);
			image = "img" + image + ".jpg";
		}
		return image;
	}

	public String getSoundFile(String fileName)
	{
		String sound = fileName;
		// Same renaming as getPageImage, but wrapped as "sound…mp3".
		if (GlobalCache.showSplash) {
			int wordSum = StrCls.byteSum(fileName);
			sound = StrCls.encrypt(sound, sound, wordSum);
			sound = "sound" + sound + ".mp3";
		}
		return sound;
	}
	
	/**
	 * 翻到上一页.
	 * 
	 * @return 成功返回true, 否责返回false
	 */
	public boolean prevPage()
	{
		// The -100 that getPrevPage returns at the first directory page is passed straight to
		// gotoPage.
		return gotoPage(getPrevPage(currentPage));
	}

	/**
	 * 翻到下一页.
	 * 
	 * @return 成功返回true, 否责返回false
	 */
	public boolean nextPage()
	{
		return gotoPage(getNextPage(currentPage));
	}

	/**
	 * 查找下一页的页码.
	 */
	public int getNextPage(int page)
	{
		int newPage;
		// A Continue row links an EndPage to a ContinuePage; for example a row with 12 and 20
		// makes the page after 12 be 20. Without a matching row the next page is page + 1.
		FileTable table = mainDb.findTable("Continue");
		table.moveFirst();
		if (table.findRow("EndPage", StrCls.intToString(page)) == false) {
			if ((isInReviewPeriod() == true) || (isDirPage(page) == false))
				newPage = page + 1;
			else
			newPage = page + 1;
		} else {
			newPage = table.getInt("ContinuePage");
		}
		return newPage;
	}

	/**
	 * 查找上一页的页码.
	 */
	public int getPrevPage(int page)
	{
		int newPage;
		// Reverse of getNextPage: with the same row, the page before 20 is 12. Otherwise it is
		// page - 1, except at the first directory page, which gives -100.
		FileTable table = mainDb.findTable("Continue");
		table.moveFirst();
		if (table.findRow("ContinuePage", StrCls.intToString(page)) == false) {
			if (isDirPage(page) == true) {
				if (isDirBoundary(page) == true)
					return -100;
				if (isInReviewPeriod() == false)
					newPage = page - 1;
				else {
					newPage = page - 1;
				}
			} else {
				newPage = page - 1;
			}
		} else {
			newPage = table.getInt("EndPage");
		}
		return newPage;
	}
	
	/**
	 * 判断指定页是否为目录页.
	 */
	public boolean isDirPage(int page)
	{
		boolean found = false;
		FileTable table = mainDb.findTable("Dir");
		if (table != null) {
			table.moveFirst();
			// True when any Dir row has this DirPage.
			found = table.findRow("DirPage", StrCls.intToString(page));
		}
		return found;
	}

	/**
	 * 判断指定页是否为第一个目录页
	 */
	boolean isDirBoundary(int page)
	{
		boolean found = false;
		FileTable table = mainDb.findTable("Dir");
		if (table != null) {
			table.moveFirst();
			// Only the first Dir row is compared.
			int dirPage = table.getInt("DirPage");
			if (page == dirPage)
				found = true;
		}
		return found;
	}

	public int getDirPage()
	{
		// The first Dir row's DirPage, or 0 when the book has no Dir table.
		int page;
		FileTable table = mainDb.findTable("Dir");
		if (table == null)
			page = 0;
		else {
			table.moveFirst();
			page = table.getInt("DirPage");
		}
		return page;
	}

	/**
	 * 查找页码所在范围对应的目录页.
	 */
	public int findDirPage(int page)
	{
		// Returns the DirPage of the first row whose StartPage to EndPage range, bounds included,
		// holds page; for example rows 5 to 10 with directory 4 map page 7 to 4. Gives -100 when
		// nothing matches.
		FileTable table = mainDb.findTable("Dir");
		if (table == null)
			return -100;
		table.moveFirst();
		while (table.isEnd() == false) {
			int pageFrom = table.getInt("StartPage");
			int pageTo = table.getInt("EndPage");
			if ((page >= pageFrom) && (page <= pageTo))
				return table.getInt("DirPage");
			table.next();
		}
		return -100;
	}

	public String getDirLock(int dirPage)
	{
		// The Lock text of the Dir row for dirPage, or an empty string when there is no table or
		// row.
		FileTable table = mainDb.findTable("Dir");
		if (table == null)
			return "";
		table.moveFirst();
		if (table.findRow("DirPage", StrCls.intToString(dirPage)) == false)
			return "";
		return table.getString("Lock");
	}

	boolean isFinalPage(int page)
	{
		// The threshold is 0, or -100 for Chinese books; since the next page is otherwise page +
		// 1, only a Continue row pointing at or below it marks the final page.
		int finalPage = 0;
		if (isChineseBook())
			finalPage = -100;
		return getNextPage(page) <= finalPage;
	}

	boolean isPageAvailable(int page)
	{
		boolean unlock = true;
		// The first directory page is always available. Other pages are available only when a
		// Continue row has them as ContinuePage and that row's EndPage is not positive.
		if (isDirBoundary(page) == false) {
			FileTable table = mainDb.findTable("Continue");
			table.moveFirst();
			if (table.findRow("ContinuePage", StrCls.intToString(page)) == false) {
				unlock = false;
			} else {
				if (table.getInt("EndPage") > 0) {
					unlock = false;
				}
			}
		}
		return unlock;
	}

	public int loadHotSpots(List<HOT_INFO> hotSpots)
	{
		HOT_INFO hot;
		String[] items;
		String[] fields;
		int count = 0;

		// The HotList holds ';'-separated items
		// "x,y,width,height,target,hotWidth,hotHeight,description"; a missing hotWidth or
		// hotHeight gives -1.
		hotSpots.clear();
		pageDb.openTable("Page");
		if ( pageDb.find("Page", StrCls.intToString(currentPage)) == false)
			return 0;
		String hotList = pageDb.getField("HotList");
		if (StrCls.isEmpty(hotList)) 
			return 0;
		items = StrCls.split(hotList, ";");
		count = items.length;
		for (int i = 0; i < count; i++) {
			fields = StrCls.splitPadded(items[i], ",", 10);
			hot = new HOT_INFO();
			hot.x = StrCls.parseInt(fields[0]);
			hot.y = StrCls.parseInt(fields[1]);
			hot.width = StrCls.parseInt(fields[2]);
			hot.height = StrCls.parseInt(fields[3]);
			hot.target = fields[4];
			hot.hotWidth = StrCls.parseIntOr(fields[5], -1);
			hot.hotHeight = StrCls.parseIntOr(fields[6], -1);
			hot.description = fields[7];
			hot.label = textConfig.getString("Page" + currentPage, StrCls.intToString(i), "");
			String value = textConfig.getString(String.format("Page%d", currentPage), StrCls.intToString(i), "");
			// A label with '|' past its first character is used as it is, others are decrypted; a
			// label of exactly "|" means no label.
			if (value.indexOf("|") > 0)
				hot.label = value;
			else
				hot.label = StrCls.decrypt(value, "");
			if (hot.label.equals("|"))
				hot.label = "";
			hotSpots.add(hot);
		}
		return count;
	}

	public void saveHotSpot(int index, HOT_INFO hot)
	{
		String hotList;
		String hotInfo;
		pageDb.openTable("Page");
		if ( pageDb.find("Page", StrCls.intToString(currentPage)) == false)
			return;
		hotList = pageDb.getField("HotList");
		// An empty description writes a seven-field item. Coordinates are cast to int, dropping
		// any fraction.
		if (hot.description.equals("")) {
			hotInfo = String.format("%d,%d,%d,%d,%s,%d,%d", 
				(int)hot.x, (int)hot.y, (int)hot.width, (int)hot.height, 
				hot.target, hot.hotWidth, hot.hotHeight);
		} else {
			hotInfo = String.format("%d,%d,%d,%d,%s,%d,%d,%s", 
				(int)hot.x, (int)hot.y, (int)hot.width, (int)hot.height, 
				hot.target, hot.hotWidth, hot.hotHeight, hot.description);
		}
		// Only the item at index is replaced, and the row is written back through update.
		hotList = StrCls.setField(hotList, ";", index, hotInfo);
		pageDb.setField("HotList", hotList);
		pageDb.update();
	}

	public FLOAT_POINT getWaveTrack(String fileName, int index)
	{
		FLOAT_POINT point = null;

		// TrackList holds ','-separated "start-end" pairs; for example "0.0-1.5,1.5-3.2" with
		// index 1 gives (1.5, 3.2). The result is null when the file or the entry is missing.
		if (waveDb.find("waveFile", fileName)) {
			String trackList = waveDb.getField("TrackList");
			String trackInfo = StrCls.getField(trackList, ",", index);
			if (trackInfo.equals("") == false) {
				String[] fields = StrCls.splitPadded(trackInfo, "-", 2);
				point = new FLOAT_POINT();
				point.x = StrCls.parseFloatOr(fields[0], 0.0f);
				point.y = StrCls.parseFloatOr(fields[1], 0.0f);
			}
		}
		return point;
	}

	public boolean setWaveTrack(String fileName, int index, float left, float right)
	{
		boolean found = false;
		if (waveDb.find("waveFile", fileName)) {
			String trackList = waveDb.getField("TrackList");
			// Each bound is written with one decimal, for example 2.04 becomes "2.0".
			String trackInfo = String.format("%.1f-%.1f", left, right);
			trackList = StrCls.setField(trackList, ",", index, trackInfo);
			waveDb.setField("TrackList", trackList);
			waveDb.update();
			found = true;
		}
		return found;
	}

	public void setSectionStart(int pageNo)
	{
		sectionStart = pageNo;
	}

	public void saveTransData(String tradeNo, String phone, String info)
	{
		// The file is named "trans_<tradeNo>_<phone>.dat" in dataDir and is overwritten;
		// deleteTransData removes the file built from the same pair.
		String fileName = dataDir + String.format("trans_%s_%s.dat", tradeNo, phone);
		FileCls.writeText(fileName, info);
	}

	public void deleteTransData(String tradeNo, String accNo)
	{
		String fileName = dataDir + String.format("trans_%s_%s.dat", tradeNo, accNo);
		FileCls.deleteFile(fileName);
	}

	public String getEmptyString()
	{
		return "";
	}

	String stripPosTags(String text)
	{
		// Removes pronunciation and part-of-speech markers. Longer abbreviations such as "adv."
		// come before "v." so that they are matched whole, and the '&' separators go last.
		String dest = text.replaceAll("<英>", "");
		dest = dest.replaceAll("<美>", "");
		dest = dest.replaceAll("<口>", "");
		dest = dest.replaceAll("[复]", "");
		dest = dest.replaceAll("(常复)", "");
		dest = dest.replaceAll("interj.", "");
		dest = dest.replaceAll("aux v.", "");
		dest = dest.replaceAll("linking v.", "");
		dest = dest.replaceAll("modal v.", "");
		dest = dest.replaceAll("det.", "");
		dest = dest.replaceAll("abbr.", "");
		dest = dest.replaceAll("excl.", "");
		dest = dest.replaceAll("vt.", "");
		dest = dest.replaceAll("vi.", "");
		dest = dest.replaceAll("adj.", "");
		dest = dest.replaceAll("adv.", "");
		dest = dest.replaceAll("conj.", "");
		dest = dest.replaceAll("prep.", "");
		dest = dest.replaceAll("int.", "");
		dest = dest.replaceAll("pron.", "");
		dest = dest.replaceAll("art.", "");
		dest = dest.replaceAll("aux.", "");
		dest = dest.replaceAll("num.", "");
		dest = dest.replaceAll("n.", "");
		dest = dest.replaceAll("v.", "");
		dest = dest.replaceAll(",,&", "");
		dest = dest.replaceAll(",&", "");
		dest = dest.replaceAll("&", "");
		return dest;
	}

	/**
	 * Fields are read into differently named members: english goes to word, enList to
	 * englishChoices, and so on. Anything from a '[' onward is cut from the word. When readMark is set,
	 * test marks are keyed by the Chinese text in Chinese books and by the English word otherwise.
	 * If the seek fails, word and chinese are cleared and false is returned.
	 */
	public boolean loadWord(int index, boolean readMark, WORD_INFO word)
	{
		boolean success = false;
		try {
			if (wordDb.seek(index) == false) {
				word.word = "";
				word.chinese = "";
			} else {
				word.index = index;
				word.word = wordDb.getField("english");
				word.chinese = wordDb.getField("chinese");
				word.waveFile = wordDb.getField("waveFile");
				word.enTrack = wordDb.getInt("enPos");
				word.chTrack = wordDb.getInt("chPos");
				word.englishChoices = wordDb.getField("enList");
				word.chineseChoices = wordDb.getField("chList");
				word.fillSentence = wordDb.getField("chFill");
				// The note is looked up by the full english text, before the '[' cut, and is shown
				// as "/note/"; word.note is assigned only when a note exists.
				String note = wordExtConfig.getString("WordExt", word.word, "");
				if (StrCls.isEmpty(note) == false) {
					note = StrCls.decrypt(note, "");
					word.note = String.format("/%s/", note);
				}
				word.mark = 0;
				word.errorBits = 0;
				// The bracket is escaped because the separator is used as a pattern; for example
				// "apple[n]" becomes "apple".
				String[] fields = StrCls.split(word.word, "\\[");
				if (fields.length > 1)
					word.word = fields[0];
				if (readMark) {
					String key;
					if (isChineseBook())
						key = word.chinese;
					else
						key = word.word;
					if (wordTestDb.find("word", key)) {
						word.mark = wordTestDb.getInt("mark");
						word.errorBits = wordTestDb.getInt("error");
					}
				}
				success = true;
			}
		}catch (Exception e) {
			// An exception leaves the word partly filled and the method returns false.
			e.printStackTrace();
		}
		return success;
	}

	public List<String> getNamesForIndexes(String[] indexes, int count)
	{
		List<String> names = new ArrayList<>();
		// The first count entries are parsed as lesson rows; rows whose seek fails are skipped, so
		// the list can be shorter than count.
		for (int i = 0; i < count; i++) {
			int index = StrCls.parseInt(indexes[i]);
			if (wordLessonDb.seek(index))
				names.add(wordLessonDb.getField("Name"));
		}
		return names;
	}

	public int loadLessonWords(int lessonId, List<WORD_INFO> words)
	{
		try {
			words.clear();
			if (wordLessonDb.seek(lessonId) == false)
				return 0;
			String[] indexes = StrCls.split(wordLessonDb.getField("WordList"), ";");
			for (int i = 0; i < indexes.length; i++) {
				// Each "x#wordIndex" item loads the word with its marks. An exception stops the
				// loop, and the words loaded so far are still counted.
				String[] fields = StrCls.splitPadded(indexes[i], "#", 10);
				WORD_INFO word = new WORD_INFO();
				loadWord(StrCls.parseInt(fields[1]), true, word);
				words.add(word);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return words.size();
	}

	public FLOAT_POINT getWordWaveTrack(String fileName, int index)
	{
		FLOAT_POINT point = null;

		// Same lookup as getWaveTrack, but in the word-wave table.
		if (wordWaveDb.find("waveFile", fileName)) {
			String trackList = wordWaveDb.getField("TrackList");
			String trackInfo = StrCls.getField(trackList, ",", index);
			if (trackInfo.equals("") == false) {
				String[] fields = StrCls.splitPadded(trackInfo, "-", 2);
				point = new FLOAT_POINT();
				point.x = StrCls.parseFloatOr(fields[0], 0.0f);
				point.y = StrCls.parseFloatOr(fields[1], 0.0f);
			}
		}
		return point;
	}

	public void saveWordMark(String word, int itemIndex, String fieldName, int value)
	{
		// An existing row gets only fieldName changed. A new row starts with mark and error at 0
		// before fieldName is set, so saving error 4 for a new word gives the row (word,
		// itemIndex, 0, 4).
		if (wordTestDb.find("word", word)) {
			wordTestDb.setField(fieldName, value);
			wordTestDb.update();
		} else {
			wordTestDb.setField("word", word);
			wordTestDb.setField("index", itemIndex);
			wordTestDb.setField("mark", 0);
			wordTestDb.setField("error", 0);
			wordTestDb.setField(fieldName, value);
			wordTestDb.appendRecord();
		}
	}

	/**
	 * A row that is both marked and has errors is loaded once, through the marked branch, with
	 * mark forced to 1.
	 */
	public int loadMarkedWords(boolean loadMarked, boolean loadError, List<WORD_INFO> words)
	{
		int mark, error;
		int count = 0;

		words.clear();
		wordTestDb.first();
		while ( wordTestDb.isEof() == false ) {
			mark = wordTestDb.getInt("mark");
			error = wordTestDb.getInt("error");
			// Marked rows win over error rows, so a row is never added twice.
			if (loadMarked && (mark != 0)) {
				WORD_INFO word = new WORD_INFO();
				int index = wordTestDb.getInt("index");
				loadWord(index, false, word);
				word.mark = 1;
				word.errorBits = wordTestDb.getInt("error");
				words.add(word);
				count++;
			} else if (loadError && (error != 0)) {
				WORD_INFO word = new WORD_INFO();
				int index = wordTestDb.getInt("index");
				loadWord(index, false, word);
				word.errorBits = error;
				word.mark = wordTestDb.getInt("mark");
				words.add(word);
				count++;
			}
			wordTestDb.next();
		}
		return count;
	}

	public void clearErrorMarks()
	{
		// autoSave is turned off so that the per-row updates are written once by save, then turned
		// back on.
		wordTestDb.autoSave = false;
		wordTestDb.first();
		while (wordTestDb.isEof() == false) {
			int error = wordTestDb.getInt("error");
			if (error != 0)
				wordTestDb.setField("error", 0);
			wordTestDb.update();
			wordTestDb.next();
		}
		wordTestDb.save();
		wordTestDb.autoSave = true;
	}

	/**
	 * 从课程单词表中随机抽取不重复的单词.
	 */
	public int loadRandomWords(List<WORD_INFO> words, int maxWords)
	{
		String[] fields;
		String[] candidates = new String[1000];
		String[] allWords = new String[1000];
		int candCount = 0;
		int wordCount = 0;
		boolean isChinese = isChineseBook();

		words.clear();
		wordLessonDb.first();
		while (wordLessonDb.isEof() == false) {
			if (isChinese == false) {
				// Chinese books take every lesson; others stop at row wordLimit when it is not
				// negative.
				if ((wordLimit >= 0) && (wordLessonDb.currentRow >= wordLimit))
					break;
			}
			String list = wordLessonDb.getField("WordList");
			fields = StrCls.split(list, ";");
			for (int i = 0; i < fields.length; i++) {
				// The candidate array doubles when it is full.
				if (candCount == candidates.length)
					candidates = Arrays.copyOf(candidates, candCount * 2);
				candidates[candCount] = fields[i];
				candCount++;
			}
			wordLessonDb.next();
		}
		// Up to 1000 random draws pick candidate slots. A drawn slot is blanked so it is not
		// picked again, and a draw that hits a blanked slot is wasted, so fewer than maxWords may
		// be picked even when enough candidates exist.
		for (int i = 0; i < 1000; i++) {
			int index = randomInt(0, candCount - 1);
			if (candidates[index].equals("") == false) {
				allWords[wordCount] = candidates[index];
				candidates[index] = "";
				wordCount++;
				if (wordCount >= maxWords)
					break;
			}
		}
		for (int i = 0; i < wordCount; i++) {
			fields = StrCls.splitPadded(allWords[i], "#", 10);
			WORD_INFO word = new WORD_INFO();
			loadWord(StrCls.parseInt(fields[1]), true, word);
			words.add(word);
		}
		return wordCount;
	}

	int pickQuestionType(int errorFlags)
	{
		int index;
		// The lowest set bit among the five type bits chooses the type, for example errors 20
		// (bits 2 and 4) give typeChinesePick. With none set, the type is random.
		for (index = 0; index < typeSpellWrite + 1; index++) {
			if (StrCls.getBit(errorFlags, index) == 1)
				return index;
		}
		index = randomInt(0, typeSpellWrite);
		return index;
	}

	boolean hasInvalidChars(String word)
	{
		// Written answers with ')' or '=' are left out.
		if  ((word.indexOf(")") >= 0) || (word.indexOf("=") >= 0))
			return true;
		return false;
	}

	public boolean isChineseBook()
	{
		String bookId = getBookId();
		// Chinese books have the id prefix "ch" or "mc"; bookId must have at least two characters.
		return (bookId.charAt(0) == 'c') && (bookId.charAt(1) == 'h')
				|| (bookId.charAt(0) == 'm') && (bookId.charAt(1) == 'c');
	}

	public String getBookPrefix()
	{
		return bookId.substring(0, 2);
	}

	public int loadQuestions(List<QUEST_INFO> questions, int questionCount)
	{
		if (isChineseBook())
			return buildChineseQuestions(questions, questionCount);
		else
			return buildEnglishQuestions(questions, questionCount);
	}

	public int buildEnglishQuestions(List<QUEST_INFO> questions, int questionCount)
	{
		int wordCount;
		List<WORD_INFO> words = new ArrayList<>();

		rng = new Random(System.currentTimeMillis());
		questions.clear();
		// modeAll raises the cap to 200 and quizzes the lesson at currentWordIndex. Random pools
		// carry 20 spare words, so words skipped below can be replaced.
		if (quizMode == modeAll) {
			questionCount = 200;
			wordCount = loadLessonWords(currentWordIndex, words);
		} else if (quizMode == modeMarked) {
			wordCount = loadMarkedWords(true, true, words);
			if (wordCount < questionCount) {
				List<WORD_INFO> tmpWords = new ArrayList<>();
				// A separate list is needed because loadRandomWords clears the list it is given.
				wordCount += loadRandomWords(tmpWords, questionCount - wordCount + 20);
				for (int i = 0; i < tmpWords.size(); i++)
					words.add(tmpWords.get(i));
			}
		} else {
			wordCount = loadRandomWords(words, questionCount + 20);
		}
		QUEST_INFO quest;
		WORD_INFO word;
		int realCount = 0;
		for (int i = 0; i < wordCount; i++) {
			quest = new QUEST_INFO();
			word = words.get(i);
			quest.index = word.index;
			quest.wordKey = word.word;
			quest.waveFile = word.waveFile;
			quest.marked = StrCls.intToBool(word.mark);
			quest.errorBits = word.errorBits;
			int type;
			if (quizMode == modeMarked)
				type = pickQuestionType(word.errorBits);
			else
				type = defaultQuestionType;
			quest.questionType = type;
			if (type == typeListenPick) {
				quest.prompt = "听发音，选择正确的单词";
				quest.trackIndex = word.enTrack;
				quest.correctAnswer = word.word;
				// addDistractors returns 0 when too few choices exist, and the word is then
				// skipped.
				quest.optionCount = addDistractors(quest.correctAnswer, word.englishChoices, quest.options);
				if (quest.optionCount < 4) 
					continue;
			} else if (type == typeListenWrite) {
				quest.prompt = "听发音，写出正确的单词";
				quest.trackIndex = word.enTrack;
				quest.correctAnswer = word.word;
				quest.optionCount = 0;
				if (hasInvalidChars(quest.correctAnswer))
					continue;
			} else if (type == typeChinesePick) {
				quest.prompt = String.format("选择“%s”对应的中文", word.word);
				quest.trackIndex = word.enTrack;
				// The correct Chinese answer has its markers stripped; the distractors are used as
				// stored.
				quest.correctAnswer = stripPosTags(word.chinese);
				quest.optionCount = addDistractors(quest.correctAnswer, word.chineseChoices, quest.options);
				if (quest.optionCount < 4) 
					continue;
			} else if (type == typeEnglishPick) {
				quest.prompt = String.format("选择“%s”对应的英文单词", word.chinese);
				quest.trackIndex = word.chTrack;
				quest.correctAnswer = word.word;
				quest.optionCount = addDistractors(quest.correctAnswer, word.englishChoices, quest.options);
				if (quest.optionCount < 4) 
					continue;
			} else if (type == typeSpellWrite) {
				quest.prompt = String.format("请写出“%s”对应的英文单词", word.chinese);
				quest.trackIndex = word.chTrack;
				quest.correctAnswer = word.word;
				quest.optionCount = 0;
				if (hasInvalidChars(quest.correctAnswer))
					continue;
			}
			questions.add(quest);
			realCount++;
			// Stops once questionCount questions are built; words whose question cannot be built
			// are skipped without counting.
			if (realCount >= questionCount)
				break;
		}
		return realCount;
	}

	public int buildChineseQuestions(List<QUEST_INFO> questions, int questionCount)
	{
		int wordCount;
		List<WORD_INFO> words = new ArrayList<>();

		// Same word selection as buildEnglishQuestions, but questions are keyed by the Chinese
		// text and, except for listen-pick, play no track (-1).
		rng = new Random(System.currentTimeMillis());
		questions.clear();
		if (quizMode == modeAll) {
			questionCount = 200;
			wordCount = loadLessonWords(currentWordIndex, words);
		} else if (quizMode == modeMarked) {
			wordCount = loadMarkedWords(true, true, words);
			if (wordCount < questionCount) {
				List<WORD_INFO> tmpWords = new ArrayList<>();
				wordCount += loadRandomWords(tmpWords, questionCount - wordCount + 20);
				for (int i = 0; i < tmpWords.size(); i++)
					words.add(tmpWords.get(i));
			}
		} else {
			wordCount = loadRandomWords(words, questionCount + 20);
		}
		QUEST_INFO quest;
		WORD_INFO word;
		int realCount = 0;
		for (int i = 0; i < wordCount; i++) {
			quest = new QUEST_INFO();
			word = words.get(i);
			quest.index = word.index;
			quest.wordKey = word.chinese;
			quest.waveFile = word.waveFile;
			quest.marked = StrCls.intToBool(word.mark);
			quest.errorBits = word.errorBits;
			int type;
			if (quizMode == modeMarked)
				type = pickQuestionType(word.errorBits);
			else
				type = defaultQuestionType;
			quest.questionType = type;
			if (type == typeListenPick) {
				quest.prompt = "听发音，选择正确的汉字";
				quest.trackIndex = word.enTrack;
				quest.correctAnswer = word.chinese;
				quest.optionCount = addDistractors(quest.correctAnswer, word.chineseChoices, quest.options);
				if (quest.optionCount < 4) 
					continue;
			} else if (type == typeListenWrite) {
				quest.prompt = String.format("写出“%s”的拼音", word.chinese);
				quest.trackIndex = -1;
				// word.word is the answer wherever the prompt asks for pinyin.
				quest.correctAnswer = word.word;
				quest.optionCount = 0;
				if (hasInvalidChars(quest.correctAnswer))
					continue;
			} else if (type == typeChinesePick) {
				quest.prompt = String.format("选择“%s”对应的汉字", word.word);
				quest.trackIndex = -1;
				quest.correctAnswer = word.chinese;
				quest.optionCount = addDistractors(quest.correctAnswer, word.chineseChoices, quest.options);
				if (quest.optionCount < 4) 
					continue;
			} else if (type == typeEnglishPick) {
				quest.prompt = String.format("选择“%s”对应的的拼音", word.chinese);
				quest.trackIndex = -1;
				quest.correctAnswer = word.word;
				quest.optionCount = addDistractors(quest.correctAnswer, word.englishChoices, quest.options);
				if (quest.optionCount < 4) 
					continue;
			} else if (type == typeSpellWrite) {
				// The fill-in type needs a real sentence; "" or "__" skips the word. Its options
				// come from the Chinese choices.
				if (word.fillSentence.equals("") || word.fillSentence.equals("__"))
					continue;
				quest.prompt = String.format("    %s", word.fillSentence);
				quest.trackIndex = -1;
				quest.correctAnswer = word.chinese;
				quest.optionCount = 0;
				if (hasInvalidChars(quest.correctAnswer))
					continue;
				quest.optionCount = addDistractors(quest.correctAnswer, word.chineseChoices, quest.options);
				if (quest.optionCount < 4) 
					continue;
			}
			questions.add(quest);
			realCount++;
			if (realCount >= questionCount)
				break;
		}
		return realCount;
	}

	int addDistractors(String answer, String otherAnswer, List<String> options)
	{
		int attempts = 4;
		// Needs at least three ';'-separated choices, otherwise it returns 0. It returns 4 in
		// every other case without counting the options.
		if (otherAnswer.length() == 0) {
			attempts = 0;
		} else {
			String[] fields = StrCls.split(otherAnswer, ";");
			if (fields.length < 3) {
				attempts = 0;
				return attempts;
			}
			// The answer goes into slot realIndex (0 to 3). Each other slot draws a random unused
			// choice, and a draw that hits a used choice adds nothing.
			int realIndex = randomInt(0, 3);
			for (int i = 0; i < attempts; i++) {
				if (i == realIndex) {
					options.add(answer);
					continue;
				}
				int index = randomInt(0, fields.length - 1);
				if (fields[index].equals("") == false) {
					options.add(fields[index]);
					fields[index] = "";
				}
			}
			// Unused choices are then added in order until there are four options. For example,
			// answer "cat" with "dog;pig;cow" and realIndex 2 can give dog, cat, cow, then pig, so
			// the answer ends up at position 1.
			for (int i = 0; i < fields.length; i++) {
				if (options.size() >= attempts)
					break;
				if (fields[i].equals("") == false)
					options.add(fields[i]);
			}
		}
		return attempts;
	}

	public boolean findLessonByName(String name)
	{
		boolean found = false;
		// When the name is found, currentWordIndex moves to that lesson row as a side effect.
		if (wordLessonDb.find("Name", name)) {
			found = true;
			currentWordIndex = wordLessonDb.currentRow;
		}
		return found;
	}

	public int randomInt(int min, int max)
	{
		if (min == max)
			return min;
		// Both bounds are included: (2, 5) gives 2 plus nextInt(4), so a value from 2 to 5.
		return min + rng.nextInt(max - min + 1);
	}

	public int getRepeatMode()
	{
		// Kept in the system settings, with 1 as the default.
		return getSystemInt("repeatMode", 1);
	}

	public void setRepeatMode(int value)
	{
		setSystemInt("repeatMode", value);
	}

	/**
	 * Reads mark0, mark1, … until the first empty key, with at most 1000 marks. Each mark is
	 * "title|startPage|startIndex|endPage|endIndex".
	 */
	int loadRepeatMarks(String fileName)
	{
		repeatMarks.clear();
		repeatConfig.load(fileName);
		for (int i = 0; i < 1000; i++) {
			String key = String.format("mark%d", i);
			String value = repeatConfig.getString("RepeatMark", key, "");
			// The first empty key ends the list, which is why saveRepeatMarks writes an empty
			// entry after the last mark.
			if (value.equals(""))
				return repeatMarks.size();
			String[] fields = StrCls.splitPadded(value, "|", 10);
			REPEAT_MARK mark = new REPEAT_MARK();
			mark.title = fields[0];
			mark.startPage = StrCls.parseInt(fields[1]);
			mark.startIndex = StrCls.parseInt(fields[2]);
			mark.endPage = StrCls.parseInt(fields[3]);
			mark.endIndex = StrCls.parseInt(fields[4]);
			repeatMarks.add(mark);
		}
		return repeatMarks.size();
	}

	void saveRepeatMarks()
	{
		for (int i = 0; i < repeatMarks.size(); i++) {
			REPEAT_MARK mark = repeatMarks.get(i);
			String key = String.format("mark%d", i);
			String value = String.format("%s|%d|%d|%d|%d", mark.title,
					mark.startPage, mark.startIndex, mark.endPage, mark.endIndex);
			repeatConfig.setString("RepeatMark", key, value);
		}
		// The empty terminator hides stale entries left by a longer earlier list; they stay in the
		// file but are never read.
		repeatConfig.setString("RepeatMark", String.format("mark%d", repeatMarks.size()), "");
		repeatConfig.save();
	}

	public void removeRepeatMarks(boolean[] flags)
	{
		List<REPEAT_MARK> marks = new ArrayList<>();
		// flags runs parallel to repeatMarks and needs at least as many entries; true removes the
		// mark. The kept marks are then saved.
		for (int i = 0; i < repeatMarks.size(); i++) {
			if (flags[i] == false) {
				marks.add(repeatMarks.get(i));
			}
		}
		repeatMarks.clear();
		repeatMarks = marks;
		saveRepeatMarks();
	}

	public int getRepeatMarkLabels(List<String> labels)
	{
		labels.clear();
		for (int i = 0; i < repeatMarks.size(); i++) {
			String label;
			REPEAT_MARK mark = repeatMarks.get(i);
			// Labels read "title:第3页" for one page, or "title:第3页-第5页" when endPage differs.
			if (mark.startPage == mark.endPage)
				label = String.format("%s:第%d页", mark.title, mark.startPage);
			else
				label = String.format("%s:第%d页-第%d页", mark.title, mark.startPage, mark.endPage);
			labels.add(label);
		}
		return repeatMarks.size();
	}

	public REPEAT_MARK getRepeatMark(int index)
	{
		if (index < 0 || index >= repeatMarks.size())
			return null;
		return repeatMarks.get(index);
	}

	String getLessonTitleAt(int curPage)
	{
		String title = "";

		// Assumes Lesson rows ascend by startPage and returns the last one starting at or before
		// curPage; for example starts 1, 9 and 17 make page 12 give the second title. Before the
		// first start it gives "".
		FileTable table = mainDb.findTable("Lesson");
		table.moveFirst();
		while (table.isEnd() == false) {
			int pageStart = table.getInt("startPage");
			if (curPage < pageStart)
				break;
			title = table.getString("Title");
			table.next();
		}
		return title;
	}

	public boolean addRepeatMark(int pageNo, int leftTime, int rightTime, int repeatCount)
	{
		int pos;

		// Fields are stored by position: leftTime goes into startIndex, rightTime into endPage and
		// repeatCount into endIndex, which is what saveRepeatMarks and getRepeatMarkLabels read
		// back.
		REPEAT_MARK mark = new REPEAT_MARK();
		mark.title = getLessonTitleAt(pageNo);
		mark.startPage = pageNo;
		mark.startIndex = leftTime;
		mark.endPage = rightTime;
		mark.endIndex = repeatCount;
		// Inserted before the first mark that starts later (by page, then by index), so ties go
		// after existing equal marks; -1 appends.
		pos = findRepeatInsertIndex(mark.startPage, mark.startIndex);
		if (pos >= 0)
			repeatMarks.add(pos, mark);
		else
			repeatMarks.add(mark);
		saveRepeatMarks();
		return true;
	}

	int findRepeatInsertIndex(int pageNo, int leftTime)
	{
		int i;
		for (i = 0; i < repeatMarks.size(); i++) {
			REPEAT_MARK mark = repeatMarks.get(i);
			if ((mark.startPage > pageNo) || 
				((mark.startPage == pageNo) && (mark.startIndex > leftTime))) {
				return i;
			}
		}
		return -1;
	}

	String getPageImagePath()
	{
		// For example dataDir + "en3a12.png" for page 12.
		return String.format("%s%s%d.png", dataDir, bookId, currentPage);
	}

	/**
	 * 按PageNumConfig的区间配置把页码换算成显示用的页码.
	 */
	public String getPageLabel(int pageNo)
	{
		if (uiInfo.pageNumConfig.equals(""))
			return StrCls.intToString(pageNo);

		// The config holds ':'-separated ranges "start,stop,op,offset,prefix". For example
		// "1,4,+,0,C:5,100,-,4," shows page 2 as "C2" and page 9 as "5". An op other than + or -
		// falls through to the later ranges.
		String[] pages = StrCls.splitPadded(uiInfo.pageNumConfig, ":", 10);
		for (int i = 0; i < pages.length; i++) {
			String[] fields = StrCls.splitPadded(pages[i], ",", 10);
			int startPage = StrCls.parseInt(fields[0]);
			int stopPage = StrCls.parseInt(fields[1]);
			String op = fields[2];
			String offset = fields[3];
			String prefix = fields[4];
			if (pageNo >= startPage && pageNo <= stopPage) {
				if (op.equals("+")) {
					int label = pageNo + StrCls.parseInt(offset);
					return String.format("%s%d", prefix, label);
				}
				if (op.equals("-")) {
					int label = pageNo - StrCls.parseInt(offset);
					return String.format("%s%d", prefix, label);
				}
			}
		}
		return StrCls.intToString(pageNo);
	}

	public String stripNonAlnum(String text)
	{
		String result = "";
		if (result == null || result.length() > 99)
			return text;

		// Keeps ASCII letters and digits only, for example "A-1 b" becomes "A1b".
		for (int i = 0; i < text.length(); i++) {
			if ((text.charAt(i) >= '0' && text.charAt(i) <= '9')
					|| (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z')
					|| (text.charAt(i) >= 'a' && text.charAt(i) <= 'z'))
				result += text.charAt(i);
		}
		return result;
	}

	boolean isMiddleSchool(String bookId)
	{
		String type = bookId.substring(0, 2);
		// Middle-school books have the prefix me, mc or mm.
		return type.equals("me") || type.equals("mc") || type.equals("mm");
	}

	public int getBookVolume()
	{
		String str = getBundleId();
		// The last character of the bundle id read as a digit; a letter such as 'a' gives 49.
		char ch = str.charAt(str.length() - 1);
		return ch - '0';
	}

	public int getBookEdition()
	{
		String str = getBundleId();
		// A '3' as the third character of the bundle id gives 3; anything else gives 1.
		if (str.charAt(2) != '3')
			return 1;
		return 3;
	}

	public boolean isHwp8Terminal()
	{
		String value = getSystemString("termctrl", "");
		// True when termctrl is "hwp8", in any letter case.
		return value.equalsIgnoreCase("hwp8");
	}

	public boolean containsEntry(String item, String list)
	{
		String[] items;
		String[] fields;
		// The list has the form "name:code,name:code", and item is compared with the code part;
		// for example "x:12,y:34" contains "34".
		items = StrCls.split(list, ",");
		for (int i = 0; i < items.length; i++) {
			fields = StrCls.splitPadded(items[i], ":", 2);
			if (fields[1].equals(item) == true)
				return true;
		}
		return false;
	}

	/**
	 * Two ';'-separated groups: eight comma values, then questionCount, autoNext and showAnswer.
	 */
	String serializeUserSet()
	{
		String[] fields = new String[10];
		// Gives text such as "0,0,2,1,0,1,0,0;20,1,1". questionCount is written as the count
		// itself, not as the examCount step that loadUserSettings reads.
		fields[0] = String.format("%d,%d,%d,%d,%d,%d,%d,%d",
				userSettings.clickMode, userSettings.playInterval, userSettings.playVolume,
				userSettings.readChinese, userSettings.showHot,
				userSettings.showChinese, userSettings.autoHideBars, userSettings.restReminder);
		fields[1] = String.format("%d,%d,%d",
				userSettings.questionCount, userSettings.autoNext, userSettings.showAnswer);
		return StrCls.join(fields, ";", 2);
	}

	public String getMemberLevelName(int level)
	{
		String[] names = { "普通会员","黄金会员","铂金会员","钻石会员","皇冠会员","金冠会员"};
		// Levels are clamped to the six names, so -1 gives the first and 9 the last.
		if (level < 0)
			return names[0];
		else if (level > 5)
			return names[5];
		return names[level];
	}

	public String getDiscountText(int level, String imageName)
	{
		String text;
		int[] discounts = { 10, 9, 8, 7, 6, 5};
		if (level < 0)
			level = 0;
		if (level > 5)
			level = 5;
		// Levels 1 to 5 give "9折" to "5折". Level 0 gives "95折" only when imageName is not empty,
		// otherwise nothing.
		if (level == 0) {
			if (imageName.equals(""))
				text = "";
			else
				text = "95折";
		} else {
			text = String.format("%d折", discounts[level]);
		}
		return text;
	}

	public float getDiscountRate(int level, String imageName)
	{
		// Parallel to getDiscountText: level 3 gives 0.7, and level 0 gives 0.95 only with an
		// image name.
		float[] rates = { 1.0f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f};
		if (level < 0)
			level = 0;
		if (level > 5)
			level = 5;
		float rate;
		if (level == 0) {
			if (imageName.equals(""))
				rate = 1.0f;
			else
				rate = 0.95f;
		} else {
			rate = rates[level];
		}
		return rate;
	}

	public int getPointsForLevel(int level)
	{
		int points;
		// Ten points per level after clamping, for example level 2 gives 20.
		int[] pricePoints = { 0, 10, 20, 30, 40, 50 };
		if (level < 0)
			level = 0;
		if (level > 5)
			level = 5;
		points = pricePoints[level];
		return points;
	}

	public String formatGradeCodes(int gradeBits)
	{
		int index;

		String bookIndex = "";
		// Bits 0 to 11 map to grade i / 2 + 1, with even bits for term a and odd bits for b; for
		// example 9 (bits 0 and 3) gives "1a,2b".
		for (int i = 0; i < 12; i++) {
			boolean found = StrCls.testBit(gradeBits, i);
			if (found == false)
				continue;
			index = i / 2 + 1;
			String text;
			if (i % 2 == 0)
				text = String.format("%da", index);
			else
				text = String.format("%db", index);
			if (bookIndex.equals(""))
				bookIndex = text;
			else
				bookIndex += "," + text;
		}
		return bookIndex;
	}

	public String formatGradeNames(int gradeBits)
	{
		int index;

		String bookIndex = "";
		// Same bit mapping as formatGradeCodes, but with the names 上册 and 下册.
		for (int i = 0; i < 12; i++) {
			boolean found = StrCls.testBit(gradeBits, i);
			if (found == false)
				continue;
			index = i / 2 + 1;
			String text;
			if (i % 2 == 0)
				text = String.format("%d年级上册", index);
			else
				text = String.format("%d年级下册", index);
			if (bookIndex.equals(""))
				bookIndex = text;
			else
				bookIndex += "," + text;
		}
		return bookIndex;
	}

	public String getMainConfig(String section, String key, String def)
	{
		// Read from mainconfig.txt in dataDir on each call.
		return FileCls.readIniValue(dataDir + "mainconfig.txt", section, key, def);
	}

	public int loadScanPayList(String fileName, String type, String phone, List<SCAN_PAY_INFO> payList)
	{
		int offset = 0;
		String[] fields;

		boolean isProxy = type.equals("commission");
		payList.clear(); 
		List<String> list = new ArrayList<>();
		KEY_VALUE[] keyValues = new KEY_VALUE[1000];
		int count = FileCls.readLines(fileName, list);
		if (count > 0) {
			int tradeCount = 0;
			for (int i = count - 1; i > 0; i--) {
				fields = StrCls.splitPadded(list.get(i), "=", 2);
				if (fields.length < 2)
					continue;
				KEY_VALUE keyValue = new KEY_VALUE();
				keyValue.key = fields[0].trim();
				keyValue.value = fields[1].trim();
				keyValues[tradeCount] = keyValue;
				tradeCount++;
			}
			StrCls.sortByKey(keyValues, tradeCount, true);
			for (int i = 0; i < tradeCount; i++) {
				SCAN_PAY_INFO trans = new SCAN_PAY_INFO();
				fields = StrCls.split(keyValues[i].value, ",");

				trans.payerAccount = fields[0];
				trans.merchantName = fields[1];
				trans.quantity = StrCls.parseInt(fields[2]);
				trans.payAmount = StrCls.parseInt(fields[3]);
				trans.orderNo = fields[4];
				trans.payState = StrCls.parseInt(fields[5]);
				trans.payerName = fields[6];
				trans.phone = fields[7];
				trans.payType = StrCls.parseInt(fields[8]);
				trans.merchantId = fields[9];
				trans.status = StrCls.parseInt(fields[10]);
				// An empty phone keeps every record; otherwise payerName must compare at or above
				// phone, ignoring case.
				if (StrCls.isEmpty(phone) || StrCls.compareIgnoreCase(trans.payerName, phone) >= 0) {
					if (isProxy == true) {
						// Commission records show only the first ten characters of the account
						// followed by "******", drop the order number, and name the subject by the
						// merchant prefix with the unit count from the quantity bits.
						trans.payerAccount = StrCls.substring(trans.payerAccount, 0, 10) + "******";
						trans.orderNo = "";
						int units = StrCls.countBits(trans.quantity, 1);
						String coName = "其它";
						if (StrCls.indexOf(trans.merchantName, "en") == 0)
							coName = "小学英语";
						else if (StrCls.indexOf(trans.merchantName, "ch") == 0)
							coName = "小学语文";
						else if (StrCls.indexOf(trans.merchantName, "ma") == 0)
							coName = "小学数学";
						else if (StrCls.indexOf(trans.merchantName, "me") == 0)
							coName = "初中英语";
						else if (StrCls.indexOf(trans.merchantName, "mc") == 0)
							coName = "初中语文";
						else if (StrCls.indexOf(trans.merchantName, "mm") == 0)
							coName = "初中数学";
						trans.receiverName = String.format("%s课本%d册", coName, units);
					} else {
						String shortName = getBookShortName(trans.merchantName);
						List<String> units = new ArrayList<>();
						// Unit names come from bookCode, not the record's merchant. One or two
						// names are listed, more become grade codes such as "1a,2b".
						int unitCount = collectUnitNames(bookCode, trans.quantity, units);
						String codes;
						if (unitCount == 1)
							codes = units.get(0);
						else if (unitCount == 2)
							codes = StrCls.joinList(units, ",", 2);
						else
							codes = formatGradeCodes(trans.quantity);
						trans.receiverName = String.format("%s-%s", shortName, codes);
					}
					payList.add(trans);
					offset++;
				}
			}
		}
		return offset;
	}

	public SCAN_PAY_INFO loadScanPay(String fileName, String type, String account)
	{
		SCAN_PAY_INFO trans;
		String[] fields;
		// Reads one record from the file's section type under key account; null when it is
		// missing. Same fields and receiverName as the list's non-commission case, but without
		// status.
		String text = FileCls.readIniValue(fileName, type, account, "");
		if (StrCls.isEmpty(text))
			return null;
		trans = new SCAN_PAY_INFO();
		fields = StrCls.split(text, ",");
		trans.payerAccount = fields[0];
		trans.merchantName = fields[1];
		trans.quantity = StrCls.parseInt(fields[2]);
		trans.payAmount = StrCls.parseInt(fields[3]);
		trans.orderNo = fields[4];
		trans.payState = StrCls.parseInt(fields[5]);
		trans.payerName = fields[6];
		trans.phone = fields[7];
		trans.payType = StrCls.parseInt(fields[8]);
		trans.merchantId = fields[9];
		String shortName = getBookShortName(trans.merchantName);
		List<String> units = new ArrayList<>();
		int unitCount = collectUnitNames(bookCode, trans.quantity, units);
		String codes;
		if (unitCount == 1)
			codes = units.get(0);
		else if (unitCount == 2)
			codes = StrCls.joinList(units, ",", 2);
		else
			codes = formatGradeCodes(trans.quantity);
		trans.receiverName = String.format("%s-%s", shortName, codes);
		return trans;
	}

	public int loadAccountTrans(String fileName, List<ACCOUNT_TRANS_INFO> transList)
	{
		ACCOUNT_TRANS_INFO trans;
		String[] fields;
		transList.clear(); 
		List<String> list = new ArrayList<>();
		KEY_VAL[] keyValues = new KEY_VAL[1000];
		int count = FileCls.readLines(fileName, list);
		if (count > 0) {
			int tradeCount = 0;
			for (int i = count - 1; i > 0; i--) {
				fields = StrCls.splitPadded(list.get(i), "=", 2);
				if (fields.length < 2)
					continue;
				keyValues[tradeCount] = new KEY_VAL();
				keyValues[tradeCount].key = StrCls.parseInt(fields[0]);
				keyValues[tradeCount].value = fields[1].trim();
				tradeCount++;
			}
			StrCls.sortByKey(keyValues, tradeCount, true);
			int transCount = 0;
			for (int i = 0; i < tradeCount; i++) {
				trans = new ACCOUNT_TRANS_INFO(); 
				fields = StrCls.splitPadded(keyValues[i].value, ",", 12);
				trans.transId = fields[0];
				trans.transTime = fields[1];
				trans.transType = fields[2];
				trans.accountName = fields[3];
				trans.bankName = fields[4];
				trans.remark = fields[5];
				trans.status = StrCls.parseInt(fields[6]);
				String unitIndex = StrCls.getField(trans.remark, "-", 1);
				String[] pages = StrCls.split(unitIndex, ",");
				// When the part of the remark after '-' holds at most two codes, every 'a' and 'b'
				// in the remark is replaced, for example "1a" becomes "1年级上册".
				if (pages.length <= 2) {
					trans.remark = trans.remark.replaceAll("a", "年级上册");
					trans.remark = trans.remark.replaceAll("b", "年级下册");
				}
				transList.add(trans);
				transCount++;
			}
			return transCount;
		}
		return 0;
	}

	/**
	 * 判断一个代码是否出现在"名称:代码"列表串中
	 */
	public boolean matchesAnyEntry(String value, String items)
	{
		String[] fields;
		String[] parts;

		if (StrCls.isEmpty(items))
			return false;
		fields = StrCls.split(items, ",");
		for (int i = 0, count = fields.length; i < count; i++) {
			parts = StrCls.split(fields[i], ":");
			String code = parts[1];
			if (value.equals(code))
				return true;
		}
		return false;
	}

	public void markRecommendUnlock()
	{
		// Switches soundOn on for accounts whose bindCode contains "recommend"; it never switches
		// it off.
		if ((GlobalCache.soundOn == false) && (isRecommend() == true)) 
			GlobalCache.soundOn = true;
	}

	public boolean isAgent()
	{
		// Both checks are substring tests on the account's bindCode.
		return StrCls.contains(account.bindCode, "agent");
	}

	public boolean isRecommend()
	{
		return StrCls.contains(account.bindCode, "recommend");
	}

	/**
	 * Milliseconds of the last activity, set by resetActivityTime.
	 */
	long lastActiveTime;
	public void resetActivityTime()
	{
		lastActiveTime = System.currentTimeMillis();
	}

	/**
	 * Only active when the rest reminder (restReminder) is on. inBackground keeps resetting the clock
	 * so the timeout never fires. The limit is 180 seconds since the last resetActivityTime.
	 */
	public boolean isIdleTimeout()
	{
		int timeout;
		long elapsedTime;

		if (GlobalCache.inBackground == true) {
			resetActivityTime();
			return false;
		}
		if (userSettings.restReminder <= 0)
			return false;
		timeout = 180;
		// Whole seconds since the last reset, so 181 seconds times out and 180 does not.
		elapsedTime = (System.currentTimeMillis() - lastActiveTime) / 1000;
		if (elapsedTime > timeout)
			return true;
		return false;
	}

	public String getPriceList(String bookId)
	{
		String defVal = "15,25,35,45,54,63,71,78,83,88,93,98";
		// The price column of bookCode's row. Empty gives the default list; a value containing
		// "Price" names a key in mainconfig.txt's Price section; any other value is the list
		// itself.
		String priceKey = getBookColumn(bookCode, priceColumn);
		String list;
		if (StrCls.isEmpty(priceKey))
			list = defVal;
		else if (priceKey.indexOf("Price") >= 0) 
			list = getMainConfig("Price", priceKey, defVal);
		else 
			list = priceKey;
		return list;
	}

	public int loadTrackInfo(List<TRACK_INFO> trackList)
	{
		String sound;
		int index = 0;
		// The default EnPos from the DefaultParam section is used for rows whose own EnPos is
		// empty.
		String defPos = FileCls.readIniValue(dataDir + bookId + "_book.txt", "DefaultParam", "EnPos", "");

		CTextDB db = new CTextDB();
		db.openFile(dataDir + bookId + "_book.txt");
		db.openTable("Word");
		TRACK_INFO track;
		while (db.isEof() == false) {
			track = new TRACK_INFO();
			track.title = db.getField("Chinese");
			sound = db.getField("WaveFile");
			// An empty WaveFile takes a name from the row's 1-based position, for example the
			// third row gives "en3a_03.mp3"; other names get the book prefix.
			if (sound.equals("")) {
				String name = bookId + String.format("_%02d", index + 1);
				sound = name + ".mp3";
			} else {
				sound = String.format("%s_%s", bookId, sound); 
			}
			track.trackFile = sound;
			track.lyric = db.getField("EnPos");
			if (track.lyric.equals(""))
				track.lyric = defPos;
			// Tracks are appended without clearing trackList, and only the rows read in this call
			// are counted.
			trackList.add(track);
			index++;
			db.next();
		}
		return index;
	}
}
