package com.elnelor.struct;

/**
 * AB repeat mark information
 */
public class REPEAT_MARK
{
	public String	title;			// Mark title
	/**
	 * Hotspot range for A-B repeat, from startIndex on startPage to endIndex on endPage.
	 */
	public int		startIndex;		// First hotspot index on the start page
	public int		endPage;		// End page
	public int		startPage;		// Start page
	public int		endIndex;		// Last hotspot index on the end page
}
