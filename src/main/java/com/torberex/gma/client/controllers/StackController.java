/*
 * Shows a stack node as the LinearLayout provided by the stack-layout base class and attaches that
 * layout to the parent during construction. Only HIDDEN and STYLE attribute changes are handled:
 * HIDDEN switches the layout between GONE and VISIBLE, and STYLE triggers a restyle that applies
 * only the background color. The layout reports no extra width or height to grid sizing.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.widget.LinearLayout;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.StackNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.core.android.Log;

public class StackController extends AbstractStackLayoutController {

    private final StackNode mStackNode;

    public StackController(StackNode stackNode) {
        super(stackNode);
        Log.v("public StackController(stackNode='", stackNode, "')");

        mStackNode = stackNode;
        addViewToParent(stackNode, StackController.this, getView());
    }

    @Override
    public StackNode getNode() {
        return mStackNode;
    }

    @Override
    public LinearLayout getView() {
        return getStackedLayout();
    }

    @Override
    public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {

            case HIDDEN:
                // Any visibility other than VISIBLE collapses the layout with GONE rather than
                // only hiding it.
                getView().setVisibility(mStackNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case STYLE:
                // Called with no selectors, so the superclass restyle receives an empty array.
                onUpdateStyles();
                break;
        }
    }

    @Override
    public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);

        // Only Style.BACKGROUND is requested. An OK status applies the color, and any other status
        // restores the layout's earlier background for that origin.
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(getStackedLayout(), colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(getStackedLayout(), from);
                }
            }
        }, mStackNode, getStackedLayout(), StylesManager.Style.BACKGROUND);
    }

    /**
     * The layout adds nothing to grid width; its padding is not counted, unlike the spin-edit
     * view's.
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
