/*
 * Holds the state of one tree item (expanded, has children, row), parsed from the integer strings
 * given to setAttribute and returned by getAttribute as "1"/"0" or decimal text. Each value has a
 * flag that records whether it was ever set. Other attributes fall through to AbstractNode, and
 * this class overrides neither onAdded nor getController.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class TreeItemNode extends AbstractNode {
    /**
     * These three attributes are parsed locally; any other attribute is handled only by the base
     * class.
     */
    private static final AttributeType[]        mAttributeTypes = new AttributeType[] { AttributeType.EXPANDED, AttributeType.HAS_CHILDREN, AttributeType.ROW };
    /**
     * Defaults are collapsed, no children and row 0, and every mHas flag starts false until the
     * attribute is sent.
     */
    private boolean                             mAuiExpanded                  = false;
    private boolean                             mAuiHasChildren               = false;
    private int                                 mAuiRow                       = 0;
    private boolean                             mHasAuiExpanded               = false;
    private boolean                             mHasAuiHasChildren            = false;
    private boolean                             mHasAuiRow                    = false;

    public TreeItemNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TreeItemNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
	public final NodeType getType() {
        return NodeType.TREE_ITEM;
    }

    @Override
	public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
	public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {

        case EXPANDED:
            return mHasAuiExpanded;
        case HAS_CHILDREN:
            return mHasAuiHasChildren;
        case ROW:
            return mHasAuiRow;

        default:
            return super.hasAttribute(attr);
        }
    }

    @Override
	public final String getAttribute(AttributeType attr) {
        switch (attr) {

        case EXPANDED:
            // A stored true is always reported as "1", so sending "5" and then reading it back
            // gives "1".
            return (mAuiExpanded ? "1" : "0");
        case HAS_CHILDREN:
            return (mAuiHasChildren ? "1" : "0");
        case ROW:
            return Integer.toString(mAuiRow);

        default:
            return super.getAttribute(attr);
        }
    }

    @Override
	public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        switch (attr) {

        case EXPANDED:
            // Non-numeric text makes parseInt throw before anything is assigned, leaving the
            // field, the flag and the base class untouched; any nonzero number counts as expanded.
            mAuiExpanded = (Integer.parseInt(value) != 0);
            mHasAuiExpanded = true;
            break;
        case HAS_CHILDREN:
            mAuiHasChildren = (Integer.parseInt(value) != 0);
            mHasAuiHasChildren = true;
            break;
        case ROW:
            // The row is taken as a plain int, so negative values such as "-1" are accepted
            // unchanged.
            mAuiRow = Integer.parseInt(value);
            mHasAuiRow = true;
            break;

        default:
            break;
        }
        // Reached only after parsing succeeds, and reached for every attribute, so the base class
        // sees each value that parses as well as every unhandled attribute.
        super.setAttribute(attr, value);
    }

    public final boolean isAuiExpanded() {
        return mAuiExpanded;
    }
    public final boolean isAuiHasChildren() {
        return mAuiHasChildren;
    }
    public final int getAuiRow() {
        return mAuiRow;
    }

    public final boolean hasAuiExpanded() {
        return mHasAuiExpanded;
    }
    public final boolean hasAuiHasChildren() {
        return mHasAuiHasChildren;
    }
    public final boolean hasAuiRow() {
        return mHasAuiRow;
    }

}
