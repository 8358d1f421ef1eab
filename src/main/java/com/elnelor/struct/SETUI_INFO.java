package com.elnelor.struct;

/**
 * Setting UI Information
 */
public class SETUI_INFO
{
	public String	label;			// Setting label
	public String	settingKey;		// [UserSet] key of the setting
	public String	choiceLabels;	// Comma-separated choice labels
	/**
	 * The default index is an integer code.
	 */
	public int		defaultIndex;	// Choice index used when nothing is stored
}
