/*
 * Stores tables inside a ConfigFile: each table is a section, each row is an entry keyed by its
 * decimal row number, and the entry's value is the field values joined with "|". The section's
 * "Fields", "Index" and "FieldEnc" keys describe the columns. openTable must run before any row
 * operation, because it fills fieldNames, fieldEncoding and recIdIndex, loads row 0 and computes
 * rowCount. The cursor methods, the find variants, getField/setField and appendRecord/update all
 * share currentRow and the fieldValues buffer. When versioned, the four columns from RecID onward
 * hold an id, a modify time, a checksum and a sequence number. Changes can be logged to an "Event"
 * section, which peekEvent, touchEvent and removeEvent manage.
 */
package com.elnelor.common;

import java.util.UUID;

public class CTextDB 
{
	/**
	 * Capacity of the name, value and encoding arrays, so a table's field list and its rows must
	 * stay within this many fields.
	 */
	private static int MAX_FIELDS = 50;	
	/**
	 * Placed between field values in a stored row and between the parts of an event entry.
	 */
	public static String SEPARATOR = "|";
	public static String ESCAPE = "\\";
	
	public String filePath, tableName;
	public int fieldCount;
	/**
	 * Last unparsed row string read by loadRecord, or "" when that row was absent.
	 */
	public String rawValue;	
	/**
	 * Column of RecID, or -1 when the table has none; set by openTable. The next three columns
	 * hold the modify time, the checksum and the sequence.
	 */
	int recIdIndex;
	/**
	 * currentRow is the cursor's row key; rowCount is one past the highest non-empty row key.
	 */
	public int currentRow, rowCount;
	public String indexFields ,spareText;
	ConfigFile configFile = new ConfigFile();
	String[] fieldNames = new String[MAX_FIELDS];
	String[] fieldValues = new String[MAX_FIELDS];
	/**
	 * A value of 1 means the field is stored through StrCls.encrypt and read back through
	 * StrCls.decrypt; any other value stores the text as given.
	 */
	int[] fieldEncoding = new int[MAX_FIELDS];
		
	//Config
	boolean autoSave = true;
	boolean logEvents = false;
	/**
	 * Seconds that touchEvent adds to the current time.
	 */
	int eventExpiry = 300;
	boolean versioned = false;	
	
	String generateId()
	{
		// The UUID's 36-character text minus its four hyphens gives 32 hex characters.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}
	
	boolean openFile(String filePath)
	{
		this.filePath = filePath;
		// Replaces every in-memory entry with the file's contents and returns false when the file
		// does not exist.
		return configFile.load(filePath);
	}
	
	int getVersion()
	{
		return configFile.getInt("Info", "Version", 0);
	}
	
	void setVersion(int version)
	{
		configFile.setInt("Info", "Version", version);
	}
	
	boolean save()
	{
		return configFile.save();
	}
	
	/**
	 * Returns -1 when the row key is absent or empty, otherwise the number of stored values.
	 * Values are copied only up to that count, so slots beyond it keep whatever was there before;
	 * seek and getValueAt clear the buffer first for this reason.
	 */
	public int loadRecord(String tableName, String rowKey)
	{
		int result = -1;		
		rawValue = configFile.getString(tableName, rowKey, "");
		if (rawValue.length() != 0)
		{
			result = 0;
			String[] values = StrCls.split(rawValue, SEPARATOR);
			int i;
			for (i = 0; i < values.length; i++)				
				fieldValues[i] = values[i];
			
			if (versioned)
			{
				// The stored checksum sits in the column two after RecID.
				String chkSum = computeChecksum(fieldValues[recIdIndex], fieldValues[recIdIndex + 1]);
				result = fieldValues[recIdIndex + 2].equals(chkSum) ? 0 : -1;
			}			
			if (result < 0)
			{
				// Checksum mismatch: clear the record fields
				for (i = 0; i < recIdIndex + 3; i++)				
					fieldValues[i] = "";
				// A row that fails the check still returns 0, not -1, so seek treats it as
				// present, with its id, time and checksum columns and every column before them
				// blanked.
				result = 0;
			}
			else		
				result = values.length;
		}
		return result;
	}
	
	int loadRecord(String tableName, int rowIndex)
	{
		// Row keys are decimal strings; for example, row 3 is key "3".
		return loadRecord(tableName, Integer.toString(rowIndex));
	}
	
	String getValueAt(String tableName, String rowKey, int fieldIndex)
	{
		String result = "";
		// Indices past the table's field count give "" without reading the row.
		if (fieldIndex >= fieldCount)
		{
			result = "";
		}
		else
		{			
			// Cleared first, as loadRecord fills only the fields the row has.
			for (int i = 0; i < MAX_FIELDS; i++)
				fieldValues[i] = "";
			//Integrity check
			loadRecord(tableName, rowKey);
			// When the row is missing, this reads "" from the just-cleared buffer.
			result = fieldValues[fieldIndex];
		}
		return result;
	}
	
	/**
	 * Appends the four bookkeeping columns; for example, "Unit,Title" becomes
	 * "Unit,Title,RecID,ModifyTime,ModifyValue,Sequence", which puts RecID at index 2. The Index
	 * key is written only when it is non-empty, and the file is saved.
	 */
	public boolean createTable(String tableName, String fields, String indexFields)
	{
		boolean result;
		if (!indexFields.equals(""))
			configFile.setString(tableName, "Index", indexFields);
		result = configFile.setString(tableName, "Fields", fields + ",RecID,ModifyTime,ModifyValue,Sequence");
		save();
		return result;
	}
	
	int indexOfRecId()
	{
		int result = -1;
		for (int i = 0; i < fieldCount; i++)
		{
			if (fieldNames[i].equals("RecID"))
			{
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * countEntries counts every live entry in the section, including Fields, Index, FieldEnc and
	 * keyless lines, so it is an upper bound on the row keys. The scan walks down from it to the
	 * first non-empty key. For example, Fields, Index and rows 0–2 give a count of 5; keys "4" and
	 * "3" are empty, "2" is non-empty, and the result is 3.
	 */
	int findRowCount()
	{
		int result = 0;
		String rowKey, s;
		for (int i = configFile.countEntries(tableName) - 1; i >= 0; i--)
		{
			rowKey = Integer.toString(i);
			s = configFile.getString(tableName, rowKey, "");
			if (s.length() > 0)
			{
				result = i + 1;
				break;
			}
		}		
		return result;
	}
	
	/**
	 * Also stores the string as the FieldEnc key, which reaches disk only on the next save.
	 */
	void loadFieldEncoding(String s)
	{
		String[] a = StrCls.splitPadded(s, ",", MAX_FIELDS);
		for (int i = 0; i < fieldCount; i++)								
			fieldEncoding[i] = StrCls.parseInt(a[i]);		
		configFile.setString(tableName, "FieldEnc", s);
	}
	
	public boolean openTable(String tableName)
	{
		return openTable(tableName, false);
	}

	/**
	 * With reloadFile set, the file is re-read first, which discards unsaved in-memory changes.
	 * Returns false when the table has no Fields key, or when versioned and no RecID column
	 * exists.
	 */
	public boolean openTable(String tableName, boolean reloadFile)
	{
		boolean result = false;
		if (reloadFile)
			openFile(filePath);
		int i;
		// Clears both arrays so that names and values from a previously opened table cannot match
		// in indexOfField.
		for (i = 0; i < MAX_FIELDS; i++)		
		{
			fieldValues[i] = "";
			fieldNames[i] = "";
		}
		this.tableName = tableName;
		String fieldNamesStr = configFile.getString(tableName, "Fields", "");
		if (fieldNamesStr.length() != 0)
		{
			String[] names = StrCls.split(fieldNamesStr, ",");
			for (i = 0; i < names.length; i++)			
				fieldNames[i] = names[i];
			this.fieldCount = names.length;
			this.indexFields = configFile.getString(tableName, "Index", "");
			String[] encodings = StrCls.splitPadded(configFile.getString(tableName, "FieldEnc", ""), ",", MAX_FIELDS);
			for (i = 0; i < fieldCount; i++)				
				fieldEncoding[i] = StrCls.parseInt(encodings[i]);											
			recIdIndex = indexOfRecId();
			if (versioned && recIdIndex < 0)
				result = false;
			else
			{				
				// Leaves row 0 in the buffer, with the cursor on it.
				loadRecord(tableName, 0);
				this.currentRow = 0;
				this.rowCount = findRowCount();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Resets table state and writes the file; the buffer keeps its values.
	 */
	public void close()
	{
		this.tableName = "";
		this.fieldCount = 0;
		this.currentRow = 0;
		save();
	}
	
	boolean first()
	{
		return seek(0);
	}
	
	/**
	 * A negative index reloads the current row without moving. Returns true when the row key
	 * exists with a non-empty value.
	 */
	boolean seek(int rowIndex)
	{					
		for (int i = 0; i < MAX_FIELDS; i++)		
			fieldValues[i] = "";		
		if (rowIndex < 0)		
			rowIndex = currentRow;
		else		
			this.currentRow = rowIndex;		
		return loadRecord(tableName, rowIndex) >= 0;
	}
	
	/**
	 * Loads the current row as a side effect, so after isEof returns false the buffer holds that
	 * row. Iteration ends at the first empty or missing key, even if higher keys exist.
	 */
	boolean isEof()
	{		
		return !seek(currentRow);
	}
	
	/**
	 * Only advances the cursor; the next isEof or seek loads the row.
	 */
	void next()	
	{        
		this.currentRow++;
	}
	
	/**
	 * Matches names ignoring case and returns -1 when there is no match.
	 */
	int indexOfField(String fieldName)
	{
		int i, result = -1;
		for (i = 0; i < fieldCount; i++)
		{
			if (fieldNames[i].equalsIgnoreCase(fieldName))
			{
				result = i;
				break;
			}
		}
		return result;		
	}	
	
	/**
	 * The stored marker is split at "-" into a key and a part count, and the parts are read from
	 * the table name plus "BigVal" section. For example, "BigVal7-2" in table Lesson concatenates
	 * keys "BigVal7-0" and "BigVal7-1" from section "LessonBigVal".
	 */
	String readBigValue(String s)
	{
		String[] a = StrCls.splitPadded(s, "-", 2);
		String key = a[0];
		int parts = StrCls.parseInt(a[1]);
		String result = "";
		for (int i = 0; i < parts; i++)		
			result += configFile.getString(tableName + "BigVal", String.format("%s-%d", key, i), "");		
		return result;
	}
	
	String getField(String fieldName)
	{
		int index = indexOfField(fieldName);
		String result = "";
		if (index < 0)
		{
			result = "";
		}
		else 
		{
			// The assembled text replaces the marker in the buffer, so later reads of this row
			// skip the lookup. Decryption, when the field uses it, is applied after assembly.
			if (fieldValues[index].indexOf("BigVal") == 0)
			{
				fieldValues[index] = readBigValue(fieldValues[index]);
			}
			
			if (fieldEncoding[index] == 1)
				result = StrCls.decrypt(fieldValues[index], "");
			else
				result = fieldValues[index];
		}
				
		return result;		
	}
	
	int getInt(String fieldName)
	{
		return StrCls.parseInt(getField(fieldName));
	}
	
	/**
	 * Changes only the buffer; appendRecord or update writes it to the file. A null value becomes
	 * "", and unknown field names are ignored.
	 */
	void setField(String fieldName, String value)
	{
		if (value == null)
			value = "";
		int index = indexOfField(fieldName);
		if (index >= 0 && index < fieldCount)
		{
			if (fieldEncoding[index] == 1)
				fieldValues[index] = StrCls.encrypt(value, "");
			else
				fieldValues[index] = value;
		}
	}

	/**
	 * Stores the value exactly as given, with no encryption and no null replacement.
	 */
	void setField(int index, String value)
	{		
		if (index >= 0 && index < fieldCount)
		{
			fieldValues[index] = value;			
		}
	}
	
	void setField(String fieldName, int value)
	{
		setField(fieldName, Integer.toString(value));
	}
	
	/**
	 * Starts at rowCount and moves past any occupied keys, so an existing row is not overwritten.
	 * The new row is written from the first fieldCount buffer values. Bookkeeping is filled only
	 * when RecID is after column 0. Returns the new row number.
	 */
	int appendRecord()
	{
		currentRow = rowCount;
		int result = 0;
		while (true)
		{
			String rowKey = String.format("%d", currentRow);
			String rec = configFile.getString(tableName, rowKey, "");
			if (rec.length() == 0)
				break;
			currentRow++;
		}
		String rowValue, rowKey;
		if (versioned && recIdIndex > 0)
		{
			fieldValues[recIdIndex] = generateId();
			// The modify time is in seconds, and a new record's sequence starts at "0".
			rowValue = Integer.toString(StrCls.currentSeconds());
			fieldValues[recIdIndex + 1] = rowValue;
			fieldValues[recIdIndex + 2] = computeChecksum(fieldValues[recIdIndex], rowValue);		
			fieldValues[recIdIndex + 3] = "0";
		}
		
		rowValue = StrCls.join(fieldValues, SEPARATOR, fieldCount);
		rowKey = Integer.toString(currentRow);
		boolean setRec = configFile.setString(tableName, rowKey, rowValue);
		if (setRec && logEvents && versioned && recIdIndex > 0)
			logEvent("Insert", fieldValues[recIdIndex], fieldValues[recIdIndex + 3]);
				
		if (setRec && autoSave)
			save();
		
		// For example, with rows 0–4 the row is written at 5 and rowCount becomes 6.
		rowCount = currentRow + 1;
		result = currentRow;					
		
		return result;		
	}
	
	String computeChecksum(String val, String eventTime)
	{
		return "";
	}
	
	/**
	 * Rewrites the current row from the buffer. When versioned, it refreshes the time and checksum
	 * and increments the sequence, for example from "4" to "5". postEventLog controls whether an
	 * Update event is recorded.
	 */
	boolean update(boolean postEventLog)
	{
		String eventTime = Integer.toString(StrCls.currentSeconds());
		if (versioned && recIdIndex > 0)
		{
			fieldValues[recIdIndex + 1] = eventTime;
			fieldValues[recIdIndex + 2] = computeChecksum(fieldValues[recIdIndex], eventTime);
			int seq = StrCls.parseInt(fieldValues[recIdIndex + 3]) + 1;
			fieldValues[recIdIndex + 3] = Integer.toString(seq);
		}
		
		String text = StrCls.join(fieldValues, SEPARATOR, fieldCount);
		String rowKey = Integer.toString(currentRow);
		boolean result;
		result = configFile.setString(tableName, rowKey, text);		
		if (result && postEventLog)			
			logEvent("Update", fieldValues[recIdIndex], fieldValues[recIdIndex + 3]);
		
		if (result && autoSave)
			save();
		
		return result;			
	}
	
	boolean update()
	{
		return update(logEvents);
	}
	
	/**
	 * Reopens the table. A RecID match leaves the cursor on that row; otherwise the first empty
	 * key counting from 0 is used. The buffer and fieldCount are then replaced from rowText, and
	 * the row is written and saved.
	 */
	boolean upsertRecord(String tableName, String recID, String rowText)
	{
		openTable(tableName);
		boolean idFound = find("RecID", recID);
		String item, rowKey;
		if (!idFound)
		{
			int i = 0;
			while (true)
			{
				rowKey = Integer.toString(i);
				item = configFile.getString(tableName, rowKey, "");
				if (item.length() == 0)
					break;
				i++;								
			}
			currentRow = i;
		}
		rowKey = Integer.toString(currentRow);
		String fields[] = StrCls.splitPadded(rowText, SEPARATOR, MAX_FIELDS);
		for (int i = 0; i < fields.length; i++)
		{
			this.fieldValues[i] = fields[i];			
		}
		this.fieldCount = fields.length;
		item = StrCls.join(this.fieldValues, SEPARATOR, fieldCount);		
		configFile.setString(tableName, rowKey, item);
		save();
		return true;
	}
	
	/**
	 * Shifts each following row down one key, stopping once an empty value has been copied, which
	 * leaves the old last key empty. For example, with rows 0–3, deleting 1 copies 2 to 1, 3 to 2
	 * and "" to 3, and rowCount becomes 3. The event uses whatever record is currently in the
	 * buffer.
	 */
	boolean deleteRow(int row)
	{
		String item, rowKey;
		int i = row;
		while (true)
		{
			rowKey = Integer.toString(i + 1);
			item = configFile.getString(tableName, rowKey, "");
			rowKey = Integer.toString(i);
			configFile.setString(tableName, rowKey, item);
			if (item.length() == 0)
				break;
			i++;
		}
		rowCount = i;
		if (logEvents)		
			logEvent("Delete", fieldValues[recIdIndex], fieldValues[recIdIndex + 3]);
		if (autoSave)
			save();
		return true;
	}
	
	boolean deleteCurrent()
	{
		return deleteRow(currentRow);
	}
	
	/**
	 * Marks rows as "(del)" from key 0 up to the first empty key; ConfigFile treats such entries
	 * as absent and omits them when saving.
	 */
	boolean deleteAll()
	{
		int i = 0;
		while (true)
		{
			String rowKey = Integer.toString(i);
			String item = configFile.getString(tableName, rowKey, "");
			if (!item.equals(""))
			{
				configFile.setString(tableName, rowKey, "(del)");
				i++;
			}
			else			
				break;			
		}
		rowCount = 0;
		if (logEvents)
			logEvent("DeleteAll", "", "");
		if (autoSave)
			save();
		return true;
	}
	
	/**
	 * Binary search over rows assumed to be sorted by the stored text, compared with
	 * case-sensitive compareTo. firstRow starts at -1 so that row 0 can be the answer, and the
	 * loop keeps firstRow below the target and lastRow at or above it. For example, with values a,
	 * c, e, g and a search for e: mid 1 gives c < e, so firstRow becomes 1; mid 2 gives e ≥ e, so
	 * lastRow becomes 2; the loop stops, and row 2 matches. The cursor is left on lastRow.
	 */
	boolean containsSorted(String fieldName, String value)
	{
		boolean result = false;
		int fieldIndex = indexOfField(fieldName);
		if (fieldIndex >= 0)
		{
			if (fieldEncoding[fieldIndex] == 1)			
				value = StrCls.encrypt(value, "");					
			int firstRow = -1;
			int lastRow = rowCount - 1;
			int middleRow;
			int r;
			do
			{
				middleRow = firstRow + (lastRow - firstRow) / 2;
				seek(middleRow);
				r = fieldValues[fieldIndex].compareTo(value); //Normal compare
				if (r < 0)							
					firstRow = middleRow;								
				else if (r >= 0)					
					lastRow = middleRow;				
			}
			while (firstRow + 1 < lastRow);
			seek(lastRow);
			result = fieldValues[fieldIndex].equals(value);
		}
		return result;
	}
	
	/**
	 * Linear, case-insensitive scan from row 0 that stops at the first gap in row keys; on a match
	 * the cursor and buffer stay on that row.
	 */
	boolean find(int fieldIndex, String value)
	{
		boolean result = false;
		currentRow = 0;
		while (!isEof())
		{
			if (fieldValues[fieldIndex].equalsIgnoreCase(value))
			{
				result = true;
				break;
			}
			next();
		}		
		return result;
	}
	
	boolean find(String fieldName, String value)
	{
		boolean result = false;
		int fieldIndex = indexOfField(fieldName);
		if (fieldIndex >= 0)
		{
			// Encrypts the search value so it is compared with the stored form of the field.
			if (fieldEncoding[fieldIndex] == 1)
				value = StrCls.encrypt(value, "");			
			first();
			while (!isEof())
			{
				if (fieldValues[fieldIndex].equalsIgnoreCase(value))
                {
					result = true;
                    break;
                }
				next();				
			}		
		}
		return result;
	}
	
	/**
	 * Both fields must match on the same row, ignoring case; an unknown field name gives false
	 * without scanning.
	 */
	boolean find(String fieldName1, String value1, String fieldName2, String value2)
	{
		boolean result = false;
		int fieldIndex1 = indexOfField(fieldName1);
		if (fieldIndex1 >= 0)
		{
			if (fieldEncoding[fieldIndex1] == 1)
				value1 = StrCls.encrypt(value1, "");
			int fieldIndex2 = indexOfField(fieldName2);
			if (fieldIndex2 >= 0)
			{
				if (fieldEncoding[fieldIndex2] == 1)
					value2 = StrCls.encrypt(value2, "");
				first();
				while (!isEof())
				{
					if (fieldValues[fieldIndex1].equalsIgnoreCase(value1) && fieldValues[fieldIndex2].equalsIgnoreCase(value2))
					{
						result = true;
						break;
					}
					next();
				}
					
			}
		}
		return result;
	}
	
	boolean openAndFind(String tableName, String fieldName, String value)
	{
		openTable(tableName);
		return find(fieldName, value);
	}

	/**
	 * Writes one entry to the Event section, keyed by the record id. Its six "|"-separated parts
	 * are the event, table, id, version, query and time. For an Insert on a table with Index
	 * fields, the query is built from current buffer values, for example "Unit='11' and
	 * Title='22'". The entry is not saved here.
	 */
	void logEvent(String eventName, String recId, String version)
	{
		String query = "";
		if (eventName.equals("Insert") && !indexFields.equals(""))
		{
			String conditions[] = StrCls.splitPadded(indexFields, ",", 10);
			for (int i = 0; i < conditions.length; i++)			
				conditions[i] += "='" + getField(conditions[i]) + "'";			
			query = StrCls.join(conditions, " and ", conditions.length);			
		}				
		String message, eventTime = Integer.toString(StrCls.currentSeconds());		
		message = eventName + SEPARATOR
				+ tableName + SEPARATOR
				+ recId + SEPARATOR
				+ version + SEPARATOR
				+ query + SEPARATOR
				+ eventTime;		
		// A later event for the same id overwrites the earlier one.
		configFile.setString("Event", recId, message);
	}
	
	void logInsert()
	{
		logEvent("Insert", fieldValues[recIdIndex], fieldValues[recIdIndex + 3]);
	}
	
	/**
	 * Takes the first live Event entry by position and returns it only once the current time has
	 * reached its sixth part. After touchEvent, that part is an expiry time, which hides the event
	 * until then. An unparsable time counts as now, so the event is returned.
	 */
	String peekEvent()
	{		
		String result = configFile.getString("Event", 0);
		if (result.equals(""))
			result = "";
		else
		{
			String[] parts = StrCls.split(result, SEPARATOR);
			int expiryTime = StrCls.parseIntOr(parts[5], StrCls.currentSeconds());
			if (StrCls.currentSeconds() < expiryTime)			
				result = "";			
		}		
		return result;		
	}
	
	/**
	 * For example, at second 1000 with the default expiry, the sixth part becomes 1300.
	 */
	void touchEvent(String recId)
	{
		String rowValue = configFile.getString("Event", recId, "");
		if (!rowValue.equals(""))
		{
			String[] parts = StrCls.splitPadded(rowValue, SEPARATOR, 10);
			parts[5] = Integer.toString(StrCls.currentSeconds() + eventExpiry);
			rowValue = StrCls.join(parts, SEPARATOR, 6);
			configFile.setString("Event", recId, rowValue);
		}
	}
	
	/**
	 * Marks the event as deleted rather than removing it, so it drops out of reads and is left out
	 * of the next save.
	 */
	void removeEvent(String recId)
	{		
		configFile.setString("Event", recId, "(del)");
		if (autoSave)
			save();
	}

    /**
     * Reads every Title in Lesson. The cursor then sits past the last row, and four fields are set
     * in the buffer and appended as a new row.
     */
    public static void main(String args[])
    {  
        CTextDB tbl = new CTextDB();
        tbl.openFile("./enfrp1a_book.txt");
        tbl.openTable("Lesson");
        while (!tbl.isEof())
        {
            tbl.getField("Title");
            tbl.next();
        }
        tbl.setField("Unit", "11");
        tbl.setField("Title", "22");
        tbl.setField("Image", "33");
        tbl.setField("StartPage", "44");
        tbl.appendRecord();
    }
}
