/*
 * Stores the attributes of a progress bar element in the client's node tree, each as a typed value
 * field paired with a presence flag. setAttribute parses incoming strings by type and records
 * presence, while getAttribute turns the values back into strings in the format that setAttribute
 * parses. Typed getters and has methods expose the same state to other code. createController
 * pairs the node with a ProgressBarController, and the layout methods report stack and grid
 * values. Those values are constant except grid width flags, which follow the size policy.
 * Attribute types without a case here are handled by AbstractDecorationNode.
 */
package com.torberex.gma.client.model;

public final class ProgressBarNode extends AbstractDecorationNode implements com.torberex.gma.client.model.IStackLayoutableNode {

	/**
	 * Lists the attribute types this class stores itself. Each entry has a value field, an mHas
	 * flag, and a case in hasAttribute, getAttribute and setAttribute, so adding an attribute
	 * means adding it in all of those places.
	 */
	private static final com.torberex.gma.client.model.AbstractNode.AttributeType[] mAttributeTypes = {

		com.torberex.gma.client.model.AbstractNode.AttributeType.BLINK,
		com.torberex.gma.client.model.AbstractNode.AttributeType.BOLD,
		com.torberex.gma.client.model.AbstractNode.AttributeType.COLOR,
		com.torberex.gma.client.model.AbstractNode.AttributeType.COLOR_CONDITION,
		com.torberex.gma.client.model.AbstractNode.AttributeType.COMMENT,
		com.torberex.gma.client.model.AbstractNode.AttributeType.DIM,
		com.torberex.gma.client.model.AbstractNode.AttributeType.FONT_PITCH,
		com.torberex.gma.client.model.AbstractNode.AttributeType.GRID_HEIGHT,
		com.torberex.gma.client.model.AbstractNode.AttributeType.GRID_WIDTH,
		com.torberex.gma.client.model.AbstractNode.AttributeType.HEIGHT,
		com.torberex.gma.client.model.AbstractNode.AttributeType.HIDDEN,
		com.torberex.gma.client.model.AbstractNode.AttributeType.IS_PASSWORD,
		com.torberex.gma.client.model.AbstractNode.AttributeType.JUSTIFY,
		com.torberex.gma.client.model.AbstractNode.AttributeType.NAME,
		com.torberex.gma.client.model.AbstractNode.AttributeType.POS_X,
		com.torberex.gma.client.model.AbstractNode.AttributeType.POS_Y,
		com.torberex.gma.client.model.AbstractNode.AttributeType.REVERSE,
		com.torberex.gma.client.model.AbstractNode.AttributeType.SAMPLE,
		com.torberex.gma.client.model.AbstractNode.AttributeType.SIZE_POLICY,
		com.torberex.gma.client.model.AbstractNode.AttributeType.STYLE,
		com.torberex.gma.client.model.AbstractNode.AttributeType.TAG,
		com.torberex.gma.client.model.AbstractNode.AttributeType.TEXT,
		com.torberex.gma.client.model.AbstractNode.AttributeType.TTY_ATTR,
		com.torberex.gma.client.model.AbstractNode.AttributeType.UNDERLINE,
		com.torberex.gma.client.model.AbstractNode.AttributeType.VALUE_MAX,
		com.torberex.gma.client.model.AbstractNode.AttributeType.VALUE_MIN,
		com.torberex.gma.client.model.AbstractNode.AttributeType.WIDTH

	};

	/**
	 * Values keep their defaults until setAttribute overwrites them: false, zero, empty string,
	 * the named enum constant or an empty SizeAttribute, except grid height and width, which start
	 * at 1. Getters return these defaults even when an attribute was never sent, so use the
	 * matching has flag to tell a default apart from a value that was received.
	 */
	private boolean mAuiBlink = false;
	private boolean mAuiBold = false;
	private com.torberex.gma.client.model.AbstractNode.Color mAuiColor = com.torberex.gma.client.model.AbstractNode.Color.BLACK;
	private java.lang.String mAuiColorCondition = "";
	private java.lang.String mAuiComment = "";
	private boolean mAuiDim = false;
	private com.torberex.gma.client.model.AbstractNode.FontPitch mAuiFontPitch = com.torberex.gma.client.model.AbstractNode.FontPitch.DEFAULT;
	private int mAuiGridHeight = 1;
	private int mAuiGridWidth = 1;
	private com.torberex.gma.client.model.SizeAttribute mAuiHeight = new com.torberex.gma.client.model.SizeAttribute();
	private com.torberex.gma.client.model.AbstractNode.Visibility mAuiHidden = com.torberex.gma.client.model.AbstractNode.Visibility.VISIBLE;
	private boolean mAuiIsPassword = false;
	private com.torberex.gma.client.model.AbstractNode.TextJustify mAuiJustify = com.torberex.gma.client.model.AbstractNode.TextJustify.LEFT;
	private java.lang.String mAuiName = "";
	private int mAuiPosX = 0;
	private int mAuiPosY = 0;
	private boolean mAuiReverse = false;
	private java.lang.String mAuiSample = "";
	private com.torberex.gma.client.model.AbstractNode.SizePolicy mAuiSizePolicy = com.torberex.gma.client.model.AbstractNode.SizePolicy.INITIAL;
	private java.lang.String mAuiStyle = "";
	private java.lang.String mAuiTag = "";
	private java.lang.String mAuiText = "";
	private java.lang.String mAuiTtyAttr = "";
	private boolean mAuiUnderline = false;
	private int mAuiValueMax = 0;
	private int mAuiValueMin = 0;
	private com.torberex.gma.client.model.SizeAttribute mAuiWidth = new com.torberex.gma.client.model.SizeAttribute();

	/**
	 * Each flag becomes true only in setAttribute, after its value has parsed without an
	 * exception. Nothing in this class clears a flag, so an attribute stays present even if it is
	 * later set to a default-looking value such as "0".
	 */
	private boolean mHasAuiBlink = false;
	private boolean mHasAuiBold = false;
	private boolean mHasAuiColor = false;
	private boolean mHasAuiColorCondition = false;
	private boolean mHasAuiComment = false;
	private boolean mHasAuiDim = false;
	private boolean mHasAuiFontPitch = false;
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
	private boolean mHasAuiStyle = false;
	private boolean mHasAuiTag = false;
	private boolean mHasAuiText = false;
	private boolean mHasAuiTtyAttr = false;
	private boolean mHasAuiUnderline = false;
	private boolean mHasAuiValueMax = false;
	private boolean mHasAuiValueMin = false;
	private boolean mHasAuiWidth = false;

	/**
	 * Only forwards to the superclass and logs, so every attribute starts at its field default and
	 * is marked unset.
	 */
	public ProgressBarNode(final com.torberex.gma.client.Application app, final int idRef, final com.torberex.gma.client.model.AbstractNode parent) {
		super(app, idRef, parent);

		com.torberex.gma.core.android.Log.v("public ProgressBarNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final com.torberex.gma.client.model.AbstractNode.NodeType getType() {

		return com.torberex.gma.client.model.AbstractNode.NodeType.PROGRESS_BAR;
	}

	@Override
	public com.torberex.gma.client.model.AbstractNode.AttributeType[] getAttributeTypes() {

		return mAttributeTypes;
	}

	/**
	 * Returns false for each listed attribute until setAttribute has stored it. Any other type is
	 * answered by the superclass.
	 */
	@Override
	public final boolean hasAttribute(final com.torberex.gma.client.model.AbstractNode.AttributeType attr) {

		switch(attr) {
			case BLINK:
				return mHasAuiBlink;
			case BOLD:
				return mHasAuiBold;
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
			case VALUE_MAX:
				return mHasAuiValueMax;
			case VALUE_MIN:
				return mHasAuiValueMin;
			case WIDTH:
				return mHasAuiWidth;
			default:
				return super.hasAttribute(attr);
		}
	}

	/**
	 * Booleans come back as "1" or "0", so the original text is not kept. For example,
	 * setAttribute(BLINK, "5") followed by getAttribute(BLINK) returns "1". Enums use getDvmName,
	 * the counterpart of the fromDvmName used when setting, and ints use decimal text.
	 */
	@Override
	public final java.lang.String getAttribute(final com.torberex.gma.client.model.AbstractNode.AttributeType attr) {

		switch(attr) {
			case BLINK:
				return mAuiBlink ? "1" : "0";
			case BOLD:
				return mAuiBold ? "1" : "0";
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
				return java.lang.Integer.toString(mAuiGridHeight);
			case GRID_WIDTH:
				return java.lang.Integer.toString(mAuiGridWidth);
			case HEIGHT:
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
				return java.lang.Integer.toString(mAuiPosX);
			case POS_Y:
				return java.lang.Integer.toString(mAuiPosY);
			case REVERSE:
				return mAuiReverse ? "1" : "0";
			case SAMPLE:
				return mAuiSample;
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
				return mAuiUnderline ? "1" : "0";
			case VALUE_MAX:
				return java.lang.Integer.toString(mAuiValueMax);
			case VALUE_MIN:
				return java.lang.Integer.toString(mAuiValueMin);
			case WIDTH:
				return mAuiWidth.toString();
			default:
				return super.getAttribute(attr);
		}
	}

	@Override
	public void setAttribute(final com.torberex.gma.client.model.AbstractNode.AttributeType attr, final java.lang.String value) {

		com.torberex.gma.core.android.Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		// A value that fails to parse throws before the flag is set and before super.setAttribute
		// runs, so neither this class nor the superclass records it.
		switch(attr) {
			case BLINK:
				// Any nonzero integer counts as true: "-1" and "2" give true, and "0" gives false.
				// Text such as "true" or "" throws NumberFormatException.
				mAuiBlink = java.lang.Integer.parseInt(value) != 0 ? true : false;
				mHasAuiBlink = true;
				break;
			case BOLD:
				mAuiBold = java.lang.Integer.parseInt(value) != 0 ? true : false;
				mHasAuiBold = true;
				break;
			case COLOR:
				mAuiColor = com.torberex.gma.client.model.AbstractNode.Color.fromDvmName(value);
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
				mAuiDim = java.lang.Integer.parseInt(value) != 0 ? true : false;
				mHasAuiDim = true;
				break;
			case FONT_PITCH:
				mAuiFontPitch = com.torberex.gma.client.model.AbstractNode.FontPitch.fromDvmName(value);
				mHasAuiFontPitch = true;
				break;
			case GRID_HEIGHT:
				mAuiGridHeight = java.lang.Integer.parseInt(value);
				mHasAuiGridHeight = true;
				break;
			case GRID_WIDTH:
				mAuiGridWidth = java.lang.Integer.parseInt(value);
				mHasAuiGridWidth = true;
				break;
			case HEIGHT:
				// The SizeAttribute object is replaced, not updated, so a reference obtained
				// earlier from getAuiHeight or getHeight keeps the old size.
				mAuiHeight = new com.torberex.gma.client.model.SizeAttribute(value);
				mHasAuiHeight = true;
				break;
			case HIDDEN:
				mAuiHidden = com.torberex.gma.client.model.AbstractNode.Visibility.fromDvmName(value);
				mHasAuiHidden = true;
				break;
			case IS_PASSWORD:
				mAuiIsPassword = java.lang.Integer.parseInt(value) != 0 ? true : false;
				mHasAuiIsPassword = true;
				break;
			case JUSTIFY:
				mAuiJustify = com.torberex.gma.client.model.AbstractNode.TextJustify.fromDvmName(value);
				mHasAuiJustify = true;
				break;
			case NAME:
				mAuiName = value;
				mHasAuiName = true;
				break;
			case POS_X:
				mAuiPosX = java.lang.Integer.parseInt(value);
				mHasAuiPosX = true;
				break;
			case POS_Y:
				mAuiPosY = java.lang.Integer.parseInt(value);
				mHasAuiPosY = true;
				break;
			case REVERSE:
				mAuiReverse = java.lang.Integer.parseInt(value) != 0 ? true : false;
				mHasAuiReverse = true;
				break;
			case SAMPLE:
				mAuiSample = value;
				mHasAuiSample = true;
				break;
			case SIZE_POLICY:
				mAuiSizePolicy = com.torberex.gma.client.model.AbstractNode.SizePolicy.fromDvmName(value);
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
				mAuiUnderline = java.lang.Integer.parseInt(value) != 0 ? true : false;
				mHasAuiUnderline = true;
				break;
			case VALUE_MAX:
				// Every '+' is removed before parsing, so "+100" gives 100. The minimum bound is
				// parsed the same way.
				mAuiValueMax = java.lang.Integer.parseInt(value.replace("+", ""));
				mHasAuiValueMax = true;
				break;
			case VALUE_MIN:
				mAuiValueMin = java.lang.Integer.parseInt(value.replace("+", ""));
				mHasAuiValueMin = true;
				break;
			case WIDTH:
				mAuiWidth = new com.torberex.gma.client.model.SizeAttribute(value);
				mHasAuiWidth = true;
				break;
		}

		// Runs after the local fields are updated, for every attribute including those handled
		// above, so the superclass sees the same stream. Types with no case in the switch are
		// stored only by the superclass.
		super.setAttribute(attr, value);
	}

	/**
	 * Like the other typed getters below, returns the parsed field without checking presence. Pair
	 * it with the matching has method when a default must not be mistaken for a received value.
	 */
	public final boolean isAuiBlink() {

		return mAuiBlink;
	}

	@Override
	public final boolean isAuiBold() {

		return mAuiBold;
	}

	@Override
	public final com.torberex.gma.client.model.AbstractNode.Color getAuiColor() {

		return mAuiColor;
	}

	public final java.lang.String getAuiColorCondition() {

		return mAuiColorCondition;
	}

	public final java.lang.String getAuiComment() {

		return mAuiComment;
	}

	public final boolean isAuiDim() {

		return mAuiDim;
	}

	@Override
	public final com.torberex.gma.client.model.AbstractNode.FontPitch getAuiFontPitch() {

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
	public final com.torberex.gma.client.model.SizeAttribute getAuiHeight() {

		return mAuiHeight;
	}

	@Override
	public final com.torberex.gma.client.model.AbstractNode.Visibility getAuiHidden() {

		return mAuiHidden;
	}

	@Override
	public final boolean isAuiIsPassword() {

		return mAuiIsPassword;
	}

	@Override
	public final com.torberex.gma.client.model.AbstractNode.TextJustify getAuiJustify() {

		return mAuiJustify;
	}

	public final java.lang.String getAuiName() {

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

	public final java.lang.String getAuiSample() {

		return mAuiSample;
	}

	public final com.torberex.gma.client.model.AbstractNode.SizePolicy getAuiSizePolicy() {

		return mAuiSizePolicy;
	}

	public final java.lang.String getAuiStyle() {

		return mAuiStyle;
	}

	public final java.lang.String getAuiTag() {

		return mAuiTag;
	}

	public final java.lang.String getAuiText() {

		return mAuiText;
	}

	public final java.lang.String getAuiTtyAttr() {

		return mAuiTtyAttr;
	}

	@Override
	public final boolean isAuiUnderline() {

		return mAuiUnderline;
	}

	public final int getAuiValueMax() {

		return mAuiValueMax;
	}

	public final int getAuiValueMin() {

		return mAuiValueMin;
	}

	@Override
	public final com.torberex.gma.client.model.SizeAttribute getAuiWidth() {

		return mAuiWidth;
	}

	/**
	 * These has methods return the same flags that hasAttribute reports for the listed types.
	 */
	public final boolean hasAuiBlink() {

		return mHasAuiBlink;
	}

	@Override
	public final boolean hasAuiBold() {

		return mHasAuiBold;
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

	public final boolean hasAuiValueMax() {

		return mHasAuiValueMax;
	}

	public final boolean hasAuiValueMin() {

		return mHasAuiValueMin;
	}

	@Override
	public final boolean hasAuiWidth() {

		return mHasAuiWidth;
	}

	/**
	 * Builds a new ProgressBarController on each call. The controller receives this node together
	 * with the given value container and value node.
	 */
	@Override
	public com.torberex.gma.client.controllers.AbstractController createController(final com.torberex.gma.client.model.IValueContainerNode valueContainerNode, final com.torberex.gma.client.model.IValueNode valueNode) {

		com.torberex.gma.core.android.Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

		return new com.torberex.gma.client.controllers.ProgressBarController(this, valueContainerNode, valueNode);
	}

	/**
	 * Returns the same SizeAttribute object as getAuiWidth, and getHeight does the same for
	 * height. Layout therefore reads whatever object setAttribute most recently installed.
	 */
	@Override
	public com.torberex.gma.client.model.SizeAttribute getWidth() {

		return mAuiWidth;
	}

	@Override
	public com.torberex.gma.client.model.SizeAttribute getHeight() {

		return mAuiHeight;
	}

	/**
	 * Constant, independent of any attribute; the minimum stack height below is likewise fixed at
	 * 0.
	 */
	@Override
	public int getStackHeightFlags() {
		return 1;
	}

	@Override
	public int getStackMinimumHeight() {
		return 0;
	}

	/**
	 * Starts at 8 and changes only when a size policy was received: DYNAMIC gives 3 and INITIAL
	 * gives 4. Any other received policy leaves the value at 8.
	 */
	@Override
	public int getGridWidthLayoutFlags() {

		int gridWidthLayoutFlags = 8;

		// Checks presence first, so a node never sent SIZE_POLICY returns 8 even though the field
		// default is INITIAL. The same node returns 4 once "initial" has been set explicitly.
		if(hasAuiSizePolicy()) {

			if(mAuiSizePolicy == SizePolicy.DYNAMIC) {

				gridWidthLayoutFlags = 3;

			} else if(mAuiSizePolicy == SizePolicy.INITIAL) {

				gridWidthLayoutFlags = 4;
			}
		}

		return gridWidthLayoutFlags;
	}

	/**
	 * Fixed at 7 whatever the size policy or other attributes, unlike the width flags above.
	 */
	@Override
	public int getGridHeightLayoutFlags() {
		return 7;
	}

	/**
	 * Both grid minimums are 0 for every progress bar, regardless of its width, height or sample
	 * attributes.
	 */
	@Override
	public int getGridMinimumWidth() {
		return 0;
	}

	@Override
	public int getGridMinimumHeight() {
		return 0;
	}
}
