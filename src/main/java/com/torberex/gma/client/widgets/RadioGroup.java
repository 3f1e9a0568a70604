/*
 * Lays FRadioButton children out in a LinearLayout and acts on them as a set: it unchecks them
 * all, collects the checked ones in child order, and passes its enabled state down to every child.
 * Two selection flags are stored for callers to set and read. By default no selection is allowed
 * and multiple selection is not. Children added without layout params get wrap-content params
 * centered vertically.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torberex.gma.core.android.Log;

import java.util.ArrayList;

public class RadioGroup extends LinearLayout {
  private boolean mAllowMultiSelection = false;
  private boolean mAllowNoSelection = true;

  public RadioGroup(Context context) {
    super(context);
    Log.v("public RadioGroup(context='", context, "')");
  }

  /**
   * The orientation argument takes LinearLayout.HORIZONTAL or VERTICAL; the other constructors
   * keep LinearLayout's horizontal default unless attrs set it.
   */
  public RadioGroup(Context context, int orientation) {
    super(context);
    Log.v("public RadioGroup(context='", context, "', orientation='", orientation, "')");
    setOrientation(orientation);
  }

  public RadioGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.v("public RadioGroup(context='", context, "', attrs='", attrs, "')");
  }

  public RadioGroup(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    Log.v("public RadioGroup(context='", context, "', attrs='", attrs, "', defStyle='", defStyle, "')");
  }

  public void setMultiSelectionAllowed(boolean allow) {
    Log.v("public void setMultiSelectionAllowed(allow='", allow, "')");
    this.mAllowMultiSelection = allow;
  }

  public boolean isMultiSelectionAllowed() {
    return this.mAllowMultiSelection;
  }

  public void setNoSelectionAllowed(boolean allow) {
    Log.v("public void setNoSelectionAllowed(allow='", allow, "')");
    this.mAllowNoSelection = allow;
  }

  public boolean isNoSelectionAllowed() {
    return this.mAllowNoSelection;
  }

  /**
   * Only FRadioButton children are unchecked; any other child is left as it is, and an empty group
   * does nothing.
   */
  public void clearCheck() {
    Log.v("public void clearCheck()");
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child instanceof FRadioButton) {
        ((FRadioButton) child).setChecked(false);
      }
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    Log.v("public void setEnabled(enabled='", enabled, "')");
    // Every child, whatever its type, gets the same enabled state, applied one child at a time.
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).setEnabled(enabled);
    }
  }

  public ArrayList<FRadioButton> getCheckedButtons() {
    // A new list is built on each call, in child order; it is empty when no FRadioButton child is
    // checked.
    ArrayList<FRadioButton> checkedButtons = new ArrayList<FRadioButton>();
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child instanceof FRadioButton && ((FRadioButton) child).isChecked()) {
        checkedButtons.add((FRadioButton) child);
      }
    }
    return checkedButtons;
  }

  @Override
  protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
    Log.v("protected generateDefaultLayoutParams()");
    // LinearLayout uses these params when a child is added without its own: both dimensions wrap
    // content and the child is centered vertically.
    final LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    vlp.gravity = Gravity.CENTER_VERTICAL;
    return vlp;
  }
}
