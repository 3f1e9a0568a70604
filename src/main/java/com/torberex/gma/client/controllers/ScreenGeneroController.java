/*
 * Shows a screen node as a grid layout sized from the node's width and height values, with layout
 * transitions animating changes to its children. The constructor attaches the grid to the parent
 * view. Styling touches only the background, and the HIDDEN attribute toggles between visible and
 * GONE. The grid reports no extra width or height.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.view.View;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ScreenNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.styles.StylesManager.Style;
import com.torberex.gma.core.android.Log;

public class ScreenGeneroController extends AbstractGeneroGridController {
    private ScreenNode mScreenNode;

    public ScreenGeneroController(ScreenNode aScreenNode) {
        // The grid size comes from the numeric values of the node's width and height.
        super(aScreenNode, aScreenNode.getWidth().getValue(), aScreenNode.getHeight().getValue());

        Log.v("public ScreenGeneroController(screenNode='", aScreenNode, "')");

        mScreenNode = aScreenNode;

        // A default LayoutTransition animates children being added, removed or changed in the
        // grid.
        getGridLayout().setLayoutTransition(new LayoutTransition());
        addViewToParent(mScreenNode, this, getGridLayout());
    }

    @Override
    public void onUpdateStyles(final StylePseudoSelector... args) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", args, "')");
        super.onUpdateStyles(args);
        // Set background color from style.
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(final Status status, final int colorId, final From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == Status.OK) {
                    // Status OK applies the style colour; anything else restores the earlier
                    // background.
                    StyleHelper.applyBackgroundColor(getGridLayout(), colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(getGridLayout(), from);
                }
            }
        }, mScreenNode, getGridLayout(), Style.BACKGROUND);
    }

    @Override
    public AbstractNode getNode() {
        return mScreenNode;
    }

    @Override
    public View getView() {
        return getGridLayout();
    }

    /**
     * Only HIDDEN is handled; any visibility other than VISIBLE removes the grid from layout.
     */
    @Override
    public final void onSetAttribute(final AttributeType aAttributeType) {
        Log.v("public void onSetAttribute(attributeType='", aAttributeType, "')");

        switch (aAttributeType) {
            case HIDDEN:
                getGridLayout().setVisibility(mScreenNode.getAuiHidden() == Visibility.VISIBLE ? View.VISIBLE : View.GONE);
                break;

            default:
                break;
        }
    }

    @Override
    public int getGridExtraWidth() {
        // The screen grid adds no padding to the size it reports.
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }

}
