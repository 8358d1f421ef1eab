package com.elnelor.struct;

/**
 * Track Information
 */
public class TRACK_INFO
{
	public String	title;			// Track title
	public String	trackFile;		// Track file name
	public String	lyric;			// Lyric text
	public boolean	locked;			// Lock status
	public boolean	finished;		// Completion status
	/**
	 * Tag is an extra integer, like BOOK_INFO.tag.
	 */
	public int		tag;
	public String	artist; 		// Artist name
}
