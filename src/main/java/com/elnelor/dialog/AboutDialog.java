/*
 * Builds a full-screen about and unlock screen that shows the title, version and device ID and
 * lets the user enter an order code to unlock a license level. The unlock button sends the code
 * down one of three paths. The reset code 000000 clears the license and sends a register request.
 * A 64-character code is decrypted locally with the device ID. Codes of 6 to 32 characters go to
 * the server for order verification. Replies come back through onMessage, which may retry once on
 * a timer, and each success saves the license with keyData.saveLicense and stores the code under
 * the SN setting.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.elnelor.account.AccountDialog;
import com.elnelor.common.DebugCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsTimer;
import com.elnelor.main.GlobalCache;

public class AboutDialog extends BaseDialog {
	fsImage statusLight = null;

	OnClickListener taobaoGroupListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				String groupIdx = v.getTag().toString();
				String groupUrl = localDatabase.getMainConfig("TaobaoGroup", groupIdx, "");
				if (!StrCls.isEmpty(groupUrl)) {
					postMessage(handler, GlobalCache.msgDownloadDone, groupUrl);
				} else {
					postMessage(handler, GlobalCache.msgDownloadDone, GlobalCache.taobaoShopUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Timer callback for a "wait" reply; it resends the code stored under SN with the current
	 * verifyAttempts and waitCount, and does nothing if SN is empty.
	 */
	OnClickListener verifyOrderListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				String orderCode = localDatabase.getSystemString("SN", "");
				if (orderCode.length() > 0) {
					syncClient.sendOrder4(orderCode, localDatabase.bookCode, localDatabase.account.phone, GlobalCache.pendingMessage, verifyAttempts, waitCount, handler);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Moves syncClient to its next DNS entry and names it in the alert, whose listener ends the
	 * process with System.exit(0).
	 */
	OnClickListener switchDnsListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				syncClient.nextDns();
				String dnsName = syncClient.getDnsName();
				showAlert(String.format("更换到%s", dnsName), exitListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Asks for confirmation first; only the confirm button reaches taobaoUrlListener.
	 */
	OnClickListener purchaseListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				showConfirmButtons(
						"确认",
						"您现在要进入我们的淘宝店铺吗？\r\n拍了宝贝然后付款后，回到这里输入订单号解锁。如有问题请联系店铺客服，请忽随意退款，请忽重复拍。",
						"确定", taobaoUrlListener, "取消", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Prefers the shop URL from the taobaoUrl system setting and falls back to
	 * GlobalCache.taobaoShopUrl when it is empty, then posts the URL to the handler.
	 */
	OnClickListener taobaoUrlListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				String taobaoUrl = localDatabase.getSystemString("taobaoUrl", "");
				if (!StrCls.isEmpty(taobaoUrl)) {
					postMessage(handler, GlobalCache.msgDownloadDone, taobaoUrl);
				} else {
					postMessage(handler, GlobalCache.msgDownloadDone, GlobalCache.taobaoShopUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	OnClickListener copyDeviceIdListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				postMessage(handler, GlobalCache.msgCopyText, keyData.getDeviceId());
				showWaitBriefly("复制成功");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Tapping the order field turns the paste button back on after pasteListener has turned it
	 * off.
	 */
	OnClickListener editClickListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				pasteButton.enabled = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * hideWait sits outside the try so the wait message is cleared even when building
	 * AccountDialog throws.
	 */
	OnClickListener bindDeviceListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				showWait("请等待...");
				AccountDialog ad = new AccountDialog(context, resources, handler, frame);
				showDialog(ad);
			} catch (Exception e) {
			}
			hideWait();
		}
	};

	OnClickListener unlockListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				// 体验版不能在此解锁
				if (GlobalCache.purchaseDone) {
					showAlert("当前是体验版，不能解锁，购买后请下载正式版本解锁");
					return;
				}

				// Trims the input and runs it through stripNonAlnum, then writes the result back
				// so the field shows exactly what will be checked.
				String orderCode = codeEdit.getText().trim();
				orderCode=localDatabase.stripNonAlnum(orderCode);
				codeEdit.setText(orderCode);
				// 000000 is the reset code: it wipes the local license before the register
				// request, and onMessage's 212 branch reports the outcome.
				if (orderCode.equals("000000")) {
					clearLicense();
					syncClient.sendRegister(orderCode, handler);
				} else {
					// 当前账号有绑定设备时，检测本机是否已绑定
					if (!StrCls.isEmpty(localDatabase.account.phone) && !StrCls.isEmpty(localDatabase.account.idCard) 
							&& !localDatabase.matchesAnyEntry(localDatabase.userName, localDatabase.account.idCard) ) {
						showAlert("请先绑定设备才能解锁", bindDeviceListener);
					} else if (orderCode.length() == 64) {
						unlockWithSignedCode(orderCode);
					} else if (orderCode.length() < 6 || orderCode.length() > 32) {
						showAlert("输入有误");
					} else {
						// Each server attempt bumps verifyAttempts and resets waitCount so that
						// onMessage's retry limit counts per attempt.
						verifyAttempts++;
						waitCount = 0;
						localDatabase.setSystemString("SN", orderCode);
						showWaitAt("正在验证淘宝订单...", 100, layoutRect(center.x, center.y, 300, 80)); // 显示等待

						// The account's zipCode is sent as the version code when it is set;
						// otherwise GlobalCache.pendingMessage is used.
						String versionCode = localDatabase.account.zipCode;
						if (StrCls.isEmpty(versionCode))
							versionCode = GlobalCache.pendingMessage;

						syncClient.sendOrder4(orderCode, localDatabase.bookCode, localDatabase.account.phone, versionCode, verifyAttempts, waitCount, handler);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	OnClickListener exitListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				System.exit(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 等待剪贴板内容返回，非本机设备ID时填入订单号输入框
	class ClipboardPoller implements Runnable {
		public void run() {
			// Polls every 20 ms for at most 50 rounds, about one second, and keeps looping only
			// while GlobalCache.deviceId is empty.
			for (int i = 0; i < 50; i++) {
				try {
					Thread.sleep(20);
					if (GlobalCache.deviceId.equals(""))
						continue;

					// Copies the pasted text into the field only when it differs from this
					// device's own ID; the loop stops after the first non-empty value either way.
					if (!GlobalCache.deviceId.equals(keyData.getDeviceId())) {
						codeEdit.setText(GlobalCache.deviceId);
						GlobalCache.keyBoard.text = GlobalCache.deviceId;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	OnClickListener pasteListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				// Disables paste and the keyboard while the paste request is pending, then waits
				// for the result on a background thread rather than blocking the click.
				postMessage(handler, GlobalCache.msgPasteText, "");
				pasteButton.enabled = false;
				GlobalCache.keyBoard.enabled = false;

				ClipboardPoller cp = new ClipboardPoller();
				new Thread(cp).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	OnClickListener lightTimerListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				// Run by the repeating timer: linkState 1 shows the green light and locks the DNS
				// button, so DNS can only be switched while not linked.
				if (syncClient.linkState == 1) {
					statusLight.loadImage("light_green.png");
					dnsButton.setLocked(true);
				} else {
					statusLight.loadImage("light_garay.png");
					dnsButton.setLocked(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	OnClickListener openShopListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				if (!StrCls.isEmpty(shopUrl)) {
					postMessage(handler, GlobalCache.msgDownloadDone, shopUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	fsEdit codeEdit;
	fsButton pasteButton, unlockButton, dnsButton;
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.database;
	String shopUrl, shopNote;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debugCls = GlobalCache.debug;

	int verifyAttempts = 0;
	int waitCount = 0;

	public AboutDialog(Context context, Resources resources, Handler handler, CGRect frame) {
		super(context, resources, handler, frame);

		// 调整窗口大小。
		int windowHeight = (int) (640f * bounds.height / bounds.width);
		resize(640, windowHeight);

		addFullScreenImage("word_back.png");
		addBackButton();

		// dy is the vertical origin for every widget below, 50 on small screens and 100 otherwise.
		int dy = isSmallScreen() ? 50 : 100;

		addImage("ch_youle_title.png", center.x, dy, isSmallScreen() ? 300 : 400, isSmallScreen() ? 75 : 100);

		String subTitle = "subtitle.png";
		addImage(subTitle, center.x, dy + 60, 500, 60);

		String appName = localDatabase.bookVersion;

		addSmallLabel(appName, center.x, dy + 95, 300, 30);

		// 显示版本号
		addLabel("V " + GlobalCache.getVersionText(), layoutRect(center.x, dy + 130, 150, 50),
				Color.BLACK, fontSizeMedium, Color.WHITE);
		
		// 输出设备ID，以及复制功能。
		String deviceId = keyData.getDeviceId();

		addLabel("设备ID:" + deviceId, layoutRect(center.x - 50, dy + 200, 640, 50), Color.BLACK, 18, Color.TRANSPARENT);
		addButton("复制", 580, dy + 200, isSmallScreen()?80:120, isSmallScreen()?40:60, "button_n.png", "button_p.png", copyDeviceIdListener);

		// 输入订单号，以及解锁功能。
		addLabel("订单号", layoutRect(90, dy + 300, 150, 50), Color.BLACK, isSmallScreen() ? 18 : 22, Color.WHITE);
		codeEdit = new fsEdit(layoutRect(center.x, dy + 300, 410, 50), context, "edit.png", GlobalCache.keyBoard);
		codeEdit.onClick = editClickListener;
		addChild(codeEdit);

		// Prefills the field with the last code saved under SN.
		String orderCode = localDatabase.getSystemString("SN", "");
		codeEdit.setText(orderCode);

		pasteButton = addButton("粘贴", 580, dy + 300, isSmallScreen()?80:120, isSmallScreen()?40:60, "button_n.png", "button_p.png", pasteListener);
		
		int w = isSmallScreen() ? 130 : 210;
		int h = isSmallScreen() ? 50 : 80;

		unlockButton = addButton("解锁", center.x, dy + 400, w, h, "button_n.png", "button_p.png", unlockListener);

		statusLight = addImage("light_garay.png", center.x - 150, dy + 400, 39, 39);
		// Built with a 1000 interval and true, driving lightTimerListener.
		new fsTimer(1000, true, lightTimerListener);

		// 输出淘宝链接说明
		String taobao = "        淘宝店铺购买，付款后使用淘宝订单号注册解锁，支持购买七日内无理由退款。\r\n\r\n";
		taobao += "        淘宝购买绑定设备，不能更换设备使用，如果购买一年内设备坏了可以解绑更换一次设备。\r\n";

		// A Taobao text config, when present, replaces the built-in purchase notice.
		taobao = localDatabase.getTextConfig("Taobao", taobao);

		addEditField(taobao, center.x, dy + (isSmallScreen() ? 600 : 700), 600, 300);

		// 切换DNS的按钮
		syncClient.getDnsName();
		dnsButton = addButton("更换DNS", center.x, dy + 500, w, h, "button_n.png", "button_p.png", switchDnsListener);
		// Starts locked; lightTimerListener unlocks it once the link is down.
		dnsButton.setLocked(true);

		// 进入淘宝购买页面。
		w = isSmallScreen() ? 230 : 310;

		addButton("进入淘宝店铺购买", center.x, bounds.getBottom() - h * 2 - 50, w, h,
				"longbutton_n.png", "longbutton_p.png", purchaseListener);

		// The shared keyboard is put in symbol mode and kept hidden until needed, and it is added
		// after all other widgets.
		GlobalCache.keyBoard.setMode(fsKeyBoard.MODE_SYMBOL);
		GlobalCache.keyBoard.enabled = false;
		addChild(GlobalCache.keyBoard);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (GlobalCache.keyBoard.enabled) {
				GlobalCache.keyBoard.enabled = false;
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMessage(int msg, String message) {
		boolean result = true;
		// 212 answers the register request: with the reset code, empty text means the unbind
		// failed; otherwise the reply is parsed as the level to unlock.
		if (msg == 212) {
			hideWait();
			String orderCode = codeEdit.getText();
			if (orderCode.equals("000000")) {
				if (message.equals(""))
					showAlert("操作失败");
				else
					showAlert("解除绑定成功", exitListener);
			} else {
				if (message.equals(""))
					showAlert("解锁失败");
				else {
					int level = StrCls.parseInt(message);
					applyUnlock(codeEdit.getText(), level);
				}
			}
		} else {
			// 216 answers order verification; an empty reply means the server could not be
			// reached.
			if (msg == 216) {
				if (message.equals("")) {
					hideWait();
					showAlert("连接服务器失败");
					return true;
				}

				// The reply is split on | and padded to 10 fields so indexes up to 4 can be read
				// without a length check.
				String fields[] = StrCls.splitPadded(message, "|", 10);

				if (fields[0].equals("fail")) { // 错误处理。
					hideWait();
					if (StrCls.isEmpty(fields[3]))
						showAlert("解锁失败");
					else
						showAlert(fields[3]);
					return true;
				} else if (fields[0].equals("wait")) {
					// A wait reply gives seconds in field 1 (30 when missing or not positive); the
					// second wait for the same attempt gives up. For example, wait|20 arms a 20000
					// ms timer once and the next wait shows the not-found alert.
					int waitTime = StrCls.parseIntOr(fields[1], 30);
					if (waitTime <= 0)
						waitTime = 30;
					waitCount++;
					if (waitCount >= 2) {
						hideWait();
						showAlert("未找到您的付款记录，如果您已付款，请等两分钟再重试。也可以请联系淘宝客服帮您处理。");
						return true;
					}
					startTimer(waitTime * 1000, false, verifyOrderListener);
					return true;
				}

				hideWait();
				if (!fields[0].equals("success")) {
					showAlert("解锁失败");
					return true;
				}

				// Field 2 is looked up per bookCode to get the level actually saved; field 1 must
				// equal 3 to unlock.
				int level = StrCls.parseInt(fields[1]);
				int maxCount = localDatabase.findIntByKey(localDatabase.bookCode, fields[2]);

				shopUrl = fields[3];
				shopNote = fields[4];

				if (level == 3) {
					String oldOrderCode = codeEdit.getText();
					applyUnlock(oldOrderCode, maxCount);
				} else
					showAlert("您未付款，请到淘宝店铺付款，如有问题可联系QQ客服");
			}
			// 216 replies that reach this point, and every other message, return false; 212 and
			// the early returns above return true.
			result = false;
		}

		return result;
	}

	void applyUnlock(String orderCode, int level) {
		// Accepts levels 0 to 8191 (1 << 13 is 8192), so 8192 or a negative value is refused
		// before anything is saved.
		if (level < 0 || level >= (1 << 13)) {
			showAlert("解锁失败");
			return;
		}

		// Saves the order code with the license, then returns through backListener rather than
		// exiting.
		keyData.saveLicense(1, level, orderCode);

		localDatabase.setSystemString("SN", orderCode);
		showAlert("解锁成功", backListener);
	}

	void clearLicense() {
		// Resets the saved license to 0, 0 and an empty code, and empties SN, so the field starts
		// blank next time.
		keyData.saveLicense(0, 0, "");
		localDatabase.setSystemString("SN", "");
	}

	void unlockWithSignedCode(String orderCode) {
		String deviceId = keyData.getDeviceId();
		// The code is decrypted with this device's ID, so a code made for another device should
		// fail the three-field check below.
		String plainCode = StrCls.decrypt(orderCode, deviceId, true);
		String fields[] = StrCls.split(plainCode, ",");
		if (fields.length != 3) {
			showAlert("解锁失败");
			return;
		}
		int level = StrCls.parseInt(fields[1]);
		if (level < 0 || level >= (1 << 13)) {
			showAlert("解锁失败");
			return;
		}

		// The third field is stored as the license code, while SN keeps the full 64-character
		// input.
		String sign = fields[2];
		keyData.saveLicense(1, level, sign);

		localDatabase.setSystemString("SN", orderCode);

		// After a signed-code unlock the alert exits the process instead of going back.
		showAlert("解锁成功", exitListener);
	}
}
