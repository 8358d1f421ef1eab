package com.elnelor.struct;

/**
 * User Settings Information
 */
public class USERSET_INFO
{
	/**
	 * All settings are integer codes or levels, zero until set.
	 */
	public int		playVolume;		// Play volume
	public int		readChinese;	// Read Chinese
	public int		playInterval;	// Play interval
	public int		clickMode;		// Click mode
	public int		autoHideBars;	// Auto-hide the reader's bars
	public int		showHot;		// Show hotspot frames
	public int		questionCount;	// Questions in a test
	public int		language;		// Language
	public int		restReminder;	// Rest reminder
	public int		showChinese;	// Show Chinese
	public int		autoNext; 		// Auto next question
	public int		showAnswer;		// Show answer
}
