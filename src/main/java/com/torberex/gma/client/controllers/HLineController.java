/*
 * Shows a horizontal line widget: the constructor inflates its layout and hands it to
 * addViewToParent, and the getters report its vertical padding as extra size.
 */
package com.torberex.gma.client.controllers;

import android.widget.FrameLayout;

import com.torberex.gma.client.model.HLineNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class HLineController extends AbstractLayoutableController {
  private final FrameLayout mHLineView;

  public HLineController(final HLineNode hLineNode) {
    super(hLineNode);
    Log.v("public HLineController(hLineNode='", hLineNode, "')");

    // With a null parent, the inflater ignores the root's own layout params.
    mHLineView = (FrameLayout) getActivity().getLayoutInflater().inflate(
        R.layout.gma_widget_hline,
        null,
        false);

    addViewToParent(hLineNode, this, mHLineView);
  }

  @Override
  public FrameLayout getView() {
    return mHLineView;
  }

  @Override
  public int getGridExtraWidth() {
    return 0;
  }

  @Override
  public int getGridExtraHeight() {
    // Top plus bottom padding, e.g. 4 + 4 gives 8; width gets nothing extra.
    return mHLineView.getPaddingTop() + mHLineView.getPaddingBottom();
  }
}
