package com.elnelor.struct;

/**
 * Server entry sent by the server's configuration reply
 */
public class SERVER_INFO
{
	/**
	 * Fields hold Java defaults, 0 and null, until something assigns them.
	 */
	public int		serverId;		// Server id
	public String	serverName;		// Server name
	public int		serverFlag;		// Flag, 0 when received
	public int		serverLevel;	// Server level
	public String	serverNote;		// Note
}
