/*
 * Controls a separator in the top menu through its view. onSetAttribute reacts only to HIDDEN,
 * getView exposes the view, and onRemoved detaches it through the base class helper.
 */
package com.torberex.gma.client.controllers;

import android.view.View;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.TopMenuSeparatorNode;
import com.torberex.gma.core.android.Log;

public class TopMenuSeparatorController extends AbstractController {
    private TopMenuSeparatorNode mTopMenuSeparatorNode;
    /**
     * May be null. HIDDEN handling checks for null before using the view.
     */
    private View mView;

    public TopMenuSeparatorController(TopMenuSeparatorNode topMenuSeparatorNode) {
        super(topMenuSeparatorNode);
        Log.v("public TopMenuSeparatorController(topMenuSeparatorNode='", topMenuSeparatorNode, "')");
        mTopMenuSeparatorNode = topMenuSeparatorNode;
    }

    @Override
    public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case HIDDEN:
                // Only VISIBLE shows the separator. Other values use GONE, so it takes no layout
                // space. A separator of the navigation menu has no view of its own.
                if (mView == null) {
                    break;
                }
                if (mTopMenuSeparatorNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE) {
                    mView.setVisibility(View.VISIBLE);
                } else {
                    mView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the separator's view, or null when it has none.
     */
    @Override
    public View getView() {
        return mView;
    }

    /**
     * Passes the node and its view, which may be null, to the base class removal helper.
     */
    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");
        removeViewFromParent(mTopMenuSeparatorNode, mView);
    }
}
