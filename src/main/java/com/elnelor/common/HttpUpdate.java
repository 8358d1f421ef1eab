/*
 * Brings a local folder in line with a remote file list, fetching one file at a time on a new
 * thread. checkUpdate compares the local list file's length with a size the caller supplies; on a
 * mismatch it fetches the list first, otherwise it parses the list and sums the bytes still
 * missing. start downloads the first pending file, and each finished DownloadTask calls
 * onDownloadFinished, which marks the entry and chains to the next. Listeners get a null view and,
 * on the download path, run on the worker thread.
 */
package com.elnelor.common;

import android.view.View;

import com.elnelor.fsui.anUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class HttpUpdate {
	public View.OnClickListener onDoneListener = null;
	public View.OnClickListener onCheckListener = null;
	/**
	 * Downloads one URL to one path and reports to onDownloadFinished; updateProgress reads
	 * downloaded while the copy runs.
	 */
	class DownloadTask implements Runnable {
		private String url;
		private String fileName;
		public int downloaded =0;
		public DownloadTask(String urlStr, String filePathName) {
			url = urlStr;
			fileName = filePathName;
		}
		@Override
		public void run() {
		  try {
		      int rz  =  downloadFile(url,fileName,30);
		      if (rz>0 ) {
		    	  String ext = FileCls.getFileExtension(fileName);
		    	  if ( ext.equals("txt")==true || ext.equals("ini")==true ) {
		    		  // A txt or ini result under 4096 bytes that holds an HTML error page is
		    		  // deleted, so the page is not kept as data.
		    		  if ( rz<1024*4 ) { //is 404 info
		    			  String txt = FileCls.readText(fileName);
		    			  if ( txt.indexOf("404 Not Found")>=0 || txt.indexOf("<!DOCTYPE HTML PUBLIC")>=0 ) { 
		    				  FileCls.deleteFile(fileName);
		    			  }
		    		  }
		    	  }
		      }
	  		  // The byte count goes through StrCls.intToBool as the success flag.
	  		  onDownloadFinished(fileName,StrCls.intToBool(rz));
		  } catch (Exception e) {
			  onDownloadFinished(fileName,false);
			  e.printStackTrace();
		  }
		}
		/**
		 * Returns the bytes written, or 0 when anything throws; the connect timeout is in
		 * milliseconds, so 30 becomes 30000.
		 */
		int downloadFile(String urlStr,String path,int timeoutSec) {
		    int count = 0;
		    try {
		            URL url = new URL(urlStr);
		            URLConnection conn = url.openConnection();
		            conn.setConnectTimeout(timeoutSec*1000);
		            conn.connect();                                 // 取得输入流，并使用Buffer读取
		            BufferedInputStream bis= new BufferedInputStream(url.openStream());        // 建立一个新的文件
		            FileOutputStream fos = new FileOutputStream(path);
		            byte data[] = new byte[1024];                   //保存抓取的数据
		            int bytesRead = 0;
		            while((bytesRead = bis.read(data))!=-1) {
		                        downloaded += bytesRead;
		                        fos.write(data,0, bytesRead);			                                                    
		            }
		            fos.flush();
		            fos.close();  
		            bis.close();
		            return downloaded;
		    } catch(Exception e) {
		    }
		    return count;                                          // excuted when error occured
		}
	}
	/**
	 * localPath is prefixed to file names as-is, so it needs its own trailing separator.
	 */
	public HttpUpdate(String remoteUrl,String localPath,String fileListFile) {
		this.remoteUrl = remoteUrl;
		this.localPath = localPath;
		this.fileListFile = fileListFile;
		currentIndex = 0;
		downloadedSize = 0;
		fileCount =0;
		progress =0;
		enabled = true;
		maxRetries = 3;
		retryCount = 0;
	}
	/**
	 * Drops directories from the path, so every local file lands flat in localPath.
	 */
	String buildLocalPath(String filePathName) {
		String fileName = FileCls.getFileName(filePathName);
		return localPath + fileName;
	}
	/**
	 * Resets retryCount for a fresh budget of passes. Returns -1 while the list is re-fetched, its
	 * result arriving later through onCheckListener; otherwise returns the bytes to download.
	 */
	public int checkUpdate(int remoteSize) {
		retryCount = 0;
		String remoteFile = remoteUrl + fileListFile;
		String localFile = buildLocalPath(fileListFile);
		int localSize = FileCls.getFileLength(localFile);
		if ( localSize<=0 || localSize != remoteSize ) { // update fileList
			startDownload(remoteFile,localFile);
			return -1;
		} else {
			int rz;
			loadFileList();
			rz = computeUpdateSize();
			if (onCheckListener!=null) {
				onCheckListener.onClick(null);
			}
			return rz;
		}
	}

	public int checkUpdate(String remoteUrl,String localPath,String fileListFile,int remoteSize) {
		this.remoteUrl = remoteUrl;
		this.localPath = localPath;
		this.fileListFile = fileListFile;
		return checkUpdate(remoteSize);
	}
	/**
	 * Each call replaces downloader, so updateProgress sees only the latest transfer.
	 */
	void startDownload(String remoteFile,String localFile) {
		downloader = new DownloadTask(remoteFile,localFile);
		Thread th = new Thread( downloader);
		th.start();
	}
	/**
	 * Lines shorter than two characters are skipped, the first line starting with '[' ends the
	 * list, and lines starting with // are skipped; field 0 is split into directory and file name,
	 * field 1 is the size.
	 */
	int loadFileList() {
		String localFile = buildLocalPath(fileListFile);
		fileList.clear();
		List<String> list;
		list = new ArrayList<String> ();
		FileCls.readLines(localFile, list);
		for ( int i=0; i<list.size(); i++ ) {
			String line = list.get(i).trim();
			if ( line.length()<2 ) continue;
			if ( line.charAt(0) == '[' ) break;
			if ( line.length()<2 || line.charAt(0)!='/' || line.charAt(1)!='/' ) {
				FileEntry it = new FileEntry();
				String [] ss = StrCls.splitPadded(line,"|",10);
				it.fileName = FileCls.getFileName(ss[0]);
				it.size = StrCls.parseInt(ss[1]);
				it.remotePath = FileCls.getDirectoryPath(ss[0]);
				fileList.add(it);
			}
		}
		fileCount = fileList.size();
		return fileList.size();
	}
	/**
	 * Sets each entry's needsUpdate, stores pendingCount and returns the summed sizes of pending
	 * entries.
	 */
	int computeUpdateSize() {
		String localPathName;
		int localSize;
		FileEntry it;
		totalSize = 0;
		String extpart;
		int pendingFiles =0;
		for ( int i=0; i<fileCount; i++ ) {
			it = fileList.get(i);
			localPathName = localPath + it.fileName;
			extpart = FileCls.getFileExtension(it.fileName);
			localSize = FileCls.getFileLength(localPathName);
			// For ini and txt files missing locally, anUtils.writeRawToFile writes them out before
			// they are measured again.
			if ( extpart.equals("mp3")==false && extpart.equals("mp4")==false && extpart.equals("png")==false && extpart.equals("jpg")==false ) {
				if ( localSize<=0 && (extpart.equals("ini")==true||extpart.equals("txt")==true ))  {
					anUtils.writeRawToFile(it.fileName, localPathName);
					localSize = FileCls.getFileLength(localPathName);
				}
			} else {
				// Integer math: a listed size of 1000 needs more than 900 local bytes; otherwise a
				// positive anUtils.getRawSize also counts as present.
				if ( localSize > it.size*9/10  ) {
					localSize = it.size;
				} else {						
					localSize = anUtils.getRawSize(it.fileName);
					if ( localSize>0) localSize = it.size;
				}
			}
			if ( it.size == localSize ) {
				it.needsUpdate = false;
			} else {
				it.needsUpdate = true;
				pendingFiles++;
				totalSize += it.size;
			}
		}
		pendingCount = pendingFiles;
		return totalSize;
	}
	public int pendingCount;
	public int totalSize;
	/**
	 * Status becomes 2 when the local length equals the listed size, else 3. A name with no
	 * matching entry starts no further download.
	 */
	void onDownloadFinished(String filePathName,boolean ok) {
		String fileName = FileCls.getFileName(filePathName);
		String listFileName = FileCls.getFileName(this.fileListFile);
		if ( fileName.equals(listFileName) == false ) {
			for ( int i=0; i< fileList.size(); i++ ) {
				FileEntry it = fileList.get(i);
				if ( it.fileName.equals(fileName) == false ) continue;
				int localSize = FileCls.getFileLength(localPath+it.fileName);
				if ( localSize == it.size ) 
					it.status = 2;
				else 
					it.status = 3;
				downloadNext();
				break;
			}
		} else {
			loadFileList();
			computeUpdateSize();
			if (onCheckListener!=null) {
				onCheckListener.onClick(null);
			}
		}
	}
	/**
	 * Returns fileCount when no later entry needs updating.
	 */
	int findNextUpdate() {
		int index = -1; 
		for ( int i=currentIndex+1; i<fileCount; i++ ) {
			if ( fileList.get(i).needsUpdate ==true ) {
				index = i;
				break;
			}
		}
		if (index<0) index = fileCount;
		return index;
	}
	/**
	 * Each exhausted pass counts a retry; onDoneListener fires once nothing is pending or the
	 * third pass ends, otherwise another pass starts from index 0.
	 */
	void downloadNext() {
		currentIndex = findNextUpdate();
		if ( currentIndex>=fileCount ) {
			retryCount++;
			updateProgress();
			if ( retryCount < maxRetries ) {
				if (computeUpdateSize()==0) {
					if (onDoneListener!=null) {
						onDoneListener.onClick(null);
					}
				} else
					start();
			} else {
				if (onDoneListener!=null) {
					onDoneListener.onClick(null);
				}
			}
		} else {
			FileEntry it = fileList.get(currentIndex);
			String remoteFile = remoteUrl + it.remotePath + it.fileName;
			String localFile = localPath + it.fileName;
			startDownload(remoteFile,localFile);
		}
	}
	public void start() {
		// Setting -1 first makes findNextUpdate scan from index 0.
		currentIndex = -1;
		currentIndex = findNextUpdate();
		if ( currentIndex<fileCount ) {
			FileEntry it = fileList.get(currentIndex);
			String remoteFile = remoteUrl + it.remotePath + it.fileName;
			String localFile = localPath + it.fileName;
			startDownload(remoteFile,localFile);
			startTime = StrCls.currentUnixSeconds();
		}
	}
	/**
	 * Pending sizes before currentIndex plus the current task's bytes, as a percentage of
	 * totalSize capped at 100; 500 of 2000 gives 25.
	 */
	public int updateProgress() {
		int size =0;
		for ( int i=0; i < currentIndex; i++ ) {
			if ( fileList.get(i).needsUpdate ) size += fileList.get(i).size;
		}
		size += downloader.downloaded;
		downloadedSize = size;
		progress = (int) (100.0f * ((float) size / totalSize));
		if (progress > 100) progress = 100;
		return progress;
	}
	long startTime;
	List<FileEntry> fileList =  new ArrayList<FileEntry> ();
	String remoteUrl;
	String localPath;
	String fileListFile;
	int downloadedSize;
	int currentIndex;
	int fileCount;
	int progress;
	boolean enabled;
	int maxRetries;
	int retryCount;
	private DownloadTask downloader;
}
