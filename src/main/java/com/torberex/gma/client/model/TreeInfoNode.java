/*
 * Holds two tree-info attributes, a current parent row number and a has-children flag, parsed from
 * the integer strings passed to setAttribute. getAttribute turns them back into decimal text and
 * "1" or "0", and each value has a flag recording whether it was ever set. Other attributes are
 * left to AbstractNode, and onAdded only logs, so this node creates no controller.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class TreeInfoNode extends AbstractNode {
    /**
     * Only these two attributes are parsed locally; all others pass straight through to the base
     * class.
     */
    private static final AttributeType[]        mAttributeTypes = new AttributeType[] { AttributeType.CURRENT_PARENT_ROW, AttributeType.HAS_CHILDREN };

    private int                                 mAuiCurrentParentRow          = 0;
    private boolean                             mAuiHasChildren               = false;

    private boolean                             mHasAuiCurrentParentRow       = false;
    private boolean                             mHasAuiHasChildren            = false;

    public TreeInfoNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TreeInfoNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
	public final NodeType getType() {
        return NodeType.TREE_INFO;
    }

    @Override
	public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
	public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {

        case CURRENT_PARENT_ROW:
            return mHasAuiCurrentParentRow;
        case HAS_CHILDREN:
            return mHasAuiHasChildren;

        default:
            return super.hasAttribute(attr);
        }
    }

    @Override
	public final String getAttribute(AttributeType attr) {
        switch (attr) {

        case CURRENT_PARENT_ROW:
            // The int is rendered in decimal, so a value set as "007" reads back as "7".
            return Integer.toString(mAuiCurrentParentRow);
        case HAS_CHILDREN:
            // The boolean is always reported as "1" or "0", whatever nonzero number was originally
            // sent.
            return (mAuiHasChildren ? "1" : "0");

        default:
            return super.getAttribute(attr);
        }
    }

    @Override
	public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        switch (attr) {

        case CURRENT_PARENT_ROW:
            // parseInt throws NumberFormatException for text such as "" or "abc"; because it
            // throws before the assignments, the field, the flag and the base class all stay
            // unchanged.
            mAuiCurrentParentRow = Integer.parseInt(value);
            mHasAuiCurrentParentRow = true;
            break;
        case HAS_CHILDREN:
            // Any nonzero integer counts as true: "2" and "-1" both give true, and "0" gives
            // false.
            mAuiHasChildren = (Integer.parseInt(value) != 0);
            mHasAuiHasChildren = true;
            break;

        default:
            break;
        }
        super.setAttribute(attr, value);
    }

    public final int getAuiCurrentParentRow() {
        return mAuiCurrentParentRow;
    }
    public final boolean isAuiHasChildren() {
        return mAuiHasChildren;
    }

    public final boolean hasAuiCurrentParentRow() {
        return mHasAuiCurrentParentRow;
    }
    public final boolean hasAuiHasChildren() {
        return mHasAuiHasChildren;
    }

	@Override
	public void onAdded() {
		Log.v("public void onAdded()");
	}

}
