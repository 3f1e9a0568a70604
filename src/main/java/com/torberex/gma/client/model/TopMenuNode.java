/*
 * Models a top menu node that stores four attributes (file name, name, style, tag) as strings,
 * each with a flag recording whether it was sent. setAttribute updates the local field and flag
 * and then forwards the pair to AbstractNode, while hasAttribute and getAttribute answer from the
 * local fields and defer other attributes to the base class. onAdded builds the controller unless
 * the menu sits under a navigator window. isGlobal distinguishes menus attached directly to the
 * user interface node.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TopMenuController;
import com.torberex.gma.core.android.Log;

public final class TopMenuNode extends AbstractNode {
    /**
     * The switches below handle exactly these four attributes; any other attribute reaches
     * AbstractNode unchanged.
     */
    private static final AttributeType[]    mAttributeTypes = new AttributeType[] { AttributeType.FILE_NAME, AttributeType.NAME, AttributeType.STYLE, AttributeType.TAG };
    private TopMenuController               mTopMenuController;

    /**
     * Empty-string defaults keep the getters non-null until setAttribute is called; the mHas flags
     * show whether the value was actually sent.
     */
    private String                          mAuiFileName                  = "";
    private String                          mAuiName                      = "";
    private String                          mAuiStyle                     = "";
    private String                          mAuiTag                       = "";

    private boolean                         mHasAuiFileName               = false;
    private boolean                         mHasAuiName                   = false;
    private boolean                         mHasAuiStyle                  = false;
    private boolean                         mHasAuiTag                    = false;

    public TopMenuNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TopMenuNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
	public final NodeType getType() {
        return NodeType.TOP_MENU;
    }

    @Override
	public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
	public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {

        case FILE_NAME:
            return mHasAuiFileName;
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

        case FILE_NAME:
            return mAuiFileName;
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
        // Strings are stored exactly as given, including null or empty ones, and the flag is
        // raised even when the value equals the default.
        switch (attr) {

        case FILE_NAME:
            mAuiFileName = value;
            mHasAuiFileName = true;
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
        // Forwarded for every attribute, so the base class sees the four handled here too.
        super.setAttribute(attr, value);
    }

    // Getters for attribute values

    public final String getAuiFileName() {
        return mAuiFileName;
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

    public final boolean hasAuiFileName() {
        return mHasAuiFileName;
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
    	
    	// The controller is skipped only when a WindowNode ancestor exists and its window type is
    	// NAVIGATOR; with no window ancestor it is still created.
    	WindowNode windowNode = getAncestor(WindowNode.class);
    	if (windowNode != null) {
    		if (windowNode.getAuiWindowType() == WindowType.NAVIGATOR) {
    			// We ignore navigator elements.
    			return;
    		}
    	}
		
		// Until onAdded runs, and permanently under a navigator window, getController returns
		// null.
		this.mTopMenuController = new TopMenuController(this);
	}

	@Override
	public TopMenuController getController() {
		return this.mTopMenuController;
	}

    /**
     * Returns whether or not this topmenu has a global scope.
     * @return true if the topmenu is global, false otherwise
     */
    public boolean isGlobal() {
    	// Only the direct parent is checked: a topmenu under a window, or one nested more deeply
    	// below a UserInterfaceNode, reports false.
    	return (getParent() instanceof UserInterfaceNode);
    }
}
