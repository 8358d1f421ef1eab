package com.elnelor.fsui;

/**
 * Point in whole pixels or design units; the constructor truncates like CGRect.setRect.
 */
public class CGPoint
{
	public int x;
	public int y;
	
	public CGPoint(float x, float y)
	{
		// The cast truncates toward zero: 2.9 becomes 2 and -0.5 becomes 0.
		this.x = (int) x;
		this.y = (int) y;
	}
}
