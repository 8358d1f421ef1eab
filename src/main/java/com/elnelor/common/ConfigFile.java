/*
 * Holds an INI-style text file in memory as an ordered list of section, key and value entries,
 * read by load and written by save. Blank lines, "//" lines and lines without "=" are kept as
 * keyless entries so the layout survives a round trip. Lookups compare section and key ignoring
 * case. An entry whose value is "(del)" counts as absent for reads and is dropped on save.
 * setString keeps a section's entries together by inserting new keys at the end of that section's
 * keyed run.
 */
package com.elnelor.common;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

public class ConfigFile
{
	String filePath;
	/**
	 * Entries are kept in file order. Section headers are not entries themselves; each entry
	 * records the section it was read under.
	 */
	Vector<TextRecord> entries = new Vector<TextRecord>();

	/**
	 * Clears all entries even when the file is missing, and reads as UTF-8. Returns false only
	 * when the file does not exist or cannot be opened; read errors are printed and the result is
	 * still true.
	 */
	boolean load(String filePath)
	{
		boolean result;
		String entry, key, value, section = "";
		TextRecord item;
		int p;
		this.filePath = filePath;
		entries.removeAllElements();
		if (FileCls.fileExists(filePath))
		{
			BufferedReader buf = null;
			try {
				buf = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),"utf-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			try
			{
				entries.removeAllElements();
				while (true)
				{
					entry = buf.readLine();
		            if (entry == null)
		            	break;
		            // Trimming loses indentation, and the value text is stored without surrounding
		            // spaces.
		            entry = entry.trim();
		            // Blank and "//" lines are kept as keyless entries holding their text under the
		            // current section so that save() can reproduce the layout.
		            if (entry.length() == 0 || entry.indexOf("//") == 0)
		            {
		            	item = new TextRecord();
		                item.key = "";
		                item.section = section;
		                item.value = entry;
		                entries.add(item);
		            }
		            else
		            {
		            	if (entry.charAt(0) == '[')
		            	{
		            		// Drops the first and last characters, so "[Lesson]" becomes "Lesson".
		            		section = entry.substring(1, entry.length() - 1);
		            	}
		            	else
		            	{
		            		// Only the first "=" splits the line; for example, "a = b=c" gives key
		            		// "a" and value "b=c".
		            		p = entry.indexOf("=");
		            		if (p < 0)
		            		{
		            			item = new TextRecord();
		            			item.key = "";
		            			item.section = section;
		            			item.value = entry;
		            			entries.add(item);
		            		}
		            		else
		            		{
		            			key = entry.substring(0, p).trim();		            			
		            			value = entry.substring(p + 1, entry.length()).trim();		            			
		            			item = new TextRecord();
		            			item.key = key;
		            			item.value = value;
		            			item.section = section;
		            			entries.add(item);
		            		}
		            	}
		            }		            
		        }
		        // A single blank entry at the end of the list is removed.
		        if (entries.size() > 0)
		        {
		            item = entries.get(entries.size() - 1);
		            if (item.key.equals("") && item.value.equals(""))
		            	entries.remove(entries.size() - 1);
		        }
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		    result = true;
		}
	    else
	        result = false;
	    
	    return result;
	}
	
	/**
	 * Overwrites the file as UTF-8; failures are printed, not thrown.
	 */
	public void writeFile(String filePath,String content) {
		  try{     
		   FileOutputStream out = new FileOutputStream(filePath);
		   OutputStreamWriter osw = new OutputStreamWriter(out,"UTF-8");
		   osw.write(content);
		   osw.flush();
		   osw.close();
		  }catch (Exception e) {
		   e.printStackTrace();
		  }
		 }
	
	/**
	 * A header is written whenever the section changes, ignoring case, so a section stored in two
	 * separate runs gets two headers. Entries read before any header carry an empty section and
	 * are written without one. Keyed lines are written as "key = value", lines end in CRLF, and
	 * the result is always true.
	 */
	public boolean save()
	{
	    String entry, section = "", content = "";		
		for (int i = 0; i < entries.size(); i++)
		{
			TextRecord row = entries.get(i);
			if (!row.section.equals("") && !section.equalsIgnoreCase(row.section))
			{
				section = row.section;
				content += "[" + section + "]\r\n";
			}
            if (!row.value.equals("(del)"))
            {
            	if (row.key.equals(""))
            		entry = row.value + "\r\n";
                else
                	entry = row.key + " = " + row.value + "\r\n";
                content += entry;
            }
        }		
		writeFile(filePath,content);
		return true;		
	}	

	/**
	 * Counts keyed and keyless live entries alike.
	 */
	int countEntries(String section)
	{
		int i, result = 0;
		for (i = 0; i < entries.size(); i++)
		{
			TextRecord row = entries.get(i);
	        if (!row.value.equals("(del)"))
	        {
	        	if (row.section.equalsIgnoreCase(section))
	        		result++;
	        }
	    }
	    return result;
	}
	
	/**
	 * The first live match wins. If its value is empty per StrCls.isEmpty, the default is
	 * returned.
	 */
	String getString(String section, String key, String defaultValue)
	{				
		String result = defaultValue;
		for (int i = 0; i < entries.size(); i++)
		{
			TextRecord row = entries.get(i);
            if (!row.value.equals("(del)")&& row.section.equalsIgnoreCase(section) && row.key.equalsIgnoreCase(key))
            {
                if (!StrCls.isEmpty(row.value))
                    result = row.value;
                break;
            }
        }		
		return result;
	}
	
	public int getInt(String section, String key, int defaultValue)
	{		
		String result = getString(section, key, Integer.toString(defaultValue));		
		return StrCls.parseIntOr(result, defaultValue);
	}
	
	/**
	 * Once the section is found, walks its entries. A matching key is updated in place. A new
	 * entry is inserted before the first keyless entry or the first entry of another section,
	 * whichever comes first. A section not found at all gets the entry at the end of the list, and
	 * save then writes a new header for it. Always returns true.
	 */
	boolean setString(String section, String key, String value)
	{
		TextRecord entry = null;
		boolean foundSection = false;
		for (int i = 0; i < entries.size(); i++)
		{
			entry = entries.get(i);
			if (entry.section.equalsIgnoreCase(section))			
				foundSection = true;
			
			if (foundSection)
			{
				if (!entry.section.equalsIgnoreCase(section) || entry.key.equals(""))
		        {
					entry = new TextRecord();
					entry.section = section;
					entry.key = key;
					entry.value = value;
					entries.insertElementAt(entry, i);
					return true;
		        }
				if (entry.key.equalsIgnoreCase(key))
				{
					entry.value = value;
					entries.set(i,entry);
					return true;
				}
			}
		}//end for
		
		entry = new TextRecord();
		entry.section = section;
		entry.key = key;
		entry.value = value;
		entries.add(entry);
		return true;		
	}	
	
    public boolean setInt(String section, String key, int value)
	{
		return setString(section, key, Integer.toString(value));
	}
	
	/**
	 * Returns the value of the section's index-th live entry in file order, for example index 0
	 * for its first one, or "" when the section has fewer entries.
	 */
	String getString(String section, int index)
	{
		int i, sectionIndex = 0;		 
		// Keyed and keyless entries both count toward index.
		for (i = 0; i < entries.size(); i++)
		{
			TextRecord entry = entries.get(i);
            if (!entry.value.equals("(del)")&&entry.section.equalsIgnoreCase(section))
            {
                if (sectionIndex == index)
                {
                    if (entry.section.equalsIgnoreCase(section))                    
                        return entry.value;                   
                }
                else                
                	sectionIndex++;                
            }
        }		
		return "";
	}
	
	/**
	 * Appends keyed entries as "key=value" with no spaces around "=".
	 */
	public int readSection(String section, List<String> lines)
	{
		int i, startIndex = -1;
		for (i = 0; i < entries.size(); i++)
		{
			TextRecord entry = entries.get(i);
            if (!entry.value.equals("(del)") && entry.section.equalsIgnoreCase(section))
            {
                startIndex = i;
                break;
            }
        }
		if (startIndex >= 0)
		{
			for (i = startIndex; i < entries.size(); i++)
			{
				TextRecord entry = entries.get(i);
				if (!entry.value.equals("(del)"))
				{
					// Reading stops at the first entry from another section, so only the first
					// contiguous block is returned. Keyless lines are returned as they were read.
					if (!entry.section.equalsIgnoreCase(section))
						break;
					if (entry.key.equals(""))
						lines.add(entry.value);
					else
					{
						String s = entry.key + "=" + entry.value;
						lines.add(s);
					}
				}
			}
			// This returns the total size of lines, including anything it already held.
			return lines.size();
		}
		else
			return 0;
	}
}
