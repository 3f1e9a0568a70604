package com.torberex.gma.client.widgets;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;

import com.torberex.gma.core.android.Log;

/**
 * Forces the text to fit a picture mask: 'A' takes a letter, '#' a digit, 'X' a letter or digit,
 * and any other picture character is a literal inserted automatically.
 */
public class TextWatcherPicture implements TextWatcher {

  private FEditText mEditText;
  private String mPicture;
  private int mReplaceAt;

  private enum States { CANCELED, CONSUMED, SWITCHED };

  public TextWatcherPicture(FEditText editText) {
    Log.v("public TextWatcherPicture(editText='", editText, "')");
    mPicture = "";
    mReplaceAt = -1;
    mEditText = editText;
  }

  public String getPicture() {
    return mPicture;
  }

  public void setPicture(String picture) {
    Log.v("public void setPicture(picture='", picture, "')");
    this.mPicture = picture;
  }

  public boolean isEnabled() {
    // A null or empty picture turns the mask off and leaves typed text untouched.
    return mPicture != null && !mPicture.isEmpty();
  }

  /**
   * This method is called to notify you that, somewhere within s, the text has been changed.
   * It is legitimate to make further changes to s from this callback, but be careful not to get yourself into an infinite loop,
   * because any changes you make will cause this method to be called again recursively. (You are not told where the change took place
   * because other afterTextChanged() methods may already have made other changes and invalidated the offsets. But if you need to know here,
   * you can use Spannable#setSpan in beforeTextChanged(CharSequence, int, int, int) or onTextChanged(CharSequence, int, int, int) to mark your place and then look up from here where the span ended up.
   */
  @Override
  public void afterTextChanged(Editable s) {
    Log.v("public void afterTextChanged(s='", s, "')");
    if (!isEnabled()) {
      return;
    }

    String ret = transformEditable(s.toString());
    // s.replace re-enters this method; returning when the text already matches its transform ends
    // that recursion.
    if (!ret.equals(s.toString())) {
      s.replace(0, s.length(), ret);
    }
    else {
      return;
    }

    // Puts the caret on the next position that holds a placeholder character, skipping literals;
    // otherwise it goes to the end.
    for (int pos = mEditText.getSelectionStart() + 1; pos <= ret.length(); ++pos) {
      if (pos == ret.length()) {
        mEditText.setSelection(pos);
        return;
      }

      char charAtPos = ret.charAt(pos);
      States state = checkPattern(charAtPos, pos);
      if (state.equals(States.CONSUMED)) {
        mEditText.setSelection(pos);
        return;
      }
    }
  }

  /**
   * This method is called to notify you that, within s, the count characters beginning at start are about to be replaced by new text with length after.
   * It is an error to attempt to make changes to s from this callback.
   */
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");

    // Typing at the end overwrites nothing, and charAt(start) would be out of range.
    if (start == s.length()) {
      mReplaceAt = -1;
      return;
    }

    char charAtPos = s.charAt(start);
    // A single character typed over a non-space marks its index so transformEditable overwrites
    // instead of inserting.
    if (start != s.length() && after == 1 && charAtPos != ' ') {
      mReplaceAt = start;
    }
    else {
      mReplaceAt = -1;
    }
  }

  /**
   * This method is called to notify you that, within s, the count characters beginning at start have just replaced old text that had length before.
   * It is an error to attempt to make changes to s from this callback.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
  }

  private States checkPattern(char toCheck, int index) {
    Log.v("private States checkPattern(toCheck='", toCheck, "', index='", index, "')");
    if (index >= mPicture.length()) {
      return States.CANCELED;
    }

    String pattern = Character.toString(mPicture.charAt(index));
    switch (pattern) {
      case "A":
        if (Character.isLetter(toCheck)) {
          return States.CONSUMED;
        }
        break;

      case "#":
        if (Character.isDigit(toCheck)) {
          return States.CONSUMED;
        }
        break;

      case "X":
        if (Character.isLetter(toCheck) || Character.isDigit(toCheck)) {
          return States.CONSUMED;
        }
        break;

      default:
        return States.SWITCHED;
    }

    return States.CANCELED;
  }

  private String transformEditable(String source) {
    Log.v("private String transformEditable(source='", source, "')");
    SpannableStringBuilder dest = new SpannableStringBuilder();
    int cursor = 0;
    boolean ignoreNext = false;

    for (int i = 0; i < source.length() && cursor < mPicture.length(); i++) {
      char s = source.charAt(i);

      // With picture "##-##" and input "1234", the '-' is inserted and '3' is retried at the next
      // slot, giving "12-34". Characters beyond the picture length are dropped.
      States ret = checkPattern(s, cursor);
      if (ret.equals(States.CONSUMED)) {
        if (ignoreNext == true) {
          ignoreNext = false;
          ++cursor;
        }
        else {
          // Overwrite: with "123" under "###", typing '9' at index 1 gives "1923"; '9' keeps the
          // slot and the old '2' is skipped, giving "193".
          if (mReplaceAt == i) {
            ignoreNext = true;
            mReplaceAt = -1;
          }
          else {
            ++cursor;
          }
          dest.append(s);
        }
      }
      else {
        if (ret.equals(States.SWITCHED)) {
          dest.append(mPicture.charAt(cursor));
          ++ cursor;
          --i;
        }
        else {
          if (ret.equals(States.CANCELED)) {
            if (mReplaceAt == i) {
              mReplaceAt = -1;
            }
          }
        }
      }
    }

    return dest.toString();
  }

}
