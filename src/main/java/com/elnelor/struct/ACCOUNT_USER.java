/*
 * A plain holder for a user's account profile, session values and device id. Every field is
 * public; numbers start at zero and strings at null, except qq, which starts as an empty string.
 */
package com.elnelor.struct;

/**
 * User Account Information
 */
public class ACCOUNT_USER
{
	public String	nickname;	// Nickname
	public String	phone;		// Phone number
	public String	email;		// Email address
	public int		level;		// User level
	public int		score;		// User score/points

	public int 		vipLevel;
	public int 		loginCount;

	public String	token;
	public String 	bindCode;
	public String 	sessionKey;
	public String 	deviceId;

	public String 	address;
	public String 	avatar;
	public String 	birthday;
	public String 	city;
	public String 	createTime;
	public int 		gender;
	public String 	idCard;
	public String 	province;
	public String 	realName;
	public String 	remark;
	public String 	zipCode;
	public String 	qq = "";
}
