/*
 * A first-in, first-out list of title and body messages for one named queue.
 */
package com.elnelor.common;

import com.elnelor.struct.MSG_INFO;

import java.util.ArrayList;
import java.util.List;

public class MsgQueue {
	MsgQueue(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void clear() {
		messages.clear();
	}
	public void sendMessage(String _title,String _body) {
		MSG_INFO msg = new MSG_INFO();
		msg.title = _title;
		msg.body = _body;
		messages.add(msg);
	}
	/**
	 * Removes and returns the oldest message, or null when the queue is empty.
	 */
	public MSG_INFO getMessage() {
		MSG_INFO rz;
		if ( messages.size() == 0 ) {
			rz = null;
		} else {
			rz = messages.get(0);
			messages.remove(0);
		}
		return rz;
	}
	List<MSG_INFO> messages = new ArrayList<MSG_INFO> ();
	String name;

}
