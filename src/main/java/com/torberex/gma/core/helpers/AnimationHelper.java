package com.torberex.gma.core.helpers;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * This class has helper methods to animate view
 */
public class AnimationHelper {

    /**
     * Method to animate flipping
     *
     * @param applicationContext the context
     * @param target             the animation target (view or animation)
     * @param duration           duration for the animator
     */
    public static final void flip(Context applicationContext, Object target, int duration) {
        Log.v("public void flip(context='", applicationContext, "', object='", target, "', timeOut='", duration, "')");

        // The cast requires gma_flipping to inflate to an ObjectAnimator. Another animator type
        // throws ClassCastException.
        ObjectAnimator animation = (ObjectAnimator) AnimatorInflater.loadAnimator(applicationContext, R.animator.gma_flipping);
        animation.setTarget(target);
        animation.setDuration(duration);
        animation.start();
    }

    /**
     * Method to animate flipping
     *
     * @param applicationContext the context
     * @param target             the animation target (view or animation)
     */
    public static final void flip(Context applicationContext, Object target) {
        Log.v("public void flip(context='", applicationContext, "', object='", target, "')");

        // Default flip duration is 500 ms.
        AnimationHelper.flip(applicationContext, target, 500);
    }

    public static final void fadeIn(Context context, View view) {
        Log.v("public void fadeIn(context='", context, "', view='", view, "')");

        Animation inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        // View animations do not change the view's visibility, so the caller sets it.
        view.startAnimation(inAnimation);
    }

    public static final void fadeOut(Context context, View view) {
        Log.v("public void fadeOut(context='", context, "', view='", view, "')");

        Animation outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        view.startAnimation(outAnimation);
    }

    public static final void scaleUp(View view) {
        Log.v("public void scaleUp(view='", view, "')");

        // Grows from zero to full size around the view's own centre (pivot 0.5, 0.5) in 140 ms.
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scale.setDuration(140);
        view.startAnimation(scale);
    }

    public static final Animation inFromRight() {
        Log.v("public Animation inFromRight()");

        // Starts one parent width to the right and slides to its resting place over 240 ms,
        // speeding up as it goes.
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(240);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    public static final Animation outToRight() {
        Log.v("public Animation outToRight()");

        // Starts at its resting place and slides one parent width to the right over 240 ms with the
        // same acceleration.
        Animation outToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outToRight.setDuration(240);
        outToRight.setInterpolator(new AccelerateInterpolator());
        return outToRight;
    }
}
