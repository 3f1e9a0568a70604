package com.torberex.gma.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torberex.gma.core.android.Log;

/**
 * Button based on a LinearLayout.
 */
public class FButton extends LinearLayout
{
    /**
     * Creates a new FButton from code.
     *
     * @param context The context in which the button is created.
     */
    public FButton(Context context)
    {
        super(context);
        Log.v("public FButton(","context='", context,"')");
    }

    /**
     * Creates a new FButton from resource.
     *
     * @param context The context in which the button is created.
     * @param attrs XML attributes set on the button.
     */
    public FButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Log.v("public FButton(","context='", context,"', attrs='", attrs,"')");
    }

    /**
     * Creates a new FButton from resource with default style .
     *
     * @param context The context in which the button is created.
     * @param attrs XML attributes set on the button.
     * @param defStyleAttr Default style for the button.
     */
    public FButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        Log.v("public FButton(","context='", context,"', attrs='", attrs,"', defStyleAttr='",defStyleAttr,"')");
    }

    /**
     * The four-argument LinearLayout constructor with defStyleRes exists only from API 21.
     */
    public FButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        Log.v("public FButton(","context='",context,"', attrs='",attrs,"', defStyleAttr='",defStyleAttr,"', defStyleRes='",defStyleRes,"')");
    }
}
