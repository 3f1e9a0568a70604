/*
 * Builds and maintains the on-screen frame for a group node whose children are stacked rather than
 * gridded. The constructor inflates a stack-specific card layout, places the base class's stacked
 * layout in its container and passes the frame to addViewToParent. onUpdateStyles colours the
 * frame and card together and sends text styles to the label. onSetAttribute mirrors the node's
 * hidden flag, text and comment onto the views.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.GroupNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class GroupStackedController extends AbstractStackLayoutController {
  private final GroupNode mGroupNode;

  private final CardView mCardView;
  private final FrameLayout mFrameLayout;
  private final FrameLayout mContainer;
  private final TextView mLabel;
  private final TextView mComment;

  /**
   * Unlike the grid variant, the base class gets only the node, with no width or height. The
   * parent node's controller view must already exist and be a ViewGroup.
   */
  public GroupStackedController(final GroupNode groupNode) {
    super(groupNode);
    Log.v("public GroupStackedController(groupNode='", groupNode, "')");

    mGroupNode = groupNode;

    // The parent supplies layout params while attachToRoot false leaves attaching to
    // addViewToParent below.
    mFrameLayout =
        (FrameLayout) getActivity().getLayoutInflater().inflate(
            R.layout.gma_widget_group_stack,
            (ViewGroup) groupNode.getParent().getController().getView(),
            false);

    // Animates the frame's direct children as they appear, disappear or change visibility.
    mFrameLayout.setLayoutTransition(new LayoutTransition());

    mContainer = (FrameLayout) mFrameLayout.findViewById(R.id.groupContainer);
    mCardView = (CardView) mFrameLayout.findViewById(R.id.groupCardView);
    mLabel = (TextView) mFrameLayout.findViewById(R.id.groupLabel);
    mComment = (TextView) mFrameLayout.findViewById(R.id.groupComment);

    // The stacked layout is placed before the frame reaches the parent, so the parent gets it
    // fully built.
    mContainer.addView(getStackedLayout());

    addViewToParent(groupNode, this, mFrameLayout);
  }

  @Override
  public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
    Log.v(
        "public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

    // Base styles apply first; the calls below then style the frame, card and label.
    super.onUpdateStyles(stylePseudoSelectors);

    getStylesManager().apply(
        new OnStyleChangedListener() {
          @Override
          public void onBackgroundColorChanged(
              final StylesManager.Status status,
              @ColorInt final int colorId,
              final StyleHelper.From from) {
            Log.v(
                "public void onBackgroundColorChanged(status='", status,
                "', colorId='", colorId, "')");

            // Both views take the same branch, so frame and card colours never diverge; any non-OK
            // status restores both.
            if (status == StylesManager.Status.OK) {
              StyleHelper.applyBackgroundColor(mFrameLayout, colorId, from);
              StyleHelper.applyBackgroundColor(mCardView, colorId, from);
            } else {
              StyleHelper.restoreBackgroundColor(mFrameLayout, from);
              StyleHelper.restoreBackgroundColor(mCardView, from);
            }
          }
        },
        mGroupNode,
        mFrameLayout,
        StylesManager.Style.BACKGROUND);

    // Colour, typeface and font size are each applied to mLabel only; on a non-OK status each is
    // restored on mLabel.
    getStylesManager().apply(
        new OnStyleChangedListener() {
          @Override
          public void onTextColorChanged(
              final StylesManager.Status status,
              @ColorInt final int colorId,
              final StyleHelper.From from) {
            Log.v(
                "public void onTextColorChanged(status='", status,
                "', colorId='", colorId, "')");

            if (status == StylesManager.Status.OK) {
              StyleHelper.applyTextColor(mLabel, colorId, from);
            } else {
              StyleHelper.restoreTextColor(mLabel, from);
            }
          }

          @Override
          public void onTextTypefaceChanged(
              final StylesManager.Status status,
              final Typeface typeFace) {
            Log.v(
                "public void onTextTypefaceChanged(status='", status,
                "', typeFace='", typeFace, "')");

            if (status == StylesManager.Status.OK) {
              StyleHelper.applyTextTypeface(mLabel, typeFace);
            } else {
              StyleHelper.restoreTextTypeface(mLabel);
            }
          }

          @Override
          public void onTextFontSizeChanged(
              final StylesManager.Status status,
              final float fontSize) {
            Log.v(
                "public void onTextFontSizeChanged(status='", status,
                "', fontSize='", fontSize, "')");

            if (status == StylesManager.Status.OK) {
              StyleHelper.applyTextFontSize(mLabel, fontSize);
            } else {
              StyleHelper.restoreTextFontSize(mLabel);
            }
          }
        },
        mGroupNode,
        mLabel,
        StylesManager.Style.TEXT);
  }

  @Override
  public GroupNode getNode() {
    return mGroupNode;
  }

  /**
   * Both extra-size getters return 0, so no card padding is counted around the stacked content.
   */
  @Override
  public int getGridExtraWidth() {

    return 0;
  }

  @Override
  public int getGridExtraHeight() {

    return 0;
  }

  @Override
  public FrameLayout getView() {
    return mFrameLayout;
  }

  /**
   * Final, so subclasses keep this mapping; attribute types outside the three cases do nothing.
   */
  @Override
  public final void onSetAttribute(final AbstractNode.AttributeType attributeType) {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

    switch (attributeType) {
      case HIDDEN:
        // Anything but VISIBLE becomes GONE, removing the group's space from the layout.
        mFrameLayout.setVisibility(
            mGroupNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ?
                View.VISIBLE :
                View.GONE);
        break;
      case TEXT:
        // Empty text collapses the label; the text is still set on every call.
        mLabel.setVisibility(
            mGroupNode.getAuiText().isEmpty() ?
                View.GONE :
                View.VISIBLE);
        mLabel.setText(mGroupNode.getAuiText());
        break;
      case COMMENT:
        // An empty comment collapses its view the same way.
        mComment.setVisibility(
            mGroupNode.getAuiComment().isEmpty() ?
                View.GONE :
                View.VISIBLE);
        mComment.setText(mGroupNode.getAuiComment());
        break;
    }
  }
}
