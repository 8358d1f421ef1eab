package com.elnelor.struct;

/**
 * User Interface Information
 */
public class UI_INFO
{
	public String	text;			// Display text
	public int		imageWidth;		// Page image width
	public int		imageHeight;	// Page image height
	public int		width;			// Width
	public int		height;			// Height
	public String	colorName;		// Color name
	public String	fontName;		// Font name
	public int		fontSize;		// Font size
	public int		gravity;		// Gravity
	public String	fgImage;		// Foreground image name
	public String	bgImage;		// Background image name
	public String	icon;			// Icon image name
	public boolean	visible;		// Visibility flag
	public String	background;		// Background name
	public int		alpha;			// Alpha transparency
	public int		maxLines;		// Maximum lines for text
	public String	hint;			// Hint/placeholder text
	/**
	 * The INT_POINT fields stay null until assigned. The int width and height fields
	 * repeat the size, so the two must be kept in step.
	 */
	public INT_POINT position;		// Position point (x,y)
	public INT_POINT size;			// Size as (width,height)
	public INT_POINT padding;		// Padding
	public INT_POINT margin;		// Margin
	public INT_POINT center;		// Center point (x,y)
	public INT_POINT anchor;		// Anchor point for alignment
	public INT_POINT offset;		// Offset for fine positioning
	public int		lineSpacing;	// Line spacing
}
