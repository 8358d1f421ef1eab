/*
 * Plain holder that pairs a title string with a body string.
 */
package com.elnelor.fsui;

public class fsMessage {
	String title;
	String body;
}
