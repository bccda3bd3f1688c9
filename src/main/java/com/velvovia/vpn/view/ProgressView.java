/*
 * Draws a horizontal bar: a track that fills the whole view, then a filled part whose width is the
 * view's width scaled by currentCount over maxCount.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.free.proxy.vpnmaster.pro.R;

/**
 * A horizontal bar filled to currentCount out of maxCount.
 */
public class ProgressView extends View {
    private final Paint trackPaint = new Paint();
    private final Paint barPaint = new Paint();
    /**
     * Defaults to 100, so counts work as percentages unless setMaxCount changes the scale.
     */
    private float maxCount = 100;
    private float currentCount;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(getResources().getColor(R.color.progress_track));
        barPaint.setColor(getResources().getColor(R.color.theme_title_color));
    }

    public void setMaxCount(float maxCount) {
        this.maxCount = maxCount;
        // Each setter invalidates, so the next frame redraws with the new ratio.
        invalidate();
    }

    public void setCurrentCount(float currentCount) {
        this.currentCount = currentCount;
        invalidate();
    }

    public float getCurrentCount() {
        return currentCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is drawn first so that the bar paints over it.
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        // Example: a width of 300, currentCount 25 and maxCount 100 give a bar 75 pixels wide.
        canvas.drawRect(0, 0, getWidth() * currentCount / maxCount, getHeight(), barPaint);
    }
}
