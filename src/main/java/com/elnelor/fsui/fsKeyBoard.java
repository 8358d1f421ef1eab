/*
 * An on-screen QWERTY keyboard built as an fsItemView of buttons, laid out on a 480 by 192 design
 * grid and scaled to its bounds. Letter and space keys append their tag to a shared text buffer,
 * and backspace drops its last character. Each key is reported through notifyKey to the onClick
 * listener as a View whose tag is the key, "back" or "return". The switch key cycles the 26 letter
 * keys through lowercase, uppercase and symbol labels.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class fsKeyBoard extends fsItemView {

	public String text = "";
	public boolean showUmlaut = false;
	
	public fsKeyBoard(Context context,String normal,String pressed,String normalSpace,String pressedSpace,CGRect bounds) {
		super(bounds,context);
		// Starts hidden; a touched fsEdit turns it on, and the enter key turns it off again.
		enabled = false;
		mode = MODE_LOWER;
		// Example: bounds 960 wide give scaleX 2, so the second top-row key at x 5+47 = 52 lands
		// at 104.
		scaleX = bounds.width/480.0F;
		scaleY = bounds.height/192.0F;
		frame = bounds;
		this.context = context;
		this.backgroundColor = 0xFFD0D6DA;
		final String keys0 = "qwertyuiop";
		for(int i = 0; i < keys0.length();i ++){		
			String s = String.valueOf(keys0.charAt(i));
			// Rows sit at y 5, 52, 99 and 146 on the design grid; each key is 44 square, leaving a
			// 3-unit gap.
			fsButton b = this.addButton(s, this.scaleRect(keyMargin+keyWidth*i, keyMargin, keyHeight - 3, keyHeight - 3), normal, pressed, keyListener);
			b.textColor = Color.BLACK;
			b.setTag(s);
			keys.add(b);
		}
		final String keys1 = "asdfghjkl";
		for(int i = 0; i < keys1.length();i ++){		
			String s = String.valueOf(keys1.charAt(i));
			fsButton b = this.addButton(s, this.scaleRect(30+keyWidth*i, keyMargin+keyWidth, keyHeight - 3, keyHeight - 3), normal, pressed, keyListener);
			b.textColor = Color.BLACK;
			b.setTag(s);
			keys.add(b);
		}
		final String keys2 = "zxcvbnm";
		for(int i = 0; i < keys2.length();i ++){		
			String s = String.valueOf(keys2.charAt(i));
			fsButton b = this.addButton(s, this.scaleRect(75 + keyWidth*i, keyMargin+keyWidth*2, keyHeight - 3, keyHeight - 3), normal, pressed, keyListener);
			b.textColor = Color.BLACK;
			b.setTag(s);
			keys.add(b);
		}
		switchButton = this.addButton("切换", this.scaleRect(keyMargin,keyMargin+keyWidth*2,72, keyHeight - 3), normal, pressed, switchModeListener);
		switchButton.textColor = Color.BLACK;
		
		backspaceButton = this.addButton("退格", this.scaleRect(8*keyWidth+25,keyMargin+keyWidth*2,77, keyHeight - 3), normal, pressed, backspaceListener);
		backspaceButton.textColor = Color.BLACK;
		
		spaceButton = this.addButton("空格", this.scaleRect(75,keyMargin+keyWidth*3,300, keyHeight - 3), normalSpace, pressedSpace, keyListener);
		spaceButton.textColor = Color.BLACK;
		
		enterButton = this.addButton("确定", this.scaleRect(300+80,keyMargin+keyWidth*3,100, keyHeight - 3), normal, pressed, enterListener);
		enterButton.textColor = Color.BLACK;
		// The space button is not in keys, so setMode never relabels it, and this tag makes
		// keyListener append a blank.
		spaceButton.setTag(" ");
		this.setMode(MODE_LOWER);
	}
	
	fsButton spaceButton;
	fsButton backspaceButton;
	fsButton enterButton;
	fsButton switchButton;
	
	@Override
	public boolean onTouchDown(int px, int py) {
		if(!enabled) return false;
		// The children's result is ignored, so while enabled the keyboard consumes every
		// touch-down offered to it.
		super.onTouchDown(px, py);
		return true;
	}
	
	View.OnClickListener switchModeListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{		
				// Cycles 0, 1, 2, 0: lowercase, uppercase, symbols, lowercase.
				mode = (mode + 1) % 3;
				fsKeyBoard.this.setMode(mode);				
			}catch (Exception e) {
			}
		}
	};
	
	View.OnClickListener keyListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				text += v.getTag().toString();
				fsKeyBoard.this.notifyKey(v.getTag().toString());				
			}catch (Exception e) {
			}
		}
	};
	
	View.OnClickListener backspaceListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				// On an empty buffer substring throws, and the catch leaves the buffer as it is
				// and sends no notification.
				text = text.substring(0, text.length() - 1);
				notifyKey("back");
			}catch (Exception e) {
			}
		}
	};
	
	View.OnClickListener enterListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				// The listener is told before the buffer is cleared, so it can still read the
				// final text.
				notifyKey("return");
				text = "";
				enabled = false;
			}catch (Exception e) {
			}
		}
	};
	
	public void setOnKeyClickListener(View.OnClickListener onClick){
		this.onClick = onClick;
	}
	
	
	float scaleX;
	float scaleY;
	
	public CGRect scaleRect(float x,float y,float w,float h){
		return new CGRect(x*scaleX, y*scaleY, w*scaleX, h*scaleY);
	}
	
	public static int MODE_LOWER = 0;
	public static int MODE_UPPER = 1;
	public static int MODE_SYMBOL = 2;
	
	private int mode;
	static int keyWidth = 47;
	static int keyHeight = 47;
	static int keyMargin = 5;
		
	public void setMode(int value){
		String strs = "";
		if(value == MODE_LOWER)
			if(showUmlaut)
				strs = "qwertyuiopasdfghjklzxcübnm";
			else
				strs = "qwertyuiopasdfghjklzxcvbnm";
		else if(value == MODE_UPPER)
			strs = "QWERTYUIOPASDFGHJKLZXCVBNM";
		else
			strs = "1234567890,.;:?!@#$'&*()-+";
		for(int i = 0;i < this.keys.size();i ++){
			char c = strs.charAt(i);
			this.keys.get(i).text = String.valueOf(c);
			this.keys.get(i).setTag(String.valueOf(c));
		}
	}
	
	public View.OnClickListener onClick;
	/**
	 * Holds the 26 letter buttons in creation order, which setMode relies on to pair each with one
	 * character of its 26-character string.
	 */
	List<fsButton> keys = new ArrayList<fsButton>();
	
	void notifyKey(String key){
		if(onClick != null){
			View v = new View(this.context);
			v.setTag(key);
			onClick.onClick(v);
		}
	}
}
