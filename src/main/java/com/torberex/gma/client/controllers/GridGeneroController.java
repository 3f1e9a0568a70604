/*
 * Controller for nodes laid out on a Genero grid, using the grid layout that the base class builds
 * from the node's width and height values. Only a GridNode attaches that layout to its parent view
 * and has its background style applied; other grid-layoutable nodes get the same grid layout
 * without either step. The HIDDEN attribute shows or collapses the layout, and no extra grid width
 * or height is reported.
 */
package com.torberex.gma.client.controllers;

import android.view.View;

import androidx.annotation.NonNull;

import com.torberex.gma.client.model.AbstractGridLayoutableNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.GridNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.android.Log;

public class GridGeneroController extends AbstractGeneroGridController {

  @NonNull
  private final AbstractGridLayoutableNode mGridNode;

  public GridGeneroController(@NonNull final AbstractGridLayoutableNode gridNode) {
    // Width and height are read straight from the node and passed to the base constructor, so they
    // must already be set when the controller is created.
    super(gridNode, gridNode.getWidth().getValue(), gridNode.getHeight().getValue());

    Log.v("public GridGeneroController(gridNode='", gridNode, "')");
    mGridNode = gridNode;

    //Only Grid nodes add their layout to the parent view
    if (gridNode instanceof GridNode) {
      addViewToParent(gridNode, GridGeneroController.this, getGridLayout());
    }
  }

  @Override
  public void onUpdateStyles(@NonNull final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
    Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
    // Base styles are applied first, and the background style is then applied on top for grid
    // nodes only.
    super.onUpdateStyles(stylePseudoSelectors);
    //Apply style only to Grid nodes
    if (mGridNode instanceof GridNode) {
      getStylesManager().apply(new OnStyleChangedListener() {
                                 @Override
                                 public void onBackgroundColorChanged(@NonNull final StylesManager.Status status, final int colorId, @NonNull final StyleHelper.From from) {
                                   Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                                   // Any status other than OK restores the background for the
                                   // given origin instead of applying colorId.
                                   if (status == StylesManager.Status.OK) {
                                     StyleHelper.applyBackgroundColor(getGridLayout(), colorId, from);
                                   }
                                   else {
                                     StyleHelper.restoreBackgroundColor(getGridLayout(), from);
                                   }
                                 }
                               }, mGridNode, getGridLayout(), StylesManager.Style.BACKGROUND
      );
    }
  }

  @NonNull
  @Override
  public AbstractNode getNode() {
    return mGridNode;
  }

  @Override
  public GeneroGridLayout getView() {
    return getGridLayout();
  }

  @Override
  public final void onSetAttribute(@NonNull final AbstractNode.AttributeType attributeType) {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
    switch (attributeType) {
      case HIDDEN:
        // Any hidden value other than VISIBLE collapses the whole grid layout with GONE, so it
        // takes no space.
        int visibility = mGridNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE;
        getGridLayout().setVisibility(visibility);
        break;
      default:
        break;
    }
  }

  @Override
  public int getGridExtraWidth() {
    return 0;
  }

  @Override
  public int getGridExtraHeight() {
    return 0;
  }
}
