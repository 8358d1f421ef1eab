/*
 * Shows the member's referral page: a title and balance, a withdraw button that only closes the
 * dialog, a seven-row list and a long explanatory text. The rows cover level, discount,
 * commission, customers and three income figures. The constructor builds the rows through
 * buildItems, which fills items and calls refreshList to create the row views and keep the four
 * labels that the server fills. It then asks the server for referral totals, and onMessage writes
 * them into both those labels and the matching items. rowClickListener later reads the items to
 * open the level, customer or commission dialogs; an income row whose value is "0 元" only shows an
 * alert.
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
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.KEY_VALUE_INFO;

import java.util.ArrayList;
import java.util.List;

public class RecommendDialog extends BaseDialog {

	fsListView listView;
	int itemHeight;
	/**
	 * Row order is fixed by buildItems: 0 level, 1 discount, 2 commission, 3 customers, 4 month, 5
	 * year, 6 total; onMessage writes into them by these indexes.
	 */
	List<KEY_VALUE_INFO> items = new ArrayList<KEY_VALUE_INFO>();
	
	IncomeInfo incomeInfo = new IncomeInfo();
	
	// 控件
	fsLabel customerLabel; // 客户
	/**
	 * Set by refreshList when it builds the matching rows, and null until then.
	 */
	fsLabel monthIncomeLabel; // 月收益
	fsLabel yearIncomeLabel; // 年收益
	fsLabel totalIncomeLabel; // 总收益
	
	// 添加条目
	void addItem(String key, String value, String description) {
		KEY_VALUE_INFO info = new KEY_VALUE_INFO();
		info.key = key;
		info.value = value;
		info.description = description;
		items.add(info);
	}

	// 创建条目
	void buildItems() {
		// Next-level texts look up level + 1 the same way the current level is looked up.
		int level = localDatabase.account.level;
		String nextLevelName = localDatabase.getMemberLevelName(level + 1);

		// 会员等级
		String key = "会员等级：";
		String value = localDatabase.getMemberLevelName(level);
		String description = "";
		// The next-level hint is added only when loginCount is positive; the points still needed
		// are loginCount minus score, for example 500 - 320 = 180.
		if (localDatabase.account.loginCount > 0) {
			int pointsNeeded = localDatabase.account.loginCount
					- localDatabase.account.score;
			description = String.format("下一等级：%s(您还需要%d点成长值可升级)",
					nextLevelName, pointsNeeded);
		}
		addItem(key, value, description);

		// 购买折扣
		String discountText = localDatabase.getDiscountText(level,
				localDatabase.account.zipCode);
		key = "扫码购买折扣：";
		description = "";
		// An empty discount text for the current level falls back to the no-discount message; the
		// next-level text is looked up with an empty zip code.
		if (!discountText.equals("")) {
			value = discountText;
		} else {
			value = "您目前扫码购买没有折扣";
		}
		if (localDatabase.account.loginCount > 0) {
			discountText = localDatabase.getDiscountText(level + 1, "");
			description = String.format("下一等级：%s扫码购买折扣为%s", nextLevelName,
					discountText);
		}
		addItem(key, value, description);

		// 推荐佣金
		key = "推荐佣金：";
		description = "";
		int points = localDatabase.getPointsForLevel(level);
		// A percentage is shown only when the points for the level are positive, so 10 gives "10
		// %"; zero or less gives the no-commission text.
		if (points > 0) {
			value = StrCls.intToString(points) + " %";
		} else {
			value = "您目前还不能获得佣金";
		}
		if (localDatabase.account.loginCount > 0) {
			points = localDatabase.getPointsForLevel(level + 1);
			description = String.format("下一等级：%s推荐佣金为%d%%", nextLevelName, points);
		}
		addItem(key, value, description);

		// 我的客户
		key = "我的客户：";
		// The last four rows start empty and get their text from onMessage once the server
		// replies.
		value = "";
		description = "";
		addItem(key, value, description);
		
		// 本月收益
		key = "本月收益：";
		value = "";
		description = "";
		addItem(key, value, description);
		
		// 今年收益
		key = "今年收益：";
		new StringBuilder(String.valueOf(incomeInfo.monthIncome)).append(" 元").toString();
		value = "";
		description = "";
		addItem(key, value, description);
		
		// 总收益
		key = "累计收益：";
		value = "";
		description = "";
		addItem(key, value, description);
		
		// Each call clears the list and rebuilds every row view from items.
		refreshList();
	}

	// 刷新列表
	void refreshList() {
		// 增加数据
		listView.clear();
		// Each row gets a key label, a value label, a description label, an optional arrow and a
		// separator line, all sized smaller on small screens.
		for (int i = 0; i < items.size(); i++) {
			KEY_VALUE_INFO info = items.get(i);
			// UI
			fsItemView view = new fsItemView(scaledRect(0, 0, 640, itemHeight),
					context);
			// The row index i is passed with the listener; rowClickListener parses an index from
			// the clicked view's tag to find the item, so the two must agree.
			view.setItem(i, rowClickListener);
			// 子条目
			fsLabel label = new fsLabel(scaledRect(30, isSmallScreen() ? 5 : 10,
					250, 30));
			label.textSize = isSmallScreen() ? 13 : 18;
			label.text = info.key;
			view.addChild(label);
			// 子条目
			label = new fsLabel(
					scaledRect(250, isSmallScreen() ? 5 : 10, 300, 30));
			label.textSize = isSmallScreen() ? 13 : 18;
			label.text = info.value;
			view.addChild(label);
			// 保存控件
			if (info.key.equals("我的客户：")) {
				customerLabel = label;
			}
			if (info.key.equals("本月收益：")) {
				monthIncomeLabel = label;
			}
			if (info.key.equals("今年收益：")) {
				yearIncomeLabel = label;
			}
			if (info.key.equals("累计收益：")) {
				totalIncomeLabel = label;
			}
			// 说明
			label = new fsLabel(scaledRect(200, isSmallScreen() ? 25 : 40, 600,
					30));
			label.textSize = isSmallScreen() ? 8 : 12;
			label.text = info.description;
			view.addChild(label);

			// 图标
			if (info.key.equals("会员等级：") || info.key.equals("我的客户：")
					|| info.key.indexOf("收益") >= 0) {
				// An arrow marks the rows that open another screen when tapped: level, customers
				// and any key containing 收益.
				fsImage image = new fsImage(scaledRect(
						(isSmallScreen() ? 600 : 580), (isSmallScreen() ? 20
								: 30), isSmallScreen() ? 10 : 19, isSmallScreen() ? 20
								: 30));
				image.loadImage("cxz_common_arrow.png");
				view.addChild(image);
			}

			// 图片
			fsImage image = new fsImage(
					scaledRect(20, isSmallScreen() ? 7 : 27, 600, 50));
			image.loadImage("line_70.png");

			// 添加到列表
			view.addChild(image);
			listView.addItem(view);
		}
	}

	// 点击条目
	View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// hideWait runs after the try block, even after an exception, but the early return
				// for a zero income leaves before it.
				showWait("请等待...");

				// 获得下标
				int index = StrCls.parseInt(v.getTag().toString());
				KEY_VALUE_INFO info = items.get(index);

				// 会员等级
				if (info.key.equals("会员等级：")) {
					BaseDialog dialog = new LevelDialog(context, resources,
							handler, frame);
					showDialog(dialog, true);
				} else if (info.key.equals("我的客户：")) {
					BaseDialog dialog = new CustomerDialog(context, resources,
							handler, frame);
					showDialog(dialog, true);
				} else if (info.key.indexOf("收益") >= 0) {
					// 判断是否有收益
					if (info.value.equals("0 元")) {
						// Before the server replies these values are empty, so this check only
						// blocks rows the server filled with 0.
						showAlert("您目前还没有推荐收益");
						return;
					}

					// The income kind comes from the key: month by default, year for 今年收益 and all
					// for 累计收益. It and payCategory are set on the shared database before
					// CommissionOrderDialog is created.
					String scanType = "month";
					if (info.key.equals("累计收益：")) {
						scanType = "all";
					} else if (info.key.equals("今年收益：")) {
						scanType = "year";
					}
					localDatabase.scanType = scanType;
					// 佣金
					localDatabase.payCategory = "commission";
					BaseDialog dialog = new CommissionOrderDialog(context,
							resources, handler, frame);
					showDialog(dialog, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideWait();
		}
	};

	// 提现
	View.OnClickListener withdrawListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 点击
			try {
				// 关闭自己
				closeDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 点击说明
	View.OnClickListener introduceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 点击
			try {
				// 获得内容
				String content = localDatabase.getMainConfig("Recommend", "Introduce", "");
				// The text read from the main config under Recommend/Introduce is posted to the
				// dialog's handler instead of being shown here.
				postToHandler(content);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * These are captured from GlobalCache when the dialog is built; the listeners above read them
	 * only when clicked.
	 */
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debug = GlobalCache.debug;
	
	// 构造函数
	public RecommendDialog(Context context, Resources resources,
			Handler handler, CGRect frame) {
		super(context, resources, handler, frame);

		// 设置大小
		int height = (int) (bounds.height * 640.0F / bounds.width);
		// Same aspect-preserving resize as the other dialogs, for example 1080x1920 gives
		// 640x1137.
		resize(640, height);

		// 背景图
		addFullScreenImage("word_back.png");

		// 关闭按钮
		addBackButton();

		String title = "我的推荐码:" + localDatabase.account.nickname;
		// 标题
		fsLabel label = addLabel(title, layoutRect(center.x, isSmallScreen() ? 30
				: 60, 360, 30), Color.BLACK, isSmallScreen() ? 18 : 24, 0);
		label.bold = true;

		// 余额
		title = String.format("余额:%s元", localDatabase.account.realName);
		// The balance line shows the account's realName value inside the money format.
		label = addLabel(title, layoutRect(center.x, isSmallScreen() ? 70 : 120,
				360, 30), Color.BLACK, isSmallScreen() ? 18 : 24, 0);
		label.bold = true;

		// 提现按钮
		addButton("提现", center.x + 200, (isSmallScreen() ? 70 : 120),
				(isSmallScreen() ? 70 : 100), (isSmallScreen() ? 40 : 60),
				"button_n.png", "button_n.png", withdrawListener);

		// 中间线
		int lineY = isSmallScreen() ? 100 : 170;
		// lineY is the top edge used by both the list and the bottom text layout.
		addImage("blue_line.png", center.x, lineY, 640, 5);

		// 说明表
		int itemHeight = isSmallScreen() ? 50 : 70;
		int listHeight = isSmallScreen() ? 370 : 500;
		// Centering the list at listHeight / 2 + lineY puts its top on the line; on a normal
		// screen the center is 500 / 2 + 170 = 420, so the list spans 170 to 670.
		listView = new fsListView(layoutRect(center.x, listHeight / 2 + lineY, 640, listHeight));
		// The local itemHeight declared above is a separate variable from the field of the same
		// name that refreshList reads.
		listView.itemHeight = (int) scaleHeight(itemHeight);
		addChild(listView);

		// 构造条目
		buildItems();
		
		// 点击说明
		addLinkButton("点击查看详细的推荐说明", center.x, bounds.getBottom() - 30, 400, 40, introduceListener);
		
		// 底部
		int recommendHeight = bounds.getBottom() - lineY - listHeight - 100;
		// The text field fills the space from the list's bottom to 100 units above the dialog
		// bottom; with bottom 1137 the height is 1137 - 170 - 500 - 100 = 367 and the center is
		// 1137 - 183 - 100 = 854, so it spans about 670 to 1037.
		int recommendTop = bounds.getBottom()	- recommendHeight / 2 - 100;
		// Built-in explanation text, passed along with the Recommend_Android key to getTextConfig,
		// whose result is the text displayed.
		String content = "        会员等级越高自己购买时折扣越多，推荐给他人下载并填写您的推荐码注册成为会员，可以获得其购买交易的佣金分成，自己的会员等级越高佣金分成比例越高。\r\n";
		content += "        您可以把APP下载二维码和您的推荐码发到微信群，朋友圈，微博中，也可以放入抖音，快手等短视频中，只要别人下载并填写您的推荐码注册成为会员您就有希望不断获得佣金分成收益。\r\n";
		content += " 【推荐他人购买】\r\n";
		content += "         普通会员推荐他人注册成为会员，并使用扫码购买，新客户可获得95折的额外折扣。推荐人可获得相应会员成长值，但不能获得佣金。\r\n";
		content += "        黄金会员以上等级，推荐他人注册成为会员，并使用扫码购买，新客户可获得95折的额外折扣。同时推荐人可获得相应会员成长值，还能获得佣金。\r\n";
		content += "        黄金会员可获得10%佣金，铂金会员可获得20%佣金，钻石会员可获得30%佣金。以后客户使用他的会员帐号购买，推荐人也能继续获得佣金。";

		// 获得内容
		String newContent = localDatabase.getTextConfig("Recommend_Android", content);
		
		// 详细说明
		addEditField(newContent, center.x, recommendTop, 620, recommendHeight);

		// 获得累计总收益
		syncClient.sendRecommendTotal(localDatabase.account.phone,
				localDatabase.account.email, localDatabase.account.nickname,
				handler);
	}

	// 从服务器返回数据
	@Override
	public boolean onMessage(int msgType, String msg) {
		// 获得累计收益返回累计收益，本月收益，今年收益，我的客户数
		if (msgType == 242) {
			// 隐藏等待
			hideWait();

			// 判断结果 success|本月收益|今年收益|累计收益|我的客户数
			if (!StrCls.isEmpty(msg)) {
				// An empty msg only hides the wait box. After success the fields are month, year
				// and total income followed by the customer count, so "success|12.5|300|800|7"
				// sets 12.5 元, 300 元, 800 元 and 7 人.
				String[] result = StrCls.splitPadded(msg, "|", 20);
				if (result[0].equals("success")) {
					// 返回成功
					// Each label shows its item's value, which the row's click reads: rows 3-6.
					this.monthIncomeLabel.text = items.get(4).value = result[1] + " 元";
					this.yearIncomeLabel.text = items.get(5).value = result[2] + " 元";
					this.totalIncomeLabel.text = items.get(6).value = result[3] + " 元";
					this.customerLabel.text = items.get(3).value = result[4] + " 人";
				}
			}
		}

		// Always returns false, including after the labels have been updated.
		return false;
	}
}
