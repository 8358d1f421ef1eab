/*
 * A surface view whose first dialog is the start screen, built over the full width and height of
 * the view and given the handler passed in at construction.
 */
package com.elnelor.main;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.BaseSurfaceView;
import com.elnelor.fsui.CGRect;

public class MainSurfaceView extends BaseSurfaceView implements
		SurfaceHolder.Callback, Runnable
{
	String bookCode;

	Handler handler = null;

	int		state	= 0;

	public MainSurfaceView(Context context, Handler handler)
	{
		super(context);
		this.handler = handler;
	}

	@Override
	public BaseDialog onInit()
	{
		// Setup startup dialog
		BaseDialog dlg = new StartDialog(this.getContext(), resources, handler,
				new CGRect(0, 0, this.width, this.height));
		// The start dialog keeps a back reference to this view.
		dlg.surfaceView = this;
		return dlg;
	}
}
