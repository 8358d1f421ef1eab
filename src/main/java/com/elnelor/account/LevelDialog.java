/*
 * Builds a membership-level screen in a 640-unit-wide layout from the fields of database.account.
 * It shows a level banner or name, a growth progress bar, the current and next level's perks, the
 * level's expiry and a configurable explanation text. All layout happens in the constructor, where
 * isSmallScreen() picks every size and offset and baseY anchors the rows. Two click listeners read
 * URLs from the main config and hand them to postToHandler. The agent button appears only when
 * database.isAgent() is true.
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
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.KEY_VALUE_INFO;

import java.util.ArrayList;
import java.util.List;

public class LevelDialog extends BaseDialog {

	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase database = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debugCls = GlobalCache.debug;
	List<KEY_VALUE_INFO> keyValueList = new ArrayList<KEY_VALUE_INFO>();
	int itemCount;
	fsListView listView;;

	public LevelDialog(Context c, Resources r, Handler h, CGRect f) {
		super(c, r, h, f);

		// Keeps the screen's aspect ratio at a width of 640; for example, 1080x1920 bounds give
		// 640*1920/1080 = 1137.
		int height = (int) (640.f * bounds.height / bounds.width);
		resize(640, height);
		addFullScreenImage("word_back.png");

		int y0;
		y0 = isSmallScreen() ? 90 : 224;
		int y1 = isSmallScreen() ? 0 : 60;
		// reference line below the level banner
		int baseY = y0 - y1;
		int x1, textSize, w;
		int level = database.account.level;

		// Levels from 1 up get a per-level banner image, and level 0 or below gets its name as
		// text instead.
		if (level >= 1) {

			String sn = isSmallScreen() ? String.format("level%d_ipad.jpg",
					level) : String.format("level%d_iphone.jpg", level);
			addImage(sn, center.x, y0 / 2 - y1, 640, y0);
		} else {

			String name = database.getMemberLevelName(level);
			CGRect nameRt = layoutRect(center.x, isSmallScreen() ? 30 : 60,
					360, 30);
			addLabel(name, nameRt, Color.BLACK,
					isSmallScreen() ? 18 : 24, Color.TRANSPARENT);
		}
		addBackButton();
		if (database.isAgent()) {
			String text = "代理中心";
			int btnW = isSmallScreen() ? 80 : 130;
			int btnH = isSmallScreen() ? 40 : 60;
			int x = bounds.getRight() - (isSmallScreen() ? 50 : 70);
			int y = isSmallScreen() ? 30 : 50;
			addButton(text, x, y, btnW, btnH, "colorbutton_n.png",
					"colorbutton_n.png", agentCenterClickListener);

		}
		y0 = baseY - (isSmallScreen() ? 15 : 45);
		// loginCount serves as the growth target, and zero marks the top level, so the growth text
		// is left blank in that case.
		String levelName = database.account.loginCount == 0 ? ""
				: String.format("成长值:%d/%d", database.account.score,
						database.account.loginCount);
		int fontsize = isSmallScreen() ? 7 : 12;
		CGRect growthRt = layoutRect(center.x, y0 - 3, 400, 30);
		fsLabel levelLabel = addLabel(levelName, growthRt, Color.BLACK,
				fontsize, Color.TRANSPARENT);
		if (level > 0) {
			levelLabel.textColor = Color.WHITE;
		}

		y0 = baseY - (isSmallScreen() ? 10 : 30);
		// Progress as a percentage is mapped onto the 640-wide bar; for example, score 30 of 120
		// gives 25, which gives an offset of 160. A zero target fills the whole bar.
		w = database.account.loginCount == 0 ? 100 : database.account.score
				* 100 / database.account.loginCount;
		int offset = w * 640 / 100;
		addImage("blue_color.png", center.x, y0, 640, isSmallScreen() ? 2 : 4);
		if (offset > 0) {
			// Centred at offset/2, so the filled segment starts at the left edge x = 0.
			addImage("blue_line.png", offset / 2, y0, offset,
					isSmallScreen() ? 2 : 4);
		}

		y0 = baseY - (isSmallScreen() ? 5 : 15);
		fontsize = isSmallScreen() ? 7 : 12;
		CGRect nextLevelRt = layoutRect(center.x, y0, 600, 30);
		// The initial text is replaced just below in both branches.
		fsLabel nextLevelLabel = addLabel(levelName, nextLevelRt, Color.BLACK, fontsize,
				Color.TRANSPARENT);
		if (level > 0) {
			nextLevelLabel.textColor = Color.WHITE;
		}
		if (database.account.loginCount == 0) {
			nextLevelLabel.text = "您已到达最高会员等级";
		} else {

			String name = database.getMemberLevelName(level + 1);
			String discount = database.getDiscountText(level + 1, "");
			int points = database.getPointsForLevel(level + 1);

			// %% prints a literal percent sign after the commission number.
			nextLevelLabel.text = String.format("下一等级:%s(扫码购买%s，推荐佣金%d%%)",
					name, discount, points);
		}

		if (isSmallScreen()) {
		}
		y1 = isSmallScreen() ? 12 : 30;
		x1 = 50;
		textSize = isSmallScreen() ? 14 : 20;
		// Level 0 has no expiry, and any other level expires on the last day of the year held in
		// vipLevel.
		levelName = database.account.level == 0 ? "等级有效期：无期限" : String.format(
				"等级有效期：%d-12-31", database.account.vipLevel);
		CGRect gradeRt = scaledRect(x1, baseY + y1, 350, 30);
		addLabel(levelName, gradeRt, Color.BLACK, textSize, Color.WHITE);

		levelName = String.format("成长值：%d", database.account.score);
		CGRect scoreRt = scaledRect(400, baseY + y1, 350, 30);
		addLabel(levelName, scoreRt, Color.BLACK, textSize, Color.WHITE);

		y1 = isSmallScreen() ? 45 : 90;
		// The discount text depends on the account's zipCode, and an empty result is shown as a
		// placeholder.
		levelName = database.getDiscountText(level, database.account.zipCode);
		if (StrCls.isEmpty(levelName))
			levelName = "无";
		levelName = "扫码购买折扣：" + levelName;
		gradeRt = scaledRect(x1, baseY + y1, 350, 30);
		addLabel(levelName, gradeRt, Color.BLACK, textSize, Color.WHITE);

		int points = database.getPointsForLevel(level);
		if (points == 0) {
			levelName = "推荐佣金：无";
		} else {
			levelName = String.format("推荐佣金：%d%%", points);
		}
		scoreRt = scaledRect(400, baseY + y1, 350, 30);
		addLabel(levelName, scoreRt, Color.BLACK, textSize, Color.WHITE);

		// Moves the anchor below the two info rows and draws a divider at the new baseY.
		baseY += isSmallScreen() ? 90 : 150;
		addImage("blue_line.png", center.x, baseY, 640, 5);
		w = isSmallScreen() ? 620 : 620;
		int areaH = isSmallScreen() ? 196 : 518;
		if (isSmallScreen()) {
			addResourceImage("levelright_ipad.jpg", center.x,
					areaH / 2 + baseY + 10, w, areaH);
		} else {
			addResourceImage("levelright_iphone.jpg", center.x,
					areaH / 2 + baseY + 10, w, areaH);
		}
		addLinkButton("点击查看详细的推荐说明", center.x, bounds.getBottom() - 50, 400,
				40, introduceClickListener);

		// The text area takes the height left between the image (plus a 20 gap) and the 50-unit
		// link-button margin.
		areaH = bounds.getBottom() - baseY - areaH - 20 - 50;
		// Centres that area so its bottom sits 10 units above the link-button margin.
		y0 = bounds.getBottom() - areaH / 2 - 50 - 10;
		String text = "";
		text = text
				+ "        会员等级越高自己购买时折扣越多，推荐给他人下载并填写您的推荐码注册成为会员，可以获得其购买交易的佣金分成，自己的会员等级越高佣金分成比例越高。\r\n";
		text = text
				+ "        您可以把APP下载二维码和您的推荐码发到微信群，朋友圈，微博中，也可以放入抖音，快手等短视频中，只要别人下载并填写您的推荐码注册成为会员您就有希望不断获得佣金分成收益。";
		// The config entry keyed Level_Android is read, with the built-in text passed as the
		// fallback.
		addEditField(database.getTextConfig("Level_Android", text), center.x, y0, 620, areaH);
	}

	View.OnClickListener agentCenterClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String url = database.getMainConfig("Recommend", "AgentCenter",
						"http://203.0.113.10:37090/uloveweb/user/agent.php");
				// The accountname, recommendcode and token parameters are filled from phone,
				// nickname and city respectively.
				String formatUrl = String.format("%s?accountname=%s&recommendcode=%s&token=%s",
						url, database.account.phone,
						database.account.nickname, database.account.city);
				postToHandler(formatUrl);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	View.OnClickListener introduceClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// An empty default is passed when the Introduce key is absent.
				String url = database.getMainConfig("Recommend", "Introduce", "");
				postToHandler(url);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
}
