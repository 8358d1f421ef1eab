/*
 * Stores license and payment state in key.ini under the app path, in a section named by the BundId
 * value read from main_book.ini. A device id is saved on first construction and reused afterwards,
 * and it keys StrCls.encrypt and StrCls.decrypt for the ServiceRight and ScanPay values. Every
 * getter re-reads the file and every setter writes at once, so only bundleId and deviceId are held
 * in memory.
 */
package com.elnelor.common;

import com.elnelor.struct.SCAN_PAY_INFO;

public class KeyData {
	public KeyData(String _appPath,String _deviceId) {
    	keyFile = _appPath + "key.ini";
    	String bookFile = _appPath + "main_book.ini";
    	bundleId = FileCls.readIniValue(bookFile, "AppInfo", "BundId", "");
    	// The argument is used only when key.ini has no stored deviceId, so later runs keep the
    	// first id and its encrypted values stay readable.
    	String tmp = FileCls.readIniValue(keyFile, "System", "deviceId", "");
    	if ( StrCls.isEmpty(tmp) ) {
    		FileCls.writeIniValue(keyFile, "System", "deviceId", _deviceId);
    		deviceId = _deviceId;
    	} else {
    		deviceId = tmp;
    	}
    }
	
	String readValue(String section,String item,String defValue) {
    	return FileCls.readIniValue(keyFile, section, item, defValue);
    }
    /**
     * The default is turned into text so readIniValue can fall back to it before parsing.
     */
    int  readValue(String section,String item,int defValue) {
    	return StrCls.parseInt( readValue(section,item,StrCls.intToString(defValue)) );
    }
    void writeValue(String section,String item,String value) {
    	FileCls.writeIniValue(keyFile, section, item, value);
    }
    void writeValue(String section,String item,int value) {
    	writeValue(section,item,StrCls.intToString(value));
    }
    /**
     * A missing entry is read as the empty string and decrypted with deviceId before parsing.
     */
    public int getServiceRight() {
    	String rz;
    	rz = readValue(bundleId,"ServiceRight","");
    	rz = StrCls.decrypt(rz, deviceId);
    	return StrCls.parseInt(rz);
    }
    /**
     * Hands the decoded value and rightId to StrCls.testBit.
     */
    public boolean checkServiceRight(int rightId) {
    	int rights = getServiceRight();
    	return StrCls.testBit(rights, rightId); 
    }
    /**
     * Only serviceRight is encrypted; payType and transId are written as plain text.
     */
    public void saveLicense(int payType,int serviceRight,String transId) {
    	String tmp;
    	tmp = StrCls.intToString(serviceRight);
    	tmp = StrCls.encrypt(tmp,deviceId);
    	writeValue(bundleId,"ServiceRight",tmp);
    	writeValue(bundleId,"payType",StrCls.intToString(payType));
    	writeValue(bundleId,"transId",transId);
    }
    public int getPayType() {
    	return StrCls.parseInt(readValue(bundleId,"payType","0"));
    }
    public String getTransId() {
    	return readValue(bundleId,"transId","");
    }
    public void clearScanPay() {
    	writeValue(bundleId,"ScanPay","");
    }
    public void saveScanPay(SCAN_PAY_INFO info) {
    	String data;
    	// Fourteen fields in a fixed order that loadScanPay reads back by index 0 to 13; a change
    	// here must be matched there.
    	data = String.format("%s|%s|%d|%d|%s|%d|%s|%s|%s|%d|%d|%s|%s|%s",
    			info.payerAccount,
    			info.merchantName,
    			info.quantity,
    			info.payAmount,
    			info.orderNo,
    			info.scanCount,
    			info.payerName,
    			info.qrCode,
    			info.qrUrl,
    			info.payState,
    			info.timestamp,
    			info.price,
    			info.remark,
    			info.receiverName
    			);
    	data = StrCls.encrypt(data, deviceId);
    	writeValue(bundleId,"ScanPay",data);
    }
    public SCAN_PAY_INFO loadScanPay() {
    	String data;
    	data = readValue(bundleId,"ScanPay","");
    	// A missing entry, or one emptied by clearScanPay, yields null.
    	if ( data.equals("") ) return null;
    	SCAN_PAY_INFO info = new SCAN_PAY_INFO();
    	data = StrCls.decrypt(data, deviceId);
    	String [] arr = StrCls.splitPadded(data, "|", 20);
    	info.payerAccount = arr[0];
		info.merchantName = arr[1];
		info.quantity = StrCls.parseInt(arr[2]);
		info.payAmount = StrCls.parseInt(arr[3]);
		info.orderNo = arr[4];
		info.scanCount = StrCls.parseInt(arr[5]);
		info.payerName = arr[6];
		info.qrCode=arr[7];
		info.qrUrl=arr[8];
		info.payState = StrCls.parseInt(arr[9]);
		info.timestamp = StrCls.parseInt(arr[10]);
		info.price = arr[11];
		info.remark = arr[12];
		info.receiverName = arr[13];
    	return info;
    }

    public  int getAdType() {
    	return  readValue(bundleId,"ADType",0);
    }
    public  void setAdType( int adType) {
    	writeValue(bundleId,"ADType",adType);
    }
    public int getFirstRunTime() {
    	String s =  readValue(bundleId,"FirstRunTime","0");
    	return StrCls.parseIntOr(s,0);
    }
    public void setFirstRunTime(int firstTime) {
    	writeValue(bundleId,"FirstRunTime", Integer.toString(firstTime));
    }
    public int getCurTime() {
    	return StrCls.parseIntOr(readValue(bundleId,"CurTime","0"),0);
    }
    public void setCurTime(int curTime) {
    	writeValue(bundleId,"CurTime",Integer.toString(curTime));
    }
    public void setFreeLesson(String lessons) {
    	writeValue(bundleId,"FreeLesson",lessons);
    }
    public String getFreeLesson() {
    	return readValue(bundleId,"FreeLesson","");
    }

	public String getDeviceId() {
		return deviceId;
	}
    public String bundleId;
    public String deviceId;
    public String keyFile;

}
