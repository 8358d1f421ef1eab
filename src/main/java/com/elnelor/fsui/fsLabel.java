/*
 * Draws one line of text vertically centred in its bounds, at a screen-scaled size and with the
 * given alignment, over an optional background fill.
 */
package com.elnelor.fsui;

import android.graphics.Canvas;
import android.graphics.Color;

public class fsLabel extends fsView {
	public String text;
	public int textSize = 18;
	public int textAlign = -1;
	public int textColor = Color.BLACK;
	public int backgroundColor;

	public fsLabel(int x,int y,int w,int h) {
		super(x,y,w,h);
	}
	
	public fsLabel(CGRect r) {
		super(r);
		backgroundColor = Color.TRANSPARENT;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(!enabled) return;
		try {			
			float left = bounds.left;
			if(textAlign == 0)
				left = center.x;
			else if(textAlign == 1)
				left = bounds.right;
			else
				left = bounds.left;
			// Transparent is the default and skips the fill, so only a set color paints the
			// bounds.
			if(backgroundColor != Color.TRANSPARENT)
				fillRect(canvas,bounds.left,bounds.top, bounds.right, bounds.bottom, backgroundColor);
			drawText(text, canvas, bounds.left, center.y, bounds.width, textColor, anUtils.scaleToScreen(textSize),textAlign);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
