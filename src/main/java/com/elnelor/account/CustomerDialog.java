/*
 * Lists the customers recommended by the logged-in account. The constructor lays out an empty list
 * and sends the customer-list request with the account token. The server reply arrives in
 * onMessage as message 250, which parses it into customerList and calls refreshItems to draw one
 * row per customer.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.elnelor.common.DebugCls;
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
import com.elnelor.struct.CUSTOMER_INFO;

import java.util.ArrayList;
import java.util.List;

public class CustomerDialog extends BaseDialog {
	fsListView listView;
	List<CUSTOMER_INFO> customerList=new ArrayList<CUSTOMER_INFO>();
	SyncClient syncClient=GlobalCache.syncClient;
	LocalDatabase localDatabase=GlobalCache.database;
	KeyData keyData=GlobalCache.keyData;
	DebugCls debugCls=GlobalCache.debug;
	int itemHeight;
	String recordFilePath;
	int recordCount;


	public CustomerDialog(Context context,Resources resources,Handler handler,CGRect frame) {
		super(context,resources,handler,frame);
		int height=(int)(640.0f*bounds.height/bounds.width);
		resize(640,height);

		//背景
		addFullScreenImage("word_back.png");
		addBackButton();

		//规定主题
		addSubtitle("我推荐的客户");

		//添加一条线
		int top=100;
		addImage("blue_line.png",center.x,top,640,5);

		itemHeight=100;
		int listHeight=bounds.getBottom()-top;
		int listWidth=640;
		int listY=top+listHeight/2;
		listView=new fsListView(layoutRect(center.x, listY, listWidth, listHeight));
		listView.itemHeight=(int)scaleHeight(itemHeight);
		addChild(listView);

		// Nothing is listed until message 250 arrives; no wait indicator is shown here, although
		// onMessage calls hideWait.
		syncClient.sendCustomerList(localDatabase.account.token, "", handler);
	}

	//添加items
	void refreshItems() {
		// Rows are rebuilt from the whole of customerList on each call.
		listView.clear();
		for(int j=0;j<customerList.size();j++) {
			CUSTOMER_INFO customer=customerList.get(j);
			fsItemView itemView=new fsItemView(scaledRect(0,0,640,itemHeight),context);

			//等级图标
			if (customer.customerType>0) {
				String name=String.format("level%d_icon.png", customer.customerType);
				fsImage levelImage=new fsImage(scaledRect(10,20,40,40));
				levelImage.loadImage(name);
				itemView.addChild(levelImage);
			}

			fsLabel phoneLabel=new fsLabel(scaledRect(50,25,200,30));
			phoneLabel.textSize=20;
			phoneLabel.text=customer.customerPhone;
			itemView.addChild(phoneLabel);

			//成长值
			fsLabel growthLabel=new fsLabel(scaledRect(200,25,250,30));
			growthLabel.textSize=20;
			growthLabel.text=String.format("成长：%d", customer.points);
			itemView.addChild(growthLabel);

			//注册日期
			fsLabel dateLabel=new fsLabel(scaledRect(350,25,300,30));
			dateLabel.textSize=20;
			// customerName holds the value printed as the registration date.
			dateLabel.text=String.format("注册日期：%s", customer.customerName);
			itemView.addChild(dateLabel);

			//分隔线
			fsImage lineImage=new fsImage(scaledRect(10,50,620,50));
			lineImage.loadImage("line_70.png");
			itemView.addChild(lineImage);
			listView.addItem(itemView);
		}
	}

	@Override
	public boolean onMessage(int messageId, String message) {
		if (messageId==250) {
			hideWait();
			if (!StrCls.isEmpty(message)) {
				// A success reply reads success|count|record..., with each record holding phone,
				// customerType, points and customerName in that comma order.
				String [] array=StrCls.splitPadded(message, "|",100);
				if (array[0].equals("success")) {
					int k=StrCls.parseInt(array[1]);
					for(int i = 0; i < k; i++) {
						String [] record=StrCls.splitPadded(array[2+i],",",20);
						CUSTOMER_INFO customer=new CUSTOMER_INFO();
						customer.customerPhone=record[0];
						customer.customerType=StrCls.parseInt(record[1]);
						customer.points=StrCls.parseInt(record[2]);
						customer.customerName=record[3];
						// Parsed customers are appended to customerList, which is not cleared
						// first.
						customerList.add(customer);
					}
					refreshItems();
				}
			}
		}
		// Returns false even after a 250 reply has been processed.
		return false;
	}
}
