package com.elnelor.struct;

/**
 * Account Transaction Information
 */
public class ACCOUNT_TRANS_INFO
{
	/**
	 * The status value is an integer code whose meaning is defined by the code that fills it in.
	 */
	public String	transId;		// Transaction ID
	public String	transType;		// Transaction type
	public String	transTime;		// Transaction time
	public String	accountName;	// Account name
	public String	bankName;		// Bank name
	public int		status;			// Status
	public String	remark;			// Remark/Description
}
