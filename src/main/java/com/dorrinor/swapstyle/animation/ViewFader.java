/*
 * Fades views by animating their alpha over 500 ms from whatever alpha they have now, and skips
 * views already at the goal. fadeOut still calls its listener when nothing is animated, passing
 * null as the animator, so listeners must not rely on that argument.
 */
package com.dorrinor.swapstyle.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class ViewFader {
    private static ObjectAnimator animateAlpha(View view, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha",
                view.getAlpha(), to);
        animator.setDuration(500);

        return animator;
    }

    public static void fadeIn(View view) {
        if (view.getAlpha() < 1) {
            animateAlpha(view, 1).start();
        }
    }

    public static void fadeOut(View view, Animator.AnimatorListener listener) {
        if (view.getAlpha() > 0) {
            ObjectAnimator animator = animateAlpha(view, 0);
            animator.addListener(listener);
            animator.start();
        } else {
            listener.onAnimationEnd(null);
        }
    }

    public static void fadeOutSilently(View view) {
        if (view.getAlpha() > 0) {
            animateAlpha(view, 0).start();
        }
    }
}
