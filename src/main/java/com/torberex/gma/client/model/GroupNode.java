/*
 * Models a grid-layout group node in the client UI tree. Each supported attribute is held as a
 * typed value plus a flag recording whether it was ever set. setAttribute parses incoming strings
 * into those fields and then hands them to the superclass, while getAttribute and hasAttribute
 * read them back and defer any other type to the superclass. When the node is added, a controller
 * is created unless the node sits inside a navigator window, and its type depends on whether the
 * node is in a stacked layout. Width and height come from an explicit size, then a grid size, then
 * the extent of the children.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.GroupGeneroController;
import com.torberex.gma.client.controllers.GroupStackedController;
import com.torberex.gma.core.android.Log;

public final class GroupNode extends AbstractGridLayoutableNode implements IStackLayoutableNode {

    /**
     * Attribute types this node reports as supported. getAttributeTypes returns this same static
     * array instance to every caller, and its entries match the cases handled in hasAttribute,
     * getAttribute and setAttribute.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
    		AttributeType.COMMENT,
    		AttributeType.FONT_PITCH,
    		AttributeType.GRID_CHILDREN_IN_PARENT,
    		AttributeType.GRID_HEIGHT,
    		AttributeType.GRID_WIDTH,
    		AttributeType.HEIGHT,
    		AttributeType.HIDDEN,
    		AttributeType.NAME,
    		AttributeType.POS_X,
    		AttributeType.POS_Y,
    		AttributeType.SAMPLE,
    		AttributeType.STYLE,
    		AttributeType.TAG,
    		AttributeType.TEXT,
    		AttributeType.WIDTH,
    };

    public GroupNode(Application app, int idRef, AbstractNode parent) {

        super(app, idRef, parent);
        Log.v("public GroupNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    /**
     * Set only by createController. When onAdded skips creation for a navigator window, this stays
     * null, so getController returns null unless createController is called some other way.
     */
    private AbstractController mGroupController;

    @Override
    public final NodeType getType() {
 
        return NodeType.GROUP;
    }

    @Override
    public AttributeType[] getAttributeTypes() {

        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
    	
    	// The has-flags start false and only setAttribute sets them true. No shown code resets
    	// them, so once an attribute is assigned it keeps reporting as present even if later set
    	// to an empty string.
    	switch (attr) {
			case COMMENT: return mHasAuiComment;
			case FONT_PITCH: return mHasAuiFontPitch;
			case GRID_CHILDREN_IN_PARENT: return mHasAuiGridChildrenInParent;
			case GRID_HEIGHT: return mHasAuiGridHeight;
			case GRID_WIDTH: return mHasAuiGridWidth;
			case HEIGHT: return mHasAuiHeight;
			case HIDDEN: return mHasAuiHidden;
			case NAME: return mHasAuiName;
			case POS_X: return mHasAuiPosX;
			case POS_Y: return mHasAuiPosY;
			case SAMPLE: return mHasAuiSample;
			case STYLE: return mHasAuiStyle;
			case TAG: return mHasAuiTag;
			case TEXT: return mHasAuiText;
			case WIDTH: return mHasAuiWidth;
			default: return super.hasAttribute(attr);
    	}
    }
    
    @Override
    public final String getAttribute(AttributeType attr) {
		
    	// Typed fields are turned back into strings here: the boolean becomes "1" or "0", integers
    	// go through Integer.toString, and the pitch and visibility values use their DVM names. An
    	// unset attribute yields its field default, such as "" or "1", rather than null.
    	switch (attr) {
			case COMMENT: return mAuiComment;
			case FONT_PITCH: return mAuiFontPitch.getDvmName();
			case GRID_CHILDREN_IN_PARENT: return mAuiGridChildrenInParent ? "1" : "0";
			case GRID_HEIGHT: return Integer.toString(mAuiGridHeight);
			case GRID_WIDTH: return Integer.toString(mAuiGridWidth);
			case HEIGHT: return mAuiHeight.toString();
			case HIDDEN: return mAuiHidden.getDvmName();
			case NAME: return mAuiName;
			case POS_X: return Integer.toString(mAuiPosX);
			case POS_Y: return Integer.toString(mAuiPosY);
			case SAMPLE: return mAuiSample;
			case STYLE: return mAuiStyle;
			case TAG: return mAuiTag;
			case TEXT: return mAuiText;
			case WIDTH: return mAuiWidth.toString();
			default: return super.getAttribute(attr);
    	}
    }
    
    @Override
    public void setAttribute(AttributeType attr, String value) {

        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        
    	// Numeric cases use Integer.parseInt, so a non-numeric value throws NumberFormatException
    	// before the has-flag is set. GRID_CHILDREN_IN_PARENT treats any non-zero integer, for
    	// example "2" or "-1", as true. Types not listed here change no local field.
    	switch (attr) {
			case COMMENT: mAuiComment = value; mHasAuiComment = true; break;
			case FONT_PITCH: mAuiFontPitch = FontPitch.fromDvmName(value); mHasAuiFontPitch = true; break;
			case GRID_CHILDREN_IN_PARENT: mAuiGridChildrenInParent = Integer.parseInt(value) != 0; mHasAuiGridChildrenInParent = true; break;
			case GRID_HEIGHT: mAuiGridHeight = Integer.parseInt(value); mHasAuiGridHeight = true; break;
			case GRID_WIDTH: mAuiGridWidth = Integer.parseInt(value); mHasAuiGridWidth = true; break;
			case HEIGHT: mAuiHeight = new SizeAttribute(value); mHasAuiHeight = true; break;
			case HIDDEN: mAuiHidden = Visibility.fromDvmName(value); mHasAuiHidden = true; break;
			case NAME: mAuiName = value; mHasAuiName = true; break;
			case POS_X: mAuiPosX = Integer.parseInt(value); mHasAuiPosX = true; break;
			case POS_Y: mAuiPosY = Integer.parseInt(value); mHasAuiPosY = true; break;
			case SAMPLE: mAuiSample = value; mHasAuiSample = true; break;
			case STYLE: mAuiStyle = value; mHasAuiStyle = true; break;
			case TAG: mAuiTag = value; mHasAuiTag = true; break;
			case TEXT: mAuiText = value; mHasAuiText = true; break;
			case WIDTH: mAuiWidth = new SizeAttribute(value); mHasAuiWidth = true; break;
    	}
    	// Runs for every attribute, including those handled above, after the local fields are
    	// updated, so the superclass sees each value too.
    	super.setAttribute(attr, value);
    }

    // COMMENT
    private String mAuiComment = "";
    public final String getAuiComment() {
    	
    	return mAuiComment;
    }
	private boolean mHasAuiComment = false;
	public final boolean hasAuiComment() {
		
		return mHasAuiComment;
	}

    // FONT_PITCH
    private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
    public final FontPitch getAuiFontPitch() {
    	
    	return mAuiFontPitch;
    }
	private boolean mHasAuiFontPitch = false;
	public final boolean hasAuiFontPitch() {
		
		return mHasAuiFontPitch;
	}

    // GRID_CHILDREN_IN_PARENT
    private boolean mAuiGridChildrenInParent = false;
    public final boolean isAuiGridChildrenInParent() {
    	
    	return mAuiGridChildrenInParent;
    }
	private boolean mHasAuiGridChildrenInParent = false;
	public final boolean hasAuiGridChildrenInParent() {
		
		return mHasAuiGridChildrenInParent;
	}

    // GRID_HEIGHT
    private int mAuiGridHeight = 1;
    /**
     * Holds 1 until GRID_HEIGHT is set. getHeight falls back to this same field when no child
     * gives an extent.
     */
    public final int getAuiGridHeight() {
    	
    	return mAuiGridHeight;
    }
	private boolean mHasAuiGridHeight = false;
	public final boolean hasAuiGridHeight() {
		
		return mHasAuiGridHeight;
	}

    // GRID_WIDTH
    private int mAuiGridWidth = 1;
    public final int getAuiGridWidth() {
    	
    	return mAuiGridWidth;
    }
	private boolean mHasAuiGridWidth = false;
	public final boolean hasAuiGridWidth() {
		
		return mHasAuiGridWidth;
	}

    // HEIGHT
    private SizeAttribute mAuiHeight = new SizeAttribute();
    public final SizeAttribute getAuiHeight() {
    	
    	return mAuiHeight;
    }
	private boolean mHasAuiHeight = false;
	public final boolean hasAuiHeight() {
		
		return mHasAuiHeight;
	}

    // HIDDEN
    private Visibility mAuiHidden = Visibility.VISIBLE;
    public final Visibility getAuiHidden() {
    	
    	return mAuiHidden;
    }
	private boolean mHasAuiHidden = false;
	public final boolean hasAuiHidden() {
		
		return mHasAuiHidden;
	}

    // NAME
    private String mAuiName = "";
    public final String getAuiName() {
    	
    	return mAuiName;
    }
	private boolean mHasAuiName = false;
	public final boolean hasAuiName() {
		
		return mHasAuiName;
	}

    // POS_X
    private int mAuiPosX = 0;
    public final int getAuiPosX() {
    	
    	return mAuiPosX;
    }
	private boolean mHasAuiPosX = false;
	public final boolean hasAuiPosX() {
		
		return mHasAuiPosX;
	}

    // POS_Y
    private int mAuiPosY = 0;
    public final int getAuiPosY() {
    	
    	return mAuiPosY;
    }
	private boolean mHasAuiPosY = false;
	public final boolean hasAuiPosY() {
		
		return mHasAuiPosY;
	}

    // SAMPLE
    private String mAuiSample = "";
    public final String getAuiSample() {
    	
    	return mAuiSample;
    }
	private boolean mHasAuiSample = false;
	public final boolean hasAuiSample() {
		
		return mHasAuiSample;
	}

    // STYLE
    private String mAuiStyle = "";
    public final String getAuiStyle() {
    	
    	return mAuiStyle;
    }
	private boolean mHasAuiStyle = false;
	public final boolean hasAuiStyle() {
		
		return mHasAuiStyle;
	}

    // TAG
    private String mAuiTag = "";
    public final String getAuiTag() {
    	
    	return mAuiTag;
    }
	private boolean mHasAuiTag = false;
	public final boolean hasAuiTag() {
		
		return mHasAuiTag;
	}

    // TEXT
    private String mAuiText = "";
    public final String getAuiText() {
    	
    	return mAuiText;
    }
	private boolean mHasAuiText = false;
	public final boolean hasAuiText() {
		
		return mHasAuiText;
	}

    // WIDTH
    private SizeAttribute mAuiWidth = new SizeAttribute();
    public final SizeAttribute getAuiWidth() {
    	
    	return mAuiWidth;
    }
	private boolean mHasAuiWidth = false;
	public final boolean hasAuiWidth() {
		
		return mHasAuiWidth;
	}

    // Methods
    
    @Override
	public AbstractController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        // Both arguments are only logged. Each call replaces the stored controller, so calling it
        // again discards the previous one held by this node.
        Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='",
                valueNode, "')");
        // Picks GroupStackedController inside a stacked layout and GroupGeneroController
        // otherwise, based on where the node sits when this runs.
        if (isInStackedLayout()) {
        	
        	mGroupController = new GroupStackedController(this);        	
        } else {

        	mGroupController = new GroupGeneroController(this);
        }
        return mGroupController;
    }

    @Override
    public final void onAdded() {

        Log.v("public void onAdded()");
		
		// Don't create the controller if it's in a Navigator window
		final WindowNode window = getAncestor(WindowNode.class);
		// When no WindowNode encloses this node, getAncestor gives null and the controller is
		// still created.
		if (window != null && window.getAuiWindowType() == WindowType.NAVIGATOR) return;

		createController(null, null);
    }
    
    @Override
    public final AbstractController getController() {
    	
    	return mGroupController;
    }

    @Override
	public SizeAttribute getWidth() {

		// Resolution order: an explicit WIDTH wins, then GRID_WIDTH as a character count, and only
		// then the right edges of the children.
		if (mHasAuiWidth) return mAuiWidth;
		if (mHasAuiGridWidth) return new SizeAttribute(mAuiGridWidth, SizeAttribute.Unit.CHARACTER);
        // With no qualifying children the one-cell default is returned.
        int width = Integer.MIN_VALUE;
        // Each grid-layoutable child contributes its own width value if it has WIDTH set,
        // otherwise posX plus grid width. Example: child A at posX 2 with grid width 3 gives 5,
        // and child B with WIDTH 8 gives 8, so the group is 8 characters wide.
        for (AbstractGridLayoutableNode node : getChildren(AbstractGridLayoutableNode.class)) {        	

        	final int childWidth;
        	if (node.hasAuiWidth()) {
        		
        		childWidth = node.getWidth().getValue();
        	} else {
        		
        		childWidth = node.getAuiPosX() + node.getAuiGridWidth();
        	}
            width = Math.max(width, childWidth);
        }

        // A value-container child counts through its first grid-layoutable child, which
        // contributes posX plus grid width; that node's WIDTH attribute is not consulted.
        // Containers without such a child add nothing.
        for (IValueContainerNode container : getChildren(IValueContainerNode.class)) {

        	final AbstractGridLayoutableNode node = container.getFirstChild(AbstractGridLayoutableNode.class);
			if (node != null) width = Math.max(width, node.getAuiPosX() + node.getAuiGridWidth());
        }
        // The MIN_VALUE sentinel remains only when both loops found nothing, so any real child
        // extent, even 0 or negative, replaces it.
        if (width == Integer.MIN_VALUE) width = mAuiGridWidth;
		return new SizeAttribute(width, SizeAttribute.Unit.CHARACTER);
	}
    
    @Override
	public SizeAttribute getHeight() {

		// Same order as getWidth: explicit HEIGHT, then GRID_HEIGHT in characters, then the bottom
		// edges of the children.
		if (mHasAuiHeight) return mAuiHeight;
		if (mHasAuiGridHeight) return new SizeAttribute(mAuiGridHeight, SizeAttribute.Unit.CHARACTER);
        // With no qualifying children the one-cell default is returned.
        int height = Integer.MIN_VALUE;
        // Example: a child at posY 4 with grid height 2 gives 6, a sibling with HEIGHT 3 gives 3,
        // so the group is 6 characters high.
        for (AbstractGridLayoutableNode node : getChildren(AbstractGridLayoutableNode.class)) {        	

        	final int childHeight;
        	if (node.hasAuiHeight()) {
        		
        		childHeight = node.getHeight().getValue();
        	} else {
        		
        		childHeight = node.getAuiPosY() + node.getAuiGridHeight();
        	}
        	height = Math.max(height, childHeight);        	
        }

        for (IValueContainerNode container : getChildren(IValueContainerNode.class)) {

        	final AbstractGridLayoutableNode node = container.getFirstChild(AbstractGridLayoutableNode.class);
			if (node != null) height = Math.max(height, node.getAuiPosY() + node.getAuiGridHeight());
        }
        if (height == Integer.MIN_VALUE) height = mAuiGridHeight;
		return new SizeAttribute(height, SizeAttribute.Unit.CHARACTER);
	}

    // IStackLayoutableNode
	
	@Override
	public int getStackHeightFlags() {
		
		// A fixed value of 1 for every group, independent of attributes or children.
		return 1;
	}

	@Override
	public int getStackMinimumHeight() {
		
		// Groups claim no minimum stack height; the grid minimums below are likewise always 0.
		return 0;
	}
	
	@Override
	public int getGridWidthLayoutFlags() {

		// Starts from the base flags 3 and ORs in whatever horizontal flexibility flags the
		// descendants report. The zero check only skips an OR that would change nothing, so the
		// result is always 3 | flexibleFlags.
		int flags = 3;
		final int flexibleFlags = getDescendentFlexibleFlags(AbstractNode.Orientation.HORIZONTAL);
		if (flexibleFlags != 0) flags |= flexibleFlags;
		return flags;
	}
	
	@Override
	public int getGridHeightLayoutFlags() {
		
		// Same combination as the width flags, but with the descendants' vertical flexibility
		// flags.
		int flags = 3;
		final int flexibleFlags = getDescendentFlexibleFlags(AbstractNode.Orientation.VERTICAL);
		if (flexibleFlags != 0) flags |= flexibleFlags;
		return flags;
	}
	
	@Override
	public int getGridMinimumWidth() {
		
		return 0;
	}

	@Override
	public int getGridMinimumHeight() {
		
		return 0;
	}	
}
