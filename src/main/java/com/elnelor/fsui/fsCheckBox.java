/*
 * Draws a checkbox as a square image the height of its bounds, with its text in the remaining
 * width. A touch down flips the state only when autoToggle is set, then calls the click listener
 * if one exists; otherwise the touch goes to the base view.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.StrCls;

public class fsCheckBox extends fsView {

	Bitmap uncheckedBitmap;
	
	Bitmap checkedBitmap;
	
	int textSize;
	
	View.OnClickListener onClick = null;

	public boolean checked;
	
	public boolean autoToggle;
	
	public int textColor;

	Context context;
		
	Handler handler;
	
	String text;
	
	public fsCheckBox(CGRect grect, Context context, String uncheckedImg, String checkedImg, String txt, int textSize) {
		
		super(grect);
		
		this.context = context;
		
		this.textSize = textSize;
		
		text = txt;
		
		// Both images are height by height, which is why the text starts bounds.height to the
		// right of the left edge.
		uncheckedBitmap = loadScaledBitmap(uncheckedImg, grect.height, grect.height);
		
		checkedBitmap = loadScaledBitmap(checkedImg, grect.height, grect.height);

		textColor = Color.BLACK;
		
		checked = false;
	}

	public void setClickListener(View.OnClickListener click) {
		onClick = click;
	}
	
	public void setChecked(boolean value) {
		checked = value;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(!enabled) return;
		if (checked) {
			drawBitmap(canvas, checkedBitmap, bounds.left, bounds.top);
		}
		else {
			drawBitmap(canvas, uncheckedBitmap, bounds.left, bounds.top);	
		}
		
		drawText(text, canvas, bounds.left + bounds.height, center.y, 
				bounds.width - bounds.height, textColor, anUtils.scaleToScreen(textSize), -1);
	}
	
	@Override
	public boolean onTouchDown(int x, int y) {
		
		boolean r = true;
		
		if (autoToggle) {
			checked = !checked;
		}

		// The toggle runs before the listener, so the listener sees the new checked value. With a
		// listener the method returns true without calling the base onTouchDown.
		if (onClick != null) {
			View v = null;
			if (!StrCls.isEmpty(getTag())) {
				v = new View(context);
				v.setTag(getTag());
			}
 			onClick.onClick(v);
		}
		else {
			r = super.onTouchDown(x, y);
		}
		return r;
	}
	
	public void setText(String value) {
		text = value;
	}
	
	public String getText() {
		return text;
	}
}
