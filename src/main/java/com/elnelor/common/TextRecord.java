package com.elnelor.common;

class TextRecord {
	String  key;
	String type;
	String value;
}
