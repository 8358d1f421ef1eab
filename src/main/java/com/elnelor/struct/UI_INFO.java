package com.elnelor.struct;

/**
 * User Interface Information
 */
public class UI_INFO
{
	public String	text;			// Display text
	public int		imageWidth;		// Page image width
	public int		imageHeight;	// Page image height
	public int		tableStyle;		// Lesson list style
	public int		tableWidth;		// Lesson list width
	public String	testCategoryText;	// '|'-separated practice category names
	public String	bookImage;		// Book screen image name
	public int		hotOffsetY;		// Vertical offset of hotspot frames
	public int		testButtonWidth;	// Practice button width
	public String	pageNumConfig;	// Page number display ranges
	public String	testTypeText;	// '|'-separated question type names
	public String	icon;			// Icon image name
	public boolean	visible;		// Visibility flag
	public String	background;		// Background name
	public int		tableHeight;	// Lesson list height
	public int		testButtonHeight;	// Practice button height
	public String	hint;			// Hint/placeholder text
	/**
	 * The INT_POINT fields stay null until assigned.
	 */
	public INT_POINT position;		// Position point (x,y)
	public INT_POINT size;			// Size as (width,height)
	public INT_POINT keyPracticeButtonPos;	// Key-point practice button position
	public INT_POINT bookVersionPos;	// Book version label position
	public INT_POINT center;		// Center point (x,y)
	public INT_POINT wordButtonPos;	// Word reading button position
	public INT_POINT randomPracticeButtonPos;	// Random practice button position
	public int		showHotImage;	// 1 shows hotspot description labels
}
