/*
 * Draws a text box over a scaled background image and fills it from an on-screen fsKeyBoard.
 * Touching the box focuses it and gives the keyboard the current text. Each key the keyboard
 * reports makes the box copy the keyboard's buffer back through setText. In multi-line mode
 * setText pre-wraps the text into lines, and onDraw paints them (or the single line, or its mask)
 * followed by a blinking cursor.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.elnelor.common.StrCls;

import java.util.ArrayList;
import java.util.List;

public class fsEdit extends fsView {
	Context context;
	Bitmap image;
	public int textAlign;
	public int textColor = Color.BLACK;
	private String text;
	private List<String> lines;
	
	/**
	 * Password mode draws a prefix of this string as long as the text, so a 5-character text shows
	 * 5 asterisks.
	 */
	private String maskChars = "****************************************";
	public int textSize = 20;
	public boolean multiLine;	//允许多行输入
	public boolean password; //设置为密码输入
	public boolean editable;	//是否可编辑
	public String hint;	//输入提示
	fsKeyBoard keyBoard = null;

	public fsEdit(CGRect r,Context context,String path,fsKeyBoard keyBoard) {
		super(r);
		image = null;
		lastBlinkTime = 0;
		cursorVisible = true;
		multiLine = false;
		textAlign = -1;
		text = "";
		lines = new ArrayList<String>();
		editable = true;
		hint = "";
		this.context = context;
		textColor = Color.BLACK;
		pressed = true;
		textSize = anUtils.isNormalAspect()?16:20;		
		this.keyBoard = keyBoard;
		if(keyBoard != null)
			keyBoard.setOnKeyClickListener(keyBoardListener);
		image = loadScaledBitmap(path,r.width,r.height);
	}
	
	public void setText(String value){
		if(value == null) this.text = "";
		else this.text = value;
		// Only multi-line boxes rebuild lines, from scratch on each call; onDraw reads lines in
		// that mode only.
		if(multiLine){
			ellipsize = false;
			lines.clear();
			if(StrCls.isEmpty(this.text)) return;
			String[] lineStrs = StrCls.split(value, "\n");
			int textSize = anUtils.scaleToScreen(this.textSize);
			for(int i = 0;i < lineStrs.length; i ++){
				// Wrapping measures at the same screen-scaled size onDraw uses, so each stored
				// line fits bounds.width.
				List<String> ls = splitLines(lineStrs[i], (int)bounds.width, textSize);
				for(int k = 0;k < ls.size();k ++)
					lines.add(ls.get(k));
			}
		}
	}
	
	public String getText(){
		return this.text;
	}
	
	public void appendText(String value){
		setText(text + "\n" + value);
	}
	
	View.OnClickListener keyBoardListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				if(focused && keyBoard != null)
					setText(keyBoard.text);				
			}catch (Exception e) {
			}
		}
	};
	
	@Override
	public void onDraw(Canvas canvas) {
		if(!enabled) return;
		try {
			drawBitmapInBounds(canvas, image);
			int h = anUtils.scaleToScreen(textSize);
			int textWidth = 0;int py = h/2;			
			if(multiLine){
				for(int i = 0;i < lines.size();i ++){
					// Each line sits one scaled text height below the last; py is left at the last
					// line so the cursor follows its end.
					py = h/2 + i*h;
					textWidth = drawText(lines.get(i), canvas, bounds.left + 10,bounds.top + py,  bounds.width, textColor, h,textAlign);
				}
			}else{ 
				if(password){
					textWidth = drawText(maskChars.substring(0, text.length()), canvas, bounds.left + 10,center.y, bounds.width, textColor, h,textAlign);
				}else{
					textWidth = drawText(text, canvas, bounds.left + 10,center.y, bounds.width, textColor, h,textAlign);
				}
				// Single-line text is drawn at the vertical center, so the cursor row is set to
				// half the height to match.
				py = bounds.getHeight()/2;
			}
			// toggle the cursor every 500 ms
			if(System.currentTimeMillis()-lastBlinkTime > 500){
				cursorVisible = !cursorVisible;
				lastBlinkTime = System.currentTimeMillis();
			}
			if(cursorVisible && keyBoard != null && this.editable && focused){
				drawCursor(bounds.getLeft() + 10 + textWidth, bounds.getTop() + py, canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	long lastBlinkTime;
	boolean cursorVisible;
	
	/**
	 * Greedy wrap by glyph width: with width 100 and widths 40, 40, 40 for "abc", the third char
	 * brings the sum to 120, so "ab" is emitted and "c" starts the next line. An empty segment
	 * yields no lines.
	 */
	List<String> splitLines(String line,int width,int size){
		List<String> result = new ArrayList<String>();
		Paint paint = new Paint();
		paint.setTextSize(size);
		paint.setTypeface(Typeface.SANS_SERIF);
		float[] widths = new float[line.length()];
		paint.getTextWidths(line, widths);
		float sw = 0;int start = 0;
		for(int i = 0;i < widths.length;i ++){
			sw += widths[i];
			if(sw > width){
				result.add(line.substring(start, i));
				sw = widths[i];start = i;
			}
		}
		if(sw > 0){
			result.add(line.substring(start, widths.length));
		}
		return result;
	}
	
	void drawCursor(int px,int py,Canvas canvas){
		drawText("|", canvas, px, py, 20, Color.BLACK, anUtils.scaleToScreen(textSize),-1);
	}
	

	@Override
	public boolean onTouchDown(int px, int py) {
		if(!enabled || !editable) return false;
		// Every fsEdit's listener is an instance of the same anonymous class, so the class check
		// lets one box take the keyboard from another, but not from a listener of any other class.
		if(keyBoard != null){			
			// The keys go to the box last tapped, unless a dialog has taken them for itself.
			if(keyBoard.onClick == null || keyBoard.onClick.getClass() == keyBoardListener.getClass())
				keyBoard.setOnKeyClickListener(keyBoardListener);
			keyBoard.enabled = true;
			// Seeding the keyboard buffer with this box's text makes later keys extend or erase it
			// instead of starting over.
			keyBoard.text = text;
			focused = true;
		}
		if(onClick != null){
			View v = null;
			if(!StrCls.isEmpty(this.getTag()))
			{
				v = new View(context);
				v.setTag(this.getTag());
			}
			onClick.onClick(v);
		}
		return true;
	}

	public View.OnClickListener onClick;
}
