package com.elnelor.struct;

/**
 * Setting UI Information
 */
public class SETUI_INFO
{
	public String	label;			// Setting label
	public String	iconName;		// Icon image name
	public String	actionName;		// Action name
	/**
	 * The action type is an integer code.
	 */
	public int		actionType;		// Action type
}
