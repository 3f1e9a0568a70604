/*
 * Models an image element in a node tree whose attributes arrive as strings keyed by
 * AttributeType. Each setAttribute call parses its string into a typed field, sets a matching
 * has-flag and then passes the same pair to the superclass. hasAttribute and getAttribute read the
 * values back, turning booleans into "1"/"0" and enums into their Dvm names; types not listed here
 * go to the superclass. onAdded decides whether this node gets an ImageController, and once one
 * exists onSetAttributes goes to it instead of the superclass. The remaining overrides give stack
 * and grid layout flags and minimum sizes, and action details taken from the name, text and active
 * attributes.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.ImageController;
import com.torberex.gma.core.android.Log;

import java.util.List;

public final class ImageNode extends AbstractDecorationNode implements IStackLayoutableNode, IStretchableNode, IActionNode {
	/**
	 * The 35 attribute types this node stores itself, matching the cases of the three switches
	 * below. getAttributeTypes returns this array as is, so every instance shares it and a write
	 * into it is seen by all of them.
	 */
	private static final AttributeType[] mAttributeTypes = {
		AttributeType.ACTION,
		AttributeType.ACTION_ACTIVE,
		AttributeType.ACTION_ID_REF,
		AttributeType.AUTO_SCALE,
		AttributeType.BLINK,
		AttributeType.BOLD,
		AttributeType.CLONE_COLUMNS,
		AttributeType.CLONE_COUNT,
		AttributeType.COLOR,
		AttributeType.COLOR_CONDITION,
		AttributeType.COMMENT,
		AttributeType.DIM,
		AttributeType.FONT_PITCH,
		AttributeType.GRID_HEIGHT,
		AttributeType.GRID_WIDTH,
		AttributeType.HEIGHT,
		AttributeType.HIDDEN,
		AttributeType.IMAGE,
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
		AttributeType.STRETCH,
		AttributeType.STYLE,
		AttributeType.TAG,
		AttributeType.TEXT,
		AttributeType.TTY_ATTR,
		AttributeType.UNDERLINE,
		AttributeType.WIDTH,
	};
	/**
	 * Every typed field starts at the default declared below, and every has-flag stays false until
	 * setAttribute stores a value for that type.
	 */
	public ImageNode(Application app, int idRef, AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public ImageNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType() {
		// Declared final, so no subclass can report any type other than IMAGE.
		return NodeType.IMAGE;
	}
	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(AttributeType attr) {
		// Reports whether setAttribute has stored a value for the type. The flags are never
		// cleared in this class, so once an attribute is set it stays reported. Types outside the
		// 35 listed fall to the superclass.
		switch (attr) {
			case ACTION:
				return mHasAuiAction;
			case ACTION_ACTIVE:
				return mHasAuiActionActive;
			case ACTION_ID_REF:
				return mHasAuiActionIdRef;
			case AUTO_SCALE:
				return mHasAuiAutoScale;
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
			case GRID_HEIGHT:
				return mHasAuiGridHeight;
			case GRID_WIDTH:
				return mHasAuiGridWidth;
			case HEIGHT:
				return mHasAuiHeight;
			case HIDDEN:
				return mHasAuiHidden;
			case IMAGE:
				return mHasAuiImage;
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
			case WIDTH:
				return mHasAuiWidth;
			default:
				break;
		}
		return super.hasAttribute(attr);
	}

	@Override
	public final String getAttribute(AttributeType attr) {
		// Returns the stored value even when the has-flag is false, so an unset attribute yields
		// its default. For example, ACTION_ID_REF gives "-1" and GRID_WIDTH gives "1".
		switch (attr) {
			case ACTION:
				return mAuiAction;
			case ACTION_ACTIVE:
				// Booleans come back as "1" or "0", the form setAttribute parses. Setting "5"
				// stores true, which reads back as "1", so the round trip keeps the truth value
				// but not the number.
				return mAuiActionActive ? "1" : "0";
			case ACTION_ID_REF:
				return Integer.toString(mAuiActionIdRef);
			case AUTO_SCALE:
				return mAuiAutoScale ? "1" : "0";
			case BLINK:
				return mAuiBlink ? "1" : "0";
			case BOLD:
				return mAuiBold ? "1" : "0";
			case CLONE_COLUMNS:
				return Integer.toString(mAuiCloneColumns);
			case CLONE_COUNT:
				return Integer.toString(mAuiCloneCount);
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
			case GRID_HEIGHT:
				return Integer.toString(mAuiGridHeight);
			case GRID_WIDTH:
				return Integer.toString(mAuiGridWidth);
			case HEIGHT:
				// Uses SizeAttribute.toString; an unset height gives whatever a no-argument
				// SizeAttribute prints.
				return mAuiHeight.toString();
			case HIDDEN:
				return mAuiHidden.getDvmName();
			case IMAGE:
				return mAuiImage;
			case IS_PASSWORD:
				return mAuiIsPassword ? "1" : "0";
			case JUSTIFY:
				return mAuiJustify.getDvmName();
			case NAME:
				return mAuiName;
			case POS_X:
				return Integer.toString(mAuiPosX);
			case POS_Y:
				return Integer.toString(mAuiPosY);
			case REVERSE:
				return mAuiReverse ? "1" : "0";
			case SAMPLE:
				return mAuiSample;
			case SIZE_POLICY:
				return mAuiSizePolicy.getDvmName();
			case STEP_X:
				return Integer.toString(mAuiStepX);
			case STEP_Y:
				return Integer.toString(mAuiStepY);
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
			case WIDTH:
				return mAuiWidth.toString();
			default:
				break;
		}
		return super.getAttribute(attr);
	}

	@Override
	public void setAttribute(AttributeType attr, String value) {
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		// Each case assigns the field before its flag. When Integer.parseInt throws on a
		// non-numeric or null string, neither is changed, and the exception also skips the
		// superclass call after the switch.
		switch (attr) {
			case ACTION:
				mAuiAction = value;
				mHasAuiAction = true;
				break;
			case ACTION_ACTIVE:
				// Any non-zero integer counts as true, so "-1" and "2" both give true and only "0"
				// gives false.
				mAuiActionActive = Integer.parseInt(value) != 0;
				mHasAuiActionActive = true;
				break;
			case ACTION_ID_REF:
				mAuiActionIdRef = Integer.parseInt(value);
				mHasAuiActionIdRef = true;
				break;
			case AUTO_SCALE:
				mAuiAutoScale = Integer.parseInt(value) != 0;
				mHasAuiAutoScale = true;
				break;
			case BLINK:
				mAuiBlink = Integer.parseInt(value) != 0;
				mHasAuiBlink = true;
				break;
			case BOLD:
				mAuiBold = Integer.parseInt(value) != 0;
				mHasAuiBold = true;
				break;
			case CLONE_COLUMNS:
				mAuiCloneColumns = Integer.parseInt(value);
				mHasAuiCloneColumns = true;
				break;
			case CLONE_COUNT:
				mAuiCloneCount = Integer.parseInt(value);
				mHasAuiCloneCount = true;
				break;
			case COLOR:
				// The enum cases hand the raw string to the type's fromDvmName, which getAttribute
				// reverses with getDvmName.
				mAuiColor = Color.fromDvmName(value);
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
				mAuiDim = Integer.parseInt(value) != 0;
				mHasAuiDim = true;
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
				// Builds a new SizeAttribute rather than changing the old one, so a reference
				// taken earlier from getAuiHeight or getHeight keeps the previous size.
				mAuiHeight = new SizeAttribute(value);
				mHasAuiHeight = true;
				break;
			case HIDDEN:
				mAuiHidden = Visibility.fromDvmName(value);
				mHasAuiHidden = true;
				break;
			case IMAGE:
				mAuiImage = value;
				mHasAuiImage = true;
				break;
			case IS_PASSWORD:
				mAuiIsPassword = Integer.parseInt(value) != 0;
				mHasAuiIsPassword = true;
				break;
			case JUSTIFY:
				mAuiJustify = TextJustify.fromDvmName(value);
				mHasAuiJustify = true;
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
			case REVERSE:
				mAuiReverse = Integer.parseInt(value) != 0;
				mHasAuiReverse = true;
				break;
			case SAMPLE:
				mAuiSample = value;
				mHasAuiSample = true;
				break;
			case SIZE_POLICY:
				mAuiSizePolicy = SizePolicy.fromDvmName(value);
				mHasAuiSizePolicy = true;
				break;
			case STEP_X:
				mAuiStepX = Integer.parseInt(value);
				mHasAuiStepX = true;
				break;
			case STEP_Y:
				mAuiStepY = Integer.parseInt(value);
				mHasAuiStepY = true;
				break;
			case STRETCH:
				mAuiStretch = Stretch.fromDvmName(value);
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
				mAuiUnderline = Integer.parseInt(value) != 0;
				mHasAuiUnderline = true;
				break;
			case WIDTH:
				mAuiWidth = new SizeAttribute(value);
				mHasAuiWidth = true;
				break;
			default:
				break;
		}
		// Runs for every type, including the ones handled above, so the superclass sees each
		// assignment after this node's own field is updated.
		super.setAttribute(attr, value);
	}

	// auiAction="..." const String
	private String mAuiAction = "";
	// auiActionActive="..." const Bool
	private boolean mAuiActionActive = false;
	// auiActionIdRef="..." const Int
	private int mAuiActionIdRef = -1;
	// auiAutoScale="..." Bool
	private boolean mAuiAutoScale = false;
	// auiBlink="..." xs:boolean
	private boolean mAuiBlink = false;
	// auiBold="xsd:boolean"
	private boolean mAuiBold = false;
	// auiCloneColumns="..." Int
	private int mAuiCloneColumns = 0;
	// auiCloneCount="..." Int
	private int mAuiCloneCount = 0;
	// auiColor="..." xs:QualifiedName
	private Color mAuiColor = Color.BLACK;
	// auiColorCondition="..." String
	private String mAuiColorCondition = "";
	// auiComment="..." String
	private String mAuiComment = "";
	// auiDim="xsd:boolean"
	private boolean mAuiDim = false;
	// auiFontPitch="..." xs:QName
	private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
	// auiGridHeight="..." Int
	private int mAuiGridHeight = 1;
	// auiGridWidth="..." Int
	private int mAuiGridWidth = 1;
	// auiHeight="..." String
	private SizeAttribute mAuiHeight = new SizeAttribute();
	// auiHidden="..." QName
	private Visibility mAuiHidden = Visibility.VISIBLE;
	// auiImage="..." const String
	private String mAuiImage = "";
	// auiIsPassword="..." Bool
	private boolean mAuiIsPassword = false;
	// auiJustify="..." QName
	private TextJustify mAuiJustify = TextJustify.LEFT;
	// auiName="..." const String
	private String mAuiName = "";
	// auiPosX="..." Int
	private int mAuiPosX = 0;
	// auiPosY="..." Int
	private int mAuiPosY = 0;
	// auiReverse="xsd:boolean"
	private boolean mAuiReverse = false;
	// auiSample="..." String
	private String mAuiSample = "";
	// auiSizePolicy="..." xs:QName
	private SizePolicy mAuiSizePolicy = SizePolicy.INITIAL;
	// auiStepX="..." Int
	private int mAuiStepX = 0;
	// auiStepY="..." Int
	private int mAuiStepY = 0;
	// auiStretch="..." QName
	private Stretch mAuiStretch = Stretch.NONE;
	// auiStyle="..." String
	private String mAuiStyle = "";
	// auiTag="..." String
	private String mAuiTag = "";
	// auiText="..." String
	private String mAuiText = "";
	// auiTtyAttr="..." String
	private String mAuiTtyAttr = "";
	// auiUnderline="xsd:boolean"
	private boolean mAuiUnderline = false;
	// auiWidth="..." String
	private SizeAttribute mAuiWidth = new SizeAttribute();

	/**
	 * The has-flags tell an explicitly set value apart from the default. They are written only in
	 * setAttribute and only ever to true.
	 */
	private boolean mHasAuiAction = false;
	private boolean mHasAuiActionActive = false;
	private boolean mHasAuiActionIdRef = false;
	private boolean mHasAuiAutoScale = false;
	private boolean mHasAuiBlink = false;
	private boolean mHasAuiBold = false;
	private boolean mHasAuiCloneColumns = false;
	private boolean mHasAuiCloneCount = false;
	private boolean mHasAuiColor = false;
	private boolean mHasAuiColorCondition = false;
	private boolean mHasAuiComment = false;
	private boolean mHasAuiDim = false;
	private boolean mHasAuiFontPitch = false;
	private boolean mHasAuiGridHeight = false;
	private boolean mHasAuiGridWidth = false;
	private boolean mHasAuiHeight = false;
	private boolean mHasAuiHidden = false;
	private boolean mHasAuiImage = false;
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
	private boolean mHasAuiStretch = false;
	private boolean mHasAuiStyle = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiTtyAttr = false;
	private boolean mHasAuiUnderline = false;
	private boolean mHasAuiWidth = false;

	/**
	 * Each getter returns the field whether or not it was set; pair it with the matching
	 * has-method to tell a real value from a default.
	 */
	public final String getAuiAction() {
		return mAuiAction;
	}
	public final boolean isAuiActionActive() {
		return mAuiActionActive;
	}
	public final int getAuiActionIdRef() {
		return mAuiActionIdRef;
	}
	public final boolean isAuiAutoScale() {
		return mAuiAutoScale;
	}
	public final boolean isAuiBlink() {
		return mAuiBlink;
	}
	@Override
	public final boolean isAuiBold() {
		return mAuiBold;
	}
	public final int getAuiCloneColumns() {
		return mAuiCloneColumns;
	}
	public final int getAuiCloneCount() {
		return mAuiCloneCount;
	}
	@Override
	public final Color getAuiColor() {
		return mAuiColor;
	}
	public final String getAuiColorCondition() {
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
	public final String getAuiImage() {
		return mAuiImage;
	}
	@Override
	public final boolean isAuiIsPassword() {
		return mAuiIsPassword;
	}
	@Override
	public final TextJustify getAuiJustify() {
		return mAuiJustify;
	}
	public final String getAuiName() {
		return mAuiName;
	}
	@Override
	public final int getAuiPosX() {
		return mAuiPosX;
	}
	@Override
	public final int getAuiPosY() {
		return mAuiPosY;
	}
	@Override
	public final boolean isAuiReverse() {
		return mAuiReverse;
	}
	public final String getAuiSample() {
		return mAuiSample;
	}
	public final SizePolicy getAuiSizePolicy() {
		return mAuiSizePolicy;
	}
	public final int getAuiStepX() {
		return mAuiStepX;
	}
	public final int getAuiStepY() {
		return mAuiStepY;
	}
	@Override
	public final Stretch getAuiStretch() {
		return mAuiStretch;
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
	@Override
	public final SizeAttribute getAuiWidth() {
		return mAuiWidth;
	}
	/**
	 * These return the same flags that hasAttribute reports for the matching AttributeType.
	 */
	public final boolean hasAuiAction() {
		return mHasAuiAction;
	}
	public final boolean hasAuiActionActive() {
		return mHasAuiActionActive;
	}
	public final boolean hasAuiActionIdRef() {
		return mHasAuiActionIdRef;
	}
	public final boolean hasAuiAutoScale() {
		return mHasAuiAutoScale;
	}
	public final boolean hasAuiBlink() {
		return mHasAuiBlink;
	}
	@Override
	public final boolean hasAuiBold() {
		return mHasAuiBold;
	}
	public final boolean hasAuiCloneColumns() {
		return mHasAuiCloneColumns;
	}
	public final boolean hasAuiCloneCount() {
		return mHasAuiCloneCount;
	}
	@Override
	public final boolean hasAuiColor() {
		return mHasAuiColor;
	}
	public final boolean hasAuiColorCondition() {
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
	public final boolean hasAuiImage() {
		return mHasAuiImage;
	}
	@Override
	public final boolean hasAuiIsPassword() {
		return mHasAuiIsPassword;
	}
	@Override
	public final boolean hasAuiJustify() {
		return mHasAuiJustify;
	}
	public final boolean hasAuiName() {
		return mHasAuiName;
	}
	@Override
	public final boolean hasAuiPosX() {
		return mHasAuiPosX;
	}
	@Override
	public final boolean hasAuiPosY() {
		return mHasAuiPosY;
	}
	@Override
	public final boolean hasAuiReverse() {
		return mHasAuiReverse;
	}
	public final boolean hasAuiSample() {
		return mHasAuiSample;
	}
	public final boolean hasAuiSizePolicy() {
		return mHasAuiSizePolicy;
	}
	public final boolean hasAuiStepX() {
		return mHasAuiStepX;
	}
	public final boolean hasAuiStepY() {
		return mHasAuiStepY;
	}
	@Override
	public final boolean hasAuiStretch() {
		return mHasAuiStretch;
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
	@Override
	public final boolean hasAuiWidth() {
		return mHasAuiWidth;
	}

	@Override
	public final void onAdded() {
		Log.v("public void onAdded()");

		// We need to create a controller only if:
		//  - we're *not* in a field
		//  - we're *not* under a navigator window

		final WindowNode windowNode = getAncestor(WindowNode.class);

		// don't bother creating controller if we're in a navigator window
		if ((windowNode != null) && (windowNode.getAuiWindowType() == WindowType.NAVIGATOR)) {
			// Returning here leaves mController null, so later attribute changes take the
			// superclass path in onSetAttributes.
			return;
		}

		// don't bother creating controller if we're directly inside a field
		if (!(getParent() instanceof IValueContainerNode)) {
			// Both arguments are null because the node is not bound to a value container. Under an
			// IValueContainerNode parent no controller is kept here.
			mController = createController(null, null);
		}
	}

	/**
	 * Assigned only in onAdded and null until then. It stays null for nodes in navigator windows
	 * and for nodes whose parent is a value container.
	 */
	private ImageController mController;

	@Override
	public ImageController getController() {
		return mController;
	}

	@Override
	public ImageController createController(IValueContainerNode valueContainerNode, IValueNode valueNode) {
		Log.v("public ImageController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
		return new ImageController(this, valueContainerNode, valueNode);
	}

	@Override
	public void onSetAttributes(List<AttributeType> attributes) {
		Log.v("public void onSetAttributes(attributes='", attributes, "')");

		// The changed attributes go to exactly one receiver: the controller when one exists,
		// otherwise the superclass.
		if (mController == null) {
			super.onSetAttributes(attributes);
		}
		else {
			mController.onSetAttributes(attributes);
		}
	}

	@Override
	public SizeAttribute getWidth() {
		return mAuiWidth;
	}
	@Override
	public SizeAttribute getHeight() {
		return mAuiHeight;
	}

	@Override
	public int getStackHeightFlags() {
		return 2;
	}
	@Override
	public int getStackMinimumHeight() {
		return 0;
	}

	@Override
	public int getGridWidthLayoutFlags() {
		int flags = 3;
		// The policy counts only if it was set explicitly. The stretch checks below test no
		// has-flag, but the Stretch.NONE default leaves the bit clear anyway.
		if (hasAuiSizePolicy() && (mAuiSizePolicy == SizePolicy.FIXED)) {
			flags = 8;
		}
		// The 0x10 bit depends only on Stretch.X or Stretch.BOTH; Stretch.Y leaves it clear.
		if ((mAuiStretch == Stretch.X) || (mAuiStretch == Stretch.BOTH)) {
			flags |= 0x10;
		}
		return flags | 0x100;
	}
	@Override
	public int getGridHeightLayoutFlags() {
		// Same rules as the width flags, but with Stretch.Y and without the 0x100 bit. FIXED with stretch BOTH gives
		// 8 | 0x10 = 0x18.
		int flags = 3;
		if (hasAuiSizePolicy() && (mAuiSizePolicy == SizePolicy.FIXED)) {
			flags = 8;
		}
		if ((mAuiStretch == Stretch.Y) || (mAuiStretch == Stretch.BOTH)) {
			flags |= 0x10;
		}
		return flags;
	}
	@Override
	public int getGridMinimumWidth() {
		return 30;
	}
	@Override
	public int getGridMinimumHeight() {
		return 30;
	}

	@Override
	public boolean canFormFieldTakeFullScreen() {
		Log.v("public boolean canFormFieldTakeFullScreen()");
		return isInStackedLayout() && isSingleLayoutableNode();
	}
	@Override
	public boolean canTakeFullScreen() {
		Log.v("public boolean canTakeFullScreen()");
		// A FormFieldNode parent rules out full screen even when the node is the only layoutable
		// one in a stacked layout.
		return !(getParent() instanceof FormFieldNode) && isInStackedLayout() && isSingleLayoutableNode();
	}
	@Override
	public boolean hasActionName() {
		return mHasAuiName;
	}

	@Override
	public boolean hasActionText() {
		return mHasAuiText;
	}

	@Override
	public String getActionName() {
		if (mAuiName.contains(".")) {
			return mAuiName.split("\\.")[1];
		}
		else {
			return mAuiName;
		}
	}

	@Override
	public String getQualifiedActionName() {
		return mAuiName;
	}

	@Override
	public String getActionText() {
		return mAuiText;
	}

	@Override
	public boolean isActionActive() {
		return mAuiActionActive;
	}

}
