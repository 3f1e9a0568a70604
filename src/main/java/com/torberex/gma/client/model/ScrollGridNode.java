package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.MatrixLineController;
import com.torberex.gma.client.controllers.ScrollGridController;
import com.torberex.gma.core.android.Log;

/**
 * Representation of <scrollgrid>
 */
public final class ScrollGridNode extends AbstractMultipleValuesContainerNode
		implements IStackLayoutableNode, IActionContainerNode, IActionNode {
	/**
	 * Must list every attribute handled by the switches in hasAttribute, getAttribute and
	 * setAttribute below; attributes missing from the switches fall through to the parent class.
	 */
	private static final AttributeType[] mAttributeTypes = new AttributeType[] { AttributeType.ACTIVE, AttributeType.BUFFER_SIZE,
			AttributeType.COMMENT, AttributeType.CURRENT_ROW, AttributeType.WANT_FIXED_PAGE_SIZE, AttributeType.DOUBLE_CLICK,
			AttributeType.FONT_PITCH, AttributeType.GRID_CHILDREN_IN_PARENT, AttributeType.GRID_HEIGHT,
			AttributeType.GRID_WIDTH, AttributeType.FILTER, AttributeType.NO_FILTER, AttributeType.HEIGHT, AttributeType.HIDDEN,
			AttributeType.NAME, AttributeType.OFFSET, AttributeType.PAGE_SIZE, AttributeType.POS_X,
			AttributeType.POS_Y, AttributeType.SAMPLE, AttributeType.SIZE, AttributeType.STYLE, AttributeType.TAG,
			AttributeType.TEXT, AttributeType.WIDTH };
	private boolean mAuiActive;
	private int mAuiBufferSize;
	private String mAuiComment;
	private int mAuiCurrentRow;
	private String mAuiDoubleClick;
	private FontPitch mAuiFontPitch;
	private boolean mAuiGridChildrenInParent;
	private int mAuiGridHeight;
	private int mAuiGridWidth;
	private SizeAttribute mAuiHeight;
	private Visibility mAuiHidden;
	private String mAuiFilter;
	private boolean mAuiNoFilter;
	private String mAuiName;
	private int mAuiOffset;
	private int mAuiPageSize;
	private int mAuiPosX;
	private int mAuiPosY;
	private String mAuiSample;
	private int mAuiSize;
	private String mAuiStyle;
	private String mAuiTag;
	private String mAuiText;
	private SizeAttribute mAuiWidth;
	private boolean mAuiWantFixedPageSize;
	/**
	 * Each mHas flag tells a value received through setAttribute apart from the constructor
	 * default. Flags are only ever set, never cleared, so once an attribute arrives it stays
	 * "present".
	 */
	private boolean mHasAuiActive;
	private boolean mHasAuiBufferSize;
	private boolean mHasAuiComment;
	private boolean mHasAuiCurrentRow;
	private boolean mHasAuiDoubleClick;
	private boolean mHasAuiFilter;
	private boolean mHasAuiNoFilter;
	private boolean mHasAuiFontPitch;
	private boolean mHasAuiGridChildrenInParent;
	private boolean mHasAuiGridHeight;
	private boolean mHasAuiGridWidth;
	private boolean mHasAuiHeight;
	private boolean mHasAuiHidden;
	private boolean mHasAuiName;
	private boolean mHasAuiOffset;
	private boolean mHasAuiPageSize;
	private boolean mHasAuiPosX;
	private boolean mHasAuiPosY;
	private boolean mHasAuiSample;
	private boolean mHasAuiSize;
	private boolean mHasAuiStyle;
	private boolean mHasAuiTag;
	private boolean mHasAuiText;
	private boolean mHasAuiWidth;
	private boolean mHasAuiWantFixedPageSize;
	private ScrollGridController mController;
	/**
	 * Stays 0 until setGridMinimumHeight is called; nothing in this class computes it.
	 */
	private int mGridMinimumHeight;

	public ScrollGridNode(final Application app, int idRef, final AbstractNode parent) {
		super(app, idRef, parent);
		Log.v("public ScrollGridNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");

		// init with default values
		mAuiActive = false;
		mAuiBufferSize = 0;
		mAuiComment = "";
		// -1 is the "no row" value; isFocusOnField tests child matrices for the same -1.
		mAuiCurrentRow = -1;
		mAuiDoubleClick = "";
		mAuiFontPitch = FontPitch.DEFAULT;
		mAuiGridChildrenInParent = false;
		// Grid sizes default to 1, the same value as the default SizeAttribute used for width and
		// height.
		mAuiGridHeight = 1;
		mAuiGridWidth = 1;
		mAuiHeight = new SizeAttribute();
		mAuiHidden = Visibility.VISIBLE;
		mAuiFilter = "";
		mAuiNoFilter = false;
		mAuiName = "";
		mAuiOffset = 0;
		mAuiPageSize = 0;
		mAuiPosX = 0;
		mAuiPosY = 0;
		mAuiSample = "";
		mAuiSize = 0;
		mAuiStyle = "";
		mAuiTag = "";
		mAuiText = "";
		mAuiWantFixedPageSize = false;
		mAuiWidth = new SizeAttribute();
	}

	/**
	 * @see com.torberex.gma.client.model.AbstractNode#getType()
	 */
	@Override
	public final NodeType getType() {
		return NodeType.SCROLL_GRID;
	}

	/**
	 * @see com.torberex.gma.client.model.AbstractNode#getAttributeTypes()
	 */
	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}

	/**
	 * @see com.torberex.gma.client.model.AbstractNode#hasAttribute(com.torberex.gma.client.model.AbstractNode.AttributeType)
	 */
	@Override
	public final boolean hasAttribute(final AttributeType attr) {
		// Reports whether the attribute was received, not whether its value differs from the
		// default. Types not listed here are answered by the parent class.
		boolean ret;

		switch (attr) {
		case ACTIVE:
			ret = mHasAuiActive;
			break;
		case BUFFER_SIZE:
			ret = mHasAuiBufferSize;
			break;
		case COMMENT:
			ret = mHasAuiComment;
			break;
		case CURRENT_ROW:
			ret = mHasAuiCurrentRow;
			break;
		case DOUBLE_CLICK:
			ret = mHasAuiDoubleClick;
			break;
		case FILTER:
			ret = mHasAuiFilter;
			break;
		case NO_FILTER:
			ret = mHasAuiNoFilter;
			break;
		case FONT_PITCH:
			ret = mHasAuiFontPitch;
			break;
		case GRID_CHILDREN_IN_PARENT:
			ret = mHasAuiGridChildrenInParent;
			break;
		case GRID_HEIGHT:
			ret = mHasAuiGridHeight;
			break;
		case GRID_WIDTH:
			ret = mHasAuiGridWidth;
			break;
		case HEIGHT:
			ret = mHasAuiHeight;
			break;
		case HIDDEN:
			ret = mHasAuiHidden;
			break;
		case NAME:
			ret = mHasAuiName;
			break;
		case OFFSET:
			ret = mHasAuiOffset;
			break;
		case PAGE_SIZE:
			ret = mHasAuiPageSize;
			break;
		case POS_X:
			ret = mHasAuiPosX;
			break;
		case POS_Y:
			ret = mHasAuiPosY;
			break;
		case SAMPLE:
			ret = mHasAuiSample;
			break;
		case SIZE:
			ret = mHasAuiSize;
			break;
		case STYLE:
			ret = mHasAuiStyle;
			break;
		case TAG:
			ret = mHasAuiTag;
			break;
		case TEXT:
			ret = mHasAuiText;
			break;
		case WIDTH:
			ret = mHasAuiWidth;
			break;
		case WANT_FIXED_PAGE_SIZE:
			ret = mHasAuiWantFixedPageSize;
			break;
		default:
			ret = super.hasAttribute(attr);
		}
		return ret;
	}

	/**
	 * @see com.torberex.gma.client.model.AbstractNode#getAttribute(com.torberex.gma.client.model.AbstractNode.AttributeType)
	 */
	@Override
	public final String getAttribute(final AttributeType attr) {
		String ret;

		switch (attr) {
		case ACTIVE:
			// Booleans are written back as "1" or "0". setAttribute treats any non-zero integer as
			// true, so a received "2" reads back as "1".
			ret = mAuiActive ? "1" : "0";
			break;
		case BUFFER_SIZE:
			ret = Integer.toString(mAuiBufferSize);
			break;
		case COMMENT:
			ret = mAuiComment;
			break;
		case CURRENT_ROW:
			ret = Integer.toString(mAuiCurrentRow);
			break;
		case DOUBLE_CLICK:
			ret = mAuiDoubleClick;
			break;
		case FILTER:
			ret = mAuiFilter;
			break;
		case NO_FILTER:
			ret = mAuiNoFilter ? "1" : "0";
			break;
		case FONT_PITCH:
			// Enums are written with their dvm names, the same form that fromDvmName reads in
			// setAttribute.
			ret = mAuiFontPitch.getDvmName();
			break;
		case GRID_CHILDREN_IN_PARENT:
			ret = mAuiGridChildrenInParent ? "1" : "0";
			break;
		case GRID_HEIGHT:
			ret = Integer.toString(mAuiGridHeight);
			break;
		case GRID_WIDTH:
			ret = Integer.toString(mAuiGridWidth);
			break;
		case HEIGHT:
			// SizeAttribute.toString gives value plus unit suffix, for example "13px", or "12" for
			// character units.
			ret = mAuiHeight.toString();
			break;
		case HIDDEN:
			ret = mAuiHidden.getDvmName();
			break;
		case NAME:
			ret = mAuiName;
			break;
		case OFFSET:
			ret = Integer.toString(mAuiOffset);
			break;
		case PAGE_SIZE:
			ret = Integer.toString(mAuiPageSize);
			break;
		case POS_X:
			ret = Integer.toString(mAuiPosX);
			break;
		case POS_Y:
			ret = Integer.toString(mAuiPosY);
			break;
		case SAMPLE:
			ret = mAuiSample;
			break;
		case SIZE:
			ret = Integer.toString(mAuiSize);
			break;
		case STYLE:
			ret = mAuiStyle;
			break;
		case TAG:
			ret = mAuiTag;
			break;
		case TEXT:
			ret = mAuiText;
			break;
		case WIDTH:
			ret = mAuiWidth.toString();
			break;
		case WANT_FIXED_PAGE_SIZE:
			ret = mAuiWantFixedPageSize ? "1" : "0";
			break;
		default:
			ret = super.getAttribute(attr);
		}
		return ret;
	}

	/**
	 * @see com.torberex.gma.client.model.AbstractNode#setAttribute(com.torberex.gma.client.model.AbstractNode.AttributeType,
	 *      java.lang.String)
	 */
	@Override
	public void setAttribute(final AttributeType attr, final String value) {
		// A non-numeric value for an integer or boolean attribute makes Integer.parseInt throw
		// NumberFormatException. The throw happens before the field and its mHas flag change, and
		// the call to super is skipped.
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		switch (attr) {
		case ACTIVE:
			// Any non-zero integer means true, so "2" and "-1" both activate.
			mAuiActive = Integer.parseInt(value) != 0;
			mHasAuiActive = true;
			break;
		case BUFFER_SIZE:
			mAuiBufferSize = Integer.parseInt(value);
			mHasAuiBufferSize = true;
			break;
		case COMMENT:
			mAuiComment = value;
			mHasAuiComment = true;
			break;
		case CURRENT_ROW:
			mAuiCurrentRow = Integer.parseInt(value);
			mHasAuiCurrentRow = true;
			break;
		case DOUBLE_CLICK:
			mAuiDoubleClick = value;
			mHasAuiDoubleClick = true;
			break;
		case FILTER:
			mAuiFilter = value;
			mHasAuiFilter = true;
			break;
		case NO_FILTER:
			mAuiNoFilter = Integer.parseInt(value) != 0;
			mHasAuiNoFilter = true;
			break;
		case FONT_PITCH:
			mAuiFontPitch = FontPitch.fromDvmName(value);
			mHasAuiFontPitch = true;
			break;
		case GRID_CHILDREN_IN_PARENT:
			mAuiGridChildrenInParent = Integer.parseInt(value) != 0;
			mHasAuiGridChildrenInParent = true;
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
			// A new SizeAttribute is built on each update, so instances handed out earlier by
			// getAuiHeight keep the old value.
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
		case OFFSET:
			mAuiOffset = Integer.parseInt(value);
			mHasAuiOffset = true;
			break;
		case PAGE_SIZE:
			mAuiPageSize = Integer.parseInt(value);
			mHasAuiPageSize = true;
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
		case SIZE:
			mAuiSize = Integer.parseInt(value);
			mHasAuiSize = true;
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
			mHasAuiWidth = true;
			break;
		case WANT_FIXED_PAGE_SIZE:
			mAuiWantFixedPageSize = Integer.parseInt(value) != 0;
			mHasAuiWantFixedPageSize = true;
			break;
		default:
			break;
		}

		// Runs for every attribute, including those handled above, and after the local field is
		// already updated.
		super.setAttribute(attr, value);
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final boolean isAuiActive() {

		return mAuiActive;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	public final int getAuiBufferSize() {

		return mAuiBufferSize;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	public final String getAuiComment() {

		return mAuiComment;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final int getAuiCurrentRow() {

		return mAuiCurrentRow;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	public final String getAuiDoubleClick() {

		return mAuiDoubleClick;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final FontPitch getAuiFontPitch() {

		return mAuiFontPitch;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	public final boolean isAuiGridChildrenInParent() {

		return mAuiGridChildrenInParent;
	}

	/**
	 *
	 * @return The value of the AUI attribute
	 */
	public final boolean isAuiWantFixedPageSize() {

		return mAuiWantFixedPageSize;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final int getAuiGridHeight() {

		return mAuiGridHeight;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final int getAuiGridWidth() {

		return mAuiGridWidth;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final SizeAttribute getAuiHeight() {

		return mAuiHeight;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final Visibility getAuiHidden() {

		return mAuiHidden;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final String getAuiName() {

		return mAuiName;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final String getAuiFilter() {

		return mAuiFilter;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final boolean isAuiNoFilter() {

		return mAuiNoFilter;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final int getAuiOffset() {

		return mAuiOffset;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	public final int getAuiPageSize() {

		return mAuiPageSize;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final int getAuiPosX() {

		return mAuiPosX;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final int getAuiPosY() {

		return mAuiPosY;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	public final String getAuiSample() {

		return mAuiSample;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	public final int getAuiSize() {

		return mAuiSize;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	public final String getAuiStyle() {

		return mAuiStyle;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	public final String getAuiTag() {

		return mAuiTag;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	public final String getAuiText() {

		return mAuiText;
	}

	/**
	 * Get the value of the AUI(AUI) attribute
	 *
	 * @return The value of the AUI attribute
	 */
	@Override
	public final SizeAttribute getAuiWidth() {

		return mAuiWidth;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiActive() {

		return mHasAuiActive;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiBufferSize() {

		return mHasAuiBufferSize;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiComment() {

		return mHasAuiComment;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiCurrentRow() {

		return mHasAuiCurrentRow;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiDoubleClick() {

		return mHasAuiDoubleClick;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiFilter() {

		return mHasAuiFilter;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiNoFilter() {

		return mHasAuiNoFilter;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	@Override
	public final boolean hasAuiFontPitch() {

		return mHasAuiFontPitch;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiGridChildrenInParent() {

		return mHasAuiGridChildrenInParent;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	@Override
	public final boolean hasAuiGridHeight() {

		return mHasAuiGridHeight;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	@Override
	public final boolean hasAuiGridWidth() {

		return mHasAuiGridWidth;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	@Override
	public final boolean hasAuiHeight() {

		return mHasAuiHeight;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	@Override
	public final boolean hasAuiHidden() {

		return mHasAuiHidden;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	@Override
	public final boolean hasAuiName() {

		return mHasAuiName;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiOffset() {

		return mHasAuiOffset;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiPageSize() {

		return mHasAuiPageSize;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	@Override
	public final boolean hasAuiPosX() {

		return mHasAuiPosX;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	@Override
	public final boolean hasAuiPosY() {

		return mHasAuiPosY;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiSample() {

		return mHasAuiSample;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiSize() {

		return mHasAuiSize;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiStyle() {

		return mHasAuiStyle;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiTag() {

		return mHasAuiTag;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiText() {

		return mHasAuiText;
	}

	/**
	 * Has assigned an attribute value to the AUI(AUI) attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	@Override
	public final boolean hasAuiWidth() {

		return mHasAuiWidth;
	}

	/**
	 * Has assigned an attribute value to the AUI attribute
	 *
	 * @return True if the attribute has an assigned value
	 */
	public final boolean hasAuiWantFixedPageSize() {

		return mHasAuiWantFixedPageSize;
	}

	@Override
	public boolean isActive() {

		// Returns the same value as isActionActive.
		return mAuiActive;
	}

	@Override
	public boolean containsActionWithImage() {
		Log.v("public boolean containsActionWithImage()");

		// Always false for a scroll grid.
		return false;

	}

	@Override
	public AbstractController createController(final IValueContainerNode valueContainerNode, final IValueNode valueNode) {
		Log.v("public AbstractController createController(valueContainerNode='", valueContainerNode, "', valueNode='",
				valueNode, "')");

		// Both arguments are ignored. Each call replaces the controller held here, so
		// getController returns the most recent one.
		mController = new ScrollGridController(this);
		return mController;
	}

	@Override
	public void onAdded() {
		Log.v("public void onAdded()");

		// Only a resizable grid is accepted: the attribute must be absent or false. The check runs
		// before the controller is created, so a rejected node is left without a controller.
		if (hasAuiWantFixedPageSize() && isAuiWantFixedPageSize()) {
			throw new UnsupportedOperationException(
					"ScrollGrid with WANTFIXEDPAGESIZE=true. Only WANTFIXEDPAGESIZE=false (resizable ScrollGrid).");
		}

		mController = new ScrollGridController(this);
	}

	@Override
	public ScrollGridController getController() {
		return mController;
	}

	@Override
	public boolean isFocusOnField() {
		// True as soon as any descendant MatrixNode has current row -1. With no matrix descendants
		// the result is false.
		for (MatrixNode matrixNode : getChildrenRecursively(MatrixNode.class)) {
			if (matrixNode.getAuiCurrentRow() == -1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public AbstractLineController createLineController(final ValueNode valueNode) {
		Log.v("public AbstractLineController createLineController(valueNode='", valueNode, "')");

		// A new line controller is created on every call and is not kept by this node.
		return new MatrixLineController(valueNode);
	}

	@Override
	public SizeAttribute getWidth() {
		// Once GRIDWIDTH has been received it takes precedence over WIDTH and is expressed in
		// character units. For example, a GRIDWIDTH of 40 gives a size that prints as "40".
		if (mHasAuiGridWidth) {
			return new SizeAttribute(mAuiGridWidth, SizeAttribute.Unit.CHARACTER);
		}
		return mAuiWidth;
	}

	@Override
	public SizeAttribute getHeight() {
		// Same precedence as getWidth: GRIDHEIGHT, once received, wins over HEIGHT.
		if (mHasAuiGridHeight) {
			return new SizeAttribute(mAuiGridHeight, SizeAttribute.Unit.CHARACTER);
		}
		return mAuiHeight;
	}

	@Override
	public int getStackHeightFlags() {
		return 1;
	}

	@Override
	public int getStackMinimumHeight() {
		return 0;
	}

	@Override
	public int getGridWidthLayoutFlags() {
		return 3;
	}

	@Override
	public int getGridHeightLayoutFlags() {
		// When the node is not the single layoutable node the result is 16 | 3 | 0x100 = 0x113
		// (275). Otherwise it is 16 | 0x100 = 0x110 (272).
		int res = 16;

		if (!isSingleLayoutableNode()) {
			res |= 3;
		}

		return res | 0x100;
	}

	@Override
	public int getGridMinimumWidth() {
		// Read from resources on every call. The application must have an activity at this point.
		return getApplication().getActivity().getResources()
				.getDimensionPixelSize(com.torberex.gma.core.R.dimen.scrollgrid_grid_minimum_width);
	}

	@Override
	public int getGridMinimumHeight() {
		return mGridMinimumHeight;
	}

	/**
	 * Only stored here. Layout code reads it back through getGridMinimumHeight.
	 */
	public void setGridMinimumHeight(int minimumHeight) {
		Log.v("public void setGridMinimumHeight(minimumHeight='", minimumHeight, "')");

		mGridMinimumHeight = minimumHeight;
	}

	/*--------------------------------------------------------------------------
	* From IActionNode
	--------------------------------------------------------------------------*/
	@Override
	public String getActionName() {
		// Only the text before the first dot is dropped: "a.b.c" gives "b.c". A value with no dot,
		// including the empty default, is returned unchanged.
		final int dotIndex = mAuiDoubleClick.indexOf(".");
		if (dotIndex != -1) {
			return mAuiDoubleClick.substring(dotIndex + 1);
		}
		return mAuiDoubleClick;
	}

	@Override
	public String getQualifiedActionName() {
		return mAuiDoubleClick;
	}

	/**
	 * The raw DOUBLECLICK value is returned, but hasActionText is always false.
	 */
	@Override
	public String getActionText() {
		return mAuiDoubleClick;
	}

	@Override
	public boolean hasActionText() {
		return false;
	}

	@Override
	public boolean isActionActive() {
		return mAuiActive;
	}

	@Override
	public boolean hasActionName() {
		// Depends only on DOUBLECLICK having been received, so an empty received value still
		// counts as an action name.
		return mHasAuiDoubleClick;
	}

	@Override
	public boolean canTakeFullScreen() {
		Log.v("public boolean canTakeFullScreen()");

		// Full screen is allowed only when this is the single layoutable node.
		return isSingleLayoutableNode();
	}

	@Override
	public boolean isFocused() {
		// Without a UserInterfaceNode ancestor the grid is never reported as focused. Otherwise it
		// is focused when the focused node is among its descendants.
		final UserInterfaceNode uiNode = getAncestor(UserInterfaceNode.class);
		if (uiNode != null) {
			final AbstractNode focusedNode = uiNode.getFocusedNode();
			return getDescendants().contains(focusedNode);
		}
		return false;
	}
}
