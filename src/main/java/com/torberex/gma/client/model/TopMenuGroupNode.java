/*
 * Holds the seven display attributes of a top-menu group in the model tree, each stored as a value
 * plus a flag that records whether it was ever set. Values arrive through setAttribute, which
 * stores the local copy, raises the flag and then passes the same pair on to the base class.
 * hasAttribute and getAttribute read the values back as strings and defer any other attribute to
 * AbstractNode. The controller exists only after onAdded has run, and it is not created when the
 * group sits under a navigator window.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TopMenuGroupController;
import com.torberex.gma.core.android.Log;

public final class TopMenuGroupNode extends AbstractNode {
    /**
     * Attributes this node keeps in its own fields; the switches in hasAttribute, getAttribute and
     * setAttribute cover exactly these seven.
     */
    private static final AttributeType[]        mAttributeTypes = new AttributeType[] { AttributeType.COMMENT, AttributeType.HIDDEN, AttributeType.IMAGE, AttributeType.NAME, AttributeType.STYLE, AttributeType.TAG, AttributeType.TEXT };
    private TopMenuGroupController              mTopMenuGroupController;

    /**
     * Defaults are empty strings and VISIBLE, so the getters return usable values before any
     * setAttribute call; the matching mHas flags tell such a default apart from an explicitly sent
     * empty value.
     */
    private String                              mAuiComment                   = "";
    private Visibility                          mAuiHidden                    = Visibility.VISIBLE;
    private String                              mAuiImage                     = "";
    private String                              mAuiName                      = "";
    private String                              mAuiStyle                     = "";
    private String                              mAuiTag                       = "";
    private String                              mAuiText                      = "";

    /**
     * Each flag becomes true on the first setAttribute for its attribute and is never cleared in
     * this class.
     */
    private boolean                             mHasAuiComment                = false;
    private boolean                             mHasAuiHidden                 = false;
    private boolean                             mHasAuiImage                  = false;
    private boolean                             mHasAuiName                   = false;
    private boolean                             mHasAuiStyle                  = false;
    private boolean                             mHasAuiTag                    = false;
    private boolean                             mHasAuiText                   = false;

    public TopMenuGroupNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public TopMenuGroupNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
	public final NodeType getType() {
        return NodeType.TOP_MENU_GROUP;
    }

    @Override
	public AttributeType[] getAttributeTypes() {
        return mAttributeTypes;
    }

    @Override
	public final boolean hasAttribute(AttributeType attr) {
        // Any attribute outside the seven falls through to AbstractNode, so the answer for it
        // depends on the base class.
        switch (attr) {
        case COMMENT:
            return mHasAuiComment;
        case HIDDEN:
            return mHasAuiHidden;
        case IMAGE:
            return mHasAuiImage;
        case NAME:
            return mHasAuiName;
        case STYLE:
            return mHasAuiStyle;
        case TAG:
            return mHasAuiTag;
        case TEXT:
            return mHasAuiText;

        default:
            return super.hasAttribute(attr);
        }
    }

    @Override
	public final String getAttribute(AttributeType attr) {
        switch (attr) {
        case COMMENT:
            return mAuiComment;
        case HIDDEN:
            // HIDDEN is kept as a Visibility, so the returned string comes from getDvmName on the
            // parsed value, not from the text that was originally passed in.
            return mAuiHidden.getDvmName();
        case IMAGE:
            return mAuiImage;
        case NAME:
            return mAuiName;
        case STYLE:
            return mAuiStyle;
        case TAG:
            return mAuiTag;
        case TEXT:
            return mAuiText;

        default:
            return super.getAttribute(attr);
        }
    }

    @Override
	public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

        switch (attr) {
        case COMMENT:
            mAuiComment = value;
            mHasAuiComment = true;
            break;
        case HIDDEN:
            // The value is converted before the flag is set; if fromDvmName throws, the flag stays
            // false and the base class never sees the value.
            mAuiHidden = Visibility.fromDvmName(value);
            mHasAuiHidden = true;
            break;
        case IMAGE:
            mAuiImage = value;
            mHasAuiImage = true;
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
        case TEXT:
            mAuiText = value;
            mHasAuiText = true;
            break;

        default:
            break;
        }
        // This runs for every attribute, including the seven handled above, so the base class
        // records each update as well as the ones this node ignores.
        super.setAttribute(attr, value);
    }

    public final String getAuiComment() {
        return mAuiComment;
    }

    public final Visibility getAuiHidden() {
        return mAuiHidden;
    }

    public final String getAuiImage() {
        return mAuiImage;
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

    public final String getAuiText() {
        return mAuiText;
    }

    public final boolean hasAuiComment() {
        return mHasAuiComment;
    }

    public final boolean hasAuiHidden() {
        return mHasAuiHidden;
    }

    public final boolean hasAuiImage() {
        return mHasAuiImage;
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

    public final boolean hasAuiText() {
        return mHasAuiText;
    }

    @Override
	public final void onAdded() {
    	Log.v("public void onAdded()");

    	// A group with no WindowNode ancestor still gets a controller; only a navigator window
    	// suppresses it.
    	WindowNode windowNode = getAncestor(WindowNode.class);
    	if (windowNode != null) {
    		if (windowNode.getAuiWindowType() == WindowType.NAVIGATOR) {
    			// We ignore navigator elements.
    			return;
    		}
    	}
		
		// The controller is created here rather than in the constructor, so getController returns
		// null until onAdded runs and stays null for groups inside a navigator window.
		this.mTopMenuGroupController = new TopMenuGroupController(this);
	}

	@Override
	public TopMenuGroupController getController() {
		return this.mTopMenuGroupController;
	}

}
