/*
 * Builds a message dialog laid out in unscaled units: a title, a multi-line edit box showing the
 * body, an optional input field tied to the shared keyboard, and two buttons. Each button first
 * disables the dialog and the global keyboard, then calls the caller's onConfirmListener or
 * onCancelListener if one is set. While the dialog is enabled, touch down and move go to the base
 * class and are always reported as handled, so views beneath never receive them.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.elnelor.main.GlobalCache;

public class fsMsgView extends fsItemView {

	float scaleX;
	float scaleY;
	
	fsImage background;
	fsEdit inputEdit;
	
	public fsMsgView(CGRect rect, Context contextInput, float scaleXInput, float scaleYInput, String title, String body, boolean bInput) {
		super(rect, contextInput);
		scaleX = scaleXInput;
		scaleY = scaleYInput;

		addImage("rect_back.png", new CGRect(0,0, rect.width, rect.height));

		addImage("rect_back.png", new CGRect(0,0, rect.width, rect.height));
		
		// Half the unscaled size, so (halfWidth, halfHeight) is the dialog centre: 600x400 at scale 2
		// gives 150, 100.
		float halfWidth = rect.width/scaleX/2;
		float halfHeight = rect.height/scaleY/2;
		
		addLabel(title, centeredRect(halfWidth, 30, 2*halfWidth, 30), Color.BLACK, 24, 0);

		fsEdit editBox = new fsEdit(centeredRect(halfWidth, halfHeight, 2*halfWidth -20, 2*halfHeight - 140), contextInput, "", null);
		editBox.multiLine = true;
		editBox.textSize = 18;
		editBox.pressed = false;
		editBox.setText(body);
		addChild(editBox);
		
		// inputEdit exists only when bInput is true; with it null, setPasswordInput does nothing
		// and getInput returns an empty string.
		if (bInput) {
			addImage("suggestedit.png", centeredRect(halfWidth, halfHeight + 40, 2*halfWidth -40, 50));
			inputEdit = new fsEdit(centeredRect(halfWidth, halfHeight + 40, 2*halfWidth -60, 50), contextInput, "", GlobalCache.keyBoard);
			inputEdit.focused = true;
			addChild(inputEdit);
		}
		
		// The two buttons sit 80 units left and right of the centre line, 100 units below the
		// centre.
		addButton("确定", centeredRect(halfWidth-80, halfHeight + 100, 140, 50), "button_n.png", "button_p.png", confirmClickListener);
		addButton("取消", centeredRect(halfWidth+80, halfHeight + 100, 140, 50), "button_n.png", "button_p.png", cancelClickListener);
	}
	
	public void setPasswordInput(boolean passwordInput) {
		if (inputEdit != null) {
			inputEdit.password = passwordInput;
		}
	}

	public String getInput() {
		return (inputEdit != null) ? inputEdit.getText() : "";
	}
	
	public View.OnClickListener onConfirmListener = null;
	public View.OnClickListener onCancelListener = null;
	
	public CGRect scaledRect(float l, float t, float w, float h) {
		return new CGRect(l*scaleX, t*scaleY, w*scaleX, h*scaleY);
	}
	
	/**
	 * Takes a centre point and a size in unscaled units. Centre (150, 100) with size 140x50 gives
	 * left 80 and top 75, which at scale 2 becomes 160, 150, 280, 100.
	 */
	public CGRect centeredRect(float l, float t, float w, float h) {
		return scaledRect(l-w/2, t-h/2, w, h);
	}
	
	View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Disabling comes before the callback, so later touch down and move calls return
				// false.
				enabled = false;
				GlobalCache.keyBoard.enabled = false;
				
				if (onConfirmListener != null) {
					onConfirmListener.onClick(v);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				enabled = false;
				GlobalCache.keyBoard.enabled = false;
				
				if (onCancelListener != null) {
					onCancelListener.onClick(v);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public boolean onTouchDown(int x, int y) {
		// Once disabled, the dialog returns false and lets the touch fall through.
		if (!enabled) {
			return false;
		}

		super.onTouchDown(x, y);
		return true;
	}
	
	@Override
	public boolean onTouchMove(int x, int y) {
		if (!enabled) {
			return false;
		}

		super.onTouchMove(x, y);
		return true;
	}
}
