/*
 * Provides the member login screen. The login button checks the two fsEdit fields and sends
 * syncClient.sendAccountLogin with the dialog's handler. Its reply arrives in onMessage as message
 * 231, a pipe-separated record that is parsed into an ACCOUNT_USER and stored through
 * syncClient.setAccount and database.setAccount. The find-password button sends
 * sendResetPassReady, and reply 240 stores resetPassFields and opens GetPassDialog. The register
 * button opens RegisterDialog.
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
import com.elnelor.fsui.fsEdit;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.ACCOUNT_USER;

public class LoginDialog extends BaseDialog {
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase database = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debugCls = GlobalCache.debug;
	/**
	 * Both values are set by loginClickListener before the request is sent, and onMessage reads
	 * password again when reply 231 arrives.
	 */
	String accountName;
	String password;

	fsEdit accountEdit;
	fsEdit passwordEdit;

	public LoginDialog(Context c, Resources r, Handler h, CGRect f) {
		super(c, r, h, f);

		int height = (int) (640.f * bounds.height / bounds.width);
		resize(640, height);
		addFullScreenImage("word_back.png");

		// Centring the button at half its size puts it flush in the top-left corner.
		int backSize = anUtils.isNormalAspect() ? 60 : 100;
		addButton("", backSize / 2, backSize / 2, backSize, backSize,
				"btn_backhome.png", "btn_backhome.png", backHomeClickListener);
		addLabel("会员登录", layoutRect(center.x, 80, 300, 30), Color.BLACK,
				fontSizeLarge, Color.TRANSPARENT);

		// h0 is the row pitch and h1 the row height; on large screens the rows sit at 250, 350,
		// 450, 550 and 650.
		int h0 = isSmallScreen() ? 60 : 100;
		int h1 = isSmallScreen() ? 35 : 60;
		if (isSmallScreen()) {
		}
		int top = isSmallScreen() ? 150 : 250;
		int fontsize = isSmallScreen() ? 18 : 24;
		addLabel("帐号/手机号", layoutRect(150, top, 200, h1),
				Color.BLACK, fontsize, Color.WHITE);
		accountEdit = new fsEdit(
				layoutRect(center.x + 70, top, 300, h1), c,
				"edit.png", GlobalCache.keyBoard);
		addChild(accountEdit);

		addLabel("            密码",
				layoutRect(150, top + h0, 200, h1), Color.BLACK,
				fontsize, Color.WHITE);
		passwordEdit = new fsEdit(
				layoutRect(center.x + 70, top + h0, 300, h1), c,
				"edit.png", GlobalCache.keyBoard);
		// Marks the field as a password entry.
		passwordEdit.password = true;
		addChild(passwordEdit);

		int btnW = isSmallScreen() ? 130 : 210;
		int btnH = isSmallScreen() ? 50 : 80;
		addButton("登录", center.x, top + h0 * 2, btnW, btnH,
				"button_n.png", "button_p.png", loginClickListener);

		addButton("注册会员", center.x, top + h0 * 3, btnW, btnH,
				"button_n.png", "button_p.png", registerClickListener);

		addButton("找回密码", center.x, top + h0 * 4, btnW, btnH,
				"button_n.png", "button_p.png", findPasswordClickListener);
		// The note is shown only when soundOn is set and is placed six rows down (850 on large
		// screens); its text can be overridden by the Login config entry.
		if (GlobalCache.soundOn) {
			int pady = isSmallScreen() ? 100 : 250;
			int yPos = top + h0 * 6;
			String noteText = "会员可以免费注册，登录会员后可以通过扫码购买享受随机立减优惠，一次性购买多册课本还可享受更多优惠。\r\n"
					+ "黄金会员以上等级，扫码购买时比普通会员在优惠价基础上享受更多折扣，黄金会员9折，铂金会员8折，钻石会员7折。";
			noteText = database.getTextConfig("Login", noteText);
			addEditField(noteText, center.x, yPos, 560, pady);
		}
		// The shared keyboard is added after every other child.
		addChild(GlobalCache.keyBoard);
	}

	View.OnClickListener backHomeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				closeDialog();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	View.OnClickListener loginClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				GlobalCache.keyBoard.enabled = false;
				accountName = accountEdit.getText().trim();
				password = passwordEdit.getText().trim();
				// Checks run in order (account length, password length, ASCII-only password), and
				// the request and wait indicator start only when all of them pass.
				if (accountName.length() < 4) {
					showAlert("帐号最少4个字符");
				} else if (password.length() < 4) {
					showAlert("密码错误");
				} else if (!StrCls.isAscii(password)) {
					showAlert("密码存在非法字符");
				} else {
					syncClient.sendAccountLogin(accountName, password, handler);
					showWaitAt("正在登录...", 100,
							layoutRect(center.x, center.y, 300, 80));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	View.OnClickListener registerClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				showWait("请等待...");
				BaseDialog dialog = new RegisterDialog(context, resources, handler, frame);
				showDialog(dialog, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Runs after the try block, so the wait indicator is hidden even when opening
			// RegisterDialog throws.
			hideWait();
		}
	};
	View.OnClickListener findPasswordClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// The text is not trimmed here; empty input and input of 1 to 3 characters get
				// different messages.
				accountName = accountEdit.getText();
				if (accountName.length() == 0) {
					showAlert("请输入会员帐号或手机号");
				} else if (accountName.length() < 4) {
					showAlert("您输入的会员帐号或手机号有误");
				} else {
					syncClient.sendResetPassReady(accountName, handler);
					showWaitAt("请等待...", 20,
							layoutRect(center.x, center.y, 300, 80));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Returns true only after a "fail" reply has been handled; a successful 231 falls through to
	 * false, and unknown messages return false.
	 */
	@Override
	public boolean onMessage(int message, String parameter) {
		String s;
		String[] ss;
		if (message == 231) {
			hideWait();
			if (StrCls.isEmpty(parameter)) {
				showAlert("连接服务器失败");
			} else {
				// Indexes up to 22 are read below, and field 0 is the status word "success" or
				// "fail".
				ss = StrCls.splitPadded(parameter, "|", 30);
				s = ss[0];
				if (s.equals("success")) {
					ACCOUNT_USER account = new ACCOUNT_USER();
					account.phone = ss[1];
					account.email = password;
					account.province = ss[2];
					account.token = ss[3];
					account.sessionKey = ss[4];
					account.deviceId = ss[5];
					account.createTime = ss[6];
					account.level = StrCls.parseInt(ss[7]);
					account.gender = StrCls.parseInt(ss[8]);
					account.avatar = ss[9];
					account.idCard = ss[10];
					// Field 11 is the business flag; when it is true, a license is saved for the
					// book whose bookCode matches the avatar field.
					boolean isBusiness = StrCls.isTrue(ss[11]);
					account.birthday = ss[12];
					account.realName = ss[13];
					account.nickname = ss[14];
					account.zipCode = ss[15];
					account.score = StrCls.parseInt(ss[16]);
					account.loginCount = StrCls.parseInt(ss[17]);
					account.vipLevel = StrCls.parseInt(ss[18]);
					account.address = ss[19];
					account.remark = ss[20];
					account.city = ss[21];
					account.bindCode = ss[22];
					syncClient.setAccount(account.phone);
					database.setAccount(account);
					if (isBusiness) {
						int book = database.findIntByKey(database.bookCode,
								account.avatar);
						keyData.saveLicense(5, book, account.phone);
					}
					// Passing backHomeClickListener makes dismissing the alert close this dialog.
					showAlert("帐号登录成功", backHomeClickListener);
				} else if (s.equals("fail")) {
					// An empty reason field falls back to a generic failure message; otherwise the
					// server's text is shown.
					if (StrCls.isEmpty(ss[1])) {
						showAlert("帐号登录失败");
					} else {
						showAlert(ss[1]);
					}
					return true;
				}
			}
		}
		if (message == 240) {
			boolean result = false;
			hideWait();
			if (StrCls.isEmpty(parameter)) {
				showAlert("连接服务器失败");
			} else {
				ss = StrCls.splitPadded(parameter, "|", 20);
				s = ss[0];
				if (s.equals("success")) {
					// Field 1 is stored in the shared database before GetPassDialog is created.
					database.resetPassFields = ss[1];
					BaseDialog dialog = new GetPassDialog(context, resources, handler, frame);
					showDialog(dialog, true);
				} else if (s.equals("fail")) {
					if (StrCls.isEmpty(ss[1])) {
						showAlert("找回密码失败");
					} else {
						showAlert(ss[1]);
					}
					result = true;
				}
			}
			return result;
		}
		return false;
	}

}
