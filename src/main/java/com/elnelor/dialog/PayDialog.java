/*
 * Builds a full-screen purchase screen listing products from LocalDatabase, plus one extra row for
 * more apps. Each row is marked bought or not by testing the key data's right bits. Clicking a
 * row, a bottom button or an item of a two-entry popup menu either opens ScanPayDialog or posts a
 * shop URL to the handler with msgDownloadDone. Hint texts come from stored system strings. When a
 * "pay" message queue exists, a timer polls it and stores updates to the shop URL and price list.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.MsgQueue;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.fsui.fsMenu;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.MSG_INFO;
import com.elnelor.struct.PRODUCT_INFO;

import java.util.ArrayList;
import java.util.List;

public class PayDialog extends BaseDialog{
	fsLabel specHintLabel;
	fsEdit payHintEdit;
	fsListView productList;
	fsMenu productMenu;
	fsListView popupList;
	/**
	 * Number returned by loadProducts; it is also the tag of the extra last row, which
	 * productClickListener checks for.
	 */
	int productCount;
	MsgQueue msgQueue;
	/**
	 * Product row for which the popup menu was last opened; menu item 0 passes it to openScanPay.
	 */
	int selectedIndex;
	fsButton actionButton;
	List<PRODUCT_INFO> products=new ArrayList<PRODUCT_INFO>();
	
	SyncClient syncClient=GlobalCache.syncClient;
	LocalDatabase database=GlobalCache.database;
	KeyData keyData=GlobalCache.keyData;
	DebugCls debugCls=GlobalCache.debug;
	
	public PayDialog(Context context, Resources resources, Handler handler,CGRect frame) {
		super(context, resources, handler,frame);
		
		// The width is fixed at 640 and the height keeps the frame's aspect ratio. A 1080x1920
		// frame gives 640*1920/1080 = 1137 after integer division.
		int rh=(int)(640*bounds.height/bounds.width);
		resize(640,rh);
		
		String deviceType="";
		// The chosen device-type string, picked by screen aspect, selects which UI info set
		// loadUiInfo reads.
		if(anUtils.isNormalAspect())
			deviceType="ipad";
		else if(anUtils.isTallScreen())
			deviceType="iphone5";
		else
			deviceType="iphone4s";
		database.loadUiInfo(deviceType);
		addFullScreenImage("main.jpg");
		addImage("ch_bookshop.png",center.x,80,400,100);
		addButton("",50,50,100,100,"btn_backhome.png","btn_backhome.png",backHomeListener);
		
		// markPurchased must run after products load and before rows are built, because each row
		// reads onSale.
		productCount=database.loadProducts(products);
		markPurchased();
		int height=0;
		
		int top=0;
		if(anUtils.isNormalAspect())
		{
			height=bounds.getBottom()-250;
			top=center.y+40;
		}
		else
		{
			height=bounds.getBottom()-260;
			top=center.y+20;
		}
		// Outside the review period the list is made shorter by 160 or 240 and moved up by half
		// that amount.
		if(!database.isInReviewPeriod())
		{
			if(anUtils.isNormalAspect())
			{
				height-=160;
				top-=80;
			}
			else
			{
				height-=240;
				top-=120;
			}
		}
		
		addImage("list_back.png",center.x,top,600,height+30);
		productList=new fsListView(layoutRect(center.x,top,550,height));
		productList.itemHeight=(int)scaleHeight(120);
		addChild(productList);
		// Each row gets its index through setItem, and the click listeners parse it back from the
		// view tag.
		for(int i=0;i<productCount;i++)
		{
			PRODUCT_INFO product=products.get(i);
			fsItemView itemView=new fsItemView(scaledRect(0,0,550,productList.itemHeight),context);
			itemView.setItem(i, productClickListener);
			
			fsImage imageView=new fsImage(scaledRect(20,5,100,100));
			imageView.loadImage(product.imageName);
			itemView.addChild(imageView);
			
			fsLabel titleView=new fsLabel(scaledRect(140,0,240,80));
			titleView.textSize=fontSizeMedium;
			titleView.text=product.title;
			itemView.addChild(titleView);
			
			fsLabel subTitle=new fsLabel(scaledRect(150,40,240,80));
			subTitle.textSize=fontSizeMedium;
			subTitle.text="";
			itemView.addChild(subTitle);
			
			// onSale true marks a bought product, so a coloured label replaces the buy button
			// image.
			if(product.onSale)
			{
				fsLabel pay=new fsLabel(scaledRect(405,30,120,60));
				pay.textColor=Color.BLUE;
				pay.textSize=fontSizeMedium;
				pay.text="已购买";
				itemView.addChild(pay);
			}
			else
			{
				fsImage back=new fsImage(scaledRect(400,30,120,60));
				back.loadImage("button_n.png");
				itemView.addChild(back);
				
				fsLabel pay=new fsLabel(scaledRect(430,25,120,60));
				pay.textColor=Color.WHITE;
				pay.textSize=fontSizeMedium;
				pay.text="购买";
				itemView.addChild(pay);
			}
			
			fsImage lineImage=new fsImage(scaledRect(20,70,600,50));
			lineImage.loadImage("line_70.png");
			itemView.addChild(lineImage);
			
			productList.addItem(itemView);
		}
		{
			fsItemView itemView=new fsItemView(scaledRect(0,0,550,productList.itemHeight),context);
			itemView.setItem(productCount, productClickListener);
			
			fsLabel pay=new fsLabel(scaledRect(155,30,500,60));
			pay.textSize=fontSizeMedium;
			pay.text="查看更多应用";
			itemView.addChild(pay);
			
			fsImage lineImage=new fsImage(scaledRect(20,70,600,50));
			lineImage.loadImage("line_70.png");
			itemView.addChild(lineImage);
			
			productList.addItem(itemView);
		}
		
		database.hasCtrlRight(11);
		database.hasCtrlRight(12);
		
		int buttonY=0;
		if(anUtils.isNormalAspect())
			buttonY=bounds.getBottom()-190;
		else
			buttonY=bounds.getBottom()-250;
		// The left button opens AboutDialog and the right one opens the scan-pay dialog.
		addButton("淘宝购买",center.x-150,buttonY,250,80,"button_n.png","button_p.png",aboutListener);
		addButton("扫码购买(随机立减)",center.x+150,buttonY,250,80,"button_n.png","button_p.png",scanPayListener);
		String specInfo="";
		specHintLabel=addLabel(specInfo,30,buttonY-60,600,30,Color.RED,20);
		
		String hintText="     扫码购买随机立减，支付完成后立即解锁，支持购买七日内无理由退款。\r\n";
		hintText+="      淘宝购买，付款后使用淘宝订单号注册解锁课本。支持购买七日内无理由退款。\r\n";
		hintText+="      注意:我们的APP绑定设备，即只能在一个设备上使用，购买一年内可免费解绑更换一次设备。";
		// Default hint text; loadPayHint may replace it with a stored value.
		payHintEdit=new fsEdit(layoutRect(center.x, bounds.bottom-120, 600, 160),
				context, "", null);
		payHintEdit.multiLine=true;
		payHintEdit.setText(hintText);
		if(anUtils.isNormalAspect())
			payHintEdit.textSize=fontSizeSmall;
		addChild(payHintEdit);
		
		loadPayHint();
		loadSpecPayHint();
		
		// The polling timer is started only when the message center returns a "pay" queue.
		msgQueue=GlobalCache.msgCenter.getQueue("pay");
		if(msgQueue!=null)
			startTimer(1000, true, payInfoListener);
	}
	
	/**
	 * A stored "PayHint" replaces the default text, with each <br> turned into CRLF; an empty
	 * value keeps the default.
	 */
	void loadPayHint()
	{
		String payHint=database.getSystemString("PayHint","");
		if(payHint.length()>0)
		{
			payHint=payHint.replaceAll("<br>","\r\n");
			payHintEdit.setText(payHint);
		}
	}
	/**
	 * An empty stored value leaves the label with the empty text it was built with.
	 */
	void loadSpecPayHint()
	{
		String hint=database.getSystemString("SpecPayHint","");
		if(hint.length()>0)
		{
			specHintLabel.text=hint;
		}
	}
	/**
	 * Does nothing while the dialog is selected; otherwise takes one message. For a message titled
	 * "PayInfo" it reads the '|'-separated fields 1 and 2 as the shop URL and price list and
	 * stores only non-empty ones. Body "a|u|p" stores both, while "a||p" updates only the price
	 * list. Exceptions are printed and the next tick polls again.
	 */
	View.OnClickListener payInfoListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			try {
				if(selected)
					return;
				MSG_INFO msgInfo=msgQueue.getMessage();
				if(msgInfo!=null && msgInfo.title.equals("PayInfo"))
				{
					String bodys[]=StrCls.splitPadded(msgInfo.body, "|", 10);
					if(bodys[1].length()>0)
						database.setSystemString("taobaoUrl", bodys[1]);
					if(bodys[2].length()>0)
						database.setSystemString("priceList", bodys[2]);
				}
			}
			catch(Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	};
	@Override
	public boolean onTouchUp(int x,int y)
	{
		// When the base class does not handle the release, any open popup list is locked and false
		// is returned.
		if(!super.onTouchUp(x, y))
		{
			if(popupList!=null)
				popupList.setLocked(true);
			return false;
		}
		return true;
	}
	View.OnClickListener backHomeListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				closeDialog();
			}
			catch(Exception ex)
			{ex.printStackTrace();}
		}
	
	};
	void markPurchased()
	{
		// a product counts as bought when all of its right bits are granted
		int serviceRight=keyData.getServiceRight();
		for(int i=0;i<productCount;i++)
		{
			PRODUCT_INFO product=products.get(i);
			// Example: stock 0b0110 with rights 0b1110 gives 0b0110, so the row is marked bought;
			// rights 0b0100 give 0b0100, so it stays unbought. A stock of 0 matches any rights.
			int count=product.stock & serviceRight;
			if(count==product.stock)
				product.onSale=true;
		}
	}
	/**
	 * Bought rows do nothing. For an unbought row, control right 11 opens scan pay; otherwise
	 * right 12 posts the stored shop URL, or the global one when it is empty. With neither right,
	 * the two-item menu is shown.
	 */
	View.OnClickListener productClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				int index=StrCls.parseInt(v.getTag().toString());
				if(index==productCount)
				{
					postMessage(handler, GlobalCache.msgDownloadDone,GlobalCache.taobaoShopUrl);
				}
				else
				{
					PRODUCT_INFO product=products.get(index);
					if(!product.onSale)
					{
						boolean enableALiPay=database.hasCtrlRight(11);
						boolean enableTaobao=database.hasCtrlRight(12);
						if(enableALiPay)
							openScanPay(index);
						else if(enableTaobao)
						{
							String taobaoURL=database.getSystemString("taobaoUrl","");
							if(!StrCls.isEmpty(taobaoURL))
								postMessage(handler, GlobalCache.msgDownloadDone,taobaoURL);
							else
								postMessage(handler, GlobalCache.msgDownloadDone,GlobalCache.taobaoShopUrl);
						}
						else
							showPayMenu(index);
					}
				}
			}
			catch(Exception ex)
			{ex.printStackTrace();}
		}
	
	};
	void openScanPay(int index)
	{
		ScanPayDialog scanDialog=null; 
		scanDialog=new ScanPayDialog(context,resources,handler,frame);
		showDialog(scanDialog, true);
	}
	View.OnClickListener aboutListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				BaseDialog aboutDialog=new AboutDialog(context,resources,handler,frame);
				showDialog(aboutDialog,true);
			}
			catch(Exception ex)
			{ex.printStackTrace();}
		}
	
	};
	View.OnClickListener copyListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				// Sends database.userName to the handler as copy-text, then shows a short
				// confirmation.
				postMessage(handler, GlobalCache.msgCopyText, database.userName);
				showWaitBriefly("复制成功");
			}
			catch(Exception ex)
			{ex.printStackTrace();}
		}
	
	};
	/**
	 * Places the menu beside the row: index 2 gives y = 230+2*120 = 470 with room for two 60-high
	 * items. The menu is built once, then reused by moving and re-enabling it. Exceptions here are
	 * swallowed without output.
	 */
	void showPayMenu(int index)
	{
		try
		{
			selectedIndex=index;
			int height=60;
			CGRect rect=new CGRect(360,230+index*120, 200, 60*2);
			if(productMenu!=null)
			{
				productMenu.enabled=true;
				productMenu.setBounds( rect );
			}
			else
			{
				productMenu=new fsMenu(context,resources,rect,"rect_300x260_90.png",height,14,Color.WHITE,scaleX,scaleY);
				productMenu.onItemClickListener=menuClickListener;
				addChild(productMenu);
				productMenu.addItem("扫码购买(随机立减)", "0");
				productMenu.addItem("淘宝购买", "1");
				productMenu.rebuildItems();
			}
		}
		catch(Exception ex)
		{
		}
	}
	View.OnClickListener menuClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				// Menu tags are "0" for scan pay and "1" for the shop URL, as added in
				// showPayMenu.
				int index=StrCls.parseInt(v.getTag().toString());
				if(index==0)
					openScanPay(selectedIndex);
				else
				{
					String taobaoUrl=database.getSystemString("taobaoUrl","");
					if(!StrCls.isEmpty(taobaoUrl))
						postMessage(handler, GlobalCache.msgDownloadDone,taobaoUrl);
					else
						postMessage(handler, GlobalCache.msgDownloadDone,GlobalCache.taobaoShopUrl);
				}
			}
			catch(Exception ex)
			{ex.printStackTrace();}
		}
	
	};
	
	View.OnClickListener taobaoListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				// Same URL choice as menu item 1: the stored shop URL when non-empty, otherwise
				// the global one.
				String taobaoUrl=database.getSystemString("taobaoUrl","");
				if(!StrCls.isEmpty(taobaoUrl))
					postMessage(handler, GlobalCache.msgDownloadDone,taobaoUrl);
				else
					postMessage(handler, GlobalCache.msgDownloadDone,GlobalCache.taobaoShopUrl);
			}
			catch(Exception ex)
			{ex.printStackTrace();}
		}
	
	};
	View.OnClickListener scanPayListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				// The bottom scan button passes a fixed row index of 2.
				openScanPay(2);
			}
			catch(Exception ex)
			{ex.printStackTrace();}
		}
	
	};
}
