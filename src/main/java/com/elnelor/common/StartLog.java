/*
 * Counts starts in an ini file to flag a crash loop: start raises the count and markCleanExit
 * deletes the file, so three starts without a clean exit make the fourth detect it. Once detected,
 * the count stops rising and writeLog and markCleanExit do nothing.
 */
package com.elnelor.common;

public class StartLog {
	int crashCount;
	String logFile;
	public boolean crashLoopDetected;
	public void start(String logPath) {
		logFile = logPath;
		crashCount = FileCls.readIniInt(logFile, "StartLog", "crashCount", 0);
		if ( crashCount >= 3 ) {
			crashLoopDetected = true;
		} else {
			crashLoopDetected = false;
			crashCount +=1;
			FileCls.writeIniInt(logFile, "StartLog", "crashCount",crashCount);
		}
	}
	public void clear() {
		FileCls.deleteFile(logFile);
	}
	public void writeLog(String msg) {
		if (crashLoopDetected) return;
		FileCls.appendLine(logFile, msg);
	}
	public void markCleanExit() {
		if (crashLoopDetected) return;
		clear();
	}
	public String readLog() {
		return FileCls.readText(logFile);
	}

}
