/*
 * Builds a withdrawal screen that shows the stored balance and a masked payout account, collects
 * amount, remark and password, checks them locally and passes the request to the shared sync
 * client. The amount, remark and password fields share the global keyboard, which is added last
 * and switched to symbol mode. After submitting, a wait box stays up until onMessage receives code
 * 246. That handler then hides the box, stores the returned balance and shows an alert carrying
 * backListener on success. The record button opens the transfer list dialog instead.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.BaseClient;
import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.main.GlobalCache;

public class TransAlipayDialog extends BaseDialog {
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debugCls = GlobalCache.debug;
    fsEdit accountEdit;
    fsEdit amountEdit;
    fsEdit remarkEdit;
    fsEdit passwordEdit;   
	public TransAlipayDialog(Context context, Resources resources, Handler handler, CGRect frame) {
		super(context, resources, handler, frame);
		// Keeps the screen's aspect ratio at a logical width of 640; for example a 1080 by 1920
		// screen gives 640 * 1920 / 1080 = 1137.
		int height = (int)(640f * bounds.height / bounds.width);
		resize(640, height);
		addFullScreenImage("word_back.png");
		addBackButton();
		addSubtitle("提现到支付宝");
		if (isSmallScreen()) {
			addButton("提现记录", bounds.getRight()-50, 30, 80, 40, "colorbutton_n.png","colorbutton_n.png", openTransferListener);
		} else {
			addButton("提现记录", bounds.getRight()-70, 50, 130, 60, "colorbutton_n.png","colorbutton_n.png", openTransferListener);
		}
		// Small screens get tighter row spacing, smaller fields and smaller text.
		int interval = isSmallScreen()?60:90;
		int h = isSmallScreen()?35:60;
		int w1 = isSmallScreen()?250:360;
		int left = isSmallScreen()?200:120;
		int top = isSmallScreen()?150:200;
		int size = isSmallScreen()?16:22;
		int cx = center.x;
		String text = String.format("当前余额:%s元", localDatabase.account.realName);
		addLabel(text, layoutRect(cx,top,300,50), Color.BLACK, size, 0);
		// 只显示支付宝帐号首尾三位和姓名首字
		int count = localDatabase.account.address.length();
		// Needs an address of at least three characters and a non-empty remark, or substring
		// throws.
		String accountHead = localDatabase.account.address.substring(0, 3);
		String accountTail = localDatabase.account.address.substring(count-3, count) ;
		String nameHead = localDatabase.account.remark.substring(0, 1) ;
		String accountText = String.format("%s***%s(%s**)",accountHead, accountTail, nameHead);
		addLabel("支付宝帐号", layoutRect(left,top+=interval,150,h), Color.BLACK, size, -1);
		// Each label moves top down by interval, and the edit box uses top+=0 so it stays on the
		// same row as its label.
		accountEdit = new fsEdit(layoutRect(cx+50, top+=0, w1,h), context,"edit.png",null);
		addChild(accountEdit);
		accountEdit.setText(accountText);
		accountEdit.editable = false;
		addLabel("金额", layoutRect(left,top+=interval,150,h), Color.BLACK, size, -1);
		amountEdit = new fsEdit(layoutRect(cx+50, top+=0, w1,h), context,"edit.png",GlobalCache.keyBoard);
		addChild(amountEdit);	
		addLabel("备注", layoutRect(left,top+=interval,150,h), Color.BLACK, size, -1);
		remarkEdit = new fsEdit(layoutRect(cx+50, top+=0, w1,h), context,"edit.png",GlobalCache.keyBoard);
		addChild(remarkEdit);
		addEditField("提现100元(含100元)以上免手续费，提现不足100元，收取2元/笔的手续费。申请提现成功后24小时内到帐。", center.x,top+=interval,560,h);		
		addLabel("密码", layoutRect(left,top+=interval,150,h), Color.BLACK, size, -1);
		passwordEdit = new fsEdit(layoutRect(cx+50, top+=0, w1,h), context,"edit.png",GlobalCache.keyBoard);
		passwordEdit.password = true;
		addChild(passwordEdit);
		w1 = isSmallScreen()?130:210;
		h = isSmallScreen()?50:80;
		addButton("提现", cx,top+=interval	, w1, h, "button_n.png", "button_p.png", submitWithdrawListener);
		GlobalCache.keyBoard.setMode(fsKeyBoard.MODE_SYMBOL);
		addChild(GlobalCache.keyBoard);
	}
    
    View.OnClickListener submitWithdrawListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String amount = amountEdit.getText().trim();
				String password = passwordEdit.getText().trim();
				String fee = remarkEdit.getText().trim();
				String text = "";
				if (amount.length() == 0) {
					text = "请输入提现金额";
					showAlert(text);
				} else {
					// Text that cannot be parsed becomes 0 and is rejected as an invalid amount
					// below; the balance is read from account.realName the same way.
					float value = StrCls.parseFloatOr(amount, 0);
					float balance = StrCls.parseFloatOr(localDatabase.account.realName, 0);
					if (value <= 0) {
						text = "请输入正确提现金额";
						showAlert(text);
					} else if (value > balance) {
						text = "您的余额不足";
						showAlert(text);
					} else if (value <  100 && value > balance-2) {
						text = "您提现金额不足100元,需要收取2元手续费，请在余额中保留至少2元。";
						showAlert(text);
					} else if (password.length() == 0) {
						text = "请输入会员登录密码";
						showAlert(text);
					} else if (!StrCls.isAscii(password)) {
						text = "密码存在非法字符";
						showAlert(text);
					} else if (!password.equals(localDatabase.account.email)) {
						text = "密码错误";
						showAlert(text);
	                } else {
	                	// The remark text is passed as the fee argument.
	                	syncClient.sendTransToAlipay(password, amount, fee, handler);
						int cx = center.x;
						int cy = center.y;
				    	showWaitAt("请等待...", 100, layoutRect(cx,cy,300,80));
	                }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};    
    
    View.OnClickListener openTransferListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
		    	showWait("请等待...");
		    	localDatabase.payCategory = "trans";
				BaseDialog dialog = new AccountTransDialog(context, resources, handler, frame);
				showDialog(dialog, true);
			} catch (Exception e) {
				e.printStackTrace();
			}		
			// Runs after the catch, so the wait box is hidden whether or not the dialog opened.
			hideWait();
		}
	};
	public boolean onMessage(int wParam, String message) {
		if (wParam == BaseClient.CODE_246) {
			hideWait();
			if (StrCls.isEmpty(message)) {
				showAlert("连接服务器失败");
			} else {
				// Field 0 decides the outcome; on success field 1 is stored as the new balance,
				// otherwise field 1 is shown as the error text.
				String[] str = StrCls.splitPadded(message, "|", 20);
				if (str[0].equals("success")) {
					 localDatabase.account.realName = str[1];
					 localDatabase.saveAccountInfo();
					 showAlert("提现申请成功", backListener);
				} else {
					showAlert(str[1]);
				}
			}
		}
		// Returns false in every case, including the handled code.
		return false;
	}

}
