/*
 * Models a top-menu separator that stores four attributes (hidden, name, style, tag), each paired
 * with a flag showing whether it was set. setAttribute updates the local field and flag and then
 * always forwards the pair to AbstractNode, while hasAttribute and getAttribute answer from the
 * local fields and defer other attributes to the base class. Unlike the menu and group nodes,
 * onAdded creates the controller unconditionally, with no navigator-window check, so getController
 * is non-null after that call.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TopMenuSeparatorController;
import com.torberex.gma.core.android.Log;

public final class TopMenuSeparatorNode extends AbstractNode {
    /**
     * Only these four attributes are held locally; the switches below handle each of them.
     */
    private static final AttributeType[]        mAttributeTypes = new AttributeType[] { AttributeType.HIDDEN, AttributeType.NAME, AttributeType.STYLE, AttributeType.TAG };
    private TopMenuSeparatorController          mTopMenuSeparatorController;

    /**
     * The separator starts out VISIBLE with empty strings, and every flag starts false until the
     * matching attribute arrives.
     */
    private Visibility                          mAuiHidden                    = Visibility.VISIBLE;
    private String                              mAuiName                      = "";
    private String                              mAuiStyle                     = "";
    private String                              mAuiTag                       = "";

    private boolean                             mHasAuiHidden                 = false;
    private boolean                             mHasAuiName                   = false;
    private boolean                             mHasAuiStyle                  = false;
    private boolean                             mHasAuiTag                    = false;

    public TopMenuSeparatorNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TopMenuSeparatorNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
	public final NodeType getType() {
        return NodeType.TOP_MENU_SEPARATOR;
    }

    @Override
	public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
	public final boolean hasAttribute(AttributeType attr) {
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
            return super.hasAttribute(attr);
        }
    }

    @Override
	public final String getAttribute(AttributeType attr) {
        switch (attr) {

        case HIDDEN:
            // The string is regenerated from the stored Visibility through getDvmName, not echoed
            // from the value that was set.
            return mAuiHidden.getDvmName();
        case NAME:
            return mAuiName;
        case STYLE:
            return mAuiStyle;
        case TAG:
            return mAuiTag;

        default:
            return super.getAttribute(attr);
        }
    }

    @Override
	public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        switch (attr) {

        case HIDDEN:
            // Conversion happens first, so if fromDvmName throws, neither the flag nor the base
            // class is updated.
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
            break;
        }
        // Runs for handled and unhandled attributes alike, so AbstractNode sees every update.
        super.setAttribute(attr, value);
    }

    // Getters for attribute values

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

    @Override
	public final void onAdded() {
		Log.v("public void onAdded()");
		// The controller is created on every onAdded call; a second call replaces the earlier
		// controller.
		this.mTopMenuSeparatorController = new TopMenuSeparatorController(this);
	}

	@Override
	public TopMenuSeparatorController getController() {
		return this.mTopMenuSeparatorController;
	}

}
