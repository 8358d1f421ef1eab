/*
 * Draws a button that switches between a normal and a pressed bitmap, shows its text on one or
 * several lines and fires on release. Touch down sets the pressed index. Touch up counts as a
 * click only while that index is still set: it resets to normal, then calls onClick if set,
 * otherwise posts messageWhat and the tag to the handler. When a dialog is attached, each step is
 * logged to it.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.StrCls;

public class fsButton extends fsView {

	Bitmap normalBitmap;
	
	Bitmap pressedBitmap;

	public String text;
		
	public int messageWhat = 0;

	public View.OnClickListener onClick;

	Handler handler;
	
	public int textColor;

	public int textSize;

	public int lineMode = 1;
	
	public BaseDialog dialog = null;
	Context context;
	
	public fsButton(CGRect grect, Context context) {
		super(grect);
		
		this.context = context;
		textColor = Color.WHITE;
		// Sizes are for a 480-wide screen and are scaled by scaleToScreen when drawn; screens that
		// are not normal aspect get 20.
		textSize  = anUtils.isNormalAspect()? 13 : 20;
	}

	public void setMessage(Handler h, int code, String tag) {
		
		handler 		= h;
		messageWhat		= code;
		
		this.setTag(tag);
	}

	
	public void setNormalImage(String image) {
		normalBitmap = loadScaledBitmap(image, bounds.width, bounds.height);
	}

	public void setPressedImage(String image) {
		pressedBitmap = loadScaledBitmap(image, bounds.width, bounds.height);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		if (!enabled) return;
		
		try {
							
			// normalIndex and pressedIndex serve as the index values for the normal and pressed states
			// here.
			if ( getIndex() == normalIndex && normalBitmap != null ) {
				drawBitmapInBounds(canvas, normalBitmap);
			}
			
			if ( getIndex() == pressedIndex && pressedBitmap != null ) {
				
				drawBitmapInBounds(canvas, pressedBitmap);
			}
			
			if (lineMode == 1) {
				drawText(text, 		canvas, bounds.left, center.y, bounds.width, textColor, anUtils.scaleToScreen(textSize), 0);
			}
			else {			
				// several lines separated by commas, centered vertically
				String[] txts = StrCls.split(text, ",");
				
				for (int i = 0; i < txts.length; i++) {
					// Lines are 40 apart and centered on center.y: with three lines the offsets
					// are -40, 0 and 40, not scaled to the screen.
					drawText(txts[i], canvas, bounds.left, center.y + (i * 40) - (txts.length - 1)*20, 
							bounds.width, textColor, anUtils.scaleToScreen(textSize), 0);
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onTouchDown(int x, int y)
	{
		setIndex(pressedIndex);
		if (dialog != null) {
			dialog.appendLog(String.format("button down:%d(%d,%d)", getIndex(), x, y));
		}
		
		return super.onTouchDown(x, y);
	}
	
	@Override
	public boolean onTouchUp(int x, int y) {
		
		if (dialog != null) {
			dialog.appendLog(String.format("button up:%d(%d,%d)", getIndex(), x, y));
		}
		
		if (getIndex() == pressedIndex) {
			
			if (dialog != null) {
				dialog.appendLog("button click");
			}
			
			setIndex(normalIndex);
			
			if (onClick != null) {
				if (dialog != null) {
					dialog.appendLog("button on click");
				}
				
				// The listener gets a new View carrying the tag, or null when the tag is empty, so
				// it must accept null.
				View v = null;
				if (!StrCls.isEmpty(getTag())) {
					v = new View(context);
					v.setTag(getTag());
				}
				
				onClick.onClick(v);
			}
			else if (handler != null) {
				postMessage(handler, messageWhat, getTag());
			}
		}
		
		return true;
	}
}
