/*
 * Keeps one table's field names and rows in memory and gives them a cursor: seek and isEnd load
 * the row at rowIndex into currentRow, getters read from it, and setters stage values in editRow
 * until addRecord or updateRow applies them. Any seek, including the one inside isEnd, discards
 * staged edits, so fields must be set and applied before the cursor moves. With autoSave on,
 * addRecord and updateRow rewrite the whole database file through the owning FileDB.
 */
package com.elnelor.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileTable
{
	/**
	 * Upper bound on columns; fieldNames, fieldEncoded and editRow are sized by it, so a Fields
	 * line with more names than this does not fit.
	 */
	private static int maxFields = 50;
	public static String separator = "|";
	
	FileDB db;
	public String name;
	int fieldCount;
	public int rowIndex;
	DirtyStringArray currentRow;
	DirtyStringArray editRow = new DirtyStringArray(maxFields); // pending edits of the current row
	/**
	 * Maps each lower-cased field name to its column position, so lookups ignore case.
	 */
	Map<String, Integer> fieldIndex = new ConcurrentHashMap<String, Integer>();
	String[] fieldNames = new String[maxFields];
	int[] fieldEncoded = new int[maxFields];
	List<DirtyStringArray> rows = new ArrayList<DirtyStringArray>();
	boolean autoSave;
	
	public FileTable(FileDB p, String n)
	{
		this.db = p;
		this.name = n;
		autoSave = true;
	}
	
	public int rowCount()
	{
		return rows.size();
	}
	
	public void setFields(String s)
	{
		String[] a = StrCls.split(s, ",");
		for (int i = 0; i < a.length; i++)
		{
			fieldNames[i] = a[i];
			fieldIndex.put(fieldNames[i].toLowerCase(), i);
		}
		fieldCount = a.length;
	}
	
	public void setFieldEncoded(String s)
	{
		String[] a = StrCls.split(s, ",");
		for (int i = 0; i < a.length; i++)
		{
			fieldEncoded[i] = StrCls.parseInt(a[i]);
		}
	}
	
	public void addRow(String text)
	{
		DirtyStringArray row = new DirtyStringArray();
		row.values = StrCls.split(text, separator);
		
		for (int i = 0; i < row.values.length; i++)
		{
			// A flag of 1 from the FieldEnc line marks a column that is stored encrypted in the
			// file.
			if (fieldEncoded[i] == 1)
			{
				row.values[i] = StrCls.decrypt(row.values[i], "");
			}
		}
		
		rows.add(row);
	}
	
	boolean moveFirst()
	{
		return this.seek(0);
	}
	
	boolean rewind()
	{
		return this.seek(0);
	}
	
	boolean seek(int rowIndex) 
	{
		// An index at or past the row count returns false and leaves the cursor and staged edits
		// as they were; with 3 rows, seek(3) fails.
		if (rowIndex < this.rows.size())
		{
			if (rowIndex < 0)
			{
				this.rowIndex = 0;
			}
			else
			{
				this.rowIndex = rowIndex;
			}
			
			currentRow = rows.get(rowIndex);
			editRow.clear();
			return true;
		}
		return false;
	}
	
	String getRowText()
	{
		String s = "";
		if (rowIndex>=0 && rowIndex<rows.size()) {
			if (currentRow != null)
			{
				s = StrCls.join(currentRow.values, separator);
			}
		}
		return s;
	}
	
	boolean isEnd()
	{
		// Re-seeking the current index is what loads currentRow after next, so loops call isEnd
		// before reading each row.
		return !this.seek(this.rowIndex);
	}
	
	void next()
	{
		rowIndex++;
	}
	
	int indexOf(String fieldName)
	{
		Integer i = this.fieldIndex.get(fieldName.toLowerCase());
		if (i != null)
		{
			return i;
		}
		return -1;
	}
	
	String getString(String fieldName)
	{
		String s = "";
		if (rowIndex >= 0 && rowIndex < rows.size())
		{
			int idx = this.indexOf(fieldName);
			// Unknown fields, a cursor outside the rows, and columns that a short row lacks all
			// read as empty.
			if (idx >= 0 && idx < currentRow.values.length)
			{
				if (currentRow.values[idx] == null)
				{
					s = "";
				}
				else
				{
					s = currentRow.values[idx];
				}
			}
		}
		return s;
	}
	
	int getInt(String fieldName)
	{
		return StrCls.parseInt(this.getString(fieldName));
	}
	
	void setString(String fieldName, String val)
	{
		if (val == null)
		{
			val = "";
		}
		
		int idx = this.indexOf(fieldName);
		
		if (idx >= 0 && idx < fieldCount)
		{
			editRow.setValue(idx, val);
		}
	}
	
	void setString(int fieldIndex, String val)
	{
		if (fieldIndex >= 0 && fieldIndex < fieldCount)
		{
			editRow.setValue(fieldIndex, val);
		}
	}
	
	void setInt(String fieldName, int val)
	{
		setString(fieldName, Integer.toString(val));
	}
	
	int addRecord()
	{
		// The new row goes at the end, so with 2 rows it gets index 2 and the cursor points at it.
		this.rowIndex = this.rowCount();
		DirtyStringArray row = new DirtyStringArray();
		row.values = new String[fieldCount];
		for (int i = 0; i < fieldCount; i++)
		{
			// Rows hold plain text, as addRow decrypts encoded columns on load; an unset field is
			// stored as "".
			row.values[i] = editRow.values[i] == null ? "" : editRow.values[i];
		}
		rows.add(row);
		
		if (autoSave)
		{
			this.save();
		}
		return this.rowIndex;
	}
	
	boolean updateRow()
	{
		for (int i = 0; i < fieldCount; i++)
		{
			// Only fields staged since the last seek overwrite the row; null means the field was
			// not set.
			if (editRow.values[i] != null)
			{
				currentRow.values[i] = editRow.values[i];
			}
		}
		
		if (this.autoSave)
		{
			this.save();
		}
		
		return true;
	}
	
	boolean deleteRow()
	{
		// The change stays in memory until a later save.
		rows.remove(rowIndex);
		return true;
	}
	
	boolean clearRows()
	{
		rows.clear();
		return true;
	}
	
	/**
	 * The file is written by walking every table to its end, so the cursor is put back afterwards.
	 */
	void save()
	{
		int index = rowIndex;
		db.save();
		// seek also clears editRow, whose values addRecord and updateRow have already applied by
		// this point.
		seek(index);
	}
	
	boolean findRow(String fieldName, String val)
	{
		int idx = this.indexOf(fieldName);
		if (idx >= 0)
		{
			// Encoded columns were decrypted on load, so the plain search value is compared as it is.
			this.rewind();
			while (!this.isEnd())
			{
				// 比较指定字段的值
				if (currentRow.values[idx].equalsIgnoreCase(val))
				{
					return true;
				}
				else
				{
					this.next();
				}
			}
		}
		return false;
	}
	
	boolean findRowByTwoFields(String fieldName1, String val1, String fieldName2, String val2)
	{
		// An unknown field on either side returns false without moving the cursor.
		int idx1 = this.indexOf(fieldName1);
		if (idx1 >= 0)
		{
			int idx2 = this.indexOf(fieldName2);
			if (idx2 >= 0)
			{
				this.rewind();
				while (!this.isEnd())
				{
					// 第一列
					if (currentRow.values[idx1].equalsIgnoreCase(val1))
					{
						// 第二列
						if (currentRow.values[idx2].equalsIgnoreCase(val2))
						{
							return true;
						}
					}
					this.next();
				}
			}
		}
		return false;
	}
	
	boolean findRowByField(String fieldName, String findFieldName, String findFieldVal)
	{
		// fieldName is not used; the search is on findFieldName alone.
		return findRow(findFieldName, findFieldVal);
	}
}
