package com.elnelor.struct;

/**
 * Product Information
 */
public class PRODUCT_INFO
{
	public String	productName;	// Product name
	public String	productCode;	// Product code
	public String	imageName;	// Product image
	/**
	 * Price is held as a string, not a number.
	 */
	public String	price;			// Price
	public String	description;	// Description
	public String 	title;
	/**
	 * Sale flag and stock count.
	 */
	public boolean 	onSale;
	public int 		stock;
}
