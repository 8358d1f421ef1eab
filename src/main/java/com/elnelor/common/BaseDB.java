/*
 * Keeps the app's local data in text-file tables (purchases, transaction log, products, shop,
 * suggestions) and in three ini stores (sysconfig through ConfigFile, user.ini, and the account
 * config file), all under the static data directory. initialize must run before the other methods;
 * it opens and registers each table, first letting checkTable rebuild any file whose layout
 * differs from the expected field list. Registered tables are looked up by name for syncing:
 * getRecord takes the next pending event of a table, and removeRecord, flagRecord and the update
 * methods act on that table afterwards. The purchase, suggestion and log writers append or update
 * rows, and several then call syncClient to mark the client busy.
 */
package com.elnelor.common;

import com.elnelor.struct.PRODUCT_INFO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseDB{
	String serverHost;
	String serverToken;
	public String userName;
	String deviceId;
	String appName;
	/**
	 * Shared by every instance; it is both the path prefix for all files and the marker of which
	 * directory was last initialized.
	 */
	public  static    String dataDir = ""; 
	/**
	 * Registered tables in registration order; findTable, getActiveTableNames and deleteDataFiles
	 * walk this list.
	 */
	List<CTextDB> tables=new ArrayList<CTextDB>();
	public  BaseClient client;
	CTextDB productTable= new CTextDB(); 
	CTextDB purchaseTable= new CTextDB(); 
	CTextDB shopTable= new CTextDB(); 
	CTextDB transLogTable=new CTextDB();
	CTextDB suggestTable=new CTextDB();;
	String accountConfigFile= "account_config.ini";
	ConfigFile sysConfig=new ConfigFile();
	int serverPort=0;

	void registerTable(CTextDB table) {
		if (table==null) return;
		tables.add(table);
	}	
	protected  void initialize(String dir, String appName,String  userName, String startIP, String deviceIDen,String deviceID,String serverHost,int serverPort,BaseClient client) {
		// Runs only when dir differs from the current static dataDir, so a repeated call with the
		// same dir, even on another instance, leaves every field and table of that instance
		// untouched.
		if (!dataDir.equals(dir)) {
			dataDir=dir;
			this.appName=appName;
			this.userName=userName;
			this.deviceId=deviceID;
	
			this.serverHost=serverHost;
			this.deviceId = deviceID;
			this.client=client;
			this.serverPort=serverPort;
			sysConfig.load(dataDir+"sysconfig.ini");
			checkTable(dataDir+"Purchase.ini","Purchase","TransId,ProductId,Golden,Price,Profit,AppName,UserName,TransTime,Memo,Status");
			registerTable(purchaseTable);
			purchaseTable.openFile(dataDir+"Purchase.ini");
			purchaseTable.openTable("Purchase");
			checkTable(dataDir+"TransLog.ini","TransLog","UserName,AppName,Operate,addGolden,Golden,TransID,Memo");
			registerTable(transLogTable);
			transLogTable.openFile(dataDir+"TransLog.ini");
			transLogTable.openTable("TransLog");
			// Product and shop files are opened as found, without a layout check or rebuild.
			registerTable(productTable);
			productTable.openFile(dataDir+"product.ini");
			productTable.openTable("Product");
			
			registerTable(shopTable);
			shopTable.openFile(dataDir+"shop.ini");
			shopTable.openTable("Shop");
		
			checkTable(dataDir+"Suggest.ini","Suggest","UserName,AppName,Msg");
			registerTable(suggestTable);
			suggestTable.openFile(dataDir+"Suggest.ini");
			suggestTable.openTable("Suggest");
			suggestTable.logEvents = true;
			suggestTable.versioned = true;

		
		}
	}

	boolean checkTable(String dbFile,String tableName, String fieldStructure) {
		return checkTable(dbFile,tableName, fieldStructure,"");
	}
	/**
	 * Returns true only when the file and table open and the table's field names, minus the last
	 * four, joined with commas equal fieldStructure; for Suggest the first fieldCount-4 names must
	 * read exactly "UserName,AppName,Msg". Otherwise the table is created, and on a layout
	 * mismatch also emptied, and false is returned.
	 */
	boolean checkTable(String dbFile,String tableName, String fieldStructure,String versionControlFields) {	
		boolean result = false;
		CTextDB table=new CTextDB();
		if (!table.openFile(dbFile)) {
			table.createTable(tableName, fieldStructure, versionControlFields);
		}else if (!table.openTable(tableName)) {
			table.createTable(tableName, fieldStructure, versionControlFields);
		}else {
			String name = StrCls.join(table.fieldNames,",",table.fieldCount - 4);
			if (!name.equals(fieldStructure)) {
				table.createTable(tableName, fieldStructure, versionControlFields);
				table.deleteAll();
			} else
				result = true;
		}
		return result;
	}
	/**
	 * Each registered table's file name is built from its table name, not from the path it was
	 * opened with.
	 */
	public void deleteDataFiles() {
		for (int i = 0; i < tables.size(); i++) {
			FileCls.deleteFile(dataDir+tables.get(i).tableName + ".ini");
		}
		FileCls.deleteFile(dataDir+"user.ini");
		FileCls.deleteFile(dataDir+"sysconfig.ini");
	}

	/**
	 * Case-insensitive match on the table name; the first registered match wins and null means
	 * none.
	 */
	CTextDB findTable(String tableName) {
		CTextDB result = null;
		for (int i = 0; i < tables.size(); i++) {
			CTextDB table = tables.get(i);
			if (StrCls.compareIgnoreCase(table.tableName, tableName) == 0) {
				result = table;
				break;
			}
		}
		return result;
	}

	/**
	 * The caller's array must have a slot for every table with logEvents set; the return value is
	 * how many slots were filled, from index 0.
	 */
	int getActiveTableNames(String[] names) {
		int j = 0;
		for (int i = 0; i < tables.size(); i++) {
			if (tables.get(i).logEvents) {
				names[j] = tables.get(i).tableName;
				j = j + 1;
			}
		}
		return j;
	}

	/**
	 * Returns "" when the table is unknown, has no pending event, or the event's record no longer
	 * exists; in that last case the stale event is dropped so the next call can move on.
	 */
	public synchronized String getRecord(String senderTableName) {
		String result = "";
		CTextDB senderTable = findTable(senderTableName);
		if (senderTable == null)  
			return result; 
		String recordInfo = senderTable.peekEvent();
		if (recordInfo.equals("")) return result;
		// The event text is padded to 10 or more parts: action, time, RecID, version, table name,
		// and the rest.
		String[] fields = StrCls.splitPadded(recordInfo, senderTable.SEPARATOR, 10);
		String action = fields[0];
		String opertime = fields[1];
		String recID = fields[2];
		String versionNo = fields[3];
		String tableName = fields[4];
		// find positions the table on the record, so rawValue below is that record's stored text.
		if (!senderTable.find("RecID", recID)) {
			senderTable.removeEvent(recID);
		} else
			result = action + senderTable.ESCAPE + opertime + senderTable.ESCAPE + recID
					+ senderTable.ESCAPE + versionNo + senderTable.ESCAPE
					+ tableName+ senderTable.ESCAPE + senderTable.rawValue;
		return result;
	}
	synchronized void removeRecord(String tableName,String recID) {
		CTextDB table = findTable(tableName);
		if (table == null) return;
		table.removeEvent(recID);
		// Sent TransLog rows are deleted locally; event logging is switched off for the delete so
		// it does not queue a new event, then set to true whatever it was before.
		if (tableName.equalsIgnoreCase("TransLog")) {
			if (table.find("RecID", recID)) {
				table.logEvents = false;//剔除删除事件记录
				table.deleteCurrent();
				table.logEvents = true;
			}
		}
	
		
	}

	synchronized void flagRecord(String tableName, String recID) {
		CTextDB table = findTable(tableName);
		if (table == null) return;
		table.touchEvent(recID);
	}

	
	synchronized void updateRecordField( String tableName, String refID, String values) {
		CTextDB table = findTable(tableName);
		if (table == null) return;
		table.upsertRecord(tableName, refID, values);
	}

	/**
	 * Only the first row whose checkField equals checkValue is changed; touch is passed through to
	 * update.
	 */
	synchronized void updateRecordIf( String updateTableName, String updateField, String newValue, String checkField, String checkValue, boolean touch) {
		CTextDB table = findTable(updateTableName);
		if (table == null) return;
		if (!table.find(checkField, checkValue)) return;
		table.setField(updateField, newValue);
		table.update(touch);
	}


	/**
	 * The cursor is moved to the first row before logInsert is called on the table.
	 */
	void refreshTable( String tableName) {
		CTextDB table = findTable(tableName);
		if (table == null) return;
		table.first();
		table.logInsert();
	}
	
	public String getSystemString(String key,String defaultValue) {
		return sysConfig.getString("System",key, defaultValue);
	}
	public int getSystemInt(String key,int defaultValue) {
		return sysConfig.getInt("System",key,defaultValue);
	}
	/**
	 * System settings are saved to sysconfig.ini on every set; user and account settings below are
	 * read and written straight from their ini files on each call.
	 */
	public void setSystemString(String key,String value) {
		sysConfig.setString("System",key, value);
		sysConfig.save();
	}
	public void setSystemInt(String key,int value) {
		sysConfig.setInt("System",key,value);
		sysConfig.save();
	}
	
	public String getUserString(String key,String defaultValue) {
		return FileCls.readIniValue(dataDir+"user.ini","System",key, defaultValue);
	}
	
	public void setUserString(String key,String value) {
		FileCls.writeIniValue(dataDir+"user.ini", "System",key, value);
	}
	public int getUserInt(String key,int defaultValue) {
		return FileCls.readIniInt(dataDir+"user.ini","System", key, defaultValue);
	}
	public void setUserInt(String key,int value) {
		FileCls.writeIniInt(dataDir+"user.ini", "System",key, value);
	}
	
	public String getConfigString(String section,String key,String defaultValue) {
		return FileCls.readIniValue(dataDir+accountConfigFile,section,key, defaultValue);
	}
	
	public void setConfigString(String section,String key,String value) {
		FileCls.writeIniValue(dataDir+accountConfigFile, section,key, value);
	}
	public int getConfigInt(String section,String key,int defaultValue) {
		return FileCls.readIniInt(dataDir+accountConfigFile,section, key, defaultValue);
	}
	public void setConfigInt(String section,String key,int value) {
		FileCls.writeIniInt(dataDir+accountConfigFile, section,key, value);
	}
	
	  /**
	   * True when the bit at ctrlRightIndex of the CtrlRight mask from sysconfig is nonzero; a
	   * missing key gives mask 0, so every right is off.
	   */
	  public boolean hasCtrlRight(int ctrlRightIndex)
	    {
	        boolean result = false;
	        int ctrl=getSystemInt("CtrlRight", 0);
	        int vaule = StrCls.getBit(ctrl, ctrlRightIndex);
	        result = (vaule != 0);
	        return result;
	    }
	    /**
	     * Reads the mask from sysconfig but writes the result to user.ini.
	     */
	    void setCtrlRight( int ctrlRightIndex)
	    {
	        int ctrl=getSystemInt("CtrlRight", 0);
	        int value = StrCls.setBit(ctrl, ctrlRightIndex, 1);
	        FileCls.writeIniInt(dataDir+"user.ini", "System","CtrlRight", value);
	    }
	    
	    /**
	     * Fills the log table's field buffer and appends one row; it does not call syncClient.
	     */
	    void logTransaction(String operate,int addGolden,int golden,String transId,String memo)
	    {
	    	transLogTable.setField("AppName",appName);
	    	transLogTable.setField("UserName",userName);
	    	transLogTable.setField("Operate",operate);
	    	transLogTable.setField("addGolden",addGolden);
	    	transLogTable.setField("Golden",golden);
	    	transLogTable.setField("TransID",transId);
	    	transLogTable.setField("Memo",memo);
	    	transLogTable.appendRecord();
	    }
	    
	    void syncClient() {
	    	if (client==null) return;
	    	client.markBusy();
	    }
	    /**
	     * The table is reopened first, then the three fields are set and the row is appended.
	     */
	    public void addSuggestion(String value) {
	    	suggestTable.openTable("Suggest");
	    	suggestTable.setField("AppName",appName);
	    	suggestTable.setField("UserName",userName);
	    	suggestTable.setField("Msg",value);
	    	suggestTable.appendRecord();
	    	syncClient();
	    }

	    public int loadProducts(List<PRODUCT_INFO> productList)
	    {
	        // One code per product row in table order. The default "15,15,25" gives codes only for
	        // the first three rows; later rows get "".
	        String priceList=getSystemString("priceList", "15,15,25");
	        String[] names = StrCls.splitPadded(priceList,",", 3);
	        // The list is emptied first, so it ends up holding exactly the current Product rows,
	        // and their count is returned.
	        productList.clear();
	        int i = 0;
	        productTable.openTable("Product");
	        while (!productTable.isEof())
	        {
	        	PRODUCT_INFO product=new PRODUCT_INFO();
	        	product.productName=productTable.getField("ProductId");
	        	product.stock=productTable.getInt("ServiceRight");
	        	product.title=productTable.getField("Title");
	        	product.imageName=productTable.getField("Image");
	        	product.price=productTable.getField("URL");
	        	product.stock=productTable.getInt("serviceRight");
	        	product.productCode=i < names.length ? names[i] : "";
	        	productList.add(product);
	            i = i + 1;
	            productTable.next();
	        }
	        return productList.size();
	    }
	    /**
	     * A shop row matches when its productId is a prefix of productName: a row "gold" matches
	     * "gold100". The first match in table order wins; a row with an empty productId matches
	     * any name, and "" comes back when nothing matches.
	     */
	    public String lookupProductField( String productName, String fieldName)
	    {
	        String result = "";
	        shopTable.first();
	        while (!shopTable.isEof())
	        {
	            String localproductName=shopTable.getField("productId");
	            if (localproductName.length() > productName.length())
	            {
	            	shopTable.next();
	                continue;
	            }
	            String sub = productName.substring(0,localproductName.length());
	            if (localproductName.equals(sub))
	            {
	                result = shopTable.getField(fieldName);
	                return result;
	            }
	            shopTable.next();
	        }
	        return result;
	    }
	    /**
	     * A non-empty transId is the lookup key, otherwise productId. A found row only gets Status
	     * and Memo; otherwise a full row is added, stamped with the current time.
	     */
	    void savePurchase(String transId, String productId, int golden, String price, String profit, int status, String memo)
	    {
	    	purchaseTable.openTable("Purchase");
	        boolean exists = false;
	        if (!transId.equals(""))
	        {
	            exists= purchaseTable.find("TransId", transId);
	        }else {
	            exists= purchaseTable.find("ProductId", productId);
	        }
	        if (exists)
	        {
	            purchaseTable.setField("Status", status);
	            purchaseTable.setField("Memo", memo);
	            purchaseTable.update();
	        }
	        else
	        {
	            purchaseTable.setField("TransId", transId);
	            purchaseTable.setField("ProductId", productId);
	            purchaseTable.setField("Golden", golden);
	            purchaseTable.setField("Price", price);
	            purchaseTable.setField("Profit", 0);
	            purchaseTable.setField("UserName", userName);
	            purchaseTable.setField("TransTime", StrCls.formatDateTime(new Date()));
	            purchaseTable.setField("Status", status);
	            purchaseTable.setField("Memo", memo);
	            purchaseTable.appendRecord();
	        }
	        syncClient();
	    }
	
	    /**
	     * Same lookup as savePurchase, but nothing is added when no row matches, and the client is
	     * marked busy only after an update.
	     */
	    void updatePurchaseStatus( String productId, String transId, int status, String memo)
	    {
	    	purchaseTable.openTable("Purchase");
	        boolean result = false;
	        if (!transId.equals(""))
	        {
	            result= purchaseTable.find("TransId", transId);
	        }
	        else
	        {
	            result= purchaseTable.find("ProductId", productId);
	        }
	        if (result)
	        {
	            purchaseTable.setField("Status", status);
	            purchaseTable.setField("Memo", memo);
	            purchaseTable.update();
	            syncClient();
	        }
	    }

}
