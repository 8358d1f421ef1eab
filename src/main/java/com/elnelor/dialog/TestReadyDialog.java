/*
 * Shows the screen before a quiz starts: a header with a back button, the current quiz category, a
 * title and, in whole-course mode, the lesson name. Below it are one button per question type.
 * Tapping a type stores its index as the default question type and opens a TestDialog; the back
 * button closes this screen.
 */
package com.elnelor.dialog;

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
import com.elnelor.fsui.fsItemView;
import com.elnelor.main.GlobalCache;

public class TestReadyDialog extends BaseDialog {

	// 基本类对象
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.database;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debugCls = GlobalCache.debug;

	public TestReadyDialog(Context context, Resources resources, Handler handle, CGRect initFrame) {
		super(context, resources, handle, initFrame);

		if (anUtils.isNormalAspect())
			resize(640, 853);
		else if (anUtils.isTallScreen())
			resize(640, 1136);
		else
			resize(640, 960);

		addFullScreenImage("word_back.png");

		// Items added between setChildContainer and clearChildContainer go into this 640x240
		// header view instead of the dialog itself.
		fsItemView itemView = new fsItemView(layoutRect(center.x, 120, 640, 240), context);
		addChild(itemView);
		setChildContainer(itemView);
		// The header row is 80 high, or 100 on tall screens. The square back button is centered in
		// that row and the split line is drawn at its bottom edge.
		int height = 80;
		if (anUtils.isTallScreen())
			height = 100;
		addButton("", height / 2, height / 2, height, height, "btn_backhome.png", "btn_backhome.png", backHomeListener);
		addImage("split_line.png", center.x, height, 600, 10);
		int size = fontSizeMedium;
		String[] items = StrCls.splitPadded(localDatabase.uiInfo.testCategoryText, "|", 10);
		// quizMode indexes the "|"-separated category texts, so it must be below the number of
		// fields the split returns.
		addLabel(items[localDatabase.quizMode], layoutRect(center.x, height / 2, 300, 30), Color.BLACK, size, 0);
		items = StrCls.splitPadded(localDatabase.uiInfo.text, ",", 3);
		addLabel(items[0], layoutRect(center.x, height + 40, 200, 30), Color.BLACK, size, 0);
		// The lesson name is shown only in modeAll.
		if (localDatabase.quizMode == LocalDatabase.modeAll) {
			addLabel(localDatabase.getLessonName(), layoutRect(center.x, height + 90, 300, 50), Color.BLACK, size, 0);
		}
		if (anUtils.isTallScreen())
			height = 230;
		else
			height = 200;
		addImage("split_line.png", center.x, height, 600, 10);
		clearChildContainer();
		int y = 300;
		if (anUtils.isTallScreen())
			y = 350;
		height = 60;
		if (anUtils.isTallScreen())
			height = 80;
		items = StrCls.splitPadded(localDatabase.uiInfo.testTypeText, "|", 10);
		// One button per type index from 0 through typeSpellWrite inclusive. Without a tall
		// screen, button i sits at 300 + i*90, so i=2 lands at 480.
		for (int i = 0; i <= LocalDatabase.typeSpellWrite; i++) {
			int offset = 90;
			if (anUtils.isTallScreen())
				offset = 120;
			fsButton button = addButton(items[i], center.x, y + i * offset, 410, height, "colorbutton_n.png", "colorbutton_p.png",
					testSelectListener);
			// The index is stored as a string tag, and testSelectListener parses it back.
			button.setTag(StrCls.intToString(i));
		}
	}

	View.OnClickListener testSelectListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				showWait("请等待...");
				// The default question type is stored before TestDialog is constructed. Exceptions
				// are swallowed without logging, and hideWait runs either way.
				localDatabase.defaultQuestionType = StrCls.parseInt(v.getTag().toString());
				BaseDialog dialog = new TestDialog(context, resources, handler, frame);
				showDialog(dialog, true);
			} catch (Exception ex) {
			}
			hideWait();
		}
	};

	//----------------------------------------------------------------------------
	// 函数名: backHomeListener
	// 功能描述: 响应返回button鼠标抬起的消息。
	// 全局变量: 无
	// 输入: v--按键对象
	// 输出: 无
	// 返回值: 无
	//----------------------------------------------------------------------------
	View.OnClickListener backHomeListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				closeDialog();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	//----------------------------------------------------------------------------
	// 函数名: openSetListener
	// 功能描述: 响应”设置“鼠标抬起的消息。
	// 全局变量: 无
	// 输入: v--按键对象
	// 输出: 无
	// 返回值: 无
	//----------------------------------------------------------------------------
	View.OnClickListener openSetListener = new View.OnClickListener() {
		// Opens the settings dialog on top of this one.
		public void onClick(View v) {
			try {
				BaseDialog dialog = new SetDialog(context, resources, handler, frame);
				showDialog(dialog, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

}
