/*
 * Builds the book-selection screen: a title, a subtitle and an info label, then one or two book
 * covers as buttons, with sizes chosen by isSmallScreen(). Tapping a cover goes to
 * bookClickListener, and each button's tag holds its bookList index. Outside guest mode it also
 * writes a log entry and loads a grid of further books from morebook.ini near the bottom. When
 * sound is also on, it adds a notice bar and shows the notice. On the crash-loop screen the
 * constructor stops right after the base setup.
 */
package com.elnelor.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;

import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsButton;

public class MainSchBookDialog extends MainDialog
{
	public MainSchBookDialog(Context context, Resources resources, Handler handler, CGRect frame)
	{
		super(context, resources, handler, frame);
		// The crash-loop screen shows only the start log: there is no book list to lay out.
		if (startLog.crashLoopDetected)
			return;

		// On a large screen the title sits at y 120, and the subtitle and label follow at +60 and
		// +95, so at 180 and 215; on a small screen they start from 70.
		int mainIconY = isSmallScreen() ? 70 : 120;
		int titleHeight = isSmallScreen() ? 75 : 100;
		int titleWidth = isSmallScreen() ? 300 : 400;
		addImage("ch_youle_title.png", center.x, mainIconY, titleWidth, titleHeight);
		addImage("subtitle.png", center.x, mainIconY + 60, 500, 60);
		addSmallLabel(localDatabase.uiInfo.text, center.x, mainIconY + 95, 300, 30);

		if (isSmallScreen())
			layoutCompactBookList();
		else
			layoutBookList();

		if (localDatabase.isGuestMode() == false)
		{
			startLog.writeLog("btn_morebook");

			// The grid starts a fixed distance above the bottom edge: with a bottom of 1280 on a
			// large screen it begins at 1280 - 330 = 950.
			int gridY = bounds.getBottom() - (isSmallScreen()?280:330);
			loadBookGrid("morebook.ini", gridY);

			if (GlobalCache.soundOn)
			{
				int noticeTop = isSmallScreen() ? 200 : 255;
				int noticeHeight = isSmallScreen() ? 25 : 40;
				addNoticeBar(center.x, noticeTop, 640, noticeHeight);
				showNotice();
			}
		}
	}

	void layoutBookList()
	{
		// Guest mode puts the covers at y 600 inside a 500 frame; otherwise they go to y 500 when
		// the notice bar is shown, and to the vertical center when it is not.
		int menuY = localDatabase.isGuestMode() ? 600 : (GlobalCache.soundOn ? 500 : center.y);
		int frameSize = localDatabase.isGuestMode() ? 500 : 450;

		// Exactly one book gets a square frame with a centered cover. Every other size takes the
		// two-cover branch, which reads indexes 0 and 1, so it needs at least two books and lays
		// out only the first two.
		if (bookList.size() == 1)
		{
			addImage("list_back.png", center.x, menuY, frameSize, frameSize);

			String bookImg = bookList.get(0).coverImage;
			String bookTitle = bookList.get(0).title;

			fsButton btn = addButton("", center.x, menuY, 240, 360, bookImg, bookImg, bookClickListener);
			btn.setTag("0");

			addLabel(bookTitle, layoutRect(center.x, menuY - 50, 200, 50),
					Color.BLACK, 20, 0);
		}
		else
		{
			addImage("list_back.png", center.x, menuY, 600, frameSize);

			String bookImg = bookList.get(0).coverImage;
			String bookTitle = bookList.get(0).title;

			// The two covers sit 140 left and right of center, 280 apart, and each title is placed
			// 50 above its cover's y.
			fsButton btn1 = addButton("", center.x - 140, menuY, 240, 360, bookImg, bookImg, bookClickListener);
			btn1.setTag("0");
			addLabel(bookTitle, layoutRect(center.x - 140, menuY - 50, 200, 50),
					Color.BLACK, 20, 0);

			bookImg = bookList.get(1).coverImage;
			bookTitle = bookList.get(1).title;

			fsButton btn2 = addButton("", center.x + 140, menuY, 240, 360, bookImg, bookImg, bookClickListener);
			btn2.setTag("1");
			addLabel(bookTitle, layoutRect(center.x + 140, menuY - 50, 200, 50),
					Color.BLACK, 20, 0);
		}
	}

	void layoutCompactBookList()
	{
		// The compact layout uses smaller 160x240 covers, 100 either side of center, at y 370 when
		// the notice bar is shown and at the vertical center otherwise.
		int menuY = GlobalCache.soundOn ? 370 : center.y;

		if (bookList.size() == 1)
		{
			addImage("list_back.png", center.x, menuY, 300, 300);

			String bookImg = bookList.get(0).coverImage;
			String bookTitle = bookList.get(0).title;

			fsButton btn = addButton("", center.x, menuY, 160, 240, bookImg, bookImg, bookClickListener);
			btn.setTag("0");

			addLabel(bookTitle, layoutRect(center.x, menuY - 50, 160, 50),
					Color.BLACK, 20, 0);
		}
		else
		{
			addImage("list_back.png", center.x, menuY, 420, 300);

			String bookImg = bookList.get(0).coverImage;
			String bookTitle = bookList.get(0).title;

			fsButton btn1 = addButton("", center.x - 100, menuY, 160, 240, bookImg, bookImg, bookClickListener);
			btn1.setTag("0");
			addLabel(bookTitle, layoutRect(center.x - 100, menuY - 50, 160, 50),
					Color.BLACK, 20, 0);

			bookImg = bookList.get(1).coverImage;
			bookTitle = bookList.get(1).title;

			fsButton btn2 = addButton("", center.x + 100, menuY, 160, 240, bookImg, bookImg, bookClickListener);
			btn2.setTag("1");
			addLabel(bookTitle, layoutRect(center.x + 100, menuY - 50, 200, 50),
					Color.BLACK, 20, 0);
		}
	}
}
