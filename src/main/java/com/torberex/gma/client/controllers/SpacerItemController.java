/*
 * Creates an empty SpacerItemView for a spacer node and attaches it to the parent view in the
 * constructor. It exposes that view and adds no extra width or height to grid sizing.
 */
package com.torberex.gma.client.controllers;

import com.torberex.gma.client.model.SpacerItemNode;
import com.torberex.gma.client.widgets.SpacerItemView;
import com.torberex.gma.core.android.Log;

public class SpacerItemController extends AbstractLayoutableController {
    private final SpacerItemView         mSpacerItemView;

    public SpacerItemController(final SpacerItemNode spacerItemNode) {
        super(spacerItemNode);

        Log.v("public SpacerItemController(spacerItemNode=\'", spacerItemNode, "\')");

        mSpacerItemView = new SpacerItemView(getActivity());

        addViewToParent(spacerItemNode, this, mSpacerItemView);
    }

    @Override
    public SpacerItemView getView() {
        return mSpacerItemView;
    }

    /**
     * A spacer needs no padding or margin beyond its own size, so both extras are 0.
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
