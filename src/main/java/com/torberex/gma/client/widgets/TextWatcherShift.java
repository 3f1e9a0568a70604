package com.torberex.gma.client.widgets;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.TextView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

import java.util.Locale;

/**
 * Upper- or lower-cases only the characters just entered, using the range recorded in
 * onTextChanged.
 */
public class TextWatcherShift implements TextWatcher {
  private boolean mIgnore = false;
  private int mCount;
  private int mStart;
  private Shift mShift;

  public enum Shift { UP, DOWN, NONE };

  public TextWatcherShift() {
    Log.v("public TextWatcherShift()");
  }

  /**
   * Any edit that is not an FEditText is cast to TextView, so other types fail with
   * ClassCastException.
   */
  public <T> void setInputType(T edit, AbstractNode.Shift shift) {
    Log.v("public setInputType(edit='", edit, "', shift='", shift, "')");
    if (edit instanceof FEditText) {
      FEditText fEditText = (FEditText) edit;
      // setInputType can replace the typeface, so the current one is reapplied afterwards.
      Typeface tf = fEditText.getTypeface();
      if (shift == AbstractNode.Shift.NONE) {
              fEditText.setInputType(fEditText.getInputType() & ~InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          }
      else {
        // The 0x90 bits are added only when neither 0x80 nor 0x10 is already set; NONE clears both
        // bits whatever set them.
        if (((fEditText.getInputType() & 0x80) != 0x80) &&
            ((fEditText.getInputType() & 0x10) != 0x10)) {
          fEditText.setInputType(fEditText.getInputType() | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
      }
      fEditText.setTypeface(tf);
    }
    else {
      TextView textView = (TextView) edit;
      Typeface tf = textView.getTypeface();
      if (shift == AbstractNode.Shift.NONE) {
              textView.setInputType(textView.getInputType() & ~InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          }
      else {
        if (((textView.getInputType() & 0x80) != 0x80) &&
            ((textView.getInputType() & 0x10) != 0x10)) {
          textView.setInputType(textView.getInputType() | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
      }
      textView.setTypeface(tf);
    }
  }

  public void setShift(final Shift shift) {
    Log.v("public void setShift(shift='", shift, "')");
    mShift = shift;
  }

  /**
   * This method is called to notify you that, somewhere within s, the text has been changed.
   * It is legitimate to make further changes to s from this callback, but be careful not to get yourself into an infinite loop,
   * because any changes you make will cause this method to be called again recursively. (You are not told where the change took place
   * because other afterTextChanged() methods may already have made other changes and invalidated the offsets. But if you need to know here,
   * you can use Spannable#setSpan in beforeTextChanged(CharSequence, int, int, int) or onTextChanged(CharSequence, int, int, int) to mark your place and then look up from here where the span ended up.
   */
  @Override
  public void afterTextChanged(final Editable s) {
    Log.v("public void afterTextChanged(s='", s, "')");
    // mIgnore stops the replace below from re-running the conversion when it re-enters this
    // watcher. Until setShift is called mShift is null, which passes this test but matches neither
    // branch.
    if (!mIgnore && mShift != Shift.NONE) {
      mIgnore = true;

      if (mShift == Shift.UP) {
        // Case mapping follows the device locale, so results for letters such as 'i' differ
        // between locales.
        s.replace(mStart, mStart + mCount, s.toString().substring(mStart, mStart + mCount).toUpperCase(Locale.getDefault()));
      }
      else {
        if (mShift == Shift.DOWN) {
          s.replace(mStart, mStart + mCount, s.toString().substring(mStart, mStart + mCount).toLowerCase(Locale.getDefault()));
        }
      }
      mIgnore = false;
    }
  }

  /**
   * This method is called to notify you that, within s, the count characters beginning at start are about to be replaced by new text with length after.
   * It is an error to attempt to make changes to s from this callback.
   */
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
  }

  /**
   * This method is called to notify you that, within s, the count characters beginning at start have just replaced old text that had length before.
   * It is an error to attempt to make changes to s from this callback.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
    mStart = start;
    mCount = count;
  }

}
