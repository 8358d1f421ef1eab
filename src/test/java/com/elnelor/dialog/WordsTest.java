package com.elnelor.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.elnelor.common.LocalDatabase;
import com.elnelor.fsui.AppHost;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsListView;
import com.elnelor.main.GlobalCache;
import com.elnelor.main.MainSchBookDialog;
import com.elnelor.struct.QUEST_INFO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Words and tests (jobs B1-B5): the word drill, the marked and error books, tests and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordsTest
{
	AppHost host;

	@After
	public void tearDown() throws Exception
	{
		if (host != null)
			host.close();
	}

	/** Launches the app and taps the first cover on the shelf. */
	BookDialog openBook() throws Exception
	{
		host = AppHost.launch();
		return host.openBook(host.waitForTop(MainSchBookDialog.class));
	}

	/** A tap on a list row, at a fraction of its width. */
	void tapRow(BaseDialog dialog, fsListView list, int row, float across)
	{
		// The fraction picks the part of the row that is tapped. At 0.9 of a 600 px row the tap
		// lands 540 px in, on the word icon; at 0.3 it lands on the row's text.
		CGRect item = list.getItem(row).bounds;
		host.tap(dialog.frame.getLeft() + list.frame.getLeft() + item.getLeft() + (int) (item.getWidth() * across),
			dialog.frame.getTop() + list.frame.getTop() + item.center.y);
	}

	/** Lesson 1's word icon (the right end of its row) opens its words. */
	WordDialog openWords() throws Exception
	{
		BookDialog book = openBook();
		tapRow(book, book.lessonList, 0, 0.9f);
		return host.waitForTop(WordDialog.class);
	}

	String wordTestIni() throws Exception
	{
		// The file sits in the app's files dir, named after the book id.
		return new String(Files.readAllBytes(new File(host.filesDir, GlobalCache.database.getBookId() + "_wordtest.ini").toPath()), StandardCharsets.UTF_8);
	}

	static ShadowMediaPlayer shadowPlayer(anAudio audio) throws Exception
	{
		MediaPlayer player = (MediaPlayer) AppHost.field(audio, "player");
		// Null when the audio has not opened a player.
		return player == null ? null : shadowOf(player);
	}

	/** Lesson 1's row opens the reader at its first page (a free page, as is the next). */
	ReadDialog openReader(BookDialog book) throws Exception
	{
		tapRow(book, book.lessonList, 0, 0.3f);
		return host.waitForTop(ReadDialog.class);
	}

	/** A tap on the middle of the reader's hotspot with this target. */
	void tapHotspot(ReadDialog reader, String target)
	{
		// Only the current page's hotspots are searched. The failure names the page.
		for (int i = 0; i < reader.hotCount; i++) {
			if (target.equals(reader.hotInfos[i].target)) {
				host.tapHot(reader, reader.hotInfos[i]);
				return;
			}
		}
		throw new AssertionError("no hotspot " + target + " on page " + GlobalCache.database.currentPage);
	}

	/** The choice button that shows this text. */
	static fsButton choice(TestDialog test, String text)
	{
		// Disabled buttons are skipped. The result is null when no enabled button shows the text.
		for (int i = 0; i < test.choiceButtons.length; i++)
			if (test.choiceButtons[i].enabled && text.equals(test.choiceButtons[i].text))
				return test.choiceButtons[i];
		return null;
	}

	/** A choice button that does not show the right answer. */
	static fsButton wrongChoice(TestDialog test)
	{
		QUEST_INFO quest = test.questions.get(test.currentIndex);
		// This assumes button i shows option i. The result is null when every option equals the
		// answer.
		for (int i = 0; i < quest.optionCount; i++)
			if (!quest.options.get(i).equals(quest.correctAnswer))
				return test.choiceButtons[i];
		return null;
	}

	@Test
	public void wordDrillListsPlaysSwitchesMarksAndReadsAll() throws Exception
	{
		WordDialog words = openWords();
		assertEquals(4, words.wordCount);
		assertTrue(AppHost.texts(words).contains("science museum\n"));

		// A tap on "post office" plays its range of the lesson's word track (row 2: 1.2-1.7 s).
		tapRow(words, words.wordList, 1, 0.3f);
		assertEquals("6a89a.mp3", words.lastWord);
		assertEquals(1200, words.audioPlayer.startPosition);
		assertEquals(1700, words.audioPlayer.endPosition);
		ShadowMediaPlayer player = shadowPlayer(words.audioPlayer);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// 读中文 is on: its clip's end brings this word's Chinese part next, whatever the first word has.
		words.words.get(0).chTrack = -1;
		words.audioEndListener.onClick(null);
		assertFalse(words.autoAdvance);
		words.words.get(0).chTrack = 1;

		// The display switch cycles word+meaning, word only, meaning only.
		host.tap(words.langButton);
		assertEquals("英", words.langButton.text);
		assertFalse(AppHost.texts(words).contains("邮局"));
		host.tap(words.langButton);
		assertEquals("中", words.langButton.text);
		assertFalse(AppHost.texts(words).contains("post office"));
		assertTrue(AppHost.texts(words).contains("邮局"));
		host.tap(words.langButton);
		assertEquals("中英", words.langButton.text);

		// The mark button stars the selected word and saves it.
		host.tap(words.markButton);
		assertEquals(1, words.words.get(1).mark);
		// The saved line reads word|index|mark|error bits.
		assertTrue(wordTestIni(), wordTestIni().contains("post office|1|1|0"));

		// A tap on the last word plays its range, past 2 s (row 6: 3.6-4.1 s).
		tapRow(words, words.wordList, 3, 0.3f);
		assertEquals(3600, words.audioPlayer.startPosition);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer(words.audioPlayer).getState());

		// Play all reads the list to its end, the last word's meaning last (row 7: 4.2-4.7 s), and stops.
		host.tap(words.playButton);
		assertTrue(words.playing);
		// The sound clock moves on while the app's timer threads run.
		host.waitFor("play all to end", () -> {
			// The sound clock only moves with the looper, so the wait advances it on each poll.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !words.playing;
		});
		// The index ends one past the last word.
		assertEquals(words.wordCount, words.currentIndex);
		assertEquals(4700, words.audioPlayer.endPosition);

		// The word hotspot on lesson 2's page opens lesson 2's words.
		host.tap(AppHost.button(words, words.homeClickListener));
		BookDialog book = host.waitForTop(BookDialog.class);
		assertTrue("its polling ends with it", (Boolean) AppHost.field(words.ticker, "stopped"));
		tapRow(book, book.lessonList, 1, 0.3f);
		tapHotspot(host.waitForTop(ReadDialog.class), "word-2");
		WordDialog lesson2 = host.waitForTop(WordDialog.class);
		// Two spaces separate the book title from the unit.
		assertEquals("六年级上册  Unit 2", lesson2.titleLabel.text);
		assertEquals("on foot", lesson2.words.get(0).word);
	}

	@Test
	public void aTestJudgesEachAnswerCountsTheScoreAndFillsTheErrorBook() throws Exception
	{
		BookDialog book = openBook();
		// The random practice of an unpaid book stays locked.
		host.tap(AppHost.button(book, "综合随机练习"));
		assertEquals("综合练习需要付费购买才能使用。", shadowOf(host.alert()).getMessage().toString());
		host.alert().dismiss();
		assertTrue(host.top() instanceof BookDialog);

		// The reader's TC_RAND hotspot on a free page starts a random test.
		ReadDialog reader = openReader(book);
		tapHotspot(reader, "TC_RAND");
		TestReadyDialog ready = host.waitForTop(TestReadyDialog.class);
		assertTrue(AppHost.texts(ready).contains("综合随机练习"));
		host.tap(AppHost.button(ready, "听或看中文，选单词"));
		TestDialog test = host.waitForTop(TestDialog.class);
		// Only the free lessons' 8 words are asked.
		assertEquals(8, test.questionCount);
		assertTrue(AppHost.texts(test).contains("您未购买本册课本，只能显示部份练习题。"));

		// A right choice: the right icon and sound; the next question follows by itself.
		QUEST_INFO first = test.questions.get(0);
		host.tap(choice(test, first.correctAnswer));
		assertTrue(test.rightIcon.enabled);
		assertFalse(test.wrongIcon.enabled);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer(test.coinSound).getState());
		assertTrue(AppHost.texts(test).contains("共8题：答对1题，答错0题"));
		// The timer's thread shows it: its icons are cleared last.
		host.waitFor("the next question", () -> test.currentIndex == 1 && !test.rightIcon.enabled);

		// A wrong choice: the wrong icon and sound, the right answer shown, the word in the error book.
		QUEST_INFO second = test.questions.get(1);
		host.tap(wrongChoice(test));
		assertTrue(test.wrongIcon.enabled);
		assertFalse(test.rightIcon.enabled);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer(test.hitSound).getState());
		assertEquals("正确答案：" + second.correctAnswer, test.hintLabel.text);
		assertTrue("the right answer's line shows under the submit button",
				test.hintLabel.center.y > test.submitButton.bounds.bottom && test.hintLabel.center.y < host.view.getHeight());
		assertTrue(AppHost.texts(test).contains("共8题：答对1题，答错1题"));
		// A wrong choice writes error bits 8 for this question.
		assertTrue(wordTestIni().contains(second.wordKey + "|" + second.index + "|0|8"));

		// The answer card shows each question's state, and a cell opens its question.
		host.tap(AppHost.button(test, test.cardToggleListener));
		assertTrue(test.cardView.enabled);
		// Card state 1 is answered right, 2 is answered wrong.
		assertEquals(1, test.cardView.cellStates[0]);
		assertEquals(2, test.cardView.cellStates[1]);
		int cellWidth = (int) test.cardView.getCellWidth();
		// This taps the centre of the first cell, one margin plus half a cell in.
		host.tap(test.cardView.frame.getLeft() + test.cardView.margin + cellWidth / 2, test.cardView.frame.center.y);
		assertEquals(0, test.currentIndex);
		assertTrue(test.questionEdit.getText().startsWith("1. "));
		assertTrue("the card closes, and is not drawn", !test.cardView.enabled && host.drawsNothing(test.cardView));

		// A typed answer is compared on its letters and digits; an empty one is wrong.
		host.tap(AppHost.button(test, test.backHomeListener));
		host.waitForTop(TestReadyDialog.class);
		assertTrue("its polling ends with it", (Boolean) AppHost.field(test.refreshTask, "stopped"));
		host.tap(AppHost.button(ready, "听或看中文，写单词"));
		TestDialog typed = host.waitForTop(TestDialog.class);
		// A typed question has no choices.
		assertEquals(0, typed.questions.get(0).optionCount);
		host.tap(typed.submitButton);
		assertTrue(typed.wrongIcon.enabled);
		assertTrue(AppHost.texts(typed).contains("答对0题，答错1题"));
		host.tap(AppHost.button(typed, typed.nextListener));
		String answer = typed.questions.get(1).correctAnswer;
		// Spaces and punctuation do not count.
		typed.answerEdit.setText(" " + answer.replace(' ', '-') + ".");
		host.tap(typed.submitButton);
		assertTrue(typed.rightIcon.enabled);
		assertTrue(AppHost.texts(typed).contains("答对1题，答错1题"));
	}

	@Test
	public void markedAndErrorBooksListTheirWordsAndErrorsClearAfterAsking() throws Exception
	{
		WordDialog words = openWords();
		tapRow(words, words.wordList, 0, 0.3f);
		host.tap(words.markButton);

		// A wrong answer in the lesson's test puts its word into the error book.
		host.tap(words.testButton);
		TestReadyDialog ready = host.waitForTop(TestReadyDialog.class);
		host.tap(AppHost.button(ready, "听或看单词，选中文"));
		TestDialog test = host.waitForTop(TestDialog.class);
		String wrongWord = test.questions.get(0).wordKey;
		host.tap(wrongChoice(test));
		host.tap(AppHost.button(test, test.backHomeListener));
		host.tap(AppHost.button(host.waitForTop(TestReadyDialog.class), ready.backHomeListener));
		host.waitForTop(WordDialog.class);

		host.tap(words.markBookButton);
		assertEquals("六年级上册  重点库", words.titleLabel.text);
		assertEquals(1, words.wordCount);
		assertEquals("science museum", words.words.get(0).word);

		host.tap(words.errorBookButton);
		assertEquals("六年级上册  错题库", words.titleLabel.text);
		assertEquals(1, words.wordCount);
		assertEquals(wrongWord, words.words.get(0).word);

		// The last row clears the error book, once confirmed.
		tapRow(words, words.wordList, 1, 0.5f);
		AlertDialog alert = host.alert();
		assertEquals("确定要清空错误库吗？", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals(0, words.wordCount);
		// The flags select marks and errors. Clearing the errors leaves the marks.
		assertEquals(0, GlobalCache.database.loadMarkedWords(false, true, new ArrayList<>()));
		// The marks stay.
		assertEquals(1, GlobalCache.database.loadMarkedWords(true, false, new ArrayList<>()));
	}

	@Test
	public void keyPointPracticeAsksMarkedAndErrorWordsFirst() throws Exception
	{
		BookDialog book = openBook();
		// The key-point practice of an unpaid book stays locked.
		host.tap(AppHost.button(book, "重点难点练习"));
		assertEquals("重点难点练习需要付费购买才能使用。", shadowOf(host.alert()).getMessage().toString());
		host.alert().dismiss();

		// Mark "cinema", and miss "science museum" in a Chinese-to-English choice test.
		tapRow(book, book.lessonList, 0, 0.9f);
		WordDialog words = host.waitForTop(WordDialog.class);
		tapRow(words, words.wordList, 3, 0.3f);
		host.tap(words.markButton);
		host.tap(words.testButton);
		TestReadyDialog ready = host.waitForTop(TestReadyDialog.class);
		host.tap(AppHost.button(ready, "听或看中文，选单词"));
		TestDialog test = host.waitForTop(TestDialog.class);
		assertEquals("science museum", test.questions.get(0).wordKey);
		host.tap(wrongChoice(test));
		host.tap(AppHost.button(test, test.backHomeListener));
		host.tap(AppHost.button(host.waitForTop(TestReadyDialog.class), ready.backHomeListener));
		host.tap(AppHost.button(host.waitForTop(WordDialog.class), words.homeClickListener));

		// The reader's TC_MARKERROR hotspot on lesson 1's second page.
		ReadDialog reader = openReader(host.waitForTop(BookDialog.class));
		host.tap(reader.topBar.frame.getLeft() + reader.categoryButton.bounds.center.x, reader.topBar.frame.getTop() + reader.categoryButton.bounds.center.y);
		// Catalogue rows: Unit 1, its Part A, its Part B (page 3).
		CategoryList catalogue = reader.categoryList;
		CGRect partB = catalogue.listView.getItem(2).bounds;
		host.tap(catalogue.frame.getLeft() + catalogue.listView.frame.getLeft() + partB.center.x,
			catalogue.frame.getTop() + catalogue.listView.frame.getTop() + partB.center.y);
		assertEquals(3, GlobalCache.database.currentPage);
		tapHotspot(reader, "TC_MARKERROR");
		TestDialog practice = host.waitForTop(TestDialog.class);
		assertTrue(AppHost.texts(practice).contains("重点难点练习"));
		assertEquals("cinema", practice.questions.get(0).wordKey);
		assertTrue(practice.markIcon.enabled);
		// The missed word comes back as the question type it was missed in.
		assertEquals("science museum", practice.questions.get(1).wordKey);
		assertEquals(LocalDatabase.typeEnglishPick, practice.questions.get(1).questionType);
		host.tap(AppHost.button(practice, practice.nextListener));
		assertTrue(practice.errorIcon.enabled);
		assertFalse(practice.markIcon.enabled);
	}

	@Test
	public void showAnswerMarkPreviousNextAndTheQuestionSound() throws Exception
	{
		WordDialog words = openWords();
		host.tap(words.testButton);
		TestReadyDialog ready = host.waitForTop(TestReadyDialog.class);
		host.tap(AppHost.button(ready, "听发音，选单词"));
		TestDialog test = host.waitForTop(TestDialog.class);
		QUEST_INFO first = test.questions.get(0);

		// The sound button plays the word's range of its track (row 0: 0.0-0.5 s).
		host.tap(test.audioButton);
		assertEquals("6a89a.mp3", test.lastWord);
		assertEquals(500, test.wordPlayer.endPosition);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer(test.wordPlayer).getState());

		// Show answer marks the right choice and counts the question as wrong.
		host.tap(AppHost.button(test, test.showAnswerListener));
		assertTrue(test.rightIcon.enabled);
		int right = first.options.indexOf(first.correctAnswer);
		// The right icon is centred on the right edge of the correct button, within 2 px.
		assertEquals(test.choiceButtons[right].bounds.getRight(), test.rightIcon.bounds.center.x, 2);
		assertTrue(AppHost.texts(test).contains("答对0题，答错1题"));
		// Showing the answer counts as a miss and saves error bits 1.
		assertTrue(wordTestIni().contains(first.wordKey + "|" + first.index + "|0|1"));

		// Mark stars the word and saves it.
		host.tap(test.markButton);
		assertTrue(test.markIcon.enabled);
		assertTrue(wordTestIni().contains(first.wordKey + "|" + first.index + "|1|1"));

		// Next and previous move between the questions.
		host.tap(test.nextButton);
		assertEquals(1, test.currentIndex);
		assertTrue(test.questionEdit.getText().startsWith("2. "));
		assertFalse(test.markIcon.enabled);
		host.tap(test.prevButton);
		assertEquals(0, test.currentIndex);
		assertTrue(test.markIcon.enabled);
		host.tap(test.prevButton);
		// Previous on the first question stays on it.
		assertEquals(0, test.currentIndex);
	}

	@Test
	public void answersCompareOnLettersAndDigitsOrPinyinWithoutSpaces() throws Exception
	{
		WordDialog words = openWords();
		host.tap(words.testButton);
		host.tap(AppHost.button(host.waitForTop(TestReadyDialog.class), "听发音，写单词"));
		TestDialog test = host.waitForTop(TestDialog.class);
		assertTrue(test.isAnswerCorrect("post-office.", "post office"));
		// Case counts. "Post" does not match "post".
		assertFalse(test.isAnswerCorrect("Post office", "post office"));
		assertFalse(test.isAnswerCorrect("", "post office"));
		// An extra letter fails, so this is an exact match and not a prefix.
		assertFalse(test.isAnswerCorrect("post offices", "post office"));
		// Pinyin answers drop only the spaces, so tones and other marks count.
		test.pinyinMode = true;
		// In pinyin mode only spaces are dropped. Hyphens and missing tone marks fail.
		assertTrue(test.isAnswerCorrect("yóu jú", "yóujú"));
		assertFalse(test.isAnswerCorrect("you ju", "yóu jú"));
		assertFalse(test.isAnswerCorrect("yóu-jú", "yóujú"));
	}

	@Test
	public void questionsAreBuiltFromTheWordTablesAndErrorBitsKeptPerType() throws Exception
	{
		WordDialog words = openWords();
		host.tap(words.testButton);
		host.tap(AppHost.button(host.waitForTop(TestReadyDialog.class), "听或看单词，选中文"));
		TestDialog test = host.waitForTop(TestDialog.class);
		LocalDatabase db = GlobalCache.database;

		// A lesson test asks the lesson's words in order; a choice question holds the right
		// meaning once, among the three others from the word's list, in any of the four slots.
		assertEquals(4, test.questionCount);
		QUEST_INFO post = test.questions.get(1);
		assertEquals("post office", post.wordKey);
		assertEquals("选择“post office”对应的中文", post.prompt);
		assertEquals("邮局", post.correctAnswer);
		assertEquals("6a89a.mp3", post.waveFile);
		assertEquals(2, post.trackIndex);
		assertEquals(new HashSet<>(Arrays.asList("邮局", "科学博物馆", "书店", "电影院")), new HashSet<>(post.options));
		// The set check alone would pass with a repeated meaning, so the size must be 4 as well.
		assertEquals(4, post.options.size());

		// A random test draws from every word of the free lessons and from no other; the right
		// answer lands in each of the four slots.
		db.quizMode = LocalDatabase.modeNone;
		db.defaultQuestionType = LocalDatabase.typeEnglishPick;
		Set<String> drawn = new TreeSet<>();
		Set<Integer> slots = new TreeSet<>();
		// The 40 rounds give 320 questions. The chance that one of the four slots is never drawn
		// is about 4 × 0.75^320, far too small to matter.
		for (int i = 0; i < 40; i++) {
			List<QUEST_INFO> questions = new ArrayList<>();
			// Twenty are asked for, but only the 8 free words can be drawn.
			assertEquals(8, db.loadQuestions(questions, 20));
			for (QUEST_INFO quest : questions) {
				drawn.add(quest.wordKey);
				slots.add(quest.options.indexOf(quest.correctAnswer));
				assertEquals(4, new HashSet<>(quest.options).size());
			}
		}
		assertEquals("[bookstore, by bus, by plane, by subway, cinema, on foot, post office, science museum]", drawn.toString());
		assertEquals("[0, 1, 2, 3]", slots.toString());

		// Key-point practice asks a word in the first type it was missed in; a word never missed
		// gets any of the five types.
		db.saveWordMark("cinema", 3, "error", 0b10100);
		db.quizMode = LocalDatabase.modeMarked;
		Set<Integer> types = new TreeSet<>();
		for (int i = 0; i < 20; i++) {
			List<QUEST_INFO> questions = new ArrayList<>();
			db.loadQuestions(questions, 20);
			assertEquals("cinema", questions.get(0).wordKey);
			assertEquals(LocalDatabase.typeChinesePick, questions.get(0).questionType);
			for (int q = 1; q < questions.size(); q++)
				types.add(questions.get(q).questionType);
		}
		assertEquals("[0, 1, 2, 3, 4]", types.toString());

		// An answer sets or clears only its own type's bit; a question once missed stays missed.
		QUEST_INFO first = test.questions.get(0);
		first.errorBits = 0b00001;
		// Passing true sets this test's bit, 4, and a later false does not clear it here. The
		// status stays 2 for missed.
		test.recordResult(0, true);
		assertEquals(0b00101, first.errorBits);
		test.recordResult(0, false);
		assertEquals(0b00101, first.errorBits);
		assertEquals(2, test.questionStatus[0]);
		post.errorBits = 0b01100;
		// Passing false clears only bit 4, so 0b01100 becomes 0b01000 and the status is 1.
		test.recordResult(1, false);
		assertEquals(0b01000, post.errorBits);
		assertEquals(1, test.questionStatus[1]);
		String ini = wordTestIni();
		// The saved bits are 5 for 0b00101, 8 for 0b01000 and 20 for 0b10100.
		assertTrue(ini, ini.contains("science museum|0|0|5") && ini.contains("post office|1|0|8") && ini.contains("cinema|3|0|20"));
	}
}
