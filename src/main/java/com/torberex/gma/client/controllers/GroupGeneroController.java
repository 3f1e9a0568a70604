/*
 * Builds and maintains the on-screen frame for a group node whose children sit in a grid. The
 * constructor inflates a card layout, puts the base class's grid inside its container and hands
 * the frame to addViewToParent. onUpdateStyles pushes background styles onto both the outer frame
 * and the card, and text styles onto the label. onSetAttribute keeps the frame's visibility and
 * the label and comment texts in step with the node, while the padding and dimension getters
 * report how much space the card adds around the grid.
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

public class GroupGeneroController extends AbstractGeneroGridController {
  private final GroupNode mGroupNode;

  private final CardView mCardView;
  private final FrameLayout mFrameLayout;
  private final FrameLayout mContainer;
  private final TextView mLabel;
  private final TextView mComment;

  /**
   * The node's width and height values reach the grid base class before any view exists. The
   * node's parent must already have a controller whose view is a ViewGroup, or the cast or call
   * below fails.
   */
  public GroupGeneroController(final GroupNode groupNode) {
    super(
        groupNode,
        groupNode.getWidth().getValue(),
        groupNode.getHeight().getValue());
    Log.v("public GroupGeneroController(groupNode='", groupNode, "')");

    mGroupNode = groupNode;
    // Passing the parent with attachToRoot false lets the inflater build layout params for the
    // parent's type without adding the frame to it yet; adding happens in addViewToParent at the
    // end.
    mFrameLayout =
        (FrameLayout) getActivity().getLayoutInflater().inflate(
            R.layout.gma_widget_group,
            (ViewGroup) mGroupNode.getParent().getController().getView(),
            false);

    // The LayoutTransition animates the frame's direct children as they are added, removed or
    // shown and hidden.
    mFrameLayout.setLayoutTransition(new LayoutTransition());

    mContainer = (FrameLayout) mFrameLayout.findViewById(R.id.groupContainer);
    mCardView = (CardView) mFrameLayout.findViewById(R.id.groupCardView);
    mLabel = (TextView) mFrameLayout.findViewById(R.id.groupLabel);
    mComment = (TextView) mFrameLayout.findViewById(R.id.groupComment);

    // The grid goes into the container before the frame is handed to the parent, so the parent
    // receives a complete view.
    mContainer.addView(getGridLayout());

    addViewToParent(mGroupNode, this, mFrameLayout);
  }

  @Override
  public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
    Log.v(
        "public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

    // The base class's styles run first, then the two apply calls below for this controller's own
    // views.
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

            // Any status other than OK takes the restore path for both views, so the frame and
            // card always end in the same state.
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

    // Text styles are resolved against mLabel and applied to it alone; the comment view receives
    // none of them.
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
  public AbstractNode getNode() {
    return mGroupNode;
  }

  /**
   * Horizontal card padding counted around the grid, e.g. 16 px left plus 16 px right gives 32.
   */
  @Override
  public int getGridExtraWidth() {
    return mCardView.getPaddingLeft() + mCardView.getPaddingRight();
  }

  @Override
  public int getGridExtraHeight() {
    return mCardView.getPaddingTop() + mCardView.getPaddingBottom();
  }

  /**
   * getDimension returns pixels as floats; summing before a single round keeps fractions, e.g. 8.5
   * + 4.5 = 13 here, while rounding each part first would give 9 + 5 = 14.
   */
  @Override
  public int getGridMarginWidth() {
    return Math.round(
        getActivity().getResources().getDimension(R.dimen.base_padding) +
            getActivity().getResources().getDimension(R.dimen.group_margin_horizontal));
  }

  /**
   * Base padding plus top and bottom group margins, e.g. 8 + 6 + 4 = 18 px, rounded once after the
   * sum.
   */
  @Override
  public int getGridMarginHeight() {
    return Math.round(
        getActivity().getResources().getDimension(R.dimen.base_padding) +
            getActivity().getResources().getDimension(R.dimen.group_margin_top) +
            getActivity().getResources().getDimension(R.dimen.group_margin_bottom));
  }

  @Override
  public FrameLayout getView() {
    return mFrameLayout;
  }

  /**
   * Being final, subclasses cannot change how attributes map to views; attribute types other than
   * the three cases are ignored.
   */
  @Override
  public final void onSetAttribute(final AbstractNode.AttributeType attributeType) {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

    switch (attributeType) {
      case HIDDEN:
        // Any visibility other than VISIBLE maps to GONE, so a hidden group frees its space in the
        // layout instead of leaving a gap.
        mFrameLayout.setVisibility(
            mGroupNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ?
                View.VISIBLE :
                View.GONE);
        break;
      case TEXT:
        // Empty text hides the label with GONE so no blank line is reserved; the text is set
        // either way.
        mLabel.setVisibility(
            mGroupNode.getAuiText().isEmpty() ?
                View.GONE :
                View.VISIBLE);
        mLabel.setText(mGroupNode.getAuiText());
        break;
      case COMMENT:
        // The comment follows the same rule: empty hides it, anything else shows it.
        mComment.setVisibility(
            mGroupNode.getAuiComment().isEmpty() ?
                View.GONE :
                View.VISIBLE);
        mComment.setText(mGroupNode.getAuiComment());
        break;
    }
  }
}
