/*
 * Draws a white ring arc that grows clockwise from 12 o'clock as progress goes from 0 to 100, with
 * the skip label centred inside. startProgress animates progress through an ObjectAnimator, which
 * calls setProgress by name, and stopProgress cancels that animator.
 */
package com.velvovia.vpn.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.free.proxy.vpnmaster.pro.R;

/**
 * The splash's skip button: the word Skip in a ring that fills as the countdown runs.
 */
public class SplashCountDownView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final String text;
    private float progress;
    private ObjectAnimator animator;

    public SplashCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = context.getString(R.string.house_ad_skip);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The public setter matches the "progress" property that startProgress's ObjectAnimator
     * drives.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void startProgress(float to, long duration) {
        // Cancels any running animation first, so two animators never drive progress at once. The
        // new animation starts from the current value, so a restart carries on from where the last
        // one stopped.
        stopProgress();
        animator = ObjectAnimator.ofFloat(this, "progress", progress, to).setDuration(duration);
        animator.start();
    }

    public void stopProgress() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a sixteenth of the width, and the bounds are inset by it so the thick ring
        // stays inside the view. For a 160 px view the stroke is 10 and the arc's box runs from 10
        // to 150.
        float stroke = getWidth() / 16f;
        ringPaint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // -90 puts the start at 12 o'clock; progress 25 sweeps 90 degrees, and false leaves the
        // arc open rather than drawing a wedge.
        canvas.drawArc(bounds, -90, 360 * progress / 100, false, ringPaint);
        textPaint.setTextSize(getHeight() / 4f);
        // ascent is negative, so subtracting ascent and descent from the height and halving puts
        // the middle of the text at the middle of the view.
        canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
    }
}
