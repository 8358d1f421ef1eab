package com.elnelor.struct;

/**
 * User Settings Information
 */
public class USERSET_INFO
{
	/**
	 * All settings are integer codes or levels, zero until set.
	 */
	public int		fontSize;		// Font size
	public int		lineSpacing;	// Line spacing
	public int		brightness;		// Screen brightness
	public int		volume;			// Volume level
	public int		speed;			// Playback speed
	public int		pageMode;		// Page mode
	public int		theme;			// Theme
	public int		language;		// Language
	public int		repeatMode;		// Repeat mode
	public int		autoPlay;		// Auto play
	public int		lockScreen; 	// Lock screen
	public int		timeout;		// Screen timeout
}
