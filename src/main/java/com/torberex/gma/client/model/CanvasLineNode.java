/*
 * Keeps the attributes of one line on a canvas as received in string form. setAttribute parses the
 * four coordinates as int and stores the other values unchanged, raises the matching flag and then
 * passes the call on to AbstractNode. hasAttribute and getAttribute answer from the same fields
 * and defer to AbstractNode for attribute types not listed here. Until any coordinate arrives all
 * four are 0, so the typed getters describe a line of length zero at the origin.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Line Canvas View node (SDL: CANVAS_LINE): from START_X, START_Y to END_X, END_Y.
 */
public final class CanvasLineNode extends AbstractNode {
    /**
     * Must stay in step with the three switches below: each listed type has a field, a flag and a
     * case in each, and a type missing from them goes to AbstractNode.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.ACCELERATOR_KEY1, AttributeType.ACCELERATOR_KEY3, AttributeType.COMMENT,
        AttributeType.END_X, AttributeType.END_Y, AttributeType.FILL_COLOR, AttributeType.NAME,
        AttributeType.START_X, AttributeType.START_Y, AttributeType.TAG,
    };

    /**
     * Defaults until the attribute is received; the matching flag tells a received value from a
     * default, and is never cleared once set.
     */
    private String mAuiAcceleratorKey1 = "";
    private String mAuiAcceleratorKey3 = "";
    private String mAuiComment = "";
    private int mAuiEndX = 0;
    private int mAuiEndY = 0;
    private String mAuiFillColor = "";
    private String mAuiName = "";
    private int mAuiStartX = 0;
    private int mAuiStartY = 0;
    private String mAuiTag = "";

    private boolean mHasAuiAcceleratorKey1 = false;
    private boolean mHasAuiAcceleratorKey3 = false;
    private boolean mHasAuiComment = false;
    private boolean mHasAuiEndX = false;
    private boolean mHasAuiEndY = false;
    private boolean mHasAuiFillColor = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiStartX = false;
    private boolean mHasAuiStartY = false;
    private boolean mHasAuiTag = false;

    /**
     * Stores nothing of its own beyond the field defaults; the arguments go to AbstractNode and to
     * the log.
     */
    public CanvasLineNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public CanvasLineNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.CANVAS_LINE;
    }

    /**
     * Every call returns the one static array shared by all line nodes.
     */
    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Asks only the flag, not the value: a coordinate received as "0" answers true, while the
        // same value as a default answers false.
        switch (attr) {
            case ACCELERATOR_KEY1: return mHasAuiAcceleratorKey1;
            case ACCELERATOR_KEY3: return mHasAuiAcceleratorKey3;
            case COMMENT: return mHasAuiComment;
            case END_X: return mHasAuiEndX;
            case END_Y: return mHasAuiEndY;
            case FILL_COLOR: return mHasAuiFillColor;
            case NAME: return mHasAuiName;
            case START_X: return mHasAuiStartX;
            case START_Y: return mHasAuiStartY;
            case TAG: return mHasAuiTag;
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes give their defaults: use hasAttribute to tell them apart.
        switch (attr) {
            case ACCELERATOR_KEY1: return mAuiAcceleratorKey1;
            case ACCELERATOR_KEY3: return mAuiAcceleratorKey3;
            case COMMENT: return mAuiComment;
            // Coordinates are turned back into decimal text, so a received "007" reads back as
            // "7".
            case END_X: return Integer.toString(mAuiEndX);
            case END_Y: return Integer.toString(mAuiEndY);
            case FILL_COLOR: return mAuiFillColor;
            case NAME: return mAuiName;
            case START_X: return Integer.toString(mAuiStartX);
            case START_Y: return Integer.toString(mAuiStartY);
            case TAG: return mAuiTag;
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // A value that does not parse throws before the flag is set and before the parent class sees it.
        switch (attr) {
            case ACCELERATOR_KEY1: mAuiAcceleratorKey1 = value; mHasAuiAcceleratorKey1 = true; break;
            case ACCELERATOR_KEY3: mAuiAcceleratorKey3 = value; mHasAuiAcceleratorKey3 = true; break;
            case COMMENT: mAuiComment = value; mHasAuiComment = true; break;
            // Any int is accepted, negatives included, and END may be less than START; a value
            // outside int range such as "2147483648" throws NumberFormatException before the field
            // or flag changes.
            case END_X: mAuiEndX = Integer.parseInt(value); mHasAuiEndX = true; break;
            case END_Y: mAuiEndY = Integer.parseInt(value); mHasAuiEndY = true; break;
            case FILL_COLOR: mAuiFillColor = value; mHasAuiFillColor = true; break;
            case NAME: mAuiName = value; mHasAuiName = true; break;
            case START_X: mAuiStartX = Integer.parseInt(value); mHasAuiStartX = true; break;
            case START_Y: mAuiStartY = Integer.parseInt(value); mHasAuiStartY = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
            // Types without a case are not kept here; only AbstractNode receives them.
            default: break;
        }
        // Reached for every type this class stores as well, unless a parse above has thrown.
        super.setAttribute(attr, value);
    }

    public final String getAuiAcceleratorKey1() { return mAuiAcceleratorKey1; }
    public final String getAuiAcceleratorKey3() { return mAuiAcceleratorKey3; }
    public final String getAuiComment() { return mAuiComment; }
    public final int getAuiEndX() { return mAuiEndX; }
    public final int getAuiEndY() { return mAuiEndY; }
    public final String getAuiFillColor() { return mAuiFillColor; }
    public final String getAuiName() { return mAuiName; }
    public final int getAuiStartX() { return mAuiStartX; }
    public final int getAuiStartY() { return mAuiStartY; }
    public final String getAuiTag() { return mAuiTag; }

    /**
     * A flag set by an earlier value stays true when a later setAttribute replaces the value, so
     * the last received value wins.
     */
    public final boolean hasAuiAcceleratorKey1() { return mHasAuiAcceleratorKey1; }
    public final boolean hasAuiAcceleratorKey3() { return mHasAuiAcceleratorKey3; }
    public final boolean hasAuiComment() { return mHasAuiComment; }
    public final boolean hasAuiEndX() { return mHasAuiEndX; }
    public final boolean hasAuiEndY() { return mHasAuiEndY; }
    public final boolean hasAuiFillColor() { return mHasAuiFillColor; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiStartX() { return mHasAuiStartX; }
    public final boolean hasAuiStartY() { return mHasAuiStartY; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
}
