/*
 * Builds a scrollable list of lessons and their parts from the local database, one row per entry
 * with a label and a bracketed page category. Coordinates are given unscaled and multiplied by
 * scaleX and scaleY through scaledRect. A tapped row hands its list index to rowClickListener,
 * which selects the row and passes the entry's start page to clickListener. Calling loadItems
 * reloads from the database and rebuilds every row.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.LESSON_INFO;

import java.util.ArrayList;
import java.util.List;

public class CategoryList extends fsItemView {

    /**
     * Backing data for the rows; a row's position here is its index in the list view and the tag
     * its click carries.
     */
    List<CategoryItem> items = new ArrayList<CategoryItem>();

    int rowHeight;
    int textSize;
    float scaleX, scaleY;
    CGRect unscaledFrame;
    public Resources resources;

    fsListView listView;
    LocalDatabase database;


    public View.OnClickListener clickListener;
    /**
     * Reads the row index from the clicked row's tag; a missing or non-numeric tag throws, the
     * error is printed and no click is forwarded.
     */
    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                int index = StrCls.parseInt(view.getTag().toString());
                clickItem(index);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };




    protected CategoryList(Context context, Resources resources, CGRect frame, int rowHeight, int textSize, float mx, float my) {

        // The frame arrives in unscaled units and is multiplied by mx and my; unscaledFrame keeps the
        // unscaled copy for row layout.
        super(new CGRect(frame.left * mx, frame.top * my, frame.width * mx, frame.height * my), context);

        unscaledFrame = frame;
        this.resources = resources;
        this.rowHeight = rowHeight;
        this.textSize = textSize;
        scaleX = mx;
        scaleY = my;

        database = GlobalCache.database;

        addImage("category_back.png", scaledRect(0, 0, frame.width, frame.height));
        listView = new fsListView(scaledRect(2, 0, frame.width - 4, frame.height));

        listView.itemHeight = (int)(rowHeight * scaleY);
        this.addChild(listView);

        // loadItems runs inside the constructor, so GlobalCache.database has to be set up before
        // any CategoryList is created.
        loadItems();
    }

    /**
     * Scales unscaled units; with scaleX 1.5 and scaleY 2, scaledRect(20, 10, 40, 30) yields 30,
     * 20, 60, 60.
     */
    public CGRect scaledRect(int x, int y, int w, int h)
    {
        return new CGRect(x * scaleX, y * scaleY, w * scaleX, h * scaleY);
    }

    public CGRect scaledRect(float x, float y, float w, float h)
    {
        return new CGRect(x * scaleX, y * scaleY, w * scaleX, h * scaleY);
    }

    @Override
    public fsImage addImage(String fileName, CGRect frame)
    {
        fsImage img = new fsImage(frame);
        img.loadImage(fileName);
        this.addChild(img);
        return img;
    }

    /**
     * Each lesson adds one row, followed right after it by one row per part, so the list keeps the
     * database order with parts nested under their lesson.
     */
    public void loadItems()
    {
        items.clear();

        List<LESSON_INFO> lessons = new ArrayList<LESSON_INFO>();
        int cnt = database.loadLessons(lessons);
        for(int i = 0; i < cnt; i ++)
        {
            LESSON_INFO li = lessons.get(i);
            // Trimming drops the joining space when either part of the label is empty.
            String label = li.title + " " + li.lessonName;
            String category = database.getPageLabel(li.startPage);
            addItem(label.trim(), li.startPage, category);

            for(int j = 0; j < li.parts.size(); j ++){
                label = li.parts.get(j).partName + " " + li.parts.get(j).title;
                int startPage = li.parts.get(j).startPage;
                category = database.getPageLabel(startPage);
                addItem(label.trim(), startPage, category);
            }

        }

        rebuildList();
    }

    void addItem(String label, int startPage, String category)
    {
        CategoryItem item = new CategoryItem();
        item.label = label;
        item.startPage = startPage;
        item.category = category;
        items.add(item);
    }

    /**
     * Discards all existing rows and creates fresh views, so it must run again after items
     * changes.
     */
    void rebuildList()
    {
        listView.clear();

        for(int i = 0; i < items.size(); i ++)
        {
            CategoryItem item = items.get(i);

            fsItemView view = new fsItemView(scaledRect(0,0, 340, rowHeight), context);
            // The row's tag is its index in items, which rowClickListener reads back.
            view.setItem(i, rowClickListener);
            fsLabel label = new fsLabel(scaledRect(20, 10, unscaledFrame.width - 80, rowHeight - 20));
            label.textSize = textSize;
            label.text = item.label;
            view.addChild(label);

            label = new fsLabel(scaledRect(unscaledFrame.width - 50, 10, 50, rowHeight - 20));
            label.textSize = textSize;
            // The category label is a fixed 50 units wide at the right edge, and the title label
            // stops 30 units before it.
            label.text = String.format("[%s]", item.category);
            view.addChild(label);

            // A 10-unit divider image along the bottom of each row.
            fsImage img = new fsImage(scaledRect(10, rowHeight - 10, 320, 10));
            img.loadImage("split_line.png");
            view.addChild(img);

            listView.addItem(view);
        }
    }


    void selectItem(int itemIndex)
    {
        // Out-of-range indexes are ignored here; clickItem still looks the index up in items
        // afterwards.
        if (itemIndex >= 0 && itemIndex < items.size())
            listView.selectItem(itemIndex);
    }

    void clickItem(int itemIndex)
    {
        selectItem(itemIndex);

        if (clickListener != null)
        {
            CategoryItem item = items.get(itemIndex);

            View v = new View(context);
            // Unlike the row tags, this tag holds the start page as an Integer, not a string.
            v.setTag(item.startPage);

            clickListener.onClick(v);
        }
    }
}
