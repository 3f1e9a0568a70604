/*
 * A radio button that works in RadioGroups allowing several or no selections. Clicks go through
 * its own handler, which enforces single choice when the group requires it, and then reach any
 * external listener.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.torberex.gma.core.android.Log;

/**
 * It allows us to create radio buttons inside RadioGroups with setMultiSelectionAllowed set to TRUE.
 */
public class FRadioButton extends AppCompatRadioButton implements View.OnClickListener
{
    /**
     * The external listener, kept here because the view's real click listener is always this
     * object.
     */
    private View.OnClickListener mOnClickListener = null;

    public FRadioButton(Context context)
    {
        super(context);
        Log.v("public FRadioButton(","context='",context,"')");
        super.setOnClickListener(this);
    }

    /**
     * In a group that allows neither multiple selection nor an empty selection, a checked button
     * stays checked; in every other case the state flips.
     */
    @Override
    public void toggle()
    {
        Log.v("public void toggle()");
        ViewParent parent = getParent();
        if ((parent instanceof RadioGroup))
        {
            RadioGroup radioGroup = ((RadioGroup) parent);
            if (! radioGroup.isMultiSelectionAllowed() && ! radioGroup.isNoSelectionAllowed() && isChecked())
            {
                return;
            }
        }

        setChecked(!isChecked());
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener)
    {
        Log.v("public void setOnClickListener(","listener='", listener,"')");
        // The listener is stored rather than passed to the base class, so this object remains the
        // registered handler.
        mOnClickListener = listener;
    }

    @Override
    public void onClick(View v)
    {
        Log.v("public void onClick(","v='", v,"')");
        // A click toggles before listeners run, so this is already the new state. In a
        // single-choice group every button is cleared and this one then gets the saved state back.
        boolean state = isChecked();
        ViewParent parent = getParent();
        if ((parent instanceof RadioGroup))
        {
            RadioGroup radioGroup = ((RadioGroup) parent);
            if ( ! radioGroup.isMultiSelectionAllowed())
            {
                radioGroup.clearCheck();
            }
        }

        setChecked(state);

        if (mOnClickListener != null)
        {
            mOnClickListener.onClick(this);
        }
    }
}
