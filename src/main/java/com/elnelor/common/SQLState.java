/*
 * Collects column and value pairs and renders them as SQL insert or update text. Integer values
 * are written unquoted; string values are wrapped in single quotes with inner quotes doubled,
 * except NOW(), GETDATE() and NULL in any letter case, which pass through bare. Pairs stay until
 * clear, so the list is cleared between statements.
 */
package com.elnelor.common;

import java.util.ArrayList;
import java.util.List;

public class SQLState {
	private List<SqlValue> values = new ArrayList<SqlValue> ();  
	static  int KIND_RAW = 0;
	static int KIND_TEXT = 1;
	
	public void clear() {
		values.clear();
	}
	public void addValue(String column,String value) {
		SqlValue it = new SqlValue();
		it.column = column;
		it.value = value;
		it.kind = KIND_TEXT;
		values.add(it);
	}
	public void addValue(String column,int value) {
		SqlValue it = new SqlValue();
		it.column = column;
		it.value = value+"";
		it.kind = KIND_RAW;
		values.add(it);
	}
	public String buildInsert(String tableName) {
		String sValue,sKey;
		List<String> outSet = new ArrayList<String> ();
		List<String> outKey = new ArrayList<String> ();
		for ( int i=0; i<values.size(); i++ ) {
			SqlValue it = values.get(i);
			// A text value of now() also matches here and is emitted bare, while O'Neil falls to
			// the last branch as 'O''Neil'.
			if ( it.kind == SQLState.KIND_RAW 
				|| it.value.equalsIgnoreCase("NOW()")  
				|| it.value.equalsIgnoreCase("GETDATE()") ) {
				sValue = it.value;
			} else if ( it.value.equalsIgnoreCase("NULL") ) {
				sValue = it.value;
			} else {
				// quotes inside text literals are doubled
				sValue = "\'" + it.value.replace("'", "''") + "\'";
			}
			outSet.add(sValue);
			outKey.add(it.column);
		}
		// Columns and values stay in matching positions because both lists grow in the same loop.
		sKey = StrCls.joinList( outKey,",",outKey.size() );
		sValue = StrCls.joinList( outSet,",",outSet.size() );
		return String.format("insert into %s (%s) values(%s)",tableName,sKey,sValue );
	}
	/**
	 * csKey is appended verbatim as the WHERE condition, so the caller supplies its own quoting.
	 */
	public String buildUpdate(String tableName,String csKey) {
		String sTmp;
		List<String> sSet = new ArrayList<String> ();
		for ( int i=0; i<values.size(); i++ ) {
			SqlValue it = values.get(i);
			if ( it.kind == SQLState.KIND_RAW 
				|| it.value.equalsIgnoreCase("NOW()")  
				|| it.value.equalsIgnoreCase("GETDATE()") ) {
				sTmp = String.format("%s=%s", it.column,it.value);
			} else if ( it.value.equalsIgnoreCase("NULL") ){
				sTmp = String.format("%s=%s", it.column,it.value);
			} else {
				sTmp = String.format("%s=\'%s\'", it.column,it.value.replace("'", "''"));
			}
			sSet.add(sTmp);
		}
		sTmp = StrCls.joinList( sSet, ",", sSet.size() );
		return String.format("update %s set %s where %s ", tableName,sTmp,csKey);
	}
}
