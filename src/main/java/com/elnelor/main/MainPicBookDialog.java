/*
 * Picture-book shelf. In guest mode the constructor shows a title, a centred backing and the book
 * grid. Otherwise it shows a subtitle and version label, puts the grid at y 500, and adds the
 * extra-books grid from morebook.ini. Each cover button stores its list index as its tag.
 * picBookClickListener reads that tag, refuses books after the first while locked, prepares the
 * book's files and reading limits in localDatabase, and opens a ReadDialog. Lock icons are
 * collected so that onEnter can disable them once the unlock check passes.
 */
package com.elnelor.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.FileCls;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.dialog.ReadDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;

import java.util.ArrayList;
import java.util.List;


public class MainPicBookDialog extends MainDialog {
    /**
     * Lock icons added by addBookGrid, kept so hideLocks can reach them later.
     */
    List<fsImage> lockImages = new ArrayList<>();

    public MainPicBookDialog(Context context, Resources res, Handler h, CGRect r) {
        super(context, res, h, r);
        boolean oneBook = localDatabase.isGuestMode();

        if (oneBook) {
            addImage(getImageName("title.png"), center.x, 100, 400,100);
            addImage("list_back.png", center.x, center.y, 600, 600);
            addBookGrid(center.y);
        } else {
            addImage(getImageName("title.png"), center.x, 60, 240, 60);
            addImage(getImageName("subtitle.png"), center.x, 120, 750, 90);
            addLabel(localDatabase.bookVersion, layoutRect(center.x+100, 180,200,50), Color.BLACK,18,0);

            addImage("list_back.png", center.x, 500, 600, 600);
            addBookGrid(500);
            loadBookGrid("morebook.ini", 900);
        }
    }

    /**
     * Reads PicBookIndex from the AppInfo section of main_book.ini in the data directory. A
     * missing or negative value (default -1) counts as unlocked; otherwise
     * keyData.checkServiceRight decides for that index.
     */
    boolean isUnlocked() {
        String fullPath;
        int resourceId = -1;

        fullPath = LocalDatabase.dataDir + "main_book.ini";
        resourceId = FileCls.readIniInt(fullPath,"AppInfo","PicBookIndex", -1);

        return resourceId < 0 ? true : keyData.checkServiceRight(resourceId);
    }

    View.OnClickListener picBookClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String id, bookId;
            boolean passed;
            int bookIndex, pageNo;

            try {
                bookIndex = StrCls.parseInt(v.getTag().toString());
                passed = isUnlocked();

                // Book 0 is always open; later books need the unlock check to pass.
                if (!passed && bookIndex > 0) {
                    showAlert("该绘本需要付费购买才能使用。");
                    return;
                }
                showWait("请等待...");
                bookIndex = StrCls.parseInt(v.getTag().toString());
                localDatabase.setBookId(bookList.get(bookIndex).bookId);
                localDatabase.setBookTitle(bookList.get(bookIndex).title);
                localDatabase.pendingFlag = bookList.get(bookIndex).tag;
                pageNo = bookList.get(bookIndex).enterPage;
                bookId = localDatabase.getBookId();

                String assetName, assetNames[] = {"book", "page", "wave", "wordlessoninfo"};

                // Copies the four per-book ini files by name before the book is opened; for
                // example, bookId b1 gives b1_book.ini, b1_page.ini, b1_wave.ini and
                // b1_wordlessoninfo.ini.
                for (int i = 0; i < assetNames.length; ++i) {
                    assetName = bookId + "_" + assetNames[i] + ".ini";
                    anUtils.copyRawToFile(assetName);
                }

                localDatabase.openBook(bookId);
                localDatabase.openPageFiles(bookId);

                // The UI layout id is picked by screen shape: normal aspect is checked first, then
                // tall, with the last id as the fallback.
                if (anUtils.isNormalAspect())
                    id = "ipad";
                else if (anUtils.isTallScreen())
                    id = "iphone5";
                else
                    id = "iphone4s";

                localDatabase.loadUiInfo(id);

                passed = keyData.checkServiceRight(bookList.get(bookIndex).tag);
                // With the book's own right or during the review period, sectionStart and
                // wordLimit become -1. Otherwise sectionStart is uiInfo.icon parsed as an int, and
                // wordLimit keeps its previous value.
                if (passed || localDatabase.isInReviewPeriod()) {
                    localDatabase.sectionStart = -1;
                    localDatabase.wordLimit = -1;
                } else {
                    localDatabase.sectionStart = StrCls.parseInt(localDatabase.uiInfo.icon);
                }

                localDatabase.examDepth = 0;
                localDatabase.gotoPage(pageNo);
                ReadDialog dialog = new ReadDialog(context, resources, handler, frame);
                showDialog(dialog, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Sits outside the try, so the wait shown above is also cleared when a step throws;
            // the locked-book return happens before showWait.
            hideWait();
        }
    };

    void addBookGrid(int startY) {
        int y, x, leftX = 110, width = 120, height = 150;
        int lineWidth = 140, gapHeight = 170;
        String coverPath, title;
        fsButton book;
        fsImage lock;
        boolean unlocked;

        unlocked = isUnlocked();
        for (int i = 0; i < bookList.size(); i++) {
            // Four columns: index i sits at col i % 4 and row i / 4. Example with startY 500: i 5
            // gives x 110 + 140 = 250 and y 500 - 170 + 170 = 500.
            int row = i / 4;
            int col = i % 4;
            coverPath = bookList.get(i).coverImage;
            title = bookList.get(i).title;
            x = leftX + col*lineWidth;
            y = startY + -170 + row*gapHeight;
            book = addButton("", x, y, width, height, coverPath, coverPath, picBookClickListener);
            book.setTag(StrCls.intToString(i));
            addLabel(title, layoutRect(x,y+60,width,50), Color.BLACK,15,0);
            // On a locked shelf, every book after the first gets a 40x40 icon up and to the left
            // of its cover.
            if (!unlocked && i > 0) {
                lock = addImage("lock.png", x-40, y-50, 40, 40);
                lockImages.add(lock);
            }
        }
    }

    void hideLocks() {
        for (int i = 0; i < lockImages.size(); i++) {
            lockImages.get(i).enabled = false;
        }
    }

    @Override
    public void onEnter() {
        boolean unlocked;

        // Rechecked on each entry, so a right granted after construction disables the lock icons
        // before the base onEnter runs.
        unlocked = isUnlocked();
        if (unlocked)
            hideLocks();
        super.onEnter();
    }
}
