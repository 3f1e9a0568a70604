package com.torberex.gma.client.widgets.number_picker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torberex.gma.core.android.Log;

/**
 * A number picker that, unlike the platform one, accepts negative bounds: a "+" button above the
 * shown value and a "-" button below it. setValue keeps the value within the bounds and tells no
 * listener; the buttons and changeValueByOne step by one, wrap at the ends when wrapping is on, and
 * tell the OnValueChangeListener.
 */
public class NumberPicker extends LinearLayout {

    /**
     * Turns a value into the text shown for it.
     */
    public interface Formatter {
        String format(int value);
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    private final TextView mValueView;
    private int mMinValue;
    private int mMaxValue;
    private int mValue;
    private boolean mWrapSelectorWheel = true;
    private Formatter mFormatter;
    private OnValueChangeListener mOnValueChangeListener;

    public NumberPicker(Context context) {
        super(context);
        Log.v("public NumberPicker(context='", context, "')");
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mValueView = new TextView(context);
        mValueView.setGravity(Gravity.CENTER);
        mValueView.setTextSize(20);
        addView(createButton(context, "+", true));
        addView(mValueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(createButton(context, "\u2212", false));
        updateValueView();
    }

    private Button createButton(Context context, String text, final boolean increment) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("public void onClick(v='", v, "')");
                changeValueByOne(increment);
            }
        });
        return button;
    }

    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
        updateValueView();
    }

    public void setOnValueChangedListener(OnValueChangeListener onValueChangeListener) {
        mOnValueChangeListener = onValueChangeListener;
    }

    public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        mWrapSelectorWheel = wrapSelectorWheel;
    }

    public int getMinValue() {
        return mMinValue;
    }

    /**
     * A minimum above the maximum raises the maximum with it.
     */
    public void setMinValue(int minValue) {
        Log.v("public void setMinValue(minValue='", minValue, "')");
        mMinValue = minValue;
        mMaxValue = Math.max(mMaxValue, minValue);
        setValue(mValue);
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    /**
     * A maximum below the minimum lowers the minimum with it.
     */
    public void setMaxValue(int maxValue) {
        Log.v("public void setMaxValue(maxValue='", maxValue, "')");
        mMaxValue = maxValue;
        mMinValue = Math.min(mMinValue, maxValue);
        setValue(mValue);
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        Log.v("public void setValue(value='", value, "')");
        mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        updateValueView();
    }

    /**
     * Steps up (increment true) or down by one, as a user would.
     */
    public void changeValueByOne(boolean increment) {
        Log.v("public void changeValueByOne(increment='", increment, "')");
        final int oldValue = mValue;
        int newValue = increment ? oldValue + 1 : oldValue - 1;
        if (newValue > mMaxValue) {
            newValue = mWrapSelectorWheel ? mMinValue : mMaxValue;
        } else if (newValue < mMinValue) {
            newValue = mWrapSelectorWheel ? mMaxValue : mMinValue;
        }
        if (newValue == oldValue) {
            return;
        }
        mValue = newValue;
        updateValueView();
        if (mOnValueChangeListener != null) {
            mOnValueChangeListener.onValueChange(this, oldValue, newValue);
        }
    }

    private void updateValueView() {
        mValueView.setText(mFormatter != null ? mFormatter.format(mValue) : String.valueOf(mValue));
    }
}
