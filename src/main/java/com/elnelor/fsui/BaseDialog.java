package com.elnelor.fsui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.elnelor.main.GlobalCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen dialog kept on the host's stack. frame is its rectangle in screen pixels; after
 * resize(w, h), bounds and center are in design units (0, 0, w, h) and scaleX/scaleY map them to
 * pixels. Children are laid out and drawn in screen pixels, without translation.
 */
public class BaseDialog extends fsItemView
{
	public Resources resources;
	public Handler handler;
	public float scaleX = 1;
	public float scaleY = 1;
	// Font units of a 480-wide screen, as fsLabel, fsButton and fsEdit scale them.
	public int fontSizeSmall;
	public int fontSizeMedium;
	public int fontSizeLarge;
	public BaseSurfaceView surfaceView;
	
	public View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			closeDialog();
		}
	};
	
	private fsItemView childContainer = null;
	private List<fsView> waitViews = new ArrayList<fsView>();
	private fsTimer waitTimer = null;
	private List<fsTimer> timers = new ArrayList<fsTimer>();
	
	public BaseDialog(Context context, Resources resources, Handler handler, CGRect frame)
	{
		super(frame, context);
		this.resources = resources;
		this.handler = handler;
		// Fixed here from the bounds the constructor leaves; resize never updates these three
		// sizes.
		fontSizeSmall = isSmallScreen() ? 13 : 16;
		fontSizeMedium = isSmallScreen() ? 16 : 20;
		fontSizeLarge = isSmallScreen() ? 20 : 26;
	}
	
	/**
	 * Sets the design size; frame stays, so the scale is frame size over design size. New
	 * rectangles are assigned because callers keep the old ones.
	 */
	public void resize(int w, int h)
	{
		// With a 960-pixel-wide frame and w = 480, scaleX is 2, so one design unit is two pixels.
		bounds = new CGRect(0, 0, w, h);
		center = bounds.center;
		scaleX = frame.width / w;
		scaleY = frame.height / h;
	}
	
	/**
	 * Moves the dialog to another pixel rectangle; call resize after it to refresh the scale.
	 */
	public void updateFrame(CGRect r)
	{
		frame = r;
	}
	
	/**
	 * Design rectangle given by its centre, in screen pixels.
	 */
	public CGRect layoutRect(float cx, float cy, float w, float h)
	{
		// Example: frame.left 0, scaleX 2, cx 240 and w 100 give left 380 and width 200.
		return new CGRect(frame.left + scaleX * (cx - w / 2), frame.top + scaleY * (cy - h / 2), scaleX * w, scaleY * h);
	}
	
	/**
	 * Design rectangle given by its top-left corner, scaled but not offset by the frame.
	 */
	public CGRect scaledRect(float x, float y, float w, float h)
	{
		// Same as layoutRect with cx = x + w / 2 only when frame.left and frame.top are 0.
		return new CGRect(x * scaleX, y * scaleY, w * scaleX, h * scaleY);
	}
	
	public float scaleHeight(float h)
	{
		return h * scaleY;
	}
	
	/**
	 * Screen pixel to design point; the inverse of layoutRect.
	 */
	public CGPoint toLocalPoint(int x, int y)
	{
		// With frame.left 100 and scaleX 2, pixel x 380 maps back to design x 140.
		return new CGPoint((x - frame.left) / scaleX, (y - frame.top) / scaleY);
	}
	
	/**
	 * Pixel offset to design offset; the inverse of scaledRect.
	 */
	public CGPoint convertPoint(int x, int y)
	{
		return new CGPoint(x / scaleX, y / scaleY);
	}
	
	/**
	 * True for the short 4:3 layout; the ratio is the same before and after resize.
	 */
	public boolean isSmallScreen()
	{
		return bounds.height / bounds.width <= 1.4f;
	}
	
	public boolean isChinese()
	{
		return Locale.getDefault().getLanguage().equals("zh");
	}
	
	/**
	 * Chinese art is named "ch_" + name; the plain name is used when there is none.
	 */
	public String getImageName(String name)
	{
		// A getDrawableId of 0 counts as no such resource, so a missing Chinese version falls back
		// to the plain name.
		if (isChinese() && anUtils.getDrawableId("ch_" + name) != 0)
			return "ch_" + name;
		return name;
	}
	
	/**
	 * Between setChildContainer and clearChildContainer, children go to the container.
	 */
	@Override
	public void addChild(fsView child)
	{
		// addResourceImage, addEditField and addModalMessagePanel come through here; the wait
		// panel goes to children directly and so always lands on the dialog.
		if (childContainer != null)
			childContainer.addChild(child);
		else
			super.addChild(child);
	}
	
	public void setChildContainer(fsItemView container)
	{
		childContainer = container;
	}
	
	public void clearChildContainer()
	{
		childContainer = null;
	}
	
	// The add helpers below take the centre of a design rectangle unless noted.
	
	public fsButton addButton(String text, int cx, int cy, int w, int h, String normal, String pressed, View.OnClickListener click)
	{
		fsButton button = addButton(text, layoutRect(cx, cy, w, h), normal, pressed, click);
		// Only this overload sets dialog; addBackButton and addLinkButton use it too.
		button.dialog = this;
		return button;
	}
	
	public fsImage addImage(String name, int cx, int cy, int w, int h)
	{
		return addImage(name, layoutRect(cx, cy, w, h));
	}
	
	public fsImage addFullScreenImage(String name)
	{
		return addImage(name, new CGRect(frame.left, frame.top, frame.width, frame.height));
	}
	
	/**
	 * For large pictures: decoded sampled down to the size.
	 */
	public fsImage addResourceImage(String name, int cx, int cy, int w, int h)
	{
		fsImage image = new fsImage(layoutRect(cx, cy, w, h));
		image.cached = true;
		image.loadImage(name);
		addChild(image);
		return image;
	}
	
	public fsLabel addLabel(String text, CGRect r, int color, int size, int alignment, fsItemView parent)
	{
		return parent.addLabel(text, r, color, size, alignment);
	}
	
	/**
	 * Left-aligned from x; y is the line the text is drawn on, the label's vertical centre.
	 */
	public fsLabel addLabel(String text, int x, int y, int w, int h, int color, int size)
	{
		// x is the left edge: x 20 and w 100 give a centre at 70.
		return addLabel(text, layoutRect(x + w / 2f, y, w, h), color, size, -1);
	}
	
	public fsLabel addSmallLabel(String text, int cx, int cy, int w, int h)
	{
		return addLabel(text, layoutRect(cx, cy, w, h), Color.BLACK, fontSizeSmall, 0);
	}
	
	public fsLabel addLargeLabel(String text, int cx, int cy, int w, int h)
	{
		return addLabel(text, layoutRect(cx, cy, w, h), Color.BLACK, fontSizeLarge, 0);
	}
	
	/**
	 * Screen heading in the top band, beside the back button.
	 */
	public fsLabel addSubtitle(String text)
	{
		// A 400 by 50 design box centred at y 50, covering y 25 to 75.
		return addLabel(text, layoutRect(center.x, 50, 400, 50), Color.BLACK, fontSizeLarge, 0);
	}
	
	public fsButton addBackButton()
	{
		// Centred at half its size, so the button's top-left corner is the design origin.
		int size = anUtils.isNormalAspect() ? 60 : 100;
		return addButton("", size / 2, size / 2, size, size, "btn_backhome.png", "btn_backhome.png", backListener);
	}
	
	/**
	 * Text-only button, underlined in link colour.
	 */
	public fsButton addLinkButton(String text, int cx, int cy, int w, int h, View.OnClickListener click)
	{
		// Empty image names leave only the text to draw.
		fsButton button = addButton(text, cx, cy, w, h, "", "", click);
		button.underline = true;
		button.textColor = Color.BLUE;
		return button;
	}
	
	/**
	 * Read-only multi-line text box.
	 */
	public fsEdit addEditField(String text, int cx, int cy, int w, int h)
	{
		fsEdit edit = new fsEdit(layoutRect(cx, cy, w, h), context, "", null);
		edit.multiLine = true;
		edit.editable = false;
		edit.setText(text);
		addChild(edit);
		return edit;
	}
	
	/**
	 * Panel with a title, a body, an input field and 确定/取消 buttons; the shared keyboard is
	 * moved back above it.
	 */
	public fsMsgView addModalMessagePanel(String title, String body, View.OnClickListener confirm, View.OnClickListener cancel)
	{
		fsMsgView panel = new fsMsgView(layoutRect(center.x, center.y, 560, 400), context, scaleX, scaleY, title, body, true);
		panel.onConfirmListener = confirm;
		panel.onCancelListener = cancel;
		addChild(panel);
		// remove is false when the keyboard is not a child, so it is only ever moved, never added;
		// being last, it draws over the panel and is asked first on touches.
		if (children.remove(GlobalCache.keyBoard))
			children.add(GlobalCache.keyBoard);
		return panel;
	}
	
	/**
	 * Android dialogs are built on the UI thread; other threads post there.
	 */
	protected void runOnUiThread(Runnable r)
	{
		// On the main thread already, the runnable runs at once, before this returns.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}
	
	private DialogInterface.OnClickListener toDialogListener(final View.OnClickListener click)
	{
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null listener leaves the button only closing the alert; listeners get a null
				// view and must not use it.
				if (click != null)
					click.onClick(null);
			}
		};
	}
	
	public void showAlert(String msg)
	{
		showAlert(msg, null);
	}
	
	public void showAlert(final String msg, final View.OnClickListener ok)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage(msg);
				builder.setPositiveButton("确定", toDialogListener(ok));
				builder.show();
			}
		});
	}
	
	public void showConfirmButtons(final String title, final String msg, final String yesText, final View.OnClickListener yes,
			final String noText, final View.OnClickListener no)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(title);
				builder.setMessage(msg);
				builder.setPositiveButton(yesText, toDialogListener(yes));
				builder.setNegativeButton(noText, toDialogListener(no));
				builder.show();
			}
		});
	}
	
	View.OnClickListener hideWaitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideWait();
		}
	};
	
	public void showWait(String text)
	{
		// Timeout 0 means this panel stays until hideWait is called.
		showWaitAt(text, 0, layoutRect(center.x, center.y, 300, 80));
	}
	
	/**
	 * Busy panel in r: background, spinner and text. It hides itself after timeout seconds when
	 * timeout is above 0, in case no reply comes.
	 */
	public synchronized void showWaitAt(String text, int timeout, CGRect r)
	{
		// Only one wait panel at a time: the old one and its timer go first.
		hideWait();
		fsImage back = new fsImage(r);
		back.loadImage("wait_back.png");
		waitViews.add(back);
		// Without the spinner image the label still starts one square to the right, leaving that
		// square empty.
		if (anUtils.getDrawableId("btn_restore.png") != 0)
			waitViews.add(new fsWaitView("btn_restore.png", new CGRect(r.left, r.top, r.height, r.height)));
		// The spinner takes an r.height square; for r 300 by 80 the label is 220 wide from r.left
		// + 80.
		fsLabel label = new fsLabel(new CGRect(r.left + r.height, r.top, r.width - r.height, r.height));
		label.text = text;
		label.textSize = fontSizeMedium;
		label.textAlign = 0;
		waitViews.add(label);
		// Added to the dialog itself, above everything else.
		children.addAll(waitViews);
		if (timeout > 0)
			waitTimer = new fsTimer(timeout * 1000, false, hideWaitListener);
	}
	
	public void showWaitBriefly(String text)
	{
		showWait(text);
		// showWait sets no timer, so this 1.5-second one is the only one running.
		waitTimer = new fsTimer(1500, false, hideWaitListener);
	}
	
	/**
	 * Does nothing when no wait panel is shown.
	 */
	public synchronized void hideWait()
	{
		if (waitTimer != null) {
			// Stopped first so an old timer cannot fire later and hide a panel shown after this
			// call.
			waitTimer.stop();
			waitTimer = null;
		}
		children.removeAll(waitViews);
		for (fsView view : waitViews)
			view.recycleBitmaps();
		waitViews.clear();
	}
	
	public void showDialog(BaseDialog dialog)
	{
		showDialog(dialog, true);
	}
	
	/**
	 * Pushes the dialog above this one and enters it; every caller passes true.
	 */
	public void showDialog(BaseDialog dialog, boolean flag)
	{
		// Pushed before onEnter, so onEnter runs with the new dialog already on top.
		surfaceView.push(dialog);
		enter(dialog);
	}
	
	/**
	 * Stops this dialog's timers, removes it from the stack with its bitmaps and enters the dialog
	 * below, which is on top again.
	 */
	public void closeDialog()
	{
		// Locked because startTimer adds from any thread; cleared so a second close has nothing
		// left to stop.
		synchronized (timers) {
			for (fsTimer timer : timers)
				timer.stop();
			timers.clear();
		}
		// The wait timer is not in timers; hideWait stops it.
		hideWait();
		// pop returns null when this was the last dialog, and then nothing is entered.
		BaseDialog top = surfaceView.pop(this);
		if (top != null)
			enter(top);
	}
	
	private static void enter(BaseDialog top)
	{
		// An exception in onEnter is printed and dropped, so the push or pop still stands.
		try {
			top.onEnter();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called whenever the dialog becomes the top one: when it is first shown, and again after a
	 * child closed.
	 */
	public void onEnter()
	{
	}
	
	public void postToHandler(String url)
	{
		postMessage(handler, GlobalCache.msgDownloadDone, url);
	}
	
	/**
	 * The listener runs on the timer's thread; the timer stops when the dialog closes.
	 */
	public fsTimer startTimer(int interval, boolean repeat, View.OnClickListener click)
	{
		fsTimer timer = new fsTimer(interval, repeat, click);
		synchronized (timers) {
			timers.add(timer);
		}
		return timer;
	}
	
	public void appendLog(String text)
	{
		if (GlobalCache.debug != null)
			GlobalCache.debug.debug(text);
	}
	
	/**
	 * Children draw straight onto the canvas in screen pixels, in the order added.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		// Indexed, with get inside the try, so a child that throws, or a list shrinking mid-frame,
		// costs only that child's drawing.
		for (int i = 0; i < children.size(); i++) {
			try {
				children.get(i).onDraw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Touches are tried on the children from the last added down, in raw screen pixels.
	
	@Override
	public boolean onTouchDown(int x, int y)
	{
		// The last added is drawn last, so it is on top and is asked first.
		for (int i = children.size() - 1; i >= 0; i--) {
			fsView child = children.get(i);
			if (!child.enabled || child.clipped || !child.bounds.contains(x, y))
				continue;
			if (child.onTouchDown(x, y)) return true;
		}
		return false;
	}
	
	@Override
	public boolean onTouchMove(int x, int y)
	{
		for (int i = children.size() - 1; i >= 0; i--) {
			fsView child = children.get(i);
			if (!child.enabled || child.clipped || !child.bounds.contains(x, y))
				continue;
			if (child.onTouchMove(x, y)) return true;
		}
		return false;
	}
	
	@Override
	public boolean onTouchUp(int x, int y)
	{
		// Every enabled, unclipped child except the one that takes the touch goes back to
		// normalIndex, including those the finger was not over.
		for (int i = children.size() - 1; i >= 0; i--) {
			fsView child = children.get(i);
			if (!child.enabled || child.clipped) continue;
			if (child.bounds.contains(x, y) && child.onTouchUp(x, y)) {
				// reset the children below the one that handled the touch
				for (int k = i - 1; k >= 0; k--)
					children.get(k).setIndex(normalIndex);
				return true;
			}
			child.setIndex(normalIndex);
		}
		return false;
	}
	
	/**
	 * Back closes the dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeDialog();
			return true;
		}
		return false;
	}
}
