/*
 * Models one text-entry field of a form tree. It holds 41 display and input attributes received as
 * name/value strings, answers layout queries from them, and creates the controller that drives the
 * field. setAttribute parses each string into a typed field, raises a matching presence flag and
 * forwards the pair to the base class. getAttribute turns the typed value back into text, and
 * hasAttribute reports the flag. The typed getters and the has-getters read the same two sets of
 * fields, so layout code such as the grid flag methods sees a value only after setAttribute stored
 * it and otherwise falls back to the field defaults.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.TextEditController;
import com.torberex.gma.core.android.Log;

/**
 * Each instance keeps its own copy of every attribute field and presence flag. The list of
 * supported attribute types is a single static array shared by all instances.
 */
public final class TextEditNode extends AbstractDecorationNode implements IStackLayoutableNode,
	IStretchableNode, IAttributeNode {




//-----------------------------------------------------------------------



/**
 * public AbstractController createController(IValueContainerNode valueContainerNode=\'%s\', IValueNode valueNode=\'%s\')
 
 */
@Override
public AbstractController createController(final IValueContainerNode valueContainerNode, final IValueNode valueNode)
	{
	Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
	
	{
		// No controller is cached: each call builds a new TextEditController holding this node and
		// the given container and value nodes, so two calls return two distinct controllers.
		return new TextEditController(this, valueContainerNode, valueNode);
	}
	
	}


//-----------------------------------------------------------------------

/**
 * public SizeAttribute getWidth()
 */
@Override
public SizeAttribute getWidth()
	{
	// Returns the stored object itself, the same one getAuiWidth returns. Until WIDTH is set it is
	// the SizeAttribute built by the no-argument constructor. Setting WIDTH later replaces the
	// field rather than changing this object, so a reference taken earlier keeps the old size.
	return mAuiWidth;
	}

/**
 * public SizeAttribute getHeight()
 */
@Override
public SizeAttribute getHeight()
	{
	// Same object as getAuiHeight; a HEIGHT assignment swaps in a new SizeAttribute and leaves
	// earlier references on the previous one.
	return mAuiHeight;
	}


//-----------------------------------------------------------------------

/**
 * public boolean canFormFieldTakeFullScreen()
 *
 * returns true if the input can take full screen.
 */
@Override
public boolean canFormFieldTakeFullScreen() {
    Log.v("public boolean canFormFieldTakeFullScreen()");
    
    // Both conditions must hold; because && short-circuits, isSingleLayoutableNode is not
    // evaluated when the node is not in a stacked layout.
    return isInStackedLayout() && isSingleLayoutableNode();
}


/**
 * public int getStackHeightFlags()
 */
@Override
public int getStackHeightFlags()
	{ 
	// Fixed at 1 whatever the attributes, unlike the grid flag methods below, which react to size
	// policy and stretch.
	return 1; 
	}

/**
 * public int getStackMinimumHeight()
 */
@Override
public int getStackMinimumHeight()
   {
    // No minimum height is reported in stacked layouts, with or without a HEIGHT attribute.
    return 0;
    }


/**
 * public int getGridMinimumWidth()
 */
@Override
public int getGridMinimumWidth() {
    // Zero for grid layouts too; neither GRID_WIDTH nor WIDTH feeds this value.
    return 0; 
}

/**
 * public int getGridMinimumHeight()
 */
@Override
public int getGridMinimumHeight() {
    
    // Zero regardless of GRID_HEIGHT or HEIGHT.
    return 0;
}


/**
 * public int getGridHeightLayoutFlags()
 */
@Override
public int getGridHeightLayoutFlags()
	{
	// The height flags are built in three steps: a default from the parent type, an override when
	// a size policy was explicitly set, then the stretch bit 0x10 ORed on top. Example: a parent
	// that is not a MatrixNode, SIZE_POLICY never set and STRETCH set to Y gives 3 | 0x10 = 19.
	// The same node with policy INITIAL and stretch BOTH gives 4 | 0x10 = 20.
	int layoutFlags = 0;
	
	// Initialisation valeurs par défaut
	if (getParent() instanceof MatrixNode) {
	    // Inside a MatrixNode the default is 8, the same value a FIXED policy yields below.
	    layoutFlags = 8;
	}
	else {
	    // Any other parent starts from 3, the same value DYNAMIC yields. This includes a null
	    // parent, since instanceof is false for null.
	    layoutFlags = 3;
	}
	
	// The policy is read only through its presence flag because the field defaults to INITIAL.
	// Without this guard an unset policy would always force 4 and hide the parent-based default.
	if (hasAuiSizePolicy())
	{
		// A set policy replaces the default outright. A policy value outside these three branches
		// leaves the parent-based default in place.
		if (getAuiSizePolicy() == SizePolicy.DYNAMIC)
		{
			layoutFlags = 3;
		}
		else if (getAuiSizePolicy() == SizePolicy.INITIAL)
		{
			layoutFlags = 4;
		}
		else if (getAuiSizePolicy() == SizePolicy.FIXED)
		{
			layoutFlags = 8;
		}
	}
	
	// Modification valeurs par défaut suivant stretch
	if (getAuiStretch() == Stretch.Y || getAuiStretch() == Stretch.BOTH)
	{
		// OR keeps the low bits from the steps above; X alone does not add the bit for height.
		// Example: a matrix parent, no policy and stretch BOTH give 8 | 0x10 = 24.
		layoutFlags |= 0x10;
	}
	
	return layoutFlags;
	}


/**
 * public int getGridWidthLayoutFlags()
 */
@Override
public int getGridWidthLayoutFlags()
	{
	// Width flags follow the height logic without the parent check. The default is always 8, and
	// only DYNAMIC (3) and INITIAL (4) replace it, so a FIXED or unset policy keeps 8. Example:
	// policy DYNAMIC with stretch Y returns 3, since only X or BOTH add 0x10 for width. No policy
	// with stretch X returns 8 | 0x10 = 24.
	int layoutFlags = 0;
	
	// Initialisation valeurs par défaut
	layoutFlags = 8;
	
	// As for height, the presence flag keeps the INITIAL field default from turning every unset
	// policy into 4.
	if (hasAuiSizePolicy())
	{
		if (getAuiSizePolicy() == SizePolicy.DYNAMIC)
		{
			layoutFlags = 3;
		}
		else if (getAuiSizePolicy() == SizePolicy.INITIAL)
		{
			layoutFlags = 4;
		}
	}
	
	// Modification valeurs par défaut suivant stretch
	if (getAuiStretch() == Stretch.X || getAuiStretch() == Stretch.BOTH)
	{
		// Sets the stretch bit without clearing the policy bits chosen above.
		layoutFlags |= 0x10;
	}
	
	return layoutFlags;
	}
	//#endregion
	//-----------------------------------------------------------------------
	//#region METHODES (concrètes) 
	
	
	//-----------------------------------------------------------------------
	//#region CONSTRUCTEURS
	
	
	//-----------------------------------------------------------------------
	
	/**
	 * public TextEditNode(Application app=\'%s\', int idRef=\'%s\', AbstractNode parent=\'%s\')
	 */
	public TextEditNode(Application app, int idRef, AbstractNode parent)
		{
		// The superclass constructor runs first. This class's field initializers, including every
		// presence flag set to false, run only after it returns, so attribute state begins at the
		// defaults listed at the bottom of the class.
		super(app, idRef, parent);
		Log.v("public TextEditNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
		}
	
	//-----------------------------------------------------------------------
	//#region METHODES (surchargées) 
	
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final NodeType getType()
	 */
	@Override
	public final NodeType getType()
		{
	
		// Constant for every instance, independent of any attribute value.
		return NodeType.TEXT_EDIT;
		
		}
	
	//-----------------------------------------------------------------------
	//#region METHODES (surchargées IAttributeNode) 
	
	
	//-----------------------------------------------------------------------
	
	/**
	 * manifest constant mAttributeTypes
	 *
	*/
	private static final AttributeType[] mAttributeTypes =
		{
		AttributeType.AUTO_NEXT, 		AttributeType.BLINK, 		AttributeType.BOLD, 		AttributeType.CENTURY, 		AttributeType.COLOR, 		AttributeType.COLOR_CONDITION, 		AttributeType.COMMENT, 		AttributeType.COMPRESS, 		AttributeType.DIM, 		AttributeType.FONT_PITCH, 		AttributeType.FORMAT, 		AttributeType.GRID_HEIGHT, 		AttributeType.GRID_WIDTH, 		AttributeType.HEIGHT, 		AttributeType.HIDDEN, 		AttributeType.IS_PASSWORD, 		AttributeType.JUSTIFY, 		AttributeType.KEYBOARD_HINT, 		AttributeType.MAX_LENGTH, 		AttributeType.NAME, 		AttributeType.PICTURE, 		AttributeType.POS_X, 		AttributeType.POS_Y, 		AttributeType.PROGRAM, 		AttributeType.REVERSE, 		AttributeType.SAMPLE, 		AttributeType.SCROLL, 		AttributeType.SCROLL_BARS, 		AttributeType.SHIFT, 		AttributeType.SIZE_POLICY, 		AttributeType.STRETCH, 		AttributeType.STYLE, 		AttributeType.TAG, 		AttributeType.TEXT, 		AttributeType.TTY_ATTR, 		AttributeType.UNDERLINE, 		AttributeType.VERIFY, 		AttributeType.WANT_RETURNS, 		AttributeType.WANT_TABS, 		AttributeType.WIDTH, 		AttributeType.PLACEHOLDER,
		};
	
	/**
	 * public AttributeType[] getAttributeTypes()
	

	*/
	@Override
	public AttributeType[] getAttributeTypes()
		{
	
		// Returns the shared static array itself rather than a copy, so writing into it would
		// change the supported list for every TextEditNode. Its 41 entries match the cases of
		// hasAttribute, getAttribute and setAttribute one for one. Adding an attribute means
		// extending all four, plus a field, a presence flag and getters.
		return TextEditNode.mAttributeTypes;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAttribute(AttributeType attr='%s')
	

	 */
	@Override
	public final boolean hasAttribute(AttributeType attr)
		{
		// A case answers whether setAttribute has ever stored that attribute on this node, not
		// whether its value differs from the default: setting BOLD to "0" still makes BOLD
		// present. Flags are never cleared here, so once true an attribute stays present.
		switch (attr)
			{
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
			
			case COMPRESS:
				return mHasAuiCompress;
			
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
			
			case SCROLL_BARS:
				return mHasAuiScrollBars;
			
			case SHIFT:
				return mHasAuiShift;
			
			case SIZE_POLICY:
				return mHasAuiSizePolicy;
			
			case STRETCH:
				return mHasAuiStretch;
			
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
			
			case WANT_RETURNS:
				return mHasAuiWantReturns;
			
			case WANT_TABS:
				return mHasAuiWantTabs;
			
			case WIDTH:
				return mHasAuiWidth;
			
			case PLACEHOLDER:
				return mHasAuiPlaceHolder;
			
			default:
				// Attribute types outside this node's list are answered by the base class.
				return super.hasAttribute(attr);
			}
		
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAttribute(AttributeType attr='%s')
	
	 */
	@Override
	public final String getAttribute(AttributeType attr)
		{
		// Every value comes back as text: booleans as "1" or "0", enums through getDvmName, ints
		// through Integer.toString, sizes through SizeAttribute.toString and strings unchanged.
		// Unset attributes still return their field default; for example GRID_WIDTH gives "1" and
		// WANT_RETURNS gives "1". Callers that must tell unset from set should ask hasAttribute
		// first.
		switch (attr)
			{
			case AUTO_NEXT:
				// Booleans are normalized on the way back: a value stored from "7" reads back as
				// "1".
				return mAuiAutoNext ? "1" : "0";
			
			case BLINK:
				return mAuiBlink ? "1" : "0";
			
			case BOLD:
				return mAuiBold ? "1" : "0";
			
			case CENTURY:
				return mAuiCentury;
			
			case COLOR:
				// The stored enum is turned back into text through getDvmName, the counterpart of
				// the fromDvmName conversion in setAttribute.
				return mAuiColor.getDvmName();
			
			case COLOR_CONDITION:
				return mAuiColorCondition;
			
			case COMMENT:
				return mAuiComment;
			
			case COMPRESS:
				return mAuiCompress ? "1" : "0";
			
			case DIM:
				return mAuiDim ? "1" : "0";
			
			case FONT_PITCH:
				return mAuiFontPitch.getDvmName();
			
			case FORMAT:
				return mAuiFormat;
			
			case GRID_HEIGHT:
				// Plain decimal text of the stored int, so 3 becomes "3".
				return Integer.toString(mAuiGridHeight);
			
			case GRID_WIDTH:
				return Integer.toString(mAuiGridWidth);
			
			case HEIGHT:
				// Uses whatever text SizeAttribute.toString produces for the stored size object.
				return mAuiHeight.toString();
			
			case HIDDEN:
				return mAuiHidden.getDvmName();
			
			case IS_PASSWORD:
				return mAuiIsPassword ? "1" : "0";
			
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
			
			case POS_X:
				return Integer.toString(mAuiPosX);
			
			case POS_Y:
				return Integer.toString(mAuiPosY);
			
			case PROGRAM:
				return mAuiProgram;
			
			case REVERSE:
				return mAuiReverse ? "1" : "0";
			
			case SAMPLE:
				return mAuiSample;
			
			case SCROLL:
				return mAuiScroll ? "1" : "0";
			
			case SCROLL_BARS:
				return mAuiScrollBars.getDvmName();
			
			case SHIFT:
				return mAuiShift.getDvmName();
			
			case SIZE_POLICY:
				return mAuiSizePolicy.getDvmName();
			
			case STRETCH:
				return mAuiStretch.getDvmName();
			
			case STYLE:
				return mAuiStyle;
			
			case TAG:
				return mAuiTag;
			
			case TEXT:
				return mAuiText;
			
			case TTY_ATTR:
				return mAuiTtyAttr;
			
			case UNDERLINE:
				return mAuiUnderline ? "1" : "0";
			
			case VERIFY:
				return mAuiVerify ? "1" : "0";
			
			case WANT_RETURNS:
				return mAuiWantReturns ? "1" : "0";
			
			case WANT_TABS:
				return mAuiWantTabs ? "1" : "0";
			
			case WIDTH:
				return mAuiWidth.toString();
			
			case PLACEHOLDER:
				return mAuiPlaceHolder;
			
			default:
				// Types this node does not list are delegated unchanged.
				return super.getAttribute(attr);
			}
		
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public void setAttribute(AttributeType attr='%s', String value='%s')
	
	 */
	@Override
	public void setAttribute(AttributeType attr, String value)
		{
		// Each listed attribute is parsed into its typed field, and only then is its presence flag
		// raised. The pair is also forwarded to the base class after the switch, whether or not
		// this class handled it.
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
		
		switch (attr)
			{
			case AUTO_NEXT:
				// Numeric booleans: "0" gives false and any other integer gives true, so "-1" or
				// "2" both give true. A value that is not an integer, or null, makes
				// Integer.parseInt throw NumberFormatException before the flag line runs. The
				// field, the flag and the base-class call are then all left untouched.
				mAuiAutoNext = Integer.parseInt(value)!=0;
				mHasAuiAutoNext = true;
			break;
			
			case BLINK:
				mAuiBlink = Integer.parseInt(value)!=0;
				mHasAuiBlink = true;
			break;
			
			case BOLD:
				mAuiBold = Integer.parseInt(value)!=0;
				mHasAuiBold = true;
			break;
			
			case CENTURY:
				// Free-text attributes are stored as given with no parsing, so an empty string
				// still counts as set.
				mAuiCentury = value;
				mHasAuiCentury = true;
			break;
			
			case COLOR:
				// The text is converted with fromDvmName; the result for an unknown name is
				// decided by that enum. getAttribute later calls getDvmName on whatever was
				// stored.
				mAuiColor = AbstractNode.Color.fromDvmName(value);
				mHasAuiColor = true;
			break;
			
			case COLOR_CONDITION:
				mAuiColorCondition = value;
				mHasAuiColorCondition = true;
			break;
			
			case COMMENT:
				mAuiComment = value;
				mHasAuiComment = true;
			break;
			
			case COMPRESS:
				mAuiCompress = Integer.parseInt(value)!=0;
				mHasAuiCompress = true;
			break;
			
			case DIM:
				mAuiDim = Integer.parseInt(value)!=0;
				mHasAuiDim = true;
			break;
			
			case FONT_PITCH:
				mAuiFontPitch = AbstractNode.FontPitch.fromDvmName(value);
				mHasAuiFontPitch = true;
			break;
			
			case FORMAT:
				mAuiFormat = value;
				mHasAuiFormat = true;
			break;
			
			case GRID_HEIGHT:
				// Stored without a range check, so "0" or a negative number is kept as is.
				mAuiGridHeight = Integer.parseInt(value);
				mHasAuiGridHeight = true;
			break;
			
			case GRID_WIDTH:
				mAuiGridWidth = Integer.parseInt(value);
				mHasAuiGridWidth = true;
			break;
			
			case HEIGHT:
				// A new SizeAttribute is created from the text and replaces the old one; from now
				// on getHeight and getAuiHeight return the new object.
				mAuiHeight = new SizeAttribute(value);
				mHasAuiHeight = true;
			break;
			
			case HIDDEN:
				mAuiHidden = AbstractNode.Visibility.fromDvmName(value);
				mHasAuiHidden = true;
			break;
			
			case IS_PASSWORD:
				mAuiIsPassword = Integer.parseInt(value)!=0;
				mHasAuiIsPassword = true;
			break;
			
			case JUSTIFY:
				mAuiJustify = AbstractNode.TextJustify.fromDvmName(value);
				mHasAuiJustify = true;
			break;
			
			case KEYBOARD_HINT:
				mAuiKeyboardHint = AbstractNode.KeyboardHint.fromDvmName(value);
				mHasAuiKeyboardHint = true;
			break;
			
			case MAX_LENGTH:
				// Any integer is accepted, including 0, which is also the default, so the stored
				// value alone cannot show whether a length was given.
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
				mAuiReverse = Integer.parseInt(value)!=0;
				mHasAuiReverse = true;
			break;
			
			case SAMPLE:
				mAuiSample = value;
				mHasAuiSample = true;
			break;
			
			case SCROLL:
				mAuiScroll = Integer.parseInt(value)!=0;
				mHasAuiScroll = true;
			break;
			
			case SCROLL_BARS:
				mAuiScrollBars = AbstractNode.ScrollBars.fromDvmName(value);
				mHasAuiScrollBars = true;
			break;
			
			case SHIFT:
				mAuiShift = AbstractNode.Shift.fromDvmName(value);
				mHasAuiShift = true;
			break;
			
			case SIZE_POLICY:
				// Once this flag is raised, both grid flag methods switch from their defaults to
				// the policy-based values.
				mAuiSizePolicy = AbstractNode.SizePolicy.fromDvmName(value);
				mHasAuiSizePolicy = true;
			break;
			
			case STRETCH:
				// Stretch Y or BOTH adds 0x10 to the height flags; X or BOTH adds it to the width
				// flags.
				mAuiStretch = AbstractNode.Stretch.fromDvmName(value);
				mHasAuiStretch = true;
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
				mAuiUnderline = Integer.parseInt(value)!=0;
				mHasAuiUnderline = true;
			break;
			
			case VERIFY:
				mAuiVerify = Integer.parseInt(value)!=0;
				mHasAuiVerify = true;
			break;
			
			case WANT_RETURNS:
				mAuiWantReturns = Integer.parseInt(value)!=0;
				mHasAuiWantReturns = true;
			break;
			
			case WANT_TABS:
				mAuiWantTabs = Integer.parseInt(value)!=0;
				mHasAuiWantTabs = true;
			break;
			
			case WIDTH:
				mAuiWidth = new SizeAttribute(value);
				mHasAuiWidth = true;
			break;
			
			case PLACEHOLDER:
				mAuiPlaceHolder = value;
				mHasAuiPlaceHolder = true;
			break;
			
			default:
			// Types not in this node's list are left to the base class alone.
			break;
			
			}
		// Runs after the switch so the base class also sees every value this node stored. It is
		// not reached when a parse above throws.
		super.setAttribute(attr, value);
		}
	
	//-----------------------------------------------------------------------
	//#region METHODES (concrètes IAttributeNode) 
	
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiAutoNext()
	
	 */
	public final boolean isAuiAutoNext()
		{
	
		// Each getter returns its typed field directly, which holds the default until setAttribute
		// stores a value; the matching has-getters below tell the two cases apart.
		return this.mAuiAutoNext;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiBlink()
	
	 */
	public final boolean isAuiBlink()
		{
	
		return this.mAuiBlink;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiBold()
	
	 */
	@Override
	public final boolean isAuiBold()
		{
	
		return this.mAuiBold;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiCentury()
	
	 */
	public final String getAuiCentury()
		{
	
		return this.mAuiCentury;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final AbstractNode.Color getAuiColor()
	
	 */
	@Override
	public final AbstractNode.Color getAuiColor()
		{
	
		// BLACK until COLOR is set.
		return this.mAuiColor;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiColorCondition()
	
	 */
	public final String getAuiColorCondition()
		{
	
		return this.mAuiColorCondition;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiComment()
	
	 */
	public final String getAuiComment()
		{
	
		return this.mAuiComment;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiCompress()
	
	 */
	public final boolean isAuiCompress()
		{
	
		return this.mAuiCompress;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiDim()
	
	 */
	public final boolean isAuiDim()
		{
	
		return this.mAuiDim;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final AbstractNode.FontPitch getAuiFontPitch()
	
	 */
	@Override
	public final AbstractNode.FontPitch getAuiFontPitch()
		{
	
		// DEFAULT until FONT_PITCH is set.
		return this.mAuiFontPitch;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiFormat()
	
	 */
	public final String getAuiFormat()
		{
	
		return this.mAuiFormat;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final int getAuiGridHeight()
	
	 */
	@Override
	public final int getAuiGridHeight()
		{
	
		// 1 until GRID_HEIGHT is set; the grid flag methods do not read this value.
		return this.mAuiGridHeight;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final int getAuiGridWidth()
	
	 */
	@Override
	public final int getAuiGridWidth()
		{
	
		return this.mAuiGridWidth;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final SizeAttribute getAuiHeight()
	
	 */
	@Override
	public final SizeAttribute getAuiHeight()
		{
	
		return this.mAuiHeight;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final AbstractNode.Visibility getAuiHidden()
	
	 */
	@Override
	public final AbstractNode.Visibility getAuiHidden()
		{
	
		// VISIBLE until HIDDEN is set.
		return this.mAuiHidden;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiIsPassword()
	
	 */
	@Override
	public final boolean isAuiIsPassword()
		{
	
		return this.mAuiIsPassword;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final AbstractNode.TextJustify getAuiJustify()
	
	 */
	@Override
	public final AbstractNode.TextJustify getAuiJustify()
		{
	
		// LEFT until JUSTIFY is set.
		return this.mAuiJustify;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final AbstractNode.KeyboardHint getAuiKeyboardHint()
	
	 */
	public final AbstractNode.KeyboardHint getAuiKeyboardHint()
		{
	
		// UNKNOWN until KEYBOARD_HINT is set.
		return this.mAuiKeyboardHint;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final int getAuiMaxLength()
	
	 */
	public final int getAuiMaxLength()
		{
	
		// 0 until MAX_LENGTH is set, so a caller cannot tell an explicit 0 from an unset length
		// without hasAuiMaxLength.
		return this.mAuiMaxLength;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiName()
	
	 */
	public final String getAuiName()
		{
	
		return this.mAuiName;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiPicture()
	
	 */
	public final String getAuiPicture()
		{
	
		return this.mAuiPicture;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiPlaceHolder()
	
	 */
	public final String getAuiPlaceHolder()
		{
	
		return this.mAuiPlaceHolder;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final int getAuiPosX()
	
	 */
	@Override
	public final int getAuiPosX()
		{
	
		return this.mAuiPosX;
	
		}
	
	
	/**
	 	* public final String getAui()
	
	 */
	public final String getAui()
		{
	
		// Returns the same picture string as getAuiPicture, read from the same field.
		return this.mAuiPicture;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final int getAuiPosY()
	
	 */
	@Override
	public final int getAuiPosY()
		{
	
		return this.mAuiPosY;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiProgram()
	
	 */
	public final String getAuiProgram()
		{
	
		return this.mAuiProgram;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiReverse()
	
	 */
	@Override
	public final boolean isAuiReverse()
		{
	
		return this.mAuiReverse;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiSample()
	
	 */
	public final String getAuiSample()
		{
	
		return this.mAuiSample;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiScroll()
	
	 */
	public final boolean isAuiScroll()
		{
	
		return this.mAuiScroll;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final AbstractNode.ScrollBars getAuiScrollBars()
	
	 */
	public final AbstractNode.ScrollBars getAuiScrollBars()
		{
	
		// BOTH until SCROLL_BARS is set.
		return this.mAuiScrollBars;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final AbstractNode.Shift getAuiShift()
	
	 */
	public final AbstractNode.Shift getAuiShift()
		{
	
		// NONE until SHIFT is set.
		return this.mAuiShift;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final AbstractNode.SizePolicy getAuiSizePolicy()
	
	 */
	public final AbstractNode.SizePolicy getAuiSizePolicy()
		{
	
		// Reports INITIAL even when no policy was set, which is why the grid flag methods check
		// hasAuiSizePolicy before using it.
		return this.mAuiSizePolicy;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final AbstractNode.Stretch getAuiStretch()
	
	 */
	@Override
	public final AbstractNode.Stretch getAuiStretch()
		{
	
		// NONE until STRETCH is set, so no stretch bit is added to either grid flag value before
		// then.
		return this.mAuiStretch;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiStyle()
	
	 */
	public final String getAuiStyle()
		{
	
		return this.mAuiStyle;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiTag()
	
	 */
	public final String getAuiTag()
		{
	
		return this.mAuiTag;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiText()
	
	 */
	public final String getAuiText()
		{
	
		return this.mAuiText;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final String getAuiTtyAttr()
	
	 */
	public final String getAuiTtyAttr()
		{
	
		return this.mAuiTtyAttr;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiUnderline()
	
	 */
	@Override
	public final boolean isAuiUnderline()
		{
	
		return this.mAuiUnderline;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiVerify()
	
	 */
	public final boolean isAuiVerify()
		{
	
		return this.mAuiVerify;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiWantReturns()
	
	 */
	public final boolean isAuiWantReturns()
		{
	
		// True by default, unlike every other boolean attribute of this node, which starts false.
		return this.mAuiWantReturns;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean isAuiWantTabs()
	
	 */
	public final boolean isAuiWantTabs()
		{
	
		return this.mAuiWantTabs;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final SizeAttribute getAuiWidth()
	
	 */
	@Override
	public final SizeAttribute getAuiWidth()
		{
	
		return this.mAuiWidth;
	
		}
	
	//-----------------------------------------------------------------------
	//#region METHODES (verifAui) 
	
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiAutoNext()
	
	 */
	public final boolean hasAuiAutoNext()
		{
	
		// The has-getters return the presence flags raised by setAttribute. Each starts false, and
		// nothing in this class sets it back.
		return this.mHasAuiAutoNext;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiBlink()
	
	 */
	public final boolean hasAuiBlink()
		{
	
		return this.mHasAuiBlink;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiBold()
	
	 */
	@Override
	public final boolean hasAuiBold()
		{
	
		return this.mHasAuiBold;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiCentury()
	
	 */
	public final boolean hasAuiCentury()
		{
	
		return this.mHasAuiCentury;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiColor()
	
	 */
	@Override
	public final boolean hasAuiColor()
		{
	
		return this.mHasAuiColor;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiColorCondition()
	
	 */
	public final boolean hasAuiColorCondition()
		{
	
		return this.mHasAuiColorCondition;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiComment()
	
	 */
	public final boolean hasAuiComment()
		{
	
		return this.mHasAuiComment;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiCompress()
	
	 */
	public final boolean hasAuiCompress()
		{
	
		return this.mHasAuiCompress;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiDim()
	
	 */
	public final boolean hasAuiDim()
		{
	
		return this.mHasAuiDim;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiFontPitch()
	
	 */
	@Override
	public final boolean hasAuiFontPitch()
		{
	
		return this.mHasAuiFontPitch;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiFormat()
	
	 */
	public final boolean hasAuiFormat()
		{
	
		return this.mHasAuiFormat;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiGridHeight()
	
	 */
	@Override
	public final boolean hasAuiGridHeight()
		{
	
		return this.mHasAuiGridHeight;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiGridWidth()
	
	 */
	@Override
	public final boolean hasAuiGridWidth()
		{
	
		return this.mHasAuiGridWidth;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiHeight()
	
	 */
	@Override
	public final boolean hasAuiHeight()
		{
	
		return this.mHasAuiHeight;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiHidden()
	
	 */
	@Override
	public final boolean hasAuiHidden()
		{
	
		return this.mHasAuiHidden;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiIsPassword()
	
	 */
	@Override
	public final boolean hasAuiIsPassword()
		{
	
		return this.mHasAuiIsPassword;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiJustify()
	
	 */
	@Override
	public final boolean hasAuiJustify()
		{
	
		return this.mHasAuiJustify;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiKeyboardHint()
	
	 */
	public final boolean hasAuiKeyboardHint()
		{
	
		return this.mHasAuiKeyboardHint;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiMaxLength()
	
	 */
	public final boolean hasAuiMaxLength()
		{
	
		return this.mHasAuiMaxLength;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiName()
	
	 */
	public final boolean hasAuiName()
		{
	
		return this.mHasAuiName;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiPicture()
	
	 */
	public final boolean hasAuiPicture()
		{
	
		return this.mHasAuiPicture;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiPlaceHolder()
	
	 */
	public final boolean hasAuiPlaceHolder()
		{
	
		return this.mHasAuiPlaceHolder;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiPosX()
	
	 */
	@Override
	public final boolean hasAuiPosX()
		{
	
		return this.mHasAuiPosX;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiPosY()
	
	 */
	@Override
	public final boolean hasAuiPosY()
		{
	
		return this.mHasAuiPosY;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiProgram()
	
	 */
	public final boolean hasAuiProgram()
		{
	
		return this.mHasAuiProgram;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiReverse()
	
	 */
	@Override
	public final boolean hasAuiReverse()
		{
	
		return this.mHasAuiReverse;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiSample()
	
	 */
	public final boolean hasAuiSample()
		{
	
		return this.mHasAuiSample;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiScroll()
	
	 */
	public final boolean hasAuiScroll()
		{
	
		return this.mHasAuiScroll;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiScrollBars()
	
	 */
	public final boolean hasAuiScrollBars()
		{
	
		return this.mHasAuiScrollBars;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiShift()
	
	 */
	public final boolean hasAuiShift()
		{
	
		return this.mHasAuiShift;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiSizePolicy()
	
	 */
	public final boolean hasAuiSizePolicy()
		{
	
		// Read by both grid flag methods to decide whether the size policy overrides their
		// defaults.
		return this.mHasAuiSizePolicy;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiStretch()
	
	 */
	@Override
	public final boolean hasAuiStretch()
		{
	
		// The grid flag methods read getAuiStretch directly rather than this flag, so an unset
		// stretch acts as NONE.
		return this.mHasAuiStretch;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiStyle()
	
	 */
	public final boolean hasAuiStyle()
		{
	
		return this.mHasAuiStyle;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiTag()
	
	 */
	public final boolean hasAuiTag()
		{
	
		return this.mHasAuiTag;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiText()
	
	 */
	public final boolean hasAuiText()
		{
	
		return this.mHasAuiText;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiTtyAttr()
	
	 */
	public final boolean hasAuiTtyAttr()
		{
	
		return this.mHasAuiTtyAttr;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiUnderline()
	
	 */
	@Override
	public final boolean hasAuiUnderline()
		{
	
		return this.mHasAuiUnderline;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiVerify()
	
	 */
	public final boolean hasAuiVerify()
		{
	
		return this.mHasAuiVerify;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiWantReturns()
	
	 */
	public final boolean hasAuiWantReturns()
		{
	
		return this.mHasAuiWantReturns;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiWantTabs()
	
	 */
	public final boolean hasAuiWantTabs()
		{
	
		return this.mHasAuiWantTabs;
	
		}
	
	//-----------------------------------------------------------------------
	
	/**
	 * public final boolean hasAuiWidth()
	
	 */
	@Override
	public final boolean hasAuiWidth()
		{
	
		return this.mHasAuiWidth;
	
		}
	
	//-----------------------------------------------------------------------
	
	

private boolean mAuiAutoNext = false;
/**
 * Typed attribute values, each starting at the value getAttribute reports before the attribute is
 * ever set.
 */
private boolean mAuiBlink = false;
private boolean mAuiBold = false;
private String mAuiCentury = "";
/**
 * BLACK is the color reported until COLOR is set.
 */
private AbstractNode.Color mAuiColor = Color.BLACK;
private String mAuiColorCondition = "";
private String mAuiComment = "";
private boolean mAuiCompress = false;
private boolean mAuiDim = false;
private AbstractNode.FontPitch mAuiFontPitch = FontPitch.DEFAULT;
private String mAuiFormat = "";
/**
 * Grid height and width both start at 1.
 */
private int mAuiGridHeight = 1;
private int mAuiGridWidth = 1;
/**
 * Each node builds its own empty SizeAttribute objects for height and width, so no two instances
 * share one at construction.
 */
private SizeAttribute mAuiHeight = new SizeAttribute();
private AbstractNode.Visibility mAuiHidden = Visibility.VISIBLE;
private boolean mAuiIsPassword = false;
private AbstractNode.TextJustify mAuiJustify = TextJustify.LEFT;
private AbstractNode.KeyboardHint mAuiKeyboardHint = KeyboardHint.UNKNOWN;
private int mAuiMaxLength = 0;
private String mAuiName = "";
private String mAuiPicture = "";
private String mAuiPlaceHolder = "";
private int mAuiPosX = 0;
private int mAuiPosY = 0;
private String mAuiProgram = "";
private boolean mAuiReverse = false;
private String mAuiSample = "";
private boolean mAuiScroll = false;
private AbstractNode.ScrollBars mAuiScrollBars = ScrollBars.BOTH;
private AbstractNode.Shift mAuiShift = Shift.NONE;
/**
 * Starts as INITIAL, yet the grid flag methods ignore it until mHasAuiSizePolicy becomes true.
 */
private AbstractNode.SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
private AbstractNode.Stretch mAuiStretch = Stretch.NONE;
private String mAuiStyle = "";
private String mAuiTag = "";
private String mAuiText = "";
private String mAuiTtyAttr = "";
private boolean mAuiUnderline = false;
private boolean mAuiVerify = false;
/**
 * The only boolean attribute field that starts as true.
 */
private boolean mAuiWantReturns = true;
private boolean mAuiWantTabs = false;
private SizeAttribute mAuiWidth = new SizeAttribute();

/**
 * Presence flags, one per attribute in the supported list. All are false at construction and only
 * setAttribute sets them to true.
 */
private boolean mHasAuiAutoNext = false;
private boolean mHasAuiBlink = false;
private boolean mHasAuiBold = false;
private boolean mHasAuiCentury = false;
private boolean mHasAuiColor = false;
private boolean mHasAuiColorCondition = false;
private boolean mHasAuiComment = false;
private boolean mHasAuiCompress = false;
private boolean mHasAuiDim = false;
private boolean mHasAuiFontPitch = false;
private boolean mHasAuiFormat = false;
private boolean mHasAuiGridHeight = false;
private boolean mHasAuiGridWidth = false;
private boolean mHasAuiHeight = false;
private boolean mHasAuiHidden = false;
private boolean mHasAuiIsPassword = false;
private boolean mHasAuiJustify = false;
private boolean mHasAuiKeyboardHint = false;
private boolean mHasAuiMaxLength = false;
private boolean mHasAuiName = false;
private boolean mHasAuiPicture = false;
private boolean mHasAuiPlaceHolder = false;
private boolean mHasAuiPosX = false;
private boolean mHasAuiPosY = false;
private boolean mHasAuiProgram = false;
private boolean mHasAuiReverse = false;
private boolean mHasAuiSample = false;
private boolean mHasAuiScroll = false;
private boolean mHasAuiScrollBars = false;
private boolean mHasAuiShift = false;
private boolean mHasAuiSizePolicy = false;
private boolean mHasAuiStretch = false;
private boolean mHasAuiStyle = false;
private boolean mHasAuiTag = false;
private boolean mHasAuiText = false;
private boolean mHasAuiTtyAttr = false;
private boolean mHasAuiUnderline = false;
private boolean mHasAuiVerify = false;
private boolean mHasAuiWantReturns = false;
private boolean mHasAuiWantTabs = false;
private boolean mHasAuiWidth = false;

}
