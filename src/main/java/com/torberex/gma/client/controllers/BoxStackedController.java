/*
 * Shows the children of a box node stacked in the LinearLayout supplied by the
 * AbstractStackLayoutController base, and attaches that layout to its parent on construction. On
 * top of the base, it adds background-color styling and visibility handling on that same layout,
 * and it contributes no extra grid size.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.widget.LinearLayout;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.BoxNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.core.android.Log;

public class BoxStackedController extends AbstractStackLayoutController {
    private BoxNode mBoxNode;

    public BoxStackedController(BoxNode boxNode) {
        super(boxNode);
        Log.v("public BoxStackedController(boxNode='", boxNode, "')");
        mBoxNode = boxNode;
        addViewToParent(boxNode, this, getView());
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);
        // Only the background style is applied. An OK status sets the resolved color on the
        // stacked layout; any other status restores its background through StyleHelper for that
        // source.
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK)
                    StyleHelper.applyBackgroundColor(BoxStackedController.this.getView(), colorId, from);
                else
                    StyleHelper.restoreBackgroundColor(BoxStackedController.this.getView(), from);
            }
        }, mBoxNode, getView(), StylesManager.Style.BACKGROUND);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final LinearLayout getView() {
        return getStackedLayout();
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        // HIDDEN hides the layout for any value other than VISIBLE. HIDDEN and STYLE then trigger
        // a restyle, while other attributes return early.
        switch (attributeType) {
            case HIDDEN:
                if (mBoxNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
                    getView().setVisibility(View.GONE);
                } else {
                    getView().setVisibility(View.VISIBLE);
                }
                break;
            case STYLE:
                break;
            default:
                return;
        }
        onUpdateStyles();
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
