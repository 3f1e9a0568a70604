/*
 * Holds the attributes of a date-and-time input field in the client UI model and exposes them to
 * layout code and to a controller. Attributes arrive as strings through setAttribute, which parses
 * each one into a typed value field and raises a matching presence flag. getAttribute turns the
 * typed value back into a string, hasAttribute reports the flag, and the typed getters return the
 * values directly. Attribute types this class does not handle are answered by the superclass, and
 * setAttribute forwards every call to it as well. createController builds the
 * DateTimeEditController that ties this node to a value container node and a value node.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.DateTimeEditController;
import com.torberex.gma.core.android.Log;

/**
 * Implementation of the <b>DateTimeEdit</b> node.
 *
 * An input field for entering date and time
 *
 * @see AbstractNode
 * @see IStackLayoutableNode
 */
public final class DateTimeEditNode extends AbstractDecorationNode implements IStackLayoutableNode, IAttributeNode {
  /**
   * See {@link IAttributeNode#getAttributeTypes()}.
	 */ 
	private static final AttributeType[ ] mAttributeTypes = new AttributeType[ ] {					
																		AttributeType.AUTO_NEXT, 
																		AttributeType.BLINK, 
																		AttributeType.BOLD, 
																		AttributeType.CENTURY, 
																		AttributeType.COLOR, 
																		AttributeType.COLOR_CONDITION,
																		AttributeType.COMMENT, 
																		AttributeType.DIM, 
																		AttributeType.FONT_PITCH, 
																		AttributeType.FORMAT, 
																		AttributeType.GRID_HEIGHT, 
																		AttributeType.GRID_WIDTH, 
																		AttributeType.HEIGHT, 
																		AttributeType.HIDDEN, 
																		AttributeType.IS_PASSWORD,
																		AttributeType.JUSTIFY, 
																		AttributeType.KEYBOARD_HINT, 
																		AttributeType.MAX_LENGTH, 
																		AttributeType.NAME, 
																		AttributeType.PICTURE, 
																		AttributeType.POS_X, 
																		AttributeType.POS_Y, 
																		AttributeType.PROGRAM, 
																		AttributeType.REVERSE, 
																		AttributeType.SAMPLE, 
																		AttributeType.SCROLL, 
																		AttributeType.SHIFT, 
																		AttributeType.SIZE_POLICY, 
																		AttributeType.STYLE, 
																		AttributeType.TAG, 
																		AttributeType.TEXT, 
																		AttributeType.TTY_ATTR, 
																		AttributeType.UNDERLINE, 
																		AttributeType.VERIFY, 
																		AttributeType.WIDTH,
			                                          AttributeType.PLACEHOLDER};

	/**
	 * Not all attributes must be part of the parse tree, defaults have to be set instead
	 */
	/*
	 * AUI attributes
	 */
	// AUI attributes - VALUES
	private boolean							mAuiAutoNext = false;
	private boolean							mAuiBlink = false;
	private boolean							mAuiBold = false;
	private String							mAuiCentury = "";
	/**
	 * Each value field starts at a default that is kept until setAttribute overwrites it. For
	 * example, with no COLOR attribute the getters still return BLACK, so only the matching flag
	 * tells a real value from a default.
	 */
	private Color								mAuiColor = Color.BLACK;
	private String							mAuiColorCondition = "";
	private String							mAuiComment = "";
	private boolean							mAuiDim = false;
	private FontPitch						mAuiFontPitch = FontPitch.DEFAULT;
	private String							mAuiFormat = "";
	/**
	 * Grid spans default to one cell. An unset GRID_HEIGHT therefore reads back as "1" from
	 * getAttribute.
	 */
	private int									mAuiGridHeight = 1;
	private int									mAuiGridWidth = 1;
	/**
	 * A SizeAttribute built with no arguments stands for an unset size. setAttribute replaces this
	 * object rather than changing it.
	 */
	private SizeAttribute				mAuiHeight = new SizeAttribute();
	private Visibility					mAuiHidden = Visibility.VISIBLE;
	private boolean							mAuiIsPassword = false;
	private TextJustify					mAuiJustify = TextJustify.LEFT;
	private KeyboardHint				mAuiKeyboardHint = KeyboardHint.UNKNOWN;
	/**
	 * Zero is the stored default for the maximum length. This class gives no meaning to zero and
	 * passes it on as it is.
	 */
	private int									mAuiMaxLength = 0;
	private String							mAuiName = "";
	private String							mAuiPicture = "";
	private String              mAuiPlaceHolder = "";
	private int									mAuiPosX = 0;
	private int									mAuiPosY = 0;
	private String							mAuiProgram = "";
	private boolean							mAuiReverse = false;
	private String							mAuiSample = "";
	private boolean							mAuiScroll = false;
	private Shift								mAuiShift = Shift.NONE;
	/**
	 * This default of INITIAL does not affect getGridWidthLayoutFlags unless SIZE_POLICY was
	 * actually set, because that method checks the flag first.
	 */
	private SizePolicy					mAuiSizePolicy = SizePolicy.INITIAL;
	private String							mAuiStyle = "";
	private String							mAuiTag = "";
	private String							mAuiText = "";
	private String							mAuiTtyAttr = "";
	private boolean							mAuiUnderline = false;
	private boolean							mAuiVerify = false;	
	private SizeAttribute				mAuiWidth = new SizeAttribute();
		
	// AUI attributes - FLAGS
	private boolean							mHasAuiAutoNext = false;
	/**
	 * Each flag pairs with the value field of the same attribute. It is false until setAttribute
	 * receives that type, and nothing in this class sets it back to false.
	 */
	private boolean							mHasAuiBlink = false;
	private boolean							mHasAuiBold = false;
	private boolean							mHasAuiCentury = false;
	private boolean							mHasAuiColor = false;
	private boolean							mHasAuiColorCondition = false;
	private boolean							mHasAuiComment = false;
	private boolean							mHasAuiDim = false;
	private boolean							mHasAuiFontPitch = false;
	private boolean							mHasAuiFormat = false;
	private boolean							mHasAuiGridHeight = false;
	private boolean							mHasAuiGridWidth = false;
	private boolean							mHasAuiHeight = false;
	private boolean							mHasAuiHidden = false;
	private boolean							mHasAuiIsPassword = false;
	private boolean							mHasAuiJustify = false;
	private boolean							mHasAuiKeyboardHint = false;
	private boolean							mHasAuiMaxLength = false;
	private boolean							mHasAuiName = false;
	private boolean							mHasAuiPicture = false;
	private boolean             mHasAuiPlaceholder = false;
	private boolean							mHasAuiPosX = false;
	private boolean							mHasAuiPosY = false;
	private boolean							mHasAuiProgram = false;
	private boolean							mHasAuiReverse = false;
	private boolean							mHasAuiSample = false;	
	private boolean							mHasAuiScroll = false;
	private boolean							mHasAuiShift = false;
	private boolean							mHasAuiSizePolicy = false;
	private boolean							mHasAuiStyle = false;
	private boolean							mHasAuiTag = false;
	private boolean							mHasAuiText = false;
	private boolean							mHasAuiTtyAttr = false;
	private boolean							mHasAuiUnderline = false;
	private boolean							mHasAuiVerify = false;
	private boolean							mHasAuiWidth = false;

  /** 
   * Instanciate a DateTimeEdit node of an application model for the idRef received as parameter.
   * @param app the application this node is part of
   * @param idRef the numeric reference for this node
   * @param parent the parent node of this node which belongs to the same application as this node
   */
	public DateTimeEditNode(Application app, int idRef, AbstractNode parent) {
	  super(app, idRef, parent);
		Log.v("public DateTimeEditNode(app='",app,"', idRef='",idRef,"', parent='",parent,"')");
	}

	@Override
	public final NodeType getType() {
		// Fixed type tag for this kind of node. It does not depend on any attribute.
		return NodeType.DATE_TIME_EDIT;
	}

	@Override
	public AttributeType[] getAttributeTypes() {
		// Returns the one static array shared by every instance, not a copy. Callers must only
		// read it.
		return mAttributeTypes;
	}
	
  /**
   * See {@link IAttributeNode#hasAttribute(AttributeType attr)}
   * @param attr
   */
	@Override
	public final boolean hasAttribute(AttributeType attr) {
		// Answers from the presence flags alone, so the result is true only after setAttribute has
		// been called with that type, whatever value was given.
		switch(attr) {
			// AUI attributes
			case AUTO_NEXT:
				return mHasAuiAutoNext;
			case BLINK:
				return mHasAuiBlink;
			case BOLD:
				return mHasAuiBold;
			case CENTURY:
				return mHasAuiCentury;
			case COLOR:
				return mHasAuiColor;
			case COLOR_CONDITION:
				return mHasAuiColorCondition;
			case COMMENT:
				return mHasAuiComment;
			case DIM:
				return mHasAuiDim;
			case FONT_PITCH:
				return mHasAuiFontPitch;
			case FORMAT:
				return mHasAuiFormat;
			case GRID_HEIGHT:
				return mHasAuiGridHeight;
			case GRID_WIDTH:
				return mHasAuiGridWidth;
			case HEIGHT:
				return mHasAuiHeight;
			case HIDDEN:
				return mHasAuiHidden;
			case IS_PASSWORD:
				return mHasAuiIsPassword;
			case JUSTIFY:
				return mHasAuiJustify;
			case KEYBOARD_HINT:
				return mHasAuiKeyboardHint;
			case MAX_LENGTH:
				return mHasAuiMaxLength;
			case NAME:
				return mHasAuiName;
			case PICTURE:
				return mHasAuiPicture;
      case PLACEHOLDER:					
        return mHasAuiPlaceholder;
			case POS_X:
				return mHasAuiPosX;
			case POS_Y:
				return mHasAuiPosY;
			case PROGRAM:
				return mHasAuiProgram;
			case REVERSE:
				return mHasAuiReverse;
			case SAMPLE:
				return mHasAuiSample;	
			case SCROLL:
				return mHasAuiScroll;
			case SHIFT:
				return mHasAuiShift;
			case SIZE_POLICY:
				return mHasAuiSizePolicy;
			case STYLE:
				return mHasAuiStyle;
			case TAG:
				return mHasAuiTag;
			case TEXT:
				return mHasAuiText;
			case TTY_ATTR:
				return mHasAuiTtyAttr;
			case UNDERLINE:
				return mHasAuiUnderline;
			case VERIFY:
				return mHasAuiVerify;
		  case WIDTH:
		  	return mHasAuiWidth;
	
			default:
				// Types outside this node's own list, such as those handled by the decoration
				// superclass, are answered there.
				return super.hasAttribute(attr);
		}	
	}	

	@Override
	public final String getAttribute(AttributeType attr) {
		// Every value is turned back into its string form. Booleans become "1" or "0", ints become
		// decimal text, enums use getDvmName, and sizes use SizeAttribute.toString. An unset
		// attribute returns its default, not null.
		switch (attr) {
			// AUI attributes
			case AUTO_NEXT:			
				// This is the reverse of setAttribute's rule that any nonzero integer means true.
				// Setting "5" therefore reads back as "1", so the original text is not kept.
				return (mAuiAutoNext) ? "1" : "0";
			case BLINK:
				return (mAuiBlink) ? "1" : "0";
			case BOLD:
				return (mAuiBold) ? "1" : "0";
			case CENTURY:
				return mAuiCentury;
			case COLOR:				
				// getDvmName is the counterpart of the fromDvmName call used in setAttribute. That
				// pair lets a value make a round trip through string form.
				return mAuiColor.getDvmName();
			case COLOR_CONDITION:
				return (mAuiColorCondition);
			case COMMENT:				
				return mAuiComment;
			case DIM:
				return (mAuiDim) ? "1" : "0";
			case FONT_PITCH:				
				return mAuiFontPitch.getDvmName();
			case FORMAT:
				return mAuiFormat;
			case GRID_HEIGHT:				
				return Integer.toString(mAuiGridHeight);
			case GRID_WIDTH:							
				return Integer.toString(mAuiGridWidth);
			case HEIGHT:				
				return mAuiHeight.toString();
			case HIDDEN:								
				return mAuiHidden.getDvmName();
			case IS_PASSWORD:
				return (mAuiIsPassword) ? "1" : "0";
			case JUSTIFY:							
				return mAuiJustify.getDvmName();							
			case KEYBOARD_HINT:				
				return mAuiKeyboardHint.getDvmName();
			case MAX_LENGTH:
				return Integer.toString(mAuiMaxLength);
			case NAME:				
				return mAuiName;
			case PICTURE:																													
				return mAuiPicture;
      case PLACEHOLDER:
        return mAuiPlaceHolder;
			case POS_X:							
				return Integer.toString(mAuiPosX);
			case POS_Y:							
				return Integer.toString(mAuiPosY);
			case PROGRAM:								
				return mAuiProgram;
			case REVERSE:								
				return (mAuiReverse) ? "1" : "0";
			case SAMPLE:
				return mAuiSample;
			case SCROLL:
				return (mAuiScroll) ? "1" : "0";
			case SHIFT:							
				return mAuiShift.getDvmName();							
			case SIZE_POLICY:							
				return mAuiSizePolicy.getDvmName();							
			case STYLE:								
				return mAuiStyle;
			case TAG:				
				return mAuiTag;
			case TEXT:				
				return mAuiText;
			case TTY_ATTR:
				return mAuiTtyAttr;
			case UNDERLINE:								
				return (mAuiUnderline) ? "1" : "0";
			case VERIFY:
				return (mAuiVerify) ? "1" : "0";
			case WIDTH:				
				return mAuiWidth.toString();
					
		}

		// Only types not matched above reach this line, because every case in the switch returns.
		return super.getAttribute(attr);
	}

	@Override
	public void setAttribute(AttributeType attr, String value) {
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
		
		// Each case parses the string, stores the typed value and then raises the flag. If
		// Integer.parseInt throws, for example on "abc" or null for a boolean or numeric type, the
		// exception leaves before the flag is set and before the superclass call, so the earlier
		// value and flag stay as they were.
		switch (attr) {
			// AUI attributes
			case AUTO_NEXT:			
				// Boolean attributes are sent as integers: "0" gives false, and any other integer,
				// such as "1" or "-1", gives true.
				mAuiAutoNext = (Integer.parseInt(value) != 0);
				mHasAuiAutoNext = true;
				break;
			case BLINK:							
				mAuiBlink = (Integer.parseInt(value) != 0);
				mHasAuiBlink = true;
				break;
			case BOLD:							
				mAuiBold = (Integer.parseInt(value) != 0);
				mHasAuiBold = true;
				break;
			case CENTURY:							
				mAuiCentury = value;
				mHasAuiCentury = true;
				break;
			case COLOR:														
				// Named values are converted through the enum's fromDvmName. This is the inverse
				// of the getDvmName used in getAttribute.
				mAuiColor = Color.fromDvmName(value);
				mHasAuiColor = true;					
				break;
			case COLOR_CONDITION:
        // String attributes are stored exactly as received, with no parsing, so a null value is
        // kept as null and getAttribute then returns null.
        mAuiColorCondition = value;
        mHasAuiColorCondition = true;
        break;
			case COMMENT:						
				mAuiComment = value;
				mHasAuiComment = true;
				break;
			case DIM:								
				mAuiDim = (Integer.parseInt(value) != 0);
				mHasAuiDim = true;
				break;							
			case FONT_PITCH:							
			  mAuiFontPitch = FontPitch.fromDvmName(value);
				mHasAuiFontPitch = true;
				break;
			case FORMAT:							
				mAuiFormat = value;
				mHasAuiFormat = true;
				break;
			case GRID_HEIGHT:				
				// Numbers are taken as plain decimal text. A sign is accepted, but text outside
				// the int range makes parseInt throw.
				mAuiGridHeight = Integer.parseInt(value);
				mHasAuiGridHeight = true;
				break;
			case GRID_WIDTH:				
				mAuiGridWidth = Integer.parseInt(value);
				mHasAuiGridWidth = true;
				break;
			case HEIGHT:														
				// A new SizeAttribute is built from the text each time. Any object handed out
				// earlier by getHeight keeps the old size.
				mAuiHeight = new SizeAttribute(value);															
				mHasAuiHeight = true;
				break;		
			case HIDDEN:				
				mAuiHidden = Visibility.fromDvmName(value);
				mHasAuiHidden = true;
				break;		
			case IS_PASSWORD:
			  mAuiIsPassword = (Integer.parseInt(value) != 0);
			  mHasAuiIsPassword = true;
			  break;
			case JUSTIFY:							
				mAuiJustify = TextJustify.fromDvmName(value);													
				mHasAuiJustify = true;
		    break;
			case KEYBOARD_HINT:				
				mAuiKeyboardHint = KeyboardHint.fromDvmName(value);													
				mHasAuiKeyboardHint = true;
				break;
			case MAX_LENGTH:
				mAuiMaxLength = Integer.parseInt(value);									
				mHasAuiMaxLength = true;
				break;
			case NAME:
				mAuiName = value;
				mHasAuiName = true;
				break;
			case PICTURE:							
				mAuiPicture = value;
				mHasAuiPicture = true;
				break;
      case PLACEHOLDER:                 
        // Placeholder text is stored and flagged here like the other string attributes.
        mAuiPlaceHolder = value;
        mHasAuiPlaceholder = true;
        break;
			case POS_X:							
				mAuiPosX = Integer.parseInt(value);												
				mHasAuiPosX = true;
				break;
			case POS_Y:							
				mAuiPosY = Integer.parseInt(value);												
				mHasAuiPosY = true;
				break;
			case PROGRAM:							
				mAuiProgram = value;
				mHasAuiProgram = true;
				break;
			case REVERSE:
				mAuiReverse = (Integer.parseInt(value) != 0);
				mHasAuiReverse = true;
				break;
			case SAMPLE:
				mAuiSample = value;
				mHasAuiSample = true;
				break;			
			case SCROLL:
				mAuiScroll = (Integer.parseInt(value) != 0);
				mHasAuiScroll = true;
				break;
			case SHIFT:							
				mAuiShift = Shift.fromDvmName(value);													
				mHasAuiShift = true;
				break;							
			case SIZE_POLICY:							
				mAuiSizePolicy = SizePolicy.fromDvmName(value);													
				mHasAuiSizePolicy = true;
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
			case TTY_ATTR:
				mAuiTtyAttr = value;
				mHasAuiTtyAttr = true;
				break;					
			case UNDERLINE:							
				mAuiUnderline = (Integer.parseInt(value) != 0);
				mHasAuiUnderline = true;
				break;
			case VERIFY:
				mAuiVerify = (Integer.parseInt(value) != 0);
				mHasAuiVerify = true;
				break;
      case WIDTH:
        // Width gets a fresh object just as height does. getWidth then returns a separate copy of
        // it.
        mAuiWidth = new SizeAttribute(value);
        mHasAuiWidth = true;
        break;
		}

		// Every attribute is also passed on to the parent class.
		super.setAttribute(attr, value);
	}
	
	/*
	 * AUI attributes values
	 */
	public final boolean isAuiAutoNext() {
		// Value getters return the stored value or its default and do not check the flag. Pair
		// them with the matching hasAui method when an unset value must be told apart.
		return mAuiAutoNext;	
	}

	public final boolean isAuiBlink() {
		return mAuiBlink;	
	}

	@Override
	public final boolean isAuiBold() {
		return mAuiBold;	
	}

	public final String getAuiCentury() {
		return mAuiCentury;
	}

	@Override
	public final Color getAuiColor() {
		return mAuiColor;	
	}
	
	public final String getAuiColorCondition () {
	  return mAuiColorCondition;
	}
	
	public final String getAuiComment() {
		return mAuiComment;
	}	

	public final boolean isAuiDim() {
		return mAuiDim;
	}

	@Override
	public final FontPitch getAuiFontPitch() {
		return mAuiFontPitch;
	}

	public final String getAuiFormat() {
		return mAuiFormat;
	}

	@Override
	public final int getAuiGridHeight() {
		return mAuiGridHeight;
	}

	@Override
	public final int getAuiGridWidth() {
		return mAuiGridWidth;
	}

	@Override
	public final SizeAttribute getAuiHeight() {	  
	  return mAuiHeight;
	}

	@Override
	public final Visibility getAuiHidden() {
		return mAuiHidden;
	}

	@Override
	public final boolean isAuiIsPassword () {
	  return mAuiIsPassword;
	}
	
	@Override
	public final TextJustify getAuiJustify() {
		return mAuiJustify;
	}
	
	public final KeyboardHint getAuiKeyboardHint() {
		return mAuiKeyboardHint;
	}
	
	public final int getAuiMaxLength() {
		return mAuiMaxLength;  
	}

	public final String getAuiName() {
		return mAuiName;
	}
	
	public final String getAuiPicture() {
		return mAuiPicture;
	}

	public final String getAuiPlaceHolder() {
    return mAuiPlaceHolder;
  }
	
	@Override
	public final int getAuiPosX() {
		return mAuiPosX;	
	}

	@Override
	public final int getAuiPosY() {
		return mAuiPosY;
	}

	public final String getAuiProgram() {
		return mAuiProgram;
	}	

	@Override
	public final boolean isAuiReverse() {
		return mAuiReverse;
	}
	
	public final String getAuiSample() {
		return mAuiSample;
	}

	public final boolean isAuiScroll() {
		return mAuiScroll;
	}
	
	public final Shift getAuiShift() {
		return mAuiShift;
	}
	
	public final SizePolicy getAuiSizePolicy() {
		return mAuiSizePolicy;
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
	
	public final String getAuiTtyAttr() {
		return mAuiTtyAttr;
	}	

	@Override
	public final boolean isAuiUnderline() {
		return mAuiUnderline;
	}
	
	public final boolean isAuiVerify() {
		return mAuiVerify;	
	}

  @Override
  public final SizeAttribute getAuiWidth() {
    return mAuiWidth;
  }
  
  
  /*
	 * AUI attributes flags
	 */
	public final boolean hasAuiAutoNext() {
		// Each flag getter gives the same answer as hasAttribute for the matching type, without
		// going through the switch.
		return mHasAuiAutoNext;
	}	
	
	public final boolean hasAuiBlink() {
		return mHasAuiBlink;
	}	

	@Override
	public final boolean hasAuiBold() {
		return mHasAuiBold;
	}	

	public final boolean hasAuiCentury() {
		return mHasAuiCentury;
	}	
	

	@Override
	public final boolean hasAuiColor() {
		return mHasAuiColor;
	}	

	public final boolean hasAuiColorCondition () {
	  return mHasAuiColorCondition;
	}
	  
	public final boolean hasAuiComment() {
		return mHasAuiComment;
	}	

	public final boolean hasAuiDim() {
		return mHasAuiDim;
	}	

	@Override
	public final boolean hasAuiFontPitch() {
		return mHasAuiFontPitch;
	}	

	public final boolean hasAuiFormat() {
		return mHasAuiFormat;
	}	

	@Override
	public final boolean hasAuiGridHeight() {
		return mHasAuiGridHeight;
	}	

	@Override
	public final boolean hasAuiGridWidth() {
		return mHasAuiGridWidth;
	}	

  @Override
  public final boolean hasAuiHeight() {
    return mHasAuiHeight;
  }
	
	@Override
	public final boolean hasAuiHidden() {
		return mHasAuiHidden;
	}	

	@Override
	public final boolean hasAuiIsPassword() {
	  return mHasAuiIsPassword;
	}

	@Override
	public final boolean hasAuiJustify() {
		return mHasAuiJustify;
	}	
	
	public final boolean hasAuiKeyboardHint() {
		return mHasAuiKeyboardHint;
	}	
	
	public final boolean hasAuiMaxLength() {
		return mHasAuiMaxLength;
	}	

	public final boolean hasAuiName() {
		return mHasAuiName;
	}

	public final boolean hasAuiPicture() {
		return mHasAuiPicture;
	}
	
  public final boolean hasAuiPlaceHolder() {
    return mHasAuiPlaceholder;
  }
	
	@Override
	public final boolean hasAuiPosX() {
		return mHasAuiPosX;
	}	
	
	@Override
	public final boolean hasAuiPosY() {
		return mHasAuiPosY;
	}	
	
	public final boolean hasAuiProgram() {
		return mHasAuiProgram;
	}  

	@Override
	public final boolean hasAuiReverse() {
		return mHasAuiReverse;
	}	
	
	public final boolean hasAuiSample() {
		return mHasAuiSample;
	}

	public final boolean hasAuiScroll() {
		return mHasAuiScroll;
	}
	
	public final boolean hasAuiShift() {
		return mHasAuiShift;
	}
	
	public final boolean hasAuiSizePolicy() {
		return mHasAuiSizePolicy;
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

	public final boolean hasAuiTtyAttr() {
		return mHasAuiTtyAttr;
	}	

	@Override
	public final boolean hasAuiUnderline() {
		return mHasAuiUnderline;
	}	
	
	public final boolean hasAuiVerify() {
		return mHasAuiVerify;
	}	
	
  @Override
  public final boolean hasAuiWidth() {
    return mHasAuiWidth;
  }	

  /**
   * Creates the controller of this node.
   * @param valueContainerNode
   * @param valueNode 
   */
	@Override
	public AbstractController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
	  Log.v("public AbstractController createController(valueContainerNode='",valueContainerNode,"', valueNode='",valueNode,"')");
		// The controller gets this node together with the value container node and the value node.
		// The node itself does not keep a reference to the controller it creates.
		return new DateTimeEditController(this, valueContainerNode, valueNode);
	}
	

  /** Returns a copy of the width attribute. */
  @Override
  public SizeAttribute getWidth() {
    // Builds a new SizeAttribute from the stored value and unit. Changes a caller makes to the
    // result therefore do not reach mAuiWidth.
    return new SizeAttribute(mAuiWidth.getValue(), mAuiWidth.getUnit());
  }

  @Override
  public SizeAttribute getHeight() {
    // Unlike getWidth, this returns the stored height object itself rather than a copy.
    return mAuiHeight;
  }

  @Override
  public int getStackHeightFlags() {    
    // Returns a constant that does not depend on any attribute of the node.
    return 1;
  }  

  @Override
  public int getStackMinimumHeight() {
    // The minimum stack height is always zero for this node.
    return 0;
  }  
  
  /** Width layout flags depend on the size policy, if one is set. */
  @Override
  public int getGridWidthLayoutFlags() {
    // Starts at 8, which is the result whenever no SIZE_POLICY has been set. A set DYNAMIC policy
    // gives 3, a set INITIAL policy gives 4, and any other set policy keeps 8. For example, a node
    // whose size policy was never set still holds INITIAL, yet returns 8 because the flag is
    // false.
    int flags = 8;
    
    if (hasAuiSizePolicy())
    {
      // Policies are compared by identity, which is sound for enum constants such as those
      // returned by fromDvmName.
      if (mAuiSizePolicy == SizePolicy.DYNAMIC) {
        flags = 3;
      } else if (mAuiSizePolicy == SizePolicy.INITIAL) {
        flags = 4;
      }
    } 
    
    return flags;
  }	

  @Override
  public int getGridHeightLayoutFlags() {
    // Height flags are a constant and do not depend on the size policy, unlike the width flags
    // above.
    return 7;
  }
  
  @Override
  public int getGridMinimumWidth() {
    // The grid minimum width is always zero, whatever width attribute is stored.
    return 0;
  }

  @Override
  public int getGridMinimumHeight() {
    // The grid minimum height is likewise always zero.
    return 0;
  }
}
