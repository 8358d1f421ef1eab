/*
 * Base for views drawn directly onto a Canvas. Each subclass supplies onDraw, may override the
 * touch, key and message hooks, and draws through the text, rectangle and bitmap helpers here.
 * Geometry is kept as bounds, with frame pointing at the same rectangle and center taken from it.
 * Each bitmap loaded or scaled through the helpers goes through trackBitmap, which adds it to
 * bitmaps and counts it in GlobalCache.bitmapCount. recycleBitmaps later walks the children first,
 * then this view's own list, and lowers the count for each bitmap it actually recycles.
 */
package com.elnelor.fsui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.elnelor.common.BaseDB;
import com.elnelor.common.FileCls;
import com.elnelor.main.GlobalCache;

import java.util.ArrayList;
import java.util.List;

public abstract class fsView {
    private String tag;
    /**
     * Child views walked by recycleChildren; a null entry is skipped there.
     */
    List<fsView> children = new ArrayList<fsView>();
    private int index = 0;
    public boolean visible = true;
    public int normalIndex = 0;
    public int pressedIndex = 1;
    public int repeatCount = 1;
    public boolean enabled = true;
    public boolean clipped = false;
    public boolean selected = false;
    public boolean underline = false;
    public boolean bold = false;
    public boolean ellipsize = true;
    /**
     * When true, a parent's recycleChildren leaves this view, and the views below it, untouched.
     */
    public boolean keepBitmaps = false;
    public boolean pressed = false;
    public boolean focused = false;

    /**
     * Holds every bitmap passed to trackBitmap. Entries stay in the list after recycling, so
     * recycleBitmaps relies on isRecycled to skip ones already freed.
     */
    List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public CGRect bounds;
    public CGRect frame;
    public CGPoint center;

    protected fsView(int left, int top, int width, int height) {
        bounds = new CGRect(left, top, width, height);
        // frame and bounds refer to one CGRect object, so a change to one's fields shows in the
        // other; setBounds keeps this pairing.
        frame = bounds;
        center = bounds.center;
    }

    protected fsView(CGRect cgRect) {
        bounds = cgRect;
        frame = bounds;
        center = bounds.center;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String value) {
        tag = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        index = value;
    }

    public void setBounds(CGRect value) {
        bounds = value;
        frame = bounds;
        center = bounds.center;
    }

    public abstract void onDraw(Canvas canvas);

    /**
     * The touch, message and key hooks return false here, meaning the event was not handled;
     * subclasses override the ones they need.
     */
    public boolean onTouchDown(int x, int y) {
        return false;
    }

    public boolean onTouchMove(int x, int y) {
        return false;
    }

    public boolean onTouchUp(int x, int y) {
        return false;
    }

    public boolean onMessage(int what, String data) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }

    public void drawBitmapInBounds(Canvas canvas, Bitmap bitmap) {
        drawBitmap(canvas, bitmap, bounds.left, bounds.top);
    }

    /**
     * Draws with a new anti-aliased sans-serif Paint that applies bold and underline, and returns
     * the width used, capped at width when the text is shortened. pos 0 centres the text in width,
     * 1 right-aligns it, and any other value keeps x. Example: width 200 and measured text 120
     * give x + 40 for pos 0 and x + 80 for pos 1. Null or empty text draws nothing and returns 0.
     */
    protected int drawText(
            String text, Canvas canvas, float x, float y, float width,
            int clr, int fontSize, int pos) {
        int textWidth = 0;

        if (text == null || text.length() == 0) return 0;

        Paint textPaint = new Paint();
        textPaint.setColor(clr);
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setFakeBoldText(bold);
        textPaint.setUnderlineText(underline);
        textPaint.setAntiAlias(true);

        float[] floatWidth = new float[text.length()];
        textPaint.getTextWidths(text, floatWidth);
        float wd = 0;
        for (int i = 0; i < floatWidth.length; i++) {
            wd += floatWidth[i];
        }

        textWidth = (int) wd;
        // Text is cut only when it is too long and ellipsize is set. The suffix budget is three
        // dot widths, and the reported width becomes the full box width.
        if (wd > width && ellipsize) {
            textWidth = (int) width;
            float[] dotWidth = new float[1];
            textPaint.getTextWidths(".", dotWidth);
            text = truncateText(text, width, floatWidth, dotWidth[0] * 3);
        }

        if (pos == 0)
            x += (width - textWidth) / 2;
        else if (pos == 1) x = x + width - textWidth;

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int lineHeight = (int) Math.ceil(fm.descent - fm.ascent);
        // y acts as the vertical centre: the baseline sits half a line height (integer-halved)
        // below it, less 2 pixels.
        canvas.drawText(text, x, y + lineHeight / 2 - 2, textPaint);

        return textWidth;
    }

    /**
     * Sums per-character widths at fontSize with a sans-serif Paint; unlike drawText, bold and
     * underline are not applied here.
     */
    float measureText(String text, int fontSize) {
        float wd = 0;
        Paint p = new Paint();
        float[] floatWidth = new float[text.length()];

        p.setTextSize(fontSize);
        p.setTypeface(Typeface.SANS_SERIF);
        p.getTextWidths(text, floatWidth);
        for (int i = 0; i < floatWidth.length; i++) {
            wd += floatWidth[i];
        }

        return wd;
    }

    /**
     * Keeps characters until the running width reaches maxWidth minus suffixWidth, then appends "...".
     * Example: widths 10,10,10,10 with maxWidth 35 and suffixWidth 15 stop at index 1, giving one
     * character plus "...".
     */
    String truncateText(String text, float maxWidth, float[] strWidth, float suffixWidth) {
        float length = 0;
        // If the running width never reaches the limit, the whole text is kept and "..." is still
        // appended.
        int cutIndex = strWidth.length;
        int i;

        for (i = 0; i < strWidth.length; ++i) {
            length += strWidth[i];
            if (length >= maxWidth - suffixWidth) {
                cutIndex = i;
                break;
            }
        }
        text = text.substring(0, cutIndex) + "...";

        return text;
    }

    public void drawRectOutline(Canvas canvas, float x, float y, float x2, float y2, int clr) {
        Paint paint = new Paint();
        paint.setColor(clr);
        paint.setStyle(Paint.Style.STROKE);
        // A stroke of 2 is centred on the edges, so the outline reaches one pixel beyond each side
        // of the given rectangle.
        paint.setStrokeWidth(2);
        canvas.drawRect(x, y, x2, y2, paint);
    }

    public void fillRect(Canvas canvas, float x, float y, float x2, float y2, int clr) {
        Paint paint = new Paint();
        paint.setColor(clr);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        canvas.drawRect(x, y, x2, y2, paint);
    }

    public void drawRoundRect(Canvas canvas,
                              float x, float y, float x2, float y2,
                              float radius, int clr, int borderWidth, boolean fill) {
        Paint paint = new Paint();
        paint.setColor(clr);

        // fill chooses FILL or STROKE; borderWidth sets the stroke width in both cases.
        if (fill)
            paint.setStyle(Paint.Style.FILL);
        else
            paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(borderWidth);
        paint.setAntiAlias(true);

        RectF r = new RectF(x, y, x2, y2);
        canvas.drawRoundRect(r, radius, radius, paint);

        return;
    }

    public void postMessage(Handler h, int code, String param) {
        Message msg;

        // A null handler is ignored; otherwise code becomes what and param becomes obj.
        if (h != null) {
            msg = new Message();
            msg.what = code;
            msg.obj = param;
            h.sendMessage(msg);
        }
    }

    public void setLocked(boolean locked) {
        enabled = !locked;
    }

    public void recycleBitmap(Bitmap bitmap) {
        // The counter drops only when this call actually recycles the bitmap. The bitmap stays in
        // bitmaps, and the isRecycled check in recycleBitmaps keeps it from being counted down
        // twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            GlobalCache.bitmapCount--;
        }
    }

    public void recycleBitmaps() {
        int i;
        Bitmap bitmap;

        // Children are freed first, and each child repeats this for its own children. The whole
        // subtree is released except branches rooted at a view marked keepBitmaps.
        recycleChildren();

        // Walks from the end and skips null or already recycled entries, so a repeated call does
        // not lower the counter again.
        for (i = bitmaps.size() - 1; i >= 0; --i) {
            bitmap = bitmaps.get(i);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                GlobalCache.bitmapCount--;
            }
        }
    }

    public void recycleChildren() {
        int i;
        fsView child;

        for (i = children.size() - 1; i >= 0; --i) {
            child = children.get(i);
            if (child != null && !child.keepBitmaps)
                child.recycleBitmaps();
        }
    }

    public Bitmap loadBitmapFromDb(String fileName, String itemName) {
        // Looks the image up by itemName under BaseDB.dataDir and tracks it only if it loaded.
        Bitmap bitmap = anUtils.loadBitmap(BaseDB.dataDir, itemName);

        if (bitmap != null)
            trackBitmap(bitmap);
        return bitmap;
    }

    public Bitmap loadBitmap(String fileName) {
        Bitmap bitmap = anUtils.loadFileBitmap(fileName);

        if (bitmap != null)
            trackBitmap(bitmap);
        return bitmap;
    }

    Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
        int bmpWidth, bmpHeight;

        // Returns null for a missing bitmap or a non-positive target size.
        if (bitmap == null || width <= 0 || height <= 0)
            return null;

        bmpWidth = bitmap.getWidth();
        bmpHeight = bitmap.getHeight();
        // A bitmap already at the target size is returned as is and not tracked here. Otherwise a
        // filtered copy is made and tracked, and the source is neither recycled nor tracked by
        // this method. Example: 300x200 to 150x100 yields a new tracked 150x100 copy.
        if (bmpWidth != width || bmpHeight != height) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
            trackBitmap(scaledBitmap);
            bitmap = scaledBitmap;
        }

        return bitmap;
    }

    public Bitmap loadScaledBitmap(String fileName, float width, float height) {
        Bitmap bitmap = anUtils.scaleBitmap(fileName, width, height);

        if (bitmap != null)
            trackBitmap(bitmap);
        return bitmap;
    }

    public Bitmap loadScaledFileBitmap(String fileName, float width, float height) {
        Bitmap bitmap = anUtils.loadFileBitmap(fileName);

        // scaleBitmap tracks a scaled copy itself; the loaded bitmap is tracked here only when kept.
        Bitmap scaled = scaleBitmap(bitmap, width, height);
        if (scaled != null && scaled == bitmap) trackBitmap(scaled);

        // Null when the file fails to load or a target size is not positive.
        return scaled;
    }

    public Bitmap loadScaledBitmapOrAsset(String downloadName, String assetName, float width, float height) {
        Bitmap bitmap;

        // A downloaded file takes priority; otherwise assetName goes through loadScaledBitmap.
        if (FileCls.fileExists(downloadName))
            bitmap = loadScaledFileBitmap(downloadName, width, height);
        else
            bitmap = loadScaledBitmap(assetName, width, height);

        return bitmap;
    }

    public Bitmap loadThumbnail(String resName, float width, float height) {
        // Decodes the drawable found by resName, sampled toward width by height after truncation
        // to ints, and tracks it.
        Bitmap bitmap = anUtils.decodeSampledResource(anUtils.getDrawableId(resName), (int) width, (int) height);
        if (bitmap != null)
            trackBitmap(bitmap);

        return bitmap;
    }

    public Bitmap loadResizedBitmap(String fullName, float width, float height) {
        Bitmap bitmap = anUtils.decodeSampledFile(fullName, (int) width, (int) height);

        if (bitmap != null)
            trackBitmap(bitmap);

        return bitmap;
    }

    /**
     * Each tracked bitmap raises the global count by one; recycleBitmap and recycleBitmaps lower
     * it again.
     */
    void trackBitmap(Bitmap bitmap) {
        GlobalCache.bitmapCount++;
        bitmaps.add(bitmap);
    }
}
