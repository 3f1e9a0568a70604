/*
 * Input filter that forces inserted text to upper or lower case using the default locale, passing
 * it unchanged when the shift is NONE. The converted text keeps the source's spans when the source
 * has them.
 */
package com.torberex.gma.client.widgets;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.torberex.gma.core.android.Log;

import java.util.Locale;

public class InputFilterShift extends IFInputFilter {
	public enum Shift {
		UP, DOWN, NONE
	}

	private Shift mShift;

    public InputFilterShift(FEditText fEditText) {
        super(fEditText);
        Log.v("public InputFilterShift(fEditText='", fEditText, "')");
    }

    public InputFilterShift() {
        Log.v("public InputFilterShift()");
    }

    @Override
    public void initialize() {
        Log.v("public void initialize()");
        mShift = Shift.NONE;
    }

    public void setShift(Shift shift){
        Log.v("public void setShift(shift='", shift, "')");
        mShift = shift;
    }
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Log.v("public CharSequence filter(source='", source, "', start='", start, "', end='", end, "', dest='", dest,
                "', dstart='", dstart, "', dend='", dend, "')");
        if (mShift == Shift.NONE) {
            return null;
        }

        String newChar = null;
        // An empty source range is a deletion, so there is nothing to convert and the edit is
        // accepted unchanged.
        if (start < end) {
            char[] filterChar = new char[end - start];
            TextUtils.getChars(source, start, end, filterChar, 0);
            if (mShift == Shift.UP)
                newChar = new String(filterChar).toUpperCase(Locale.getDefault());
            else if (mShift == Shift.DOWN)
                newChar = new String(filterChar).toLowerCase(Locale.getDefault());
        } else return null;

        // Spans from the source range are copied onto the converted text starting at index 0, so
        // styling follows the replaced characters.
        if (source instanceof Spanned && newChar != null) {
            SpannableString sp = new SpannableString(newChar);
            TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
            return sp;
        } else {
            return newChar;
        }
    }
}
