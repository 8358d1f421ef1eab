package com.elnelor.struct;

/**
 * AB Repeat Setting
 */
public class REPEAT_SET
{
	public int		startIndex;		// First hotspot index on the start page
	public int		endPage;		// End page
	public int		startPage;		// Start page
	public int		endIndex;		// Last hotspot index on the end page
	/**
	 * Unlike REPEAT_MARK, this has a status and no title.
	 */
	public int		status; 		// Status
}
