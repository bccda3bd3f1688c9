package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A disc in the background colour with a sector in the foreground colour, percent of the way round
 * from the start angle.
 */
public class SectorProgressView extends View {
    /**
     * Both paints stay Paint's default black until setFgColor and setBgColor are called.
     */
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * 0 to 100 of a full turn: 25 sweeps 90 degrees. The arc includes the centre, so it fills as a
     * pie slice.
     */
    private float percent;
    private float startAngle;

    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Public for the ObjectAnimator that drives the "percent" property.
    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    public float getPercent() {
        return percent;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setFgColor(int color) {
        fgPaint.setColor(color);
        invalidate();
    }

    public void setBgColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds follow the current size, so a view that is not square draws an ellipse.
        bounds.set(0, 0, getWidth(), getHeight());
        canvas.drawOval(bounds, bgPaint);
        // Angle 0 is at 12 o'clock.
        canvas.drawArc(bounds, startAngle - 90, 360 * percent / 100, true, fgPaint);
    }
}
