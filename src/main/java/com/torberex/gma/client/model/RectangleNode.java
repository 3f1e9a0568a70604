/*
 * Holds the attributes of a rectangle node as typed fields, each paired with a flag that records
 * whether a value has been received. setAttribute parses the incoming string into the field for
 * its type, raises the flag and then passes the pair on to AbstractNode. getAttribute turns the
 * field back into a string, and hasAttribute reports the flag. Types outside the fifteen listed
 * here are handled only by the superclass in all three methods. The typed getters and has-methods
 * read the same fields, so the string path and the typed path always agree.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class RectangleNode
 			extends AbstractNode
{
	/**
	 * Names exactly the fifteen types covered by the switch cases below; a type added here without
	 * matching cases in hasAttribute, getAttribute and setAttribute would fall through to
	 * AbstractNode.
	 */
	private static final AttributeType[] mAttributeTypes =
	{
		AttributeType.COLOR,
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

	/**
	 * These are the defaults until setAttribute supplies a value, and getAttribute returns them
	 * even while the matching flag is false, so POS_X reads as "0" before any update.
	 */
	private Color mAuiColor = Color.BLACK;
	private String mAuiComment = "";
	private FontPitch mAuiFontPitch = FontPitch.DEFAULT;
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
	 * One flag per field above, set to true by setAttribute and never cleared in this class, so a
	 * received value such as an explicit "0" can be told apart from the default.
	 */
	private boolean mHasAuiColor = false;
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
	 * Nothing is stored here beyond the field defaults; app, idRef and parent go to AbstractNode.
	 */
	public RectangleNode(final Application app, final int idRef, final AbstractNode parent)
	{
		super(app, idRef, parent);
		Log.v("public RectangleNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType()
	{
		return NodeType.RECTANGLE;
	}

	@Override
	public AttributeType[] getAttributeTypes()
	{
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(final AttributeType attr)
	{
		// Reports whether a value was received, not whether it differs from the default.
		switch (attr)
		{
		case COLOR: return mHasAuiColor;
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
		default:
			return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(final AttributeType attr)
	{
		// Turns each field back into a string: enums through getDvmName, ints through
		// Integer.toString, sizes through SizeAttribute.toString, and strings as they are.
		switch (attr)
		{
		case COLOR: return mAuiColor.getDvmName();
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
		default:
			return super.getAttribute(attr);
		}
	}

	@Override
	public void setAttribute(final AttributeType attr, final String value)
	{
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		// Each case converts the string before raising the flag. If Integer.parseInt throws
		// NumberFormatException on input like "abc", the exception leaves before the flag and the
		// superclass call, so the field, the flag and AbstractNode all stay unchanged.
		switch (attr)
		{
		case COLOR:
			mAuiColor = Color.fromDvmName(value);
			mHasAuiColor = true;
			break;
		case COMMENT:
			mAuiComment = value;
			mHasAuiComment = true;
			break;
		case FONT_PITCH:
			mAuiFontPitch = FontPitch.fromDvmName(value);
			mHasAuiFontPitch = true;
			break;
		case GRID_HEIGHT:
			// "3" becomes 3; zero and negative values are kept as parsed, with no range check.
			mAuiGridHeight = Integer.parseInt(value);
			mHasAuiGridHeight = true;
			break;
		case GRID_WIDTH:
			mAuiGridWidth = Integer.parseInt(value);
			mHasAuiGridWidth = true;
			break;
		case HEIGHT:
			// Replaces the held SizeAttribute with a new instance instead of changing the existing
			// one.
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
			mHasAuiWidth = true;
			break;
		// Types not stored here are left to AbstractNode alone.
		default:
			break;
		}

		// Runs for handled and unhandled types alike, so the superclass sees every update, and for
		// handled types only after the local field and flag are set.
		super.setAttribute(attr, value);
	}

	/**
	 * The typed getters return the current field, default included; pair them with the has-methods
	 * to know whether the value was actually received.
	 */
	public final Color getAuiColor()
	{
		return mAuiColor;
	}

	public final String getAuiComment()
	{
		return mAuiComment;
	}

	public final FontPitch getAuiFontPitch()
	{
		return mAuiFontPitch;
	}

	public final int getAuiGridHeight()
	{
		return mAuiGridHeight;
	}

	public final int getAuiGridWidth()
	{
		return mAuiGridWidth;
	}

	/**
	 * Returns the held object itself; a later HEIGHT update swaps in a new instance rather than
	 * changing this one.
	 */
	public final SizeAttribute getAuiHeight()
	{
		return mAuiHeight;
	}

	public final Visibility getAuiHidden()
	{
		return mAuiHidden;
	}

	public final String getAuiName()
	{
		return mAuiName;
	}

	public final int getAuiPosX()
	{
		return mAuiPosX;
	}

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

	public final SizeAttribute getAuiWidth()
	{
		return mAuiWidth;
	}

	/**
	 * These are the same flags hasAttribute reports, exposed one per attribute.
	 */
	public final boolean hasAuiColor()
	{
		return mHasAuiColor;
	}

	public final boolean hasAuiComment()
	{
		return mHasAuiComment;
	}

	public final boolean hasAuiFontPitch()
	{
		return mHasAuiFontPitch;
	}

	public final boolean hasAuiGridHeight()
	{
		return mHasAuiGridHeight;
	}

	public final boolean hasAuiGridWidth()
	{
		return mHasAuiGridWidth;
	}

	public final boolean hasAuiHeight()
	{
		return mHasAuiHeight;
	}

	public final boolean hasAuiHidden()
	{
		return mHasAuiHidden;
	}

	public final boolean hasAuiName()
	{
		return mHasAuiName;
	}

	public final boolean hasAuiPosX()
	{
		return mHasAuiPosX;
	}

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

	public final boolean hasAuiWidth()
	{
		return mHasAuiWidth;
	}
}
