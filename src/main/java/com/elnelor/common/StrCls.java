/*
 * Static helpers for string splitting and joining with padding, lenient number parsing with a
 * fallback, date formatting and parsing, charset re-encoding, a byte-mixing cipher written as hex,
 * checksums, bit operations, micro-degree coordinates with a flat-earth distance, and two in-place
 * bubble sorts. The field-list helpers all go through splitPadded, which escapes some
 * single-character regex metacharacters before String.split, so getField, setField, replaceItem
 * and addMonths can treat a string as a delimited record. The encrypt and decrypt pairs run from
 * string to bytes, through encryptBytes or decryptBytes, and then to hex or back. Apart from four
 * static doubles used only by distance, the class keeps no state.
 */
package com.elnelor.common;

import com.elnelor.struct.KEY_VAL;
import com.elnelor.struct.KEY_VALUE;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrCls {
	/**
	 * Angle and radius constants read by distance; distances come out in the unit of EARTH_RADIUS.
	 */
	static double PI = 3.14159265359;
	static double TWO_PI = 6.28318530712;
	static double DEG_TO_RAD = 0.01745329252;
	static double EARTH_RADIUS = 6370693.5;
	
	public static boolean isEmpty(String str) {
		if (str == null || str.length() == 0) return true;
		return false;
	}
	
	/**
	 * from and len go straight to String.substring, so a range past the end throws rather than
	 * being clipped; only null or empty input short-circuits to "".
	 */
	public static String substring(String str, int from, int len) {
		if (str == null || str.length() == 0) return "";		
		return str.substring(from, from + len);
	}
	
	public static int indexOf(String str, String dest) {
		// Null or empty str gives -1, the same value String.indexOf uses for not found.
		if (str == null || str.length() == 0) return -1;
		return str.indexOf(dest);
	}
	
	public static boolean contains(String str, String dest) {
		// An empty dest counts as not contained here, while String.indexOf would find "" at 0.
		if (str == null || str.length() == 0 || dest == null || dest.length() == 0) return false;
		return str.indexOf(dest) >= 0 ? true : false;
	}
	
	public static String[] split(String str, String delimiter) {
		return splitPadded(str, delimiter, 0);
	}
	
	// splits on a literal delimiter and pads the result with "" up to minlen items
	public static String[] splitPadded(String str, String delimiter, int minlen ) {
		// String.split takes a regex, so these five metacharacters are escaped to match literally;
		// other regex characters such as + or ( pass through unchanged.
		if (delimiter.equals("\\")) delimiter = "\\\\";
		if (delimiter.equals(".")) delimiter = "\\.";
		if (delimiter.equals("|")) delimiter = "\\|";
		if (delimiter.equals("^")) delimiter = "\\^";
		if (delimiter.equals("*")) delimiter = "\\*";
		
		// String.split drops trailing empty strings, so "a,b,," yields two items; the padding
		// below restores the count when minlen asks for it.
		String[] ret = str.split( delimiter );
		if (str.equals(delimiter)) {			
			// A string that is just the delimiter gives minlen empty strings, or an empty array
			// when minlen is 0.
			String[] ret2 = new String[minlen];
			for(int i=0;i<minlen;i++) ret2[i] = "";
			return ret2;
		} else if (ret.length < minlen) {
			// Example: "a-b" with minlen 3 becomes ["a", "b", ""].
			String[] ret2 = new String[minlen];
			for(int i=0;i<minlen;i++) {
				if (i<ret.length) ret2[i]=ret[i];
				else ret2[i]="";
			}
			return ret2;
		} else {
			return ret;
		}
	}
	
	public static int splitInto(String str, String delimiter, List<String> arr) {
		// The caller's list is cleared first, so its old contents are replaced, and the return
		// value is its new size.
		arr.clear();
		
		String[] ret = split(str, delimiter);
	 
		for (int i = 0; i < ret.length; i++) {
			arr.add( ret[i] );			
		}		
		return ret.length;
	}
	
	public static String getSplitPart(String str, String delimiter, int index) {

		String[] ret = split(str, delimiter);
		// A missing field, including a trailing empty one that split dropped, comes back as ""
		// instead of throwing.
		if (index < ret.length) return ret[index];
		return "";
	}
	
	public static int getSplitInt(String str, String delimiter, int index) {
		String part = getSplitPart(str, delimiter, index);
		// Through parseInt, an empty or non-numeric part becomes 0.
		return parseInt(part);
	}

	public static String join(String[] arr, String join, int limit ) {
		String ret = "";
		// A one-element array is returned as is, whatever limit is; otherwise at most limit items
		// are joined with the separator between them, so ["a","b","c"] with limit 2 gives "a,b",
		// and an empty array gives "".
		if (arr.length == 1 ) {
			ret = arr[0];
		} else {
			if (limit > arr.length) limit = arr.length;
			for(int i=0;i<limit; i++) {
				if (i < limit - 1) {
					ret = ret + arr[i] + join;
				} else {
					ret = ret + arr[i];
				}
			}
		}
		return ret;
	}
	
	public static String joinList(List<String> arr, String join, int limit) {
		String str = "";
		for(int i=0; i<arr.size(); i++) {
			// The loop ends after the last element or, when limit is positive, after element
			// limit-1, so a limit of 0 or less joins everything; ["a","b","c"] with limit 2 gives
			// "a,b".
			if (i == arr.size() - 1 || ( limit > 0 && i == limit - 1) ) {
				str += arr.get(i);
				break;
			}
			str += arr.get(i) + join;
		}
		return str;
	}
	
	public static int parseIntOr(String str, int alt) {
		try {
			// Whitespace is trimmed before parsing; null, empty, non-numeric or out-of-range text
			// leaves alt as it is, so " 42 " gives 42 and "4x" gives alt.
			if (str != null && str.length() != 0) alt = Integer.parseInt(str.trim());
		} catch(java.lang.Exception e) {
		}
		return alt;		
	}
	
	public static int parseInt(String str) {		
		return parseIntOr(str, 0);
	}
	
	public static String intToString(int num) {
		return Integer.toString(num);
	}
	
	public static long parseLongOr(String str, long alt) {
		try {
			if (str != null && str.length() != 0) alt = Long.parseLong(str.trim());
		} catch (java.lang.Exception e) {			
		}
		return alt;
	}
	
	public static float parseFloatOr(String str, float alt) {
		try {
			// Float.parseFloat ignores surrounding whitespace on its own, and its exceptions for
			// null or malformed text are caught, leaving alt.
			alt = Float.parseFloat(str);
		} catch(java.lang.Exception e) {			
		}
		return alt;		
	}
	
	public static String formatFloat(String fmt, float val) {
		// fmt is a DecimalFormat pattern; with "0.00", 3.14159f becomes "3.14".
		DecimalFormat df = new DecimalFormat(fmt);
		return ( df.format(val) );
	}
	
	public static boolean isTrue(String str) {
		// Only the exact strings "1" and "true" count, so "TRUE" and " 1" are false, and a null
		// str throws.
		if (str.equals("1") || str.equals("true") ) return true;
		return false;
	}
	
	public static String join(String[] arr, String join) {
		return join(arr, join, 1000000);
	}
	
	public static boolean isDigits(String str) {
		// The * quantifier also matches an empty string, so "" counts as digits, while a sign or a
		// decimal point does not.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}
	
	public static boolean isEmail(String email) {
		String emailPattern = "^[a-zA-Z0-9_.-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$";  
	    Pattern pattern = Pattern.compile(emailPattern);  
	    Matcher matcher = pattern.matcher(email);  
	    return matcher.matches();
	}
	
	public static boolean isEmailChars(String str) {
		boolean ret = true;
		for(int i=0;i<str.length();i++) {
			char ch = str.charAt(i);
			// Only digits, ASCII letters, @, _ and . are accepted; unlike isEmail, a hyphen fails
			// here, and an empty string returns true.
			if ( (ch >= '0' && ch <= '9') || ( ch >= 'a' && ch <= 'z' ) || (ch >= 'A' && ch <= 'Z') || ch == '@' || ch == '_' || ch == '.' ) {				
			} else {
				ret = false;
				break;
			}			
		}
		return ret;
	}
	
	public static boolean isAscii(String str) {
		boolean ret = true;
		for(int i=0;i<str.length();i++) {
			char ch = str.charAt(i);
			// Any UTF-16 code unit of 128 or above makes the result false; an empty string gives
			// true.
			if (ch < 0 || ch >= 128 ) {
				ret = false;
				break;
			}
		}
		return ret;
	}
	
	public static Date parseDate(String str) {
		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd" );  ;		
		Date date;
		try {
			// DateFormat.parse ignores text after the date, so "2014-02-12 23:00" parses; on
			// failure the stack trace is printed and the current time is returned instead of null.
			date = format.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}
		return date;
	}
	
	public static String formatDateTime(Date d) {
		// Single M and d give no zero padding, for example "2014-2-5 08:03:09", while the time
		// fields keep two digits.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
		return ( dateFormat.format(d) );	
	}
	
	public static String formatTimestamp(Timestamp ts) {
		// The pattern has no fraction of a second, so the Timestamp's nanoseconds are not shown.
		DateFormat dateFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return ( dateFormat.format(ts) );		
	}
	
	public static String formatDate(Date d) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");
		return ( dateFormat.format(d) );
	}
	
	public static String formatMillis(long ms) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// ms is epoch milliseconds; the text is rendered in the JVM's default time zone.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(ms);
		return ( dateFormat.format( gc.getTime() ) );
	}
	
	public static long parseToMillis(String str) {
		long ms;
		// Input longer than the 10 characters of "yyyy-MM-dd" is taken to carry a time; either
		// parser falls back to the current time on failure.
		if (str.length() > 10) {
			Date d = parseDateTime(str);
			ms = d.getTime();
		} else {
			Date d = parseDate(str);
			ms = d.getTime();
		}
		return ms;
	}
	
	public static int getYear(Date d) {
		// Year, month and day are read back out of the "yyyy-M-d" text, so 2014-02-05 gives 2014,
		// 2 and 5 in getYear, getMonth and getDay.
		String str = formatDate(d);
		String[] arr = split(str, "-");
		return ( parseInt(arr[0]) );
	}
	
	public static int getMonth(Date d) {
		String str = formatDate(d);
		String[] arr = split(str, "-");
		return ( parseInt(arr[1]) );
	}
	
	public static int getDay(Date d) {
		String str = formatDate(d);
		String[] arr = split(str, "-");
		return ( parseInt(arr[2]) );
	}
	
	public static String formatTime(Date d) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		return ( dateFormat.format(d) );	
	}
	
	public static Date parseDateTime(String str) {
		SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );  ;		
		Date date;
		try {
			date = format.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}
		return date;
	}
	
	public static String weekdayName(int wd) {
		String[] weekDays = {"日", "一", "二", "三", "四", "五", "六"};		
		// wd must be 0 to 6, or the array index throws; 0 selects the first entry.
		return ("星期" + weekDays[wd]);
	}
	
	public static String formatWeekday(Date date) {
		// The "E" pattern gives the short weekday name in the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("E");
		return formatter.format(date);
	}
	
	public static int getHourPart(String time) {
		//time: 23:14
		String[] arr = split(time, ":");
		// "23:14" gives 23; an empty string splits to one empty part and gives 0.
		return parseIntOr(arr[0], 0);
	}
	
	public static int getMinutePart(String time) {
		//time: 23:14
		String[] arr = split(time, ":");
		// With no colon there is no second part, so the minute is 0.
		if ( arr.length >= 2 ) return ( parseIntOr(arr[1], 0) );
		return 0;
	}
	
	public static String addMonths(String date, int months) {
		//date: 2014-02-12 23:00:00
		String[] parts = splitPadded(date, " ", 2);
		String[] arr = splitPadded(parts[0], "-", 3);
		
		// Padding to 2 and 3 parts means a value with no time part or a short date still has
		// parts[1] and arr[1], which read as "" or 0.
		int y = parseInt(arr[0]);
		int m = parseInt(arr[1]);
		
		// The remainder is taken of a sum that is never negative, so a count back across January
		// also gives a month of 1-12, and the year steps back with it.
		int m2 = 1 + ((m-1) + months % 12 + 12) % 12;
		// Example: February minus 3 months gives m2 = 1 + (1 - 3 + 12) % 12 = 11, and (1 - 3 - 10)
		// / 12 = -1, so 2014-02 becomes 2013-11.
		int y2 = y + (m-1+months - (m2-1)) / 12;
		
		// The month is written without zero padding and the day is left unchanged, so "2014-12-31"
		// plus 2 months gives "2015-2-31 ".
		arr[0] = intToString(y2);
		arr[1] = intToString(m2);
		
		parts[0] = join(arr, "-", 3);
		
		// The time half is appended after a space even when it is empty, which leaves a trailing
		// space.
		date = parts[0] + " " + parts[1];
		return date;
	}		
	
	public static String replaceItem(String src, int count, String join, int idx, String item) {
		
		String ret;
		
		// An idx or count out of range gives "" rather than an exception.
		if (idx >= count) {
			ret = "";
		} else if (count <= 0) {
			ret = "";
		} else if (idx < 0) {
			ret = "";
		} else {
			String[] arr = split(src, join);
			// count grows to the real number of fields so none are lost, and shorter input is
			// padded; "a|b" with count 4, idx 2 and item "x" gives "a|b|x|".
			if (count < arr.length) count = arr.length;
			String[] arr2 = new String[count];
			for(int i=0;i<count;i++) {
 				if (i<arr.length) {
 					arr2[i] = arr[i];
 				} else {
 					arr2[i] = "";
 				}
			}
			arr2[idx] = item;
			ret = join(arr2,join,count);
		}
		return ret;
	}
	
	public static String formatHourMinute(int h, int m) {
		// Minutes are padded to two digits and hours are not: (9, 5) gives "9:05".
		return String.format("%d:%02d", h, m);
	}
	
	public static int boolToInt(boolean val) {
		return val ? 1 : 0;
	}
	
	public static boolean intToBool(int val) {
		return val==0 ? false : true;
	}
	
	public static int compareIgnoreCase(String ver1, String ver2) {
		// Strings equal apart from case give 0; otherwise compareToIgnoreCase gives a negative or
		// positive value.
		if (ver1.equalsIgnoreCase(ver2) == true) {
			return 0;
		}
		return ver1.compareToIgnoreCase(ver2);		
	}
	
	public static int comparePrefixIgnoreCase(String ver1, String ver2, int len) {
		// Both strings must be at least len long, or substring throws.
		ver1 = ver1.substring(0, len);
		ver2 = ver2.substring(0, len);		
		return compareIgnoreCase(ver1, ver2);
	}
	
	public static String recodeUtf8ToGbk(String str) {
		String ret = str;
		try {
			// The string's bytes in the platform default charset are read as UTF-8, re-encoded to
			// GBK, and those bytes are decoded again with the default charset.
			String tmp = new String(str.getBytes(), "UTF-8");
			ret = new String(tmp.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			
		}
		return ret;
	}
	
	public static String recodeUtf8ToGbkAlt(String s) {
		String ret = s;
		try {
			byte[] utf8 = s.getBytes();
			// Same steps as recodeUtf8ToGbk, with the intermediate bytes named.
			String tmp = new String(utf8, "UTF-8");
			byte[] gbk = tmp.getBytes("GBK");
			ret = new String(gbk);
		} catch (UnsupportedEncodingException e) {
			
		}
		return ret;

	}
	
	public static String recodeIso88591ToGbk(String str) {
		String s = str;		
		try {
			// Each char becomes one ISO-8859-1 byte and the bytes are decoded as GBK; on an
			// unsupported charset the input is returned.
			s = new String(str.getBytes("ISO8859_1"), "GBK");
		} catch (UnsupportedEncodingException e) {
		}		
		return s;
	}
	
	public static String recodeGb2312ToIso88591(String str) {
		String ret = "";
		try {
			 // GB2312 bytes are carried one per char as ISO-8859-1; on an unsupported charset the
			 // result is "" rather than the input.
			 ret = new String(str.getBytes("gb2312"), "ISO8859_1");
		} catch (UnsupportedEncodingException e) {			
		}
		 
		return ret; 
	}
	
	public static String encrypt(String s, String key, int pad) {
		
		String ret = s;
		
		if (s.length() == 0) {
			ret = "";
			return ret;
		}
		
		try {
			
			String defkey = "Nw7TVrZN]Du7LOr]Z(Q";
			String Ek = "7IWSJDlQfFA)JDDcG8e[zDHBSK8ze";
			
			// A null or empty key falls back to the built-in key; the second built-in string is
			// mixed in on every call.
			key = isEmpty(key) ? defkey : key;
			byte[] b = s.getBytes("utf-8");
			b = encryptBytes(b, b.length, key, Ek, pad);
			// The mixed bytes become two lowercase hex digits each, so the output is twice the
			// byte length, or one byte more when pad is positive.
			ret = bytesToHex(b);										
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;		
	}
	
	public static String encrypt(String s, String key) {
		
		// Pad 0 writes no offset byte, so the result decrypts with rp false, as the two-argument
		// decrypt does.
		return encrypt(s, key, 0);
		
	}
	
	public static String decrypt(String s, String key, boolean rp) {
		
		String ret;
		
		if (s.length() == 0) {
			ret = "";
			return ret;
		}
		
		try {
			
			String defkey = "Nw7TVrZN]Du7LOr]Z(Q";
			String Ek = "7IWSJDlQfFA)JDDcG8e[zDHBSK8ze";
			
			key = isEmpty(key) ? defkey : key;
			// rp must be true exactly when the text was made with a positive pad; hexToBytes
			// uppercases first, so hex case does not matter.
			byte[] b = hexToBytes(s);
			b = decryptBytes(b, b.length, key, Ek, rp);
			ret = new String(b, 0, b.length, "utf-8");
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
			ret = s;
		}
		return ret;		
	}
	
	public static String decrypt(String s, String key) {
		
		return decrypt(s, key, false);
		
	}
	
	// with pad > 0 the key offset is stored as a leading byte of the result
	public static byte[] encryptBytes(byte[] b, int count, String key, String Ek, int pad) {
		
		int n = 0;
		int num = 0;
		
		byte[] ret;
		
		if (pad > 0) {
			// Only pad mod 256 is kept; it becomes the starting offset into both key arrays and is
			// stored as the first output byte for decryptBytes to read back.
			int v = pad % 256;
			num = 1;
			n = v;
			if (b.length<count) count = b.length;
			ret = new byte[count+1];
			ret[0] = (byte) n;
		} else {
			if (b.length<count) count = b.length;
			ret = new byte[count];			
		}
			
		try {
			
			// key and Ek must be non-empty, as their byte lengths are used as moduli below.
			byte[] Ka = key.getBytes("gb2312");
			
			byte[] Kb = Ek.getBytes("gb2312");
			
			for(int i=0;i<count;i++) {
				int v = (n+i) % Ka.length;
				int v2 = (n+i) % Kb.length;
				// Each byte gets the key bytes at position n+i of each key, cycling, times 13 and
				// 17, plus 19 times the low byte of i, wrapped to a byte; decryptBytes subtracts
				// the same terms, so equal key, Ek and offset round-trip.
				ret[i+num] = (byte) (b[i] + Ka[v] * 13 + Kb[v2] * 17 + (byte)i * 19);
			}
				
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
			// On an unsupported charset the input array itself is returned unmixed.
			ret = b;
		}	
		
		return ret;
		
	}
	
	public static byte[] decryptBytes(byte[] b, int count, String key, String Ek, boolean rp) {
		
		int n = 0;
		int num = 0;
		byte[] ret;
		
		if (rp) {
			// The leading offset byte is read unsigned, the payload starts one byte later, and
			// count shrinks by one to match.
			n = b[0] & 0xff;
			num = 1;
			count--;
		}
		
		if (b.length<count) count = b.length;
		ret = new byte[count];
			
		try {
			
			byte[] Ka = key.getBytes("gb2312");
			
			byte[] Kb = Ek.getBytes("gb2312");
			
			for(int i=0;i<count;i++) {
				int v = (n+i) % Ka.length;
				int v2 = (n+i) % Kb.length;
				ret[i] = (byte) (b[i+num] - Ka[v] * 13 - Kb[v2] * 17 - (byte)i * 19);
			}
				
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
			ret = b;
		}			
		
		return ret;
		
	}
	
	public static String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder("");
		// Null or empty input gives null, not ""; each byte is read unsigned and padded to two
		// digits, so 0x0A becomes "0a".
		if (b == null || b.length <= 0) return null;
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				sb.append(0);
			}
			sb.append(hv);
		}
		return sb.toString();
	}
	
	public static byte[] hexToBytes(String s) {
		byte[] ret;
		if (s == null || s.equals("")) {
			return null;
		}
		s = s.toUpperCase();
		// Characters are read in pairs from the start, so with an odd length the last one is not
		// used.
		int len = s.length() / 2;
		char[] chars = s.toCharArray();

		ret = new byte[len];
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			ret[i] = (byte) (charToByte(chars[pos]) << 4 | charToByte(chars[pos + 1]));
		}
		
		return ret;
	}

	public static int parseHex(String str) {
		int ret = 0;
		try {
			// Null or malformed text gives 0.
			ret = Integer.parseInt(str, 16);
		} catch (java.lang.Exception e) {
			
		}
		return ret;
	}
	
	public static int checksum16(String str) {					
		int sum = 0;
		byte[] b = str.getBytes();
		// Bytes are added in big-endian pairs with a lone last byte added alone; bytes are signed,
		// so "AB" gives (65 << 8) + 66 = 16706, and bytes of 128 or more count as negative.
		for(int i=0;i<b.length;) {
			if ( i + 1 >= b.length ) {
				sum += b[i];
			} else {
				sum += (b[i] << 8) + b[i+1];
			}
			i = i + 2;
		}
		return sum;
	}
	
	public static int byteSum(String str) {
		int sum = 0;
		// Uses the default charset and signed bytes; "AB" gives 131.
		byte[] b = str.getBytes();
		for(int i=0;i<b.length;i++) {
			sum += b[i];
		}
		return sum;
	}
	
	public static int gb2312Checksum(String str) {
		try {
			int sum = 0;
			// The same pairing as checksum16, but over GB2312 bytes so the default charset does
			// not matter; 0 is returned if the charset is unavailable.
			byte[] b = str.getBytes("gb2312");
			for(int i=0;i<b.length;) {
				if ( i + 1 >= b.length ) {
					sum += b[i];
				} else {
					sum += (b[i] << 8) + b[i+1];
				}
				i = i + 2;
			}
			return sum;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public static String getField(String str, String join, int index) {
		// Padding to 1000 fields lets any index below 1000 be read, with missing fields as "", so
		// "a,b" at index 5 gives "".
		String[] arr = splitPadded(str, join, 1000);
		if (index >= 1000) return "";
		return arr[index];
	}
	
	public static String setField(String str, String join, int index, String item) {
		String[] arr = splitPadded(str, join, 1000);
		String ret;
		if (index >= 1000) {
			ret = "";
		} else {
			// Example: "a,b" with index 3 and item "x" gives "a,b,,x".
			arr[index] = item;
			// Only the fields that were there, up to the one set, are joined, not all the padding.
			ret = join(arr, join, Math.max(split(str, join).length, index + 1));
		}
		return ret;
	}
	
	private static byte charToByte(char c) {
		// hexToBytes uppercases before calling this; any character outside the digit string gives
		// -1.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	
	public static String randomString(int n) {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ()[]{}_+-=|";
		Random rd = new Random();
		
		StringBuffer buf = new StringBuffer();	
		// n of zero or less gives an empty string.
		for(int i=0;i<n;i++) {			
			int j = rd.nextInt(chars.length());							
			buf.append(chars.charAt(j));			
		}
 
		return buf.toString();
		
	}

	public static int setBit(int val, int bit, int sw) {
		// sw 0 clears the bit and any other value sets it; shifts use the bit number mod 32, so
		// setBit(5, 0, 0) is 4 and bit 33 acts as bit 1.
		if (sw == 0) {
			int b = ~(1<<bit);
			return (b & val);
		} else {
			return (val | (1<<bit));
		}
	}
	
	public static int getBit(int val, int bit) {
		// The mask keeps only the lowest bit after the shift, so the result is 0 or 1 even for
		// negative val.
		return ((val >> bit) & 1);		
	}
	
	public static boolean testBit(long val, int bit) {
		long bm = 1;
		long b2 = (val >> bit) & bm;		
		return (b2==1);
	}
	
	public static int countBits(int val, int sw) {
		int sum = 0;
		// All 32 positions are checked, ones counted when sw is nonzero and zeros when it is 0, so
		// countBits(5, 1) is 2 and countBits(5, 0) is 30.
		for(int i=0;i<32;i++) {
			int b = getBit(val, i);
			if ( sw != 0 && b != 0 ) sum++;
			else if (sw==0 && b==0 )  sum++;						
		}
		return sum;
	}
	
	
	public static int getByte(byte data) {
		int ret = data;
		// Gives the unsigned value 0 to 255: (byte) 0xF0 is -16 and becomes 240.
		if (ret < 0) ret=ret+256; 
		return ret;
	}
	
	public static int currentSeconds() {
		long t = System.currentTimeMillis() / 1000;
		// Milliseconds are divided down to whole seconds and narrowed to int; currentUnixSeconds
		// gives the same count as a long.
		return (int) t;
	}

	public static boolean or(int v1, int v2) {
		return v1!=0 || v2!=0;		
	}
	
	public static int toMicroDegrees(double dgr) {
		// Scales by a million and truncates toward zero: 116.3974129 gives 116397412.
		return (int)(dgr * 1000000.0);
	}
	
	public static double fromMicroDegrees(int microDgr) {
		return microDgr / 1000000.0;
	}
	
	public static String formatCoordinate(int ml, int mg) {
		// Six decimals match micro-degree precision, so (116397412, 39909230) gives
		// "116.397412,39.909230".
		return String.format("%.6f,%.6f", fromMicroDegrees(ml), fromMicroDegrees(mg));
	}
	
	public static double distance(double lng1, double lat1, double lng2, double lat2) {
		// A flat approximation in radians: the longitude gap is folded by 2π when beyond ±π,
		// scaled by the cosine of the first latitude, and joined with the latitude gap by
		// Pythagoras; one degree of latitude alone gives about 111190.
		lng1 = lng1 * DEG_TO_RAD;
		lat1 = lat1 * DEG_TO_RAD;
		lng2 = lng2 * DEG_TO_RAD;
		lat2 = lat2 * DEG_TO_RAD;
		
		double dlng = lng1 - lng2;
		if (dlng > PI) {
			dlng = TWO_PI - dlng;
		} else if (dlng < -PI) {
			dlng += TWO_PI;
		}
		
		double x = EARTH_RADIUS * Math.cos(lat1) * dlng;
		double y = EARTH_RADIUS * (lat1 - lat2);
		
		double dist = Math.sqrt(x*x + y*y);
		
		return dist;
		
	}
	
	public static String lastSegment(String path) {
		// The text after the last dot, or the whole string with no dot; "a.b.txt" gives "txt", and
		// "a." gives "a" because split drops the trailing empty part.
		String[] arr = split(path, ".");
		return ( arr[ arr.length - 1] );
	}

	
	public static String toChineseNumeral(int num) {
		String[] zhNumStrings = {"零", "一", "二", "三", "四", "五", "六", "七","八", "九", "十"};
		String ret = "";
		// Only 0 through 10 have an entry; anything else gives "".
		if (num >=0 && num <=10) {
			ret = zhNumStrings[num];
		}
		return ret; 
	}
	
	public static long currentUnixSeconds() {
		long sec = System.currentTimeMillis() / 1000;
		return sec;
	}
	
	public static String substr(String path, int begin, int len) {
		// Unlike substring above, there is no null or empty check here.
		return path.substring(begin, begin+len);
	}
		
	public static boolean containsItem(String item, List<String> list) {
		for(int i=0; i<list.size(); i++) {
			// A linear scan by equals; the first match returns.
			if (list.get(i).equals(item)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean containsInList(String item, String list, String join) {
		List<String> arr = new ArrayList<String>();
		// Only a whole field matches, so "ab" is not found in "abc,d".
		splitInto(list, join, arr);
		return containsItem(item, arr );
	}
	
	public static String formatSize(int size) {		
		// The thresholds are 1024 and 1048576: 1536 gives "1.5K" and 3145728 gives "3.0M".
		if ( size < 1024 ) {
			return intToString(size);
		} else if ( size < 1024 * 1024 ) {
			float ks = size / 1024.0f;
			return ( String.format("%.1fK", ks) );
		} else {
			float ms = size / 1024.0f / 1024.0f;
			return ( String.format("%.1fM", ms) );
		}
		
	}
	
	static void sortByKey(KEY_VALUE[] arr, int len, boolean desc) {
		boolean ex = true;
		// Bubble sort over the first len entries, stopping after a pass with no swap; desc flips
		// the comparison, and equal keys are never swapped, so their order is kept.
		for (int i = len - 1; i > 0 && ex; i--) {
			ex = false;
			for (int j = 0; j < i; j++) {
				if (desc) {
					if (arr[j].key.compareTo(arr[j+1].key) < 0 ) {
						KEY_VALUE t = arr[j];
						arr[j] = arr[j + 1];
						arr[j + 1] = t;						
						ex = true;
					}				
				} else {										
					if (arr[j].key.compareTo(arr[j+1].key) > 0 ) {
						KEY_VALUE t = arr[j];
						arr[j] = arr[j + 1];
						arr[j + 1] = t;						
						ex = true;
					}				
				}				
			}			
		}					
		
	}
	
	static void sortByKey(KEY_VAL[] arr, int len, boolean desc) {
		boolean ex = true;
		// The same bubble sort, comparing keys with < and > instead of compareTo.
		for (int i = len - 1; i > 0 && ex; i--) {
			ex = false;
			for (int j = 0; j < i; j++) {
				if (desc) {
					if (arr[j].key < arr[j+1].key ) {
						KEY_VAL t = arr[j];
						arr[j] = arr[j + 1];
						arr[j + 1] = t;						
						ex = true;
					}				
				} else {										
					if (arr[j].key > arr[j+1].key ) {
						KEY_VAL t = arr[j];
						arr[j] = arr[j + 1];
						arr[j + 1] = t;						
						ex = true;
					}				
				}				
			}			
		}					
		
	}
	
	
}
