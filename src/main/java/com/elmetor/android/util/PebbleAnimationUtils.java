package com.elmetor.android.util;

import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

/**
 * Small view animations shared by the dialogs.
 */
public class PebbleAnimationUtils {

    private PebbleAnimationUtils() {}

    public static void animateViewWithAnimation(View view, Animation animation) {
        view.clearAnimation();
        view.startAnimation(animation);
    }

    /** Animates the view's layout height from fromHeight to toHeight. */
    public static void animateViewHeight(final View view, int fromHeight, int toHeight, long duration, AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
