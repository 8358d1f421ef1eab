/*
 * Builds a settings dialog with a reading panel and an exam panel in the same place, each row a
 * label plus a multi-choice switch made from setup items in the local database. Each switch is
 * tagged with its config key and starts at the stored index or the item's default. A tab switch,
 * made only when exam items exist, locks one panel and unlocks the other. Saving writes every
 * switch's selected index under its tag, updates GlobalCache.backPlay, saves and reloads user
 * settings, resets examDepth and closes the dialog.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.DebugCls;
import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.common.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsSwitch;
import com.elnelor.main.GlobalCache;
import com.elnelor.struct.SETUI_INFO;

import java.util.List;

public class SetDialog extends BaseDialog
{
	/**
	 * Shared objects read from GlobalCache when the dialog is made.
	 */
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase database = GlobalCache.database;
	DebugCls debugCls = GlobalCache.debug;

	/**
	 * Made in the constructor to hold every setup item read, the reading items plus the
	 * extra background-play switch.
	 */
	fsSwitch[] readingSwitches;
	fsSwitch[] examSwitches;
	fsItemView readingPanel;
	fsItemView examPanel;
	/**
	 * After the constructor readingCount includes the background-play switch; examCount counts
	 * only database items.
	 */
	int readingCount;
	int examCount;
	fsSwitch tabSwitch;

	/**
	 * Comma-separated image names for two- and four-choice switches.
	 */
	static String SWITCH2_IMAGES = "switch2_0.png,switch2_1.png";
	static String SWITCH4_IMAGES = "switch4_0.png,switch4_1.png,switch4_2.png,switch4_3.png";

	/**
	 * Small screens use text 15, rows 60 and switches 200 wide; others use 20, 80 and 272.
	 */
	public SetDialog(Context context, Resources res, Handler handler, CGRect aRect)
	{
		super(context, res, handler, aRect);

		int height;
		this.addFullScreenImage("comback_1136.png");
		// Height follows the aspect ratio: 853, 1136 or 960 at width 640.
		if (anUtils.isNormalAspect())
		{
			this.resize(640, 853);
		}
		else if (anUtils.isTallScreen())
		{
			this.resize(640, 1136);
		}
		else
		{
			this.resize(640, 960);
		}
		int rowHeight;
		int textSize;
		int switchWidth;
		int labelX;
		int switchX;
		if (this.isSmallScreen())
		{
			textSize = 15;
		}
		else
		{
			textSize = 20;
		}
		if (this.isSmallScreen())
		{
			height = 700;
		}
		else
		{
			height = 800;
		}
		int top;
		if (this.isSmallScreen())
		{
			top = 430;
		}
		else
		{
			top = 480;
		}
		this.readingPanel = new fsItemView(layoutRect(this.center.x, top, 640, height), this.context);
		this.addChild(this.readingPanel);
		// Both panels share one rect; the exam panel starts disabled so the reading panel is the
		// one in use.
		this.examPanel = new fsItemView(layoutRect(this.center.x, top, 640, height), this.context);
		this.examPanel.enabled = false;
		this.addChild(this.examPanel);
		if (this.isSmallScreen())
		{
			rowHeight = 60;
		}
		else
		{
			rowHeight = 80;
		}
		if (this.isSmallScreen())
		{
			switchWidth = 200;
		}
		else
		{
			switchWidth = 272;
		}
		if (this.isSmallScreen())
		{
			labelX = 150;
		}
		else
		{
			labelX = 120;
		}
		if (this.isSmallScreen())
		{
			switchX = this.center.x + 50;
		}
		else
		{
			switchX = this.center.x + 100;
		}

		// top is reused as the first row's offset inside a panel, so row i sits at i * rowHeight +
		// 100, e.g. row 2 at 260 with 80-unit rows.
		top = 100;

		List<SETUI_INFO> items = database.getSetupItems("ReadSet");

		this.readingCount = items.size();
		// One extra slot for the background-play switch.
		this.readingSwitches = new fsSwitch[this.readingCount + 1];
		for (int i = 0; i < this.readingCount; i++)
		{
			SETUI_INFO item = items.get(i);
			// The stored value is keyed by settingKey. defaultIndex is the default used when nothing
			// is stored yet.
			int value = this.database.userConfig.getInt("UserSet", item.settingKey, item.defaultIndex);

			this.addLabel(item.label, layoutRect(labelX, i * rowHeight + top, 192, 80), Color.BLACK, textSize, 1, this.readingPanel);
			// choiceLabels is a comma-separated list of choice labels. Its length selects the switch
			// images, e.g. "否,是" gives 2 and SWITCH2_IMAGES.
			String[] choices = StrCls.split(item.choiceLabels, ",");
			this.readingSwitches[i] = new fsSwitch(this.getImageNames(choices.length), item.choiceLabels, textSize, layoutRect(switchX, i * rowHeight + top, switchWidth, rowHeight), this.context);
			this.readingSwitches[i].setTag(item.settingKey);
			this.readingSwitches[i].selectIndex(value);

			this.readingPanel.addChild(this.readingSwitches[i]);
		}
		this.addLabel("后台播放", layoutRect(labelX, this.readingCount * rowHeight + top, 192, 80), Color.BLACK, textSize, 1, this.readingPanel);
		// Background play is always appended after the database items. It is backed by
		// GlobalCache.backPlay, not by a stored value of its own.
		this.readingSwitches[this.readingCount] = new fsSwitch(this.getImageNames(2), "否,是", textSize, layoutRect(switchX, this.readingCount * rowHeight + top, switchWidth, rowHeight), this.context);
		this.readingSwitches[this.readingCount].setTag("BackPlay");

		this.readingSwitches[this.readingCount].selectIndex(StrCls.boolToInt(GlobalCache.backPlay));
		this.readingPanel.addChild(this.readingSwitches[this.readingCount]);
		// Counting it here makes the save loop include it and puts it at index readingCount - 1.
		this.readingCount++;

		items = database.getSetupItems("ExamSet");
		this.examCount = items.size();
		this.examSwitches = new fsSwitch[this.examCount];

		for (int i = 0; i < this.examCount; i++)
		{
			SETUI_INFO item = items.get(i);
			int value = database.userConfig.getInt("UserSet", item.settingKey, item.defaultIndex);

			this.addLabel(item.label, layoutRect(labelX, i * rowHeight + top, 192, 80), Color.BLACK, textSize, 1, this.examPanel);
			String[] choices = StrCls.split(item.choiceLabels, ",");
			this.examSwitches[i] = new fsSwitch(this.getImageNames(choices.length), item.choiceLabels, textSize, layoutRect(switchX, i * rowHeight + top, switchWidth, rowHeight), this.context);
			this.examSwitches[i].setTag(item.settingKey);
			this.examSwitches[i].selectIndex(value);

			this.examPanel.addChild(this.examSwitches[i]);
		}

		// With no exam items there is no tab switch, and a title image takes its place.
		if (this.examCount > 0)
		{
			this.tabSwitch = new fsSwitch("switch_tab0.png,switch_tab1.png", "点读设置,练习设置", textSize, layoutRect(this.center.x, 50, 640, 100), this.context);
			this.tabSwitch.normalColor = Color.LTGRAY;
			this.tabSwitch.selectIndex(0);
			this.tabSwitch.onClick = this.tabSwitchListener;

			this.addChild(this.tabSwitch);
		} else
		{
			this.addImage("ch_touchset.png", this.center.x, 70, 400, 100);
		}

		int width;
		if (this.isSmallScreen())
		{
			width = 130;
		}
		else
		{
			width = 210;
		}

		if (this.isSmallScreen())
		{
			height = 50;
		}
		else
		{
			height = 80;
		}
		// The save button sits 100 units above the dialog bottom.
		this.addButton("保存", this.center.x, this.bounds.getBottom() - 100, width, height, "button_n.png", "button_p.png", this.saveClickListener);
	}

	/**
	 * Returns two or four image names to match the choice count, and an empty string for any other
	 * count.
	 */
	String getImageNames(int count)
	{
		if (count == 2)
			return SWITCH2_IMAGES;
		else if (count == 4)
			return SWITCH4_IMAGES;
		else
			return "";
	}


	/**
	 * Index 0 unlocks the reading panel and locks the exam panel; any other index does the
	 * reverse. Exceptions are ignored.
	 */
	View.OnClickListener tabSwitchListener = new View.OnClickListener() {

		@Override
		public void onClick(View view)
		{
			try
			{
				int index = tabSwitch.getSelectedIndex();
				boolean readingMode;
				if (index == 0)
					readingMode = true;
				else
					readingMode = false;
				readingPanel.setLocked(!readingMode);
				examPanel.setLocked(readingMode);
			}
			catch (Exception ex)
			{
			}
		}
	};

	/**
	 * The reading loop also writes the background-play switch under the key BackPlay, besides
	 * setting GlobalCache.backPlay.
	 */
	View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view)
		{
			try
			{
				for (int i = 0; i < readingCount; i++)
				{
					// Each switch's tag, the settingKey, is the config key, and the selected index
					// is the stored value.
					database.userConfig.setInt("UserSet", readingSwitches[i].getTag(), readingSwitches[i].getSelectedIndex());
				}
				
				// the last reading switch is the background play option
				GlobalCache.backPlay = StrCls.intToBool(readingSwitches[readingCount - 1].getSelectedIndex());

				for (int i = 0; i < examCount; i++)
				{
					database.userConfig.setInt("UserSet", examSwitches[i].getTag(), examSwitches[i].getSelectedIndex());
				}

				database.userConfig.save();
				database.loadUserSettings();

				database.examDepth = 0;

				// Whenever background play is on, the black-screen warning is shown before the
				// dialog closes.
				if (GlobalCache.backPlay)
				{
					showAlert("您设置了后台播放，有可能导致设备锁屏时出现黑屏。如果您遇到黑屏问题，取消后台播放即可解决。");
				}

				closeDialog();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
}
