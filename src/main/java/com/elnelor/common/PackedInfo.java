/*
 * Plain field holder with no behaviour of its own.
 */
package com.elnelor.common;

class PackedInfo {
	String label;
	String text;
	int offset;
	int length;
	int index;
	int id;
	int time;
	int count;
	String message;
}
