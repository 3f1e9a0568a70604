package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Action default list node
 */
public final class ActionDefaultListNode extends AbstractNode {

    /**
     * List of attributes contained by the node
     */
    private static final AttributeType[] mAttributeTypes = {AttributeType.FILE_NAME,
            AttributeType.NAME,
            AttributeType.TAG};

    /**
     * All three values default to an empty string. The separate has-flags distinguish "never set"
     * from "set to empty".
     */
    private String mAuiFileName = "";

    private String mAuiName = "";

    private String mAuiTag = "";

    private boolean mHasAuiFileName = false;

    private boolean mHasAuiName = false;

    private boolean mHasAuiTag = false;

    /**
     * Constructor for ActionDefaultListNode
     *
     * @param application       reference to the application (for instance used to access some configuration)
     * @param id                id of the node
     * @param parentNode        parent node
     */
    public ActionDefaultListNode(Application application, int id, AbstractNode parentNode) {
        super(application, id, parentNode);
        Log.v("public ActionDefaultListNode(app='",application,"', idRef='",id,"', parent='",parentNode,"')");
    }

    /**
     * Get the node type
     *
     * @return the node type
     */
    @Override
    public final NodeType getType() {
        return NodeType.ACTION_DEFAULT_LIST;
    }

    /**
     * Get a table of attributes that be can set by the server using this node
     *
     * @return The list of settable attributes
     */
    @Override
    public AttributeType[] getAttributeTypes() {
        // This returns the shared static array, so callers must not modify it.
        return mAttributeTypes;
    }

    /**
     * Check if a given attribute was set on this node.
     *
     * @param attr attribute to check
     * @return <code>true</code> if the attribute was set, <code>false</code> otherwise
     */
    @Override
    public final boolean hasAttribute(AttributeType attr) {
        // Only the three attributes listed in mAttributeTypes are tracked here. Anything else is
        // answered by the base class.
        switch (attr) {
        case FILE_NAME:
            return this.mHasAuiFileName;
       case NAME:
            return this.mHasAuiName;
       case TAG:
            return this.mHasAuiTag;
            default:
            return super.hasAttribute(attr);
        }
    }

    /**
     * Get the value of an attribute that is set on this node. The {@link #hasAttribute hasAttribute()} method should be used first prior to calling this
     * method.
     *
     * @param attr attribute to get
     * @return The value of the attribute.
     */
    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes return an empty string rather than null. Use hasAttribute to tell them
        // apart.
        switch (attr) {
        case FILE_NAME:
            return this.mAuiFileName;
        case NAME:
            return this.mAuiName;
        case TAG:
            return this.mAuiTag;
            default:
            return super.getAttribute(attr);
        }
    }

    /**
     * Set the value of an attribute on a node.
     *
     * @param attr  attribute type
     * @param value value of the attribute
     */
    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='",attr,"', value='",value,"')");
        // The value is stored as given, and its has-flag becomes true even if the value is empty.
        switch (attr) {
        case FILE_NAME:
            this.mAuiFileName = value;
            this.mHasAuiFileName = true;
            break;
        case NAME:
            this.mAuiName = value;
            this.mHasAuiName = true;
            break;
        case TAG:
            this.mAuiTag = value;
            this.mHasAuiTag = true;
            break;
            default:
            break;
        }
        // The base class receives every attribute, including the three stored above.
        super.setAttribute(attr, value);
    }

    /**
     * Gets the file name attribute.
     *
     * @return the file name
     */
    public final String getAuiFileName() {
        return mAuiFileName;
    }
    
    /**
     * Gets the name attribute.
     *
     * @return name
     */
    public final String getAuiName() {
        return mAuiName;
    }
    
    /**
     * Gets the tag attribute.
     *
     * @return tag
     */
    public final String getAuiTag() {
        return mAuiTag;
    }

    /**
     * Check mHasAuiFileName have been set.
     *
     * @return hasAuiFileName
     */
    public final boolean hasAuiFileName() {
        return mHasAuiFileName;
    }

    /**
     * Check mHasAuiName have been set.
     *
     * @return hasAuiName
     */
    public final boolean hasAuiName() {
        return mHasAuiName;
    }

    /**
     * Check mHasAuiTag have been set.
     *
     * @return hasAuiTag
     */
    public final boolean hasAuiTag() {
        return mHasAuiTag;
    }
}
