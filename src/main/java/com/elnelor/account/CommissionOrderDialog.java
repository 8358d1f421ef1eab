/*
 * Shows a scrolling list of either scan-payment orders or referral commission records for the
 * logged-in account. The kind of record comes from localDatabase.payCategory and the time range
 * from localDatabase.scanType. The constructor first fills payInfoList from a per-account local
 * file, then asks the server for records through syncClient. The reply comes back to onMessage as
 * message 243, which writes the returned lines into that same file, reloads the list from it and
 * rebuilds the rows with refreshItems. Refund buttons in scan-order rows lead through
 * refundClickListener to a RefundDialog.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.BaseDB;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.SCAN_PAY_INFO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommissionOrderDialog extends BaseDialog {
	fsListView listView;
	/**
	 * Rows drawn by refreshItems; a record's index in this list is the tag its refund button
	 * carries.
	 */
	List<SCAN_PAY_INFO> payInfoList=new ArrayList<SCAN_PAY_INFO>();
	SyncClient syncClient=GlobalCache.syncClient;
	LocalDatabase localDatabase=GlobalCache.database;
	KeyData keyData=GlobalCache.keyData;
	DebugCls debugCls=GlobalCache.debug;
	String period;
	String queryType;
	/**
	 * Per-account cache file, shared by the first load, the writes in onMessage and the reload
	 * that follows them.
	 */
	String recordFilePath;
	int recordCount;
	int itemHeight;

	public CommissionOrderDialog(Context context,Resources resources,Handler handler,CGRect frame) {
		super(context,resources,handler,frame);
		// Keeps a 640-unit design width and scales the height by the screen's aspect ratio; e.g.
		// bounds of 1080 by 1920 give 640*1920/1080 = 1137.
		int height=(int)(640.0f*bounds.height/bounds.width);
		resize(640,height);

		//背景
		addFullScreenImage("word_back.png");
		addBackButton();
		queryType=localDatabase.payCategory;
		period=localDatabase.scanType;

		//规定主题
		String subTitle="";
		// scanorder wins over any period; a period other than month, year or all leaves the
		// subtitle empty.
		if (queryType.equals("scanorder")) {
			subTitle="扫码交易记录";
		}
		else if (period.equals("month")) {
			subTitle="本月推荐收益记录";
		}
		else if (period.equals("year")) {
			subTitle="今年推荐收益记录";
		}
		else if (period.equals("all")) {
			subTitle="所有推荐收益记录";
		}
		addSubtitle(subTitle);

		//添加一条线
		int top=100;
		addImage("blue_line.png",center.x,top,640,5);

		itemHeight=180;
		int listHeight=bounds.getBottom()-top;
		int listWidth=640;
		// The list rect is given by its center, so it fills the space from the line at y 100 to
		// the bottom; a bottom of 1137 gives height 1037 and center y 618.
		int listY=top+listHeight/2;
		listView=new fsListView(layoutRect(center.x, listY, listWidth, listHeight));
		listView.itemHeight=(int)scaleHeight(itemHeight);
		addChild(listView);

		//支付记录表
		recordFilePath=String.format("%s%s_%s.txt",BaseDB.dataDir,queryType,localDatabase.account.phone);

		//读取入列表
		String afterTime="";
		Date now=new Date();
		int year=StrCls.getYear(now);
		int month=StrCls.getMonth(now);
		// month gives the first day of the current month with a two-digit month (month 3 gives
		// -03-01), year gives the first of January, and any other period such as all keeps the
		// empty string.
		if (period.equals("month")) {
			afterTime=String.format("%d-%02d-01", year,month);
		}
		else if (period.equals("year")) {
			afterTime=String.format("%d-01-01", year);
		}
		recordCount=localDatabase.loadScanPayList(recordFilePath, queryType, afterTime, payInfoList);

		//发起查询
		afterTime="";
		if (recordCount>0) {
			String date=payInfoList.get(0).payerName;
			System.currentTimeMillis();
			long t=syncClient.getServerTime()-(-1702967296);
			afterTime=date;
		}
		// The reply arrives through handler as message 243, and onMessage hides the wait indicator
		// shown next.
		syncClient.sendTransOrder(localDatabase.account.phone, localDatabase.account.email,localDatabase.account.token,queryType, period, afterTime, handler);
		showWait("请等待...");
	}

	@Override
	public void onEnter() {

	}

	//添加items
	void refreshItems() {
		int numSize=18;
		// Old rows are cleared first, so each call rebuilds the list from payInfoList alone.
		listView.clear();
		for(int j=0;j<payInfoList.size();j++) {
			SCAN_PAY_INFO payInfo=payInfoList.get(j);
			fsItemView itemView=new fsItemView(scaledRect(0,0,640,itemHeight),context);
			// Item clicks also go to refundClickListener, which reads the clicked view's tag as an
			// index and catches any exception.
			itemView.setItem(j, refundClickListener);

			//交易编号
			fsLabel orderLabel=new fsLabel(scaledRect(10,10,400,30));
			orderLabel.textSize=numSize;
			orderLabel.text=String.format("交易编号: %s",payInfo.payerAccount);
			itemView.addChild(orderLabel);

			fsLabel nameLabel=new fsLabel(scaledRect(10,50,600,30));
			nameLabel.textSize=numSize;
			nameLabel.text=payInfo.receiverName;
			itemView.addChild(nameLabel);

			//日期
			fsLabel dateLabel=new fsLabel(scaledRect(10,90,300,30));
			dateLabel.textSize=numSize;
			dateLabel.text=String.format("交易日期: %s",payInfo.payerName);
			itemView.addChild(dateLabel);

			//交易状态
			String info="";
			// States below 9 read as paid, 9 as refund in progress, 10 as success and anything
			// above 10 as closed; 9 and 11 are drawn red.
			if (payInfo.payState<9) {
				info="已付款";
			}
			else if (payInfo.payState==9) {
				info="退款处理中";
			}
			else if (payInfo.payState==10) {
				info="交易成功";
			}
			else {
				info="交易关闭";
			}



			//状态
			fsLabel statusLabel=new fsLabel(scaledRect(500,10,300,30));
			statusLabel.textSize=numSize;
			statusLabel.text=info;
			statusLabel.textColor=Color.BLUE;
			if (payInfo.payState == 9 || payInfo.payState == 11) {
				statusLabel.textColor = Color.RED;
			} else {
				statusLabel.textColor = Color.BLUE;
			}
			itemView.addChild(statusLabel);

			//订单金额
			fsLabel priceLabel=new fsLabel(scaledRect(10,130,300,30));
			priceLabel.textSize=numSize;
			priceLabel.text=String.format("价格: %d元",payInfo.payAmount);
			itemView.addChild(priceLabel);

			//扫码交易记录
			if (queryType.equals("scanorder")) {
				//实付款
				fsLabel paidLabel=new fsLabel(scaledRect(200,130,300,30));
				paidLabel.textSize=numSize;
				paidLabel.text=String.format("实际付款: %s元",payInfo.orderNo);
				itemView.addChild(paidLabel);

				//限制时间内才可以操作：退款
				if (payInfo.payState==10 || payInfo.payState<9) {
					long date=StrCls.parseToMillis(payInfo.payerName);
					long nodeSeconds=date/1000;
					long nowSeconds=syncClient.getServerTime();
					long days=nowSeconds-nodeSeconds;
					if (days<604800) {
						fsButton button=itemView.addButton("退款",scaledRect(550,120,80,50), "button_n.png", "button_p.png", refundClickListener);
						// The row index as a string lets refundClickListener find the record
						// again.
						button.setTag(StrCls.intToString(j));

						//成长值
						fsLabel growthLabel=new fsLabel(scaledRect(500,80,300,30));
						growthLabel.textSize=numSize;
						growthLabel.text=String.format("成长: %d",payInfo.status);
						itemView.addChild(growthLabel);
					}
					else {
						//成长值
						fsLabel growthLabel=new fsLabel(scaledRect(500,130,300,30));
						growthLabel.textSize=numSize;
						growthLabel.text=String.format("成长: %d",payInfo.status);
						itemView.addChild(growthLabel);
					}
				}
			}
			//推荐佣金记录
			else {
				//会员
				fsLabel phoneLabel=new fsLabel(scaledRect(420,90,300,30));
				phoneLabel.textSize=numSize;
				phoneLabel.text=String.format("会员: %s",payInfo.phone);
				itemView.addChild(phoneLabel);

				// Only a positive level gets an icon; e.g. payType 2 loads level2_icon.png.
				if (payInfo.payType>0) {
					String name=String.format("level%d_icon.png", payInfo.payType);
					fsImage levelImage=new fsImage(scaledRect(580,90,40,40));
					levelImage.loadImage(name);
					itemView.addChild(levelImage);
				}

				//推荐佣金
				fsLabel commissionLabel=new fsLabel(scaledRect(450,130,300,30));
				commissionLabel.textSize=numSize;
				commissionLabel.text=String.format("佣金: %s元",payInfo.merchantId);
				commissionLabel.textColor=Color.BLUE;
				itemView.addChild(commissionLabel);
			}
			fsImage lineImage=new fsImage(scaledRect(10,130,620,50));
			lineImage.loadImage("line_70.png");
			itemView.addChild(lineImage);
			listView.addItem(itemView);
		}
	}

	@Override
	public boolean onMessage(int messageId,String message) {
		// Every message hides the wait indicator, but only 243 is processed, and false is always
		// returned.
		hideWait();
		if (messageId==243) {

			hideWait();
			if (!StrCls.isEmpty(message)) {
				// A success reply reads success|count|record|record..., and each record is stored
				// under the queryType section with its first comma field as the key.
				String [] array=StrCls.splitPadded(message, "|",100);
				if (array[0].equals("success")) {
					int k=StrCls.parseInt(array[1]);
					for(int i = 0; i < k; i++) {
						String [] record=StrCls.splitPadded(array[2+i],",",20);
						FileCls.writeIniValue(recordFilePath,queryType, record[0], array[2+i]);
					}
				}
			}

			//读取入列表
			String afterTime="";
			Date now=new Date();
			int year=StrCls.getYear(now);
			int month=StrCls.getMonth(now);
			if (period.equals("month")) {
				afterTime=String.format("%d-%02d-01", year,month);
			}
			else if (period.equals("year")) {
				afterTime=String.format("%d-01-01", year);
			}
			recordCount=localDatabase.loadScanPayList(recordFilePath, queryType, afterTime, payInfoList);

			//刷新界面
			refreshItems();
		}
		return false;
	}

	//点击退款
	View.OnClickListener refundClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				int item=StrCls.parseInt(arg0.getTag().toString());

				//扫码交易记录
				SCAN_PAY_INFO payInfo=payInfoList.get(item);
				if (queryType.equals("scanorder")) {
					// State and the seven-day window are checked again at click time, since the
					// rows may have been built earlier.
					if (payInfo.payState==10 || payInfo.payState<9) {
						long date=StrCls.parseToMillis(payInfo.payerName);
						long nodeSeconds=date/1000;
						long nowSeconds=syncClient.getServerTime();
						long days=nowSeconds-nodeSeconds;
						if (days<604800) {
							showWait("请等待...");
							// The trade number shown in the row is left in localDatabase.extraText
							// before RefundDialog is created.
							localDatabase.extraText=payInfo.payerAccount;
							BaseDialog dialog = new RefundDialog(context,resources,handler,frame);
							showDialog(dialog, true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the dialog opens, after an early exit or after a caught exception, so the
			// wait shown above does not stay up.
			hideWait();
		}
	};

}
