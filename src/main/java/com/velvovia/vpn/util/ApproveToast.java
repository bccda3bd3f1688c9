package com.velvovia.vpn.util;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * A hint that floats over the system's VPN consent screen, for longer than a Toast may stay: its
 * view goes into a window of its own.
 */
public class ApproveToast {
    /**
     * Fetched once from the constructor's context; the view is added to and removed from this
     * manager.
     */
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private long duration;
    private View view;

    public ApproveToast(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setGravity(int gravity, int x, int y) {
        params.gravity = gravity;
        params.x = x;
        params.y = y;
    }

    public void setAnimationStyle(int styleRes) {
        params.windowAnimations = styleRes;
    }

    /**
     * Removes the view only while it has a parent, so a second call, or a call with no view set,
     * does nothing.
     */
    public void cancel() {
        if (view != null && view.getParent() != null) {
            windowManager.removeView(view);
        }
    }
}
