/*
 * Downloads a URL to a file on a background thread and reports the outcome through two click
 * listeners, each passed a null view. start creates a Downloader and its thread; getProgress reads
 * that Downloader's byte counters from the calling thread while the transfer runs.
 */
package com.elnelor.common;

import android.view.View;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpDown 
{
	public String url;
	public String savePath;
	public int getProgress()
	{
		if (downloader == null) return 0;
		if (downloader.totalBytes <= 0) return 0;
		// Percent of the announced length, e.g. 512 of 2048 bytes gives 25; an unknown length
		// (reported as -1) or no download yet gives 0.
		int p = (int) (100 * ((float) downloader.bytesRead / (float)downloader.totalBytes));
		if (p > 100) p = 100;
		return p;
	}
	public View.OnClickListener onSuccess = null;
	public View.OnClickListener onFailure = null;
	
	private Downloader downloader;
	
	public void start(String url, String saveTo)
	{
		this.url = url;
		savePath = saveTo;
		this.downloader = new Downloader(url, saveTo);
		Thread t = new Thread(this.downloader);
		t.start();
	}
	
	class Downloader implements Runnable
	{
		private String url;
		private String savePath;
		public int bytesRead = 0, totalBytes = 0;
		public Downloader(String u, String sp)
		{
			url = u;
			savePath = sp;
		}
		public void run()
		{
			try
			{
				int fileSize = download(url, savePath, 30);
				if (fileSize > 0)
				{
					String ext = FileCls.getFileExtension(savePath);
					// A small .txt or .ini file that contains error-page text is deleted.
					if (((ext.equals("txt") || ext.equals("ini") ) && (fileSize < 4096)))
					{
						String html = FileCls.readText(savePath);
						if (html.indexOf("404 Not Found") >= 0 || html.indexOf("<!DOCTYPE HTML PUBLIC") >= 0 )
						{
							FileCls.deleteFile(savePath);
						}
					}
				}
				notifyResult(fileSize);
			}
			catch (Exception e)
			{
				notifyResult(-1);
				e.printStackTrace();
			}
			
		}
		/**
		 * Returns the number of bytes written, or 0 when any step throws, which notifyResult
		 * treats as a failure, the same as a zero-byte body.
		 */
		int download(String urlStr, String saveTo, int timeout)
		{
			int count = 0;
			InputStream is = null;
			OutputStream fos = null;
			try 	
			{
				bytesRead = 0;
				URL url = new URL(urlStr);
				URLConnection conn = url.openConnection();
				totalBytes = conn.getContentLength();
				// timeout is in seconds, and only the connect timeout is set.
				conn.setConnectTimeout(timeout * 1000);
				conn.connect();
				is = new BufferedInputStream(url.openStream());
				fos = new FileOutputStream(saveTo);
				byte data[] = new byte[1024];
				// Read bytes to the Buffer until there is nothing more to read(-1).
				while ((count = is.read(data)) != -1)
				{
					bytesRead += count;
					fos.write(data, 0, count);
				}
				fos.flush();
				fos.close();
				is.close();
				return bytesRead;
			}
			catch (Exception e){}
			finally
			{
				try { if (fos != null) fos.close(); if (is != null) is.close(); } catch (Exception e) {}
			}
			
			return 0;
		}
	}
	
	/**
	 * Runs on the download thread, so both listeners must be set before start and must not touch
	 * views directly.
	 */
	void notifyResult(int fileSize)
	{
		// A positive size calls onSuccess; 0 from download, or -1 from an exception in run, calls
		// onFailure.
		if (fileSize > 0)
		{
			onSuccess.onClick(null);
		}
		else
		{
			onFailure.onClick(null);
		}
	}

}
