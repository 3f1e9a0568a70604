/*
 * Models a spacer item that stores only NAME and TAG itself. setAttribute saves the raw string,
 * marks it as set and then hands every attribute to the superclass. Reads of any other type go to
 * the superclass. onAdded creates the SpacerItemController that getController returns, so
 * getController gives null until onAdded has run. Both layout flag methods return a fixed value.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.SpacerItemController;
import com.torberex.gma.core.android.Log;

public final class SpacerItemNode extends AbstractNode {

    /**
     * The two entries match the cases in hasAttribute, getAttribute and setAttribute. The array is
     * one static instance shared by every SpacerItemNode.
     */
    private final static AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.NAME,
        AttributeType.TAG
    };

    private String mAuiName = "";
    private String mAuiTag = "";

    private boolean mHasAuiName = false;
    private boolean mHasAuiTag = false;

    /**
     * Stays null until onAdded runs. A second onAdded call replaces it with a new controller.
     */
    private AbstractController mController;

    public SpacerItemNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);

        Log.v("public SpacerItemNode(app='", app,
              "', idRef='", idRef,
              "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.SPACER_ITEM;
    }

    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
        case NAME:
            return mHasAuiName;
        case TAG:
            return mHasAuiTag;
        default:
            break;
        }
        return super.hasAttribute(attr);
    }

    public final String getAttribute(AttributeType attr) {
        switch (attr) {
        case NAME:
            return mAuiName;
        case TAG:
            return mAuiTag;
        default:
            break;
        }
        return super.getAttribute(attr);
    }

    public void setAttribute(AttributeType attr, String value) {

        Log.v("public void setAttribute(attr='", attr,
              "', value='", value, "')");

        // The strings are stored unparsed, so no value can make this method throw before the
        // superclass call, and an empty string still marks the attribute as set.
        switch(attr) {
        case NAME:
            mAuiName = value;
            mHasAuiName = true;
            break;
        case TAG:
            mAuiTag = value;
            mHasAuiTag = true;
            break;
        default:
            break;
        }
        super.setAttribute(attr, value);
    }

    public final String getAuiName() {
        return mAuiName;
    }

    public final String getAuiTag() {
        return mAuiTag;
    }

    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }

    @Override
    public final void onAdded() {
        Log.v("public void onAdded()");
        // The controller is created when the node is added rather than in the constructor, which
        // is why getController returns null before this runs.
        mController = new SpacerItemController(this);
    }

    @Override
    public AbstractController getController() {
        return mController;
    }

    /**
     * Fixed value, the same for width and height, and it does not depend on the stored attributes.
     */
    public int getWidthLayoutFlags() {
        return 32;
    }

    public int getHeightLayoutFlags() {
        return 32;
    }
}
