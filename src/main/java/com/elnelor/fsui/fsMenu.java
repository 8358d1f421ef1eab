/*
 * Builds a scaled menu panel: its rectangle and all child layouts are given in unscaled units and
 * multiplied by scaleX and scaleY. It holds a background image and an inset fsListView of rows.
 * Texts and tags are kept as ViewEntry records, and rebuildItems turns them into row views, so
 * entries added later appear only after another rebuild. A row click arrives through
 * itemClickListener, selects the row and passes a new View carrying the entry's tag to
 * onItemClickListener.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.elnelor.common.StrCls;

import java.util.ArrayList;
import java.util.List;

public class fsMenu extends fsItemView {

	List<ViewEntry> items = new ArrayList<ViewEntry>();
	int itemHeight;
	int fontSize;
	int textColor;
	fsListView listView;
	public Resources resources;
	/**
	 * Unscaled rectangle from the constructor; rebuildItems sizes each row from its width.
	 */
	CGRect baseRect;
	float scaleX;
	float scaleY;
	
	public fsMenu(Context contextInput, Resources res, CGRect rect, String backImage, int itemHeightInput, int fontSizeInput, int textColorInput, float scaleXInput, float scaleYInput) {
		super(new CGRect(rect.left * scaleXInput, rect.top * scaleYInput, rect.width * scaleXInput, rect.height * scaleYInput), contextInput);
		baseRect = rect;
		
		this.resources = res;
		itemHeight = itemHeightInput;
		fontSize = fontSizeInput;
		textColor = textColorInput;
		scaleX = scaleXInput;
		scaleY = scaleYInput;
		
		addImage(backImage, scaledRect(0,0,rect.width, rect.height));
		// The list is inset 2 units on each side, and its slot size is the scaled item height: 60
		// at scaleY 1.5 gives 90.
		listView = new fsListView(scaledRect(2,0,rect.width-4,rect.height));
		listView.itemHeight = (int)(itemHeightInput * scaleYInput);
		this.addChild(listView);
	}
	
	public CGRect scaledRect(int l, int t, int w, int h) {
		return new CGRect(l*scaleX, t*scaleY, w*scaleX, h*scaleY);
	}
	
	public CGRect scaledRect(float l, float t, float w, float h) {
		return new CGRect(l*scaleX, t*scaleY, w*scaleX, h*scaleY);
	}
	
	@Override
	public void setBounds(CGRect rect) {
		// Stores a scaled copy of the rectangle, so callers pass unscaled units.
		bounds = new CGRect(rect.left * scaleX, rect.top * scaleY,  rect.width * scaleX,  rect.height * scaleY);
	}
	
	@Override
	public fsImage addImage(String path, CGRect rect) {
		fsImage image = new fsImage(rect);
		image.loadImage(path);
		addChild(image);
		return image;
	}
	
	public void addItem(String text, String tag) {
		ViewEntry item = new ViewEntry();
		item.text = text;
		item.tag = tag;
		items.add(item);
	}
	
	public void addItem(String text) {
		// Uses the current entry count as the tag, so the first entry gets the tag 0.
		addItem(text, Integer.toString(items.size()));	
	}
	
	public View.OnClickListener onItemClickListener;
	
	public void rebuildItems() {
		// Drops the old rows and the selection, then creates one row per entry in list order.
		listView.clear();
		for(int i=0; i<items.size(); i++) {
			ViewEntry item = items.get(i);
			fsItemView itemView = new fsItemView(scaledRect(0, 0, baseRect.width, itemHeight), context);
			itemView.setItem(i, itemClickListener);
			fsLabel label = new fsLabel(scaledRect(20, 5, baseRect.width-20, itemHeight-20));
			label.textSize = fontSize;
			label.text = item.text;
			label.textColor = textColor;
			itemView.addChild(label);
			fsImage splitLine = new fsImage(scaledRect(10, itemHeight-10, 320, 10));
			splitLine.loadImage("split_line.png");
			itemView.addChild(splitLine);
			listView.addItem(itemView);
		}
	}
	
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The clicked view's tag is read as the row index; any exception here is printed
				// and the click is dropped.
				performItemClick(StrCls.parseInt(v.getTag().toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	void selectItem(int i) {
		// An out-of-range index leaves the list selection unchanged.
		if( i < 0 || i >= items.size() )
			return;
		
		listView.selectItem(i);
	}
	
	void performItemClick(int i) {
		selectItem(i);
		
		if(onItemClickListener!=null) {
			ViewEntry item = items.get(i);
			// The new View exists only to carry the entry's tag to the outside listener.
			View v = new View(this.context);
			v.setTag(item.tag);
			onItemClickListener.onClick(v);
		}
	}
	
	public String getItemText(int i) {
		return items.get(i).text;
	}
}
