/*
 * Stores the display attributes of a message node as typed fields, each with a flag recording
 * whether the attribute has been received, and creates the controller that shows the message.
 * setAttribute parses each incoming string into its field and then passes the pair to the base
 * class. getAttribute and hasAttribute read the fields back as strings and flags, deferring any
 * other attribute to the base class. onAdded creates a MessageController unless the node sits
 * inside a navigator window, so getController can return null.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.MessageController;
import com.torberex.gma.core.android.Log;

public final class MessageNode extends AbstractNode {
	
	/**
	 * Nineteen attributes handled here; each must also appear in hasAttribute, getAttribute and
	 * setAttribute and have its own value field and has-flag.
	 */
	private static final AttributeType[] mAttributeTypes = new AttributeType[] {
		AttributeType.BLINK,
		AttributeType.BOLD,
		AttributeType.COLOR,
		AttributeType.COUNT,
		AttributeType.DIM,
		AttributeType.GRID_HEIGHT,
		AttributeType.GRID_WIDTH,
		AttributeType.HEIGHT,
		AttributeType.IS_PASSWORD,
		AttributeType.NAME,
		AttributeType.POS_X,
		AttributeType.POS_Y,
		AttributeType.REVERSE,
		AttributeType.STYLE,
		AttributeType.TAG,
		AttributeType.TEXT,
		AttributeType.TYPE,
		AttributeType.UNDERLINE,
		AttributeType.WIDTH
	};
	
	/**
	 * Stays null before onAdded runs and when onAdded returns early for a navigator window.
	 */
	private MessageController	mMessageController;
	private boolean					mAuiBlink		= false;
	private boolean					mAuiBold		= false;
	private Color					mAuiColor		= Color.BLACK;
	private int						mAuiCount		= 0;
	private boolean					mAuiDim			= false;
	/**
	 * Grid sizes default to 1 rather than 0, so an unset grid height or width reads back as "1".
	 */
	private int						mAuiGridHeight	= 1;
	private int						mAuiGridWidth	= 1;
	/**
	 * Sizes start as default SizeAttribute objects; setAttribute replaces the object instead of
	 * changing it, and the getters hand out the current object itself.
	 */
	private SizeAttribute			mAuiHeight		= new SizeAttribute();
	private boolean					mAuiIsPassword	= false;
	private String					mAuiName		= "";
	private int						mAuiPosX		= 0;
	private int						mAuiPosY		= 0;
	private boolean					mAuiReverse		= false;
	/**
	 * Unlike the menu node's style, this style is kept as the raw string, so any value is stored
	 * unchanged.
	 */
	private String					mAuiStyle		= "";
	private String					mAuiTag			= "";
	private String					mAuiText		= "";
	private String					mAuiType		= "";
	private boolean					mAuiUnderline	= false;
	private SizeAttribute			mAuiWidth		= new SizeAttribute();
	/**
	 * Has-flags start false and only setAttribute sets them; nothing in this class clears them
	 * again.
	 */
	private boolean					mHasAuiBlink		= false;
	private boolean					mHasAuiBold			= false;
	private boolean					mHasAuiColor		= false;
	private boolean					mHasAuiCount		= false;
	private boolean					mHasAuiDim			= false;
	private boolean					mHasAuiGridHeight	= false;
	private boolean					mHasAuiGridWidth	= false;
	private boolean					mHasAuiHeight		= false;
	private boolean					mHasAuiIsPassword	= false;
	private boolean					mHasAuiName			= false;
	private boolean					mHasAuiPosX			= false;
	private boolean					mHasAuiPosY			= false;
	private boolean					mHasAuiReverse		= false;
	private boolean					mHasAuiStyle		= false;
	private boolean					mHasAuiTag			= false;
	private boolean					mHasAuiText			= false;
	private boolean					mHasAuiType			= false;
	private boolean					mHasAuiUnderline	= false;
	private boolean					mHasAuiWidth		= false;
	
	public MessageNode(final Application app, final int idRef, final AbstractNode parent)
															{ super(app, idRef, parent);
															  Log.v("public MessageNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')"); }

	@Override final public NodeType	getType()				{ return NodeType.MESSAGE; }
	
	@Override public AttributeType[] getAttributeTypes()	{ return mAttributeTypes; }
	
	/**
	 * Reports whether each attribute has been received; for example, COLOR is false until set even
	 * though getAttribute meanwhile returns BLACK's name.
	 */
	@Override final public boolean hasAttribute(final AttributeType attr) {
		switch(attr) {
		case BLINK: 	 return mHasAuiBlink;
		case BOLD:		 return mHasAuiBold;
		case COLOR:		 return mHasAuiColor;
		case COUNT:		 return mHasAuiCount;
		case DIM:		 return mHasAuiDim;
		case GRID_HEIGHT:return mHasAuiGridHeight;
		case GRID_WIDTH: return mHasAuiGridWidth;
		case HEIGHT:	 return mHasAuiHeight;
		case IS_PASSWORD:return mHasAuiIsPassword;
		case NAME:		 return mHasAuiName;
		case POS_X: 	 return mHasAuiPosX;
		case POS_Y: 	 return mHasAuiPosY;
		case REVERSE:	 return mHasAuiReverse;
		case STYLE:		 return mHasAuiStyle;
		case TAG:		 return mHasAuiTag;
		case TEXT:		 return mHasAuiText;
		case TYPE:		 return mHasAuiType;
		case UNDERLINE:  return mHasAuiUnderline;
		case WIDTH:		 return mHasAuiWidth;
		default:		 return super.hasAttribute(attr);
		}
	}
	
	@Override final public String getAttribute(final AttributeType attr)
															{ switch(attr) {
															  // Booleans are written as "1" or "0", and
															  // setAttribute treats every nonzero integer as true,
															  // so "5" sent for BOLD reads back as "1".
															  case BLINK: 	 	return mAuiBlink ? "1" : "0";
															  case BOLD:		return mAuiBold ? "1" : "0";
															  case COLOR:		return mAuiColor.getDvmName();
															  case COUNT:		return Integer.toString(mAuiCount);
															  case DIM:		 	return mAuiDim ? "1" : "0";		
															  case GRID_HEIGHT: return Integer.toString(mAuiGridHeight);
															  case GRID_WIDTH:  return Integer.toString(mAuiGridWidth);
															  case HEIGHT: 		return mAuiHeight.toString();
															  case IS_PASSWORD: return mAuiIsPassword ? "1" : "0";					
															  case NAME:	 	return mAuiName;
															  case POS_X:		return Integer.toString(mAuiPosX);
															  case POS_Y:		return Integer.toString(mAuiPosY);
															  case REVERSE:		return mAuiReverse ? "1" : "0";							
															  case STYLE:		return mAuiStyle;
															  case TAG:		 	return mAuiTag;
															  case TEXT:		return mAuiText;
															  case TYPE:		return mAuiType;
															  case UNDERLINE:	return mAuiUnderline ? "1" : "0";								
															  case WIDTH:		return mAuiWidth.toString();
															  default:			return super.getAttribute(attr);
															  } }
	
	@Override public void setAttribute(final AttributeType attr, final String value)
															{ Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
															  switch(attr) {
															  // Numeric and boolean attributes use
															  // Integer.parseInt, so a value like "1.5" or ""
															  // throws NumberFormatException before the has-flag
															  // is set and before the base class is called.
															  case BLINK:		mAuiBlink = Integer.parseInt(value) != 0; mHasAuiBlink = true; break;
															  case BOLD:		mAuiBold = Integer.parseInt(value) != 0; mHasAuiBold = true; break;
															  // Color names go through Color.fromDvmName; the
															  // has-flag is set whatever that lookup returns.
															  case COLOR: 		mAuiColor = Color.fromDvmName(value); mHasAuiColor = true; break;
															  case COUNT: 		mAuiCount = Integer.parseInt(value); mHasAuiCount = true; break;
															  case DIM:			mAuiDim = Integer.parseInt(value) != 0; mHasAuiDim = true; break;								
															  case GRID_HEIGHT: mAuiGridHeight = Integer.parseInt(value); mHasAuiGridHeight = true; break;
															  case GRID_WIDTH:	mAuiGridWidth = Integer.parseInt(value); mHasAuiGridWidth = true; break;
															  // A new SizeAttribute built from the text replaces
															  // the previous one; the old object is not modified
															  // here, so references obtained earlier from
															  // getAuiHeight keep the old size.
															  case HEIGHT:		mAuiHeight = new SizeAttribute(value); mHasAuiHeight = true; break;
															  case IS_PASSWORD: mAuiIsPassword = Integer.parseInt(value) != 0; mHasAuiIsPassword = true; break;                      
															  case NAME: 		mAuiName = value; mHasAuiName = true; break;
															  case POS_X:		mAuiPosX = Integer.parseInt(value); mHasAuiPosX = true; break;
															  case POS_Y: 		mAuiPosY = Integer.parseInt(value); mHasAuiPosY = true; break;
															  case REVERSE: 	mAuiReverse = Integer.parseInt(value) != 0; mHasAuiReverse = true; break;									
															  case STYLE: 		mAuiStyle = value; mHasAuiStyle = true; break;
															  case TAG:			mAuiTag = value; mHasAuiTag = true; break;
															  case TEXT:		mAuiText = value; mHasAuiText = true; break;
															  case TYPE: 		mAuiType = value; mHasAuiType = true; break;
															  case UNDERLINE: 	mAuiUnderline = Integer.parseInt(value) != 0; mHasAuiUnderline = true; break;
															  case WIDTH: 		mAuiWidth = new SizeAttribute(value); mHasAuiWidth = true; break;
															  default:			break;
															  }
															  // Called for every attribute, including the nineteen
															  // above, once the switch completes without an
															  // exception.
															  super.setAttribute(attr, value); }
	
	final public boolean isAuiBlink()			      		{ return mAuiBlink; }
	final public boolean isAuiBold()					  	{ return mAuiBold; }
	final public Color getAuiColor()						{ return mAuiColor; }
	final public int getAuiCount()					 		{ return mAuiCount; }
	final public boolean isAuiDim()					   		{ return mAuiDim; }
	final public int getAuiGridHeight()						{ return mAuiGridHeight; }
	final public int getAuiGridWidth()						{ return mAuiGridWidth; }
	final public SizeAttribute getAuiHeight()				{ return mAuiHeight; }
	final public boolean isAuiIsPassword()					{ return mAuiIsPassword; }
	final public String getAuiName()						{ return mAuiName; }
	final public int getAuiPosX()					   		{ return mAuiPosX; }
	final public int getAuiPosY()					  		{ return mAuiPosY; }
	final public boolean isAuiReverse()						{ return mAuiReverse; }
	final public String getAuiStyle()						{ return mAuiStyle; }
	final public String getAuiTag()							{ return mAuiTag; }
	final public String getAuiText()						{ return mAuiText; }
	final public String getAuiType()						{ return mAuiType; }
	final public boolean isAuiUnderline()					{ return mAuiUnderline; }
	final public SizeAttribute getAuiWidth()				{ return mAuiWidth; }
	final public boolean hasAuiBlink()				   		{ return mHasAuiBlink; }
	final public boolean hasAuiBold() 				   		{ return mHasAuiBold; }
	final public boolean hasAuiColor()				   		{ return mHasAuiColor; }
	final public boolean hasAuiCount()				  		{ return mHasAuiCount; }
	final public boolean hasAuiDim()				   		{ return mHasAuiDim; }
	final public boolean hasAuiGridHeight()			  		{ return mHasAuiGridHeight; }
	final public boolean hasAuiGridWidth()			  		{ return mHasAuiGridWidth; }
	final public boolean hasAuiHeight()				   		{ return mHasAuiHeight; }
	final public boolean hasAuiIsPassword()			  		{ return mHasAuiIsPassword; }
	final public boolean hasAuiName() 				   		{ return mHasAuiName; }
	final public boolean hasAuiPosX() 				   		{ return mHasAuiPosX; }
	final public boolean hasAuiPosY() 				   		{ return mHasAuiPosY; }
	final public boolean hasAuiReverse()			   		{ return mHasAuiReverse; }
	final public boolean hasAuiStyle()				   		{ return mHasAuiStyle; }
	final public boolean hasAuiTag()				   		{ return mHasAuiTag; }
	final public boolean hasAuiText()				   		{ return mHasAuiText; }
	final public boolean hasAuiType()				   		{ return mHasAuiType; }
	final public boolean hasAuiUnderline()			   		{ return mHasAuiUnderline; }
	final public boolean hasAuiWidth()				   		{ return mHasAuiWidth; }
	
	@Override final public void onAdded() {
        Log.v("public void onAdded()");
		// When getAncestor finds no window and returns null, the message still gets a controller;
		// only a navigator window suppresses it.
		final WindowNode windowNode = getAncestor(WindowNode.class);		
		// Messages in navigator windows get no controller.
		if (windowNode != null && windowNode.getAuiWindowType() == WindowType.NAVIGATOR)
			return;
		// Each onAdded call builds a fresh controller, and any earlier one is dropped from this
		// field.
		mMessageController = new MessageController(this);		
	}
	
	/**
	 * Null before onAdded and for messages in navigator windows, so callers must check the result.
	 */
	@Override public MessageController getController()		{ return mMessageController; }
}
