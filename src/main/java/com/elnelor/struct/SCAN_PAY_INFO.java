package com.elnelor.struct;

/**
 * Scan Payment Information
 */
public class SCAN_PAY_INFO
{
	public String	orderNo;		// Order number
	public String	productName;	// Product name
	public String	orderTime;		// Order time
	/**
	 * Price is a string here, while amount and quantity are integers.
	 */
	public String	price;			// Total price
	public String	payerName;		// Payer name
	public String	payerAccount;	// Payer account
	public String	payResult;		// Payment result
	public String	remark;			// Remark
	public String	productCode;
	public String	customerName;
	public int		payType;
	public String	qrCode;
	public String	bankName;
	public int		productId;
	public int		customerId;
	public int		amount;
	public int		quantity;
	public int		customerType;
	public int		status;
	/**
	 * Payment time is a long; other times are strings.
	 */
	public long		payTime;
	public String	merchantName;	// Book code of the order
	public String	receiverName;	// Product description
	public String	qrUrl;
	public String	phone;			// Member
	public String	merchantId;		// Commission
	public int		payAmount;
	public int		scanCount;		// Countdown seconds
	public int		payState;		// Below 9 paid, 9 refunding, 10 success, else closed
	public long		timestamp;		// Order time, seconds
}
