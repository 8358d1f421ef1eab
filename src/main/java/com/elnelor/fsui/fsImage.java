/*
 * Shows one bitmap scaled to the view's bounds. When no bitmap is loaded, it fills the bounds with
 * a background color instead; a color of 0 draws nothing.
 */
package com.elnelor.fsui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.elnelor.common.FileCls;

public class fsImage extends fsView {
	public String path;
	Bitmap image = null;
	int backgroundColor = 0;
	int resourceId;
	int padding = 0;
	public boolean cached = false;

	public fsImage(CGRect r) {
		super(r);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(!enabled) return;
		try {
			if(image != null)
				drawBitmapInBounds(canvas, image);
			else if(backgroundColor != 0)
				fillRect(canvas, bounds.left, bounds.top, 
							bounds.right, bounds.bottom, backgroundColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean loadImage(String name){
		// cached picks loadThumbnail over loadScaledBitmap; the result tells whether a bitmap came
		// back.
		path = name;
		if(cached)
			image = loadThumbnail(name, bounds.width, bounds.height);
		else
			image = loadScaledBitmap(name, bounds.width, bounds.height);
		if( image == null)
			return false;
		else return true;
	}

	
	public boolean loadFromFile(String imagePath){
		Bitmap bitmap =  loadBitmap(imagePath);
		if(cached)
			image = loadResizedBitmap(imagePath, bounds.width, bounds.height);
		else
			image = scaleBitmap(bitmap, bounds.width, bounds.height);
		return true;
	}
	
	public boolean loadImageFromPath(Resources res, String path,String def){
		// The two strings are joined as given, with no separator added; if no such file exists,
		// def alone is loaded through loadImage.
		if(FileCls.fileExists(path + def))
			return loadFromFile(path + def);
		else return loadImage(def);
	}
	
	public void setBackgroundColor(int color){
		this.backgroundColor = color;
	}

}
