package com.elnelor.struct;

/**
 * AB repeat mark information
 */
public class REPEAT_MARK
{
	public String	title;			// Mark title
	/**
	 * Time range for A-B repeat; units are set by the player.
	 */
	public int		startTime;		// Start time
	public int		endTime;		// End time
	public int		startPage;		// Start page
	public int		repeatCount;	// Repeat count
}
