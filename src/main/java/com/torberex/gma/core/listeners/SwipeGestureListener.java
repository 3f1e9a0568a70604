package com.torberex.gma.core.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torberex.gma.core.android.Log;

/**
 * Turns horizontal flings into swipes for an {@link OnSwipeListener}. The direction is the one the
 * finger moved: RIGHT when it went from left to right.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MIN_VELOCITY = 200;

    public enum SwipeDirection {
        LEFT, RIGHT
    }

    public interface OnSwipeListener {
        void onSwipe(SwipeDirection swipeDirection);
    }

    private final OnSwipeListener mOnSwipeListener;

    public SwipeGestureListener(OnSwipeListener onSwipeListener) {
        Log.v("public SwipeGestureListener(onSwipeListener='", onSwipeListener, "')");
        mOnSwipeListener = onSwipeListener;
    }

    /**
     * Taking the down event lets the view that feeds the detector receive the rest of the gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * Only a fling that is mostly horizontal, long and fast enough is a swipe.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.v("public boolean onFling(e1='", e1, "', e2='", e2, "', velocityX='", velocityX, "', velocityY='", velocityY, "')");
        if (e1 == null || e2 == null) {
            return false;
        }
        final float dx = e2.getX() - e1.getX();
        final float dy = e2.getY() - e1.getY();
        if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) < Math.abs(dy) || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
            return false;
        }
        mOnSwipeListener.onSwipe(dx > 0 ? SwipeDirection.RIGHT : SwipeDirection.LEFT);
        return true;
    }
}
