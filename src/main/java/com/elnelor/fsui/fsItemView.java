/*
 * A container that draws its children into an offscreen bitmap the size of its bounds, then copies
 * it to the screen shifted by scrollOffset, either sideways or up. Touches are made relative to
 * the frame and offered to children from last added to first, so the child drawn on top gets them
 * first. On touch-up, a set itemClickListener takes the whole tap. Otherwise, enabled, unclipped
 * children that do not take the tap are reset with setIndex, along with every child below the one
 * that does.
 */
package com.elnelor.fsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.elnelor.common.StrCls;

public class fsItemView extends fsView {
	public int touchX;
	public int touchY;
	protected Context context;
	public int backgroundColor;
	public boolean horizontalScroll;
	
	public fsItemView(int x,int y,int w,int h) {
		super(x,y,w,h);
	}
	
	public fsItemView(CGRect r,Context c) {
		super(r);
		context = c;
		backgroundColor = Color.TRANSPARENT;
		horizontalScroll = false;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if(!enabled) return;
		try {
			// Children draw in the bitmap's own coordinates, so their bounds are relative to this
			// view's top-left corner.
			Bitmap b = Bitmap.createBitmap(bounds.getWidth(), bounds.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.drawColor(backgroundColor);
			for(int i = 0;i < children.size();i ++){
				fsView child = children.get(i);
				child.onDraw(c);
			}
			// Example: with scrollOffset 30 and vertical scrolling, the content is drawn 30 pixels
			// above bounds.top.
			if(this.horizontalScroll)
				drawBitmap(canvas, b, bounds.left - scrollOffset, bounds.top);
			else
				drawBitmap(canvas, b, bounds.left, bounds.top - scrollOffset);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addChild(fsView child){
		children.add(child);
	}
	
	public void setItem(int index,View.OnClickListener clickListener){
		// The index is stored as the tag so onTouchUp can pass it to the listener on a View; item
		// 3 gets tag "3".
		this.setTag(Integer.toString(index));
		itemClickListener = clickListener;
	}
	
	public int scrollOffset = 0;
	
	@Override
	public boolean onTouchDown(int x, int y) {
		if(!enabled) return false;
		if(!frame.contains(x, y)) return false;
		x = x - this.frame.getLeft();
		y = y - this.frame.getTop();
		for(int i = children.size() -1; i >=0 ; i--){
			fsView child = children.get(i);
			if(!child.enabled || child.clipped || !child.bounds.contains(x, y))
				continue;
			if(child.onTouchDown(x, y)) return true;
		}
		return false;
	}
	
	
	@Override
	public boolean onTouchMove(int x, int y) {
		if(!enabled) return false;
		if(!frame.contains(x, y)) return false;		
		x = x - this.frame.getLeft();
		y = y - this.frame.getTop();
		for(int i = children.size() -1; i >=0 ; i--){
			fsView child = children.get(i);
			if(!child.enabled || child.clipped || !child.bounds.contains(x, y))
				continue;
			if(child.onTouchMove(x, y)) return true;
		}
		return false;
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		if(!enabled) return false;
		if(!frame.contains(x, y)) return false;		
		x = x - this.frame.getLeft();
		y = y - this.frame.getTop();
		// With a listener set, children never see touch-up; touchX and touchY keep the local tap
		// point for the listener to read.
		if(itemClickListener != null){
			View v = null;
			if(!StrCls.isEmpty(this.getTag()))
			{
				v = new View(context);
				v.setTag(this.getTag());
			}
			this.touchX = x;
			this.touchY = y;
			itemClickListener.onClick(v);
			return true;
		}else{
			for(int i = children.size() -1; i >=0 ; i--){
				fsView child = children.get(i);
				if(!child.enabled || child.clipped) continue;
				if(child.bounds.contains(x, y) && child.onTouchUp(x, y)){
					// reset the children below the one that handled the touch
					for(int k = i-1;k >= 0;k --){
						child = children.get(k);
						child.setIndex(normalIndex);
					}
					return true;
				}
				// A child passed over, or one that did not handle the tap, goes back to
				// normalIndex. Once one child handles it, the inner loop resets every child below
				// it as well.
				child.setIndex(normalIndex);
			}
		}
		return false;
	}

	@Override
	public void setIndex(int index) {
		for(int i = children.size() -1; i >=0 ; i--){
			children.get(i).setIndex(index);
		}
	}

	public fsView getChild(int i){
		return children.get(i);
	}
	
	public View.OnClickListener itemClickListener;

	
	public fsButton addButton(String text,CGRect r,String normal,String pressed,View.OnClickListener click){
		fsButton button = new fsButton(r, this.context);
		button.messageWhat = 0;			
		button.text = text;
		button.setNormalImage(normal);
		button.setPressedImage(pressed);
		button.onClick = click;
		this.addChild(button);
		return button;
	}
	
	public fsImage addImage(String path, CGRect r){
		fsImage image = new fsImage(r);
		image.loadImage(path);		
		this.addChild(image);
		return image;
	}
	
	public fsLabel addLabel(String text,CGRect r,int color,int size,int alignment){
		fsLabel label = new fsLabel(r);
		label.text = text;
		label.textColor = color;
		label.textSize = size;
		label.textAlign = alignment;
		this.addChild(label);
		return label;
	}
}
