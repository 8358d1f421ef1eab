/*
 * Builds the same book-selection screen as the school-book dialog, but a cover tap runs
 * trackClickListener. That listener stores the chosen book in localDatabase, calls
 * anUtils.copyRawToFile for a file named after the book id, and opens a TrackDialog. The tag on
 * each cover is the bookList index the listener parses back, so the layout and the listener must
 * agree on it. Outside guest mode it also writes a log entry, loads the morebook.ini grid and,
 * with sound on, adds a notice bar.
 */
package com.elnelor.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.StrCls;
import com.elnelor.dialog.TrackDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Same layout as MainSchBookDialog, but taps go to trackClickListener, which opens a TrackDialog
 * for the chosen book.
 */
public class MainWaveDialog extends MainDialog
{
	List<fsImage>	images		= new ArrayList<fsImage>();

	public MainWaveDialog(Context context, Resources resources, Handler handler, CGRect frame)
	{
		super(context, resources, handler, frame);

		// On a large screen the header sits at y 120, 180 and 215 for the title, subtitle and
		// label; on a small screen it starts from 70.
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

			// With a bottom of 1280 on a large screen the grid begins at 1280 - 330 = 950.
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
		// In the wide layout the covers go to y 600 in guest mode and to 500 otherwise, whether or
		// not sound is on; the frame is 500 or 450.
		int menuY = localDatabase.isGuestMode() ? 600 : 500;
		int frameSize = localDatabase.isGuestMode() ? 500 : 450;

		// With one book the cover is centered. Any other count reads indexes 0 and 1, so it needs
		// at least two books and lays out only the first two.
		if (bookList.size() == 1)
		{
			addImage("list_back.png", center.x, menuY, frameSize, frameSize);

			String bookImg = bookList.get(0).coverImage;
			String bookTitle = bookList.get(0).title;

			// The tag "0" or "1" is the bookList index that trackClickListener parses back.
			fsButton btn = addButton("", center.x, menuY, 240, 360, bookImg, bookImg, trackClickListener);
			btn.setTag("0");
		}
		else
		{
			addImage("list_back.png", center.x, menuY, 600, frameSize);

			String bookImg = bookList.get(0).coverImage;
			String bookTitle = bookList.get(0).title;

			fsButton btn1 = addButton("", center.x - 140, menuY, 240, 360, bookImg, bookImg, trackClickListener);
			btn1.setTag("0");

			bookImg = bookList.get(1).coverImage;
			bookTitle = bookList.get(1).title;

			fsButton btn2 = addButton("", center.x + 140, menuY, 240, 360, bookImg, bookImg, trackClickListener);
			btn2.setTag("1");
		}
	}

	void layoutCompactBookList()
	{
		// Compact covers always sit at y 370, and their titles at a fixed y 320, which is 50 above
		// them.
		int menuY = 370;

		if (bookList.size() == 1)
		{
			addImage("list_back.png", center.x, menuY, 300, 300);

			String bookImg = bookList.get(0).coverImage;
			String bookTitle = bookList.get(0).title;

			fsButton btn = addButton("", center.x, menuY, 160, 240, bookImg, bookImg, trackClickListener);
			btn.setTag("0");

			addLabel(bookTitle, layoutRect(center.x, 320, 160, 50),
					Color.BLACK, 20, 0);
		}
		else
		{
			addImage("list_back.png", center.x, menuY, 420, 300);

			String bookImg = bookList.get(0).coverImage;
			String bookTitle = bookList.get(0).title;

			fsButton btn1 = addButton("", center.x - 100, menuY, 160, 240, bookImg, bookImg, trackClickListener);
			btn1.setTag("0");
			addLabel(bookTitle, layoutRect(center.x - 100, 320, 160, 50),
					Color.BLACK, 20, 0);

			bookImg = bookList.get(1).coverImage;
			bookTitle = bookList.get(1).title;

			fsButton btn2 = addButton("", center.x + 100, menuY, 160, 240, bookImg, bookImg, trackClickListener);
			btn2.setTag("1");
			addLabel(bookTitle, layoutRect(center.x + 100, 320, 200, 50),
					Color.BLACK, 20, 0);
		}
	}

	View.OnClickListener trackClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// If anything throws, for example a tag beyond the end of bookList, the exception is
			// printed and no TrackDialog opens. hideWait still runs because it sits after the try
			// block.
			try
			{
				showWait("请等待...");

				// A tag of "1" parses to 1, so the second book's id, title and tag are the ones
				// stored.
				int bookIndex = StrCls.parseInt(view.getTag().toString());

				localDatabase.setBookId(bookList.get(bookIndex).bookId);
				localDatabase.setBookTitle(bookList.get(bookIndex).title);
				localDatabase.pendingFlag = bookList.get(bookIndex).tag;
				// The book name must be set before this, since the file name is built from
				// getBookId().
				anUtils.copyRawToFile(localDatabase.getBookId() + "_book.txt");

				TrackDialog dlg = new TrackDialog(context, resources, handler, frame);
				showDialog(dlg, true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			hideWait();
		}
	};
}
