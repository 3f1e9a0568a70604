/*
 * Models a horizontal line node with the same storage as a grid node: each attribute is a typed
 * value plus a has-flag, setAttribute parses strings and then forwards them to the superclass, and
 * getAttribute and hasAttribute read them back. Unlike a group, its size comes only from its own
 * WIDTH and HEIGHT fields, its layout flags and minimums are fixed constants, and onAdded always
 * creates an HLineController whatever window encloses it.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.HLineController;
import com.torberex.gma.core.android.Log;

public final class HLineNode extends AbstractGridLayoutableNode {

    /**
     * Same list as a group without GRID_CHILDREN_IN_PARENT, so that type falls through to the
     * superclass in hasAttribute and getAttribute. The same static array is returned to every
     * caller.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
    		AttributeType.COMMENT,
    		AttributeType.FONT_PITCH,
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

    public HLineNode(Application app, int idRef, AbstractNode parent) {

        super(app, idRef, parent);
        Log.v("public HLineNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    /**
     * Null until onAdded or createController runs; getController returns whatever was stored last.
     */
    private HLineController mHLineController;

    @Override
    public final NodeType getType() {
 
        return NodeType.H_LINE;
    }

    @Override
    public AttributeType[] getAttributeTypes() {

        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
    	
    	// The flags become true on the first setAttribute for that type and are never cleared in
    	// the shown code.
    	switch (attr) {
			case COMMENT: return mHasAuiComment;
			case FONT_PITCH: return mHasAuiFontPitch;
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
		
    	// Integers are formatted with Integer.toString and pitch and visibility use their DVM
    	// names. An unset attribute returns its field default, for example "0" for POS_X or "1"
    	// for GRID_WIDTH.
    	switch (attr) {
			case COMMENT: return mAuiComment;
			case FONT_PITCH: return mAuiFontPitch.getDvmName();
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
        
    	// Integer.parseInt throws NumberFormatException on non-numeric input, leaving both the
    	// field and its flag unchanged. Types not listed here touch no local field.
    	switch (attr) {
			case COMMENT: mAuiComment = value; mHasAuiComment = true; break;
			case FONT_PITCH: mAuiFontPitch = FontPitch.fromDvmName(value); mHasAuiFontPitch = true; break;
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
    	// Every attribute also reaches the superclass, after the local fields are updated.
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

    // GRID_HEIGHT
    private int mAuiGridHeight = 1;
    /**
     * The grid height is stored and reported, but this class's own getHeight does not read it.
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
	public SizeAttribute getWidth() {

        // Returns the WIDTH field directly, with no grid or child fallback. If WIDTH was never
        // set, this is the default-constructed SizeAttribute, and callers get the same object on
        // each call until setAttribute replaces it.
        return mAuiWidth;
	}
    
    @Override
	public SizeAttribute getHeight() {

        // Same rule as getWidth: only the HEIGHT field is used, and GRID_HEIGHT has no effect
        // here.
        return mAuiHeight;
	}

	@Override
    public final void onAdded() {

        Log.v("public void onAdded()");
		// There is no navigator-window check here, unlike in the group node, so every added line
		// gets a controller straight away.
		createController(null, null);
    }

    @Override
	public AbstractController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
        Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='",
                valueNode, "')");

  		// Both arguments are only logged. Each call builds a new controller and drops the
  		// reference to the previous one.
  		mHLineController = new HLineController(this);
        return mHLineController;
    }

    @Override
    public HLineController getController() {
    	
    	return mHLineController;
    }
    
	@Override
	public int getGridWidthLayoutFlags() {
        
		// A fixed value of 3; no descendant flags are merged in, since the line's layout does not
		// depend on children.
		return 3;
	}

	@Override
	public int getGridHeightLayoutFlags() {

		// Same fixed flags vertically as horizontally.
		return 3;
	}

	@Override
	public int getGridMinimumWidth() {
		
		// A line requires no minimum grid size in either direction.
		return 0;
	}

	@Override
	public int getGridMinimumHeight() {
		
		return 0;
	}
}
