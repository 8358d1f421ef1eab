/*
 * Home screen for the free e-book edition. The constructor stacks a title, subtitle and uiInfo
 * text label downward from y 120, then places one or two book cover buttons through
 * addBookButtons. A notice and a download button follow at y 750 and 820, and the extra-books grid
 * read from morebook.ini ends the screen at y 950. Each cover button carries its list index as a
 * text tag, and the download button hands a fixed link to postToHandler.
 */
package com.elnelor.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsButton;


public class MainEBookDialog extends MainDialog {
    View.OnClickListener downloadListener = new View.OnClickListener() {
        // Exceptions from posting are printed and caught here, so they do not escape the click.
        public void onClick(View v) {
            try {
                postToHandler("https://download.example/android/down_chpep.htm");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public MainEBookDialog(Context context, Resources res, Handler h, CGRect r) {
        super(context, res, h, r);
        int y = 120;
        addImage("ch_youle_title.png", center.x, y, 400,100);
        y += 60;
        addImage("subtitle.png", center.x, y, 500, 60);
        y += 35;
        addSmallLabel(localDatabase.uiInfo.text, center.x, y, 300, 30);
        addBookButtons();
        y = 750;
        addLabel("当前APP是免费电子课本，没有点读功能", layoutRect(center.x, y, 500, 50), Color.BLACK, 20, 0);
        y += 70;
        addButton("下载付费版点读机APP", center.x, y, 310, 80,
                "longbutton_n.png", "longbutton_p.png", downloadListener);
        loadBookGrid("morebook.ini", 950);
    }

    /**
     * Shows at most the first two books. A single book is centred on a 450-square backing;
     * otherwise books 0 and 1 sit 140 either side of centre on a 600-wide backing. Both branches
     * read bookList.get(0), so an empty list throws.
     */
    void addBookButtons() {
        int y = 500;
        int x, bookWidth = 240, bookHeight = 360;
        int leftX = center.x-140, rightX = center.x+140;
        String coverPath, title;
        fsButton book;
        int side = 450;

        if (bookList.size() == 1) {
            x = center.x;
            addImage("list_back.png", x, y, side, side);
            coverPath = bookList.get(0).coverImage;
            title = bookList.get(0).title;
            book = addButton("", x, y, bookWidth, bookHeight, coverPath, coverPath, bookClickListener);
            book.setTag("0");
            addLabel(title, layoutRect(x, 450, 200, 50), Color.BLACK, 20, 0);
        } else {
            addImage("list_back.png", center.x, y, 600, side);
            coverPath = bookList.get(0).coverImage;
            title = bookList.get(0).title;
            book = addButton("", leftX, y, bookWidth, bookHeight, coverPath, coverPath, bookClickListener);
            book.setTag("0");
            addLabel(title, layoutRect(leftX, 450, 200, 50), Color.BLACK, 20, 0);

            coverPath = bookList.get(1).coverImage;
            title = bookList.get(1).title;
            book = addButton("", rightX, y, bookWidth, bookHeight, coverPath, coverPath, bookClickListener);
            book.setTag("1");
            addLabel(title, layoutRect(rightX, 450, 200, 50), Color.BLACK, 20, 0);
        }
    }
}
