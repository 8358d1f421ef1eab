/*
 * Draws a rows-by-columns grid of numbered cells and lets the user pick one by touch. Each frame
 * is painted into an offscreen bitmap and then copied onto the canvas, with one selected cell and
 * per-cell states coloured differently. Touch down and move only update the highlighted cell.
 * Lifting the finger inside the view commits that cell, disables the view and reports the
 * zero-based index to onClick as a string tag. Callers prepare a round with resetCells and
 * setCellState, and the selection survives resetCells.
 */
package com.elnelor.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.elnelor.common.StrCls;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsView;
import com.elnelor.main.GlobalCache;

public class AnsCardView extends fsView
{
    /**
     * Pixel inset between the view's bounds and the grid on every side; drawing, grid lines and
     * hit-testing all subtract it, so they stay aligned.
     */
    int margin = 5;

    /**
     * How many cells show a number; it starts as rows*columns and resetCells replaces it, while
     * the grid still draws rows*columns cells.
     */
    int cellCount;
    int selectedCell;
    int rows, columns;
    /**
     * Per-cell state in row-major order (row*columns+column): 1 fills dark green, 2 fills red, any
     * other value leaves the grey background.
     */
    int[] cellStates = new int[GlobalCache.maxBitmapSize];
    Context context;
    public int textSize;

    public View.OnClickListener onClick;

    protected AnsCardView(CGRect frame, Context context, int rows, int columns) {
        super(frame);
        this.context = context;

        selectedCell = 0;
        this.rows = rows;
        this.columns = columns;
        this.cellCount = this.columns * this.rows;
        this.textSize = 18;
    }

    /**
     * With a width of 210 and 4 columns, each cell is (210-10)/4 = 50 wide.
     */
    float getCellWidth()
    {
        return (bounds.width - margin * 2) / columns;
    }

    float getCellHeight()
    {
        return (bounds.height - margin * 2) / rows;
    }

    @Override
    public void onDraw(Canvas cv) {
        // A disabled view draws nothing, so after onTouchUp commits a pick the grid disappears
        // until something enables it again.
        if (!enabled) return;

        // Cells are laid out in the bitmap's own coordinates starting at margin; only the final
        // drawBitmap places them at bounds.left and bounds.top.
        Bitmap bitmap = Bitmap.createBitmap(bounds.getWidth(), bounds.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.drawColor(0xffcccccc);

        float cx = getCellWidth();
        float cy = getCellHeight();

        int i=0;
        float left, top;
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < columns; x++) {
                left = margin + x * cx;
                top = margin + y * cy;

                int textColor = 0xff000000;

                // The selected cell is drawn dark blue even when it also has a state, so the
                // current pick always hides its state colour.
                if (i == selectedCell) {
                    fillRect(bitmapCanvas, left, top, left + cx, top + cy, 0xff00008b);
                    textColor = 0xffffffff;
                } else if (cellStates[i] == 1) {
                    fillRect(bitmapCanvas, left, top, left + cx, top + cy, 0xff006400);
                    textColor = 0xffffffff;
                } else if (cellStates[i] == 2) {
                    fillRect(bitmapCanvas, left, top, left + cx, top + cy, 0xffff0000);
                    textColor = 0xffffffff;
                }
                // Labels are one-based; cells at or past cellCount are still filled and outlined
                // but get no number.
                if (i < this.cellCount)
                    drawText(StrCls.intToString(i + 1), bitmapCanvas, left, top + cy / 2, cx, textColor, anUtils.scaleToScreen(textSize), 0);

                i ++;
            }

        // The grid goes on last so its lines sit over the cell fills.
        drawGrid(bitmapCanvas, margin, margin, bounds.getWidth() - margin, bounds.getHeight() - margin, rows, columns, 0xff000000);
        drawBitmap(cv, bitmap, bounds.left, bounds.top);
    }

    /**
     * Draws a black outer rectangle, then rows-1 horizontal and columns-1 vertical lines in
     * borderColor at equal spacing; with a height of 200 and 3 rows, the lines fall at top+66.7
     * and top+133.3.
     */
    void drawGrid(Canvas cv, int left, int top, int right, int bottom, int rows, int columns, int borderColor){
        Paint p = new Paint();

        p.setColor(borderColor);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);

        drawRectOutline(cv, left, top, right, bottom, 0xff000000);

        float gridWidth = right - left;
        float gridHeight = bottom - top;
        float yy;
        for (int y=1;y<rows;y++)
        {
            yy = top +  gridHeight / rows * y;
            cv.drawLine(left, yy, right, yy, p);
        }
        float xx;
        for (int x=1;x<columns;x++)
        {
            xx = left + gridWidth / columns * x;
            cv.drawLine(xx, top, xx, bottom, p);
        }
    }

    /**
     * Takes view-local coordinates and clamps to the grid, so a touch in the margin maps to the
     * nearest edge cell; with 50-wide cells, x=130 gives column (130-5)/50 = 2.
     */
    int cellAt(int x, int y){
        float cx = getCellWidth();
        float cy = getCellHeight();
        int c = (int) ((x - margin) / cx);
        int r = (int) ((y - margin) / cy);
        if (c < 0) c = 0;
        if (c >= columns) c = columns - 1;
        if (r < 0) r = 0;
        if (r >= rows) r = rows - 1;
        return columns * r + c;
    }

    void setSelectedCell(int cell)
    {
        selectedCell = cell;
    }

    /**
     * Only cellCount and the states change; selectedCell is kept.
     */
    void resetCells(int ansCount) {
        this.cellCount = ansCount;
        for (int i = 0; i < GlobalCache.maxBitmapSize; i++) {
            cellStates[i] = 0;
        }
    }

    void setCellState(int index, int state){
        cellStates[index] = state;
    }

    @Override
    public boolean onTouchDown(int x, int y) {
        // Touches arrive in the parent's coordinates, so after the frame check the bounds origin
        // is subtracted before hit-testing.
        if (enabled && frame.contains(x, y)) {
            int moveX = bounds.getLeft();
            int moveY = bounds.getTop();

            int cell = cellAt(x - moveX, y - moveY);
            if (cell >= 0)
                selectedCell = cell;
        }
        // Returning false leaves the touch down unconsumed.
        return false;
    }

    @Override
    public boolean onTouchMove(int x, int y) {
        boolean ret = false;
        if (enabled && frame.contains(x, y)) {

            int moveX =  bounds.getLeft();
            int moveY =  bounds.getTop();

            int cell = cellAt(x - moveX, y - moveY);
            if (cell != selectedCell){
                selectedCell = cell;
            }
            // Moves inside the frame are reported as handled even when the highlighted cell did
            // not change.
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onTouchUp(int x, int y) {
        boolean ret = false;
        if (enabled && frame.contains(x, y)) {

            int moveX = bounds.getLeft();
            int moveY = bounds.getTop();

            int cell = cellAt(x - moveX, y - moveY);
            if (cell >= 0) {
                selectedCell = cell;
                // Disabling here stops further touches and hides the grid.
                enabled = false;

                if (onClick != null) {
                    View v = new View(context);
                    // The listener receives the zero-based index as a string in the tag of a
                    // throwaway View.
                    v.setTag(Integer.toString(selectedCell));
                    onClick.onClick(v);
                    ret = true;
                }
            }
        }

        return ret;
    }
}
