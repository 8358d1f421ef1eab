/*
 * Shows the account's balance or purchase transaction history, using a per-user local file as a
 * cache. The constructor loads the cached records and asks the server for records from a start
 * date. That date is based on the first cached record and is never later than 30 days before the
 * server's current time. When reply 244 arrives, each returned record is written into the cache
 * file, and the list is then reloaded from the file and redrawn. Both the cache file name and the
 * request depend on the payCategory read at construction.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.elnelor.common.BaseDB;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.ACCOUNT_TRANS_INFO;

import java.util.ArrayList;
import java.util.List;

public class AccountTransDialog extends BaseDialog
{
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debugCls = GlobalCache.debug;
	
	String transType;
	
	fsListView listView;
	int itemHeight;
	
	List<ACCOUNT_TRANS_INFO> transactions = new ArrayList<ACCOUNT_TRANS_INFO>();;
	int transCount;
	String fileName;
	String filterType;
	
	public AccountTransDialog(Context context, Resources resources, Handler handler, CGRect frame)
	{
		super(context, resources, handler, frame);
	
		int height = (int) (640.0f * bounds.height / bounds.width);
		resize(640, height);
	    addFullScreenImage("word_back.png");
	    addBackButton();
	    
	    // A payCategory of "buy" selects the purchase history; any other value shows the balance
	    // history under its own file and request type.
	    transType = localDatabase.payCategory;
	    if (transType.equals("buy"))
	    	addSubtitle("余额购买交易记录");
	    else
	    	addSubtitle("帐户余额交易记录");
	    int offsetY = 100;
	    addImage("blue_line.png", center.x, offsetY, 640, 5);
	    
	    itemHeight = 100;
	    // The list is centred halfway between y = 100 and the bottom, with a height of bottom
	    // minus 100, so it fills the area below the blue line.
	    offsetY += (bounds.getBottom() - offsetY) / 2;
	    listView = new fsListView(layoutRect(center.x, offsetY, 640, bounds.getBottom()-100));
	    listView.itemHeight = (int)scaleHeight(itemHeight);
	    addChild(listView);
	    
	    // The cache file is keyed by transaction type and the saved login name, so each user and
	    // history type gets its own file.
	    fileName = BaseDB.dataDir + String.format("account_%s_%s.txt", transType, localDatabase.account.phone);
	    transCount = localDatabase.loadAccountTrans(fileName, transactions);
	    
	    String fromDate = "";
	    if (transCount > 0)
	    {
	    	// The first cached record's bankName holds a date string; it is converted to seconds
	    	// to compare with the server time.
	    	long fromTime = StrCls.parseToMillis(transactions.get(0).bankName) / 1000;
	    	long nowTime = syncClient.getServerTime();
	    	// Example: with a server time of 10,000,000 s, the cutoff is 10,000,000 - 2,592,000 =
	    	// 7,408,000. A cached start of 9,000,000 moves back to 7,408,000, while an older one
	    	// is kept.
	    	if (fromTime > nowTime - 30*86400) fromTime = nowTime - 30*86400;  //至少取最近30天
	    	fromDate = StrCls.formatMillis(fromTime * 1000);
	    }
	    // An empty fromDate is sent when the cache holds no records.
	    syncClient.sendAccountTrans(transType, fromDate, handler);
	}
	
	void fillList()
	{
		listView.clear();
		for (int i=0; i<transactions.size(); i++)
		{
			ACCOUNT_TRANS_INFO record = transactions.get(i);
			fsItemView item = new fsItemView(scaledRect(0, 0, 640, itemHeight), context);
			
			// Records with status 0 get a pending prefix, and a non-empty remark is appended after
			// a colon.
			String bigText = record.transTime;
			if (!StrCls.isEmpty(record.remark)) bigText += ":" + record.remark;
			if (record.status == 0) bigText = "[待处理]" + bigText;

			fsLabel label = new fsLabel(scaledRect(30, 10, 490, 30));
			label.textSize = 20;
			label.text = bigText;
			item.addChild(label);
			
			label = new fsLabel(scaledRect(30, 50, 250, 30));
			label.textSize = 17;
			label.text = record.bankName;
			item.addChild(label);
					
			label = new fsLabel(scaledRect(500, 10, 250, 30));
			label.textSize = 24;
			label.bold = true;
			// The right-hand column shows the transType field as the amount and the accountName
			// field as the balance.
			label.text = String.format("%s 元", record.transType);
			item.addChild(label);
			
			label = new fsLabel(scaledRect(500, 50, 250, 30));
			label.textSize = 17;
			label.text = String.format("余额:%s 元", record.accountName);
			item.addChild(label);
			
			fsImage image = new fsImage(scaledRect(10, 50, 620, 50));
			image.loadImage("line_70.png");			
			item.addChild(image);
			listView.addItem(item);
		}
	}
	
	@Override
	public boolean onMessage(int messageId, String message)
	{
		boolean processed = false;
		if (messageId == 244)
		{
			hideWait();
			
			if (!StrCls.isEmpty(message))
			{
				// The expected shape is "success|count|record|record…", where each record is a
				// comma-separated line.
				String[] fields = StrCls.splitPadded(message, "|", 100);
				if (fields[0].equals("success"))
				{
					int count = StrCls.parseInt(fields[1]);
					for (int i=0; i<count; i++)
					{
						String[] values = StrCls.splitPadded(fields[i+2], ",", 20);
						// values[0] serves as the key inside the transType section, so a record
						// returned again replaces its earlier copy.
						FileCls.writeIniValue(fileName, transType, values[0], fields[i+2]);  //保存到本地文件
					}
				}
			}
			
			//从新查询表格
			transCount = localDatabase.loadAccountTrans(fileName,transactions);
			
			//填充列表
			fillList();
		}
		
		// Always returns false, even after handling message 244.
		return processed;
	}
}
