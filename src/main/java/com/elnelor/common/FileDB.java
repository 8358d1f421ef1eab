/*
 * Holds an INI-like text database of named tables in memory: load parses the file into FileTable
 * objects, which edit rows and call back into save to rewrite the whole file. A "[name]" line
 * starts a table, "Fields = a,b" sets its columns, "FieldEnc = ..." flags encoded columns, and any
 * other "key = value" line becomes a row of the last table. Tables are looked up by name without
 * regard to case.
 */
package com.elnelor.common;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FileDB
{
	public String filePath;
	List<FileTable> tables = new ArrayList<FileTable>();
	
	FileDB()
	{
	}
	
	String generateId()
	{
		// A random UUID with its dashes removed, which leaves 32 hex characters.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	boolean load(String filePath)
	{
		// The path is kept even when the file is missing, so a later save creates the file there.
		this.filePath = filePath;
		if (!FileCls.fileExists(filePath))
		{
			return false;
		}
		
		BufferedReader b = null;
		
		try {
			b = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),"utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		

		FileTable table = null;
		String line = "";
		
		try 
		{
			tables.clear();
			int i = 0;
			while ((line = b.readLine()) != null)
			{
				line = line.trim();
				
				// Only the first line can carry a byte order mark.
				if (i==0)
				{
					line = FileCls.stripBom(line);
					i++;
				}
				
				if (line.length()==0) continue;
				if (line.indexOf("//")==0) continue;
				
				if (line.charAt(0) == '[')
				{
					// 一张新表，加入表列表
					String tableName = line.substring(1, line.length() - 1);
					table = new FileTable(this, tableName);
					tables.add(table);
					continue;
				}
				
				int p = line.indexOf("=");
				if (p<0)
				{
					continue;
				}
				String key = line.substring(0, p).trim();
				String val = line.substring(p + 1, line.length()).trim();
				if (key.equalsIgnoreCase("Fields"))
				{
					table.setFields(val);
				}
				else if (key.equalsIgnoreCase("FieldEnc"))
				{
					table.setFieldEncoded(val);
				}
				else if (table!=null && table.fieldCount>0)
				{
					table.addRow(val);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				b.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	public boolean save()
	{
		String s = "";
		
		for (int i = 0; i < tables.size(); i++)
		{
			FileTable table = tables.get(i);
			// Tables without fields are left out of the file.
			if (table.fieldCount>0)
			{
				s += "[" + table.name + "]\r\n";
				String fieldText = StrCls.join(table.fieldNames, ",");
				s += "Fields = " + fieldText + "\r\n";
				// 遍历每条记录
				table.moveFirst();
				while (!table.isEnd())
				{
					String rowText = table.getRowText();
					s += String.format("%d = %s\r\n", table.rowIndex, rowText);
					table.next();
				}
				s += "\r\n"; // 表之间隔开
			}
		}
		
		FileCls.writeText(filePath, s);
		return true;
	}
	
	FileTable findTable(String tableName)
	{
		FileTable table = null;
		for (int i = 0; i < tables.size(); i++)
		{
			table = tables.get(i);
			if (table.name.equalsIgnoreCase(tableName))
			{
				return table;
			}
		}
		return null;
	}
}
