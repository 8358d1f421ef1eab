/*
 * Wait indicator that loads a spinner bitmap once, rotates it a step further on each onDraw, and
 * centres it on the view.
 */
package com.elnelor.fsui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class fsWaitView extends fsView {
    private Bitmap spinner;
    int x, y;
    private int frameCount = 0;

    public fsWaitView(String fileName, CGRect r) {
        super(r);
        spinner = anUtils.scaleBitmap(fileName, 0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap;

        // frameCount grows without bound and is passed straight on as the rotation value.
        frameCount++;
        bitmap = anUtils.rotateBitmap(spinner, spinner.getWidth(),
                spinner.getHeight(), frameCount);
        // Centres with the rotated bitmap's own size, which may differ from the spinner's.
        x = center.x - bitmap.getWidth() / 2;
        y = center.y - bitmap.getHeight() / 2;

        drawBitmap(canvas, bitmap, x, y);
    }
}
