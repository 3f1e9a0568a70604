/*
 * Stores the attribute set of a label node, keeping every attribute in a typed field plus a flag
 * that records whether it was ever assigned. setAttribute parses incoming strings into those
 * fields and then forwards them to the base class, while getAttribute turns them back into
 * strings. onAdded decides whether the label gets its own LabelController, and createController
 * can also be called directly with a value container. The stack and grid layout methods report
 * sizes and flags, and the grid flags depend on the size policy.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.LabelController;
import com.torberex.gma.core.android.Log;

/**
 * Adding an attribute takes six changes that must stay in step: the type array, a value field, a
 * has flag, one case in each of the three switches, and the accessors.
 */
public final class LabelNode extends AbstractDecorationNode
	implements
		IStackLayoutableNode,
		IAttributeNode
{
	/*
	 * class members
	 */
	private static final AttributeType[] mAttributeTypes =
	{
		AttributeType.BLINK,
		AttributeType.BOLD,
		AttributeType.CLONE_COLUMNS,
		AttributeType.CLONE_COUNT,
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
		AttributeType.NAME,
		AttributeType.POS_X,
		AttributeType.POS_Y,
		AttributeType.REVERSE,
		AttributeType.SAMPLE,
		AttributeType.SIZE_POLICY,
		AttributeType.STEP_X,
		AttributeType.STEP_Y,
		AttributeType.STYLE,
		AttributeType.TAG,
		AttributeType.TEXT,
		AttributeType.TTY_ATTR,
		AttributeType.UNDERLINE,
		AttributeType.WIDTH,
	};

	/*
	 * instance members
	 */
	private boolean mAuiBlink = false;
	private boolean mAuiBold = false;
	private int mAuiCloneColumns = 0;
	private int mAuiCloneCount = 0;
  private Color mAuiColor = Color.BLACK;
  private String mAuiColorCondition = "";
	private String mAuiComment = "";
	private boolean mAuiDim = false;
  private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
	private String mAuiFormat = "";
	/**
	 * Grid width and height start at 1 rather than 0, so getAttribute returns "1" for them even
	 * before they are set.
	 */
	private int mAuiGridHeight = 1;
	private int mAuiGridWidth = 1;
	private SizeAttribute mAuiHeight = new SizeAttribute();
  private Visibility mAuiHidden = Visibility.VISIBLE;
	private boolean mAuiIsPassword = false;
  private TextJustify mAuiJustify = TextJustify.LEFT;
	private String mAuiName = "";
	private int mAuiPosX = 0;
	private int mAuiPosY = 0;
	private boolean mAuiReverse = false;
	private String mAuiSample = "";
	private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
	private int mAuiStepX = 0;
	private int mAuiStepY = 0;
	private String mAuiStyle = "";
	private String mAuiTag = "";
	private String mAuiText = "";
	private String mAuiTtyAttr = "";
	private boolean mAuiUnderline = false;
	private SizeAttribute mAuiWidth = new SizeAttribute();

	/**
	 * Each flag becomes true on the first setAttribute for its attribute and is never cleared
	 * again, so it means "set at least once" rather than "differs from default".
	 */
	private boolean mHasAuiBlink = false;
	private boolean mHasAuiBold = false;
	private boolean mHasAuiCloneColumns = false;
	private boolean mHasAuiCloneCount = false;
	private boolean mHasAuiColor = false;
	private boolean mHasAuiColorCondition = false;
	private boolean mHasAuiComment = false;
	private boolean mHasAuiDim = false;
	private boolean mHasAuiFontPitch = false;
	private boolean mHasAuiFormat = false;
	private boolean mHasAuiGridHeight = false;
	private boolean mHasAuiGridWidth = false;
	private boolean mHasAuiHeight = false;
	private boolean mHasAuiHidden = false;
	private boolean mHasAuiIsPassword = false;
	private boolean mHasAuiJustify = false;
	private boolean mHasAuiName = false;
	private boolean mHasAuiPosX = false;
	private boolean mHasAuiPosY = false;
	private boolean mHasAuiReverse = false;
	private boolean mHasAuiSample = false;
	private boolean mHasAuiSizePolicy = false;
	private boolean mHasAuiStepX = false;
	private boolean mHasAuiStepY = false;
	private boolean mHasAuiStyle = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiTtyAttr = false;
	private boolean mHasAuiUnderline = false;
	private boolean mHasAuiWidth = false;

	/*
	 * controller member
	 */
	private LabelController mController = null;

	/**
	 * Log.v takes the message as separate pieces, alternating literal text and values.
	 */
	public LabelNode( Application application,int idRef, AbstractNode parent )
	{
		super( application,idRef,parent);
		Log.v("public LabelNode(","app='",application,"', idRef='",idRef,"', parent='",parent,"')");
		// Field initializers have run by this point, so this call sets mHasAuiSizePolicy to true
		// on every constructed node and forwards the value to the base class too.
		setAttribute( AttributeType.SIZE_POLICY, SizePolicy.INITIAL.getDvmName() );
	}

	@Override
	public final NodeType getType()
	{
		return NodeType.LABEL;
	}


	@Override
	public AttributeType[] getAttributeTypes()
	{
		// Every call returns the same static array, which lists exactly the types that the three
		// switches below handle.
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute( AttributeType attr )
	{
		// The flags do not reflect default values, so a false result for GRID_WIDTH can sit
		// alongside a getAttribute result of "1".
		switch (attr)
		{
			case BLINK:
				return mHasAuiBlink;
			case BOLD:
				return mHasAuiBold;
			case CLONE_COLUMNS:
				return mHasAuiCloneColumns;
			case CLONE_COUNT:
				return mHasAuiCloneCount;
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
			case NAME:
				return mHasAuiName;
			case POS_X:
				return mHasAuiPosX;
			case POS_Y:
				return mHasAuiPosY;
			case REVERSE:
				return mHasAuiReverse;
			case SAMPLE:
				return mHasAuiSample;
			case SIZE_POLICY:
				return mHasAuiSizePolicy;
			case STEP_X:
				return mHasAuiStepX;
			case STEP_Y:
				return mHasAuiStepY;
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
			case WIDTH:
				return mHasAuiWidth;
			default:
				// Types outside this node's list are answered by the base class.
				return super.hasAttribute( attr );
		}
	}

	@Override
	public final String getAttribute( AttributeType attr )
	{
		// Each value is turned back into text: booleans become "1"/"0", ints go through
		// Integer.toString, enums through getDvmName, and sizes through SizeAttribute.toString.
		switch (attr)
		{
			case BLINK:
				// Setting BLINK to "5" stores true and is later read back as "1", so the text read
				// back can differ from the text that was set.
				return mAuiBlink ? "1" : "0";
			case BOLD:
				return mAuiBold ? "1" : "0";
			case CLONE_COLUMNS:
				return Integer.toString( mAuiCloneColumns );
			case CLONE_COUNT:
				return Integer.toString( mAuiCloneCount );
			case COLOR:
				return mAuiColor.getDvmName();
			case COLOR_CONDITION:
				return mAuiColorCondition;
			case COMMENT:
				return mAuiComment;
			case DIM:
				return mAuiDim ? "1" : "0";
			case FONT_PITCH:
				return mAuiFontPitch.getDvmName();
			case FORMAT:
				return mAuiFormat;
			case GRID_HEIGHT:
				return Integer.toString( mAuiGridHeight );
			case GRID_WIDTH:
				return Integer.toString( mAuiGridWidth );
			case HEIGHT:
				// The text comes from the current SizeAttribute object, which setAttribute
				// replaces on every HEIGHT assignment.
				return mAuiHeight.toString();
			case HIDDEN:
				return mAuiHidden.getDvmName();
			case IS_PASSWORD:
				return mAuiIsPassword ? "1" : "0";
			case JUSTIFY:
				return mAuiJustify.getDvmName();
			case NAME:
				return mAuiName;
			case POS_X:
				return Integer.toString( mAuiPosX );
			case POS_Y:
				return Integer.toString( mAuiPosY );
			case REVERSE:
				return mAuiReverse ? "1" : "0";
			case SAMPLE:
				return mAuiSample;
			case SIZE_POLICY:
				return mAuiSizePolicy.getDvmName();
			case STEP_X:
				return Integer.toString( mAuiStepX );
			case STEP_Y:
				return Integer.toString( mAuiStepY );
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
			case WIDTH:
				return mAuiWidth.toString();
			default:
				return super.getAttribute( attr );
		}
	}

	@Override
	public void setAttribute( AttributeType attr, String value )
	{
		Log.v("public void setAttribute(","attr='",attr,"', value='",value,"')");
		// Each case parses the text first and sets its flag afterwards, so a parse that throws
		// leaves both the field and the flag unchanged and skips the super call below.
		switch( attr )
		{
			case BLINK:
				// Any nonzero integer counts as true, e.g. "2" or "-1", while "0" is false; text
				// that is not an integer makes Integer.parseInt throw NumberFormatException.
				mAuiBlink = Integer.parseInt( value ) != 0;
				mHasAuiBlink = true;
				break;
			case BOLD:
				mAuiBold = Integer.parseInt( value ) != 0;
				mHasAuiBold = true;
				break;
			case CLONE_COLUMNS:
				mAuiCloneColumns = Integer.parseInt( value );
				mHasAuiCloneColumns = true;
				break;
			case CLONE_COUNT:
				mAuiCloneCount= Integer.parseInt( value );
				mHasAuiCloneCount = true;
				break;
			case COLOR:
				mAuiColor = Color.fromDvmName( value );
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
			case DIM:
				mAuiDim = Integer.parseInt( value ) != 0;
				mHasAuiDim = true;
				break;
			case FONT_PITCH:
				mAuiFontPitch = FontPitch.fromDvmName( value );
				mHasAuiFontPitch = true;
				break;
			case FORMAT:
				mAuiFormat = value;
				mHasAuiFormat = true;
				break;
			case GRID_HEIGHT:
				mAuiGridHeight = Integer.parseInt( value );
				mHasAuiGridHeight = true;
				break;
			case GRID_WIDTH:
				mAuiGridWidth = Integer.parseInt( value );
				mHasAuiGridWidth = true;
				break;
			case HEIGHT:
				// A new object replaces the old one here instead of changing it, so callers that
				// hold the earlier instance from getHeight keep seeing the old size.
				mAuiHeight = new SizeAttribute( value );
				mHasAuiHeight = true;
				break;
			case HIDDEN:
				mAuiHidden = Visibility.fromDvmName( value );
				mHasAuiHidden = true;
				break;
			case IS_PASSWORD:
				mAuiIsPassword = Integer.parseInt( value ) != 0;
				mHasAuiIsPassword = true;
				break;
			case JUSTIFY:
				mAuiJustify = TextJustify.fromDvmName( value );
				mHasAuiJustify = true;
				break;
			case NAME:
				mAuiName = value;
				mHasAuiName = true;
				break;
			case POS_X:
				mAuiPosX = Integer.parseInt( value );
				mHasAuiPosX = true;
				break;
			case POS_Y:
				mAuiPosY = Integer.parseInt( value );
				mHasAuiPosY = true;
				break;
			case REVERSE:
				mAuiReverse = Integer.parseInt( value ) != 0;
				mHasAuiReverse = true;
				break;
			case SAMPLE:
				mAuiSample = value;
				mHasAuiSample = true;
				break;
			case SIZE_POLICY:
				mAuiSizePolicy = SizePolicy.fromDvmName( value );
				mHasAuiSizePolicy = true;
				break;
			case STEP_X:
				mAuiStepX = Integer.parseInt( value );
				mHasAuiStepX = true;
				break;
			case STEP_Y:
				mAuiStepY = Integer.parseInt( value );
				mHasAuiStepY = true;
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
				mAuiUnderline = Integer.parseInt( value ) != 0;
				mHasAuiUnderline = true;
				break;
			case WIDTH:
				mAuiWidth = new SizeAttribute( value );
				mHasAuiWidth = true;
				break;
			default:
				// Unknown attributes change no local field but still reach the base class.
				break;
		}
		// Every attribute, handled here or not, is passed on to the base class once its case has
		// finished without throwing.
		super.setAttribute( attr, value );
	}

	// accessors


	public final boolean isAuiBlink()
	{
		// Accessors return the stored value whether or not the attribute was ever set; check the
		// matching hasAui method to tell a default from a value that was received.
		return mAuiBlink;
	}

	@Override
	public final boolean isAuiBold()
	{
		return mAuiBold;
	}

	public final int getAuiCloneColumns()
	{
		return mAuiCloneColumns;
	}

	public final int getAuiCloneCount()
	{
		return mAuiCloneCount;
	}

	@Override
	public final Color getAuiColor()
	{
		return mAuiColor;
	}

	public final String getAuiColorCondition()
	{
		return mAuiColorCondition;
	}

	public final String getAuiComment()
	{
		return mAuiComment;
	}

	public final boolean isAuiDim()
	{
		return mAuiDim;
	}

	@Override
	public final FontPitch getAuiFontPitch()
	{
		return mAuiFontPitch;
	}

	public final String getAuiFormat()
	{
		return mAuiFormat;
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

	@Override
	public final boolean isAuiIsPassword()
	{
		return mAuiIsPassword;
	}

	@Override
	public final TextJustify getAuiJustify()
	{
		return mAuiJustify;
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

	@Override
	public final boolean isAuiReverse()
	{
		return mAuiReverse;
	}

	public final String getAuiSample()
	{
		return mAuiSample;
	}

	public final SizePolicy getAuiSizePolicy()
	{
		return mAuiSizePolicy;
	}

	public final int getAuiStepX()
	{
		return mAuiStepX;
	}

	public final int getAuiStepY()
	{
		return mAuiStepY;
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

	public final String getAuiTtyAttr()
	{
		return mAuiTtyAttr;
	}

	@Override
	public final boolean isAuiUnderline()
	{
		return mAuiUnderline;
	}

	@Override
	public final SizeAttribute getAuiWidth()
	{
		return mAuiWidth;
	}

	// accessors (Has)

	public final boolean hasAuiBlink()
	{
		// These report whether setAttribute has ever run for the attribute; after construction
		// hasAuiSizePolicy is already true.
		return mHasAuiBlink;
	}

	@Override
	public final boolean hasAuiBold()
	{
		return mHasAuiBold;
	}

	public final boolean hasAuiCloneColumns()
	{
		return mHasAuiCloneColumns;
	}

	public final boolean hasAuiCloneCount()
	{
		return mHasAuiCloneCount;
	}

	@Override
	public final boolean hasAuiColor()
	{
		return mHasAuiColor;
	}

	public final boolean hasAuiColorCondition()
	{
		return mHasAuiColorCondition;
	}

	public final boolean hasAuiComment()
	{
		return mHasAuiComment;
	}

	public final boolean hasAuiDim()
	{
		return mHasAuiDim;
	}

	@Override
	public final boolean hasAuiFontPitch()
	{
		return mHasAuiFontPitch;
	}

	public final boolean hasAuiFormat()
	{
		return mHasAuiFormat;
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

	@Override
	public final boolean hasAuiIsPassword()
	{
		return mHasAuiIsPassword;
	}

	@Override
	public final boolean hasAuiJustify()
	{
		return mHasAuiJustify;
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

	@Override
	public final boolean hasAuiReverse()
	{
		return mHasAuiReverse;
	}

	public final boolean hasAuiSample()
	{
		return mHasAuiSample;
	}

	public final boolean hasAuiSizePolicy()
	{
		return mHasAuiSizePolicy;
	}

	public final boolean hasAuiStepX()
	{
		return mHasAuiStepX;
	}

	public final boolean hasAuiStepY()
	{
		return mHasAuiStepY;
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

	public final boolean hasAuiTtyAttr()
	{
		return mHasAuiTtyAttr;
	}

	@Override
	public final boolean hasAuiUnderline()
	{
		return mHasAuiUnderline;
	}

	@Override
	public final boolean hasAuiWidth()
	{
		return mHasAuiWidth;
	}

	/*
	 * lifecycle methods
	 */

	@Override
	public final void onAdded()
	{
		Log.v("public void onAdded()");
		// The search goes up through the ancestors; with no enclosing window the navigator check
		// is skipped and the parent test decides.
		WindowNode windowNode = getAncestor( WindowNode.class );
		// labels of navigator windows get no controller
		if( windowNode != null && windowNode.getAuiWindowType() == WindowType.NAVIGATOR )
		{
			// mController keeps whatever it already held, null unless createController was called
			// earlier.
			return;
		}

		// When the parent is a value container, no controller is made here; the public
		// createController takes a container and a value node as arguments.
		if( !(getParent() instanceof IValueContainerNode) )
		{
			// A standalone label is bound with no container and no value node.
			mController = createController( null, null );
		}
	}

	/*
	 * controller
	 */

	@Override
	public LabelController getController()
	{
		// Can be null before onAdded, inside a navigator window, or under a value container parent
		// when createController was never called.
		return mController;
	}

	@Override
	public LabelController createController(IValueContainerNode valueContainerNode, IValueNode valueNode )
	{
		Log.v("public LabelController createController(","valueContainerNode='",valueContainerNode,"', valueNode='",valueNode,"')");

		// Each call builds a new controller and drops the reference to the previous one, so
		// calling it twice leaves only the second controller stored.
		mController = new LabelController( this, valueContainerNode, valueNode );

		return mController;
	}

	/*
	 * IStackLayoutableNode implementation
	 */

	@Override
	public SizeAttribute getWidth()
	{
		// Returns the same object as getAuiWidth, so stack layout and attribute accessors always
		// agree.
		return mAuiWidth;
	}

	@Override
	public SizeAttribute getHeight()
	{
		return mAuiHeight;
	}

	@Override
	public int getStackHeightFlags()
	{
		// A fixed value for every label, no matter which attributes are set.
		return 1;
	}

	@Override
	public int getStackMinimumHeight()
	{
		return 0;
	}

	/*
	 * grid layout
	 */

	@Override
	public int getGridWidthLayoutFlags()
	{
		// A policy other than DYNAMIC or INITIAL keeps 0x08; e.g. DYNAMIC gives 3 and INITIAL
		// gives 4.
		int gridWidthLayoutFlags = 0x08; // default when no size policy is set

		// The constructor already sets SIZE_POLICY, so in practice this test passes and the result
		// depends only on the policy value.
		if( hasAuiSizePolicy() )
		{
			if( mAuiSizePolicy == SizePolicy.DYNAMIC )
			{
				gridWidthLayoutFlags = 3;
			}
			else if( mAuiSizePolicy == SizePolicy.INITIAL )
			{
				gridWidthLayoutFlags = 4;
			}
		}

		return gridWidthLayoutFlags;
	}

	@Override
	public int getGridHeightLayoutFlags()
	{
		// Follows the same mapping as the width flags, so the two axes always return the same
		// value for a given policy.
		int gridHeightLayoutFlags = 0x08; // default when no size policy is set

		if( hasAuiSizePolicy() )
		{
			if( mAuiSizePolicy == SizePolicy.DYNAMIC )
			{
				gridHeightLayoutFlags = 3;
			}
			else if( mAuiSizePolicy == SizePolicy.INITIAL )
			{
				gridHeightLayoutFlags = 4;
			}
		}

		return gridHeightLayoutFlags;
	}

	@Override
	public int getGridMinimumWidth()
	{
		return 0;
	}

	@Override
	public int getGridMinimumHeight()
	{
		// At least one text line tall in a grid, while the stack minimum is 0 and the grid minimum
		// width is 0.
		return Application.TEXT_LINE_HEIGHT;
	}

}
