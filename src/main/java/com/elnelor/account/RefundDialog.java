/*
 * Builds a refund-request form for one scan-pay order. The constructor loads the order keyed by
 * localDatabase.extraText from a per-phone file, shows its details, and lays out a cause picker, a
 * remark field and a password field. Choosing a cause opens a menu that is built once and then
 * toggled; picking an item sets the button text and relabels the remark row. Submitting validates
 * the fields, hands the request with this dialog's handler to syncClient and shows a wait box.
 * onMessage handles code 247: it stores the returned token and session key, saves a license and
 * reports the outcome.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;

import com.elnelor.common.BaseDB;
import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsMenu;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.SCAN_PAY_INFO;

import java.util.ArrayList;
import java.util.List;

public class RefundDialog extends BaseDialog{
	String userId;
	fsButton causeButton;
	fsEdit remarkEdit;
	fsEdit passwordEdit;
	SyncClient syncClient=GlobalCache.syncClient;
	LocalDatabase localDatabase=GlobalCache.database;
	fsMenu causeMenu;
	fsLabel remarkLabel;
	KeyData keyData=GlobalCache.keyData;
	DebugCls debug=GlobalCache.debug;
	
	public RefundDialog(Context parent, Resources resources, Handler handler, CGRect rect) {
		super(parent, resources, handler, rect);
		int width,height;
		int x,y,dy;
		int textSize;
		SCAN_PAY_INFO scanOrder;
		String fileName;
		
		width=640;
		// Height keeps the screen's aspect ratio at a fixed width of 640; for example, bounds of
		// 1280x720 give 640*720/1280 = 360.
		height=(int)(width*bounds.height/bounds.width);
		this.resize(width,height);
		this.addFullScreenImage("word_back.png");
		this.addBackButton();
		this.addSubtitle("申请退款");
		
		// userId holds the order key taken from localDatabase.extraText; it picks the order below
		// and is passed to both the refund request and the license call.
		userId=localDatabase.extraText;
		
		// The order file is named after the loaded account's phone, and loadScanPay must return a
		// record, since its fields are read directly below.
		fileName=BaseDB.dataDir + String.format("scanorder_%s.txt",localDatabase.account.phone);
		scanOrder=localDatabase.loadScanPay(fileName, "scanorder", userId);
		   
		// Small screens use a tighter layout: x 400, row step 30, top 150 and text size 16,
		// against 350, 50, 200 and 22 otherwise.
		x=isSmallScreen()?400:350;
		dy=isSmallScreen()?30:50;
		y=isSmallScreen()?150:200;
		textSize=isSmallScreen()?16:22;
		this.addLabel(String.format("交易号: %s",scanOrder.payerAccount),this.layoutRect(x, y,500,30),Color.BLACK,textSize,Color.WHITE);
		this.addLabel(scanOrder.receiverName,this.layoutRect(x, y+dy,500,30),Color.BLACK,textSize,Color.WHITE);
		this.addLabel(String.format("交易日期: %s",scanOrder.payerName),this.layoutRect(x, y+2*dy,500,30),Color.BLACK,textSize,Color.WHITE);
		this.addLabel(String.format("价格: %d 元",scanOrder.payAmount),this.layoutRect(x, y+3*dy,500,30),Color.BLACK,textSize,Color.WHITE);
		// The paid-amount label shares the price row, shifted 100 to the right.
		this.addLabel(String.format("实际付款: %s 元",scanOrder.orderNo),this.layoutRect(x+100, y+3*dy,300,30),Color.BLACK,textSize,Color.WHITE);
		
		
		// The form part restarts the layout with its own row step; on a large screen its rows fall
		// at y 430, 530 and 630, the note at 730 and the submit button at y+5*dy = 930.
		dy=isSmallScreen()?60:100;
		int h0=isSmallScreen()?35:70;
		int w0=isSmallScreen()?200:300;
		x=isSmallScreen()?250:140;
		y=isSmallScreen()?300:430;
		this.addLabel("退款原因",this.layoutRect(x, y,200,h0),Color.BLACK,textSize,Color.WHITE);
		// The button's text doubles as the chosen cause: it stays at the placeholder until a menu
		// item is picked, and submitListener compares it with that placeholder.
		causeButton=this.addButton("请选择", center.x+50, y,w0,h0,"combobox300.png","combobox300.png",causeListener);
		causeButton.textColor=Color.BLACK;
		remarkLabel=this.addLabel("备注",this.layoutRect(x, y+dy,200,h0),Color.BLACK,textSize,Color.WHITE);
		remarkEdit=new fsEdit(this.layoutRect(center.x+50, y+dy,w0,h0),parent,"edit.png",GlobalCache.keyBoard);
		this.addChild(remarkEdit);
		this.addLabel("密码",this.layoutRect(x, y+2*dy,200,h0),Color.BLACK,textSize,Color.WHITE);
		passwordEdit=new fsEdit(this.layoutRect(center.x+50, y+2*dy,w0,h0),parent,"edit.png",GlobalCache.keyBoard);
		passwordEdit.password=true;
		this.addChild(passwordEdit);
		

		String msg="选择退款原因为“重复付款”的退款，申请退款后不会影响已购买的课本使用，但需审核确认后才会退款到会员帐号的余额中。"+
                   "\r\n除此以外的原因申请退款，实时到帐退款转入会员帐号的余额中，但同时此交易的课本将会加锁无法使用。";
		          
		// The built-in explanation is only the fallback; the "Refund" text config replaces it when
		// present.
		msg=localDatabase.getTextConfig("Refund",msg);
		this.addEditField(msg, center.x, y+3*dy, 600, h0);

		int btnW=isSmallScreen()?130:210;
		int btnH=isSmallScreen()?50:80;
		this.addButton("提交", center.x, y+5*dy,btnW,btnH,"button_n.png","button_p.png",submitListener);
		
		
		this.addChild(GlobalCache.keyBoard);

	}

	@Override
	public boolean onMessage(int wParam, String msg) {
		String[] fields;
		
		// Only message code 247 is handled, and every path returns false.
		if (wParam==247){
			this.hideWait();
			if (StrCls.isEmpty(msg)){
				showAlert("连接服务器失败");
			}
			else{
				// Indices 0 to 3 are read with no length check, so the split must yield at least
				// four entries; fields[0] is the status and fields[1] an optional server message.
				fields=StrCls.splitPadded(msg,"|",20);
				if (fields[0].equals("success")){
					// The new session key is saved before the license is written, because the book
					// id is looked up with that key.
					localDatabase.account.token=fields[2];
					localDatabase.account.sessionKey=fields[3];
					localDatabase.saveAccountInfo();
					
					int bookId=localDatabase.findIntByKey(localDatabase.bookCode, localDatabase.account.sessionKey);
					keyData.saveLicense(3, bookId, userId);
					
					if (fields[1].equals("")==false){
						// A server-supplied message takes precedence over the default success
						// text; both alerts are given backListener.
						showAlert(fields[1],backListener);
					}
					else{
						showAlert("退款成功",backListener);
					}
				}
				else if(fields[0].equals("fail")){
					if (fields[1].equals("")){
						showAlert("提现申请失败");
					}
					else showAlert(fields[1]);
				}
			}
			return false;
		}
		else{
			return false;
		}
	}
	OnClickListener submitListener=new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try{
				String password=passwordEdit.getText().trim();
				String cause=causeButton.text;
				String remark=remarkEdit.getText().trim();
				
				// Checks run in order and stop at the first failure: a cause must be chosen, a
				// duplicate payment needs a non-empty remark (the payer's Alipay account), and the
				// password must have at least 4 characters.
				if (cause.equals("请选择")){
					showAlert("请选择退款原因");
				}
				else if (cause.equals("重复付款")){
					if (remark.equals("")){
						showAlert("请填写付款的支付宝");
					}
					else if (password.length()==0){
						showAlert("请输入会员登录密码");
					}
					else if (password.length() < 4){
						showAlert("密码错误");
					}
					else{
						// The request carries this dialog's handler, and the wait box stays up
						// until onMessage hides it.
						syncClient.sendRefundOrder(password, userId, cause, remark, handler);
						showWaitAt("请等待...",30,layoutRect(center.x, center.y, 300, 80));
					}
				}
				else{
					// Other causes skip the remark check, so an empty remark is sent as it is.
					if (password.length()==0){
						showAlert("请输入会员登录密码");
					}
					else if (password.length() < 4){
						showAlert("密码错误");
					}
					else{
						syncClient.sendRefundOrder(password, userId, cause, remark, handler);
						showWaitAt("请等待...",30,layoutRect(center.x, center.y, 300, 80));
					}
				}
				
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
		}
	};

	OnClickListener causeListener=new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			int rowHeight,menuHeight,menuWidth;
			CGRect rect;
			int x,y;
			List<String> causes;
			String text;
			
			try{
				causes=new ArrayList<String>();
				// Causes come from the System/RefundCause config as a comma-separated list, with
				// five built-in causes as the fallback.
				text=localDatabase.getMainConfig("System", "RefundCause", "重复付款,不想要了,存在使用故障,和我的课本对不上,其它");
				StrCls.splitInto(text, ",", causes);
				
				rowHeight=isSmallScreen()?40:80;
				// Menu height grows with the number of causes: the default five at 80 each give
				// 400 on a large screen, or 200 at 40 each on a small one.
				menuHeight=rowHeight*causes.size();
				x=isSmallScreen()?270:220;
				menuWidth=isSmallScreen()?200:300;
				y=isSmallScreen()?315:460;
				rect=new CGRect(x,y,menuWidth,menuHeight);
				// Item codes start at 0, so each code equals the cause's index in the list.
				showCauseMenu(rect,rowHeight,causes,0);

			}
			catch (Exception ex){
			}
		}
	};
	
	void showCauseMenu(CGRect rect,int itemHeight,List<String> items,int startItemCode){
		try{
			// The menu is built only on the first call; later calls just flip enabled, so the rect
			// and items passed then are ignored.
			if (causeMenu==null){
				int fw;
				
				fw=isSmallScreen()?14:18;
				causeMenu=new fsMenu(context, this.resources, rect, "category_back.png", itemHeight, fw,Color.BLACK,scaleX,scaleY);
				causeMenu.onItemClickListener=causeItemListener;
				
				this.addChild(causeMenu);
				
				for(int i=0;i<items.size();i++){
					// Each code is stored as a string; causeItemListener parses the clicked view's
					// tag back to an int and uses it to fetch the item text.
					causeMenu.addItem(items.get(i), StrCls.intToString(startItemCode+i));
				}
				causeMenu.rebuildItems();
			}
			else{
				causeMenu.enabled=!causeMenu.enabled;
			}
		}
		catch(Exception ex){
		}
	}
	
	OnClickListener causeItemListener= new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int code;
			
			try{
				// The menu is disabled first, so it closes even if parsing the tag throws.
				causeMenu.enabled=false;
				code=StrCls.parseInt(v.getTag().toString());
				causeButton.text=causeMenu.getItemText(code);
				// A duplicate-payment cause relabels the remark row as the payer's Alipay account,
				// matching the extra check in submitListener.
				if (causeButton.text.equals("重复付款")){
					remarkLabel.text="付款支付宝";
				}
				else{
					remarkLabel.text="备注";
				}
			}
			catch(Exception ex){
			}
		}
	};
}
