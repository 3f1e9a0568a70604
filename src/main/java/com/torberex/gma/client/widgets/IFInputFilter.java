/*
 * Base for input filters that keep an optional FEditText; both constructors call the subclass's
 * initialize(), and the no-argument one leaves getEditText() null.
 */
package com.torberex.gma.client.widgets;

import android.text.InputFilter;

import com.torberex.gma.core.android.Log;

public abstract class IFInputFilter implements InputFilter {
	private FEditText mFEditText;

    public IFInputFilter(FEditText fEditText) {
        Log.v("public IFInputFilter(fEditText='", fEditText, "')");
        mFEditText = fEditText;
        initialize();
    }

    public IFInputFilter() {
        Log.v("public IFInputFilter()");
        initialize();
    }

    public FEditText getEditText() {
        return mFEditText;
    }

    /**
     * Runs inside the base constructor, before the subclass constructor body.
     */
    abstract void initialize();

}
