package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Implementation of the <b>PhantomEdit</b> node: the widget of a phantom field. Nothing is shown.
 */
public final class PhantomEditNode extends AbstractNode {
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.NAME, AttributeType.TAG,
    };

    /**
     * Defaults until the attribute is received; the matching flag tells a received value from a
     * default, and is never cleared once set.
     */
    private String mAuiName = "";
    private String mAuiTag = "";

    private boolean mHasAuiName = false;
    private boolean mHasAuiTag = false;

    public PhantomEditNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public PhantomEditNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.PHANTOM_EDIT;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case NAME: return mHasAuiName;
            case TAG: return mHasAuiTag;
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes give their defaults: use hasAttribute to tell them apart.
        switch (attr) {
            case NAME: return mAuiName;
            case TAG: return mAuiTag;
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // A value that does not parse throws before the flag is set and before the parent class sees it.
        switch (attr) {
            case NAME: mAuiName = value; mHasAuiName = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
            default: break;
        }
        super.setAttribute(attr, value);
    }

    public final String getAuiName() { return mAuiName; }
    public final String getAuiTag() { return mAuiTag; }

    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
}
