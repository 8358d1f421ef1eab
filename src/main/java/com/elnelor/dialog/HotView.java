/*
 * Draws a rounded rectangle with an optional fill and multi-line text split on "<br>", and can
 * slide or resize itself to a new frame. animateTo starts a background thread that moves bounds
 * toward the target in 5 ms steps. Starting another animation flags the previous one as cancelled
 * so that only the newest keeps writing bounds. The dialog field receives log lines whenever a
 * step moves the left edge past its target.
 */
package com.elnelor.dialog;

import android.graphics.Canvas;
import android.view.View;

import com.elnelor.common.StrCls;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.CGRect;
import com.elnelor.fsui.anUtils;
import com.elnelor.fsui.fsView;

public class HotView extends fsView {

    /**
     * The running animator, or null once it finishes; animateTo uses it to cancel the previous
     * run.
     */
    FrameAnimator animator = null;
    CGRect targetFrame;
    View.OnClickListener clickListener;
    public BaseDialog dialog = null;

    HotView(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    /**
     * targetFrame is replaced before the old animator is cancelled, so an old animator still in
     * its loop may read the new target.
     */
    void animateTo(int durationMs, CGRect frame){
        this.targetFrame = frame;
        if (animator != null)
            animator.cancelled = true;
        this.animator = new FrameAnimator(durationMs);
        new Thread(animator).start();
    }

    class FrameAnimator implements Runnable
    {
        /**
         * Checked after each sleep; once it is set, the animator stops without touching bounds.
         */
        boolean cancelled = false;
        int duration;
        public FrameAnimator(int durationMs)
        {
            this.duration = durationMs;
        }

        @Override
        public void run() {
            try {

                float curLeft = bounds.left;
                float curTop = bounds.top;
                float curWidth = bounds.width;
                float curHeight = bounds.height;

                int count;
                int sleepInterval = 5;
                // A 200 ms duration gives 40 steps, and each step adds a fortieth of the distance;
                // durations under 5 ms give 0 steps, the loop is skipped and bounds jumps straight
                // to the target.
                count = duration / sleepInterval;

                float left = (targetFrame.left  - curLeft) / count;
                float top = (targetFrame.top  - curTop) / count;
                float width = (targetFrame.width  - curWidth) / count;
                float height = (targetFrame.height - curHeight) / count;

                // Steps run from 1 to count-1, and the final step is the direct assignment to
                // targetFrame below.
                for (int i=1;i<count;i++) {
                    Thread.sleep(sleepInterval);
                    // a newer animation took over; leave its state untouched
                    if (cancelled == true)
                        return;

                    bounds.setRect(curLeft + left * i, curTop + top * i, curWidth + width * i, curHeight + height * i);

                    // The direction of travel decides which side of the target counts as having
                    // overshot.
                    if (left < 0)
                    {
                        if (bounds.left < targetFrame.left) {
                            dialog.appendLog(String.format("frame.left:%d", bounds.getLeft()));
                        }
                    }
                    else {
                        if (bounds.left > targetFrame.left) {
                            dialog.appendLog(String.format("frame.left:%d", bounds.getLeft()));
                        }
                    }
                }

                // A newer animation may have taken over during the last sleep.
                if (cancelled == true)
                    return;
                // bounds becomes the targetFrame object itself, so later setRect calls on bounds
                // change that same object.
                bounds = targetFrame;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            // Also runs after an exception, so an error leaves the view free for a new animation;
            // a newer animator is left in place.
            if (animator == this)
                animator = null;
        }
    }

    public String text = "";

    public int borderColor = 0xffff0000;
    public int fillColor = 0;
    public int borderWidth = 1;
    public int textColor = 0xff000000;
    public int textSize = 16;
    public boolean compact;

    @Override
    public void onDraw(Canvas cv)
    {
        // A disabled view draws nothing, not even its border.
        if (enabled == false)
            return;

        try
        {
            // A fillColor of 0 means no fill; the border is drawn over the fill.
            if (fillColor != 0)
                this.drawRoundRect(cv, bounds.left, bounds.top, bounds.right, bounds.bottom, 5, fillColor, 1, true);

            this.drawRoundRect(cv, bounds.left, bounds.top, bounds.right, bounds.bottom, 5, borderColor, borderWidth, false);

            if (StrCls.isEmpty(text) == false)
            {
                int leftMargin = 0;
                if (compact )
                    leftMargin = anUtils.scaleToScreen(10);
                else
                    leftMargin = anUtils.scaleToScreen(10);

                int scaledTextSize = anUtils.scaleToScreen(textSize);

                // Each "<br>" starts a new line at the same left margin.
                String[] lines = StrCls.split(text, "<br>");
                for (int i=0;i<lines.length;i++) {
                    int topMargin = 0;
                    if (compact )
                        topMargin = leftMargin+(scaledTextSize+1)*i;
                    else
                        topMargin = leftMargin+(scaledTextSize+6)*i;

                    drawText(lines[i], cv, bounds.left + leftMargin, bounds.top + topMargin+scaledTextSize/2, bounds.width-10, textColor, scaledTextSize, -1);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
