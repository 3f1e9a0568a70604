/*
 * Builds the Android view for a form field node: a vertical layout inflated from a resource,
 * holding a title text view and a frame that hosts the stacked child layout from the base
 * controller. The constructor inflates against the parent controller's view and then hands the
 * result to addViewToParent, so the parent's controller must already have a view when this runs.
 * Later attribute changes on the node fill and show or hide the title, and the field adds no extra
 * grid size.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class FormFieldController extends AbstractStackLayoutController {

  @NonNull
  private final FormFieldNode mFormFieldNode;
  @NonNull
  private final LinearLayout mLinearLayout;
  @NonNull
  private final TextView mTitle;

  public FormFieldController(@NonNull final FormFieldNode formFieldNode) {
    super(formFieldNode);
    Log.v("public FormFieldController(formFieldNode='", formFieldNode, "')");
    mFormFieldNode = formFieldNode;
    // Passing the parent's view as root with attachToRoot false gives the inflated layout params
    // matching that parent, and leaves attaching to addViewToParent at the end of the constructor.
    mLinearLayout = (LinearLayout) getActivity()
                                                .getLayoutInflater()
                                                .inflate(R.layout.gma_widget_form_field, (ViewGroup) formFieldNode.getParent()
                                                                                                                  .getController()
                                                                                                                  .getView(), false);

    mTitle = mLinearLayout.findViewById(R.id.gmaWidgetFormFieldTitle);

    // The stacked content wraps its height by default; when the node holds a full-screen child it
    // is stretched to fill the content frame instead.
    int fullscreenChildrenHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    if (formFieldNode.containsFullScreenChild()) {
      fullscreenChildrenHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    FrameLayout fl = mLinearLayout.findViewById(R.id.gmaWidgetFormFieldContent);
    fl.addView(getStackedLayout(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fullscreenChildrenHeight));

    addViewToParent(formFieldNode, this, mLinearLayout);
  }

  @Override
  public View getView() {
    return mLinearLayout;
  }

  public TextView getTitleView() {
    return mTitle;
  }

  @Override
  public final void onSetAttribute(@NonNull final AbstractNode.AttributeType attributeType) {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
    switch (attributeType) {
      case TEXT:
        String text = mFormFieldNode.getAuiText();
        // Visibility here depends only on the text, so an empty text collapses the title (GONE,
        // taking no space) and any other text shows it; whichever of a TEXT or HIDDEN update comes
        // last decides whether the title shows.
        if (text.isEmpty()) {
          mTitle.setVisibility(View.GONE);
        }
        else {
          mTitle.setVisibility(View.VISIBLE);
        }
        mTitle.setText(mFormFieldNode.getAuiText());
        break;
      case HIDDEN:
        // Any hidden value other than VISIBLE collapses only the title; the content frame keeps
        // its visibility.
        mTitle.setVisibility(mFormFieldNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
        break;
      default:
        break;
    }
  }

  /**
   * The form field adds no extra width or height to its grid cell.
   */
  @Override
  public int getGridExtraWidth() {
    return 0;
  }

  @Override
  public int getGridExtraHeight() {
    return 0;
  }
}
