/*
 * Segmented switch that draws one of several full-size background bitmaps, picked by the selected
 * index, with a label in each equal-width segment. The segment count comes from the
 * comma-separated image list, so the label list needs at least that many entries for drawing to
 * succeed. A touch down selects the segment under the point and notifies onClick.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.elnelor.common.StrCls;

import java.util.ArrayList;
import java.util.List;

public class fsSwitch extends fsView {

	Context context;
	
	List<Bitmap> stateBitmaps = new ArrayList<Bitmap>();
	List<String> labels = new ArrayList<String>();
	int selectedIndex;
	int fontSize;
	int itemCount;

	public fsSwitch(String imageStrs, String labelStrs, int fontSize, CGRect rect, Context contextInput) {
		super(rect);
		
		context = contextInput;
		
		selectedIndex = 0;
		this.fontSize = fontSize;
		// Labels are split apart from images, so setLabels can replace them later without changing
		// the segment count.
		StrCls.splitInto(labelStrs, ",", labels);
		String[] images = StrCls.split(imageStrs, ",");
		itemCount = images.length;
		for (int i = 0; i < itemCount; i++) {
			stateBitmaps.add(this.loadScaledBitmap(images[i], rect.width, rect.height));
		}
		
		normalColor = Color.BLACK;
		selectedColor = Color.WHITE;
	}
	
	public void setLabels(String labelStrs) {
		labels.clear();
		StrCls.splitInto(labelStrs, ",", labels);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (!enabled) {
			return;
		}

		try {
			drawBitmapInBounds(canvas, stateBitmaps.get(selectedIndex));
			
			// Label segments are laid out inside a 2-unit margin on each side.
			float spacing = (bounds.width - 4) / itemCount;
			
			for(int i=0; i<itemCount; i++) {
				float x = 2+i*spacing;

				int color = normalColor;
				if (i==selectedIndex) {
					color = selectedColor;
				}
				this.drawText(labels.get(i), canvas, bounds.left + x, center.y, bounds.width / itemCount, color, anUtils.scaleToScreen(fontSize),0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void selectIndex(int i) {
		if( i < 0 || i >= itemCount )
			return;
		
		selectedIndex = i;
	}
	
	public int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	public int getCount() {
		return itemCount;
	}
	
	public String getLabel(int i) {
		return labels.get(i);
	}

	public View.OnClickListener onClick;
	
	@Override
	public boolean onTouchDown(int x, int y) {
		x -= frame.getLeft();
		y -= frame.getTop();
		// Picks the first segment whose right edge is at or past the touch: width 300 with 3 items
		// gives spacing 100, so x 150 selects index 1. Points beyond the width fall through to the
		// base handler.
		float spacing = bounds.width / itemCount;

		for(int i=0; i<itemCount; i++) {
			float right = (i+1) * spacing;
			if( x <= right ) {
				selectIndex(i);
				
				if (onClick != null) {
					View v = null;
					// The listener gets null when the switch has no tag, and otherwise a new View
					// carrying it.
					if (!StrCls.isEmpty(getTag())) {
						v = new View(context);
						v.setTag(getTag());
					}
					onClick.onClick(v);
				}
				return true;	
			}
		}
		
		return super.onTouchDown(x, y);
	}
	
	public int normalColor;
	public int selectedColor;
}
