/*
 * Shows a horizontal strip of ad tiles whose images are fetched into a local folder on a
 * background thread. Callers add ads with addItem, set localDir and baseUrl, then call
 * startDownload; isAllDownloaded reports when every file exists locally, and rebuildList lays out
 * the tiles. A downloaded file is saved as localDir + "down_" + fileName; until it exists, the
 * tile uses loadImage with the bare file name. Tapping a tile forwards its view to clickListener,
 * and getItemName and getItemExtra look an ad up by position.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.view.View;

import com.elnelor.common.FileCls;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;

import java.util.ArrayList;
import java.util.List;

// 1. 광고 이미지들을 설정한다.
// 2. 초기 View 모양을 정의한다.
// 3. 이미지들을 다운로드한다.
// 4. 초기 모양대로 광고리스트 View 모양을 재구성한다.
public class FSAdView extends fsItemView {

    /**
     * Shared with the download thread, which reads it while running.
     */
    List<AdItem> items = new ArrayList<AdItem>();
    String baseUrl;
    String localDir;
    fsListView listView;
    LocalDatabase database;
    protected Context context;
    int itemWidth;
    int itemHeight;

    public Resources resources;
    View.OnClickListener clickListener;

    /**
     * The parse only checks that the tag is numeric; a bad or missing tag throws, is printed, and
     * the outer listener is not called.
     */
    View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                StrCls.parseInt(v.getTag().toString());

                if (clickListener != null)
                    clickListener.onClick(v);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    protected FSAdView(CGRect frame, Context context) {
        super(frame, context);

        this.context = context;

        // Tiles take the full height of the strip.
        itemHeight = frame.getHeight();
        listView = new fsListView(new CGRect(0, 0, frame.width, frame.height));
        listView.itemHeight = itemHeight;
        listView.horizontal = true;
        this.backgroundColor = 0xaaaaaaaa;
        this.clickListener = null;
        this.addChild(listView);
    }

    @Override
    public void onDraw(Canvas cv) {
        // Draws only the list view, not the view's own background.
        listView.onDraw(cv);
    }

    public void setLocalDir(String localDir)
    {
        this.localDir = localDir;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl=baseUrl;
    }

    public void addItem(String itemName, String iconName, String lessonInfo)
    {
        AdItem item = new AdItem();
        item.title = itemName;
        item.fileName = iconName;
        item.extra = lessonInfo;
        // The tag equals the ad's position in items.
        item.tag = items.size();
        items.add(item);
    }

    /**
     * Runs on a new thread and returns at once; localDir and baseUrl must be set first, since the
     * thread reads them.
     */
    public void startDownload()
    {
        DownloadTask task = new DownloadTask();
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * An empty item list counts as fully downloaded.
     */
    public boolean isAllDownloaded()
    {
        boolean downloaded = true;
        for(int i = 0; i < this.items.size(); i++)
        {
            AdItem item = items.get(i);
            String localPath = localDir + "down_" + item.fileName;
            if(!FileCls.fileExists(localPath)) {
                downloaded = false;
                break;
            }
        }
        return downloaded;
    }

    public void rebuildList()
    {
        // Splits the width evenly, for example 300 wide with 3 ads gives 100 per tile; with no
        // items this divides by zero and throws ArithmeticException.
        itemWidth = (bounds.getWidth() / items.size());
        listView.clear();
        for(int i = 0; i < items.size(); i++)
        {
            AdItem item = items.get(i);
            fsItemView itemView = new fsItemView(new CGRect(0.0f, 0.0f, itemWidth, itemHeight), context);
            itemView.setItem(i, adClickListener);
            // 광고 아이콘
            String localPath = localDir + "down_" + item.fileName;
            fsImage image = new fsImage(new CGRect(1.0f, 1.0f, itemWidth - 2, itemHeight - 2));
            // Downloaded files take priority over the bundled image of the same name.
            if(FileCls.fileExists(localPath))
                image.loadFromFile(localPath);
            else
                image.loadImage(item.fileName);
            itemView.addChild(image);

            // 광고 문구
            fsLabel label = new fsLabel(new CGRect(0, itemHeight * 0.8f, itemWidth, itemHeight * 0.2f));
            label.textSize = 10;
            label.text = item.title;
            label.textAlign = 0;
            label.backgroundColor = 0x80aaaaaa;

            itemView.addChild(label);

            listView.addItem(itemView);
        }
    }

    public String getItemName(int n)
    {
        AdItem item = items.get(n);
        return item.title;
    }

    public String getItemExtra(int n)
    {
        AdItem item = items.get(n);
        return item.extra;
    }

    class DownloadTask implements Runnable
    {
        public DownloadTask()
        {
        }

        @Override
        public void run() {
            try
            {
                for(int i = 0; i < items.size(); i++)
                {
                    AdItem item = items.get(i);
                    String localPath = localDir + "down_" + item.fileName;
                    // Files already on disk are skipped, so calling startDownload again only
                    // fetches what is missing.
                    if(!FileCls.fileExists(localPath))
                        FileCls.downloadFile(baseUrl + item.fileName, localPath, 5000);
                }
            }
            catch(Exception ex)
            {
                // An exception ends the whole loop, so the remaining ads are not downloaded in
                // that run.
                ex.printStackTrace();
            }
        }
    }
}
