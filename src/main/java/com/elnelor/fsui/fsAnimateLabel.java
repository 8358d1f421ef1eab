/*
 * Draws a label whose text scrolls left from the right edge of its bounds after start, moving
 * speed pixels on each draw while running and jumping back to the right edge when it has moved far
 * enough.
 */
package com.elnelor.fsui;

import android.graphics.Canvas;

public class fsAnimateLabel extends fsLabel {
	float offsetX;
	int running;
	float speed;
	
	public fsAnimateLabel(CGRect grect) {
		super(grect);
		offsetX = grect.getRight();
		speed = 1;
	}
	
	public void start(float speed) {
		this.speed = speed;
		running = 1;
		offsetX = bounds.getRight();
	}
	
	public void stop() {
		running = 0;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{				
		if (!enabled) return;
		
		try {	
			int ts = anUtils.scaleToScreen(textSize);	  
			float w = measureText(text, ts);
	        drawText(text, canvas, offsetX, center.y, w, textColor, ts, -1);
	        
	        if (running == 1) {
	        	offsetX = offsetX - speed;
	        	// Wraps once offsetX drops below minus the measured width: a 120-wide text
	        	// restarts below -120.
	        	if (offsetX < -w) {
	        		offsetX = bounds.getRight();
	        	}
	        }        
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

}
