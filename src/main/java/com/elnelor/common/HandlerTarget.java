/*
 * Plain holder of a Handler with tag, code, message, command and params fields.
 */
package com.elnelor.common;

import android.os.Handler;

class HandlerTarget {
	Handler handler;
	String tag;
	int code;
	String message;
	String command;
	String params;
}
