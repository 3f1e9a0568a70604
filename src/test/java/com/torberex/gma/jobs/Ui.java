package com.torberex.gma.jobs;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.function.Predicate;

/** Finds the views that a user sees in an activity's window. */
final class Ui {

    private Ui() {
    }

    /** The first shown view of that class under root that matches, or null. */
    static <T extends View> T find(View root, Class<T> cls, Predicate<T> match) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (cls.isInstance(root) && match.test(cls.cast(root))) return cls.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown text view of the activity's window whose text is the given one, or null. */
    static TextView text(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, v -> text.equals(String.valueOf(v.getText())));
    }

    /** Taps the view as a finger would: the nearest view that takes clicks, or the list row it sits in. */
    static void tap(View view) {
        for (View v = view; ; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (!(v.getParent() instanceof View)) throw new AssertionError("Nothing takes a tap at " + view);
        }
    }

    /** Touches the middle of the view with a finger, through the activity as the screen does. */
    static void touch(Activity activity, View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
