package com.elnelor.struct;

/**
 * AB Repeat Setting
 */
public class REPEAT_SET
{
	public int		startTime;		// Start time
	public int		endTime;		// End time
	public int		startPage;		// Start page
	public int		repeatCount;	// Repeat count
	/**
	 * Unlike REPEAT_MARK, this has a status and no title.
	 */
	public int		status; 		// Status
}
