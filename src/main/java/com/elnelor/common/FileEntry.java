/*
 * Plain holder for one file-list entry; computeUpdateSize and onDownloadFinished set needsUpdate
 * and status.
 */
package com.elnelor.common;

class FileEntry {
	public String fileName;
	public String remotePath;
	public int size;
	public boolean needsUpdate;
	public int status;
}
