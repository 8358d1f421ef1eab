package com.elnelor.fsui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Host view holding a stack of dialogs. Only the top dialog is drawn, from a thread of its own,
 * and only it gets touches, keys and handler messages.
 */
public abstract class BaseSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	public Resources resources;
	public int width;
	public int height;
	
	// Pushed from the UI thread and from loader threads, read by the drawing thread.
	private final List<BaseDialog> dialogs = new ArrayList<BaseDialog>();
	private boolean initialized = false;
	/**
	 * Volatile: written under this object's monitor, read by the draw thread without it.
	 */
	private volatile boolean running = false;
	private Thread drawThread = null;
	
	public BaseSurfaceView(Context context)
	{
		super(context);
		resources = context.getResources();
		getHolder().addCallback(this);
		setFocusable(true);
	}
	
	/**
	 * Returns the first dialog; called once, when the surface first has a size.
	 */
	public abstract BaseDialog onInit();
	
	public BaseDialog getTopDialog()
	{
		// null when the stack is empty; every caller here checks.
		synchronized (dialogs) { return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1); }
	}
	
	public void push(BaseDialog dialog)
	{
		synchronized (dialogs) {
			dialog.surfaceView = this;
			dialogs.add(dialog);
		}
	}
	
	/**
	 * Removes the dialog and recycles its bitmaps while no frame is being drawn; returns the new
	 * top dialog.
	 */
	public BaseDialog pop(BaseDialog dialog)
	{
		synchronized (dialogs) {
			dialogs.remove(dialog);
			dialog.recycleBitmaps();
			// getTopDialog locks dialogs again; Java monitors are re-entrant, so this does not
			// block.
			return getTopDialog();
		}
	}
	
	/**
	 * Clears the canvas to white, on which a dialog without a background image keeps its black
	 * text readable, and draws the top dialog on it.
	 */
	public void drawFrame(Canvas canvas)
	{
		// Held for the whole frame, so push and pop wait until the frame is done.
		synchronized (dialogs) {
			canvas.drawColor(Color.WHITE);
			BaseDialog top = getTopDialog();
			if (top != null)
				top.onDraw(canvas);
		}
	}
	
	/**
	 * The first call with a known size sets the screen size, pushes onInit's dialog and starts
	 * drawing; later calls only restart drawing.
	 */
	private synchronized void start()
	{
		if (!initialized) {
			width = getWidth();
			height = getHeight();
			// A zero size leaves initialized false and starts no thread; the next surface callback
			// tries again.
			if (width <= 0 || height <= 0) return;
			// Nothing else sets the screen size that anUtils scales text and picks layouts by.
			anUtils.screenWidth = width;
			anUtils.screenHeight = height;
			initialized = true;
			BaseDialog dialog = onInit();
			// At the bottom: the splash's loader thread may already have pushed the next dialog.
			synchronized (dialogs) {
				dialog.surfaceView = this;
				dialogs.add(0, dialog);
			}
		}
		// drawThread is null again after surfaceDestroyed, so a recreated surface restarts
		// drawing.
		if (drawThread == null) {
			running = true;
			drawThread = new Thread(this);
			drawThread.start();
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		start();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		start();
	}
	
	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder)
	{
		running = false;
		if (drawThread != null) {
			try {
				// Joined while holding the monitor, so start cannot begin a new thread before this
				// one ends, which takes about one frame and a 30 ms sleep.
				drawThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			drawThread = null;
		}
	}
	
	/**
	 * Redraws about every 30 ms, as spinners, scrolling labels and page turns move one step per
	 * frame. A frame without a canvas is skipped.
	 */
	@Override
	public void run()
	{
		while (running) {
			Canvas canvas = null;
			try {
				// lockCanvas gives null while the surface is not ready.
				canvas = getHolder().lockCanvas();
				if (canvas != null)
					drawFrame(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null)
					getHolder().unlockCanvasAndPost(canvas);
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
	
	/**
	 * Touches go to the top dialog in raw view pixels.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		BaseDialog top = getTopDialog();
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		if (top != null) {
			// Only down, move and up are passed on; other actions, such as a second finger, are
			// consumed and dropped.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				top.onTouchDown(x, y);
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
				top.onTouchMove(x, y);
			else if (event.getAction() == MotionEvent.ACTION_UP)
				top.onTouchUp(x, y);
		}
		// Always true: returning false on ACTION_DOWN would stop Android sending the rest of the
		// gesture.
		return true;
	}
	
	public boolean dispatchKeyDown(int keyCode, KeyEvent event)
	{
		BaseDialog top = getTopDialog();
		// false when there is no dialog, leaving the key to the caller.
		return top != null && top.onKeyDown(keyCode, event);
	}
	
	public boolean onMessage(int what, String data)
	{
		BaseDialog top = getTopDialog();
		return top != null && top.onMessage(what, data);
	}
}
