/*
 * Holds an axis-aligned rectangle as float edges, a float size and a whole-pixel center point,
 * with a hit test and getters that truncate to int. The constructor creates the center object
 * before calling setRect because setRect writes into it and would throw on a null center; setRect
 * then overwrites the center with truncated values.
 */
package com.elnelor.fsui;

public class CGRect {

	
	public float left, top, right, bottom;

	public float width, height;
	
	public CGPoint center;
	
	
	public CGRect(float x, float y, float width, float height)
	{
		center = new CGPoint(x + width / 2,  y + height / 2);
		
		setRect(x, y, width, height);
	}

	public void setRect(float x, float y, float width, float height) {
		
		left 	= x;
		top 	= y;
		right 	= x + width;
		bottom	= y + height;
		
		this.width	= width;
		this.height = height;
	
		// The center is truncated to whole pixels, e.g. x=0, width=5 gives 2 rather than 2.5.
		center.x = (int) (x + width / 2);	
		center.y = (int) (y + height / 2);
				
	}
	
	/**
	 * Edges are inclusive on all four sides, so a rect at x=0 with width 10 accepts any x from 0
	 * through 10.
	 */
	public boolean contains(int x, int y)
	{
		if (x >= left && x <= right) {
			if (y >= top && y <= bottom) {
				return true;
			}
		}

		return false;
	}

	public int getLeft() {
		return (int) left;
	}
	
	public int getRight() {
		return (int) right;
	}
	
	public int getTop() {
		return (int) top;
	}
	
	public int getBottom() {
		return (int) bottom;
	}
	
	public int getWidth() {
		return (int) width;
	}
	
	public int getHeight() {
		return (int) height;
	}
	
	public int getCenterX() {
		return center.x;
	}
	
	public int getCenterY() {
		return center.y;
	}
}
