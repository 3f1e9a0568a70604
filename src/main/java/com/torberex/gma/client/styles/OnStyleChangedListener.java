/*
 * Callback base class for style changes in which each method only writes a verbose log line with
 * its arguments, so subclasses override just the events they need. Every callback receives the
 * StylesManager.Status being styled. The color callbacks also get the color int and the
 * StyleHelper.From source that sets its precedence. Typeface, font size, spell-check and
 * text-format callbacks get the new value directly.
 */
package com.torberex.gma.client.styles;

import android.graphics.Typeface;

import com.torberex.gma.core.android.Log;

public class OnStyleChangedListener {
    public void onBackgroundColorChanged(StylesManager.Status targetStatus, int colorId, StyleHelper.From from) {
        Log.v("public void onBackgroundColorChanged(status='", targetStatus, "', colorId='", colorId, "', from='", from, "')");
    }

    public void onDefaultTTFColorChanged(StylesManager.Status targetStatus, int colorId, StyleHelper.From from) {
        Log.v("public void onDefaultTTFColorChanged(status='", targetStatus, "', colorId='", colorId, "', from='", from, "')");
    }

    public void onTextColorChanged(StylesManager.Status targetStatus, int colorId, StyleHelper.From from) {
        Log.v("public void onTextColorChanged(status='", targetStatus, "', colorId='", colorId, "', from='", from, "')");
    }

    public void onTextTypefaceChanged(StylesManager.Status targetStatus, Typeface typeFace) {
        Log.v("public void onTextTypefaceChanged(status='", targetStatus, "', typeFace='", typeFace, "')");
    }

    public void onTextFontSizeChanged(StylesManager.Status targetStatus, float fontSize) {
        Log.v("public void onTextFontSizeChanged(status='", targetStatus, "', fontSize='", fontSize, "')");
    }

    /**
     * spellCheck arrives as a raw string; StyleHelper.applySpellCheck treats only the exact value
     * "no" as turning suggestions off.
     */
    public void onSpellCheckChanged(StylesManager.Status targetStatus, String spellCheck) {
        Log.v("public void onSpellCheckChanged(status='", targetStatus, "', spellCheck='", spellCheck, "')");
    }

    public void onTextFormatChanged(StylesManager.Status targetStatus, String textFormat) {
        Log.v("public void onSpellCheckChanged(status='", targetStatus, "', textFormat='", textFormat, "')");
    }
}
