/*
 * Holds the NAME and HREF attributes of an image-font node as strings, each paired with a flag
 * that becomes true the first time setAttribute assigns it. hasAttribute and getAttribute answer
 * for these two types and pass every other type to AbstractNode. onAdded creates the node's
 * ImageFontController, and getController returns it, or null if onAdded has not yet run.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.ImageFontController;
import com.torberex.gma.core.android.Log;

public final class ImageFontNode extends AbstractNode 
{
    /**
     * Returned by getAttributeTypes; all instances share this one array.
     */
    private final static AttributeType[] mAttributeTypes = new AttributeType[] 
    { 
        AttributeType.NAME, 
        AttributeType.HREF 
    };

    /**
     * Both values default to "", which getAttribute returns until setAttribute assigns them.
     */
    private String mAuiName = "";
    private String mAuiHref = "";

    private boolean mHasAuiName = false;
    private boolean mHasAuiHref = false;

    private ImageFontController mImageFontController;

    public ImageFontNode(Application app, int idRef, AbstractNode parent) 
    {
        super(app, idRef, parent);
        Log.v("public ImageFontNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() 
    {
        return NodeType.IMAGE_FONT;
    }

    @Override
    public AttributeType[] getAttributeTypes() 
    {
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) 
    {
        switch (attr) 
        {
        case NAME:
            return mHasAuiName;
        case HREF:
            return mHasAuiHref;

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
        case HREF:
            return mAuiHref;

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
        case NAME:
            // The value is stored as given with no parsing, so any string, including "", is
            // accepted and sets the flag.
            mAuiName = value;
            mHasAuiName = true;
            break;
        case HREF:
            mAuiHref = value;
            mHasAuiHref = true;
            break;

        default:
            break;
        }
        // Called for every type, including NAME and HREF, so AbstractNode also sees these values.
        super.setAttribute(attr, value);
    }

    public final String getAuiName() 
    {
        return mAuiName;
    }

    public final String getAuiHref() 
    {
        return mAuiHref;
    }

    public final boolean hasAuiName() 
    {
        return mHasAuiName;
    }

    public final boolean hasAuiHref() 
    {
        return mHasAuiHref;
    }

    @Override
    public final void onAdded() 
    {
        Log.v("public void onAdded()");

        // Each call replaces any earlier controller with a new one bound to this node.
        mImageFontController = new ImageFontController(this);
    }

    @Override
    public final ImageFontController getController() 
    {
        return mImageFontController;
    }    
}
