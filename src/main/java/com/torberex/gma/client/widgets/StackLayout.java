/*
 * Stacks children vertically and always fills the width the parent offers. When it holds exactly
 * one child whose height is MATCH_PARENT, it also fills the offered height. Both rules work by
 * rewriting the measure specs before LinearLayout's own measuring runs. The nested LayoutParams
 * class only forwards its constructors and adds three constants.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torberex.gma.core.android.Log;

public class StackLayout extends LinearLayout {

  public StackLayout(final Context context) {
    super(context);
    Log.v("public StackLayout(context='", context, "')");
    setOrientation(VERTICAL);
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    Log.v("protected void onMeasure(widthMeasureSpec='", widthMeasureSpec, "', heightMeasureSpec='", heightMeasureSpec,
        "')");
    final int parentWidthMeasureSpecSize = MeasureSpec.getSize(widthMeasureSpec);
    final int parentHeightMeasureSpecSize = MeasureSpec.getSize(heightMeasureSpec);

    // Whatever mode the parent used, the width becomes EXACTLY the offered size; for example
    // AT_MOST 480 becomes EXACTLY 480.
    final int _widthMeasureSpec = MeasureSpec.makeMeasureSpec(parentWidthMeasureSpecSize, MeasureSpec.EXACTLY);
    int _heightMeasureSpec = heightMeasureSpec;
    // With zero or several children the parent's height spec passes through untouched; with one
    // MATCH_PARENT child, AT_MOST 800 becomes EXACTLY 800.
    if (getChildCount() == 1) {
      final View view = getChildAt(0);
      // Only the height of the child's params is read, so any params type is
      // accepted here.
      ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
      if (layoutParams.height == LayoutParams.MATCH_PARENT) {
        _heightMeasureSpec = MeasureSpec.makeMeasureSpec(parentHeightMeasureSpecSize, MeasureSpec.EXACTLY);
      }
    }
    super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
  }

  static public class LayoutParams extends LinearLayout.LayoutParams {
    public final static int DESIRED_SIZE_UNDEFINED = 1;
    public final static int DESIRED_SIZE_FIXED = 2;
    public final static int DESIRED_SIZE_MINIMUM = 4;

    public LayoutParams(final Context c, final AttributeSet attrs) {
      super(c, attrs);
      Log.v("public LayoutParams(c='", c, "', attrs='", attrs, "')");
    }

    public LayoutParams(final int width, final int height) {
      super(width, height);
      Log.v("public LayoutParams(width='", width, "', height='", height, "')");
    }

    public LayoutParams(final ViewGroup.LayoutParams source) {
      super(source);
      Log.v("public LayoutParams(source='", source, "')");
    }
  }

}
