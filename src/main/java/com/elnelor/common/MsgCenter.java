/*
 * Keeps named MsgQueue objects, creating each on first request; getQueue returns the same instance
 * for a name every time, found by a linear scan.
 */
package com.elnelor.common;

import java.util.ArrayList;
import java.util.List;

public class MsgCenter {
	List<MsgQueue> queues = new ArrayList<MsgQueue> ();
	
	public MsgQueue getQueue(String name) {
		MsgQueue rz = findQueue(name);
		if (rz==null) {
			rz = new MsgQueue(name);
			queues.add(rz);
		}
		return rz;
	}
	MsgQueue findQueue(int index) {
		return queues.get(index);
	}
	MsgQueue findQueue(String name) {
		MsgQueue rz = null;
		for ( int i=0; i<queues.size(); i++ ) {
			MsgQueue it = queues.get(i);
			String itName = it.getName();
			if (itName.equals(name)) {
				rz=it;
				break;
			}
		}
		return rz;
	}
}
