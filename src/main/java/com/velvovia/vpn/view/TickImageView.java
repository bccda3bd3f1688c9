/*
 * Draws a white, round-capped tick over the image. The tick is rebuilt each frame from fractions
 * of the view size and cut to the share given by tickProgress, using PathMeasure.
 * startTickAnimation animates that share from 0 to 100, so the tick looks as if it is being drawn
 * in.
 */
package com.velvovia.vpn.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image with a tick drawn over it: tick progress 100 is the whole tick, below 0 none; the tick
 * animation draws it stroke by stroke.
 */
public class TickImageView extends ImageView {
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private final Path drawn = new Path();
    /**
     * -1 hides the tick until setTickProgress or the animation sets a value of 0 or more.
     */
    private float tickProgress = -1f;

    public TickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    // Public for the ObjectAnimator of startTickAnimation.
    public void setTickProgress(float progress) {
        tickProgress = progress;
        invalidate();
    }

    public void startTickAnimation(long duration) {
        // Starts from 0 whatever the current value is, so calling it again redraws the tick from
        // nothing.
        ObjectAnimator.ofFloat(this, "tickProgress", 0f, 100f).setDuration(duration).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A negative value leaves only the image drawn.
        if (tickProgress < 0) return;
        float w = getWidth();
        float h = getHeight();
        // The stroke is a twelfth of the width, so it scales with the view.
        tickPaint.setStrokeWidth(w / 12);
        tick.reset();
        tick.moveTo(w * 0.25f, h * 0.5f);
        tick.lineTo(w * 0.43f, h * 0.68f);
        tick.lineTo(w * 0.76f, h * 0.34f);
        PathMeasure measure = new PathMeasure(tick, false);
        drawn.reset();
        // The segment's length is the tick's total length times tickProgress/100. In a square view
        // the short stroke is about a third of the total, so at 50 the short stroke and part of
        // the long one show. Passing true starts the piece with a move to its first point.
        measure.getSegment(0, measure.getLength() * tickProgress / 100, drawn, true);
        canvas.drawPath(drawn, tickPaint);
    }
}
