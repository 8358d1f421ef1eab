package com.elnelor.struct;

/**
 * Customer Information
 */
public class CUSTOMER_INFO
{
	public String	customerName;	// Customer name
	public String	customerPhone;	// Customer phone
	public String	email;			// Email address
	public int		customerType;	// Customer type
	public int		points;			// Loyalty points
	/**
	 * Age has no inline note.
	 */
	public int 		age;
}
