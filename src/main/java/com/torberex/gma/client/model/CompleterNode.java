package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.CompleterController;
import com.torberex.gma.core.android.Log;

/**
 * Implementation of the <b>Completer</b> node: the proposals (Item children, SIZE of them) shown
 * while typing in its parent Edit or ButtonEdit.
 */
public final class CompleterNode extends AbstractNode {
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.SIZE,
    };

    /**
     * Defaults until the attribute is received; the matching flag tells a received value from a
     * default, and is never cleared once set.
     */
    private int mAuiSize = 0;

    private boolean mHasAuiSize = false;

    public CompleterNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public CompleterNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.COMPLETER;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case SIZE: return mHasAuiSize;
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes give their defaults: use hasAttribute to tell them apart.
        switch (attr) {
            case SIZE: return Integer.toString(mAuiSize);
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // A value that does not parse throws before the flag is set and before the parent class sees it.
        switch (attr) {
            case SIZE: mAuiSize = Integer.parseInt(value); mHasAuiSize = true; break;
            default: break;
        }
        super.setAttribute(attr, value);
    }

    public final int getAuiSize() { return mAuiSize; }

    public final boolean hasAuiSize() { return mHasAuiSize; }

    private CompleterController mController;

    /**
     * The completer plugs into the edit text of its field's controller, which exists for a field
     * of a form (not for the values of a table or scroll grid).
     */
    @Override
    public void onAdded() {
        Log.v("public void onAdded()");
        if ((getParent() instanceof ICompletableNode) && (((ICompletableNode) getParent()).getController() != null)) {
            mController = new CompleterController(this, (ICompletableNode) getParent());
        }
    }

    @Override
    public CompleterController getController() {
        return mController;
    }
}
