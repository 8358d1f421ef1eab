/*
 * Builds a member-info form with nickname, phone, email and QQ fields, prefilled from the saved
 * account, and submits changes to the server. Tapping submit validates the input, stores the
 * values in fields, sends them with the saved login name and password through the sync client, and
 * shows a wait box. The reply comes back through onMessage as message 237. On success the stored
 * nickname and QQ are written to the local account and saved, and the alert's close action
 * dismisses the dialog. A separate button opens the password-change dialog.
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
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsEdit;
import com.elnelor.main.GlobalCache;

public class AccountModifyDialog extends BaseDialog
{
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debugCls = GlobalCache.debug;
	
	fsEdit nicknameEdit;
	fsEdit phoneEdit;
	fsEdit emailEdit;
	fsEdit qqEdit;
	fsEdit reserveEdit;
	fsEdit pendingEdit,draftEdit,tempEdit;
	
	String nickname;
	String phone;
	String email;
	String qq;
	
	public AccountModifyDialog(Context context, Resources resources, Handler handler, CGRect frame)
	{
		super(context, resources, handler, frame);
	
		// Keeps a logical width of 640 and scales the height by the screen's aspect ratio; for
		// bounds of 1080 by 1920 this gives 640 * 1920 / 1080 = 1137.
		int height = (int) (640.0f * bounds.height / bounds.width);
		resize(640, height);
	    addFullScreenImage("word_back.png");
	    
	    // The back button's size and its offset from the corner follow from this value: 60 on
	    // normal-aspect screens (a 60 by 60 button at 30, 30), otherwise 100.
	    int offsetY = anUtils.isNormalAspect()?60:100;
	    addButton("", offsetY/2, offsetY/2, offsetY, offsetY, "btn_backhome.png", "btn_backhome.png", closeListener);
	    fsButton changePasswordButton = addButton("修改密码", bounds.getRight() - 60, offsetY/2, 100, 50, "colorbutton_n.png", "colorbutton_n.png", changePasswordListener);
	    changePasswordButton.textSize = 15;
	    
	    addLabel("会员信息修改", layoutRect(center.x, 60, 300, 30), Color.BLACK, fontSizeLarge, 0);

	    offsetY = 150;
	    int spanY = 50;
	    // The label line already advances offsetY by 70, so the nickname edit subtracts 70 to stay
	    // on the same row; rows land at 150, 220, 290 and 360.
	    addLabel("昵称", layoutRect(120, offsetY, 150, spanY), Color.BLACK, fontSizeMedium, -1); offsetY += 70;
	    nicknameEdit = new fsEdit(layoutRect(center.x+70, offsetY-70, 380, spanY), context, "edit.png", GlobalCache.keyBoard);
	    nicknameEdit.hint = "选填";
	    addChild(nicknameEdit);
	    
	    addLabel("手机号码", layoutRect(120, offsetY, 150, spanY), Color.BLACK, fontSizeMedium, -1);
	    phoneEdit = new fsEdit(layoutRect(center.x+70, offsetY, 380, spanY), context, "edit.png", GlobalCache.keyBoard);
	    phoneEdit.hint = "必填";
	    addChild(phoneEdit);
	    offsetY += 70;
	    
	    addLabel("Email", layoutRect(120, offsetY, 150, spanY), Color.BLACK, fontSizeMedium, -1);
	    emailEdit = new fsEdit(layoutRect(center.x+70, offsetY, 380, spanY), context, "edit.png", GlobalCache.keyBoard);
	    emailEdit.hint = "选填";
	    addChild(emailEdit);
	    offsetY += 70;
	    
	    addLabel("QQ", layoutRect(120, offsetY, 150, spanY), Color.BLACK, fontSizeMedium, -1);
	    qqEdit = new fsEdit(layoutRect(center.x+70, offsetY, 380, spanY), context, "edit.png", GlobalCache.keyBoard);
	    qqEdit.hint = "选填";
	    addChild(qqEdit);

	    // Prefills the nickname and QQ from the locally saved account, which keeps no phone or
	    // email of its own: its phone and email fields hold the login name and password.
	    nicknameEdit.setText(localDatabase.account.province);
	    qqEdit.setText(localDatabase.account.qq);
	    
	    String hintTitle = "      手机号码，Email，QQ可用于找回帐号或密码，手机号码必须填写。";
	    fsEdit hintEdit = new fsEdit(layoutRect(center.x, 480, 620, 150), context, "", null);
	    hintEdit.multiLine = true;
	    hintEdit.textSize = fontSizeSmall;
	    hintEdit.pressed = false;
	    hintEdit.setText(hintTitle);
	    addChild(hintEdit);
	    
	    int buttonWidth = 250;
    	int buttonHeight = 80;
	    addButton("提交", center.x, 500, buttonWidth, buttonHeight, "button_n.png", "button_p.png", submitListener);
	    // The shared keyboard is added after every edit that takes it as its input keyboard.
	    addChild(GlobalCache.keyBoard);
	}
	
	View.OnClickListener changePasswordListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			try
			{
				// The password dialog gets the same context, resources, handler and frame as this
				// one.
				BaseDialog dialog = new ModifyPasswordDialog(context, resources, handler, frame);
				showDialog(dialog, true);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
	
	View.OnClickListener submitListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			try
			{
				// Values are kept in fields so onMessage can store the nickname and QQ that were
				// submitted once the server confirms.
				nickname = nicknameEdit.getText().trim();
				phone = phoneEdit.getText().trim();
				email = emailEdit.getText().trim();
				qq = qqEdit.getText().trim();
				
				// Phone is the only required field: it must be non-empty, all digits, and at least
				// 10 characters long; the first failing check shows an alert and stops the submit.
				if (phone.length() == 0)
				{
					showAlert("请填写手机号码");
					return;
				}
				
				if (!StrCls.isDigits(phone))
				{
					showAlert("手机号码存在非法字符");
					return;
				}
				if (phone.length() < 10)
				{
					showAlert("非法手机号码");
					return;
				}
				
				// Email may be left blank, but any non-empty value must pass the email format
				// check.
				if (!StrCls.isEmpty(email) && !StrCls.isEmail(email))
				{
					showAlert("Email存在非法字符");
					return;
				}
				
				if (!StrCls.isDigits(qq))
				{
					showAlert("QQ号码存在非法字符");
					return;
				}
				
				// The first two arguments are the saved login name and password. Address and
				// remark are sent back unchanged from the local account.
				syncClient.sendAccountModify(localDatabase.account.phone, localDatabase.account.email, nickname, phone, email, qq, "", localDatabase.account.address, localDatabase.account.remark, handler);
				// The wait box stays until onMessage receives reply 237 and calls hideWait.
				showWaitAt("...", 100, layoutRect(center.x, center.y, 300, 80));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
	
	View.OnClickListener closeListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				closeDialog();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	@Override
	public boolean onMessage(int messageId, String message)
	{
		boolean processed = false;
		if (messageId == 237)
		{
			hideWait();
			
			if (StrCls.isEmpty(message))
			{
				showAlert("连接服务器失败");
			}
			else
			{
				// The reply is split on "|" and padded to 20 entries, so fields[1] can be read
				// even when the server sent only a status word.
				String[] fields = StrCls.splitPadded(message, "|", 20);
				if (fields[0].equals("success"))
				{
					// Only the nickname and QQ go into the local account; the phone and email
					// fields there keep the login name and password.
					localDatabase.account.province = nickname;
					localDatabase.account.qq = qq;
					localDatabase.saveAccountInfo();
					// Passing closeListener makes dismissing the alert close this dialog as well.
					showAlert("帐号信息修改成功", closeListener);
				}
				else if (fields[0].equals("fail"))
				{
					if (StrCls.isEmpty(fields[1]))
						showAlert("帐号信息修改失败");
					else
						showAlert(fields[1]);
					// Only a fail reply marks the message as processed; success, an empty reply
					// and other message ids all return false.
					processed = true;
				}
			}
		}
		
		return processed;
	}

}
