/*
 * Runs an Alipay scan-to-pay purchase screen for up to twelve textbook slots, from slot selection
 * through QR code request to unlocking the book. The constructor builds the layout and a hidden
 * verification panel, loads slot labels from `<bookCode>.ini`, starts a one-second tick, and
 * checks for a saved SCAN_PAY_INFO record in keyData. Clicking the pay code sends a scan request,
 * and server replies reach onMessage, where msg 218 turns an issued code into a saved record.
 * Codes 236 and 222 report payment status and lead to unlockBook. payCountdown and payStartTime
 * mark an active code: while payCountdown is positive the selection is frozen, and unlockCooldown
 * throttles unlock presses after failures.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.elnelor.account.AccountDialog;
import com.elnelor.account.CommissionOrderDialog;
import com.elnelor.account.LoginDialog;
import com.elnelor.common.BaseDB;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.KeyData;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.MsgQueue;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsCheckBox;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsLabel;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.PRODUCT_INFO;
import com.elnelor.struct.SCAN_PAY_INFO;

import java.util.ArrayList;
import java.util.List;

public class ScanPayDialog extends BaseDialog {

	/**
	 * Sizes the slot array, the price-list split and the comma-joined label string; slot i also
	 * maps to position i of the int masks built by getSelectedMask.
	 */
	int checkBoxCount = 12;
	fsCheckBox checkBoxes[] = new fsCheckBox[checkBoxCount];
	List<PRODUCT_INFO> products = new ArrayList<PRODUCT_INFO>();

	/**
	 * Text shown beside the price while a code is active and inserted into the payment prompt; it
	 * is taken from the record's orderNo field.
	 */
	String priceText;
	/**
	 * Comes from the price list by selected count in refreshPriceLabels, or from the server's
	 * payAmount when a code is issued or restored.
	 */
	int price;
	int option;
	int mode;
	fsEdit editBox;
	int step = 1;

	/**
	 * Unix seconds when the current code was issued; remaining time is payCountdown - (now -
	 * payStartTime).
	 */
	long payStartTime;
	/**
	 * Lifetime in seconds of the active code, taken from the record's scanCount; a positive value
	 * means a code is active, and resetPayCode sets it back to 0.
	 */
	int payCountdown;
	SyncClient syncClient = GlobalCache.syncClient;
	MsgQueue msgQueue;
	LocalDatabase database = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	/**
	 * Incremented on each unlock press that starts a query, and sent with every status query.
	 */
	int verifyAttempts;
	/**
	 * Counts "wait" replies in the current verification round; reset to 0 when unlock starts a new
	 * round, and the second wait opens the verification panel.
	 */
	int waitCount;
	DebugCls debug = GlobalCache.debug;
	/**
	 * pollMessage returns without reading the queue once this is set.
	 */
	boolean closed;

	// 控件声明
	String bookCode;
	fsLabel hintLabel;
	fsLabel priceLabel;
	fsLabel amountLabel;
	fsLabel pointsLabel;
	fsLabel growthLabel;
	fsImage payCodeImage;
	fsButton payCodeButton;
	/**
	 * Multiplier for member growth points, parsed from the GrowthSpeed system string, with 1.0
	 * when it does not parse.
	 */
	float growthRate;

	fsLabel countdownLabel;
	fsButton unlockButton;
	/**
	 * Seconds during which unlock presses are ignored; onMessage sets it to 30 after failures and
	 * tickListener counts it down.
	 */
	int unlockCooldown;

	/**
	 * Overlay for entering the paying Alipay account; while it is enabled, pay-code and unlock
	 * clicks return early.
	 */
	fsItemView payPanel;
	fsLabel verifyTitleLabel;
	fsEdit verifyInput;
	fsEdit alipayAccountInput;

	public ScanPayDialog(Context context, Resources resources, Handler handler, CGRect frame) {
		super(context, resources, handler, frame);

		int h;
		// Keeps the screen's aspect ratio at a logical width of 640, e.g. a 1080×1920 frame gives
		// 1920*640/1080 = 1137 after truncation.
		h = (int) (bounds.height * (float) 640 / (float) bounds.width);
		resize(640, h);
		addFullScreenImage("word_back.png");

		int unlockButtonHeight;
		int unlockButtonWidth;

		if (isSmallScreen()) {
			unlockButtonWidth = 130;
		} else {
			unlockButtonWidth = 210;
		}

		int h2;
		if (isSmallScreen()) {
			h2 = 50;
		} else {
			h2 = 80;
		}

		unlockButtonHeight = h2;

		addSubtitle("支付宝扫码购买");
		addBackButton();

		if (anUtils.isNormalAspect()) {
		}

		if (isSmallScreen()) {
			addButton("扫码记录", bounds.getRight() - 50, 30, 80, 40, "colorbutton_n.png", "colorbutton_n.png",
					recordButtonListener);
		} else {
			addButton("扫码记录", bounds.getRight() - 70, 50, 130, 60, "colorbutton_n.png", "colorbutton_n.png",
					recordButtonListener);
		}

		// 加载书籍和图书
		bookCode = database.stripBookSuffix(database.getBookId());
		String bookName = database.getBookShortName(bookCode);
		addLabel(bookName, layoutRect(center.x, 90, 300, 60), 0xFF000000, 20, 0);

		// Runs before loadBookChecks, which reads the same `<bookCode>.ini` name.
		anUtils.copyRawToFile(bookCode + ".ini");

		hintLabel = addLabel("扫码购买多个年级，需下载安装多个APP，并登录会员即可解锁", layoutRect(center.x, 120, 640, 60), 0xFFFF0000, 15,
				0);
		// Hidden at first; refreshPriceLabels shows it once more than two slots are selected.
		hintLabel.enabled = false;

		loadBookChecks(bookCode);

		priceLabel = addLabel("扫码购买随机立减", layoutRect(center.x, 250, 640, 50), 0xFFFF0000, 20, 0);

		amountLabel = addLabel("", layoutRect(center.x + 40, 250, 500, 50), 0xFFFF0000, 28, 0);
		amountLabel.bold = true;

		pointsLabel = addLabel("", layoutRect(center.x, 290, 640, 50), 0xFF000000, 16, 0);
		// The template text is replaced by refreshPriceLabels; the label is shown only when
		// isRecommend is true.
		growthLabel = addLabel("购买可获得会员成长%d点(您还需要%d点成长可升级到%s)", layoutRect(center.x, 320, 640, 50), 0xFF000000, 16,
				0);
		growthLabel.enabled = database.isRecommend();

		int payCodeSize;
		if (isSmallScreen()) {
			payCodeSize = 150;
		} else {
			payCodeSize = 200;
		}

		int paycodeTop;
		if (isSmallScreen()) {
			paycodeTop = 420;
		} else {
			paycodeTop = 450;
		}

		payCodeImage = addImage("paycode_null.png", center.x, paycodeTop, payCodeSize, payCodeSize);
		// A clickable area 20 px smaller than the QR image, centred on it, that starts or cancels
		// a code through payCodeListener.
		payCodeButton = addButton("", center.x, paycodeTop, payCodeSize - 20, payCodeSize - 20, "", "", payCodeListener);

		// 会员成长速度
		String growth = database.getSystemString("GrowthSpeed", "");
		growthRate = StrCls.parseFloatOr(growth, 1.0F);
		// The growth bubble appears only for a rate above 1 in recommend mode, and it shows the
		// raw GrowthSpeed string.
		if (growthRate > 1 && database.isRecommend()) {
			int bubbleSize = 120;
			int bubbleCenterX = 180;
			int bubbleTop = paycodeTop - payCodeSize / 2 + 50;
			addImage("hint_back2.png", bubbleCenterX, bubbleTop, bubbleSize, bubbleSize);
			addLabel("×" + growth + "倍", layoutRect(bubbleCenterX, bubbleTop - 15, 100, 30), 0xFFFF0000, 20,
					0);
			addLabel("会员成长", layoutRect(bubbleCenterX, bubbleTop + 10, 100, 30), 0xFF000000, 13,
					0);
		}

		int hintTop;
		if (anUtils.isNormalAspect()) {
			hintTop = 500;
		} else {
			hintTop = 590;
		}
		countdownLabel = addLabel("", layoutRect(center.x, hintTop, 400, 50), 0xFFFF0000, 18, 0);
		// Stays hidden until showCountdown gets a non-zero count.
		countdownLabel.setLocked(true);

		int hintTop2;
		if (anUtils.isNormalAspect()) {
			hintTop2 = 530;
		} else {
			hintTop2 = 630;
		}

		addLabel("请使用支付宝扫码，不能用微信等其它扫码工具扫。", layoutRect(center.x, hintTop2, 620, 50), 0xFF000000, 18,
				0);

		// 公告
		int textTop;
		String text;
		text = "        请选择好你要购买的课本再获取二维码，二维码获取后请在20分钟内付款，期间不能修改要购买的课本，如要修改只能等待超时后才能重新选择。\r\n";
		text += "        扫码方法1：您可以在其它手机上用支付宝扫此二维码支付，付款后点“解锁”按钮就能解锁课本。\r\n";
		text += "        扫码方法2：如果想用本机的支付宝付款，可以截图保存在相册中，然后打开支付宝，在扫一扫里面点右上角的相册，选择截图即可支付。\r\n";
		text += "        扫码方法3：您可以用家人或好友的手机，把此二维码拍下来，再用本机的支付宝扫一扫对方的二维码照片支付。\r\n";
		text += "\r\n        如有问题可联系QQ客服:123456789";
		// The built notice is passed as the fallback for the ScanPay text config.
		text = database.getTextConfig("ScanPay", text);

		if (anUtils.isNormalAspect()) {
			textTop = 610;
		} else if (anUtils.isTallScreen()) {
			textTop = 840;
		} else {
			textTop = 840;
		}

		int textHeight;
		if (anUtils.isNormalAspect()) {
			textHeight = 120;
		} else {
			textHeight = 330;
		}

		addEditField(text, center.x, textTop, 620, textHeight);

		// 解锁按钮
		unlockButton = addButton("解锁", center.x, bounds.getBottom() - unlockButtonHeight / 2 - 20, unlockButtonWidth,
				unlockButtonHeight, "button_n.png", "button_n.png", unlockListener);

		// 核对面板
		int payPanelWidth = 600;
		int payPanelHeight = 450;
		payPanel = new fsItemView(layoutRect(center.x, center.y, payPanelWidth, payPanelHeight), context);
		addChild(payPanel);
		// The verification panel starts hidden; unlockListener and the msg 236 wait path reveal
		// it.
		payPanel.setLocked(true);

		fsImage greenImage = new fsImage(layoutRect(300, 225, payPanelWidth, payPanelHeight));
		greenImage.loadImage("green_back.png");
		payPanel.addChild(greenImage);

		verifyTitleLabel = addLabel("付款信息验证", layoutRect(300, 70, 200, 60), 0xFF000000, fontSizeMedium,
				0, payPanel);
		verifyInput = new fsEdit(layoutRect(300, 180, 500, 150), context,
				"未找到你的付款记录，如果你确定已经付款，请填写下列付款信息", null);
		verifyInput.multiLine = true;
		verifyInput.textSize = fontSizeSmall;
		verifyInput.pressed = false;
		payPanel.addChild(verifyInput);

		addLabel("支付宝帐号", layoutRect(120, 240, 400, 60), 0xFF000000, 18, 0, payPanel);
		alipayAccountInput = new fsEdit(layoutRect(360, 240, 300, 60), context, "edit.png", GlobalCache.keyBoard);
		alipayAccountInput.hint = "支付宝帐号";
		payPanel.addChild(alipayAccountInput);

		fsButton button;
		button = new fsButton(layoutRect(180, 350, 210, 80), context);
		button.messageWhat = 0;
		button.text = "取消";
		button.setNormalImage("button_n.png");
		button.setPressedImage("button_p.png");
		button.onClick = cancelListener;
		payPanel.addChild(button);

		button = new fsButton(layoutRect(420, 350, 210, 80), context);
		button.messageWhat = 0;
		button.text = "确定";
		button.setNormalImage("button_n.png");
		button.setPressedImage("button_p.png");
		button.onClick = confirmListener;
		payPanel.addChild(button);

		// Starts the 1000 ms tick that drives tickListener; the retry timer in onMessage is
		// started with false instead.
		startTimer(1000, true, tickListener);

		GlobalCache.keyBoard.setMode(fsKeyBoard.MODE_SYMBOL);
		// The shared keyboard is added to this dialog but disabled until the verification panel
		// needs it.
		GlobalCache.keyBoard.enabled = false;
		addChild(GlobalCache.keyBoard);

		// 显示扫码信息
		SCAN_PAY_INFO info = keyData.loadScanPay();
		if (info != null) {
			long time = StrCls.currentUnixSeconds();
			// Seconds left on the saved code, e.g. scanCount 1200 issued 1300 s ago gives -100, so
			// an unpaid record is checked with the server; 1000 s ago gives 200 and no query.
			long timeout = info.scanCount - (time - info.timestamp); // 剩余时间
			if (info.payState == 0 && timeout < 0) {
				queryPayStatus();
			}
		} else {
			// An unexpired pending record is not restored in the constructor; onPayStateChanged
			// rebuilds that state.
			refreshPriceLabels();
		}

	}

	/**
	 * Creates twelve checked, locked slots in a four-column grid, e.g. i = 5 lands in row 1,
	 * column 1 at x 260, y 180. Lines of the ini file then unlock chosen slots and set their
	 * labels.
	 */
	void loadBookChecks(String bookId) {

		// 加载通用的课本复选框
		int x, y;
		int w = 160;
		int h = 30;
		int fontSize = 15;

		for (int i = 0; i < checkBoxCount; i++) {
			y = i / 4;
			x = i % 4;
			checkBoxes[i] = new fsCheckBox(layoutRect(110 + x * 150, 150 + y * h, w, h), context, "check_n.png",
					"check_p.png", "", fontSize);
			checkBoxes[i].autoToggle = false;
			checkBoxes[i].setChecked(true);
			checkBoxes[i].setTag(StrCls.intToString(i));
			checkBoxes[i].setClickListener(checkBoxListener);
			checkBoxes[i].setLocked(true);
			addChild(checkBoxes[i]);
		}

		// 加载扩展的课本复选框
		List<String> lines = new ArrayList<String>();
		int count = FileCls.readLines(BaseDB.dataDir + bookId + ".ini", lines);
		int n;
		for (int i = 0; i < count; i++) {
			String line = lines.get(i);
			if (line.length() <= 2) {
				continue;
			}
			// Lines starting with // are comments in the ini file and are skipped.
			if (line.length() >= 2 && line.charAt(0) == '/' && line.charAt(1) == '/') {
				// 跳过注释
				continue;
			}
			String[] items = StrCls.splitPadded(line, "|", 10);
			// Field 6 is the slot index and must be 0–11 to address checkBoxes; field 2 becomes
			// that slot's label.
			n = StrCls.parseInt(items[6]);
			checkBoxes[n].setLocked(false);
			checkBoxes[n].setText(items[2]);
		}

	}

	/**
	 * Reverses getCheckBoxes on a saved record's remark, e.g. "A,,B" unlocks slot 0 as A and slot
	 * 2 as B, and locks slot 1 and the padded slots 3–11.
	 */
	void setCheckBoxes(String checkString) {
		String[] items = StrCls.splitPadded(checkString, ",", checkBoxCount);
		for (int i = 0; i < checkBoxCount; i++) {
			if (StrCls.isEmpty(items[i])) {
				checkBoxes[i].setLocked(true);
			} else {
				checkBoxes[i].setText(items[i]);
				checkBoxes[i].setLocked(false);
			}
		}
	}

	/**
	 * Disabled slots are written as empty fields so setCheckBoxes locks them again; the result is
	 * stored as the record's remark.
	 */
	String getCheckBoxes() {
		String[] items = new String[checkBoxCount];
		for (int i = 0; i < checkBoxCount; i++) {
			if (!checkBoxes[i].enabled) {
				items[i] = "";
			} else {
				items[i] = checkBoxes[i].getText();
			}
		}
		return StrCls.join(items, ",", checkBoxCount);
	}

	/**
	 * A negative mask checks every enabled slot; otherwise each enabled slot takes its bit from
	 * the mask. The mask is also saved as ScanBookCheck.
	 */
	void saveCheckBoxes(int bits) {
		for (int i = 0; i < checkBoxCount; i++) {
			if (!checkBoxes[i].enabled) {
				continue;
			}
			if (bits < 0) {
				checkBoxes[i].checked = true;
			} else {
				checkBoxes[i].checked = StrCls.testBit(bits, i);
			}
		}
		database.setSystemInt("ScanBookCheck", bits);
	}

	/**
	 * Only enabled, checked slots set their bit; the mask is sent with the scan request and saved
	 * as the record's quantity.
	 */
	int getSelectedMask() {
		int result = 0;
		for (int i = 0; i < checkBoxCount; i++) {
			if (!checkBoxes[i].enabled) {
				continue;
			}
			if (checkBoxes[i].checked) {
				result = StrCls.setBit(result, i, 1);
			}
		}
		return result;
	}

	/**
	 * The count chooses which price-list entry refreshPriceLabels uses.
	 */
	int getSelectedCount() {
		int n = 0;
		for (int i = 0; i < checkBoxCount; i++) {
			if (!checkBoxes[i].enabled) {
				continue;
			}
			if (checkBoxes[i].checked) {
				n++;
			}
		}
		return n;
	}

	View.OnClickListener checkBoxListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// autoToggle is off, so the toggle happens here and is refused while a code is active,
			// keeping the paid selection fixed.
			if (payCountdown > 0) {
				return;
			}
			// The tag holds the slot index set in loadBookChecks.
			int index = StrCls.parseInt(v.getTag().toString());
			checkBoxes[index].setChecked(!checkBoxes[index].checked);
			refreshPriceLabels();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Hides the shared keyboard before normal back handling.
			GlobalCache.keyBoard.enabled = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	View.OnClickListener recordButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				showWait("请等待...");

				// 不传值，显示所有记录
				database.scanType = "all";
				database.payCategory = "scanorder";
				BaseDialog dialog = new CommissionOrderDialog(context, resources, handler, frame);
				showDialog(dialog, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideWait();
		}
	};

	// 每秒更新一次
	View.OnClickListener tickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The cooldown is decremented before it is shown, so 30 displays 29 on the next
				// tick and then down to "解锁(0)"; the tick after that restores the plain label.
				if (unlockCooldown > 0) {
					unlockCooldown--;
					unlockButton.text = String.format("解锁(%d)", unlockCooldown);
				} else {
					unlockButton.text = "解锁";
				}

				if (payCountdown > 0) {
					long time = StrCls.currentUnixSeconds();
					// E.g. a 1200 s code issued 1150 s ago leaves 50 s; at zero the code is
					// cleared and the server is asked whether it was paid.
					long count = payCountdown - (time - payStartTime);
					if (count > 0) {
						showCountdown(count);
					} else {
						resetPayCode();
						queryPayStatus();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try {
				showWait("请等待...");
				LoginDialog dialog = new LoginDialog(context, resources, handler, frame);
				showDialog(dialog, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideWait();
		}
	};

	View.OnClickListener accountListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				showWait("请等待...");
				AccountDialog dialog = new AccountDialog(context, resources, handler, frame);
				showDialog(dialog);
			} catch (Exception e) {

			}
			hideWait();
		}
	};

	View.OnClickListener payCodeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {

				if (payPanel.enabled) {
					return; // 核对面板正在显示
				}

				if (StrCls.isEmpty(database.account.phone)) {
					showAlert("扫码购买必须登录会员帐号才能进行购买。", loginListener);
					return;
				}

				// Guards run in order: panel open, not logged in, then an active code. With a 1200
				// s code, once more than 300 s have passed (under 900 s left), a click offers
				// cancellation instead of a new code.
				if (payCountdown > 0) {
					long time = StrCls.currentUnixSeconds();
					long count = payCountdown - (time - payStartTime);
					if (count < 900) {
						showConfirmButtons("确认", "确定要取消本次扫码支付吗？", "是", cancelOrderListener, "否", null);
						return;
					}
				}

				int count = getSelectedCount();
				if (count <= 0) {
					showAlert("请先选择要购买的课本");
					return;
				}
				// During the first 300 s of a code, the click falls through to here and does
				// nothing.
				if (payCountdown > 0) {
					return;
				}

				int mask = getSelectedMask();

				// 发送扫码请求
				String recommender = database.account.zipCode;
				if (StrCls.isEmpty(recommender)) {
					recommender = GlobalCache.pendingMessage;
				}
				int payAmount = 0;
				
				// onMessage's msg 218 branch builds the pay record from the reply.
				syncClient.sendScanReady(database.bookCode, mask, price, payAmount,
						database.account.phone, database.account.zipCode,
						handler);
				
				showWaitAt("正在获取二维码...", 20, layoutRect(center.x, center.y, 300, 80));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener cancelOrderListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				SCAN_PAY_INFO info = keyData.loadScanPay();
				if (info != null) {
					// The screen is reset before the server is told, and the saved record is
					// cleared afterwards; with no saved record the click does nothing.
					resetPayCode();
					syncClient.sendCancelScan(info.payerAccount, handler);
					keyData.clearScanPay();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener unlockListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (payPanel.enabled) {
					return; // 核对面板正在显示
				}

				if (unlockCooldown > 0) {
					return; // 锁定按钮，避免频繁提交
				}

				// Without an active code, a leftover saved record opens the verification panel
				// directly.
				if (payCountdown <= 0) {
					// 没有进行中的二维码，检查是否有未解锁的扫码信息
					SCAN_PAY_INFO info = keyData.loadScanPay();
					if (info != null) {
						verifyTitleLabel.text = "付款信息验证";
						verifyInput.setText("未找到你的付款记录，如果你确定已经付款，请填写支付宝付款信息");
						payPanel.setLocked(false);
					} else {
						showAlert("请先获取二维码，扫码付款后，再点解锁");
						return;
					}
				} else if (!StrCls.isEmpty(database.account.phone)
						&& !StrCls.isEmpty(database.account.idCard)
						&& !database.matchesAnyEntry(database.userName, database.account.idCard)) {
					showAlert("请先绑定设备才能解锁", accountListener);
				} else if (alipayAccountInput.getText().length() > 0
						&& verifyTitleLabel.text.equals("付款信息验证")) {
					// 核对支付宝信息
					verifyTitleLabel.text = "付款信息验证";
					verifyInput.setText("未找到你的付款记录，如果你确定已经付款，请填写支付宝付款信息");
					payPanel.setLocked(false);
				} else {
					// 启动定时检查
					showWaitAt("正在验证交易信息...", 100, layoutRect(center.x, center.y, 300, 80));
					// Starts a new verification round: the wait counter restarts and the attempt
					// count grows before the status query.
					waitCount = 0;
					verifyAttempts++;
					queryPayStatus();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener retryListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				queryPayStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hides the verification panel and the shared keyboard without sending anything.
			payPanel.setLocked(true);
			GlobalCache.keyBoard.setLocked(true);
		}
	};

	View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				String alipay = alipayAccountInput.getText().trim();
				if (alipay.equals("")) {
					showAlert("请输入付款支付宝帐号");
					return;
				}

				// 发送支付宝信息核对
				payPanel.setLocked(true);
				GlobalCache.keyBoard.setLocked(true);
				SCAN_PAY_INFO info = keyData.loadScanPay();
				if (info != null) {
					showWaitAt("正在验证支付宝付款信息...", 100, layoutRect(center.x, center.y, 300, 80));
					syncClient.sendPayCompleteByAlipay(info.payerAccount, database.account.phone, alipay,
							"", "", handler);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Restores an unpaid, unexpired saved record: order text, amount, countdown, slot labels from
	 * remark, checks from the quantity mask and the QR image from price. Otherwise it applies the
	 * given mask. Any exception clears the saved record.
	 */
	public void onPayStateChanged(int quantity) {
		try {
			SCAN_PAY_INFO info = keyData.loadScanPay();
			if (info != null) {
				long time = StrCls.currentUnixSeconds();
				long timeout = info.scanCount - (time - info.timestamp);
				if (info.payState == 0 && timeout > 0) {
					priceText = info.orderNo;
					price = info.payAmount;
					payCountdown = info.scanCount;
					payStartTime = info.timestamp;
					setCheckBoxes(info.remark);
					saveCheckBoxes(info.quantity);
					refreshPriceLabels();
					// Zero only hides the countdown label; the next tick shows the real remaining
					// time.
					showCountdown(0);
					showPayCode(info.price);
					return;
				}
			}
			saveCheckBoxes(quantity);
			refreshPriceLabels();
		} catch (Exception e) {
			keyData.clearScanPay();
			e.printStackTrace();
		}
	}

	// 更新价格显示
	void refreshPriceLabels() {
		// Price comes from the comma list by selected count, e.g. "30,55,80" with two slots
		// selected gives 55; 98 is used when the entry does not parse.
		String[] prices = StrCls.splitPadded(database.getPriceList(bookCode), ",", 12);

		// 金额
		int count = getSelectedCount();
		if (count > 0) {
			price = StrCls.parseIntOr(prices[count - 1], 98);
		} else {
			price = 0;
		}

		// 提示信息
		hintLabel.enabled = count > 2;

		// 价格信息
		int level = database.account.level;
		String levelName = database.getMemberLevelName(level);
		String discount = database.getDiscountText(level, database.account.zipCode);

		if (price > 1) {
			if (level == 0) {
				if (database.account.zipCode.equals("")) {
					priceLabel.text = String.format("会员优惠价：%d元 + 随机立减", price);
				} else {
					priceLabel.text =
							String.format("优惠价：%d元 + 95折(推荐人:%s) + 随机立减", price, database.account.zipCode);
				}
			} else {
				priceLabel.text = String.format("%s优惠价：%d元 + %s + 随机立减", levelName, price, discount);
			}
			// Points are 10 per selected slot, e.g. three slots give 30.
			pointsLabel.text = String.format("购买可获得%d积分（解绑一次设备需要20积分）", count * 10);
		} else if (price == 1) {
			if (level == 0) {
				if (database.account.zipCode.equals("")) {
					priceLabel.text = String.format("原价：%d元  (随机立减)", price);
				} else {
					priceLabel.text = String.format("原价：%d元 + 95折(推荐人:%s) + 随机立减", price, database.account.zipCode);
				}
			} else {
				priceLabel.text = String.format("%s优惠价：%d元 + %s + 随机立减", levelName, price, discount);
			}
			pointsLabel.text = String.format("购买可获得%d积分（解绑一次设备需要20积分）", count * 10);
		} else {
			priceLabel.text = "扫码购买随机立减";
			pointsLabel.text = "";
		}

		// 成长值
		String text;
		if (database.account.loginCount > 0) {
			String nextLevelName = database.getMemberLevelName(database.account.level + 1);
			int growth = (int) (growthRate * price);
			// loginCount acts as the growth needed for the next level, e.g. rate 1.5 and price 55
			// give 82 points, against a remainder of loginCount minus score.
			int remain = database.account.loginCount - database.account.score;
			if (growth >= remain) {
				text = String.format("购买可获得会员成长%d点(交易成功后将升级到%s)", growth, nextLevelName);
			} else {
				text = String.format("购买可获得会员成长%d点(您还需要%d点成长可升级到%s)", growth, remain, nextLevelName);
			}
		} else if (StrCls.isEmpty(database.account.phone)) {
			String nextLevelName = database.getMemberLevelName(1);
			int growth = (int) (growthRate * price);
			int remain = 100;
			if (growth >= remain) {
				text = String.format("购买可获得会员成长%d点(交易成功后将升级到%s)", growth, nextLevelName);
			} else {
				text = String.format("购买可获得会员成长%d点(您还需要%d点成长可升级到%s)", growth, remain, nextLevelName);
			}
		} else {
			text = "";
		}
		growthLabel.text = text;

	}

	// 更新倒计时
	void showCountdown(long count) {
		if (count == 0) {
			countdownLabel.setLocked(true);
		} else {
			countdownLabel.text = String.format("请在 %d分%d秒 内完成支付", count / 60, count % 60);
			countdownLabel.setLocked(false);

			priceLabel.text = "请扫码付款                        元";
			amountLabel.text = priceText;
			amountLabel.setLocked(false);
		}
	}

	/**
	 * Clears only the on-screen code state, so slots become clickable again; the saved record in
	 * keyData is left untouched.
	 */
	void resetPayCode() {
		payStartTime = 0;
		payCountdown = 0;
		payCodeImage.loadImage("paycode_null.png"); // 空的二维码
		payCodeImage.setLocked(false);
		countdownLabel.setLocked(true);
		amountLabel.setLocked(true);
		refreshPriceLabels();
	}

	// 显示支付二维码
	boolean showPayCode(String file) {
		// 显示二维码
		payCodeImage.loadImageFromPath(resources, BaseDB.dataDir, file);
		return true;
	}

	@Override
	public boolean onMessage(int msg, String text) {
		boolean result = false;

		// An empty reply is treated as a connection failure for every message code.
		if (text.equals("")) {
			hideWait();
			showAlert("连接服务器失败");
			result = true;
		} else {
			// Replies are '|'-separated with at least ten padded fields; field 0 is the state.
			String[] item = StrCls.splitPadded(text, "|", 10);
			String state = item[0];
			int n;
			if (msg == 218) {

				hideWait();
				if (payCountdown > 0) {
					// A reply arriving while a code is active is ignored, so a late duplicate
					// cannot replace the current order.
					return true; // 已有进行中的扫码订单
				}

				if (state.equals("fail")) {
					if (item[3].equals("")) {
						showAlert("获取二维码失败");
					} else {
						showAlert(item[3]);
					}
					return true;
				} else if (state.equals("success")) {
					// 继续处理二维码信息
				} else {
					showAlert("获取二维码失败");
					return true;
				}

				SCAN_PAY_INFO info = new SCAN_PAY_INFO();
				info.payerAccount = item[1];
				info.merchantName = item[2];
				// The mask and labels come from the current selection, not the reply, and the
				// timestamp is local time used for the countdown.
				info.quantity = getSelectedMask();
				info.payAmount = StrCls.parseInt(item[3]);
				info.orderNo = item[4];
				info.scanCount = StrCls.parseInt(item[5]);
				info.payerName = item[6];
				info.qrCode = item[7];
				info.qrUrl = "";
				info.payState = 0; // 等待付款
				info.timestamp = StrCls.currentUnixSeconds(); // 下单时间
				info.price = item[9];
				info.receiverName = "";
				info.remark = getCheckBoxes();
				keyData.saveScanPay(info);

				priceText = info.orderNo;
				price = info.payAmount;
				refreshPriceLabels();

				payStartTime = info.timestamp;
				payCountdown = info.scanCount;
				showCountdown(payCountdown);

				// 显示支付二维码
				showPayCode(info.price);

				String msgText;

				msgText = String.format(
						"使用支付宝扫码，然后手工输入付款金额 %s ，付款成功后，回到这里点下面的“解锁”按钮，会立即解锁购买的课本。",
						priceText);

				showAlert(msgText);

			} else if (msg == 236) {
				if (state.equals("fail")) {
					keyData.clearScanPay();
					if (item[3].equals("")) {
						showAlert("解锁失败");
					} else {
						showAlert(item[3]);
					}
					hideWait();
					unlockCooldown = 30;
					return true;
				} else if (state.equals("wait")) {
					// 启动倒计时定时器
					n = StrCls.parseIntOr(item[1], 30);
					if (n <= 0) {
						n = 30;
					}
					waitCount++;
					if (waitCount >= 2) {
						verifyTitleLabel.text = "付款信息验证";
						verifyInput.setText("未找到你的付款记录，如果你确定已经付款，请填写支付宝付款信息");
						payPanel.setLocked(false);
						GlobalCache.keyBoard.enabled = true;
						hideWait();
						unlockCooldown = 30;
					} else {
						startTimer(n * 1000, false, retryListener);
					}
					return true;
				} else if (!state.equals("success")) {
					keyData.clearScanPay();
					hideWait();
					showAlert("解锁失败");
					unlockCooldown = 30;
					return true;
				}
				String bookId = item[2];
				// The server's book id is mapped to a local number through the book code;
				// unlockBook rejects values outside 0–8191.
				n = database.findIntByKey(database.bookCode, bookId);
				String accountName = item[3];
				unlockBook(accountName, n);
				hideWait();
			} else if (msg == 222) {
				hideWait();
				if (state.equals("fail")) {
					if (item[3].equals("")) {
						showAlert("解锁失败");
					} else {
						showAlert(item[3]);
					}
					return true;
				} else if (!state.equals("success")) {
					showAlert("解锁失败");
					return true;
				}
				int payStatus = StrCls.parseInt(item[1]);
				String bookId = item[2];
				n = database.findIntByKey(database.bookCode, bookId);
				String accountName = item[3];
				// Only pay status 3 unlocks; other statuses keep the saved record and start the 30
				// s cooldown.
				if (payStatus == 3) {
					unlockBook(accountName, n);
				} else {
					showAlert("解锁失败");
					unlockCooldown = 30;
				}
			}
		}
		// Only the empty-reply path sets true here; the success paths of 236 and 222 and unknown
		// codes return false.
		return result;
	}

	void pollMessage() {
		if (closed) {
			return;
		}
		msgQueue.getMessage();

	}

	void unlockBook(String accountName, int bookId) {
		// Unlocking requires a book number from 0 to 8191. On success it saves a type-3 license,
		// clears the pending record and closes through backListener when the alert is
		// acknowledged.
		if (bookId < 0 || bookId >= 8192) {
			showAlert("解锁失败");
			return;
		}
		keyData.saveLicense(3, bookId, accountName);
		keyData.clearScanPay();
		showAlert("解锁成功", backListener);
	}

	void queryPayStatus() {
		SCAN_PAY_INFO info = keyData.loadScanPay();
		if (info != null) {
			// Without a saved record no query is sent; an account with no phone reports as
			// "anonymous", along with the current attempt and wait counts.
			if (database.account.phone.equals("")) {
				syncClient.sendPayCompleteByAccount(info.payerAccount, "anonymous", verifyAttempts, waitCount,
						handler);
			} else {
				syncClient.sendPayCompleteByAccount(info.payerAccount, database.account.phone, verifyAttempts,
						waitCount, handler);
			}
		}
	}
}
