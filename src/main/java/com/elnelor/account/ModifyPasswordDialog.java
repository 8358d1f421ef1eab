/*
 * Shows a change-password form with old, new and confirm fields, checks the input locally, then
 * sends it to the server and handles the reply. The submit listener validates the fields and calls
 * sendAccountModPass with the dialog's handler, then shows a wait box. The server's answer later
 * arrives through onMessage, which hides the wait box and reports success or failure. On success
 * the new password text is stored in the local account record, and closeListener runs after the
 * alert. The shared keyboard is added as the last child.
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

public class ModifyPasswordDialog extends BaseDialog {
	
	String account;
	String password;

	// 控件
	fsEdit oldPasswordEdit;
	fsEdit newPasswordEdit;
	fsEdit confirmPasswordEdit;

	// 关闭对话框
	View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 关闭
			try {
				closeDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 提交
	View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 提交
			try {
				// Each field is trimmed, so leading or trailing spaces never count toward the
				// 4-character minimum; for example " ab " becomes "ab" and is rejected.
				String oldPassword = oldPasswordEdit.getText().trim();
				String newPassword = newPasswordEdit.getText().trim();
				String confirmPassword = confirmPasswordEdit.getText().trim();

				// 判断数据
				if (oldPassword.length() < 4) {
					showAlert("旧密码最少4个字符");
					return;
				}
				if (!StrCls.isAscii(oldPassword)) {
					showAlert("帐号存在非法字符");
					return;
				}
				if (newPassword.length() < 4) {
					showAlert("密码最少4个字符");
					return;
				}
				if (!StrCls.isAscii(newPassword)) {
					showAlert("密码存在非法字符");
					return;
				}
				// The comparison uses the trimmed texts, so "pass1" and "pass1 " match.
				if (!newPassword.equals(confirmPassword)) {
					showAlert("密码与确认确密码不相同");
					return;
				}

				// 提交给服务器
				syncClient.sendAccountModPass(localDatabase.account.phone, oldPassword, newPassword, handler);
				// The wait box is shown after the send call and is hidden in onMessage when a
				// message of type 238 arrives.
				showWaitAt("...", 100, layoutRect(center.x, center.y, 300, 80));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * These values are read from GlobalCache when the dialog is constructed, after BaseDialog's
	 * constructor has returned, and are not refreshed later.
	 */
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debug = GlobalCache.debug;

	public ModifyPasswordDialog(Context context,
			Resources resources, Handler handler, CGRect frame) {
		super(context, resources, handler, frame);

		// 设置大小
		int height = (int) (bounds.height * 640.0F / bounds.width);
		// Width is fixed at 640 and height is scaled to keep the aspect ratio; for example, bounds
		// of 1080x1920 give 1920*640/1080 = 1137 after truncation.
		resize(640, height);

		// 背景图
		addFullScreenImage("word_back.png");

		// 关闭按钮
		int sz = anUtils.isNormalAspect() ? 60 : 100;
		// The close button is 60 units on a normal aspect screen and 100 otherwise.
		addButton("", sz / 2, sz / 2, sz, sz, "btn_backhome.png",
				 "btn_backhome.png", closeListener);

		// 标题
		addLabel("修改密码", layoutRect(center.x, 60, 300, 30), Color.BLACK,
				fontSizeLarge, 0);

		// 旧密码
		addLabel("旧密码", layoutRect(120, 200, 150, 50), Color.BLACK, fontSizeMedium, -1);
		oldPasswordEdit = new fsEdit(layoutRect(center.x + 70, 200, 380, 50), context,			
				"edit.png", GlobalCache.keyBoard);
		oldPasswordEdit.hint = "必填(4-20位英文或者数字)";
		oldPasswordEdit.password = true;
		addChild(oldPasswordEdit);

		// 新密码
		addLabel("新密码", layoutRect(120, 270, 150, 50), Color.BLACK, fontSizeMedium, -1);
		newPasswordEdit = new fsEdit(layoutRect(center.x + 70, 270, 380, 50), context, 			
				"edit.png", GlobalCache.keyBoard);
		newPasswordEdit.hint = "必填(4-20位英文或者数字)";
		newPasswordEdit.password = true;
		addChild(newPasswordEdit);

		// 确认密码
		addLabel("确认密码", layoutRect(120, 340, 150, 50), Color.BLACK, fontSizeMedium, -1);
		confirmPasswordEdit = new fsEdit(layoutRect(center.x + 70, 340, 380, 50), context, 					
				"edit.png", GlobalCache.keyBoard);
		confirmPasswordEdit.hint = "必填(4-20位英文或者数字)";
		confirmPasswordEdit.password = true;
		addChild(confirmPasswordEdit);

		// 提交按钮
		addButton("提交", center.x, 480, 250, 80, 				
						"button_n.png", "button_p.png", submitListener);

		// 添加键盘
		addChild(GlobalCache.keyBoard);
	}

	// 从服务器返回数据
	@Override
	public boolean onMessage(int msgType, String msg) {
		// Returns true only when the server reports fail; success, an empty reply and other
		// message types return false.
		boolean ret = false;
		// 修改密码返回
		if (msgType == 238) {
			// An empty msg is treated as a connection failure.
			hideWait();
			// 判断结果
			if (StrCls.isEmpty(msg)) {
				// 连接服务器失败
				showAlert("连接服务器失败");
			} else {
				// success/fail|msg
				String[] result = StrCls.splitPadded(msg, "|", 20);
				// Only the first field decides the outcome; a reply that starts with neither
				// success nor fail shows no alert.
				if (result[0].equals("success")) {
					// 返回成功
					
					// 保存密码
					localDatabase.account.email = newPasswordEdit.getText().trim();
					localDatabase.saveAccountInfo();
					
					// 提交成功
					showAlert("修改密码成功", closeListener);
				} else if (result[0].equals("fail")) {
					// 返回失败
					if (StrCls.isEmpty(result[1])) {
						showAlert("修改密码失败");
					} else {
						// A non-empty server message in the second field is shown as it is.
						showAlert(result[1]);
					}
					ret = true;
				}
			}
		}
		return ret;
	}
}
