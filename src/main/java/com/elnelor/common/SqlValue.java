/*
 * One column and value pair; KIND_RAW makes SQLState emit it unquoted.
 */
package com.elnelor.common;

class SqlValue {
	int kind;
	String column;
	String value;
}
