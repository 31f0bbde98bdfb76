package app.bundle;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.CycleInterpolator;

/**
 * Small attention animations on views.
 */
public final class ViewAnimator {

    private static final long SHAKE_DURATION = 500;

    private ViewAnimator() {
    }

    /**
     * Moves the view sideways by up to distance pixels and back, times over, then leaves it where
     * it was.
     */
    public static void shake(View view, int distance, int times) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, distance);
        animator.setInterpolator(new CycleInterpolator(times));
        animator.setDuration(SHAKE_DURATION);
        animator.start();
    }
}
