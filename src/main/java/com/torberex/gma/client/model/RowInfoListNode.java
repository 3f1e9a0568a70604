/*
 * Keeps the NAME and TAG strings of a row info list node, each with a flag recording whether it
 * was received. setAttribute stores the raw string, raises the flag and then forwards the pair to
 * AbstractNode. getAttribute and hasAttribute answer these two types locally and defer all others
 * to the superclass.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

public final class RowInfoListNode
 			extends AbstractNode
{
	private static final AttributeType[] mAttributeTypes =
	{
		AttributeType.NAME,
		AttributeType.TAG,
	};

	/**
	 * Empty until set; getAttribute returns "" for NAME before any update, while hasAttribute
	 * still reports false.
	 */
	private String mAuiName = "";
	private String mAuiTag = "";

	private boolean mHasAuiName = false;
	private boolean mHasAuiTag = false;

	public RowInfoListNode(final Application app, final int idRef, final AbstractNode parent)
	{
		super(app, idRef, parent);
		Log.v("public RowInfoListNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
	}

	@Override
	public final NodeType getType()
	{
		return NodeType.ROW_INFO_LIST;
	}

	@Override
	public AttributeType[] getAttributeTypes()
	{
		return mAttributeTypes;
	}

	@Override
	public final boolean hasAttribute(final AttributeType attr)
	{
		switch (attr)
		{
		case NAME: return mHasAuiName;
		case TAG: return mHasAuiTag;
		default:
			return super.hasAttribute(attr);
		}
	}

	@Override
	public final String getAttribute(final AttributeType attr)
	{
		switch (attr)
		{
		case NAME: return mAuiName;
		case TAG: return mAuiTag;
		default:
			return super.getAttribute(attr);
		}
	}

	@Override
	public void setAttribute(final AttributeType attr, final String value)
	{
		Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");

		// Values are stored as given with no parsing, so this switch cannot throw; other types
		// reach only the superclass call below.
		switch (attr)
		{
		case NAME:
			mAuiName = value;
			mHasAuiName = true;
			break;
		case TAG:
			mAuiTag = value;
			mHasAuiTag = true;
			break;
		default:
			break;
		}

		super.setAttribute(attr, value);
	}

	public final String getAuiName()
	{
		return mAuiName;
	}

	public final String getAuiTag()
	{
		return mAuiTag;
	}

	public final boolean hasAuiName()
	{
		return mHasAuiName;
	}

	public final boolean hasAuiTag()
	{
		return mHasAuiTag;
	}
}
