/*
 * Builds the book's main menu: a scrollable lesson list, practice and word-reading buttons, a
 * resume-last-page shortcut and, for locked books, help and purchase panels. The constructor
 * prepares the book's data files, opens the book, loads UI layout and lessons, works out which
 * lessons are paid-locked, and then builds one of three list layouts. Lock state is kept in each
 * lesson's finished flag and in a parallel list of icons, and onEnter clears both once the book
 * becomes unlocked. Click handlers open child dialogs (reading, tests, words, payment) or post
 * URLs to the handler, waiting first for the database to finish loading.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import com.elnelor.account.BalancePayDialog;
import com.elnelor.account.LoginDialog;
import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGPoint;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.BOOK_INFO;
import com.elnelor.struct.LESSON_INFO;
import com.elnelor.struct.PART_INFO;
import com.elnelor.struct.UI_INFO;

import java.util.ArrayList;
import java.util.List;

public class BookDialog extends BaseDialog {
	int unusedCount;
	fsButton lastPageButton = null;
	/**
	 * Filled by loadLessons in the constructor; index i here matches row i of lessonList and icon
	 * i of lessonIcons.
	 */
	List<LESSON_INFO> lessons = new ArrayList<LESSON_INFO>();
	/**
	 * Each list builder adds exactly one icon per lesson, in lesson order, so resetLessonLocks can
	 * index it by lesson.
	 */
	List<fsImage> lessonIcons = new ArrayList<fsImage>();
	
	SyncClient syncClient;
	LocalDatabase localDatabase;
	KeyData keyData;
	DebugCls debugCls;
	/**
	 * Count returned by loadLessons; every loop over lessons and lessonIcons is bounded by it.
	 */
	int lessonCount;
	fsListView lessonList;
	/**
	 * Stays null unless the constructor creates the help panel, which is why onEnter null-checks
	 * it.
	 */
	fsItemView helpView;
	fsItemView buyView;

	View.OnClickListener scanPayClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			try {
				// When purchaseDone is set, an alert is shown and the dialog is never built; the
				// return happens before showWait, so skipping hideWait leaves no spinner behind.
				if(GlobalCache.purchaseDone) {
					showAlert("当前是体验版，不能扫码购买");
					return;
				}

				showWait("请等待...");
				ScanPayDialog dialog = new ScanPayDialog(context, resources, handler, frame);
				int state = 0;
				// The pay dialog starts with one state bit set at the position given by
				// pendingFlag, and every other bit is clear.
				state = StrCls.setBit(state, localDatabase.pendingFlag, 1);
				dialog.onPayStateChanged(state);
				showDialog(dialog, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideWait();
	    }
	};
	View.OnClickListener balancePayClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			try {
				if(GlobalCache.purchaseDone) {
					showAlert("当前是体验版，不能用余额购买");
					return;
				}
				// Balance payment needs a logged-in account; with no phone on record, the alert
				// offers the login dialog through loginClickListener instead.
				if(StrCls.isEmpty(localDatabase.account.phone)) {
					showAlert("会员购买享受更多的折扣和福利，必须登录会员帐号才能进入购买。现在要去登录或注册会员帐号吗？",loginClickListener);
				} else {
					showWait("请等待...");
					BalancePayDialog dialog = new BalancePayDialog(context, resources, handler, frame);
					int state = 0;
					state = StrCls.setBit(state, localDatabase.pendingFlag, 1);
					dialog.refreshChecks(state);
					showDialog(dialog, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideWait();
	    }
	};
	View.OnClickListener aboutClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			try {
				showWait("请等待...");
				AboutDialog dialog = new AboutDialog(context, resources, handler, frame);
				showDialog(dialog, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideWait();
	    }
	};
	View.OnClickListener loginClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			try {
				showWait("请等待...");
				LoginDialog dialog = new LoginDialog(context, resources, handler, frame);
				showDialog(dialog, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideWait();
	    }
	};
	View.OnClickListener resumeLastPageClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			try {
				// Falls back to page 0 when no LastPage is stored for this book id.
				int lastPage = localDatabase.getConfigInt("LastPage", localDatabase.getBookId(), 0);
				openLesson(lastPage);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	};
	View.OnClickListener helpUnlockClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			try {
				String url = localDatabase.getMainConfig("helpunlock", "android", "");
				// The help URL goes to the handler as a msgDownloadDone message rather than being
				// opened here; an empty config value is still posted.
				postMessage(handler, GlobalCache.msgDownloadDone, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	};
	View.OnClickListener backHomeClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			try {
				closeDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	};
	View.OnClickListener lessonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// The view's tag is parsed as the lesson index, and the row's recorded touch
				// position is forwarded so onLessonClick can tell which part of the row was hit.
				int lessonIndex = StrCls.parseInt(    v.getTag().toString());
				fsItemView item = lessonList.getItem(lessonIndex);
				onLessonClick(lessonIndex, item.touchX, item.touchY);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	};
	View.OnClickListener lessonPartClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				int lessonIndex = StrCls.parseInt(    v.getTag().toString());
				fsItemView item = lessonList.getItem(lessonIndex);
				onLessonPartClick(lessonIndex, item.touchX, item.touchY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	View.OnClickListener randomPracticeClickListener =new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String bookId = localDatabase.getBookId();
				// Books whose id starts with "ma" skip the lock check and post a web query URL
				// built from syncClient.webUrl instead of opening a test.
				if(bookId.substring(0,2).equals("ma")) {
					String url = String.format("%suser/queryappclient.php?termtype=android&query_key=%s", syncClient.webUrl, "优乐学习机");
					postMessage(handler, GlobalCache.msgDownloadDone, url);
					return;
				}

				boolean unlocked = localDatabase.isBookUnlocked(bookId);
				// Practice is allowed if the book is unlocked or the review period is active;
				// otherwise only an alert is shown.
				if(!unlocked && !localDatabase.isInReviewPeriod()) {
					showAlert("综合练习需要付费购买才能使用。");
					return;
				}
				
				showWait("请等待...");
				waitForLoad();
				// quizMode must be set before the dialog is built; random practice uses modeNone,
				// while key practice sets modeMarked.
				localDatabase.quizMode = LocalDatabase.modeNone;

				BaseDialog dialog = new TestReadyDialog(context, resources, handler, frame);
				showDialog(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				hideWait();
		}
	};
	View.OnClickListener keyPracticeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String bookId = localDatabase.getBookId();
				boolean unlocked = localDatabase.isBookUnlocked(bookId);
				if(!unlocked && !localDatabase.isInReviewPeriod()) {
					showAlert("重点难点练习需要付费购买才能使用。");
					return;
				}
				
				showWait("请等待...");
				waitForLoad();
				localDatabase.quizMode = LocalDatabase.modeMarked;
				
				BaseDialog dialog = new TestDialog(context, resources, handler, frame);
				showDialog(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				hideWait();
		}
	};
	View.OnClickListener wordReadClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				showWait("请等待...");
				waitForLoad();

				// Word reading has no lock check, unlike the two practice buttons.
				BaseDialog dialog = new WordDialog(context, resources, handler, frame);
				showDialog(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				hideWait();
		}
	};
	View.OnClickListener activityManualClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String url = String.format("%suser/queryappclient.php?termtype=android&query_key=%s", syncClient.webUrl, "活动手册");
				postMessage(handler, GlobalCache.msgDownloadDone, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				hideWait();
		}
	};
	
	public BookDialog(Context context, Resources resources, Handler handler, CGRect frame) {
		super(context, resources, handler, frame);
		long tick0 = System.currentTimeMillis();
		
		// The logical canvas is always 640 wide; only the height changes with the screen shape.
		if(anUtils.isNormalAspect())
			resize(640, 853);
		else if(anUtils.isTallScreen())
			resize(640, 1136);
		else
			resize(640, 960);
		syncClient = GlobalCache.syncClient;
		localDatabase = GlobalCache.database;
		keyData = GlobalCache.keyData;
		debugCls = GlobalCache.debug;
		
		String bookId = localDatabase.getBookId();
		// These five "<bookId>_<name>.ini" files are copied out before openBook, which reads the
		// opened book from them.
		String[] files = {"book", "page", "wave", "wordlessoninfo", "txt"};
		for(int i = 0; i < files.length; i++)
			anUtils.copyRawToFile(bookId + "_" + files[i] + ".ini");
		localDatabase.openBook(bookId);

		UI_INFO uiInfo;
		// The device key picks which layout block loadUiInfo reads; it follows the same three
		// aspect cases as the resize above.
		String device = "iphone4s";
		if(anUtils.isNormalAspect())
			device = "ipad";
		else if(anUtils.isTallScreen())
			device = "iphone5";
		localDatabase.loadUiInfo(device);
		
		uiInfo = localDatabase.uiInfo;
		// Only the first comma-separated item of uiInfo.text is used, as the version label.
		String[] items = StrCls.split(uiInfo.text, ",");
		addFullScreenImage(uiInfo.bookImage);
		lessonCount = localDatabase.loadLessons(lessons);

		// A non-empty free-lesson value from keyData replaces the layout's icon value; if neither
		// parses as an int, lockTag defaults to 2.
		if(!keyData.getFreeLesson().equals(""))
			uiInfo.icon = keyData.getFreeLesson();
		// Lock state must be worked out before the list is built, because each builder picks
		// lock.png from the lesson's finished flag.
		refreshLockState(StrCls.parseIntOr(uiInfo.icon, 2));

		addLargeLabel(items[0],uiInfo.bookVersionPos.x, uiInfo.bookVersionPos.y, 300, 30);
		addButton("", 50, 50, 100, 100, "btn_backhome.png", "btn_backhome.png", backHomeClickListener);
		
		if(localDatabase.isChineseBook()) {
			// Chinese books use a fixed list box scaled to screen height. Other books take the
			// list position and size from the UI info, using tableWidth as the list width and tableHeight as
			// the list height.
			addImage("list_back.png", scaledRect(30, 300, 580, bounds.getHeight() - 360));
			lessonList = new fsListView(scaledRect(50, 320, 540, bounds.getHeight() - 400));
			lessonList.itemHeight = (int)scaleHeight(70);
		} else {
			addImage("list_back.png", uiInfo.position.x, uiInfo.position.y, uiInfo.tableWidth + 50, uiInfo.tableHeight + 30);
			lessonList = new fsListView(layoutRect(uiInfo.position.x, uiInfo.position.y, uiInfo.tableWidth, uiInfo.tableHeight));
			lessonList.itemHeight = (int) scaleHeight(100);
		}
		addChild(lessonList);
		// In the review period, tableStyle is forced to 1, so non-Chinese books always get the detailed
		// list.
		if(localDatabase.isInReviewPeriod())
			uiInfo.tableStyle = 1;
		if(localDatabase.isChineseBook()) {
			buildCompactLessonList(uiInfo.tableWidth);
		} else {
			if(uiInfo.tableStyle == 0)
				buildImageLessonList(uiInfo.tableWidth);
			else
				buildDetailedLessonList(uiInfo.tableWidth);
		}

		// For "ma" books in the review period the practice buttons are hidden by clearing
		// uiInfo.visible, which also hides the word icons in the rows.
		String version = bookId.substring(0, 2);
		if(version.equals("ma"))
			if(localDatabase.isInReviewPeriod())
				uiInfo.visible = false;
		if(uiInfo.visible && !GlobalCache.purchaseDone) {
			fsButton button;
			button = addButton("综合随机练习", uiInfo.randomPracticeButtonPos.x, uiInfo.randomPracticeButtonPos.y, uiInfo.testButtonWidth, uiInfo.testButtonHeight, "btn_round.png", "btn_round.png", randomPracticeClickListener);
			button.textSize = anUtils.isNormalAspect() ? fontSizeSmall : fontSizeMedium;
			button = addButton("重点难点练习", uiInfo.keyPracticeButtonPos.x, uiInfo.keyPracticeButtonPos.y, uiInfo.testButtonWidth, uiInfo.testButtonHeight, "btn_round.png", "btn_round.png", keyPracticeClickListener);
			button.textSize = anUtils.isNormalAspect() ? fontSizeSmall : fontSizeMedium;
			// The word button is only added when the layout gives it a positive x.
			if(uiInfo.wordButtonPos.x > 0) {
				button = addButton("单词点读", uiInfo.wordButtonPos.x, uiInfo.wordButtonPos.y, 180, uiInfo.testButtonHeight, "btn_round.png", "btn_round.png", wordReadClickListener);
				button.textSize = anUtils.isNormalAspect() ? fontSizeSmall : fontSizeMedium;
			}
		}
		if(uiInfo.center.x > 0 && !localDatabase.isInReviewPeriod()) {
			fsButton button;
			button = addButton("活动手册", uiInfo.center.x, uiInfo.center.y, 180, uiInfo.testButtonHeight, "btn_round.png", "btn_round.png", activityManualClickListener);
			button.textSize = anUtils.isNormalAspect() ? fontSizeSmall : fontSizeMedium;
		}

		boolean unlocked = localDatabase.isBookUnlocked(bookId);
		// Help and purchase panels appear only for a locked book outside the review period, and
		// only when soundOn is set.
		if(!unlocked && !localDatabase.isInReviewPeriod() && GlobalCache.soundOn) {
			String helpUnlockUrl = localDatabase.getMainConfig("helpunlock", "android", "");
			// The help panel needs a non-empty help URL, but the buy panel below does not depend
			// on it.
			if(helpUnlockUrl.length() > 0) {
				helpView = new fsItemView(layoutRect(center.x, bounds.getHeight() - 200, 300, 200), context);
				helpView.backgroundColor = 0xff000000;
				addChild(helpView);
				helpView.addLabel("怎样购买并解锁课本? ", layoutRect(150, 20, 300, 40), 0xffffffff, 18, 0).backgroundColor = 0xff444444;
				helpView.addButton("", layoutRect(150, 100, 80, 80), "play_video.png", "play_video.png", helpUnlockClickListener);
			}
			
			int height = 100;
			int y = bounds.getHeight() - 50;
			buyView = new fsItemView(layoutRect(center.x, y, 640, height),context);
			buyView.backgroundColor = 0xff888888;
			addChild(buyView);
			int btnwidth = 200;
			// The three 200-wide buttons sit centred on center.x, spaced 210 apart.
			buyView.addButton("扫码购买", layoutRect(center.x - (btnwidth + 10), 50, btnwidth, 80), "button_n.png", "button_p.png", scanPayClickListener);
			buyView.addButton("余额购买", layoutRect(center.x                , 50, btnwidth, 80), "button_n.png", "button_p.png", balancePayClickListener);
			buyView.addButton("淘宝购买", layoutRect(center.x + (btnwidth + 10), 50, btnwidth, 80), "button_n.png", "button_p.png", aboutClickListener);
		}
		// Logs the constructor's elapsed time in milliseconds, tagged "8:".
		appendLog(String.format("8:%d",System.currentTimeMillis() - tick0));
	}
	// Lessons before lockTag stay free; the first locked lesson marks where paid content starts.
	void refreshLockState(int lockTag) {
		// In the review period every lesson is free, and wordLimit and sectionStart use -1 to mean
		// no limit.
		if(localDatabase.isInReviewPeriod()) {
			for(int i = 0; i < lessonCount;i++)
				lessons.get(i).finished = false;
			localDatabase.wordLimit = -1;
			localDatabase.sectionStart  = -1;
			return;
		}
		String bookId = localDatabase.getBookId();

		BOOK_INFO bookInfo = new BOOK_INFO();
		if(localDatabase.fillBookInfo(bookId, bookInfo)) {
			// If bookInfo cannot be filled, the service check is skipped and the lockTag rule
			// below applies.
			boolean payed = keyData.checkServiceRight(bookInfo.tag);
			if(payed) {
				for(int i = 0; i < lessonCount;i++)
					lessons.get(i).finished = false;
				localDatabase.wordLimit = -1;
				localDatabase.sectionStart  = -1;
				return;
			}
		}

		for(int i = 0; i < lessonCount;i++)
			lessons.get(i).finished = true;

		for(int i = 0; i < lessonCount;i++)
			if(i < lockTag)
				lessons.get(i).finished = false;

		// The first locked lesson sets the limits; for example, with 5 lessons and lockTag 2,
		// lessons 0 and 1 are free and sectionStart becomes lesson 2's startPage with wordLimit 2.
		// If lockTag is at least lessonCount, no lesson is locked and both end as -1.
		for(int i = 0; i < lessonCount;i++)
			if(lessons.get(i).finished) {
				localDatabase.sectionStart = lessons.get(i).startPage;
				localDatabase.wordLimit = i;
				return;
			}

		localDatabase.wordLimit = -1;
		localDatabase.sectionStart  = -1;
	}
	/**
	 * Disables every lesson's lock icon and clears its finished flag, so isLessonLocked no longer
	 * blocks any row.
	 */
	void resetLessonLocks() {
		for(int i = 0; i < lessonCount;i++) {
			lessonIcons.get(i).enabled = false;
			lessons.get(i).finished = false;
		}
	}
	@Override
	public void onEnter() {
		// Runs each time the dialog is shown, so the resume button reflects the page saved by the
		// last reading session.
		placeLastPageButton(localDatabase.uiInfo.bookVersionPos.y - 80);
		boolean unlocked = localDatabase.isBookUnlocked(localDatabase.getBookId());
		// Handles a book that was unlocked while a child dialog was open; it only clears locks and
		// never re-adds them.
		if(unlocked) {
			localDatabase.sectionStart = -1;
			resetLessonLocks();
			if(helpView != null)
				helpView.enabled = false;
			if(buyView != null)
				buyView.enabled = false;
		}
	}
	void placeLastPageButton(int y) {
		int lastPage = localDatabase.getConfigInt("LastPage", localDatabase.getBookId(), 0);
		// The resume button only shows once reading has gone past the first lesson's start page;
		// it is created once and then reused by updating its text and enabled flag.
		if(lastPage > lessons.get(0).startPage) {
			String alias = localDatabase.getPageLabel(lastPage);
			if(lastPageButton == null)
				lastPageButton = addButton(alias, bounds.getWidth() - 40, y, 100, 142, "enterbook.png", "enterbook.png", resumeLastPageClickListener);
			else {
				lastPageButton.text = alias;
				lastPageButton.enabled = true;
			}
		} else {
			if(lastPageButton != null)
				lastPageButton.enabled = false;
		}
	}
	/**
	 * Detailed rows are 100 units high: a lesson heading, up to two part titles side by side (only
	 * the first two parts are shown), an optional word icon at x 470, and a lock or normal icon at
	 * the top left.
	 */
	void buildDetailedLessonList(int width) {
		for(int i = 0; i < lessonCount; i++) {
			String title1 = "";
			String title2 = "";
			
			LESSON_INFO lesson = lessons.get(i);
			if(lesson.parts.size() > 0) {
				PART_INFO part = lesson.parts.get(0);
				title1 = String.format("%s %s", part.partName,  part.title );
			}
			if(lesson.parts.size() > 1) {
				PART_INFO part = lesson.parts.get(1);
				title2 = String.format("%s %s", part.partName,  part.title );
			}
			
			String iconFileName = "transport_icon.png";
			if(lesson.finished)
				iconFileName = "lock.png";

			fsItemView item = new fsItemView( scaledRect(0, 0, width, 100), context);
			// Rows route to lessonPartClickListener, which picks a part by touch x.
			item.setItem(i, lessonPartClickListener);
			
			fsLabel labelLesson = new fsLabel(scaledRect(10, 15, 500, 30));
			labelLesson.textSize = 20;
			labelLesson.text = lesson.title + " " + lesson.lessonName;
			item.addChild(labelLesson);

			fsLabel labelTitle1 = new fsLabel(scaledRect(10, 50, 250, 30));
			labelTitle1.textSize = fontSizeSmall;
			labelTitle1.text = title1;
			item.addChild(labelTitle1);
			
			fsLabel labelTitle2 = new fsLabel(scaledRect(260, 50, 250, 30));
			labelTitle2.textSize = fontSizeSmall;
			labelTitle2.text = title2;
			item.addChild(labelTitle2);
			
			if(localDatabase.uiInfo.visible && lesson.locked) {
				fsImage image = new fsImage(scaledRect(470, 10, 80, 50));
				image.loadImage("btn_word.png");
				item.addChild(image);
			}

			fsImage image = new fsImage(scaledRect(0, 50, width, 50));
			image.loadImage("line_70.png");
			item.addChild(image);

			image = new fsImage(scaledRect(0, 0, 40, 40));
			image.loadImage(iconFileName);
			item.addChild(image);
			// Only the top-left icon is kept in lessonIcons, so resetLessonLocks disables that
			// icon and leaves the other row images alone.
			lessonIcons.add(image);
			
			lessonList.addItem(item);
		}
	}
	void buildImageLessonList(int width) {
		for(int i = 0; i < lessonCount; i++) {
			LESSON_INFO lesson = lessons.get(i);
			String iconFileName = "transport_icon.png";
			if(lesson.finished)
				iconFileName = "lock.png";

			fsItemView item = new fsItemView( scaledRect(0, 0, width, 100), context);
			item.setItem(i, lessonClickListener);
			
			fsImage image = new fsImage(scaledRect(40, 0, 80, 80));
			image.loadImage(lesson.imageName);
			item.addChild(image);

			fsLabel label;
			// With an empty imageName the title moves left to x 10, taking the space the lesson
			// image would use.
			if(lesson.imageName.equals(""))
				label = new fsLabel(scaledRect(10, 15, 500, 30));
			else
				label = new fsLabel(scaledRect(130, 15, 500, 30));
			label.textSize = 20;
			label.text = lesson.title + " " + lesson.lessonName;
			item.addChild(label);
			
			if(localDatabase.uiInfo.visible && lesson.locked) {
				image = new fsImage(scaledRect(470, 10, 80, 50));
				image.loadImage("btn_word.png");
				item.addChild(image);
			}

			image = new fsImage(scaledRect(0, 50, width, 50));
			image.loadImage("line_70.png");
			item.addChild(image);

			image = new fsImage(scaledRect(0, 0, 40, 40));
			image.loadImage(iconFileName);
			item.addChild(image);

			lessonIcons.add(image);
			
			lessonList.addItem(item);
		}
	}
	/**
	 * Compact rows are 50 units high, with the page label of the lesson's start page in brackets
	 * at x 480 and the word icon at x 400.
	 */
	void buildCompactLessonList(int width) {
		for(int i = 0; i < lessonCount; i++) {
			LESSON_INFO lesson = lessons.get(i);
			String iconFileName = "transport_icon.png";
			if(lesson.finished)
				iconFileName = "lock.png";

			fsItemView item = new fsItemView( scaledRect(0, 0, width, 50), context);
			item.setItem(i, lessonClickListener);

			fsLabel label = new fsLabel(scaledRect(40, 10, 500, 30));
			label.textSize = 17;
			label.text = lesson.title + " " + lesson.lessonName;
			item.addChild(label);

			label = new fsLabel(scaledRect(480, 5, 100, 30));
			label.textSize = 15;
			label.text = "[" + localDatabase.getPageLabel(lesson.startPage) + "]";
			item.addChild(label);

			if(localDatabase.uiInfo.visible && lesson.locked) {
				fsImage image = new fsImage(scaledRect(400, 0, 80, 50));
				image.loadImage("btn_chword.png");
				item.addChild(image);
			}

			fsImage image = new fsImage(scaledRect(0, 20, width, 50));
			image.loadImage("line_70.png");
			item.addChild(image);

			image = new fsImage(scaledRect(0, 0, 30, 30));
			image.loadImage(iconFileName);
			item.addChild(image);

			lessonIcons.add(image);
			
			lessonList.addItem(item);
		}
	}
	// Waits up to 100 x 100 ms for the database to finish loading.
	void waitForLoad() {
		int i;
		for(i = 0; i < 100; i++) {
			if(localDatabase.dataLoaded)
				break;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Showing the payment alert is a side effect of the check, so callers need not alert again.
	 */
	boolean isLessonLocked(int lessonIndex) {
		if(lessons.get(lessonIndex).finished) {
			showAlert("该课程需要付费购买才能使用。");
			return true;
		}
		return false;
	}
	void openLesson(int startPage) {
		try {
			showWait("请等待...");
			waitForLoad();
			// examDepth is reset and the page chosen before ReadDialog is built, so the new dialog
			// opens at startPage; hideWait runs even if building fails.
			localDatabase.examDepth = 0;
			localDatabase.gotoPage(startPage);

			ReadDialog dialog = new ReadDialog(context, resources, handler, frame);
			showDialog(dialog, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		hideWait();
	}
	void onLessonClick(int lessonIndex, int touchX, int touchY) {
		// Touch coordinates are converted into the dialog's layout space so they can be compared
		// with the x positions used when the rows were laid out.
		CGPoint touchPoint = convertPoint(touchX, touchY);

		boolean locked = isLessonLocked(lessonIndex);
		if(!locked) {
			LESSON_INFO lesson = lessons.get(lessonIndex);
			// A touch past x 400 on a row with the word icon, whose title findLessonByName finds,
			// opens word reading instead of the lesson.
			if(localDatabase.uiInfo.visible && touchPoint.x > 400 && localDatabase.findLessonByName(lesson.title)) {
				showWait("请等待...");
				try {
					BaseDialog dialog = new WordDialog(context, resources, handler, frame);
					showDialog(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				hideWait();
				return;
			}
			
			openLesson(lesson.startPage);
		}
	}
	void onLessonPartClick(int lessonIndex, int touchX, int touchY) {
		CGPoint touchPoint = convertPoint(touchX, touchY);

		boolean locked = isLessonLocked(lessonIndex);
		if(!locked) {
			LESSON_INFO lesson = lessons.get(lessonIndex);
			// The threshold here is 450 because detailed rows place the word icon at x 470.
			if(localDatabase.uiInfo.visible && touchPoint.x > 450 && localDatabase.findLessonByName(lesson.title)) {
				showWait("请等待...");
				try {
					BaseDialog dialog = new WordDialog(context, resources, handler, frame);
					showDialog(dialog, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				hideWait();
				return;
			}
			
			// A lesson with no parts opens at its own start page; with a single part, part 0 opens
			// wherever the row is touched. For example, a touch at x 300 on a two-part row opens
			// part 1.
			if(lesson.parts.size() == 0) {
				openLesson(lesson.startPage);
				return;
			}
			// Touches on the right half of the row open the second part.
			else if(lesson.parts.size() == 1 || touchPoint.x < 262)
				openLesson(lesson.parts.get(0).startPage);
			else
				openLesson(lesson.parts.get(1).startPage);
		}
	}
}
