package com.elnelor.struct;

/**
 * HOT Information
 */
public class HOT_INFO
{
	/**
	 * Floats for position and size, with integer hit width and height.
	 */
	public float	y;
	public float	x;
	public float	width;
	public float	height;

	public int	hotWidth;
	public int	hotHeight;

	public String	label;
	public String	target;
	public String	description;
}
