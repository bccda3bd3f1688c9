/*
 * Rotates the layout a few degrees back and forth every autoShakeMillis while shaking is enabled,
 * by re-posting one runnable on the view's own message queue. The repeat stops when shaking is
 * disabled or the view is detached.
 */
package com.velvovia.vpn.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout that, while shaking is on, gives itself a short shake every few seconds to invite a
 * tap.
 */
public class ShakeLayout extends FrameLayout {
    private long autoShakeMillis;

    private final Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            ObjectAnimator.ofFloat(ShakeLayout.this, View.ROTATION, 0, -6, 6, -6, 6, 0).setDuration(500).start();
            // Re-posts itself so the shake repeats; the delay counts from the start of the 500 ms
            // shake, not from its end.
            postDelayed(this, autoShakeMillis);
        }
    };

    public ShakeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoShakeTime(int seconds) {
        // Seconds become milliseconds, so 3 gives 3000. Each post reads the field when it is made,
        // so a change takes effect from the next post.
        autoShakeMillis = seconds * 1000L;
    }

    public void setShakeEnabled(boolean enabled) {
        // Removing first keeps at most one pending post, so enabling twice does not stack two
        // shake loops.
        removeCallbacks(shakeRunnable);
        if (enabled) {
            postDelayed(shakeRunnable, autoShakeMillis);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop when the view leaves the window, so the runnable is not posted to a
        // detached view.
        removeCallbacks(shakeRunnable);
    }
}
