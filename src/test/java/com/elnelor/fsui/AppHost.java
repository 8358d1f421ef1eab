package com.elnelor.fsui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elnelor.account.LoginDialog;
import com.elnelor.dialog.BookDialog;
import com.elnelor.en3gdeng6.MainActivity;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.HOT_INFO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stub.StandInServer;

/**
 * The device's part for the launcher and the tests: the server stand-in, the settings that point
 * the app at it, the display surface, touches on it, and the main looper.
 */
public class AppHost
{
	public StandInServer server;
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public BaseSurfaceView view;
	public File filesDir;

	/** Starts the stand-in, writes its settings, starts MainActivity and gives it its surface. */
	public static AppHost launch() throws Exception
	{
		return launch(server -> {});
	}

	/** As launch(), with the stand-in set up by the test before it starts. */
	public static AppHost launch(java.util.function.Consumer<StandInServer> setUp) throws Exception
	{
		AppHost host = new AppHost();
		// Each launch is a new process: the app's statics start unset.
		com.elnelor.common.BaseDB.dataDir = "";
		host.filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		// Ports of 0 let the system pick free ones; getPort() and getHttpPort() give the bound
		// ports once start() has run.
		host.server = new StandInServer(new File("stubs"), 0, 0);
		// Runs before start(), so a field the test sets is already in place for the app's first
		// request.
		setUp.accept(host.server);
		host.server.start();
		// Must follow start(), because with port 0 the real ports are only known after binding. It
		// also comes before the activity is built.
		StandInServer.writeSettings(host.filesDir, host.server.getPort(), host.server.getHttpPort());
		// Also before the activity is built, so a sound played while it starts already has a
		// length.
		registerSounds();
		host.controller = Robolectric.buildActivity(MainActivity.class).setup();
		host.activity = host.controller.get();
		ViewGroup content = host.activity.findViewById(android.R.id.content);
		host.view = (BaseSurfaceView) content.getChildAt(0);
		host.idle();
		// The display has no real surface here: hand the view its callbacks as a device would.
		host.view.surfaceCreated(host.view.getHolder());
		host.view.surfaceChanged(host.view.getHolder(), 0, host.view.getWidth(), host.view.getHeight());
		return host;
	}

	/**
	 * MediaPlayer is a device: give each raw resource its file's length so that playing it
	 * completes. The sounds are 8 kbps MP3s, one byte a millisecond.
	 */
	static void registerSounds() throws Exception
	{
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The path is relative to the working directory. With no such folder, listFiles() gives
		// null and this loop throws.
		for (File file : new File("src/main/res/raw").listFiles()) {
			// The resource name is the file name up to its first dot: hit_mallet.mp3 gives
			// hit_mallet.
			int id = app.getResources().getIdentifier(file.getName().replaceAll("\\..*", ""), "raw", app.getPackageName());
			DataSource source = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id);
			// The duration in milliseconds is the byte count. At 8 kbps, 1000 bytes a second, a
			// 24000-byte file plays for 24000 ms. The preparation delay is 0.
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) file.length(), 0));
		}
	}

	public void close() throws Exception
	{
		// Ends the app's sync thread, as the process ending would.
		if (GlobalCache.syncClient != null) {
			// The field is found by its name, so renaming it in the sync client breaks this at run
			// time.
			java.lang.reflect.Field stopped = GlobalCache.syncClient.getClass().getDeclaredField("stopped");
			stopped.setAccessible(true);
			stopped.setBoolean(GlobalCache.syncClient, true);
		}
		view.surfaceDestroyed(view.getHolder());
		server.stop();
	}

	public void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public BaseDialog top()
	{
		return view.getTopDialog();
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// Wall-clock time, since the app's own threads and the server run in real time, not on the
		// paused looper's clock.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			// The condition is checked before the deadline, so one that holds on the last pass
			// still succeeds.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + ", top is " + top());
			// Gives the app's other threads time to reply between passes.
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends BaseDialog> T waitForTop(Class<T> type) throws InterruptedException
	{
		waitFor(type.getSimpleName(), () -> type.isInstance(top()));
		// waitFor returned only once top() was a T.
		return (T) top();
	}

	/** A finger down and up at a point of the surface, in pixels. */
	public void tap(int x, int y)
	{
		// Both events share the down time, and the up comes 50 ms after it.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs what the click posted before the test looks at the result.
		idle();
	}

	public void tap(fsView v)
	{
		tap(v.bounds.center.x, v.bounds.center.y);
	}

	/** A tap on a view placed within its parent, such as a list, a panel or the keyboard. */
	public void tapIn(fsView parent, fsView child)
	{
		// child.center is relative to the parent's top-left. A parent at left 100 with a child
		// centred at x 40 gets a tap at x 140.
		tap((int) (parent.bounds.left + child.center.x), (int) (parent.bounds.top + child.center.y));
	}

	/** A tap on the middle of a hotspot of the reader's page. */
	public void tapHot(BaseDialog read, HOT_INFO hot)
	{
		// Hotspot coordinates are in page units, scaled to the screen and offset by the page's
		// frame. With frame.left 20, scaleX 2, hot.x 10 and width 30, the tap lands at x 20 + 2 ×
		// 25 = 70.
		tap((int) (read.frame.left + read.scaleX * (hot.x + hot.width / 2)), (int) (read.frame.top + read.scaleY * (hot.y + hot.height / 2)));
	}

	/** The first enabled button of the dialog (or its panels) with this listener. */
	public static fsButton button(fsView parent, View.OnClickListener listener)
	{
		// Compared by identity: only a button holding this very listener object matches.
		return findButton(parent, b -> b.onClick == listener);
	}

	/** Fills the login dialog on top with an account and its password, and taps 登录. */
	public LoginDialog logIn(String account, String password) throws InterruptedException
	{
		LoginDialog dialog = waitForTop(LoginDialog.class);
		// Relies on the account field being added before the password field.
		java.util.List<fsEdit> edits = edits(dialog);
		edits.get(0).setText(account);
		edits.get(1).setText(password);
		tap(button(dialog, "登录"));
		return dialog;
	}

	/** A tap on the shelf's first book cover; returns the lesson list it opens. */
	public BookDialog openBook(BaseDialog shelf) throws InterruptedException
	{
		tap(button(shelf, (View.OnClickListener) field(shelf, "bookClickListener")));
		return waitForTop(BookDialog.class);
	}

	/** The first enabled button of the dialog (or its panels) with this text. */
	public static fsButton button(fsView parent, String text)
	{
		return findButton(parent, b -> text.equals(b.text));
	}

	static fsButton findButton(fsView parent, java.util.function.Predicate<fsButton> wanted)
	{
		for (fsView child : parent.children) {
			if (child instanceof fsButton && child.enabled && wanted.test((fsButton) child))
				return (fsButton) child;
			// A disabled child is not searched, so a button inside a hidden panel is never found.
			// The result is null when nothing matches, and tap() then throws.
			fsButton found = child.enabled ? findButton(child, wanted) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** The text of every enabled label of the dialog and its panels, one a line. */
	public static String texts(fsView parent)
	{
		StringBuilder sb = new StringBuilder();
		for (fsView child : parent.children) {
			if (!child.enabled)
				continue;
			if (child instanceof fsLabel)
				sb.append(((fsLabel) child).text).append('\n');
			// A button with null text adds no line, but its children are still walked.
			if (child instanceof fsButton && ((fsButton) child).text != null)
				sb.append(((fsButton) child).text).append('\n');
			sb.append(texts(child));
		}
		return sb.toString();
	}

	/** The edit fields of the dialog and its panels, in the order they were added. */
	public static java.util.List<fsEdit> edits(fsView parent)
	{
		java.util.List<fsEdit> list = new java.util.ArrayList<fsEdit>();
		for (fsView child : parent.children) {
			// Unlike button() and texts(), this includes disabled fields and fields inside
			// disabled panels, so indexes don't shift as panels hide.
			if (child instanceof fsEdit)
				list.add((fsEdit) child);
			list.addAll(edits(child));
		}
		return list;
	}

	/** The Android alert that is showing, or null. */
	public AlertDialog alert()
	{
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		// A sync thread of an earlier launch may still answer its own, closed activity.
		android.content.Context owner = dialog.getContext();
		// A dialog usually holds a themed wrapper around the activity. Wrappers are unwrapped
		// until an Activity or an unwrapped context is reached.
		while (owner instanceof android.content.ContextWrapper && !(owner instanceof android.app.Activity))
			owner = ((android.content.ContextWrapper) owner).getBaseContext();
		return owner == activity ? dialog : null;
	}

	/** Waits for the alert, reads its message, presses its positive button and returns the message. */
	public String alertText() throws InterruptedException
	{
		waitFor("an alert", () -> alert() != null);
		AlertDialog alert = alert();
		String text = shadowOf(alert).getMessage().toString();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return text;
	}

	/** Waits for the activity to start another, which must view a link, and returns the link. */
	public String openedLink() throws InterruptedException
	{
		waitFor("a link", () -> shadowOf(activity).peekNextStartedActivity() != null);
		// getNext takes the intent off the queue, so a later call waits for a new one; the peek in
		// the wait leaves it there.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/** The value of a field, private or not, declared by the owner's class or a superclass of it. */
	public static Object field(Object owner, String name)
	{
		// Walks up from the runtime class. A field redeclared in a subclass hides the superclass's
		// field of that name.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError(new NoSuchFieldException(name));
	}

	/** What the screen shows, as the drawing thread draws it. */
	public Bitmap screenshot()
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.drawFrame(new android.graphics.Canvas(bitmap));
		return bitmap;
	}

	/** Whether the view leaves a clear screen as it is, as a hidden view must. */
	public boolean drawsNothing(fsView v)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		v.onDraw(new android.graphics.Canvas(bitmap));
		// A new ARGB_8888 bitmap is all transparent, so any pixel the view draws makes the two
		// differ.
		return bitmap.sameAs(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
	}

	public File savePng(Bitmap bitmap, File file) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
