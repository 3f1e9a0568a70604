/*
 * Remembers the long-click listener given to this LinearLayout so that getOnLongClickListener can
 * return it. The listener is stored first and then passed on to View, which handles the long click
 * itself.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torberex.gma.core.android.Log;

public class TableLineLinearLayout extends LinearLayout {

  private View.OnLongClickListener mOnLongClickListener;

  public TableLineLinearLayout(final Context context) {
    super(context);
    Log.v("public TableLineLinearLayout(context='", context, "')");
  }

  public TableLineLinearLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    Log.v("public TableLineLinearLayout(context='", context, "', attrs='", attrs, "')");
  }

  public TableLineLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    Log.v("public TableLineLinearLayout(context='", context, "', attrs='", attrs, "', defStyleAttr='", defStyleAttr, "')");
  }

  public TableLineLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    Log.v("public TableLineLinearLayout(context='", context, "', attrs='", attrs, "', defStyleAttr='", defStyleAttr, "', defStyleRes='", defStyleRes, "')");
  }

  @Override
  public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
    Log.v("public void setOnLongClickListener(onLongClickListener='", onLongClickListener, "')");
    // The listener is stored before super is called, so the getter returns the latest value, null
    // included. View.setOnLongClickListener also makes the view long-clickable when it was not.
    mOnLongClickListener = onLongClickListener;
    super.setOnLongClickListener(onLongClickListener);
  }

  @Override
  public OnLongClickListener getOnLongClickListener() {
    // Returns exactly what was last passed to setOnLongClickListener, or null if nothing was set.
    return mOnLongClickListener;
  }
}
