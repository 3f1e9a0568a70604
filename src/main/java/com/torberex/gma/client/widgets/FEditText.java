/*
 * An autocomplete text field styled as an edit text. It adds watchers that can be silenced while
 * text is set from code. It hides its underline whenever it is disabled, unfocusable or
 * unclickable. It can force the keyboard action to Done instead of inserting line breaks, and it
 * forwards editor actions to an attached controller.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.util.LinkedList;

/**
 * EditText widget.
 */
public class FEditText extends AppCompatAutoCompleteTextView
{
    /**
     * Mirrors the watchers added through addTextWatcher, so setTextWithoutCallingWatchers can
     * detach and reattach them. It is guarded by synchronizing on itself.
     */
    private final LinkedList<TextWatcher> mTextWatchers;

    /**
     * Tracks whether the transparent filter is applied, so hideUnderline changes the background
     * only on a real transition.
     */
    private boolean mIsUnderlineHidden;
    /**
     * True by default; when false, onCreateInputConnection rewrites the keyboard's Enter action to
     * Done.
     */
    private boolean mWantReturns;

    private AbstractController mAbstractController;


    /**
     * Creates a new FEditText from code.
     *
     * @param context The context in which the edit text is created.
     */
    public FEditText(Context context)
    {
        // Uses the edit-text default style so the autocomplete base still looks like a normal edit
        // text.
        super(context, null, android.R.attr.editTextStyle);
        mTextWatchers = new LinkedList<>();
        mWantReturns = true;
        Log.v("public FEditText(","context='",context,"')");
        init();
    }

    /**
     * Creates a new FEditText from resource.
     *
     * @param context The context in which the edit text is created.
     * @param attrs XML attributes set on the edit text.
     */
    public FEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs, android.R.attr.editTextStyle);
        mTextWatchers = new LinkedList<>();
        mWantReturns = true;
        Log.v("public FEditText(","context='",context,"', attrs='",attrs,"')");
        init();
    }

    /**
     * Creates a new FEditText from resource with default style .
     *
     * @param context The context in which the edit text is created.
     * @param attrs XML attributes set on the edit text.
     * @param defStyleAttr Default style for the edit text.
     */
    public FEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mTextWatchers = new LinkedList<>();
        mWantReturns = true;
        Log.v("public FEditText(","context='",context,"', attrs='",attrs,"', defStyleAttr='",defStyleAttr,"')");
        init();
    }

    /**
     * init method.
     */
    private void init()
    {
        Log.v("private void init()");
        // Text size is given in pixels, so Application.TEXT_LINE_HEIGHT is used without density
        // scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Application.TEXT_LINE_HEIGHT);

        // The bottom padding is copied into the top slot, making the vertical padding symmetric.
        setPadding(getPaddingLeft(), getPaddingBottom(), getPaddingRight(), getPaddingBottom());

        setIncludeFontPadding(false);

        // Seeds the flag from the enabled state without touching the background.
        mIsUnderlineHidden = ! isEnabled();
    }

    /**
     *  Add a new text watcher to the FEditText.
     *
     * @param watcher the TextWatcher to add to the FEditText.
     */
    public void addTextWatcher(TextWatcher watcher)
    {
        // Registers the watcher with the view and records it. Watchers added directly with
        // addTextChangedListener are not recorded, so they still fire during
        // setTextWithoutCallingWatchers.
        super.addTextChangedListener(watcher);
        Log.v("public void addTextWatcher(","watcher='",watcher, "')");
        synchronized (mTextWatchers)
        {
            mTextWatchers.add(watcher);
        }
    }

    /**
     *  Remove a text watcher to the FEditText.
     *
     * @param watcher the TextWatcher to remove to the FEditText.
     */
    public void removeTextWatcher(TextWatcher watcher)
    {
        super.removeTextChangedListener(watcher);
        Log.v("public void removeTextWatcher(","watcher='",watcher, "')");
        synchronized (mTextWatchers)
        {
            mTextWatchers.remove(watcher);
        }
    }

    /**
     *  Set the text without notifying the registered text watchers.
     *
     * @param text the text to set.
     */
    public void setTextWithoutCallingWatchers(CharSequence text)
    {
        Log.v("public void setTextWithoutCallingWatchers(","text='",text, "')");
        // Removes every recorded watcher, sets the text, then re-adds them in list order. Holding
        // the lock keeps the list from changing in between.
        synchronized (mTextWatchers)
        {
            for (TextWatcher watcher : mTextWatchers)
            {
                super.removeTextChangedListener(watcher);
            }

            super.setText(text);

            for (TextWatcher watcher : mTextWatchers)
            {
                super.addTextChangedListener(watcher);
            }
        }
    }

    @Override
    public void setFocusable(boolean focusable)
    {
        super.setFocusable(focusable);
        Log.v("public void setFocusable(","focusable='",focusable, "')");

        // This override and the next three each hide the underline when given false and show it
        // when given true, so the most recent of these calls decides.
        hideUnderline(! focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusable)
    {
        super.setFocusableInTouchMode(focusable);
        Log.v("public void setFocusableInTouchMode(","focusable='",focusable, "')");

        hideUnderline(! focusable);
    }

    @Override
    public void setClickable(boolean clickable)
    {
        super.setClickable(clickable);
        Log.v("public void setClickable(","clickable='",clickable, "')");

        hideUnderline(! clickable);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        Log.v("public void setEnabled(","enabled='",enabled, "')");

        hideUnderline(! enabled);
    }

    /**
     * Hide the bottom line of the FEditText.
     *
     * @param hide true will remove the bottom line.
     */
    private void hideUnderline(boolean hide)
    {
        Log.v("private void hideUnderline(","hide='",hide,"')");
        Drawable background = getBackground();

        if (background != null)
        {
            boolean hasCustomizedBackground = false;
            // A LayerDrawable with a customisable_color layer counts as customized. Only its
            // original_background layer is tinted, so the custom colour layer stays visible.
            if ((background instanceof LayerDrawable) && (((LayerDrawable) background).findDrawableByLayerId(R.id.customisable_color) != null))
            {
                hasCustomizedBackground = true;
            }

            if (hide)
            {
                if (! mIsUnderlineHidden)
                {
                    if (hasCustomizedBackground)
                    {
                        Drawable originalBackgroundDrawable = ((LayerDrawable) background).findDrawableByLayerId(R.id.original_background);
                        if (originalBackgroundDrawable != null)
                        {
                            // A transparent colour with SRC_IN makes every drawn pixel
                            // transparent, so the layer disappears while keeping its size.
                            originalBackgroundDrawable.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                        }
                        else
                        {
                            Log.e("[CLIENT][WIDGET] Cannot change field background to remove edit text underline, style layer background drawable doesn't exist");
                        }
                    }
                    else
                    {
                        background.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                    }

                    mIsUnderlineHidden = true;
                }
            }
            else if (mIsUnderlineHidden)
            {
                // Showing again removes the filter from the same drawable that hiding filtered.
                if (hasCustomizedBackground)
                {
                    Drawable originalBackgroundDrawable = ((LayerDrawable) background).findDrawableByLayerId(R.id.original_background);
                    if (originalBackgroundDrawable != null)
                    {
                        originalBackgroundDrawable.clearColorFilter();
                    }
                    else
                    {
                        Log.e("[CLIENT][WIDGET] Cannot change field background to remove edit text underline, style layer background drawable doesn't exist");
                    }
                }
                else
                {
                    background.clearColorFilter();
                }
                mIsUnderlineHidden = false;
            }
        }
        else
        {
            Log.e("[CLIENT][WIDGET] Cannot change field background to remove edit text underline, background drawable doesn't exist");
        }
    }

    /**
     * Set the wants return option.
     * @param wantReturns The current want returns state.
     */
    public void setWantReturns(boolean wantReturns)
    {
        Log.v("public void setWantReturns(","wantReturns='", wantReturns,"')");
        mWantReturns = wantReturns;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo)
    {
        Log.v("public InputConnection onCreateInputConnection(","editorInfo='", editorInfo,"')");
        InputConnection inputConnection = super.onCreateInputConnection(editorInfo);

        // Without returns, the keyboard should finish with Done instead of inserting a newline.
        if (!mWantReturns)
        {
            // IME_ACTION_DONE is 6, so this test matches any action with bit 2 or 4 set. For
            // example, NEXT (5) gives 5 & 6 = 4, so it is cleared and replaced by DONE, while NONE
            // (1) and UNSPECIFIED (0) are left alone.
            int imeActions = editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
            if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0)
            {
                // Clear the action.
                editorInfo.imeOptions ^= imeActions;
                // Set it to DONE.
                editorInfo.imeOptions |= EditorInfo.IME_ACTION_DONE;
            }
            // Removing this flag lets the Enter key fire the editor action instead of being
            // handled as a plain key.
            if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0)
            {
                editorInfo.imeOptions &= ~ EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
        }

        return inputConnection;
    }

    /**
     * Returns the live list itself, not a copy; the lock covers only reading the reference.
     */
    public LinkedList<TextWatcher> getTextWatchers()
    {
        synchronized (mTextWatchers)
        {
            return mTextWatchers;
        }
    }

    public void setAbstractController(AbstractController abstractController)
    {
        Log.v("public void setAbstractController(","abstractController='",abstractController,"')");
        mAbstractController = abstractController;
    }

    @Override
    public void onEditorAction(int actionCode)
    {
        // The base handling runs first, then the action code is passed to the controller if one
        // has been attached.
        super.onEditorAction(actionCode);
        Log.v("public void onEditorAction(","actionCode='",actionCode,"')");
        if (mAbstractController != null)
        {
            mAbstractController.sendAcceleratorActionEvent(actionCode);
        }
    }
}
