/*
 * Length-limiting input filter that trims inserted text so the field holds at most mMax
 * characters. It does nothing while disabled or while a picture text watcher is active on the edit
 * text. It starts disabled with a maximum of 0.
 */
package com.torberex.gma.client.widgets;

import android.text.Spanned;
import android.text.TextWatcher;

import com.torberex.gma.core.android.Log;

public class InputFilterLength extends IFInputFilter {
	private boolean mEnabled;
	private int mMax;

    public InputFilterLength(FEditText fEditText) {
        super(fEditText);
        Log.v("public InputFilterLength(fEditText='", fEditText, "')");
    }

    public InputFilterLength() {
        Log.v("public InputFilterLength()");
    }

    @Override
    public void initialize() {
        Log.v("public void initialize()");
        mEnabled = false;
        mMax = 0;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        Log.v("public void setEnabled(enabled='", enabled, "')");
        mEnabled = enabled;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        Log.v("public void setMax(max='", max, "')");
        mMax = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Log.v("public CharSequence filter(source='", source, "', start='", start, "', end='", end, "', dest='", dest,
                "', dstart='", dstart, "', dend='", dend, "')");
        // Returning null accepts the edit unchanged; the edit text must be set whenever the filter
        // is enabled, since hasPictureTextWatcher reads it.
        if (!mEnabled || hasPictureTextWatcher()) {
            return null;
        }

        // Throw away any character exceeding the limit character count
        int nbKeep = mMax - (dest.length() - (dend - dstart));
        if (nbKeep <= 0) {
            return "";
        } else if (nbKeep >= end - start) {
            return null; // keep original
        } else {
            nbKeep += start;
            // Inserting "abcdef" keeps "abcd"; if the last kept character is a high surrogate it
            // is dropped too, so a surrogate pair is never split, and "" is returned if nothing
            // remains.
            if (Character.isHighSurrogate(source.charAt(nbKeep - 1)) && --nbKeep == start) {
                return "";
            }
            return source.subSequence(start, nbKeep);
        }
    }

    private boolean hasPictureTextWatcher() {
        Iterable<TextWatcher> textWatchers = getEditText().getTextWatchers();
        for (TextWatcher e : textWatchers) {
            if (e instanceof TextWatcherPicture && ((TextWatcherPicture)e).isEnabled()) {
                return true;
            }
        }
        return false;
    }
}
