/*
 * Appends timestamped log lines to a text file and builds short call-stack summaries; every
 * logging method formats its line the same way and writes only when a log path is set.
 */
package com.elnelor.common;

import java.util.Date;

public class DebugCls
{
	public boolean enabled = true;
	public String logPath;
	
	public DebugCls(String path)
	{
		logPath = path;
	}
	
	/**
	 * info and debug produce identical lines; warn and error add a level tag after the timestamp.
	 */
	public void info(String str)
	{
		String s = StrCls.formatDateTime(new Date());
		String line = String.format("[%s] %s", s, str);
		// With a null or empty path the message is formatted and then dropped.
		if (!StrCls.isEmpty(logPath))
		{
			FileCls.appendLine(logPath, line);
		}
	}
	
	public void debug(String str)
	{
		String s = StrCls.formatDateTime(new Date());
		String line = String.format("[%s] %s", s, str);
		if (!StrCls.isEmpty(logPath))
		{
			FileCls.appendLine(logPath, line);
		}
	}
	
	public void warn(String str)
	{
		String s = StrCls.formatDateTime(new Date());
		String line = String.format("[%s][WARN] %s", s, str); 
		if (!StrCls.isEmpty(logPath))
		{
			FileCls.appendLine(logPath, line);
		}
	}
	
	public void error(String str)
	{
		String s = StrCls.formatDateTime(new Date());
		String line = String.format("[%s][ERROR] %s", s, str);
		if (!StrCls.isEmpty(logPath))
		{
			FileCls.appendLine(logPath, line);
		}
	}
	
	
	public String stackTrace(int skip, int maxLevel)
	{
		Throwable t = new Throwable();
		StackTraceElement[] trace = t.getStackTrace();
		if (trace == null)
		{
			return "";
		}
		String s = "";
		// Frame 0 is stackTrace itself, so skip=0 and maxLevel=2 yield the caller and its caller,
		// one line each; the loop also stops at the end of the stack.
		for (int i = skip + 1; i < trace.length && i < skip + 1 + maxLevel; i++)
		{
			s += String.format("[%s:%d] %s.%s()\n", trace[i].getFileName(), trace[i].getLineNumber(), trace[i].getClassName(), trace[i].getMethodName());
		}
		return s;
	}
	
	public void clearLog()
	{
		FileCls.deleteFile(logPath);
	}

}
