/*
 * Builds a modal alert dialog that neither the back key nor an outside touch can close, and lets
 * other code drive its buttons and picker wheels through string commands. Every constructor
 * funnels into the four-argument one, which sets the style, title, message and a placeholder icon.
 * The wheel methods ask getViewGroup for the dialog's content. It returns null here, so they only
 * act in subclasses that supply a view. A numbered wheel is found by counting pickers depth-first,
 * and a named wheel by its hour/minute field or by a spinner's minimum value.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.torberex.gma.client.widgets.number_picker.NumberPicker;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;

public class AlertDialog extends androidx.appcompat.app.AlertDialog {
    /**
     * Command names that getButton maps to one of the three dialog buttons.
     */
    protected static final String POSITIVE = "BUTTON-POSITIVE";
    protected static final String NEUTRAL = "BUTTON-NEUTRAL";
    protected static final String NEGATIVE = "BUTTON-NEGATIVE";

    /**
     * Only an exact match of WHEEL_DOWN counts as downward; any other direction string moves the
     * wheel up.
     */
    protected static final String WHEEL_UP = "WHEELUP";
    protected static final String WHEEL_DOWN = "WHEELDOWN";

    /**
     * Wheel type names for the string-based interactWithWheel: MIN and HOUR for a TimePicker,
     * YEAR, MONTH and DAY for date spinners.
     */
    protected static final String MIN = "MIN";
    protected static final String HOUR = "HOUR";

    protected static final String YEAR = "YEAR";
    protected static final String MONTH = "MONTH";
    protected static final String DAY = "DAY";

    /**
     * One step of a platform NumberPicker in scaled pixels, converted to real pixels in
     * changeValueByOne.
     */
    private static final int MIN_SCROLL_AMOUNT = 60;

    private final Context mContext;


    public AlertDialog(Context context) {
        this(context, null, null, R.style.GeneroMobile_DialogTheme_Alert);

        Log.v("public AlertDialog(context='", context, "')");
    }

    public AlertDialog(Context context, int theme) {
        this(context, null, null, R.style.GeneroMobile_DialogTheme_Alert);

        Log.v("public @SuppressWarnings(theme='", theme, "')");
    }

    public AlertDialog(Context context, String title, String message) {
        this(context, title, message, R.style.GeneroMobile_DialogTheme_Alert);

        Log.v("public AlertDialog(context='", context, "', title='", title, "', message='", message, "')");
    }

    public AlertDialog(Context context, int titleResId, int messageResId) {
        this(context, context.getResources().getString(titleResId), context.getResources().getString(messageResId), R.style.GeneroMobile_DialogTheme_Alert);

        Log.v("public AlertDialog(context='", context, "', titleId='", titleResId, "', messageId='", messageResId, "')");
    }


    /**
     * Both cancel paths are switched off, so only a button press closes the dialog.
     */
    public AlertDialog(Context context, String title, String message, int style) {
        super(context, style);

        Log.v("public AlertDialog(context='", context, "', title='", title, "', message='", message, "', theme='", style, "')");

        mContext = context;
        setTitle(title);
        setMessage(message);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setIcon(R.drawable.gma_ic_null);

    }


    /**
     * Each setter resolves the resource id through the stored context, so an unknown id fails here
     * with the resource lookup's exception.
     */
    public void setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        Log.v("public void setPositiveButton(resourceId='", resId, "', positiveClickListener='", listener, "')");

        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(resId), listener);
    }

    public void setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
        Log.v("public void setNeutralButton(resourceId='", resId, "', neutralClickListener='", listener, "')");

        setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getResources().getString(resId), listener);
    }

    public void setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        Log.v("public void setNegativeButton(resourceId='", resId, "', negativeClickListener='", listener, "')");

        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(resId), listener);
    }

    /**
     * Hook for subclasses to expose the view holding the wheels; null makes both interactWithWheel
     * overloads do nothing.
     */
    protected ViewGroup getViewGroup() {
        return null;
    }

    /**
     * wheelNumber is 1-based in depth-first order. If the content view is itself the custom
     * NumberPicker, the number is ignored and that picker is stepped. Otherwise a platform
     * NumberPicker at that position is tried first, then the custom class, each counted on its
     * own.
     */
    public void interactWithWheel(int wheelNumber, String direction) {
        Log.v("public void interactWithWheel(wheelNumber='", wheelNumber, "', action='", direction, "')");

        ViewGroup viewGroup = getViewGroup();
        if (viewGroup != null) {
            if (viewGroup instanceof NumberPicker) {
                NumberPicker numberPicker = (NumberPicker) viewGroup;
                numberPicker.changeValueByOne(direction.equals(AlertDialog.WHEEL_DOWN));
            } else {
                android.widget.NumberPicker numberPicker = getChildNumberPicker(wheelNumber, viewGroup, android.widget.NumberPicker.class);
                if (numberPicker != null) {
                    changeValueByOne(numberPicker, direction.equals(WHEEL_DOWN));
                }
                else {
                    NumberPicker numberPicker2 = getChildNumberPicker(wheelNumber, viewGroup, NumberPicker.class);
                    if (numberPicker2 != null) {
                        numberPicker2.changeValueByOne(direction.equals(WHEEL_DOWN));
                    }
                }
            }
        }
    }

    /**
     * Wraps an out-of-range value to the opposite end: with min 0 and max 23, 24 becomes 0 and -1
     * becomes 23. Any value past max maps to min, whatever its size, so this only suits one-step
     * changes.
     */
    private int changeIncrementPicker(int currentValue, int min, int max) {
        Log.v("private int changeIncrementPicker(value='", currentValue, "', minValue='", min, "', maxValue='", max, "')");

        int result;
        if (currentValue > max) result = min;
        else if (currentValue < min) result = max;
        else result = currentValue;

        return result;
    }

    /**
     * inc is negated for WHEEL_DOWN, so hour 0 stepped down by 1 gives -1, which wraps to 23. An
     * unknown pickerType changes nothing.
     */
    private void changePickerValue(TimePicker timePicker, String pickerType, String direction, int inc) {
        Log.v("private void changePickerValue(picker='", timePicker, "', type='", pickerType, "', action='", direction, "', inc='", inc, "')");

        if (direction.equals(WHEEL_DOWN)) inc = -inc;

        if (pickerType.equals(HOUR)) {
            int val = timePicker.getCurrentHour() + inc;
            val = changeIncrementPicker(val, 0, 23);
            timePicker.setCurrentHour(val);
        }
        else if (pickerType.equals(MIN)) {
            int val = timePicker.getCurrentMinute() + inc;
            val = changeIncrementPicker(val, 0, 59);
            timePicker.setCurrentMinute(val);
        }
    }

    /**
     * Finds the wheel by kind instead of position. A TimePicker has its hour or minute stepped
     * directly; any other view goes through a date spinner found by getDateNumberPicker.
     */
    public void interactWithWheel(String wheelType, String direction) {
        Log.v("public void interactWithWheel(wheelType='", wheelType, "', action='", direction, "')");

        ViewGroup viewGroup = getViewGroup();
        if (viewGroup != null) {
            if (viewGroup instanceof TimePicker) {
                TimePicker timePicker = (TimePicker) viewGroup;
                changePickerValue(timePicker, wheelType, direction, 1);
            }
            else {
                android.widget.NumberPicker numberPicker = getDateNumberPicker(wheelType, viewGroup);
                if (numberPicker != null) {
                    changeValueByOne(numberPicker, direction.equals(WHEEL_DOWN));
                }
            }
        }
    }

    /**
     * Identifies a date spinner by its minimum: 1 for days, 0 for months, 1900 for years. An
     * unrecognized type leaves -1, which matches only a picker whose minimum is -1. The first
     * match in depth-first order wins.
     */
    private android.widget.NumberPicker getDateNumberPicker(String wheelType, ViewGroup viewGroup) {
        int minValue = -1;
        if (wheelType.equals(DAY)) minValue = 1;
        else if (wheelType.equals(MONTH)) minValue = 0;
        else if (wheelType.equals(YEAR)) minValue = 1900;

        Iterable<android.widget.NumberPicker> children = getDescendantsNumberPicker(viewGroup, android.widget.NumberPicker.class, null);
        for (android.widget.NumberPicker numberPicker : children) {
            if (numberPicker == null) continue;
            if (numberPicker.getMinValue() == minValue) return numberPicker;
        }

        return null;
    }


    /**
     * Collects matching descendants depth-first into list, creating the list when it is null. A
     * matching view is not searched further, so matches nested inside it are not collected.
     */
    private <T> Iterable<T> getDescendantsNumberPicker(ViewGroup viewGroup, Class<T> clazz, ArrayList<T> list) {
        if (list == null) list = new ArrayList<T>();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view == null) continue;

            if (clazz.isInstance(view)) {
                list.add(clazz.cast(view));
            }
            else if (view instanceof ViewGroup) {
                getDescendantsNumberPicker((ViewGroup) view, clazz, list);
            }
        }

        return list;
    }

    /**
     * Counts matches in depth-first order across nested groups. The count carries on through each
     * nested ViewGroup that is not a match, and later siblings are examined when it holds none.
     */
    private <T> T getChildNumberPicker(int nPicker, ViewGroup viewGroup, Class<T> clazz) {
        int nb = 0;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view == null) continue;

            if (clazz.isInstance(view)) {
                nb++;
                if (nPicker == nb) {
                    return clazz.cast(view);
                }
            }
            else if (view instanceof ViewGroup) {
                // Passes the position still wanted relative to this subtree. Afterwards it adds
                // the subtree's full match count, because the recursive call does not report how
                // many matches it passed.
                T found = getChildNumberPicker(nPicker - nb, (ViewGroup) view, clazz);
                if (found != null) return found;
                for (T ignored : getDescendantsNumberPicker((ViewGroup) view, clazz, null)) nb++;
            }
        }

        return null;
    }


    /**
     * Moves the picker by scrolling instead of setting its value. For example, 60 sp becomes 120
     * px at a scaled density of 2, and down negates the offset.
     */
    private void changeValueByOne(android.widget.NumberPicker numberPicker, boolean down) {
        Log.v("private void changeValueByOne(numberPicker='", numberPicker, "', increment='", down, "')");

        int amount = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_SCROLL_AMOUNT,
                mContext.getResources().getDisplayMetrics());
        if (down) amount = -amount;
        numberPicker.scrollBy(0, amount);
    }

    /**
     * Any string other than the three button names yields null.
     */
    public Button getButton(String whichString) {
        if (whichString.equals(NEUTRAL)) {
            return getButton(DialogInterface.BUTTON_NEUTRAL);
        } else if (whichString.equals(POSITIVE)) {
            return getButton(DialogInterface.BUTTON_POSITIVE);
        } else if (whichString.equals(NEGATIVE)) {
            return getButton(DialogInterface.BUTTON_NEGATIVE);
        }
        return null;
    }


}
