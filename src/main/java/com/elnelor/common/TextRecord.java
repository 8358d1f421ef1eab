/*
 * Plain holder for a key, section and value.
 */
package com.elnelor.common;

class TextRecord {
	String  key;
	String section;
	String value;
}
