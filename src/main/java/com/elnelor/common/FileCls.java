/*
 * Static helpers for local file I/O, INI-style settings files, and simple TCP and HTTP transfers.
 * Each method opens its own file, stream or socket, uses it, and closes it before returning where
 * the shown code reaches that close; no state is shared between calls. The INI readers and writer
 * find a "[section]" header line by a case-insensitive match, then work on the lines after it up
 * to the next line starting with "[", skipping lines that start with "//". The socket helpers
 * frame gb2312 text or file bytes with small length prefixes and read a single reply. Most
 * failures are printed and turned into an empty, zero, false or default result instead of being
 * thrown.
 */
package com.elnelor.common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class FileCls {
	public static boolean fileExists(String sFileName){
		File f=new File(sFileName);
		return f.exists();
	}
	/**
	 * File.length reports 0 for a missing file, so this also returns 0 then; the long length is
	 * narrowed to int by the cast.
	 */
	public static int getFileLength(String sFileName){
		File f=new File(sFileName);
		return (int)f.length();
	}
	/**
	 * Returns true only when the path did not exist and mkdirs created it; an existing path, even
	 * a plain file, gives false.
	 */
	public static boolean createDirectory(String sPath){
		File f=new File(sPath);
		if (!f.exists()){
			return f.mkdirs();
		}
		return false;
	}
	public static String getFileExtension(String sFileName){
		String[] s=StrCls.split(sFileName, ".");
		return s[s.length-1];
	}
	public static String getFileName(String sFileName){
		String[] s=StrCls.split(sFileName, "/");
		return s[s.length-1];
	}
	/**
	 * Passing s.length-1 to StrCls.join leaves out the last segment, and a trailing slash is added
	 * after the rest.
	 */
	public static String getDirectoryPath(String sFileName){
		String[] s=StrCls.split(sFileName, "/");
		String t=StrCls.join(s, "/", s.length-1);
		return String.format("%s/", t);
	}
	/**
	 * A null array leaves the file untouched; otherwise mode "rw" creates the file if it is
	 * absent.
	 */
	public static void writeBytes(String sFileName,byte[] bArray){
		if (bArray==null){
			return;
		}
		RandomAccessFile f=null;
		try {
			f=new RandomAccessFile(sFileName,"rw");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			// A "rw" RandomAccessFile keeps existing content, so without truncating first, a
			// shorter write would leave old bytes after the new ones.
			f.setLength(0);
			f.write(bArray);
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The (byte) cast keeps only the low 8 bits of the first char, so U+FEFF gives -1 and is
	 * dropped; any first char whose low byte is 0xFF is dropped the same way.
	 */
	static String stripBom(String s){
		if (s!=null&&s.length()>0){
			char c=s.charAt(0);
			if ((byte)c==-1)
				s=s.substring(1, s.length());
		}	
		return s;
	}
	/**
	 * Lines are appended to out without clearing it, and the result is out.size(), so entries
	 * already in the list are counted. The file is read with the platform default charset. A
	 * missing file returns 0 and leaves out unchanged.
	 */
	public static int readLinesFiltered(String sFileName,List<String> out,boolean removeEmpty){
		if (!fileExists(sFileName))
			return 0;
		FileReader fr=null;
		try {
			fr=new FileReader(sFileName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return 0;
		}
		BufferedReader reader=new BufferedReader(fr);
		try {
			int n=0;
			String sLine=null;
			while ((sLine=reader.readLine())!=null){
				if (removeEmpty&&StrCls.isEmpty(sLine.toString()))
					continue;
				// n only moves once a line is kept, so with removeEmpty the BOM check applies to
				// the first non-empty line.
				if (n==0){
					sLine=stripBom(sLine);
					n++;
				}
				out.add(sLine);
			}
			reader.close();
			fr.close();
			return out.size();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return 0;
	}
	public static int readLines(String sFileName,List<String> out){
		return readLinesFiltered(sFileName,out,true);
	}

	/**
	 * 按行读取文件 返回字符串列表
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 字符串列表
	 */
	public static List<String> getLines(String filePath) {
		// Decodes as gb2312 and never returns null: a missing file gives an empty list, and a read
		// error gives the lines read so far.
		List<String> arrayList = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "gb2312"));
			// 判断缓冲区指向的内容是否为空
			String str = null;
			while ((str = in.readLine()) != null) {
				arrayList.add(str);
			}
			// 关闭缓冲区
			in.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return arrayList;
	}

	/**
	 * Same gb2312 reading as getLines, but a missing file or read error returns null instead of a
	 * partial result.
	 */
	public static String[] readLinesArray(String filePath) {
		List<String> arrayList = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "gb2312"));
			// 判断缓冲区指向的内容是否为空
			String str = null;
			while ((str = in.readLine()) != null) {
				arrayList.add(str);
			}
			// 关闭缓冲区
			in.close();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		String[] s = new String[arrayList.size()];
		for (int i = 0; i < arrayList.size(); i++) {
			s[i] = arrayList.get(i);
		}
		return s;
	}
	
	//读文件内容
	public static String readText(String sFileName){
		String sRet="";
		if (!fileExists(sFileName))
			return "";
		FileReader fr=null;
		try {
			fr=new FileReader(sFileName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return "";
		}
		BufferedReader reader=new BufferedReader(fr);
		try {
			String sLine=null;
			while ((sLine=reader.readLine())!=null){
				sRet=sRet+sLine+"\r\n";
			}
			reader.close();
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sRet;
	}
	/**
	 * The header is compared trimmed and case-insensitively, but the lines after it are kept raw,
	 * blank lines included. A missing file or section gives "".
	 */
	public static String readIniSection(String sFileName,String sSection){
		String sRet="";
		if (!fileExists(sFileName))
			return "";
		FileReader fr=null;
		try {
			fr=new FileReader(sFileName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return "";
		}
		int iFound=-1;
		BufferedReader reader=new BufferedReader(fr);
		try {
			String sLine=null;
			while ((sLine=reader.readLine())!=null){
				if (sLine.trim().equalsIgnoreCase("["+sSection+"]")){
					iFound=0;
					break;
				}
			}
			if (iFound<0){
				reader.close();
				return "";
			}
			while ((sLine=reader.readLine())!=null){
				// The line is not trimmed here, so only a "[" in the first column ends the
				// section.
				if (sLine.indexOf("[")==0)
					break;
				if (sLine.indexOf("//")==0)
					continue;
				sRet=sRet+sLine+"\r\n";
			}
			reader.close();
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sRet;
	}
	/**
	 * Mode "rw" creates the file if needed, and seeking to the length appends.
	 * RandomAccessFile.writeBytes writes only the low byte of each char.
	 */
	public static void appendLine(String sFileName,String sString){
		RandomAccessFile f=null;
		try {
			f=new RandomAccessFile(sFileName,"rw");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			long lFileLength = f.length(); 
			f.seek(lFileLength); 
			f.writeBytes(sString+"\r\n");
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * readText already ends the old text with "\r\n" and writeText adds another one, so a file
	 * holding "a" followed by appending "b" ends up as "a\r\n\r\nb\r\n". The text is read in the
	 * default charset and rewritten as UTF-8.
	 */
	public static void appendText(String sFileName,String sString){
		String sLine=readText(sFileName);
		sLine=sLine+"\r\n"+sString;
		writeText(sFileName,sLine);
	}
	/**
	 * FileOutputStream truncates the file, then the text is written as UTF-8 with a trailing
	 * "\r\n".
	 */
	public static void writeText(String sFileName,String sString){
		try
		{
		FileOutputStream o = new FileOutputStream(sFileName);  			
		OutputStreamWriter pout = new OutputStreamWriter(o,"UTF-8");
	    pout.write(sString+"\r\n");	 	  
	    pout.flush();
	    pout.close();
		}catch (Exception e) {	
	      e.printStackTrace();
	    }
	}	
	public static void writeLines(String sFileName,List<String> slines){
		try
		{
		FileOutputStream o = new FileOutputStream(sFileName);  			
		OutputStreamWriter pout = new OutputStreamWriter(o,"UTF-8");
		for (int i=0;i<slines.size();i++)
			pout.write(slines.get(i)+"\r\n");	 	  
	    pout.flush();
	    pout.close();
		}catch (Exception e) {	
	      e.printStackTrace();
	    }	
	}	
	/**
	 * Writes only the first count entries; count must be at most slines.length.
	 */
	public static void writeLinesCount(String sFileName,String[] slines,int count){
		try
		{
		FileOutputStream o = new FileOutputStream(sFileName);  			
		OutputStreamWriter pout = new OutputStreamWriter(o,"UTF-8");
		for (int i=0;i<count;i++)
			pout.write(slines[i]+"\r\n");	 	  
	    pout.flush();
	    pout.close();
		}catch (Exception e) {	
	      e.printStackTrace();
	    }	
	}
	
	/**
	 * The value is split on commas; an absent key splits the empty default.
	 */
	public static String[] readIniArray(String sFileName,String sSection,String sIdent){		
		String a=readIniValue(sFileName,sSection,sIdent,"");
		return StrCls.split(a, ",");
	}	
	public static int readIniList(String sFileName,String sSection,String sIdent,List<String> out){
		out.clear();
		String a=readIniValue(sFileName,sSection,sIdent,"");
		String[] s=StrCls.split(a, ",");
		for (int i=0;i<s.length;i++)
			out.add(s[i]);
		return s.length;
	}
	/**
	 * The default is also passed as text, so an absent key parses back to nDefault;
	 * StrCls.parseIntOr receives nDefault as its fallback.
	 */
	public static int readIniInt(String sFileName,String sSection,String sIdent,int nDefault){
		String a=readIniValue(sFileName,sSection,sIdent,Integer.toString(nDefault));	
		return StrCls.parseIntOr(a, nDefault);
	}
	
	/**
	 * Reads UTF-8 and trims each line. Only the first occurrence of the section is searched,
	 * because the next "[" line ends the search. The key is matched case-insensitively against the
	 * trimmed text before the first "=". An absent file, section or key returns sDefault, while a
	 * key with nothing after "=" returns "".
	 */
	public static String readIniValue(String sFileName,String sSection,String sIdent,String sDefault){
		String sRet=null;
		if (!fileExists(sFileName)){
			return sDefault;		
		}			
		BufferedReader reader=null;
		try {
			reader=new BufferedReader(new InputStreamReader(new FileInputStream(sFileName),"utf-8"));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return sDefault;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		boolean bFound=false;
		int n=0;
		try {
			while (true){
				String sLine=reader.readLine();
				if (sLine==null)
					break;				
				sLine=sLine.trim();
				// This runs on the first physical line even when it is blank, so the BOM is only
				// stripped from line one.
				if (n==0){
					sLine=stripBom(sLine);
					n++;
				}				
				if (sLine.length()==0||sLine.indexOf("//")==0)
					continue;
				if (sLine.equalsIgnoreCase("["+sSection+"]")){
					bFound=true;
					continue;
				}
				if (bFound){
					if (sLine.charAt(0)=='[')
						break;
					if (sLine.indexOf("=")<0)
						continue;
					// String.split drops trailing empty strings, so "key=" yields one element and
					// falls into the empty-value branch.
					String[] sList=sLine.split("=");
					if (sList.length==1){
						if (sList[0].trim().equalsIgnoreCase(sIdent)){
							sRet="";
							break;
						}
					}else{
						if (sList.length==2){
							if (sList[0].trim().equalsIgnoreCase(sIdent)){
								sRet=sList[1].trim();
								break;
							}							
						}else{
							if (sList.length>2){
								if (sList[0].trim().equalsIgnoreCase(sIdent)){
									// More than two parts means the value itself contains "=", so
									// everything after the first "=" is kept: "url = a=b" gives
									// "a=b".
									sRet=sLine.substring(sLine.indexOf("=")+1).trim();
									break;
								}									
							}
						} 
					}
				}				
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		// null means the key was never matched, which is kept distinct from a matched key with an
		// empty value.
		if (sRet==null)
			sRet=sDefault;
		return sRet;
	}
	
	public static boolean writeIniInt(String sFileName,String sSection,String sIdent,int val){
		return writeIniValue(sFileName,sSection,sIdent,Integer.toString(val));
	}
	/**
	 * A missing file is first created by appendLine with one blank line. The whole file is rebuilt
	 * in sOutString with "\r\n" endings, and lines up to the edit point are trimmed. If the key
	 * exists in the section, its line is replaced. If another header follows the section, the key
	 * is inserted before that header. If the section runs to end of file, the key is appended. If
	 * the section is absent, the header and key are appended. Returns false only when opening or
	 * an I/O step fails.
	 */
	public static boolean writeIniValue(String sFileName,String sSection,String sIdent,String sValue){
		BufferedReader reader= null;
		try {
			if (!fileExists(sFileName)){
				appendLine(sFileName,"");
			}			
			reader=new BufferedReader(new InputStreamReader(new FileInputStream(sFileName),"utf-8"));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		boolean bFound=false;
		//值行已写入
		boolean bDone=false;
		String sOutString="";
		try {
			while (true){
				String sLine=reader.readLine();
				if (sLine==null)
					break;
				sLine=sLine.trim();
				// Blank and comment lines are copied so they survive the rewrite.
				if (sLine.length()==0||sLine.indexOf("//")==0){
					sOutString=sOutString+sLine+"\r\n";
					continue;
				}
					if (sLine.equalsIgnoreCase("["+sSection+"]")){
						bFound=true;
						sOutString=sOutString+sLine+"\r\n";
						continue;
					}else{
						if (bFound){
							if (sLine.charAt(0)=='['){
								// Inserting before the next header keeps the new key inside the
								// target section.
								sOutString=sOutString+sIdent+" = "+sValue+"\r\n";
								sOutString=sOutString+sLine+"\r\n";
								bDone=true;
								break;
							}						
							if (sLine.indexOf("=")<0){
								sOutString=sOutString+sLine+"\r\n";
								continue;
							}
							String[] sList=sLine.split("=");
							String sName=sList[0].trim();
							if (sName.equalsIgnoreCase(sIdent)){
								// The existing key's spelling is kept: "Port=80" with sIdent
								// "port" and value "81" becomes "Port = 81".
								sName=sName+" = "+sValue;
								sOutString=sOutString+sName+"\r\n";	
								bDone=true;
								break;
							}
						}
						sOutString=sOutString+sLine+"\r\n";							
				}
			}
			// bDone is false either because the section was never seen or because it ran to end of
			// file without the key.
			if (!bDone){
				if (!bFound)
					sOutString=sOutString+"["+sSection+"]"+"\r\n";
				sOutString=sOutString+sIdent+" = "+sValue+"\r\n";
			}
			// Lines after the edit point are copied untrimmed; if the first loop already hit end
			// of file, this reads nothing.
			while (true){
				String sLine=reader.readLine();
				if (sLine==null)
					break;								
				sOutString=sOutString+sLine+"\r\n";
			}
			reader.close();
			// The file is only truncated and rewritten after the whole new content has been built
			// and the reader closed.
			BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sFileName, false),"utf-8"));
			bw.write(sOutString);
			bw.flush();
			bw.close(); 
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}finally{
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	    return true;
	}

	public static boolean deleteFile(String fileName) {
		File f=new File(fileName);
		return f.delete();		
	}
	/**
	* 删除文件夹
	* */
	public static void deleteDirectory(String path){
		File f=new File(path);
		deleteRecursive(f);
	}	
	/**
	 * Only an existing directory is handled; a plain file passed here is left alone. Children are
	 * deleted first because File.delete cannot remove a non-empty directory. Each delete result is
	 * ignored.
	 */
	public static void deleteRecursive(File f){
		if(f==null || !f.exists() || !f.isDirectory())
			return ;
		File list[] = f.listFiles();
		for(File tempF : list){
			if(tempF.isFile()){
				tempF.delete() ;
			}
			if(tempF.isDirectory()){
				deleteRecursive(tempF) ;
			}
		}
		f.delete() ;
	}	
	/**
	 * The connect timeout is nTimeOut milliseconds. The reply is a single read of at most 4096
	 * bytes decoded as gb2312, so only what arrives in that read is returned; end of stream gives
	 * "".
	 */
	static String sendMessage(String ip,int nPort,String sMessage,int nTimeOut){
		try {
			Socket s=new Socket();
			SocketAddress d=new InetSocketAddress(ip,nPort);
			s.connect(d,nTimeOut);
			OutputStream out=s.getOutputStream();
			byte[] bSend=sMessage.getBytes("gb2312");
			out.write(bSend);
			InputStream ss=s.getInputStream();
			DataInputStream in=new DataInputStream(ss);
			byte[] b=new byte[4096];	
			in.available();
			int nLen=in.read(b);
			if (nLen<0)
				nLen=0;
			String ret=new String(b,0,nLen,"gb2312");
			s.close();
			return ret;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	//有回应
	static String sendEncryptedMessage(String ip,int nPort,String sMessage,int nTimeOut){
		try {
			Socket s=new Socket();
			SocketAddress d=new InetSocketAddress(ip,nPort);
			s.connect(d,nTimeOut);
			OutputStream out=s.getOutputStream();
			byte[] bSend=sMessage.getBytes("gb2312");
			byte[] bData=StrCls.encryptBytes(bSend, bSend.length, "KEY_PLACEHOLDER_1", "KEY_PLACEHOLDER_2", 0);
			byte[] b=new byte[bData.length+2];
			System.arraycopy(bData, 0, b, 2, bData.length);
			// A 300-byte message gives header bytes 300%256=44 and 300/256=1.
			b[0]=(byte)(bSend.length%256);
			b[1]=(byte)(bSend.length/256);
			out.write(b);
			
			InputStream ss=s.getInputStream();
			DataInputStream in=new DataInputStream(ss);
			byte[] bRecv=new byte[4096];
			byte[] bBody=new byte[4096];
			in.available();
			int nLen=in.read(bRecv);
			if (nLen<=0){
				s.close();
				return "";
			}
			int nTotal=bRecv[1]*100+bRecv[0];
			// If the first read holds less than the header's length, one more read tries to fill
			// the rest of the 4096-byte buffer.
			if (nLen<nTotal && nLen<bRecv.length){
				int n=in.read(bRecv, nLen, bRecv.length-nLen);
				if (n>0)
					nLen=nLen+n;
			}
			if (nLen<2)
				return "";
			// The two header bytes are skipped, so nLen becomes the body length passed to
			// decryptBytes.
			System.arraycopy(bRecv, 2, bBody, 0, nLen-2);
			nLen=nLen-2;
			bData=StrCls.decryptBytes(bBody, nLen, "KEY_PLACEHOLDER_1", "KEY_PLACEHOLDER_2", false);
			String ret=new String(bData,0,nLen,"gb2312");
			s.close();
			return ret;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}	
	
	//发送小文件
	static boolean sendFileSmallHeader(String ip,int nPort,String sFileName,String sSendName,int nTimeOut){
		try {
			byte[] s=sSendName.getBytes("gb2312");
			long lSize=FileCls.getFileLength(sFileName);
			byte[] buffer=new byte[(int)lSize];  
		    FileInputStream in=new FileInputStream(sFileName);	    
		    long readbytes=in.read(buffer); 
		    in.close();
			byte[] bPacket=new byte[s.length+3+buffer.length];			
			bPacket[0]=(byte)(bPacket.length%256);
			bPacket[1]=(byte)(bPacket.length/256);
			System.arraycopy(s, 0, bPacket, 2, s.length);
			bPacket[2+s.length]=0;
			System.arraycopy(buffer, 0, bPacket, 3+s.length, buffer.length);
			Socket socket=new Socket();
			SocketAddress d=new InetSocketAddress(ip,nPort);
			socket.connect(d,nTimeOut);
			OutputStream out=socket.getOutputStream();
			out.write(bPacket);
			InputStream ss=socket.getInputStream();
			DataInputStream replyIn=new DataInputStream(ss);
			byte[] bReply=new byte[10];
			replyIn.available();
			int nLen=replyIn.read(bReply);
			socket.close();
			if (nLen>2 && bReply[2]==0)
				return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}	
	
	//发送大文件
	static boolean sendFileLargeHeader(String ip,int nPort,String sFileName,String sSendName,int nTimeOut){
		try {
			byte[] s=sSendName.getBytes("gb2312");
			long lSize=FileCls.getFileLength(sFileName);
			byte[] buffer=new byte[(int)lSize];  
		    FileInputStream in=new FileInputStream(sFileName);	    
		    long readbytes=in.read(buffer); 
		    in.close();
			byte[] bPacket=new byte[s.length+5+buffer.length];			
			bPacket[0]=(byte)(bPacket.length%100);
			bPacket[1]=(byte)(bPacket.length/100%100);
			bPacket[2]=(byte)(bPacket.length/10000%100);
			bPacket[3]=(byte)(bPacket.length/1000000);
			System.arraycopy(s, 0, bPacket, 4, s.length);
			bPacket[4+s.length]=0;
			System.arraycopy(buffer, 0, bPacket, 5+s.length, buffer.length);
			Socket socket=new Socket();
			SocketAddress d=new InetSocketAddress(ip,nPort);
			socket.connect(d,nTimeOut);
			OutputStream out=socket.getOutputStream();
			out.write(bPacket);
			InputStream ss=socket.getInputStream();
			DataInputStream replyIn=new DataInputStream(ss);
			byte[] bReply=new byte[10];
			replyIn.available();
			int nLen=replyIn.read(bReply);
			socket.close();
			if (nLen>2 && bReply[2]==0)
				return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;		
	}
	/**
	 * Returns -1 for a missing file (out is not cleared then) or a read error. Otherwise it clears
	 * out and collects the trimmed, non-blank, non-comment lines of the first matching section, in
	 * the default charset. An absent or empty section gives 0.
	 */
	public static int readIniSectionLines(String sFileName,String sSection,List<String> out){
		int nCount=-1;
		if (!fileExists(sFileName))
			return nCount;		
		out.clear();
		BufferedReader reader=null;
		try {
			reader=new BufferedReader(new FileReader(sFileName));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return nCount;
		}
		boolean bFound=false;
		try {
			while (true){
				String sLine=reader.readLine();
				if (sLine==null)
					break;
				sLine=sLine.trim();
				if (sLine.length()==0||sLine.indexOf("//")==0)
					continue;		
				if (sLine.equalsIgnoreCase("["+sSection+"]")){
					bFound=true;
					continue;
				}
				if (!bFound)
					continue;
				if (sLine.charAt(0)=='[')
			    	break;
				out.add(sLine);
			}
			nCount=out.size();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		return nCount;
	}

	/**
	 * nTimeOut is in seconds for the connect timeout only. The result is the number of bytes
	 * written to dst, and any exception returns 0, the same result as an empty download.
	 */
	public static int downloadFile(String src,String dst,int nTimeOut){
		try{
		int count;
		int nRet=0;
		URL url = new URL(src);
		URLConnection conn =url.openConnection();
		conn.setConnectTimeout(nTimeOut*1000);
		conn.connect();
		//下载这个URL
		InputStream input = new BufferedInputStream(conn.getInputStream());
		OutputStream output = new FileOutputStream(dst);
		byte data[] = new byte[1024];
		while ((count = input.read(data)) != -1) {
			nRet=nRet+count;//这里的长度需要自己计算 或使用conn.getContenLength()
			output.write(data, 0, count);
		}
		output.flush();
		output.close();
		input.close();
		return nRet;
		}catch(Exception e){
			return 0;
		}
	}	
	/**
	 * An IP literal comes back as given; an unresolvable name gives "".
	 */
	public static String resolveHostAddress(String host){
		try {
			InetAddress x=InetAddress.getByName(host);
			return x.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return "";
		}		
	}
	/**
	 * Returns bare names, not paths, matched by a case-sensitive substring test; an empty part
	 * matches every entry. dir must be an existing directory, because listFiles returns null
	 * otherwise and the loop would throw.
	 */
	public static List<String> listFilesContaining(String dir,String part){
		List<String> l=new ArrayList<String>();
		File f=new File(dir);
		for(File sf : f.listFiles()){
			if (sf.getName().indexOf(part)>=0)
				l.add(sf.getName());				
		}
		return l;
	}	
	/**
	 * dst is created empty before the source is checked, so a missing src still leaves an empty
	 * dst. An existing dst is overwritten.
	 */
	public static void copyFile(String src, String dst){
	          int bytesum = 0;  
	          int byteread = 0;  
	          File oldfile =new File(src);
	          File nf=new File(dst);
	          try {  
	              if (!nf.exists())
	                  nf.createNewFile();
	              if (oldfile.exists()) { //文件存在时  
	                  InputStream inStream = new FileInputStream(src); //读入原文件  
	                  FileOutputStream fs = new FileOutputStream(dst);  
	                  byte[] buffer = new byte[1444];  
	                  while ( (byteread = inStream.read(buffer)) != -1) {  
	                      bytesum += byteread; //字节数 文件大小  
	                      fs.write(buffer, 0, byteread);  
	                  }  
	                  inStream.close();  
	                  fs.close();
	              }  
	          }  
	          catch (Exception e) {  
	        	  e.printStackTrace();
	          }  		
	}
	/**
	 * Sends "DownFile|" plus the URL in gb2312 with a timeout of nTimeOut seconds, waits 100 ms,
	 * then reads a 4-byte header. A literal "fail" header returns false. Otherwise the header
	 * gives the file size, and data is written until that many bytes have arrived; end of stream
	 * before that returns false and leaves the partial file.
	 */
	public static boolean downloadRemoteFile(String sRemoteIP,int nRemotePort,
            String sRemoteFileUrl,String sLocalFileName,int nTimeOut){
		try {
			Socket s=new Socket();
			SocketAddress d=new InetSocketAddress(sRemoteIP,nRemotePort);
			s.connect(d,nTimeOut*1000);
			OutputStream out=s.getOutputStream();
			String s1="DownFile|"+sRemoteFileUrl;
			byte[] b=s1.getBytes("gb2312");
			out.write(b);
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			InputStream ss=s.getInputStream();
			DataInputStream in=new DataInputStream(ss);
			byte[] bHeader=new byte[4];
			in.available();
			int n=in.read(bHeader);
			if (bHeader[0]=='f' && bHeader[1]=='a' && bHeader[2]=='i' && bHeader[3]=='l')
				return false;
			int b0=StrCls.getByte(bHeader[0]);
			int b1=StrCls.getByte(bHeader[1]);
			int b2=StrCls.getByte(bHeader[2]) ;
			int b3=StrCls.getByte(bHeader[3]);
			
			// The size is big-endian: header bytes 0, 0, 4, 0 give 4*256 = 1024.
			int nFileSize = b0*16777216+b1*65536+b2*256+b3;
		
			FileOutputStream output = new FileOutputStream(sLocalFileName);
			byte data[] = new byte[8196];  				  		    			
			int nRecv=0;
			while (true){
				n=in.read(data);
				if (n==-1){
					output.flush();
					output.close();
					s.close();
					return false;
				}
				nRecv=nRecv+n;
				output.write(data, 0, n);
				// Each chunk is written whole before this check, so any bytes received past
				// nFileSize in the last read are also written to the file.
				if (nRecv>=nFileSize)
					break;
			}
			output.flush();
			output.close();
			s.close();
			return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
