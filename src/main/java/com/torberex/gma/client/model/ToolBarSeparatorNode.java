/*
 * Models a toolbar separator that carries four attributes, hidden, name, style and tag, each
 * stored in a field beside a flag that records whether it was assigned. setAttribute stores the
 * string and sets the flag, getAttribute and hasAttribute read them back, and every other
 * attribute kind is handed to the superclass. It defines no onAdded or controller of its own.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class ToolBarSeparatorNode extends AbstractNode {

    /**
     * Constant array of all attributes that can be used in this node.
     */
    private static final AttributeType[] mAttributeTypes = {AttributeType.HIDDEN, AttributeType.NAME,
            AttributeType.STYLE, AttributeType.TAG};

    /**
     * Variable for attribute: hidden.
     */
    private Visibility mAuiHidden = Visibility.VISIBLE;

    /**
     * Variable for attribute: name.
     */
    private String mAuiName = "";

    /**
     * Variable for attribute: style.
     */
    private String mAuiStyle = "";

    /**
     * Variable for attribute: tag.
     */
    private String mAuiTag = "";

    /**
     * Variable to know if the attribute hidden was assigned.
     */
    private boolean mHasAuiHidden = false;

    /**
     * Variable to know if the attribute name was assigned.
     */
    private boolean mHasAuiName = false;

    /**
     * Variable to know if the attribute style was assigned.
     */
    private boolean mHasAuiStyle = false;

    /**
     * Variable to know if the attribute tag was assigned.
     */
    private boolean mHasAuiTag = false;

    public ToolBarSeparatorNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);

        Log.v("public ToolBarSeparatorNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.TOOL_BAR_SEPARATOR;
    }

    /**
     * Returns the shared static array itself, so callers must not modify it.
     */
    @Override
    public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @SuppressWarnings("fallthrough")
    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Kinds other than these four leave the switch through the empty default and are answered
        // by the superclass.
        switch (attr) {
            case HIDDEN:
                return mHasAuiHidden;
            case NAME:
                return mHasAuiName;
            case STYLE:
                return mHasAuiStyle;
            case TAG:
                return mHasAuiTag;
            default:
        }

        return super.hasAttribute(attr);
    }

    @SuppressWarnings("fallthrough")
    @Override
    public final String getAttribute(AttributeType attr) {
        switch (attr) {
            case HIDDEN:
                // Renders the Visibility with getDvmName, the form that fromDvmName reads in
                // setAttribute.
                return mAuiHidden.getDvmName();
            case NAME:
                return mAuiName;
            case STYLE:
                return mAuiStyle;
            case TAG:
                return mAuiTag;
            default:
        }

        return super.getAttribute(attr);
    }

    @SuppressWarnings("fallthrough")
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        // Unlike the other nodes here, no case parses a number, so no input string can make this
        // switch throw from parsing.
        switch (attr) {
            case HIDDEN:
                // The flag becomes true whatever Visibility fromDvmName returns for the given
                // name.
                mAuiHidden = Visibility.fromDvmName(value);
                mHasAuiHidden = true;
                break;

            case NAME:
                mAuiName = value;
                mHasAuiName = true;
                break;

            case STYLE:
                mAuiStyle = value;
                mHasAuiStyle = true;
                break;

            case TAG:
                mAuiTag = value;
                mHasAuiTag = true;
                break;

            default:
        }

        // The superclass sees every attribute, including the four stored above, after the local
        // state is updated.
        super.setAttribute(attr, value);
    }

    /**
     * VISIBLE until a hidden attribute is assigned.
     */
    public final Visibility getAuiHidden() {
        return mAuiHidden;
    }

    public final String getAuiName() {
        return mAuiName;
    }

    public final String getAuiStyle() {
        return mAuiStyle;
    }

    public final String getAuiTag() {
        return mAuiTag;
    }

    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }

    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    public final boolean hasAuiStyle() {
        return mHasAuiStyle;
    }

    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }
}
