/*
 * Holds a String array plus a dirty flag, so clear() nulls the slots only after setValue has
 * written one.
 */
package com.elnelor.common;

class DirtyStringArray {
	DirtyStringArray(int count) {
		dirty =false;
		values = new String[count];
	}
	DirtyStringArray() {
		dirty =false;
	}
	String [] values;
	boolean dirty;
	void clear() {
		if (!dirty) return;
		dirty = false;
		for (int i=0; i<values.length; i++ ) {
			values[i] = null;
		}
	}
	void setValue(int index,String value) {
		values[index] = value;
		dirty = true;
	}
}
