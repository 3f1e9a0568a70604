/*
 * Holds the attribute values of a stack node in a grid layout and works out its size from its
 * children. Attribute strings arrive through setAttribute and are parsed into typed fields, each
 * with a matching received flag. They are read back either as typed values or reformatted as
 * strings by getAttribute. When the node is added, a StackController is created unless the node
 * sits inside a navigator window, and getController returns that instance. getWidth and getHeight
 * measure how far the grid-layoutable children reach and combine that with the node's own explicit
 * size.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.StackController;
import com.torberex.gma.core.android.Log;

public final class StackNode
	extends AbstractGridLayoutableNode
{
	/**
	 * Attribute types this node handles itself. getAttributeTypes returns this same static array
	 * to every caller, so a change made by one caller would affect all stack nodes.
	 */
	private final static AttributeType[] mAttributeTypes =
	{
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
		AttributeType.WIDTH
	};
	
	/**
	 * Each value field starts at a default and is replaced only by setAttribute. Its getter
	 * returns the default until then, so the matching mHas flag is the only way to tell an unset
	 * attribute from one set to the default value.
	 */
	private String mAuiComment = "";
	
	private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
	
	/**
	 * This one-cell default is what getHeight falls back to when there are no children and neither
	 * HEIGHT nor GRID_HEIGHT was received.
	 */
	private int mAuiGridHeight = 1;
	
	private int mAuiGridWidth = 1;
	
	private SizeAttribute mAuiHeight = new SizeAttribute();
	
	private Visibility mAuiHidden = Visibility.VISIBLE;
	
	private String mAuiName = "";
	
	private int mAuiPosX = 0;
	
	private int mAuiPosY = 0;
	
	private String mAuiSample = "";
	
	private String mAuiStyle = "";
	
	private String mAuiTag = "";
	
	private String mAuiText = "";
	
	private SizeAttribute mAuiWidth = new SizeAttribute();
	
	/**
	 * Set to true by setAttribute once the attribute has been received and parsed, and never reset
	 * to false.
	 */
	private boolean mHasAuiComment = false;
	
	private boolean mHasAuiFontPitch = false;
	
	private boolean mHasAuiGridHeight = false;
	
	private boolean mHasAuiGridWidth = false;
	
	private boolean mHasAuiHeight = false;
	
	private boolean mHasAuiHidden = false;
	
	private boolean mHasAuiName = false;
	
	private boolean mHasAuiPosX = false;
	
	private boolean mHasAuiPosY = false;
	
	private boolean mHasAuiSample = false;
	
	private boolean mHasAuiStyle = false;
	
	private boolean mHasAuiTag = false;
	
	private boolean mHasAuiText = false;
	
	private boolean mHasAuiWidth = false;
	
	/**
	 * Null until createController runs, and stays null for a stack inside a navigator window
	 * because onAdded skips creation there.
	 */
	private StackController mController;
	
	public StackNode(Application app, int idRef, AbstractNode parent)
	{
		super(app, idRef, parent);
		
		Log.v("public StackNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}
	
	@Override
	public final NodeType getType()
	{
		return NodeType.STACK;
	}
	
	@Override
	public AttributeType[] getAttributeTypes()
	{
		return mAttributeTypes;
	}
	
	@Override
	public final boolean hasAttribute(AttributeType attr)
	{
		// Reports whether the attribute was received, not whether its value differs from the
		// default. Types not listed here are answered by the superclass.
		switch(attr)
		{
			case COMMENT:
				return mHasAuiComment;
			case FONT_PITCH:
				return mHasAuiFontPitch;
			case GRID_HEIGHT:
				return mHasAuiGridHeight;
			case GRID_WIDTH:
				return mHasAuiGridWidth;
			case HEIGHT:
				return mHasAuiHeight;
			case HIDDEN:
				return mHasAuiHidden;
			case NAME:
				return mHasAuiName;
			case POS_X:
				return mHasAuiPosX;
			case POS_Y:
				return mHasAuiPosY;
			case SAMPLE:
				return mHasAuiSample;
			case STYLE:
				return mHasAuiStyle;
			case TAG:
				return mHasAuiTag;
			case TEXT:
				return mHasAuiText;
			case WIDTH:
				return mHasAuiWidth;
			default:
				return super.hasAttribute(attr);
		}
	}
	
	@Override
	public final String getAttribute(AttributeType attr)
	{
		// Turns the typed fields back into strings: enums through getDvmName, ints through
		// Integer.toString and sizes through toString. An attribute never received still yields
		// its default, for example GRID_WIDTH gives "1".
		switch(attr)
		{
			case COMMENT:
				return mAuiComment;
			case FONT_PITCH:
				return mAuiFontPitch.getDvmName();
			case GRID_HEIGHT:
				return Integer.toString(mAuiGridHeight);
			case GRID_WIDTH:
				return Integer.toString(mAuiGridWidth);
			case HEIGHT:
				return mAuiHeight.toString();
			case HIDDEN:
				return mAuiHidden.getDvmName();
			case NAME:
				return mAuiName;
			case POS_X:
				return Integer.toString(mAuiPosX);
			case POS_Y:
				return Integer.toString(mAuiPosY);
			case SAMPLE:
				return mAuiSample;
			case STYLE:
				return mAuiStyle;
			case TAG:
				return mAuiTag;
			case TEXT:
				return mAuiText;
			case WIDTH:
				return mAuiWidth.toString();
			default:
				return super.getAttribute(attr);
		}
	}
	
	@Override
	public void setAttribute(AttributeType attr, String value)
	{
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
		
		// Each case parses the value first and sets the flag only afterwards. If Integer.parseInt
		// rejects a non-numeric string, the NumberFormatException leaves the old value, the false
		// flag and the superclass untouched. There is no default branch, so other types reach only
		// the superclass.
		switch(attr)
		{
			case COMMENT:
				mAuiComment = value;
				mHasAuiComment = true;
				break;
				
			case FONT_PITCH:
				mAuiFontPitch = FontPitch.fromDvmName(value);
				mHasAuiFontPitch = true;
				break;
					
			case GRID_HEIGHT:
				mAuiGridHeight = Integer.parseInt(value);
				mHasAuiGridHeight = true;
				break;
			
			case GRID_WIDTH:
				mAuiGridWidth = Integer.parseInt(value);
				mHasAuiGridWidth = true;
				break;
				
			case HEIGHT:
				mAuiHeight = new SizeAttribute(value);
				mHasAuiHeight = true;
				break;
				
			case HIDDEN:
				mAuiHidden = Visibility.fromDvmName(value);
				mHasAuiHidden = true;
				break;
				
			case NAME:
				mAuiName = value;
				mHasAuiName = true;
				break;
			
			case POS_X:
				mAuiPosX = Integer.parseInt(value);
				mHasAuiPosX = true;
				break;
				
			case POS_Y:
				mAuiPosY = Integer.parseInt(value);
				mHasAuiPosY = true;
				break;
				
			case SAMPLE:
				mAuiSample = value;
				mHasAuiSample = true;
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
				
			case WIDTH:
				mAuiWidth = new SizeAttribute(value);
				mHasAuiWidth= true;
				break;
		}
		
		// Every attribute is passed on to the superclass, including the ones stored above.
		super.setAttribute(attr, value);
	}
	
	public final String getAuiComment()
	{
		return mAuiComment;
	}
	
	@Override
	public final FontPitch getAuiFontPitch()
	{
		return mAuiFontPitch;
	}
	
	@Override
	public final int getAuiGridHeight()
	{
		return mAuiGridHeight;
	}
	
	@Override
	public final int getAuiGridWidth()
	{
		return mAuiGridWidth;
	}
	
	@Override
	public final SizeAttribute getAuiHeight()
	{
		return mAuiHeight;
	}
	
	@Override
	public final Visibility getAuiHidden()
	{
		return mAuiHidden;
	}
	
	public final String getAuiName()
	{
		return mAuiName;
	}
	
	@Override
	public final int getAuiPosX()
	{
		return mAuiPosX;
	}
	
	@Override
	public final int getAuiPosY()
	{
		return mAuiPosY;
	}
	
	public final String getAuiSample()
	{
		return mAuiSample;
	}
	
	public final String getAuiStyle()
	{
		return mAuiStyle;
	}
	
	public final String getAuiTag()
	{
		return mAuiTag;
	}
	
	public final String getAuiText()
	{
		return mAuiText;
	}
	
	@Override
	public final SizeAttribute getAuiWidth()
	{
		return mAuiWidth;
	}
	
	public final boolean hasAuiComment()
	{
		return mHasAuiComment;
	}
	
	@Override
	public final boolean hasAuiFontPitch()
	{
		return mHasAuiFontPitch;
	}
	
	@Override
	public final boolean hasAuiGridHeight()
	{
		return mHasAuiGridHeight;
	}
	
	@Override
	public final boolean hasAuiGridWidth()
	{
		return mHasAuiGridWidth;
	}
	
	@Override
	public final boolean hasAuiHeight()
	{
		return mHasAuiHeight;
	}
	
	@Override
	public final boolean hasAuiHidden()
	{
		return mHasAuiHidden;
	}
	
	public final boolean hasAuiName()
	{
		return mHasAuiName;
	}
	
	@Override
	public final boolean hasAuiPosX()
	{
		return mHasAuiPosX;
	}
	
	@Override
	public final boolean hasAuiPosY()
	{
		return mHasAuiPosY;
	}
	
	public final boolean hasAuiSample()
	{
		return mHasAuiSample;
	}
	
	public final boolean hasAuiStyle()
	{
		return mHasAuiStyle;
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
	public final boolean hasAuiWidth()
	{
		return mHasAuiWidth;
	}
	
	@Override
	public AbstractController createController(IValueContainerNode valueContainerNode, IValueNode valueNode)
	{
		Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
		
		// Each call builds a new controller and replaces the stored one. Both arguments are only
		// logged and otherwise unused.
		mController = new StackController(this);
		
		return mController;
	}
	
	@Override
	public final void onAdded()
	{
		Log.v("public void onAdded()");
		
		// With no WindowNode ancestor the null check lets the controller be created as usual.
		WindowNode windowNode = this.getAncestor(WindowNode.class);
		
    	if (windowNode != null && windowNode.getAuiWindowType() == WindowType.NAVIGATOR)
    	{ // no controller is created for objects in a navigator window
    	    return;
    	}
    	
		createController(null, null);
	}
	
	@Override
	public StackController getController()
	{
		return mController;
	}
	
	@Override
	public SizeAttribute getWidth()
	{
		// Width is the farthest right edge of any child, posX plus gridWidth. A value container is
		// measured by its first grid-layoutable child. Example: children at posX 2 spanning 5 and
		// at posX 0 spanning 3 give 7. With no children and neither WIDTH nor GRID_WIDTH received,
		// the one-cell default is returned.
		int maxX = Integer.MIN_VALUE;
		
		for(AbstractGridLayoutableNode e: getChildren(AbstractGridLayoutableNode.class))
		{
			maxX = Math.max(maxX, e.getAuiPosX() + e.getAuiGridWidth());
		}
		
		for(IValueContainerNode e: getChildren(IValueContainerNode.class))
		{
			// A value container with no grid-layoutable child adds nothing to the width.
			final AbstractGridLayoutableNode gridLayoutableNode = e.getFirstChild(AbstractGridLayoutableNode.class);
			
			if (gridLayoutableNode != null) maxX = Math.max(maxX, gridLayoutableNode.getAuiPosX() + gridLayoutableNode.getAuiGridWidth());
		}
		
		// An explicit WIDTH takes precedence, and GRID_WIDTH is consulted only when WIDTH was
		// never received. Example: children reaching 7 with WIDTH 10 give 10.
		if(mHasAuiWidth)
		{
			maxX = Math.max(maxX, mAuiWidth.getValue());
		}
		else if(mHasAuiGridWidth)
		{
			maxX = Math.max(maxX, mAuiGridWidth);
		}
		if (maxX == Integer.MIN_VALUE) maxX = mAuiGridWidth;
		
		return new SizeAttribute(maxX, SizeAttribute.Unit.CHARACTER);
	}

	@Override
	public SizeAttribute getHeight()
	{
		// Mirrors getWidth vertically, with posY plus gridHeight as each child's bottom edge.
		// Example: children at posY 1 spanning 2 and at posY 0 spanning 4 give 4.
		int maxY = Integer.MIN_VALUE;
		
		for(AbstractGridLayoutableNode e: getChildren(AbstractGridLayoutableNode.class))
		{
			maxY = Math.max(maxY, e.getAuiPosY() + e.getAuiGridHeight());
		}
		
		for(IValueContainerNode e: getChildren(IValueContainerNode.class))
		{
			final AbstractGridLayoutableNode gridLayoutableNode = e.getFirstChild(AbstractGridLayoutableNode.class);
			
			if (gridLayoutableNode != null) maxY = Math.max(maxY, gridLayoutableNode.getAuiPosY() + gridLayoutableNode.getAuiGridHeight());
		}
		
		// HEIGHT wins over GRID_HEIGHT, and either can only enlarge the height measured from the
		// children, never shrink it.
		if(mHasAuiHeight)
		{
			maxY = Math.max(maxY, mAuiHeight.getValue());
		}
		else if(mHasAuiGridHeight)
		{
			maxY = Math.max(maxY, mAuiGridHeight);
		}
		// Still MIN_VALUE only with no measurable children and neither height attribute received,
		// so the result is the one-cell default.
		if (maxY == Integer.MIN_VALUE) maxY = mAuiGridHeight;
		
		return new SizeAttribute(maxY, SizeAttribute.Unit.CHARACTER);
	}

	@Override
	public int getGridWidthLayoutFlags()
	{
		// The two low bits are always set and combined with the flexible flags the descendants
		// report for the horizontal direction.
		return 3|getDescendentFlexibleFlags(Orientation.HORIZONTAL);
	}

	@Override
	public int getGridHeightLayoutFlags()
	{
		return 3|getDescendentFlexibleFlags(Orientation.VERTICAL);
	}

	@Override
	public int getGridMinimumWidth()
	{
		// The stack imposes no minimum of its own in either direction.
		return 0;
	}

	@Override
	public int getGridMinimumHeight()
	{
		return 0;
	}
}
