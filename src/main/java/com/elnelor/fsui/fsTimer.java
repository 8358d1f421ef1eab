/*
 * Runs a repeating or one-shot callback on its own thread, which the constructor starts. After
 * each sleep of interval milliseconds it calls the click listener with a null view on that thread,
 * posts a Message with the given what and an empty string to the handler, or both. stop sets a
 * volatile flag that is checked before and after each sleep, so a pending sleep still finishes but
 * its callback is skipped.
 */
package com.elnelor.fsui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class fsTimer {

	private TimerRunnable task;
	public String name;
	
	public fsTimer(int interval, boolean repeat, Handler handler, int what) {
		task = new TimerRunnable(interval, repeat, handler, what);
		new Thread(task).start();
	}

	public fsTimer(int interval, boolean repeat, View.OnClickListener clickListener) {
		task = new TimerRunnable(interval, repeat, clickListener);
		new Thread(task).start();
	}

	public void setInterval(int interval) {
		// Takes effect at the next sleep; the sleep already under way keeps its length.
		task.interval = interval;
	}
	
	public void stop() {
		task.requestStop();
	}

	class TimerRunnable implements Runnable {
		private int interval;
		private boolean repeat;
		private Handler handler = null;
		private int what;
		private View.OnClickListener clickListener = null;
		private volatile boolean stopped;

		public TimerRunnable(int interval, boolean repeat, Handler handler, int what) {
			this.interval = interval;
			this.repeat = repeat;
			this.handler = handler;
			this.what = what;
			this.stopped = false;
		}

		public TimerRunnable(int interval, boolean repeat, View.OnClickListener clickListener) {
			this.interval = interval;
			this.repeat = repeat;
			this.clickListener = clickListener;
			this.stopped = false;
		}

		@Override
		public void run() {

			try {
				while (true) {
					if (stopped) {
						return;
					}

					// 每隔interval毫秒执行一次
					sleep(interval);
					
					if (stopped) {
						return;
					}
					
					if (clickListener != null) {
						clickListener.onClick(null);
					}
					
					if (handler != null) {
						Message msg = new Message();
						msg.what = what;
						msg.obj = "";
						handler.sendMessage(msg);
					}

					// A one-shot timer leaves the loop after its first callback.
					if (!repeat) {
						break;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void requestStop() {
			this.stopped = true;
		}

		private void sleep(int millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// An interrupt only cuts the sleep short: the loop goes on and the callback still
				// fires unless stop was requested.
				e.printStackTrace();
			}
		}
	}

}
