/*
 * Holds the NAME, TAG and TEXT attributes of an item node as strings, each paired with a flag that
 * becomes true the first time setAttribute assigns it. hasAttribute and getAttribute hand any
 * other attribute type to AbstractNode, and setAttribute always forwards to AbstractNode as well.
 * toString returns the TEXT value, so converting an item to a string yields its text, or "" before
 * TEXT is set.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class ItemNode extends AbstractNode 
{
    /**
     * Returned by getAttributeTypes; all instances share this one array.
     */
    private final static AttributeType[] mAttributeTypes = new AttributeType[] 
    { 
        AttributeType.NAME, 
        AttributeType.TAG, 
        AttributeType.TEXT 
    };

    /**
     * Each value defaults to "", which getAttribute returns while the matching flag is still
     * false.
     */
    private String mAuiName = "";
    private String mAuiTag = "";
    private String mAuiText = "";

    private boolean mHasAuiName = false;
    private boolean mHasAuiTag = false;
    private boolean mHasAuiText = false;

    public ItemNode(Application app, int idRef, AbstractNode parent) 
    {
        super(app, idRef, parent);
        Log.v("public ItemNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() 
    {
        return NodeType.ITEM;
    }

    @Override
    public AttributeType[] getAttributeTypes() 
    {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) 
    {
        // Only these three types use this node's flags; every other type is answered by
        // AbstractNode.
        switch (attr) 
        {
        case NAME:
            return mHasAuiName;
        case TAG:
            return mHasAuiTag;
        case TEXT:
            return mHasAuiText;

        default:
            return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) 
    {
        switch (attr) 
        {
        case NAME:
            return mAuiName;
        case TAG:
            return mAuiTag;
        case TEXT:
            return mAuiText;

        default:
            return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) 
    {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) 
        {
        // Stored without parsing, so any string, including "", is accepted and sets the flag.
        case NAME:
            mAuiName = value;
            mHasAuiName = true;
            break;
        case TAG:
            mAuiTag = value;
            mHasAuiTag = true;
            break;
        case TEXT:
            mAuiText = value;
            mHasAuiText = true;
            break;

        default:
            break;
        }
        // Runs for all types, so AbstractNode also receives NAME, TAG and TEXT.
        super.setAttribute(attr, value);
    }

    public final String getAuiName() 
    {
        return mAuiName;
    }

    public final String getAuiTag() 
    {
        return mAuiTag;
    }

    public final String getAuiText() 
    {
        return mAuiText;
    }

    public final boolean hasAuiName() 
    {
        return mHasAuiName;
    }

    public final boolean hasAuiTag() 
    {
        return mHasAuiTag;
    }

    public final boolean hasAuiText() 
    {
        return mHasAuiText;
    }

    @Override
    public String toString() 
    {
        // Returns the TEXT value even when it was never set, giving "" in that case, and never
        // uses NAME or TAG.
        return mAuiText;
    }

}
