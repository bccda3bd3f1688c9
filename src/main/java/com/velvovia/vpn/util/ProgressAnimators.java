package com.velvovia.vpn.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public class ProgressAnimators {

    /**
     * Bounces the view up by the height and back, again and again when repeat is set; the caller
     * cancels it.
     */
    public static Animator startBounceAnimation(View view, int height, boolean repeat) {
        // Keyframes 0, -height, 0: negative translation moves up, and each cycle ends where it
        // began, so a repeat does not jump.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -height, 0);
        // 800 ms per cycle, and each repeat takes the same.
        animator.setDuration(800);
        if (repeat) {
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }
        animator.start();
        return animator;
    }
}
