package com.torberex.gma.client.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.torberex.gma.core.android.Log;

/**
 * TextView
 */
public class FLabel  extends AppCompatTextView
{
    /**
     * Creates a new FLabel from code.
     *
     * @param context The context in which the label is created.
     */
    public FLabel(Context context)
    {
        super(context);
        Log.v("public FLabel(","context='", context,"')");
        init();
    }

    /**
     * Creates a new FLabel from resource.
     *
     * @param context The context in which the label is created.
     * @param attrs XML attributes set on the label.
     */
    public FLabel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Log.v("public FLabel(","context='", context,"', attrs='",attrs,"')");
        init();
    }

    /**
     * Creates a FLabel by inflation.
     * @param context The context in which the label is created.
     * @param attrs XML attributes set on the label.
     * @param defStyleAttr Default style for the label.
     */
    public FLabel(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        Log.v("public FLabel(","context='",context,"', attrs='",attrs,"', defStyleAttr='",defStyleAttr,"')");
        init();
    }

    /**
     * Init FLabel by setting the alignment to left.
     */
    private void init()
    {
        Log.v("private void init()");
        // START instead of LEFT follows the layout direction, so right-to-left text aligns to the
        // right.
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    /**
     * Set a label of 1 line high.
     */
    public void noMultiline()
    {
        Log.v("public void noMultiline()");
        // One-line only.
        setSingleLine();
        // Text longer than one line is cut at the end with an ellipsis. Dropping font padding
        // keeps the line height tight.
        setEllipsize(TextUtils.TruncateAt.END);
        setIncludeFontPadding(false);
    }
}
