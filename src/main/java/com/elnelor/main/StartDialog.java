/*
 * Shows a full-screen start image, then builds the main dialog on a worker thread and shows it,
 * choosing the dialog type from the values in GlobalCache.
 */
package com.elnelor.main;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;

class StartDialog extends BaseDialog
{
	public StartDialog(Context context, Resources resources, Handler handler, CGRect frame)
	{
		super(context, resources, handler, frame);

		// Add full screen image
		addFullScreenImage("start.png");

		// Load the main dialog on a worker thread
		Thread main = new Thread(new DialogLoader());
		main.start();
	}

	/**
	 * A worker class used for running a thread
	 */
	class DialogLoader implements Runnable
	{
		public DialogLoader()
		{
		}

		@Override
		public void run()
		{
			// bookType is compared ignoring case, so "picbook" also picks the picture-book dialog.
			// Any other type gets the e-book dialog when the user is logged in, and the
			// school-book dialog otherwise. If building fails, the exception is printed and no
			// main dialog is shown.
			try
			{
				// Create main dialog to display
				if (GlobalCache.bookType.equalsIgnoreCase("PicBook"))
				{
					BaseDialog mainDlg = new MainPicBookDialog(context, resources, handler, frame);
					showDialog(mainDlg);
				}
				else if (GlobalCache.bookType.equalsIgnoreCase("WaveBook"))
				{
					BaseDialog mainDlg = new MainWaveDialog(context, resources, handler, frame);
					showDialog(mainDlg);
				}
				else if (GlobalCache.loggedIn)
				{
					BaseDialog mainDlg = new MainEBookDialog(context, resources, handler, frame);
					showDialog(mainDlg);
				}
				else
				{
					BaseDialog mainDlg = new MainSchBookDialog(context, resources, handler, frame);
					showDialog(mainDlg);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
