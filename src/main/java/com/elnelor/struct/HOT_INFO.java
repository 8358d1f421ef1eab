package com.elnelor.struct;

/**
 * HOT Information
 */
public class HOT_INFO
{
	/**
	 * Floats for position, with integer hit width and height.
	 */
	public float	y;
	public float	x;
	public float	top;
	public float	left;

	public int	hotWidth;
	public int	hotHeight;

	public String	label;
	public String	target;
	public String	description;
}
