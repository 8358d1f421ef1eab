/*
 * Builds a password-reset form from localDatabase.resetPassFields: one labelled edit per
 * slash-separated entry, with the first prefilled and locked, then new-password and confirmation
 * edits and a submit button. submitClickListener checks that every answer is filled in and that
 * the new password is at least 4 ASCII characters and matches its confirmation. It then sends the
 * account, the answers and the new password through syncClient. The reply comes back to onMessage
 * as message 241 and is shown in an alert, with backListener passed along on success.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsEdit;
import com.elnelor.main.GlobalCache;

/**
 * Password reset form. Its fields come from localDatabase.resetPassFields, which has the shape
 * "value,label/value,label/...".
 */
public class GetPassDialog extends BaseDialog {
	/**
	 * Up to 10 verification fields fit in this array, so resetPassFields must have at most 10 entries.
	 */
	fsEdit [] editFields=new fsEdit[10];
	fsEdit newPasswordEdit;
	fsEdit confirmPasswordEdit;
	SyncClient syncClient=GlobalCache.syncClient;
	LocalDatabase localDatabase=GlobalCache.database;
	KeyData keyData=GlobalCache.keyData;
	DebugCls debugCls=GlobalCache.debug;
	String account;
	String password;
	public GetPassDialog(Context context,Resources resources,Handler handler,CGRect frame) {
		super(context,resources,handler,frame);
		int height=(int)(640.0f*bounds.height/bounds.width);
		resize(640,height);
		addFullScreenImage("word_back.png");
		addSubtitle("重设密码");
		addBackButton();
		int top;
		int row;
		int editWidth;
		int editHeight;
		int labelWidth=150;
		int labelX=100;
		int num;
		int textSize;
		// Each entry is value,label; the entry count sets how many rows are laid out and where
		// every later widget goes.
		String [] array=StrCls.split(localDatabase.resetPassFields,"/");
		num=array.length;
		// Small screens get tighter rows, smaller edits and smaller text; e.g. with 3 entries, row
		// 60 and top 150 place the note at 330, new password at 390, confirmation at 450 and the
		// button at 510.
		if (isSmallScreen()) {
			row=60;
		}
		else {
			row=100;
		}
		if (isSmallScreen()) {
			editHeight = 35;		
		}
		else {
			editHeight = 60;
		}
		if (isSmallScreen()) {
			editWidth=250;
		}
		else {
			editWidth=400;
		}
		if (isSmallScreen()) {
			top=150;
		}
		else {
			top=250;
		}
		if (isSmallScreen()) {
			textSize = 18;
		}
		else {
			textSize = 24;
		}
			
		//验证信息，第一项不可编辑
		for(int i=0;i<num;i++) {
			String [] entry=StrCls.splitPadded(array[i],",",2);
			String edit=entry[0];
			String text=entry[1];
			addLabel(text,layoutRect(labelX,top+i*row,labelWidth,editHeight),Color.BLACK,textSize,-1);
			editFields[i]=new fsEdit(layoutRect(center.x+50,top+i*row,editWidth,editHeight),context,"edit.png",GlobalCache.keyBoard);
			addChild(editFields[i]);
			// Only the first row shows its stored value and cannot be edited; the other rows start
			// empty for the user to fill in.
			if (i==0) {
				editFields[i].setText(edit);
				editFields[i].editable=false;
			}
		}

		addImage("line_70.png", center.x, top+row*num, 600, 50);
		addLabel("正确填写以上验证信息才能重设密码", layoutRect(center.x, top+row*num-10, 600, 50), Color.BLACK, textSize, 0);
		
		//新密码
		addLabel("新密码",layoutRect(labelX,top+row*(num+1),labelWidth,editHeight),Color.BLACK,textSize,-1);
		newPasswordEdit=new fsEdit(layoutRect(center.x+50,top+row*(num+1),editWidth,editHeight),context,"edit.png",GlobalCache.keyBoard);
		newPasswordEdit.hint="必填(4-20位英文或者数字)";
		newPasswordEdit.password=true;
		addChild(newPasswordEdit);
		
		//确认密码
		addLabel("确认密码",layoutRect(labelX,top+row*(num+2),labelWidth,editHeight),Color.BLACK,textSize,-1);
		confirmPasswordEdit=new fsEdit(layoutRect(center.x+50,top+row*(num+2),editWidth,editHeight),context,"edit.png",GlobalCache.keyBoard);
		confirmPasswordEdit.hint="必填(4-20位英文或者数字)";
		confirmPasswordEdit.password=true;
		addChild(confirmPasswordEdit);

		int buttonWidth;
		int buttonHeight;
		if (isSmallScreen()) {
			buttonWidth=130;
		}
		else {
			buttonWidth=210;
		}
		if (isSmallScreen()) {
			buttonHeight=50;
		}
		else {
			buttonHeight=80;
		}

		addButton("提交",center.x,top+row*(num+3),buttonWidth,buttonHeight,"button_n.png","button_p.png",submitClickListener);
		// The shared keyboard is added as the last child, after every edit that uses it.
		addChild(GlobalCache.keyBoard);
	}

	@Override
	public boolean onMessage(int messageId, String message) {
		// Only a fail reply counts as handled; success, empty replies and other message ids return
		// false.
		boolean handled=false;
		if (messageId==241) {
			hideWait();
			if (StrCls.isEmpty(message)) {
				showAlert("连接服务器失败");
			}
			else {
				String [] array=StrCls.splitPadded(message,"|",20);
				if (array[0].equals("success")) {
					showAlert("重设密码成功",backListener);
				}
				else if (array[0].equals("fail")) {
					// An empty reason after fail falls back to a generic failure text.
					if (StrCls.isEmpty(array[1])) {
						showAlert("重设密码失败");
					}
					else {
						showAlert(array[1]);
					}
					handled=true;
				}
			}
		}
		return handled;
	}

	//点击确定
	View.OnClickListener submitClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				String newPassword;
				String confirmPassword;
				// Entries are read again from resetPassFields; the account comes from the first
				// entry's value, not from the locked edit.
				String [] array=StrCls.split(localDatabase.resetPassFields,"/");;
				int num=array.length;
				String [] entry=StrCls.splitPadded(array[0],",", 2);
				String account=entry[0];
				// Entry i+1 is paired with editFields[i+1] and written back into array[i],
				// shifting answers down by one slot; e.g. u,Account/k1,Name/k2,City becomes
				// k1,answer1 and k2,answer2 in array[0] and array[1].
				for(int i=0;i<num-1;i++) {
					entry=StrCls.splitPadded(array[i+1],",", 2);
					String edit=entry[0];
					String value=editFields[i+1].getText();
					array[i]=String.format("%s,%s",edit,value);
					// An empty answer stops with an alert naming that entry's label; answers are
					// not trimmed, unlike the passwords.
					if (value.length()==0) {
						showAlert(String.format("请填写%s",entry[1]));
						return;
					}
				}
				newPassword=newPasswordEdit.getText().trim();
				confirmPassword=confirmPasswordEdit.getText().trim();
				// After trimming, only the lower limit of 4 characters is checked here.
				if (newPassword.length()<4) {
					showAlert("新密码最少4个字符");
					return;
				}
				if (!StrCls.isAscii(newPassword)) {
					showAlert("新密码存在非法字符");
					return;
				}
				if (!newPassword.equals(confirmPassword)) {
					showAlert("新密码与确认确密码不相同");
					return;
				}
				// array[num-1] still holds the original last entry, so the count num-1 keeps the
				// join to the rewritten answers, e.g. k1,answer1/k2,answer2.
				String answers=StrCls.join(array, "/",num-1);

				syncClient.sendResetPassword(account,answers, newPassword, handler);
				// This wait stays up until onMessage receives 241.
				showWaitAt("...",20,layoutRect(center.x, center.y,300,80));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
