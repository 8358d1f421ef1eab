/*
 * Builds a member sign-up form of labelled edit fields, a configurable note and a register button,
 * all placed on rows a fixed step apart. The register button checks the inputs in a fixed order
 * and alerts on the first failure; otherwise it passes them with this dialog's handler to
 * syncClient.sendAccountRegister and shows a wait box. onMessage handles code 230: it hides the
 * wait box, then on success alerts and closes the dialog through closeListener, or on failure
 * shows the server's reason.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;

import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsEdit;
import com.elnelor.main.GlobalCache;

public class RegisterDialog extends BaseDialog{
	SyncClient syncClient=GlobalCache.syncClient;
	LocalDatabase localDatabase=GlobalCache.database;
	KeyData keyData=GlobalCache.keyData;
	DebugCls debug=GlobalCache.debug;

	String accountName,password;
	fsEdit accountEdit;
	fsEdit passwordEdit;
	fsEdit confirmPasswordEdit;
	fsEdit phoneEdit;
	fsEdit emailEdit;
	fsEdit nicknameEdit;
	fsEdit qqEdit;
	fsEdit referrerEdit;

	public RegisterDialog(Context Parent, Resources res, Handler hr, CGRect r) {
		super(Parent, res, hr, r);
		String msg;
		int x,y;
		int btnW,btnH;

		int width=640;
		// Height keeps the screen's aspect ratio at the fixed width of 640.
		int height=(int)(width*bounds.height/bounds.width);
		this.resize(width,height);
		this.addFullScreenImage("word_back.png");
		// The back button is square, 60 on a normal-aspect screen and 100 otherwise, and is placed
		// half its size in from the corner.
		int btnSize=anUtils.isNormalAspect()?60:100;
		this.addButton("", btnSize/2,btnSize/2,btnSize,btnSize,"btn_backhome.png","btn_backhome.png",closeListener);
		this.addLabel("会员注册",this.layoutRect(center.x, 60, 300,30),Color.BLACK,fontSizeLarge,0);
		
		int fontSize=isSmallScreen()?18:24;
		// Fields sit on rows dy apart starting at y; on a large screen (y 200, dy 70) the seven
		// fields run from 200 to 620, the note sits at y+8*dy = 760, the referrer at 830 and the
		// button at y+10*dy+50 = 950.
		int dy=isSmallScreen()?55:70;
		int h1=isSmallScreen()?35:55;
		int w1=isSmallScreen()?250:400;
		y=isSmallScreen()?150:200;
		x=isSmallScreen()?200:120;
		this.addLabel("帐号",this.layoutRect(x, y, 150,h1),Color.BLACK,fontSize,Color.WHITE);
		accountEdit=new fsEdit(this.layoutRect(center.x+70, y, w1,h1),Parent,"edit.png",GlobalCache.keyBoard);
		accountEdit.hint="必填(4-20位英文或者数字)";
		this.addChild(accountEdit);
		
		this.addLabel("密码",this.layoutRect(x, y+dy, 150,h1),Color.BLACK,fontSize,Color.WHITE);
		passwordEdit=new fsEdit(this.layoutRect(center.x+70, y+dy, w1,h1),Parent,"edit.png",GlobalCache.keyBoard);
		passwordEdit.hint="必填(4-20位英文或者数字)";
		passwordEdit.password=true;
		this.addChild(passwordEdit);
		
		this.addLabel("确认密码",this.layoutRect(x, y+2*dy, 150,h1),Color.BLACK,fontSize,Color.WHITE);
		confirmPasswordEdit=new fsEdit(this.layoutRect(center.x+70, y+2*dy, w1,h1),Parent,"edit.png",GlobalCache.keyBoard);
		confirmPasswordEdit.hint="必填(4-20位英文或者数字)";
		confirmPasswordEdit.password=true;
		this.addChild(confirmPasswordEdit);
		
		this.addLabel("手机号码",this.layoutRect(x, y+3*dy, 150,h1),Color.BLACK,fontSize,Color.WHITE);
		phoneEdit=new fsEdit(this.layoutRect(center.x+70, y+3*dy, w1,h1),Parent,"edit.png",GlobalCache.keyBoard);
		phoneEdit.hint="必填";
		this.addChild(phoneEdit);
		
		this.addLabel("Email",this.layoutRect(x, y+4*dy, 150,h1),Color.BLACK,fontSize,Color.WHITE);
		emailEdit=new fsEdit(this.layoutRect(center.x+70, y+4*dy, w1,h1),Parent,"edit.png",GlobalCache.keyBoard);
		emailEdit.hint="选填";
		this.addChild(emailEdit);
		
		this.addLabel("昵称",this.layoutRect(x, y+5*dy, 150,h1),Color.BLACK,fontSize,Color.WHITE);
		nicknameEdit=new fsEdit(this.layoutRect(center.x+70, y+5*dy, w1,h1),Parent,"edit.png",GlobalCache.keyBoard);
		nicknameEdit.hint="选填";
		this.addChild(nicknameEdit);
		
		this.addLabel("QQ",this.layoutRect(x, y+6*dy, 150,h1),Color.BLACK,fontSize,Color.WHITE);
		qqEdit=new fsEdit(this.layoutRect(center.x+70, y+6*dy, w1,h1),Parent,"edit.png",GlobalCache.keyBoard);
		qqEdit.hint="选填";
		this.addChild(qqEdit);

		msg="      手机号码，Email必须填写，QQ可用于找回帐号或密码。";
		// The "Register_Android" text config replaces the built-in note when present.
		msg=localDatabase.getTextConfig("Register_Android",msg);
		this.addEditField(msg, center.x, y+8*dy, 600, 150);

		
		this.addLabel("推荐人",this.layoutRect(x, y+9*dy, 150,h1),Color.BLACK,fontSize,Color.WHITE);
		referrerEdit=new fsEdit(this.layoutRect(center.x+70, y+9*dy, w1,h1),Parent,"edit.png",GlobalCache.keyBoard);
		referrerEdit.hint="选填";
		// The referrer field is prefilled from GlobalCache.pendingMessage.
		referrerEdit.setText(GlobalCache.pendingMessage);
		this.addChild(referrerEdit);

		btnW=isSmallScreen()?130:210;
		btnH=isSmallScreen()?50:80;
		this.addButton("注册", center.x,y+10*dy+50,btnW,btnH,"button_n.png","button_p.png",registerListener);
		
		this.addChild(GlobalCache.keyBoard);

	}

	@Override
	public boolean onMessage(int wParam, String msg) {
		String[] fields;
		
		// Only code 230 is handled; it returns true only for a fail reply, and false for success,
		// an empty message or any other status.
		if (wParam==230){
			this.hideWait();
			if (StrCls.isEmpty(msg)){
				showAlert("连接服务器失败");
			}
			else{
				// fields[0] is the status and fields[1] an optional reason from the server.
				fields=StrCls.splitPadded(msg,"|",20);
				if (fields[0].equals("success")){
					// The alert is given closeListener, so the dialog closes through it after
					// success.
					showAlert("帐号注册成功",closeListener);
				}
				else if (fields[0].equals("fail")){
					if (StrCls.isEmpty(fields[1])){
						showAlert("帐号注册失败");
					}
					else showAlert(fields[1]);
					return true;
				}
			}
			return false;
		}
		else
			return false;
	}
	
	OnClickListener closeListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				closeDialog();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
		}
	};
	
	OnClickListener registerListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				String account=accountEdit.getText().trim();
				String pass=passwordEdit.getText().trim();
				String pass2=confirmPasswordEdit.getText().trim();
				String nick=nicknameEdit.getText().trim();
				String phone=phoneEdit.getText().trim();
				String email=emailEdit.getText().trim();
				String qq=qqEdit.getText().trim();
				String referrer=referrerEdit.getText().trim();
				
				// Checks run in order and stop at the first failure: an account of at least 4
				// characters passing isEmailChars, a password of at least 4 ASCII characters equal
				// to its confirmation, a phone of at least 10 digits, then email, QQ and referrer.
				if (account.length()<4){
					showAlert("帐号最少4个字符");
				}
				else if (StrCls.isEmailChars(account)==false){
					showAlert("帐号存在非法字符");
				}
				else if (pass.length()<4){
					showAlert("密码最少4个字符");
				}
				else if (StrCls.isAscii(pass)==false){
					showAlert("密码存在非法字符");
				}
				else if (pass.equals(pass2)==false){
					showAlert("密码与确认确密码不相同");
				}
				else if (phone.length()==0){
					showAlert("请填写手机号码");
				}
				else if (StrCls.isDigits(phone)==false){
					showAlert("手机号码存在非法字符");
				}
				else if (phone.length()<10){
					showAlert("非法手机号码");
				}
				else if (StrCls.isEmpty(email)==false && StrCls.isEmail(email)==false){
					showAlert("Email格式不正确");
				}
				else if (StrCls.isDigits(qq)==false){
					showAlert("QQ号码存在非法字符");
				}
				else if(referrer.length()>0 && (StrCls.isDigits(referrer)==false || referrer.length()<4 || referrer.length()>8)){
					showAlert("推荐人代码错误");
				}
				else{
					// Nickname, email, QQ and referrer are sent as entered, empty values included.
					syncClient.sendAccountRegister(account, pass, nick, phone, email, qq, "", referrer, handler);
					// The wait box stays up until onMessage hides it.
					showWaitAt("正在注册...", 100,layoutRect(center.x, center.y, 300, 80));
				}

			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
		}
	};

}
