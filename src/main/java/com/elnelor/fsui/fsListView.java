/*
 * Scrollable list that stacks fsItemView children in one row or column of equal slots and shifts
 * them by a clamped scroll offset. Each draw renders only the items that overlap the visible area
 * into a fresh bitmap, highlights the selected position and copies the bitmap into the bounds. A
 * touch down inside the frame records the start point and offset, and moves drag the offset from
 * there. A touch up that moved 5 pixels or less on each axis is handed to the child under the
 * point, in content coordinates.
 */
package com.elnelor.fsui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.elnelor.common.StrCls;

public class fsListView extends fsView {
	public fsListView(CGRect rect) {
		super(rect);
	}

	public fsListView(int x, int y, int w, int h) {
		super(x, y, w, h);
	}

	private int scrollOffset = 0;

	/**
	 * Slot size along the scroll axis: height when vertical, width when horizontal. addItem reads
	 * it when placing an item, so items already added keep their old slot.
	 */
	public int itemHeight = 50;

	public int getItemCount() {
		return children.size();
	}

	/**
	 * Places the item in the next free slot: with itemHeight 50 and two items present, a vertical
	 * list puts the new one at top 100 with the list's full width.
	 */
	public void addItem(fsItemView itemView) {
		if (horizontal) {
			itemView.bounds.setRect(children.size() * itemHeight, 0, itemHeight,
					bounds.height);
		} else {
			itemView.bounds.setRect(0, children.size() * itemHeight,
					bounds.width, itemHeight);
		}
		itemView.horizontalScroll = horizontal;
		children.add(itemView);
	}

	public String backgroundPath;

	@Override
	public void onDraw(Canvas canvas) {
		if (!enabled)
			return;

		try {

			Bitmap image = null;
			if (StrCls.isEmpty(backgroundPath)) {
				// Without a background path, a blank bitmap the size of the bounds is created on
				// every draw.
				image = Bitmap.createBitmap(bounds.getWidth(), bounds
						.getHeight(), Bitmap.Config.ARGB_8888);
			} else {
				image = anUtils.scaleBitmap(backgroundPath, bounds.getWidth(),
						bounds.getHeight());
			}

			Canvas drawCanvas = new Canvas(image);
			drawCanvas.drawColor(Color.TRANSPARENT);

			for (int j = 0; j < children.size(); j++) {
				fsItemView itemView = (fsItemView) children.get(j);
				// Every item gets the current offset, including the ones the culling below skips.
				itemView.scrollOffset = scrollOffset;
				// An item is drawn only if it overlaps 0 up to the view size after subtracting the
				// offset. For a vertical list with offset 120 and height 100, an item at top 50 of
				// height 50 ends at -20 and is skipped, while one at top 100 spans -20 to 30 and
				// is drawn.
				if (horizontal) {
					// not in view
					if (itemView.bounds.left - scrollOffset
							+ itemView.bounds.width <= 0)
						continue;

					// not in view
					if (itemView.bounds.left - scrollOffset >= bounds.width)
						continue;
				} else {
					// not in view
					if (itemView.bounds.top - scrollOffset
							+ itemView.bounds.height <= 0)
						continue;

					// not in view
					if (itemView.bounds.top - scrollOffset >= bounds.height)
						continue;
				}

				// The selected position gets a semi-transparent blue background, and every other
				// item is reset to transparent.
				if (j == selectedIndex) {
					itemView.backgroundColor = 0x600000ff;
				} else {
					itemView.backgroundColor = Color.TRANSPARENT;
				}
				itemView.onDraw(drawCanvas);
			}

			drawBitmapInBounds(canvas, image);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int downX, downY, downScrollOffset;

	@Override
	public boolean onTouchDown(int x, int y) {
		if (frame.contains(x, y)) {
			downX = x;
			downY = y;
			downScrollOffset = scrollOffset;
		}
		return false;
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		// Movement over 5 pixels on either axis counts as the end of a drag and is consumed
		// without reaching children. The start point is reset to -1 on both paths, which stops
		// onTouchMove from scrolling.
		if (Math.abs(x - downX) > 5 || Math.abs(y - downY) > 5) {
			downX = -1;
			downY = -1;
			return true;
		}
		downX = -1;
		downY = -1;

		if (!frame.contains(x, y)) {
			return false;
		}

		int localX, localY;
		// Adding the offset along the scroll axis puts the touch point in the same content space
		// as the children's bounds.
		if (horizontal) {
			localX = x - frame.getLeft() + scrollOffset;
			localY = y - frame.getTop();
		} else {
			localX = x - frame.getLeft();
			localY = y - frame.getTop() + scrollOffset;
		}
		// handle child event
		for (int j = 0; j < children.size(); j++) {
			fsView child = children.get(j);

			if (!child.enabled) {
				continue;
			}

			if (child.clipped) {
				// clipped children do not receive touch-up events
				continue;
			}

			if (child.bounds.contains(localX, localY)
					&& child.onTouchUp(localX, localY)) {
				return true;
			}
			// Each child passed before a consumer is found is reset to its normal state, and the
			// loop stops at the first child that consumes the touch.
			child.setIndex(normalIndex);
		}

		return false;
	}

	int getMaxScrollOffset() {
		int maxScrollOffset;
		if (horizontal) {
			// Content length minus visible length, floored at 0: 10 items of 50 in a 300-high list
			// give 200.
			maxScrollOffset = children.size() * itemHeight - bounds.getWidth();
		} else {
			maxScrollOffset = children.size() * itemHeight - bounds.getHeight();
		}
		if (maxScrollOffset < 0)
			maxScrollOffset = 0;
		return maxScrollOffset;
	}

	@Override
	public boolean onTouchMove(int x, int y) {
		if (!frame.contains(x, y))
			return false;

		// Scrolls only while a start point is recorded, yet any move inside the frame is reported
		// as handled.
		if (downX >= 0 && downY >= 0) {
			int newScrollOffset;
			if (horizontal) {
				// Moving toward smaller coordinates scrolls forward: start offset 40 and down at y
				// 200, now at y 150, gives 40 - (150 - 200) = 90.
				newScrollOffset = downScrollOffset - (x - downX);
			} else {
				newScrollOffset = downScrollOffset - (y - downY);
			}
			setScrollOffset(newScrollOffset);
		}
		return true;
	}

	/**
	 * Clamps to the range 0 to getMaxScrollOffset(), so no space shows before the first or after
	 * the last item.
	 */
	public void setScrollOffset(int newScrollOffset) {
		int maxScrollOffset = getMaxScrollOffset();
		if (newScrollOffset < 0) {
			newScrollOffset = 0;
		} else if (newScrollOffset > maxScrollOffset) {
			newScrollOffset = maxScrollOffset;
		}
		scrollOffset = newScrollOffset;
	}

	public fsItemView getItem(int index) {
		return (fsItemView) children.get(index);
	}

	private int selectedIndex = -1;

	public void selectItem(int index) {
		// Stores the index without a range check, and onDraw compares it with each position.
		selectedIndex = index;
	}

	public boolean horizontal = false;

	public void scrollToSelected() {
		// Needs a valid selection, because -1 makes children.get throw. The offset puts the item's
		// centre in the middle of the view and is then clamped.
		fsItemView item = (fsItemView) children.get(selectedIndex);
		int offset;
		if (horizontal) {
			offset = item.center.x - bounds.getWidth() / 2;
		} else {
			offset = item.center.y - bounds.getHeight() / 2;
		}

		setScrollOffset(offset);
	}

	public void clear() {
		selectedIndex = -1;
		children.clear();
	}
}
