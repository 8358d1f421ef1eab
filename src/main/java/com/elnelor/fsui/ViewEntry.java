/*
 * Bundles a text, an integer code and a tag as package-private fields.
 */
package com.elnelor.fsui;

class ViewEntry {
	
	String text;
	
	int code;
	
	String tag;
}
