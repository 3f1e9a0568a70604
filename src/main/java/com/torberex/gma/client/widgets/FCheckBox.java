/*
 * Lets the checked state be changed from code without notifying the registered change listener. It
 * does this by keeping its own reference to that listener and detaching it around setChecked.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.torberex.gma.core.android.Log;

/**
 * It allows us to set the checked state of the checkbox, without firing the onChange event.
 */
public class FCheckBox extends AppCompatCheckBox
{
    /**
     * Copy of the last listener set, kept because the base class offers no getter for it.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

    public FCheckBox(Context context)
    {
        super(context);
        Log.v("public FCheckBox(","context='",context,"')");
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        super.setOnCheckedChangeListener(listener);
        Log.v("public void setOnCheckedChangeListener(","listener='",listener,"')");
        mOnCheckedChangeListener = listener;
    }

    public void setCheckedWithoutListener(boolean checked)
    {
        // The listener is detached before setChecked, so no change callback runs for this update.
        super.setOnCheckedChangeListener(null);
        Log.v("public void setCheckedWithoutListener(","checked='", checked,"')");
        setChecked(checked);
        // The listener is reattached only if one was set; otherwise it stays null.
        if (mOnCheckedChangeListener != null)
        {
            super.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }
    }
}
