/*
 * Shows one page image at a time and animates a horizontal page turn between it and a neighbouring
 * page. showPage loads a single page and drops any cached neighbours. slideToNext and slideToPrev
 * load the neighbour if it is not cached, then set slideState and slideOffset. Each onDraw call
 * during a slide paints both images split at slideOffset, draws shadows at the split and advances
 * the offset by one step. At an edge it rotates the three bitmaps and notifies slideListener.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.elnelor.common.BaseDB;
import com.elnelor.common.LocalDatabase;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsItemView;
import com.elnelor.main.GlobalCache;

public class PageView extends fsItemView {
	/**
	 * Split x coordinate during a slide; it rises from 0 to the width when going to the next page
	 * and falls from the width to 0 when going back.
	 */
	private int slideOffset;
	/**
	 * 0 means idle, negative means sliding to next, positive means sliding to prev; onDraw picks
	 * its branch from the sign.
	 */
	private int slideState;

	
	private LocalDatabase database;
	private Bitmap nextBitmap=null;
	private Bitmap currentBitmap=null;
	private Bitmap prevBitmap=null;
	/**
	 * Invoked with a null view after a slide completes and the bitmaps have been rotated.
	 */
	public View.OnClickListener slideListener=null;
	private Resources resources;
	GradientDrawable leftShade;
	GradientDrawable rightShade;
	GradientDrawable edgeShadow;
	
	public PageView(CGRect frame,Context context,Resources resources) {
		super(frame, context);
		this.resources=resources;
		database=GlobalCache.database;
		slideState=0;
		initShadows();
	}
	private void initShadows()
	{
		// ARGB values: each shade goes from fully transparent gray to gray at alpha 0xB0, and the
		// orientations put the dark end at the split line for both sides.
		int[] shadeColors={0x666666,0xB0666666};
		rightShade=new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, shadeColors);
		rightShade.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		leftShade=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, shadeColors);
		leftShade.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		int[] edgeColors={0x800f0f11,0x111111};
		edgeShadow=new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, edgeColors);
		edgeShadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	}
	/**
	 * Paints a white strip left of the split and three gradients around it. With width 600 and pos
	 * 300, w1 = 300-(600-300)/2 = 150 and r = 600/32 = 18. White then fills x 150..300, the edge
	 * shadow covers 132..150, and the shades cover 264..300 and 300..336.
	 */
	void drawShadows(Canvas canvas,int pos)
	{
		int w1=(bounds.getWidth()-pos)/2;
		w1=pos-w1;
		int r=bounds.getWidth()/32;
		fillRect(canvas, w1, bounds.top, pos, bounds.bottom,Color.WHITE);
		
		
		edgeShadow.setBounds(w1-r, bounds.getTop(), w1, bounds.getBottom());
		edgeShadow.draw(canvas);
		
		leftShade.setBounds(pos-2*r, bounds.getTop(), pos, bounds.getBottom());
		leftShade.draw(canvas);
		rightShade.setBounds(pos, bounds.getTop(), pos+2*r, bounds.getBottom());
		rightShade.draw(canvas);
	}
	@Override
	public void onDraw(Canvas canvas) {
		if(slideState==0)
		{
			// currentBitmap must already be loaded by showPage before the first idle draw.
			canvas.drawBitmap(currentBitmap, bounds.left, bounds.top, null);
		}
		else if(slideState<0) //slide to next
		{
			canvas.save();
			// Right of the split keeps the current page while the left part shows the next page,
			// so the boundary sweeps rightward.
			canvas.clipRect(slideOffset,0,bounds.width,bounds.bottom);
			canvas.drawBitmap(currentBitmap, bounds.left, bounds.top, null);
			canvas.restore();
			canvas.save();
			canvas.clipRect(0,0,slideOffset,bounds.bottom);
			canvas.drawBitmap(nextBitmap, bounds.left, bounds.top, null);			
			canvas.restore();
			
			drawShadows(canvas,slideOffset);
			// The offset advances after drawing, by a twelfth of the width. With width 600 frames
			// are drawn at 0, 50, ... 550, and the twelfth draw pushes it to 600 and ends the
			// slide.
			int slideStep=bounds.getWidth()/12;
			slideOffset+=slideStep;
			if(slideOffset>=bounds.width)
			{
				// The old current page is kept as prevBitmap, so sliding back can reuse it without
				// reloading.
				prevBitmap=currentBitmap;
				currentBitmap=nextBitmap;
				nextBitmap=null;
				slideState=0;
				if(slideListener!=null)
					slideListener.onClick(null);
			}
		}
		else	//slide to prev
		{
			canvas.save();
			// Mirror of the next case: prev shows right of the split and current left of it, while
			// the split moves from the width toward 0.
			canvas.clipRect(slideOffset,0,bounds.width,bounds.bottom);
			canvas.drawBitmap(prevBitmap, bounds.left, bounds.top, null);
			canvas.restore();
			canvas.save();
			canvas.clipRect(0,0,slideOffset,bounds.bottom);
			canvas.drawBitmap(currentBitmap, bounds.left, bounds.top, null);
			canvas.restore();	
			
			drawShadows(canvas,slideOffset);
			int slideStep=bounds.getWidth()/12;
			slideOffset-=slideStep;
			if(slideOffset<=0)
			{
				// The departed page is kept as nextBitmap, so a following slideToNext skips
				// loading.
				nextBitmap=currentBitmap;
				currentBitmap=prevBitmap;
				prevBitmap=null;
				slideState=0;
				if(slideListener!=null)
					slideListener.onClick(null);
			}
		}
	}
	
	/**
	 * Loads page cpage as the only image and clears both neighbours, so the next slide in either
	 * direction loads its page again.
	 */
	void showPage(int cpage)
	{
		String fileName=database.getPageImage(cpage);
		recycleBitmap(currentBitmap);
		currentBitmap=loadScaledBitmapOrAsset(BaseDB.dataDir+fileName,fileName,bounds.width,bounds.height);
		nextBitmap=null;
		prevBitmap=null;
		slideState=0;
	}
	void slideToNext(int cpage)
	{
		// A neighbour cached by an earlier rotation is reused, and cpage is read only when
		// loading.
		if(nextBitmap==null)
		{
			String fileName=database.getPageImage(cpage);
			recycleBitmap(nextBitmap);
			nextBitmap=loadScaledBitmapOrAsset(BaseDB.dataDir+fileName,fileName,bounds.width,bounds.height);	
		}
		slideOffset=0;
		slideState=-1;
	}
	void slideToPrev(int cpage)
	{
		if(prevBitmap==null)
		{
			String fileName=database.getPageImage(cpage);
			recycleBitmap(prevBitmap);
			prevBitmap=loadScaledBitmapOrAsset(BaseDB.dataDir+fileName,fileName,bounds.width,bounds.height);
		}
		// Starting at full width shows the whole current page on the first frame, then reveals
		// prev from the right edge.
		slideOffset=bounds.getWidth();
		slideState=1;
	}
	

    /**
     * Extracts the bitmap's alpha with an outer blur of radius 3, copies that mask to a mutable
     * ARGB_8888 bitmap and draws the original over it at 0,0.
     */
    public void addBlurOutline(Bitmap aBitmap) 
    {
        BlurMaskFilter blurFilter = new BlurMaskFilter(3.0f, BlurMaskFilter.Blur.OUTER);
        Paint shadowPaint = new Paint();
        shadowPaint.setMaskFilter(blurFilter);
        int[] offsetXY = new int[2];
        Bitmap shadowImage = aBitmap.extractAlpha(shadowPaint, offsetXY);
        Bitmap shadowImage32 = shadowImage.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(shadowImage32);
        c.drawBitmap(aBitmap, 0.0f, 0.0f, null);
    }
}
