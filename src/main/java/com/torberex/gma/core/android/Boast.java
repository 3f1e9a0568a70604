/*
 * Shows toast messages so that a new one replaces the one last shown. The static factories wrap a
 * Toast in a Boast, and show() cancels the Boast shown before it and then shows the new one. The
 * showText helpers build and show in one call with that default cancel behaviour, logging the text
 * first.
 */
package com.torberex.gma.core.android;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

/**
 * Boast is a class representing popup messages to the user.
 *
 * At the core, it is basically a wrapper for Toast that cancels the previously shown one when a new one is shown.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Boast {

    // Last Boast passed to show(boolean), shared by all instances; it is volatile so a show on one
    // thread sees a Boast stored from another.
    private static volatile Boast globalBoast = null;

    private Toast internalToast;

    // Private so every Boast comes from a factory; a null Toast is rejected at once rather than
    // failing later in show or cancel.
    private Boast(Toast toast) {
        Log.v("private Boast(toast='", toast, "')");

        if (toast == null) {
            throw new NullPointerException("Boast.Boast(Toast) requires a non-null parameter");
        }

        this.internalToast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public static Boast makeText(Context context, int resId, int duration) throws Resources.NotFoundException {
        return new Boast(Toast.makeText(context, resId, duration));
    }

    /**
     * Make a standard toast to display text
     *
     * @param context  The context to use.  Usually your {@link android.app.Application} or {@link android.app.Activity} object.
     * @param text     The text to show.  This can be formatted text.
     */
    public static Boast makeText(Context context, CharSequence text) {
        Log.v("public Boast makeText(context='", context, "', text='", text, "')");

        return new Boast(Toast.makeText(context, text, Toast.LENGTH_SHORT));
    }

    public static Boast makeText(Context context, int resId) throws Resources.NotFoundException {
        return new Boast(Toast.makeText(context, resId, Toast.LENGTH_SHORT));
    }

    public static void showText(Context context, CharSequence text, int duration) {
        Log.v("public void showText(context='", context, "', text='", text, "', duration='", duration, "')");

        Log.d("[CORE] Toast displayed: ", text);

        makeText(context, text, duration).show();
    }

    public static void showText(Context context, int resId, int duration) throws Resources.NotFoundException {
        // Resolves the resource only to log it, so a missing id throws Resources.NotFoundException
        // here before any toast is built.
        Log.d("[CORE] Toast displayed: ", context.getString(resId));
        makeText(context, resId, duration).show();
    }

    public static void showText(Context context, CharSequence text) {
        Log.v("public void showText(context='", context, "', text='", text, "')");

        Log.d("[CORE] Toast displayed: ", text);

        makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showText(Context context, int resId) throws Resources.NotFoundException {
        Log.d("[CORE] Toast displayed: ", context.getString(resId));

        makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public void cancel() {
        Log.v("public void cancel()");

        internalToast.cancel();
    }

    // Same as show(true): the previously shown Boast, if any, is cancelled first.
    public void show() {
        Log.v("public void show()");

        show(true);
    }

    public View getView() {
        return internalToast.getView();
    }

    public void setText(CharSequence charSequence) {
        Log.v("public void setText(charSequence='", charSequence, "')");

        internalToast.setText(charSequence);
    }

    // With cancelCurrent false the previous toast stays visible, yet this Boast still becomes the
    // one that the next show(true) cancels.
    public void show(boolean cancelCurrent) {
        Log.v("public void show(cancelCurrent='", cancelCurrent, "')");

        if(cancelCurrent && globalBoast != null) {
            globalBoast.cancel();
        }
        globalBoast = this;

        internalToast.show();
    }
}
