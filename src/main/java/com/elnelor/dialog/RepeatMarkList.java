/*
 * Shows a scaled panel listing repeat-mark labels from the local database. A header row holds a
 * repeat-mode button and an edit button, and a delete button sits at the bottom. loadItems fills
 * the items list and refreshList rebuilds one row view per item, so after each rebuild row i,
 * items index i and view tag i match. A row tap goes through rowClickListener to onItemTapped,
 * which toggles a checkbox in edit mode or otherwise reports the index to onItemClickListener.
 * Deleting checked rows goes through a confirm dialog, then rebuilds the rows and sends one flag
 * per old row to the database.
 */
package com.elnelor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

import com.elnelor.common.LocalDatabase;
import com.elnelor.common.StrCls;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.main.GlobalCache;

import java.util.ArrayList;
import java.util.List;

public class RepeatMarkList extends fsItemView
{
	/**
	 * Called outside edit mode with a new View whose tag is the tapped row index; if null, such
	 * taps do nothing.
	 */
	public View.OnClickListener onItemClickListener;

	/**
	 * Millisecond time of the last dialog shown; starting at 0 lets the first request pass the
	 * one-second check.
	 */
	long lastDialogTime = 0;

	/**
	 * Row model in display order; each item's checked flag drives its checkbox image and the
	 * delete count.
	 */
	List<LabelItem> items = new ArrayList<LabelItem>();

	/**
	 * bounds arrives unscaled and is scaled once for this view; every child rect below is built
	 * from unscaled numbers through scaledRect.
	 */
	protected RepeatMarkList(Context context,
			Resources res,
			CGRect bounds,
			int rowHeight,
			int textSize,
			float scaleX,
			float scaleY)
	{
		super(new CGRect(
				bounds.left * scaleX,
				bounds.top * scaleY,
				bounds.width * scaleX,
				bounds.height * scaleY), context);

		this.resources = res;
		this.rowHeight = rowHeight;
		this.textSize = textSize;
		this.scaleX = scaleX;
		this.scaleY = scaleY;

		// database must be set before getRepeatMode and loadItems read from it.
		database = GlobalCache.database;

		addImage("mark_back.png", scaledRect(0, 0, bounds.width, bounds.height));
		addImage("blue_line.png", scaledRect(0, rowHeight, bounds.width, 5));

		fsLabel label;

		label = new fsLabel(scaledRect(0, 0, bounds.width, rowHeight));
		label.text = "重点句";
		label.textColor = Color.BLACK;
		label.textSize = 20;
		label.textAlign = 0;
		addChild(label);

		repeatMode = database.getRepeatMode();
		editMode = false;

		String imgName;
		// The button image name follows the stored mode, e.g. mode 1 gives "repeatmode1", the same
		// pattern repeatModeClickListener uses.
		imgName = String.format("repeatmode%d", repeatMode);
		repeatButton = addButton("", scaledRect(0, 0, rowHeight, rowHeight),
				imgName,
				imgName,
				repeatModeClickListener);
		editButton = addButton("", scaledRect(bounds.width - rowHeight, 0, rowHeight, rowHeight),
				"btn_del.png",
				"btn_del.png",
				editModeClickListener);

		// The list fills the area under the header with a 2-unit inset on each side; itemHeight is
		// in screen units, so rowHeight is scaled here.
		this.listView = new fsListView(scaledRect(2, rowHeight, bounds.width - 4, bounds.height - rowHeight));
		this.listView.itemHeight = (int) (rowHeight * scaleY);
		this.addChild(this.listView);
		// listView must exist first, because refreshList fills it.
		loadItems();

		this.deleteAllButton = this.addButton("删除全部", scaledRect(0, bounds.height - rowHeight, bounds.width, rowHeight),
				"longbutton_n1.png", "longbutton_n1.png", this.deleteClickListener);
		// The delete button stays locked until edit mode is entered.
		this.deleteAllButton.setLocked(true);
	}

	/**
	 * Multiplies x values by scaleX and y values by scaleY; e.g. with 2 and 1.5, (10, 20, 30, 40)
	 * becomes (20, 30, 60, 60).
	 */
	public CGRect scaledRect(int left, int top, int width, int height)
	{
		return new CGRect(this.scaleX * left, this.scaleY * top, this.scaleX * width, this.scaleY * height);
	}

	public CGRect scaledRect(float left, float top, float width, float height)
	{
		return new CGRect(this.scaleX * left, this.scaleY * top, this.scaleX * width, this.scaleY * height);
	}

	@Override
	public fsImage addImage(String imageName, CGRect bounds)
	{
		fsImage image = new fsImage(bounds);
		image.loadImage(imageName);
		this.addChild(image);

		return image;
	}

	/**
	 * Either callback may be null; a non-null one is called with a null View, so it must not read
	 * its argument.
	 */
	public void showConfirmDialog(String title,
			String message,
			final View.OnClickListener onConfirm,
			final View.OnClickListener onCancel)
	{
		// ignore repeated requests within one second
		if (System.currentTimeMillis() - lastDialogTime >= 1000)
		{
			lastDialogTime = System.currentTimeMillis();
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(title);
			builder.setMessage(message);			
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (onConfirm != null)
					{
						onConfirm.onClick(null);
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (onCancel != null)
					{
						onCancel.onClick(null);
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * getRepeatMarkLabels fills labels and returns the count the loop trusts; every item gets
	 * extraId 0.
	 */
	public void loadItems()
	{
		this.items.clear();

		List<String> labels = new ArrayList<String>();
		int count = this.database.getRepeatMarkLabels(labels);

		for (int i = 0; i < count; i++)
		{
			addItem(labels.get(i), 0);
		}
		refreshList();
	}

	void addItem(String label, int extraId)
	{
		LabelItem item = new LabelItem();
		item.label = label;
		item.extraId = extraId;
		item.tag = this.items.size();
		this.items.add(item);
	}

	/**
	 * Discards all row views and builds new ones; each new row starts with the unchecked image and
	 * a locked checkbox whatever the item's flag, so callers in edit mode must show checkboxes
	 * again.
	 */
	void refreshList()
	{
		this.listView.clear();

		for (int i = 0; i < this.items.size(); i++)
		{
			LabelItem item = this.items.get(i);

			fsItemView litem = new fsItemView(scaledRect(0, 0, 340, this.rowHeight), this.context);
			// Row index i becomes the view tag. rowClickListener parses it back to index items
			// and listView rows.
			litem.setItem(i, this.rowClickListener);

			fsImage image = new fsImage(scaledRect(5, 15, 40, 40));
			image.loadImage("check_n.png");
			litem.addChild(image);
			// Child 0 is the checkbox image and child 1 the label. setItemChecked and
			// setCheckboxesHidden rely on this order.
			image.setLocked(true);

			fsLabel label = new fsLabel(scaledRect(20, 10, 320, this.rowHeight - 20));
			label.textSize = this.textSize;
			label.text = item.label;
			litem.addChild(label);

			image = new fsImage(scaledRect(10, this.rowHeight - 10, 320, 10));
			image.loadImage("split_line.png");
			litem.addChild(image);

			this.listView.addItem(litem);
		}
	}

	/**
	 * Acts only when the flag changes, so repeating the current state reloads no image; index must
	 * be valid for both items and listView.
	 */
	void setItemChecked(int index, boolean checked)
	{
		if (this.items.get(index).checked != checked)
		{
			this.items.get(index).checked = checked;
			fsItemView item = this.listView.getItem(index);
			fsImage image = (fsImage) item.getChild(0);
			if (checked)
			{
				image.loadImage("check_p.png");
			} else
			{
				image.loadImage("check_n.png");
			}
		}
	}

	/**
	 * Showing checkboxes moves each label from x 20 to x 60 so it clears the checkbox spanning x 5
	 * to 45.
	 */
	void setCheckboxesHidden(boolean yes)
	{
		for (int i = 0; i < this.items.size(); i++)
		{
			fsItemView item = this.listView.getItem(i);
			fsImage image = (fsImage) item.getChild(0);
			image.setLocked(yes);
			fsLabel label = (fsLabel) item.getChild(1);
			
			if (yes)
			{
				label.setBounds(scaledRect(20, 10, 320, this.rowHeight - 20));
			}
			else
			{
				label.setBounds(scaledRect(60, 10, 320, this.rowHeight - 20));
			}
		}
	}

	void selectListItem(int index)
	{
		if (index >= 0 && index < this.items.size())
		{
			this.listView.selectItem(index);
		}
	}

	int getCheckedCount()
	{
		int result = 0;

		for (int i = 0; i < this.items.size(); i++)
		{
			if (this.items.get(i).checked)
			{
				result++;
			}
		}

		return result;
	}

	/**
	 * In edit mode the tap flips the row's check and the delete button shows the new total, e.g.
	 * two checked rows give "删除(2)".
	 */
	void onItemTapped(int index)
	{
		selectListItem(index);
		if (this.editMode)
		{
			LabelItem item = this.items.get(index);
			setItemChecked(index, !item.checked);

			int count = getCheckedCount();
			deleteAllButton.text = String.format("删除(%d)", count);
		} else
		{
			if (onItemClickListener != null)
			{
				View v = new View(this.context);
				v.setTag(index);
				onItemClickListener.onClick(v);
			}
		}
	}

	int countCheckedItems()
	{
		int result = 0;

		for (int i = 0; i < this.items.size(); i++)
		{
			if (this.items.get(i).checked)
				result++;
		}

		return result;
	}

	/**
	 * Unscaled row height and text size, and the factors scaledRect applies.
	 */
	int rowHeight;
	int textSize;
	float scaleX;
	float scaleY;

	fsButton repeatButton;
	fsButton editButton;
	public Resources resources;
	fsListView listView;
	fsButton deleteAllButton;
	LocalDatabase database;
	/**
	 * Current repeat mode, kept between 0 and 2 and mirrored in the database.
	 */
	int repeatMode;
	boolean editMode;


	/**
	 * Cycles the mode, e.g. 2 becomes (2 + 1) % 3 = 0, stores it, then swaps both button images to
	 * match.
	 */
	View.OnClickListener repeatModeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view)
		{
			try
			{
				repeatMode = (repeatMode + 1) % 3;
				database.setRepeatMode(repeatMode);

				repeatButton.setNormalImage(String.format("repeatmode%d", repeatMode));
				repeatButton.setPressedImage(String.format("repeatmode%d", repeatMode));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Entering edit mode clears every check, shows checkboxes, unlocks delete and replaces the
	 * icon with the text 取消; leaving relocks delete, restores the icon and hides checkboxes.
	 */
	View.OnClickListener editModeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view)
		{
			try
			{
				editMode = !editMode;
				String imageName;
				if (editMode)
				{
					deleteAllButton.setLocked(false);
					imageName = "";
					editButton.text = "取消";
					for (int i = 0; i < items.size(); i++)
					{
						setItemChecked(i, false);
					}
					setCheckboxesHidden(false);
					deleteAllButton.text = "删除(0)";
				} else
				{				
					deleteAllButton.setLocked(true);
					imageName = "btn_del.png";
					editButton.text = "";
					setCheckboxesHidden(true);
				}
				editButton.setNormalImage(imageName);
				editButton.setPressedImage(imageName);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	View.OnClickListener rowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view)
		{
			try
			{
				int index = StrCls.parseInt(view.getTag().toString());
				onItemTapped(index);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Does nothing when no row is checked; otherwise asks for confirmation and does nothing on
	 * cancel.
	 */
	View.OnClickListener deleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view)
		{
			try
			{
				int count = countCheckedItems();
				if (count == 0)
					return;

				showConfirmDialog("提示", "确认要删除选中的重点句吗？", confirmDeleteListener, null);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Keeps unchecked items in order and rebuilds rows from them; checkboxes are shown again
	 * because edit mode is still on.
	 */
	View.OnClickListener confirmDeleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View view)
		{
			try
			{
				List<LabelItem> keptItems = new ArrayList<LabelItem>();
				// One flag for each row.
				boolean[] flags = new boolean[items.size()];

				for (int i = 0; i < items.size(); i++)
				{
					flags[i] = items.get(i).checked;
					if (!flags[i])
					{
						keptItems.add(items.get(i));
					}
				}

				items.clear();
				items = keptItems;
				refreshList();
				setCheckboxesHidden(false);

				// flags still indexes the rows before deletion, e.g. three rows with the middle
				// one checked give {false, true, false}.
				database.removeRepeatMarks(flags);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
}
