package com.torberex.gma.client.widgets;

import android.content.Context;

import com.torberex.gma.core.android.Log;

/**
 * EditText widget.
 */
public class FSpinnerEditText extends FEditText
{
    /**
     * Creates a FSpinnerEditText with the spinner style.
     *
     * @param context The context in which the edit text is created.
     */
    public FSpinnerEditText(Context context)
    {
        // spinnerStyle gives the field the spinner look while it keeps FEditText behaviour.
        super(context, null, android.R.attr.spinnerStyle);
        Log.v("public FSpinnerEditText(","context='",context, "')");
    }
}
